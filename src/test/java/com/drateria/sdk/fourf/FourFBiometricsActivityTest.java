package com.drateria.sdk.fourf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drateria.sdk.IVeridiumSDKModel;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.fourf.ResponseCallbacks.FailureCallbackReason;
import com.drateria.sdk.fourf.ui.FourFUIFragment;
import com.drateria.sdk.model.BaseVeridiumSDKModel;
import com.drateria.sdk.model.biometrics.config.IConfiguration;
import com.drateria.sdk.model.biometrics.persistence.impl.BytesTemplatesStorage;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.model.data.persistence.impl.InMemoryKVStore;
import com.drateria.sdk.model.domain.MetaBiometricComponent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The four-finger capture activity: hand choice, its gates in order, and each way a session ends. */
@RunWith(RobolectricTestRunner.class)
public class FourFBiometricsActivityTest {

    public static class Capture extends FourFBiometricsActivity {
        static IKVStore store;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected IKVStore openStorage() {
            return store;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <T extends Fragment & FourFUIInterface> T fragmentToShow() {
            return (T) new FourFUIFragment();
        }
    }

    @Before
    public void setUp() throws Exception {
        ShadowLog.clear();
        final Application app = RuntimeEnvironment.getApplication();
        // a host whose SDK licence is refused: the activity goes on without an SDK instance
        VeridiumSDK.init(app, tag -> new BaseVeridiumSDKModel(tag, app, null) {
            @Override
            public String getLicense() {
                return "TEST-LICENCE";
            }

            @Override
            public IConfiguration getConfiguration() {
                return () -> new MetaBiometricComponent[0];
            }
        });
        Capture.store = new InMemoryKVStore();
        ExportConfig.setEnrollmentHandSelectionEnabled(false);
    }

    private static void backCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    private static Capture start(String action) {
        Intent intent = new Intent(action).setClass(RuntimeEnvironment.getApplication(), Capture.class).putExtra("uid", "4F");
        Capture activity = Robolectric.buildActivity(Capture.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static Bundle resultExtras(Activity a) {
        return shadowOf(a).getResultIntent() == null ? null : shadowOf(a).getResultIntent().getExtras();
    }

    private static boolean engineGot(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FourFEngine")) {
            if (item.msg.startsWith(prefix)) return true;
        }
        return false;
    }

    @Test
    public void enrolmentAfterTheHandChoiceEndsAtTheEngineLicence() throws Exception {
        backCamera();
        ExportConfig.setEnrollmentHandSelectionEnabled(true);
        Capture activity = start("com.drateria.sdk.ENROLL");
        Dialog hands = ShadowDialog.getLatestDialog();
        assertTrue(hands.isShowing());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        hands.findViewById(R.id.rl_leftHandOnly).performClick();
        idle();
        assertFalse(hands.isShowing());
        assertEquals("[7,8,9,10]", new JSONObject(ExportConfig.getFingersConfig()).getJSONArray("fingersToCapture").toString());

        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals("Sorry", text(end, R.id.tv_mainText));
        assertEquals("The capture encountered an error", text(end, R.id.tv_smallMessage));
        assertEquals(Integer.MIN_VALUE, shadowOf(activity).getResultCode());
        assertEquals("Invalid Licence", resultExtras(activity).getString("com.drateria.sdk.ERRORMSG"));
        assertFalse(engineGot("enroll"));
        assertFalse(activity.isFinishing());
        end.findViewById(R.id.button_next).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void handChoicesSetTheFingersAndCancelEndsTheActivity() throws Exception {
        backCamera();
        ExportConfig.setEnrollmentHandSelectionEnabled(true);
        Object[][] choices = {{R.id.rl_rightHandOnly, "[2,3,4,5]"}, {R.id.rl_bothHands, "[2,3,4,5,7,8,9,10]"}};
        for (Object[] choice : choices) {
            start("com.drateria.sdk.ENROLL_EXPORT");
            ShadowDialog.getLatestDialog().findViewById((Integer) choice[0]).performClick();
            idle();
            JSONObject fingers = new JSONObject(ExportConfig.getFingersConfig());
            assertEquals(choice[1], fingers.getJSONArray("fingersToCapture").toString());
            assertFalse(fingers.getBoolean("canSwitch"));
        }

        Capture activity = start("com.drateria.sdk.ENROLL");
        androidx.appcompat.app.AlertDialog hands = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        hands.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        // no choice is offered for authentication: it goes straight to the capture
        activity = start("com.drateria.sdk.AUTHENTICATE");
        assertEquals(Integer.MIN_VALUE, shadowOf(activity).getResultCode());
    }

    @Test
    public void aDeviceWithoutABackCameraEndsBeforeAnyCameraIsChosen() {
        Capture activity = start("com.drateria.sdk.EXPORT");
        assertEquals(Integer.MIN_VALUE, shadowOf(activity).getResultCode());
        assertEquals("FourF is not supported on this device", resultExtras(activity).getString("com.drateria.sdk.ERRORMSG"));
        assertEquals("The capture encountered an error", text(ShadowDialog.getLatestDialog(), R.id.tv_smallMessage));
    }

    @Test
    public void backAndLeavingAskTheEngineToCancel() {
        backCamera();
        Capture activity = start("com.drateria.sdk.AUTHENTICATE");
        activity.onBackPressed();
        assertTrue(engineGot("requestCancel"));
        assertFalse(activity.isFinishing());
    }

    /** A session that reached its screen; the engine then ends it through the callbacks it was given. */
    private static Capture session(String action) {
        backCamera();
        Capture activity = start(action);
        ShadowDialog.getLatestDialog().dismiss();
        return activity;
    }

    private static void fromEngine(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
        idle();
    }

    @Test
    public void eachFailureReasonGivesItsResult() throws Exception {
        Object[][] cases = {
                {FailureCallbackReason.TIMEOUT, 4, null, "The capture timed out"},
                {FailureCallbackReason.MISMATCH, 4, "The captures do not match", "Enrollment failed"},
                {FailureCallbackReason.BAD_CONFIG, Integer.MIN_VALUE, "The capture configuration is invalid", "The capture encountered an error"},
                {FailureCallbackReason.EXCEPTION, Integer.MIN_VALUE, "The capture failed with an error", "The capture encountered an error"},
                {FailureCallbackReason.LIVENESS, Integer.MIN_VALUE, "The liveness check failed", "Fingerprint recognition failed"}};
        for (Object[] c : cases) {
            Capture activity = session("com.drateria.sdk.AUTHENTICATE");
            ResponseCallbacks callbacks = new FourFCallbacks(null, activity.new FailedCommand());
            fromEngine(() -> callbacks.onFailure((FailureCallbackReason) c[0]));
            assertEquals(c[0].toString(), c[1], shadowOf(activity).getResultCode());
            Bundle extras = resultExtras(activity);
            assertEquals(c[0].toString(), extras.getString("com.drateria.sdk.REASON"));
            assertEquals(c[0].toString(), c[2], extras.getString("com.drateria.sdk.ERRORMSG"));
            Dialog end = ShadowDialog.getLatestDialog();
            assertEquals(c[0].toString(), c[3], text(end, R.id.tv_smallMessage));
            end.findViewById(R.id.button_next).performClick();
            assertTrue(activity.isFinishing());
        }

        Capture activity = session("com.drateria.sdk.AUTHENTICATE");
        fromEngine(() -> new FourFCallbacks(null, activity.new FailedCommand()).onFailure(FailureCallbackReason.CANCEL));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("CANCEL", resultExtras(activity).getString("com.drateria.sdk.REASON"));
        assertTrue(activity.isFinishing()); // no message for a cancel
    }

    @Test
    public void successesStoreTheTemplateAndReturnOk() throws Exception {
        byte[][] results = {{1, 2, 3}, {9, 9}};

        Capture enrol = session("com.drateria.sdk.ENROLL");
        fromEngine(() -> new FourFCallbacks(enrol.new EnrollmentSuccessCommand(), null).onSuccess(results));
        assertEquals(Activity.RESULT_OK, shadowOf(enrol).getResultCode());
        assertArrayEquals(new byte[][]{{1, 2, 3}}, new BytesTemplatesStorage("4F", Capture.store).restore());
        assertEquals("Success! All scans complete", text(ShadowDialog.getLatestDialog(), R.id.tv_mainText));

        Capture.store = new InMemoryKVStore();
        Capture enrolExport = session("com.drateria.sdk.ENROLL_EXPORT");
        fromEngine(() -> new FourFCallbacks(enrolExport.new EnrollmentExportSuccessCommand(), null).onSuccess(results));
        assertEquals(Activity.RESULT_OK, shadowOf(enrolExport).getResultCode());
        assertArrayEquals(new byte[][]{{1, 2, 3}}, new BytesTemplatesStorage("4F", Capture.store).restore());
        assertEquals("Success! All scans complete", text(ShadowDialog.getLatestDialog(), R.id.tv_mainText));

        Capture.store = new InMemoryKVStore();
        Capture export = session("com.drateria.sdk.EXPORT");
        fromEngine(() -> new FourFCallbacks(export.new ExportSuccessCommand(), null).onSuccess(results));
        assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());
        assertFalse(new BytesTemplatesStorage("4F", Capture.store).isEnrolled());
        assertEquals("Capture complete", text(ShadowDialog.getLatestDialog(), R.id.tv_smallMessage));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_next).performClick();
        assertTrue(export.isFinishing());
    }
}
