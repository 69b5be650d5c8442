package com.drateria.sdk.analytics;

/**
 * An analytics backend that {@link Analytics} forwards to.
 */
public interface IAnalytics {

    void send(Analytics.Verbosity verbosity, String category, String label, String message);

    void sendAnalyticsData(Analytics.Verbosity logLevel, byte[] data, String fileName, String category);

    void provideServerCredentials(String serverUrl, String appKey);

    void logAnalyticsFileData(Analytics.Verbosity logLevel, String directoryPath, String category);

    void sendFilesInDirectoryThenDelete();

    void setLabel(String label);

    void split();
}
