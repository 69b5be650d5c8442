/*
 * Static facade that forwards analytics events to an array of IAnalytics backends. init creates
 * the single instance once with double-checked locking, and that constructor fills the static
 * mAnalyticsTypes array with one backend. Every other static method checks for the instance and
 * forwards to each backend, and logs or does nothing when init has not run. send,
 * sendAnalyticsData and logAnalyticsFileData drop calls below the current verbosity threshold,
 * which is INFO by default. send also builds the category from a component code and a category
 * name, and v, d, i and e call send at fixed levels.
 */
package com.drateria.sdk.analytics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

public class Analytics {

    private static final String LOG_TAG = Analytics.class.getCanonicalName();

    private static IAnalytics[] mAnalyticsTypes;
    /**
     * Minimum level that passes the level checks; resolve(2) gives INFO.
     */
    private static Verbosity currVerbosity = Verbosity.resolve(2); // default == info


    /**
     * Lower codes mean more detail, so the level checks compare getCode values.
     */
    public enum Verbosity {
        VERBOSE (0),
        DEBUG   (1),
        INFO    (2),
        ERROR   (3);

        private int code;

        Verbosity(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        };

        /**
         * Linear search over the constants; a code with no match, such as 4, yields null.
         */
        public static Verbosity resolve(int code) {
            for (Verbosity verbosity : Verbosity.values()) {
                if (verbosity.code == code) {
                    return verbosity;
                }
            }
            return null;
        }

        /**
         * Returns the constant's name; the default branch gives an empty string.
         */
        public static String getVerbosityAsString(Verbosity verbosity){
            switch (verbosity){
                case VERBOSE: return "VERBOSE";
                case DEBUG: return "DEBUG";
                case INFO: return "INFO";
                case ERROR: return "ERROR";
                default: return "";
            }
        }
    }

    /**
     * Short component codes that form the first part of the category built in send.
     */
    public class Comp {
        public static final String VFACE = "VFA";
        public static final String NATIVE_BIO = "NBI";
        public static final String CORE = "COR";
        public static final String SERVER = "SER";
        public static final String FOURF = "4FF";
    };

    /**
     * Category names, joined to the component code with an underscore in send.
     */
    public class Cat {
        public static final String EXCEPTION = "exception";
        public static final String UEXCEPTION = "uexception";
        public static final String SUCCESS = "success";
        public static final String FAILED = "failed";
        public static final String ERROR = "error";
        public static final String INFO = "info";
    };

    /**
     * Event labels that are passed through to the backends unchanged.
     */
    public class Label {
        public static final String ENROL = "enrol";
        public static final String ENROL_EXPORT = "enrolexport";
        public static final String EXPORT = "export";
        public static final String AUTH = "authentication";
        public static final String CAMERA = "camera";
        public static final String LIVENESS = "liveness";
        public static final String SEQUENCE = "sequence";
        public static final String DEVICE = "device";
        public static final String CONFIG = "config";
        public static final String LICENCE = "licence";
    };

    /**
     * Volatile so the double-checked locking in init publishes a fully constructed instance.
     */
    private static volatile Analytics siAnalytics;

    private Analytics(Context context) {
        // The backend array is static but assigned only here, so it exists only after init has
        // created the instance.
        mAnalyticsTypes = new IAnalytics[]{
                new AnalyticsGoogle(context)
        };
    }

    /**
     * Must call init before using the rest of the API. It is safe to call init multiple times.
     * @param context - the initial context
     */
    public static void init(Context context){
        if (siAnalytics == null) {
            synchronized (Analytics.class) {
                if (siAnalytics == null) {
                    // The application context is used when available; the passed context is kept
                    // only when getApplicationContext returns null.
                    context = (context.getApplicationContext() != null)? context.getApplicationContext(): context;
                    siAnalytics = new Analytics(context);
                }
            }
        }
    }

    /**
     * Changes the threshold read by send, sendAnalyticsData and logAnalyticsFileData on their next
     * call.
     */
    public static void setVerbosity(Verbosity verbosity) {
        currVerbosity = verbosity;
    }

    /**
     * Requires init to have been called first
     *
     * @param verbosity
     * @param comp
     * @param cat
     * @param label
     * @param message
     */
    public static void send(Verbosity verbosity,String comp, String cat, String label, String message){
        if (siAnalytics != null) {
            // Example: with threshold INFO (2), a DEBUG (1) event returns here while ERROR (3)
            // passes. The category becomes comp + "_" + cat, such as "COR_error".
            if (verbosity.getCode() < currVerbosity.getCode()) return;
            String category = comp + "_" + cat;
            for (IAnalytics type : mAnalyticsTypes) {
                type.send(verbosity, category, label, message);
            }
        } else {
            Log.d(LOG_TAG,"Analytics not initialized while trying to send analytics data");
        }
    }

    /**
     * Requires init to have been called first
     *
     * @param logLevel
     * @param data
     * @param fileName
     * @param category
     */
    public static void sendAnalyticsData(Verbosity logLevel, byte[] data, String fileName, String category){
        // Unlike send, the level is checked before the init check, so filtered calls log nothing.
        if (logLevel.getCode() < currVerbosity.getCode()) return;
        if (siAnalytics != null) {
            for (int i = 0; i < mAnalyticsTypes.length; i++) {
                mAnalyticsTypes[i].sendAnalyticsData(logLevel, data, fileName, category);
            }
        } else {
            Log.e(LOG_TAG,"Analytics not initialized while trying to send analytics data");
        }
    }

    /**
     * Requires init to have been called first
     *
     * @param serverUrl
     * @param appKey
     */
    public static void provideServerCredentials(String serverUrl, String appKey){
        // Not level-filtered; each backend receives the same URL and key.
        if (siAnalytics != null) {
            for (int i = 0; i < mAnalyticsTypes.length; i++) {
                mAnalyticsTypes[i].provideServerCredentials(serverUrl,appKey);
            }
        } else {
            Log.e(LOG_TAG,"Analytics not initialized while trying to set server credentials");
        }
    }

    /**
     * @param logLevel
     * @param directoryPath
     * @param category
     */
    public static void logAnalyticsFileData(Verbosity logLevel, String directoryPath, String category) {
        if (logLevel.getCode() < currVerbosity.getCode()) return;
        if (siAnalytics != null) {
            for (int i = 0; i < mAnalyticsTypes.length; i++) {
                mAnalyticsTypes[i].logAnalyticsFileData(logLevel, directoryPath, category);
            }
        } else {
            Log.e(LOG_TAG,"Analytics not initialized while trying to log file data");
        }
    }

    /**
     * Sends the stored analytics files, then deletes them. Does nothing if init hasn't been called.
     */
    public static void forceFilesToBeSentToServer(){
        // Silent when init has not run, unlike the methods above, which log an error.
        if (siAnalytics != null) {
            for (int i = 0; i < mAnalyticsTypes.length; i++) {
                mAnalyticsTypes[i].sendFilesInDirectoryThenDelete();
            }
        }
    }

    /**
     * Sets a label on Google Analytics if it exists
     * @param label
     */
    public static void setLabel(String label) {
        if (siAnalytics != null) {
            for (int i = 0; i < mAnalyticsTypes.length; i++) {
                mAnalyticsTypes[i].setLabel(label);
            }
        }
    }

    /**
     * Splits the users data point on analytics if it exists
     */
    public static void split() {
        if (siAnalytics != null) {
            for (int i = 0; i < mAnalyticsTypes.length; i++) {
                mAnalyticsTypes[i].split();
            }
        }
    }

    /**
     * Export the device info
     * @param origin
     */
    public static void sendDeviceInfo(String origin) {
        try {
            // Builds the JSON by hand: JSONObject.quote escapes each string field and SDK_INT is
            // written as a bare number. It is sent at INFO level with origin as the component
            // code.
            Analytics.i(origin, Cat.INFO, Label.DEVICE, "{" +
                    "\"DEVICE\" : " + JSONObject.quote(Build.DEVICE) + "," +
                    "\"MODEL\" : " + JSONObject.quote(Build.MODEL) + "," +
                    "\"MANUFACTURER\" : " + JSONObject.quote(Build.MANUFACTURER) + "," +
                    "\"RELEASE\" : " + JSONObject.quote(Build.VERSION.RELEASE) + "," +
                    "\"SDK_INT\" : " + Build.VERSION.SDK_INT +
                    "}");
        } catch (RuntimeException e) {
            // Any runtime failure while building or sending is only logged.
            Log.e(LOG_TAG,"Analytics, failed to send device info");
        }
    }




    /**
     * Each shorthand goes through send, so the init check, the threshold and the category join all
     * apply.
     */
    public static void v(String comp, String cat, String label, String data) { send(Verbosity.VERBOSE,comp, cat, label, data); }
    public static void d(String comp, String cat, String label, String data) { send(Verbosity.DEBUG,comp, cat, label, data); }
    public static void i(String comp, String cat, String label, String data) { send(Verbosity.INFO,comp, cat, label, data); }
    public static void e(String comp, String cat, String label, String data) { send(Verbosity.ERROR,comp, cat, label, data); }
}
