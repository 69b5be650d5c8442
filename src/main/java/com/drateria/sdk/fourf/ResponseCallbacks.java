package com.drateria.sdk.fourf;

/**
 * How the four-finger engine ends a session: with its results, or with the reason it failed.
 */
public interface ResponseCallbacks {

    enum FailureCallbackReason {
        CANCEL("The capture was cancelled"),
        TIMEOUT("The capture timed out"),
        BAD_CONFIG("The capture configuration is invalid"),
        EXCEPTION("The capture failed with an error"),
        LIVENESS("The liveness check failed"),
        MISMATCH("The captures do not match");

        private final String message;

        FailureCallbackReason(String message) {
            this.message = message;
        }

        public String toMessage() {
            return message;
        }
    }

    /** results[0] is the template; the other entries are the images or the export package. */
    void onSuccess(byte[][] results);

    void onFailure(FailureCallbackReason reason);
}
