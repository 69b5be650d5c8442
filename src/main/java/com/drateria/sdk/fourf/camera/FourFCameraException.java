package com.drateria.sdk.fourf.camera;

/**
 * A camera that cannot be used: code 1 the camera service failed, code 2 no back camera.
 */
public class FourFCameraException extends Exception {

    public FourFCameraException(int code, String message) {
        super(message);
    }
}
