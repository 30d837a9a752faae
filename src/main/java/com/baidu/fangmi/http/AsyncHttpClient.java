/*
 * Each POST runs on its own thread through HttpURLConnection. RequestParams.write sets the content
 * type and writes the body, the response is read as text, and the outcome is posted to the main
 * looper, where the handler's callbacks run in order.
 */
package com.baidu.fangmi.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.fangmi.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends POST requests on a background thread and hands the answer to an HttpResponseHandler on
 * the main thread.
 */
public class AsyncHttpClient {

    /**
     * Posts params to url. A 2xx answer calls onSuccess with the body; another status or an I/O
     * error calls onFailure. onFinish always follows. The context is not used and may be null.
     */
    public void post(Context context, final String url, final RequestParams params,
            final HttpResponseHandler responseHandler) {
        // Bound to the main looper whichever thread calls post, so the callbacks always reach the
        // UI thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // A new thread per request; nothing pools or cancels them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when the connection fails before any response.
                int status = 0;
                String body = null;
                IOException error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    params.write(conn);
                    status = conn.getResponseCode();
                    // Statuses of 400 and above keep their body in the error stream, which may be
                    // null.
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    if (in != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        Utils.copy(in, bytes);
                        // The whole body is buffered in memory and decoded as UTF-8.
                        body = bytes.toString("UTF-8");
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    error = e;
                }
                // Only 2xx counts as success. For example, a 404 reaches onFailure with an
                // IOException reading "HTTP 404" together with the body that was read.
                final boolean success = error == null && status >= 200 && status < 300;
                final Throwable failure = error != null ? error : new IOException("HTTP " + status);
                final String content = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            responseHandler.onSuccess(content);
                        } else {
                            responseHandler.onFailure(failure, content);
                        }
                        responseHandler.onFinish();
                    }
                });
            }
        }).start();
    }
}
