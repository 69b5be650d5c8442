package com.drateria.sdk.fourf;

import android.util.Log;

import com.drateria.sdk.model.biometrics.packaging.IBiometricFormats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All settings are static, so they are shared process-wide and keep their values between captures
 * until a setter changes them. The protected getters turn the current state into JSON strings at
 * the moment they are called.
 */
public class ExportConfig {

    private static String LOG_TAG = "com.drateria.sdk.fourf.ExportConfig";

    /**
     * EnumSet iterates in FingerID declaration order, not insertion order, and drops duplicates.
     * TWO_THUMB passes THUMB_LEFT, THUMB_RIGHT but getFingersConfig emits [1, 6].
     */
    private static Set<FingerID> fingersToCapture = EnumSet.noneOf(FingerID.class);
    private static boolean allowPartialEnrolment = true;
    /**
     * Defaults to false, so canSwitch is reported as true until a finger selection is made.
     */
    private static boolean captureHandFixed; // true: Must capture this hand and only this hand: false: Can capture the other hand if the first fails to enrol.
    private static boolean useLiveness = false;
    private static int liveness_factor = 80;
    private static boolean optimiseForIndex = false;
    private static boolean optimiseForIndexLittle = false;

    private static IBiometricFormats.TemplateFormat format = IBiometricFormats.TemplateFormat.FORMAT_JSON;

    //Packing Options - defaults
    private static boolean pack_wsq = false;
    private static boolean pack_raw = false;
    private static boolean pack_png = true;
    private static boolean pack_bmp = false;
    /**
     * These four values are exactly the ones setWSQCompressRatio writes, which lets
     * getWSQCompressRatio map them back.
     */
    private static float wsq_bit_rate = 2.25f; //0.75, 1, 2.25, 5
    private static boolean calculate_NFIQ = false;
    private static boolean pack_extra_scale = false;
    private static boolean pack_audit_image = false;

    //Nist Options
    public enum Nist_types {
        T14_9(0),
        T4_9(1);
        private int code;

        Nist_types(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public final static int nStates = 10;
    }

    private static Nist_types nist_type = Nist_types.T14_9;

    //Final Print Image
    private static int packPaddingHeight;
    private static int packPaddingWidth;
    private static int fixed_print_width = 0;
    private static int fixed_print_height = 0;

    private static boolean background_remove = true;

    //flags
    private static boolean agentMode = false;
    private static boolean packDebugInfo = false;
    private static boolean active_liveness_beta = false;

    // timeout configuration
    private static boolean configure_timeout = false;
    private static boolean timeout_enabled = false;
    private static boolean timeout_can_restart = true;
    private static int timeout_time_seconds = -1;
    private static int allowed_retries = -1;

    private static boolean showEnrollmentHandSelectionEnabled = false;

    /**
     * The mode must be non-null. Every ExportMode constant has a case, so a new constant added
     * without a case would leave the previous finger selection untouched.
     */
    public static void setFingersToCapture(ExportConfig.ExportMode mode) {
        switch (mode) {
            case FOUR_F_LEFT_ENFORCED:
                setFingersToCapture(
                        Arrays.asList(FingerID.INDEX_LEFT, FingerID.MIDDLE_LEFT, FingerID.RING_LEFT, FingerID.LITTLE_LEFT),
                        false);
                break;
            case FOUR_F_RIGHT_ENFORCED:
                setFingersToCapture(
                        Arrays.asList(FingerID.INDEX_RIGHT, FingerID.MIDDLE_RIGHT, FingerID.RING_RIGHT, FingerID.LITTLE_RIGHT),
                        false);
                break;
            case FOUR_F_LEFT_SWITCHABLE:
                setFingersToCapture(
                        Arrays.asList(FingerID.INDEX_LEFT, FingerID.MIDDLE_LEFT, FingerID.RING_LEFT, FingerID.LITTLE_LEFT),
                        true);
                break;
            case FOUR_F_RIGHT_SWITCHABLE:
                setFingersToCapture(
                        Arrays.asList(FingerID.INDEX_RIGHT, FingerID.MIDDLE_RIGHT, FingerID.RING_RIGHT, FingerID.LITTLE_RIGHT),
                        true);
                break;
            case EIGHT_F:
                setFingersToCapture(
                        Arrays.asList(FingerID.INDEX_RIGHT, FingerID.MIDDLE_RIGHT, FingerID.RING_RIGHT, FingerID.LITTLE_RIGHT, FingerID.INDEX_LEFT, FingerID.MIDDLE_LEFT, FingerID.RING_LEFT, FingerID.LITTLE_LEFT),
                        false);
                break;
            case TEN_F:
                setFingersToCapture(Arrays.asList(FingerID.THUMB_RIGHT, FingerID.INDEX_RIGHT, FingerID.MIDDLE_RIGHT, FingerID.RING_RIGHT, FingerID.LITTLE_RIGHT, FingerID.THUMB_LEFT, FingerID.INDEX_LEFT, FingerID.MIDDLE_LEFT, FingerID.RING_LEFT, FingerID.LITTLE_LEFT),
                        false);
                break;
            case TWO_THUMB:
                setFingersToCapture(
                        Arrays.asList(FingerID.THUMB_LEFT, FingerID.THUMB_RIGHT),
                        false);
                break;
        }
    }

    public static void setEnrollmentHandSelectionEnabled(boolean enabled) {
        showEnrollmentHandSelectionEnabled = enabled;
    }

    public static boolean isEnrollmentHandSelectionEnabled() {
        return showEnrollmentHandSelectionEnabled;
    }

    /**
     * Set up the fingers for processing.
     *
     * @param fingersToCapture - A list containing the IDs of the fingers to collect
     */
    public static void setFingersToCapture(List<FingerID> fingersToCapture) {
        setFingersToCapture(fingersToCapture, false);
    }

    private static void setFingersToCapture(List<FingerID> fingersToCapture, boolean handConfigurable) {
        // Each call replaces the previous selection rather than adding to it. An empty list leaves
        // no fingers selected. The list must be non-null, because the set is cleared before the
        // loop reads it.
        ExportConfig.fingersToCapture.clear();
        for (FingerID f : fingersToCapture) {
            ExportConfig.fingersToCapture.add(f);
        }
        // The flag is the inverse of the argument. The public one-argument overload always passes
        // false, so custom finger lists always fix the hand. Only the two *_SWITCHABLE modes give
        // canSwitch true.
        captureHandFixed = !handConfigurable;
    }

    /**
     * Set if liveness will be used or not.
     *
     * @param useLiveness - Set to true if liveness is to be enabled.
     */
    public static void setUseLiveness(boolean useLiveness) {
        ExportConfig.useLiveness = useLiveness;
    }

    /**
     * Return whether liveness is set
     *
     * @return whether liveness will be used or not
     */
    public static boolean getUseLiveness() {
        return useLiveness;
    }

    /**
     * Set the required value for liveness
     *
     * @param livenessFactor - percentage for enrollment
     */
    public static void setLivenessFactor(int livenessFactor) {
        // The value is stored as given, with no check that it lies within 0 to 100.
        ExportConfig.liveness_factor = livenessFactor;
    }

    /**
     * Return the liveness factor
     *
     * @return the liveness factor as a string
     */
    public static String getLivenessFactor() {
        // The value is returned as a string for the caller's config. No range check is applied on
        // set, so any int passes through.
        return String.valueOf(ExportConfig.liveness_factor);
    }

    /**
     * Set whether the export should evaluate using an I and L slap containing latent matching.
     */
    public static void optimiseForIndexLittle(boolean setting) {
        optimiseForIndexLittle = setting;
    }

    /**
     * Check whether the export will attempt to optimise the slap for a latent match.
     */
    public static boolean getOptimiseForIndexLittle() {
        return optimiseForIndexLittle;
    }

    /**
     * Set whether the export should optimise the slap for the index finger.
     */
    public static void optimiseForIndex(boolean setting) {
        optimiseForIndex = setting;
    }

    /**
     * Check whether the export will attempt to optimise the slap for the index finger.
     */
    public static boolean getOptimiseForIndex() {
        return optimiseForIndex;
    }

    public static void setAllowPartialEnrolment(boolean allowed) {
        allowPartialEnrolment = allowed;
    }

    public static boolean getAllowPartialEnrolment() {
        return allowPartialEnrolment;
    }

    public static boolean getCaptureHandFixed() {
        return captureHandFixed;
    }

    /**
     * Set the output template format.
     *
     * @param templateFormat - The desired format - as specified in the SDK definition.
     */
    public static void setFormat(IBiometricFormats.TemplateFormat templateFormat) {
        ExportConfig.format = templateFormat;
    }

    public static IBiometricFormats.TemplateFormat getFormat() {
        return format;
    }

    /**
     * WSQ has a setting that can be used to define the compression ratio.  These are the expected options
     *
     */
    public enum WSQCompressRatio {
        COMPRESS_15to1(0),
        COMPRESS_10to1(1),
        COMPRESS_5to1(2),
        COMPRESS_2to1(3);

        private int code;

        WSQCompressRatio(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for a code with no matching constant rather than throwing.
         */
        public static WSQCompressRatio resolve(int c) {
            for (WSQCompressRatio r : values()) {
                if (r.code == c) {
                    return r;
                }
            }
            return null;
        }
    }

    /**
     * Sets the desired compress ratio in the WSQ image.
     */
    public static void setWSQCompressRatio(WSQCompressRatio ratio) {
        // The ratio must be non-null, since switching on a null enum throws NullPointerException.
        // All four constants are covered, so no default branch is needed.
        switch (ratio) {
            case COMPRESS_2to1:
                wsq_bit_rate = 5.0f;
                break;
            case COMPRESS_5to1:
                wsq_bit_rate = 2.25f;
                break;
            case COMPRESS_10to1:
                wsq_bit_rate = 1.0f;
                break;
            case COMPRESS_15to1:
                wsq_bit_rate = 0.75f;
                break;
        }
    }

    /**
     * Exact float comparison works only because setWSQCompressRatio stores these same literals. A
     * bitrate set through setWSQCompressionBitrate that differs, e.g. 2.0, returns null. The
     * default 2.25 returns COMPRESS_5to1.
     */
    public static WSQCompressRatio getWSQCompressRatio() {
        if (wsq_bit_rate == 5.0f)
            return WSQCompressRatio.COMPRESS_2to1;
        if (wsq_bit_rate == 2.25f)
            return WSQCompressRatio.COMPRESS_5to1;
        if (wsq_bit_rate == 1.0f)
            return WSQCompressRatio.COMPRESS_10to1;
        if (wsq_bit_rate == 0.75f)
            return WSQCompressRatio.COMPRESS_15to1;
        return null;
    }

    /**
     * Custom bitrate for compression of WSQ image.
     * <p>
     * Range is 0.2 - 6.0.
     *
     * @param bitrate - desired bitrate in the range [0.2, 6]
     */
    public static void setWSQCompressionBitrate(float bitrate) {
        // Out-of-range values are clamped rather than rejected: 7.5 is stored as 6.0 and 0.1 as
        // 0.2. NaN fails both comparisons and is stored unchanged.
        if (bitrate < 0.2f || bitrate > 6) {
            Log.w(LOG_TAG, "Your chosen WSQ bitrate of " + bitrate + "is out of range (0.2->6.0). Defaulting to min/max");
            bitrate = Math.max(0.2f, Math.min(6.0f, bitrate));
        }
        wsq_bit_rate = bitrate;
    }

    /**
     * Sets whether the export will run NFIQ again and place it in the packaged file.
     *
     * @param bNIQ - true if to be run.
     */
    public static void setCalculate_NFIQ(boolean bNIQ) {
        calculate_NFIQ = bNIQ;
    }

    public static boolean getCalculateNFIQ() {
        return calculate_NFIQ;
    }

    /**
     * Set whether output should contain debug information.
     *
     * @param bDebug - Boolean indictating if debugging information is to be added to the output
     */
    public static void setPackDebugInfo(boolean bDebug) {
        packDebugInfo = bDebug;
    }

    public static boolean getPackDebugInfo() {
        return packDebugInfo;
    }

    /**
     * Setting this field to true enables an additional scaled image in the output.
     *
     * @param bUseExtraScale - true if extra scaled image is to exist in the final output.
     */
    public static void setPackExtraScale(boolean bUseExtraScale) {
        pack_extra_scale = bUseExtraScale;
    }

    public static boolean getPackExtraScale() {
        return pack_extra_scale;
    }

    /**
     * Set to true if an audit image is to exist in the output
     *
     * @param bInclude - Boolean indictating if additional audit image is to packaged
     */
    public static void setPackAuditImage(boolean bInclude) {
        pack_audit_image = bInclude;
    }

    public static boolean getPackAuditImage() {
        return pack_audit_image;
    }

    /**
     * Should the final packaged print be in WSQ format?
     *
     * @param bWSQ - Boolean indictating if WSQ format data should be present in the prints structure
     */
    public static void setPack_wsq(boolean bWSQ) {
        pack_wsq = bWSQ;
    }

    public static boolean getPack_wsq() {
        return pack_wsq;
    }

    /**
     * Should the final packaged prints be in raw uncompressed format?
     *
     * @param bRAW - Boolean indictating if uncompressed data should be present in the prints structure
     */
    public static void setPack_raw(boolean bRAW) {
        pack_raw = bRAW;
    }

    public static boolean getPack_raw() {
        return pack_raw;
    }

    /**
     * Should the final packaged prints be in PNG format?
     *
     * @param bPNG - Boolean indictating if PNG format data should be present in the prints structure
     */
    public static void setPack_png(boolean bPNG) {
        pack_png = bPNG;
    }

    public static boolean getPack_png() {
        return pack_png;
    }

    /**
     * Should the final packaged prints be in BMP format?
     *
     * @param bBMP - Boolean indictating if BMP format data should be present in the prints structure
     */
    public static void setPack_bmp(boolean bBMP) {
        pack_bmp = bBMP;
    }

    public static boolean getPack_bmp() {
        return pack_bmp;
    }

    /**
     * Cause the scaling of the fingerprint image to use NIST type-4 measurements
     *
     * @param bUseNistT4 - Boolean indictating if this pack print will be produced in NIST Type 4
     */
    public static void setUseNistType4(boolean bUseNistT4) {
        // Only two NIST types exist, so false always selects T14_9, which is also the default.
        if (bUseNistT4)
            nist_type = ExportConfig.Nist_types.T4_9;
        else
            nist_type = ExportConfig.Nist_types.T14_9;
    }

    /**
     * Set the padding of the print that is exported.
     *
     * @param finalWidth  - padding width
     * @param finalHeight - padding height
     */
    public static void setImagePadding(int finalWidth, int finalHeight) {
        // The arguments are stored as padding and sent as padding_width and padding_height,
        // whatever the parameter names suggest.
        packPaddingWidth = finalWidth;
        packPaddingHeight = finalHeight;
    }

    /**
     * Both values default to 0 and are sent unchanged in getConfig.
     */
    public static void setFixedPrintSize(int fixed_print_width, int fixed_print_height){
        ExportConfig.fixed_print_width = fixed_print_width;
        ExportConfig.fixed_print_height = fixed_print_height;
    }

    public static int getFixedPrintWidth(){
        return ExportConfig.fixed_print_width;
    }

    public static int getFixedPrintHeight(){
        return ExportConfig.fixed_print_height;
    }

    /**
     * Sets whether agent mode is enabled in the feature configuration.
     *
     * @param enabled - true if agent mode is to be enabled.
     */
    public static void setAgentMode(boolean enabled) {
        agentMode = enabled;
    }

    /**
     * Returns whether agent mode is enabled.
     *
     * @return true if agent mode is enabled.
     */
    public static boolean getAgentMode() {
        return agentMode;
    }

    public static void setActiveLivenessBeta(boolean enabled) {
        active_liveness_beta = enabled;
    }

    public static boolean getActiveLivenessBeta() {
        return active_liveness_beta;
    }

    /**
     * Set timeout configuration
     * @param enabled - whether the timeout is enabled
     * @param can_restart - whether it is possible to restart
     * @param time_seconds - how long to wait for
     * @param allowed_retries - number of retries allowed
     */
    public static void configureTimeout(boolean enabled, boolean can_restart, int time_seconds, int allowed_retries) {
        configure_timeout = true;
        timeout_enabled = enabled;
        timeout_can_restart = can_restart;
        timeout_time_seconds = time_seconds;
        ExportConfig.allowed_retries = allowed_retries;
    }

    /**
     * Until configureTimeout has been called at least once, an empty JSON object is returned and
     * the -1 defaults are never sent. Once it has been called, every value passed is sent as
     * given, including negative ones.
     */
    protected static String getTimeoutConfig() {
        if (!configure_timeout) {
            return "{}";
        }
        JSONObject config = new JSONObject();
        try {
            config.put("enabled", timeout_enabled);
            config.put("restartable", timeout_can_restart);
            config.put("time_seconds", timeout_time_seconds);
            config.put("allowed_retries", allowed_retries);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config.toString();
    }

    /**
     * Fingers are sent as their integer codes, not enum names, e.g. [2, 3, 4, 5] for
     * FOUR_F_RIGHT_*.
     */
    protected static String getFingersConfig() {
        List<Integer> f = new ArrayList<Integer>();
        for (FingerID fid: fingersToCapture ) {
            f.add(fid.getCode());
        }
        JSONObject config = new JSONObject();
        try {
            config.put("fingersToCapture", new JSONArray(f));
            config.put("canSwitch", !captureHandFixed);
            // Index-and-little optimisation implies index optimisation. Either setter alone makes
            // is4FIndexOptimised true, while is4FLittleOptimised follows only
            // optimiseForIndexLittle.
            config.put("is4FIndexOptimised", getOptimiseForIndex() || getOptimiseForIndexLittle());
            config.put("is4FLittleOptimised", getOptimiseForIndexLittle());
            config.put("allowPartialEnrolment", getAllowPartialEnrolment());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config.toString();
    }

    /**
     * Returns a Json string of the current options that will be used in export.
     *
     * @return String - printable optional configuration.
     */
    protected static String getConfig() {
        // HashMap gives no fixed key order, so the order of keys in the JSON output can vary.
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("pack_wsq", ExportConfig.pack_wsq);
        options.put("pack_raw", ExportConfig.pack_raw);
        options.put("pack_png", ExportConfig.pack_png);
        options.put("pack_bmp", ExportConfig.pack_bmp);
        // The float is boxed and serialised as a JSON number, e.g. 2.25.
        options.put("bit_rate", ExportConfig.wsq_bit_rate);
        options.put("calculate_NFIQ", ExportConfig.calculate_NFIQ);
        options.put("padding_width", ExportConfig.packPaddingWidth);
        options.put("padding_height", ExportConfig.packPaddingHeight);
        options.put("extra_scaled_image", ExportConfig.pack_extra_scale);
        options.put("package_audit", ExportConfig.pack_audit_image);
        // The enum is sent as its code: 0 for T14_9, 1 for T4_9.
        options.put("nist_type", ExportConfig.nist_type.getCode());
        options.put("fixed_print_width",ExportConfig.fixed_print_width);
        options.put("fixed_print_height",ExportConfig.fixed_print_height);
        return MaptoJsonString(options);
    }

    /**
     * Get the relevant enabled configurations as a string.
     * @return String containing the config as a Json map.
     */
    protected static String getFeatureConfig() {
        Map<String, Object> features = new HashMap<String, Object>();
        features.put("isAgentMode",ExportConfig.agentMode);
        features.put("isDebug",ExportConfig.packDebugInfo);
        features.put("active_liveness_beta",ExportConfig.active_liveness_beta);
        return MaptoJsonString(features);
    }

    /**
     * A null map yields an empty string, not "{}". Both callers pass a freshly built map, so they
     * always get a JSON object.
     */
    private static String MaptoJsonString(Map<String, Object> options) {
        if (options != null) {
            JSONObject jfo = new JSONObject(options);
            return jfo.toString();
        }
        return "";
    }

    /**
     * Codes run right hand thumb to little (1 to 5), then left hand thumb to little (6 to 10). The
     * codes, not the ordinals, are what getFingersConfig sends.
     */
    public enum FingerID {
        THUMB_RIGHT(1),
        INDEX_RIGHT(2),
        MIDDLE_RIGHT(3),
        RING_RIGHT(4),
        LITTLE_RIGHT(5),
        THUMB_LEFT(6),
        INDEX_LEFT(7),
        MIDDLE_LEFT(8),
        RING_LEFT(9),
        LITTLE_LEFT(10);

        private int code;

        FingerID(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Valid codes are 1 to 10. Any other value returns null.
         */
        public static FingerID resolve(int c) {
            for (FingerID d : values()) {
                if (d.code == c) {
                    return d;
                }
            }
            return null;
        }
    }

    public enum ExportMode {
        FOUR_F_LEFT_ENFORCED,
        FOUR_F_RIGHT_ENFORCED,
        FOUR_F_LEFT_SWITCHABLE,
        FOUR_F_RIGHT_SWITCHABLE,
        EIGHT_F,
        TEN_F,
        TWO_THUMB
    }

}
