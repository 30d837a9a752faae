/*
 * Decodes two bitmaps from classpath resources into static fields that the album views read.
 * initResource has to run before those views are built, or the fields are still null.
 */
package com.baidu.panosdk.plugin.indoor.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * 室内图静态资源工具类
 */
public class IndoorResGlobal {

    public static Bitmap PANOPHOTO_DEF;
    public static Bitmap INDOOR_EXIT;

    /**
     * The resource is read through the class loader, not Android resources, and the stream is
     * closed in finally even if decoding throws.
     */
    private static Bitmap getResource(String path) {
        InputStream in = IndoorResGlobal.class.getClassLoader().getResourceAsStream(path);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void initResource(Context context) {
        PANOPHOTO_DEF = getResource("com/baidu/panosdk/plugin/indoor/res/panophoto_def.9.png");
        INDOOR_EXIT = getResource("com/baidu/panosdk/plugin/indoor/res/indoor_exit.png");
    }

}
