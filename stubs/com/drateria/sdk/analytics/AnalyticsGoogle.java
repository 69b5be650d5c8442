/*
 * STAND-IN for the analytics service backend (a hosted analytics service that the SDK's Analytics
 * facade forwards to). This replacement sends nothing anywhere: it records what it is given in
 * the Android log under the tag "AnalyticsGoogle".
 */
package com.drateria.sdk.analytics;

import android.content.Context;
import android.util.Log;

public class AnalyticsGoogle implements IAnalytics {

    private static final String TAG = "AnalyticsGoogle";

    private String mLabel;

    public AnalyticsGoogle(Context context) {
        Log.i(TAG, "backend for " + context.getPackageName());
    }

    @Override
    public void send(Analytics.Verbosity verbosity, String category, String label, String message) {
        Log.i(TAG, "send " + verbosity + " category=" + category + " label=" + label
                + (mLabel == null ? "" : " userLabel=" + mLabel) + " message=" + message);
    }

    @Override
    public void sendAnalyticsData(Analytics.Verbosity logLevel, byte[] data, String fileName, String category) {
        Log.i(TAG, "data " + logLevel + " file=" + fileName + " category=" + category + " bytes=" + data.length);
    }

    @Override
    public void provideServerCredentials(String serverUrl, String appKey) {
        Log.i(TAG, "server " + serverUrl + " appKey=" + appKey);
    }

    @Override
    public void logAnalyticsFileData(Analytics.Verbosity logLevel, String directoryPath, String category) {
        Log.i(TAG, "files " + logLevel + " dir=" + directoryPath + " category=" + category);
    }

    @Override
    public void sendFilesInDirectoryThenDelete() {
        Log.i(TAG, "send files then delete");
    }

    @Override
    public void setLabel(String label) {
        mLabel = label;
        Log.i(TAG, "label " + label);
    }

    @Override
    public void split() {
        Log.i(TAG, "split");
    }
}
