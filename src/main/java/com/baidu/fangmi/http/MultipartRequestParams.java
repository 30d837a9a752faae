/*
 * Extends RequestParams so that AsyncHttpClient, which only calls write, can send files. The plain
 * fields from the constructor become text parts, and then each file added with put becomes a
 * binary part.
 */
package com.baidu.fangmi.http;

import com.baidu.fangmi.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fields plus file parts, sent as multipart/form-data.
 */
public class MultipartRequestParams extends RequestParams {

    /**
     * Insertion order is the part order on the wire; putting the same key twice keeps only the
     * last file.
     */
    private final Map<String, File> mFiles = new LinkedHashMap<String, File>();

    public MultipartRequestParams(Map<String, String> params) {
        super(params);
    }

    /**
     * Adds the file as part key. A missing file is refused and not added.
     */
    public void put(String key, File file) throws FileNotFoundException {
        // Directories and missing paths both fail isFile, so neither is ever added.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        mFiles.put(key, file);
    }

    @Override
    void write(HttpURLConnection conn) throws IOException {
        // The current time makes the boundary differ between requests; it must also appear in the
        // Content-Type header.
        String boundary = "----FangMi" + System.currentTimeMillis();
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        // Text parts come first, each framed as "--boundary", a Content-Disposition line, a blank
        // line, then the value.
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
        }
        for (Map.Entry<String, File> entry : mFiles.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + entry.getKey() + "\"; filename=\"" + entry.getValue().getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            Utils.copy(new FileInputStream(entry.getValue()), out);
            out.write("\r\n".getBytes("UTF-8"));
        }
        // The closing "--boundary--" marks the end of the body.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
    }
}
