package com.example.sdkhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.fourf.ExportConfig;
import com.drateria.sdk.fourf.FourFUIInterface;
import com.drateria.sdk.model.domain.MetaBiometricComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * A host app using the SDK's capture: the aggregate activity started for enrolment and for abort,
 * and the host's four-finger capture activity for enrol (with the hand choice), authenticate in
 * agent mode, and export on a device without a camera. The SDK licence and the four-finger engine
 * licence are both refused, so each run ends at its licence gate.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCaptureExample {

    private static final String TAG = "host";

    private static void show(String line) {
        System.out.println("[sdk-capture] " + line);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String result(Activity a) {
        Intent data = shadowOf(a).getResultIntent();
        Bundle extras = data == null ? null : data.getExtras();
        return "finishing " + a.isFinishing() + ", result " + shadowOf(a).getResultCode()
                + (extras == null ? ", no data" : ", data " + new java.util.TreeSet<>(extras.keySet())
                + (extras.containsKey("com.drateria.sdk.ERRORMSG") ? " ERRORMSG=" + extras.getString("com.drateria.sdk.ERRORMSG") : ""));
    }

    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView main = d.findViewById(com.drateria.sdk.fourf.R.id.tv_mainText);
        TextView small = d.findViewById(com.drateria.sdk.fourf.R.id.tv_smallMessage);
        return "dialog showing " + d.isShowing() + ": \"" + main.getText() + "\" / \"" + small.getText() + "\"";
    }

    private static Intent intent(Application app, Class<?> target, String action) {
        return new Intent(action).setClass(app, target).putExtra("com.drateria.sdk.INSTANCEUID", TAG).putExtra("uid", "4F");
    }

    private static void engineLog() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FourFEngine")) {
            show("  engine stand-in got: " + item.msg);
        }
        ShadowLog.clear();
    }

    @Test
    public void capture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device: one back camera
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        MetaBiometricComponent fourF = new MetaBiometricComponent("4F", new Intent(app, HostCaptureActivity.class), false, null, null);
        VeridiumSDK.init(app, SdkHostApp.modelFactory(app, fourF));
        show("SDK init: licence status " + VeridiumSDK.getLicenceStatus());
        try {
            VeridiumSDK.getMultiton(TAG);
            show("SDK instance for tag " + TAG);
        } catch (Exception e) {
            show("SDK instance for tag " + TAG + " refused: " + e);
        }

        // 1. the aggregate activity, as the SDK's enroll intent starts it
        Activity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class,
                intent(app, BiometricsAggregateActivity.class, "com.drateria.sdk.ENROLL").putExtra("com.drateria.sdk.BIOMETRICIDS", new String[]{"4F"})).setup().get();
        show("aggregate ENROLL: " + result(aggregate) + ", started " + shadowOf(aggregate).getNextStartedActivity());
        aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class,
                intent(app, BiometricsAggregateActivity.class, "com.drateria.sdk.ABORT")).setup().get();
        show("aggregate ABORT: " + result(aggregate));

        // 2. the capture activity for enrolment, with the hand choice
        ExportConfig.setEnrollmentHandSelectionEnabled(true);
        ActivityController<HostCaptureActivity> c = Robolectric.buildActivity(HostCaptureActivity.class,
                intent(app, HostCaptureActivity.class, "com.drateria.sdk.ENROLL")).setup();
        show("capture ENROLL: toast \"" + ShadowToast.getTextOfLatestToast() + "\", hand choice showing " + ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(com.drateria.sdk.fourf.R.id.rl_leftHandOnly).performClick();
        idle();
        show("  chose the left hand: hand fixed " + ExportConfig.getCaptureHandFixed());
        show("  " + dialog());
        show("  " + result(c.get()));
        Dialog end = ShadowDialog.getLatestDialog();
        end.findViewById(com.drateria.sdk.fourf.R.id.button_next).performClick();
        idle();
        show("  pressed Next: " + result(c.get()));
        engineLog();

        // 3. authenticate in agent mode
        ExportConfig.setAgentMode(true);
        c = Robolectric.buildActivity(HostCaptureActivity.class, intent(app, HostCaptureActivity.class, "com.drateria.sdk.AUTHENTICATE")).setup();
        idle();
        show("capture AUTHENTICATE (agent UI " + c.get().getSupportFragmentManager().getFragments().get(0).getClass().getSimpleName() + "): " + dialog());
        show("  " + result(c.get()));
        c.get().onBackPressed();
        engineLog();
        ExportConfig.setAgentMode(false);

        // 4. export on a device without a camera
        ShadowCamera.clearCameraInfo();
        c = Robolectric.buildActivity(HostCaptureActivity.class, intent(app, HostCaptureActivity.class, "com.drateria.sdk.EXPORT")).setup();
        idle();
        show("capture EXPORT without a camera: " + dialog());
        show("  " + result(c.get()));
    }
}
