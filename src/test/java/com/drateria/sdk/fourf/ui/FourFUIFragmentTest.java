/*
 * These tests drive the capture fragments through FourFUIWrapper calls made on a separate thread,
 * then idle the main looper so the UI work those calls post gets to run. Assertions check view
 * visibility, text and transforms, dialogs, vibration, and the messages logged under the
 * "FourFEngine" tag. show() must run first in each test because it creates the activity and the
 * wrapper that fromEngine uses. The log is cleared before every test, so index positions in
 * engineLog count only the current test's messages.
 */
package com.drateria.sdk.fourf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.drateria.sdk.fourf.FourFUIInterface;
import com.drateria.sdk.fourf.FourFUIInterface.blockingUIInstruction;
import com.drateria.sdk.fourf.FourFUIInterface.captureMode;
import com.drateria.sdk.fourf.FourFUIInterface.printToCapture;
import com.drateria.sdk.fourf.FourFUIInterface.uiInstruction;
import com.drateria.sdk.fourf.FourFUIWrapper;
import com.drateria.sdk.fourf.onFourFFragmentReadyListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The capture UI driven through FourFUIWrapper from another thread, as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class FourFUIFragmentTest {

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that it is already in place when the
            // AppCompat activity initialises and the fragment's views inflate.
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * A guide rectangle in fractions between 0 and 1: left 0.25, top 0.4, right 0.75, bottom 0.65.
     * Every configureUI call in these tests passes it.
     */
    private static final RectF HAND = new RectF(0.25f, 0.4f, 0.75f, 0.65f);

    private Host activity;
    private FourFUIWrapper ui;
    /**
     * Set by the onReady listener. guidedCaptureFollowsTheEngine asserts that it is already true
     * when show returns.
     */
    private boolean ready;

    /**
     * The intersection bound lets one object be both wrapped as a FourFUIInterface and added as a
     * Fragment.
     */
    private <T extends Fragment & FourFUIInterface> void show(T fragment, boolean instructionScreen) {
        activity = Robolectric.buildActivity(Host.class).setup().get();
        ui = new FourFUIWrapper(fragment);
        // The instruction-screen flag goes to the wrapper before the fragment is committed.
        ui.setShowInstructionScreen(instructionScreen);
        ui.onReady(new onFourFFragmentReadyListener() {
            public void onFourFFragmentReady() {
                ready = true;
            }
        });
        // commitNow attaches the fragment synchronously, so its views can be found as soon as show
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    /** Runs the call on an engine thread, then lets the main thread handle what it posted. */
    private void fromEngine(Runnable call) throws InterruptedException {
        Thread t = new Thread(call);
        t.start();
        // Joining ensures that everything the call posted is already queued before the looper is
        // idled.
        t.join();
        // Without this idle, posted view updates would not have run, and the assertions would see
        // the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the "FourFEngine" messages in the order they were logged; tests compare whole lists
     * or single indices.
     */
    private List<String> engineLog() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FourFEngine")) {
            out.add(item.msg);
        }
        return out;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String dialogText(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Before
    public void clearLog() {
        // Clearing keeps messages from an earlier test from shifting the indices used in
        // engineLog().get(n).
        ShadowLog.clear();
    }

    @Test
    public void guidedCaptureFollowsTheEngine() throws Exception {
        show(new FourFUIFragment(), true);
        assertTrue(ready);

        // This configuration, with the instruction screen on, logs "requestHelp" as the only
        // message. It also shows the right meter, hides the left one, and scales the preview by 2
        // horizontally.
        fromEngine(() -> ui.configureUI(captureMode.Hand, printToCapture.HAND_RIGHT, HAND, true));
        assertEquals(List.of("requestHelp"), engineLog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_meterRight).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rl_meterLeft).getVisibility());
        assertEquals(2f, activity.findViewById(R.id.camera_preview).getScaleX(), 0.001f);

        fromEngine(() -> ui.handleUIInstruction(uiInstruction.RoiTooSmall));
        assertEquals("Move closer", text(R.id.tv_placeYourFingers));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_arrowRight).getVisibility());
        fromEngine(() -> ui.handleUIInstruction(uiInstruction.FingersTooFarApart));
        assertEquals("Hold your fingers together", text(R.id.tv_placeYourFingers));
        View indicator = activity.findViewById(R.id.iv_indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // A horizontal scale of -1 shows the indicator mirrored.
        assertEquals(-1f, indicator.getScaleX(), 0f);

        View arrow = activity.findViewById(R.id.iv_arrowRight);
        // The meter height is read after layout, because the expected arrow offset is derived from
        // it.
        int meterHeight = activity.findViewById(R.id.rl_meterRight).getHeight();
        RectF[] rois = {new RectF(0.1f, 0.1f, 0.2f, 0.3f), new RectF(0.3f, 0.1f, 0.4f, 0.3f), new RectF(0.5f, 0.1f, 0.6f, 0.3f), new RectF(0.7f, 0.1f, 0.8f, 0.3f)};
        fromEngine(() -> ui.displayRealTimeInformation(rois, 5f));
        // The offset is computed and truncated to an int. For example, with a meter height of 200,
        // the offset is (int)(5 × 200 × 0.102) = 102.
        assertEquals((int) (5f * meterHeight * 0.102f), arrow.getTranslationY(), 0f);

        fromEngine(() -> ui.handleBlockingUIInstruction(blockingUIInstruction.SWITCH_CAPTURE_TARGET));
        Dialog step = ShadowDialog.getLatestDialog();
        assertTrue(step.isShowing());
        assertEquals("Present your Right hand", dialogText(step, R.id.tv_smallMessage));
        // Clicking next closes the step dialog and reports NEXT, which becomes the second log
        // entry after "requestHelp".
        step.findViewById(R.id.button_next).performClick();
        assertFalse(step.isShowing());
        assertEquals("handledBlockingUIInstruction NEXT", engineLog().get(1));

        fromEngine(() -> ui.onProcessingStart());
        Dialog processing = ShadowDialog.getLatestDialog();
        assertTrue(processing.isShowing());
        fromEngine(() -> ui.onProcessingStop());
        // The processing dialog closes after a delay, so the virtual clock is advanced by 300 ms
        // rather than just idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(processing.isShowing());

        fromEngine(() -> ui.onTakePictureStart());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_focus_icon).getVisibility());
        fromEngine(() -> ui.onTakePictureStop());
        // The focus icon hides only after the clock moves on by 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_focus_icon).getVisibility());

        fromEngine(() -> ui.onImageAcceptance());
        // Image acceptance makes the device vibrate for 300 ms.
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Vibrator.class)).getMilliseconds());

        fromEngine(() -> ui.onImageRejection());
        Dialog retry = ShadowDialog.getLatestDialog();
        assertEquals("Try again", dialogText(retry, R.id.tv_mainText));
        assertTrue(retry.isShowing());
        // The retry dialog is still showing right after rejection, and it is gone once 1500 ms
        // have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(retry.isShowing());

        fromEngine(() -> ui.dismiss(FourFUIInterface.FourFFinishReason.SUCCESS_ENROLL));
        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals("Success! All scans complete", dialogText(end, R.id.tv_mainText));
        assertEquals("OK", dialogText(end, R.id.button_next));
        // The end dialog alone does not finish the activity; the OK click on the next line does.
        assertFalse(activity.isFinishing());
        end.findViewById(R.id.button_next).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachFinishReasonShowsItsMessage() throws Exception {
        // Runs without the instruction screen. Each finish reason below is checked against the
        // latest dialog.
        show(new FourFUIFragment(), false);
        String[][] expected = {
                {"FAIL_ENROLL", "Sorry", "Enrollment failed"},
                {"SUCCESS_AUTHENTICATE", "Success", "Fingerprint recognition complete"},
                {"SUCCESS_EXPORT", "Success", "Capture complete"},
                {"FAIL_AUTHENTICATE", "Not recognised", "Fingerprint recognition failed"},
                {"FAIL_LIVENESS", "Liveness check failed", "Fingerprint recognition failed"},
                {"TIMEOUT", "Sorry", "The capture timed out"},
                {"ERROR", "Sorry", "The capture encountered an error"}};
        for (String[] row : expected) {
            // row is effectively final for each loop pass, so the lambda can capture it.
            fromEngine(() -> ui.dismiss(FourFUIInterface.FourFFinishReason.valueOf(row[0])));
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(row[0], d.isShowing());
            assertEquals(row[0], row[1], dialogText(d, R.id.tv_mainText));
            assertEquals(row[0], row[2], dialogText(d, R.id.tv_smallMessage));
            // The dialog is dismissed by hand so that the next reason's dialog is checked on its
            // own.
            d.dismiss();
        }
        // No message dialog has finished the activity, which shows that only the CANCEL call below
        // does so.
        assertFalse(activity.isFinishing());
        // a cancelled session ends without a message
        fromEngine(() -> ui.dismiss(FourFUIInterface.FourFFinishReason.CANCEL));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpDialogShowsTheModesTextAndReportsTheAnswer() throws Exception {
        show(new FourFUIFragment(), true);
        // Left-thumb mode labels the indicator "Left thumb" and shows the screen overlay.
        fromEngine(() -> ui.configureUI(captureMode.Thumb, printToCapture.THUMB_LEFT, HAND, false));
        assertEquals("Left thumb", text(R.id.tv_indicator));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_overlay).getVisibility());

        fromEngine(() -> ui.handleBlockingUIInstruction(blockingUIInstruction.DISPLAY_HELP));
        Dialog help = ShadowDialog.getLatestDialog();
        // The DISPLAY_HELP instruction shows an InstructionalDialog whose text depends on the
        // mode. In thumb mode, the fingers-together image stays invisible.
        assertTrue(help instanceof InstructionalDialog);
        assertEquals("Hold your thumb in front of the camera, inside the guide", dialogText(help, R.id.tv_instructions));
        assertEquals(View.INVISIBLE, help.findViewById(R.id.iv_fingers_together).getVisibility());
        // the thumb animation plays once the system gives its view a surface
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.drateria_fourf_animation_thumb),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((TextureView) help.findViewById(R.id.instructional_animation)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // The player sits in a private field, so it is read by reflection. The media info
        // registered just above gives the player a 1000 ms duration for the thumb animation's URI.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(help, "instructionMediaPlayer")).isPlaying());
        help.findViewById(R.id.button_next).performClick();
        assertFalse(help.isShowing());
        // Closing help with next also hides the screen overlay that configureUI showed.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.screen_overlay).getVisibility());
        assertEquals(List.of("requestHelp", "handledBlockingUIInstruction NEXT"), engineLog());

        fromEngine(() -> ui.handleBlockingUIInstruction(blockingUIInstruction.DISPLAY_HELP));
        help = ShadowDialog.getLatestDialog();
        help.findViewById(R.id.button_Cancel).performClick();
        // The extra idle lets anything the cancel click posted run before the dialog and the log
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(help.isShowing());
        // Index 2 follows "requestHelp" and the first NEXT, so cancel is the third message.
        assertEquals("handledBlockingUIInstruction CANCEL", engineLog().get(2));
    }

    @Test
    public void switchHandControlFollowsTheHandAndAsksTheEngine() throws Exception {
        show(new FourFUIFragment(), false);
        fromEngine(() -> ui.configureUI(captureMode.Hand, printToCapture.HAND_LEFT, HAND, true));
        // The switch-hand control exposes its two labels as fields. The selected side's text is
        // black and the other side's is white.
        LayoutSwitchHand control = activity.findViewById(R.id.l_switch_hand);
        assertEquals(Color.BLACK, control.tv_left.getCurrentTextColor());
        assertEquals(View.VISIBLE, control.tv_left.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_meterLeft).getVisibility());
        // A click on the control logs "requestSwitchHand" and changes nothing shown by itself; the
        // hand changes only through the next configureUI call.
        control.performClick();
        assertEquals(List.of("requestSwitchHand"), engineLog());

        fromEngine(() -> ui.configureUI(captureMode.Hand, printToCapture.HAND_RIGHT, HAND, true));
        assertEquals(Color.BLACK, control.tv_right.getCurrentTextColor());
        assertEquals(Color.WHITE, control.tv_left.getCurrentTextColor());
        fromEngine(() -> ui.configureUI(captureMode.Hand, printToCapture.HAND_RIGHT, HAND, false));
        // With the last configureUI argument false, the left label becomes invisible.
        assertEquals(View.INVISIBLE, control.tv_left.getVisibility());

        activity.findViewById(R.id.iv_close).performClick();
        // The close icon logs "requestCancel" as the second message, after the earlier switch
        // request.
        assertEquals("requestCancel", engineLog().get(1));
    }

    @Test
    public void agentUiUsesTheRightMeterAndTurnsTheRetryDialog() throws Exception {
        // The agent fragment is kept in its own variable so that its retry_dialog field can be
        // reached directly.
        FourFAgentUIFragment agent = new FourFAgentUIFragment();
        show(agent, false);
        fromEngine(() -> ui.configureUI(captureMode.AgentHand, printToCapture.HAND_LEFT, HAND, false));
        // In AgentHand mode, a left-hand capture still uses the right meter.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_meterRight).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rl_meterLeft).getVisibility());
        View hint = activity.findViewById(R.id.img_finger_hint);
        // Negative scales on both axes turn the finger hint upside down.
        assertTrue(hint.getScaleX() < 0 && hint.getScaleY() < 0);
        assertEquals(90f, agent.retry_dialog.findViewById(R.id.ll_retry_dialog).getRotation(), 0f);

        fromEngine(() -> ui.configureUI(captureMode.Hand, printToCapture.HAND_LEFT, HAND, false));
        // Reconfiguring to plain Hand mode sets the retry layout's rotation back from 90 to 0.
        assertEquals(0f, agent.retry_dialog.findViewById(R.id.ll_retry_dialog).getRotation(), 0f);
    }
}
