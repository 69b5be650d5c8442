/*
 * Checks that the static ExportConfig settings come out in the JSON that configures a capture.
 * exportConfig builds one JSON object from ExportConfig's getters, the way the activity joins
 * them. The tests call the static setters, then read each value back from that object or from a
 * single getter. ExportConfig holds its settings statically, so values set in one test stay in
 * place for later tests unless a test sets them again.
 */
package com.drateria.sdk.fourf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drateria.sdk.model.biometrics.packaging.IBiometricFormats.TemplateFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ExportConfig's settings as they reach the capture config (its parts, joined as the activity joins them). */
@RunWith(RobolectricTestRunner.class)
public class ExportConfigTest {

    /**
     * The text is built by plain concatenation, so each getter must return valid JSON: an object,
     * or a number for the liveness factor and the format code. The JSONObject constructor throws
     * on a malformed piece, which fails the test before any assert runs.
     */
    private static JSONObject exportConfig() throws Exception {
        // the activity's export config, from the same getters in the same places
        return new JSONObject("{\"liveness\" : false, \"liveness_factor\" : " + ExportConfig.getLivenessFactor()
                + ", \"fingerSelection\" : " + ExportConfig.getFingersConfig()
                + ", \"isEnroll\" : false , \"isAuth\" : false , \"isExport\" : true, \"features\": " + ExportConfig.getFeatureConfig()
                + ", \"timeoutConfig\": " + ExportConfig.getTimeoutConfig()
                + ", \"exportFormat\" : " + ExportConfig.getFormat().getCode() + ", \"exportConfig\": " + ExportConfig.getConfig() + " }");
    }

    @Test
    public void settingsAreCarriedIntoTheCaptureConfig() throws Exception {
        // This mode is expected below to give the right-hand codes [2,3,4,5], with canSwitch true.
        ExportConfig.setFingersToCapture(ExportConfig.ExportMode.FOUR_F_RIGHT_SWITCHABLE);
        ExportConfig.optimiseForIndex(false);
        // The order of these two calls matters. optimiseForIndex(false) runs first, yet the
        // asserts expect is4FIndexOptimised to be true as well as the little flag after
        // optimiseForIndexLittle(true).
        ExportConfig.optimiseForIndexLittle(true);
        ExportConfig.setAllowPartialEnrolment(false);
        ExportConfig.setLivenessFactor(65);
        ExportConfig.setAgentMode(true);
        ExportConfig.setPackDebugInfo(false);
        ExportConfig.setActiveLivenessBeta(true);
        // The arguments map in order to enabled, restartable, time_seconds and allowed_retries, as
        // the timeout asserts read them.
        ExportConfig.configureTimeout(true, false, 30, 2);
        ExportConfig.setFormat(TemplateFormat.FORMAT_NIST);
        ExportConfig.setPack_wsq(true);
        ExportConfig.setPack_png(false);
        // 9 is above the upper bound, so bit_rate is expected to read back as 6.0, not 9.
        ExportConfig.setWSQCompressionBitrate(9f);
        ExportConfig.setCalculate_NFIQ(true);
        ExportConfig.setImagePadding(500, 600);
        // Type 4 shows up in the export config as nist_type 1.
        ExportConfig.setUseNistType4(true);
        ExportConfig.setFixedPrintSize(400, 450);
        ExportConfig.setPackAuditImage(true);

        JSONObject config = exportConfig();
        assertEquals(65, config.getInt("liveness_factor"));
        JSONObject fingers = config.getJSONObject("fingerSelection");
        // The codes are compared as the array's JSON text, so both their order and the lack of
        // spaces matter.
        assertEquals("[2,3,4,5]", fingers.getJSONArray("fingersToCapture").toString());
        assertTrue(fingers.getBoolean("canSwitch"));
        assertTrue(fingers.getBoolean("is4FIndexOptimised"));
        assertTrue(fingers.getBoolean("is4FLittleOptimised"));
        assertFalse(fingers.getBoolean("allowPartialEnrolment"));
        JSONObject features = config.getJSONObject("features");
        assertTrue(features.getBoolean("isAgentMode"));
        assertFalse(features.getBoolean("isDebug"));
        assertTrue(features.getBoolean("active_liveness_beta"));
        JSONObject timeout = config.getJSONObject("timeoutConfig");
        assertTrue(timeout.getBoolean("enabled"));
        assertFalse(timeout.getBoolean("restartable"));
        assertEquals(30, timeout.getInt("time_seconds"));
        assertEquals(2, timeout.getInt("allowed_retries"));
        // FORMAT_NIST is expected to carry the code 1.
        assertEquals(1, config.getInt("exportFormat"));
        JSONObject export = config.getJSONObject("exportConfig");
        assertTrue(export.getBoolean("pack_wsq"));
        assertFalse(export.getBoolean("pack_png"));
        assertEquals(6.0, export.getDouble("bit_rate"), 0.0001); // clamped to 0.2..6
        assertTrue(export.getBoolean("calculate_NFIQ"));
        assertEquals(500, export.getInt("padding_width"));
        assertEquals(600, export.getInt("padding_height"));
        assertEquals(1, export.getInt("nist_type"));
        assertEquals(400, export.getInt("fixed_print_width"));
        assertEquals(450, export.getInt("fixed_print_height"));
        assertTrue(export.getBoolean("package_audit"));
    }

    @Test
    public void fingerModesGiveTheirCodesInFingerOrderAndFixTheHand() throws Exception {
        ExportConfig.setFingersToCapture(ExportConfig.ExportMode.TWO_THUMB);
        JSONObject fingers = new JSONObject(ExportConfig.getFingersConfig());
        // Two-thumb mode gives codes 1 and 6 and fixes the hand, so canSwitch is false.
        assertEquals("[1,6]", fingers.getJSONArray("fingersToCapture").toString());
        assertFalse(fingers.getBoolean("canSwitch"));

        // The list is out of order and holds LITTLE_LEFT twice. The expected [2,10] shows
        // duplicates dropped and codes sorted ascending, with INDEX_RIGHT as 2 and LITTLE_LEFT as
        // 10.
        ExportConfig.setFingersToCapture(java.util.Arrays.asList(ExportConfig.FingerID.LITTLE_LEFT, ExportConfig.FingerID.INDEX_RIGHT, ExportConfig.FingerID.LITTLE_LEFT));
        fingers = new JSONObject(ExportConfig.getFingersConfig());
        assertEquals("[2,10]", fingers.getJSONArray("fingersToCapture").toString());
        assertFalse(fingers.getBoolean("canSwitch"));

        // Choosing the 10-to-1 ratio is expected to set bit_rate in getConfig to 1.0, and the
        // ratio reads back as the same enum value.
        ExportConfig.setWSQCompressRatio(ExportConfig.WSQCompressRatio.COMPRESS_10to1);
        assertEquals(1.0, new JSONObject(ExportConfig.getConfig()).getDouble("bit_rate"), 0.0001);
        assertEquals(ExportConfig.WSQCompressRatio.COMPRESS_10to1, ExportConfig.getWSQCompressRatio());
    }
}
