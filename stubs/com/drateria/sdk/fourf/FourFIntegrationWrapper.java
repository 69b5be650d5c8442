// Stand-in for the maker's closed four-finger engine: its session entry points. Plain: it keeps
// the camera and UI it is given and logs each session request, but runs no capture, so it calls
// no callback. bioMatch compares the two templates byte for byte and adapts no gallery.
package com.drateria.sdk.fourf;

import android.util.Log;

import com.drateria.sdk.fourf.camera.IFourFCamera;

import java.util.Arrays;

public class FourFIntegrationWrapper {

    private static final String TAG = "FourFEngine";

    private static IFourFCamera sCamera;
    private static FourFUIWrapper sGui;

    public static class BioMatchRes {
        public boolean authorized;
        public byte[] updatedGallery;
    }

    public static void registerCamera(IFourFCamera camera) {
        sCamera = camera;
    }

    public static void registerGui(FourFUIWrapper gui) {
        sGui = gui;
    }

    public static void enroll(String config, ResponseCallbacks callbacks) {
        Log.i(TAG, "enroll " + config);
    }

    public static void doExport(String config, ResponseCallbacks callbacks) {
        Log.i(TAG, "export " + config);
    }

    public static void authenticate(String config, ResponseCallbacks callbacks) {
        Log.i(TAG, "authenticate " + config);
    }

    public static BioMatchRes bioMatch(byte[] probe, byte[] gallery) {
        BioMatchRes res = new BioMatchRes();
        res.authorized = Arrays.equals(probe, gallery);
        res.updatedGallery = new byte[0];
        return res;
    }
}
