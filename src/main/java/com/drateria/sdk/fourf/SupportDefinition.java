package com.drateria.sdk.fourf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import com.drateria.sdk.fourf.camera.FourFCamera1;
import com.drateria.sdk.fourf.camera.FourFCamera2;
import com.drateria.sdk.fourf.camera.FourFCameraException;
import com.drateria.sdk.fourf.camera.IFourFCamera;

/**
 * What the device offers for a four-finger capture, and which camera back-end is used.
 */
public class SupportDefinition {

    /** A capture needs a back camera. */
    @SuppressWarnings("deprecation")
    public static boolean queryDeviceSupported() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0, n = Camera.getNumberOfCameras(); i < n; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return true;
            }
        }
        return false;
    }

    /**
     * The camera2 back-end when it found a back camera with manual focus (from API 24), else the
     * legacy camera back-end, which throws code 2 when there is no back camera.
     */
    public static IFourFCamera selectCamera(Context context) throws FourFCameraException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FourFCamera2 camera2 = new FourFCamera2(context);
            if (camera2.getManualFocusCapable()) {
                return camera2;
            }
        }
        return new FourFCamera1(context);
    }

    /** No device is known to need manual focus only. */
    public static boolean forceManualFocus() {
        return false;
    }

    /** No device is known to report focus distances it cannot keep. */
    public static boolean unreliableFocusDistanceCapable() {
        return false;
    }

    /** The lens's own minimum focus distance is used. */
    public static boolean override_min_focus_distance() {
        return false;
    }

    public static boolean canPreviewZoom() {
        return true;
    }
}
