package com.drateria.sdk.fourf;

/**
 * Hands the engine's outcome to one command for success (the byte[][] results) and one for
 * failure (the FailureCallbackReason).
 */
public class FourFCallbacks implements ResponseCallbacks {

    public interface Command {
        void execute(Object data);
    }

    private final Command success;
    private final Command failure;

    public FourFCallbacks(Command success, Command failure) {
        this.success = success;
        this.failure = failure;
    }

    @Override
    public void onSuccess(byte[][] results) {
        success.execute(results);
    }

    @Override
    public void onFailure(FailureCallbackReason reason) {
        failure.execute(reason);
    }
}
