// Stand-in for the maker's closed four-finger engine: where the capture UI hands the user's
// actions back. Plain: each action is logged; no capture runs to act on it.
package com.drateria.sdk.fourf;

import android.util.Log;

public class FourFUIIntegrationWrapper {

    private static final String TAG = "FourFEngine";

    public static void requestCancel() {
        Log.i(TAG, "requestCancel");
    }

    public static void requestSwitchHand() {
        Log.i(TAG, "requestSwitchHand");
    }

    public static void requestHelp() {
        Log.i(TAG, "requestHelp");
    }

    public static void handledBlockingUIInstruction(FourFUIInterface.UserAction action) {
        Log.i(TAG, "handledBlockingUIInstruction " + action);
    }
}
