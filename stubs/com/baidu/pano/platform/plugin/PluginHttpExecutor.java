// Stand-in for the panorama SDK's PluginHttpExecutor: fetches plug-in images over HTTP.
package com.baidu.pano.platform.plugin;

import android.content.Context;

import com.baidu.fangmi.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class PluginHttpExecutor {

    /**
     * Blocking GET of the url; returns the response body. Throws on a connection failure or an
     * error status.
     */
    public static byte[] getThumbnail(Context context, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Utils.copy(connection.getInputStream(), out);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
