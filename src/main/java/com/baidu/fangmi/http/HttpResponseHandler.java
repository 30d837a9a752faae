package com.baidu.fangmi.http;

/**
 * Callbacks of one AsyncHttpClient request, all run on the main thread. Each one does nothing
 * unless overridden.
 */
public class HttpResponseHandler {

    /**
     * The server answered with a 2xx status and this body.
     */
    protected void onSuccess(String content) {
    }

    /**
     * The request failed or the server answered with another status. content is the body, or
     * null when none was read.
     */
    protected void onFailure(Throwable error, String content) {
    }

    /**
     * Runs last, after onSuccess or onFailure.
     */
    protected void onFinish() {
    }
}
