// Stand-in for the maker's closed four-finger engine: where the camera back-ends hand it frames.
// Plain: each frame and error is logged with its size; no finger detection runs on it.
package com.drateria.sdk.fourf.camera;

import android.util.Log;

public class FourFCameraIntegrationWrapper {

    private static final String TAG = "FourFEngine";

    public static void fatalError() {
        Log.e(TAG, "fatalError");
    }

    public static void processPreviewFrame(byte[] frame) {
        Log.i(TAG, "processPreviewFrame " + frame.length + " bytes");
    }

    public static void sendFullFrame(byte[] jpeg, float focusDistanceCm) {
        Log.i(TAG, "sendFullFrame " + jpeg.length + " bytes at " + focusDistanceCm + " cm");
    }

    public static void processCamera2PreviewFrame(ImagePlane[] planes, float focusDistanceCm) {
        Log.i(TAG, "processCamera2PreviewFrame " + planes.length + " planes, " + planes[0].data.length + " bytes at " + focusDistanceCm + " cm");
    }

    public static void processCamera2FocusSweepFrame(ImagePlane[] planes, float focusDistanceCm) {
        Log.i(TAG, "processCamera2FocusSweepFrame " + planes.length + " planes, " + planes[0].data.length + " bytes at " + focusDistanceCm + " cm");
    }
}
