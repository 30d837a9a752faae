// Stand-in for the RongCloud IM library: the connected client and the connect callback.
package io.rong.imlib;

/** A connection to the IM service; RongIM holds one once connect succeeds. */
public class RongIMClient {
    /** Errors a connect can end with; the local stand-in connect never fails this way. */
    public enum ErrorCode {
    }

    /** Told how a connect ended. */
    public abstract static class ConnectCallback {
        /** Connected as userId. */
        public abstract void onSuccess(String userId);

        /**
         * This stub's ErrorCode has no constants; the library's lists many failure codes.
         */
        public abstract void onError(ErrorCode errorCode);

        /** The token is not valid. */
        public abstract void onTokenIncorrect();
    }
}
