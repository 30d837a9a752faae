/*
 * Static helpers with no shared state. Screen size and package lookups read from the Context,
 * drawables and picture files become Bitmaps, and pictures are written to disk either from a
 * Bitmap or from a URL download. Both writers report success by sending message 1 to the caller's
 * Handler, so the receiver acts only after the file is complete and closed. saveUserImage and
 * deleteImageCache both work in Constants.CACHE_PATH. The downloaded name ends in .jpg, so
 * clearing the cache also removes the downloaded user picture.
 */
package com.baidu.fangmi.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Helpers for the screen, the package, bitmaps and the picture cache in Constants.CACHE_PATH.
 */
public class Utils {

    /**
     * True on Android 6.0 and later, where dangerous permissions are asked at run time.
     */
    public static boolean isM() {
        // Compares the running API level with VERSION_CODES.M, which is 23, so API 22 gives false
        // and 23 or higher gives true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static int getScreenWidth(Context context) {
        // Raw pixels, not dp; use ScreenUtils.dip2px to turn layout sizes into the same unit
        // before comparing.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * This app's package info, or null when the package manager does not know the package.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks only for the basic fields such as versionName and versionCode, without
            // activities, permissions or signatures.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Callers must check for null before reading any field.
            return null;
        }
    }

    /**
     * Draws the drawable at its intrinsic size into a new bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A drawable with no intrinsic size, such as a ColorDrawable, reports -1, and createBitmap
        // rejects that, so only drawables with a real size may be passed.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw, or the drawable paints into its previous bounds instead
        // of filling the new bitmap.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Decodes the picture at path, or returns null when there is no such file.
     */
    public static Bitmap readBitmapFromFile(String path) {
        // isFile is false both for a missing path and for a directory, so either gives null
        // without calling the decoder; decodeFile can still return null for a file that is not an
        // image.
        if (!new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap as a JPEG to path, creating its folder, then sends message 1 to handler.
     * A null bitmap writes and sends nothing; a write error is only printed.
     */
    public static void saveImageByBitmap(Bitmap bitmap, String path, Handler handler) {
        if (bitmap == null) {
            return;
        }
        File file = new File(path);
        // mkdirs creates every missing parent and returns false when they already exist, so
        // repeated saves into the same folder go on normally.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 keeps the most detail, and any alpha is lost because JPEG has no alpha
            // channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            // Sent only after close, so the receiver can read the finished file straight away.
            handler.sendEmptyMessage(1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads url on a background thread into CACHE_PATH/temp_userimage.jpg, then sends message
     * 1 to handler. On an error the file is left as it was and nothing is sent.
     */
    public static void saveUserImage(final String url, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole download is buffered in memory first, so a failure midway leaves
                    // an earlier temp_userimage.jpg untouched rather than half overwritten.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    copy(new URL(url).openStream(), bytes);
                    new File(Constants.CACHE_PATH).mkdirs();
                    FileOutputStream out = new FileOutputStream(
                            new File(Constants.CACHE_PATH, "temp_userimage.jpg"));
                    bytes.writeTo(out);
                    out.close();
                    // Sent from the worker thread; the Handler's own looper decides which thread
                    // handles it.
                    handler.sendEmptyMessage(1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Copies the whole stream into out and closes the input.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at end of stream, and each write uses exactly count bytes, so a
        // short final chunk is copied without stale buffer bytes.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // The output is left open because the caller owns it; saveUserImage writes its buffer out
        // afterwards.
        in.close();
    }

    /**
     * Deletes the cached pictures (the .jpg files) in CACHE_PATH.
     */
    public static void deleteImageCache() {
        File[] files = new File(Constants.CACHE_PATH).listFiles();
        // listFiles gives null when the folder does not exist yet or cannot be listed, which is
        // treated as an empty cache.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only names ending in lower-case .jpg match, other files stay, and the result of
            // delete is ignored.
            if (file.getName().endsWith(".jpg")) {
                file.delete();
            }
        }
    }
}
