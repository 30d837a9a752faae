/*
 * Copies the fields once at construction, then writes them as the request body when
 * AsyncHttpClient calls write. MultipartRequestParams reuses mParams and writes its own format
 * instead.
 */
package com.baidu.fangmi.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of a POST, sent form-urlencoded in UTF-8. Entries with a null value are left out.
 */
public class RequestParams {

    /**
     * Insertion order is kept, so fields go out in the order the source map gave them.
     */
    protected final Map<String, String> mParams = new LinkedHashMap<String, String>();

    public RequestParams(Map<String, ?> params) {
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // A null value drops the field; any other value is sent as its toString.
            if (entry.getValue() != null) {
                mParams.put(entry.getKey(), entry.getValue().toString());
            }
        }
    }

    /**
     * Sets the content type and writes the fields as the request body.
     */
    void write(HttpURLConnection conn) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Keys and values are encoded separately and joined with "=" and "&", e.g. a="x y",
            // b="1" becomes "a=x+y&b=1".
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        // The header is set before getOutputStream, because HttpURLConnection rejects header
        // changes once the connection has started.
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
    }
}
