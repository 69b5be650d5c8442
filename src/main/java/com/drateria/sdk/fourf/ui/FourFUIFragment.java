/*
 * Shows a camera-capture screen for fingerprints and drives all of its feedback: a guide image
 * over the preview, rounded ROI blobs on a transparent surface, a distance meter, instruction
 * text, and modal dialogs. The capture side calls the FourFUIInterface methods: configureUI once
 * per target sets preview zoom, guide, meter side and hand switch; handleUIInstruction and
 * displayRealTimeInformation then update text, arrow and blobs as frames arrive. Processing,
 * picture and acceptance events post to a main-looper Handler. Blocking dialogs and the final
 * dismiss dialog report back through FourFUIIntegrationWrapper or finish the activity.
 * onViewCreated must run first, since nearly every method uses views and the surface holder that
 * initView sets.
 */
package com.drateria.sdk.fourf.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drateria.sdk.fourf.FourFUIIntegrationWrapper;
import com.drateria.sdk.fourf.FourFUIInterface;
import com.drateria.sdk.fourf.SupportDefinition;
import com.drateria.sdk.fourf.UICustomization;
import com.drateria.sdk.fourf.onFourFFragmentReadyListener;
import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

/**
 * The fragment that holds the 4F UI.  It handles all the UI feedback for the user.
 */
public class FourFUIFragment extends Fragment implements FourFUIInterface, SurfaceHolder.Callback {
    /**
     * Tag for every Log call in this class.
     */
    private static final String LOGTAG = "FourFUIFragment";

    // UI elements
    public RelativeLayout screen_overlay;
    /**
     * Switch-hand control; configureUI shows it only when the secure flag is set, and a tap asks
     * the wrapper to switch hands.
     */
    protected LayoutSwitchHand l_switch_hand;
    protected ImageView iv_close;
    /**
     * Set in configureUI to the inverse of isLeftHand() for the current target; nothing else in
     * this class reads it.
     */
    public boolean usingRightHand;
    protected ImageView iv_img_finger_hint;
    private TextView instruction_text;
    protected ImageView iv_indicator;
    protected TextView tv_indicator;
    /**
     * The three Chosen references point at either the Left or the Right set of meter views;
     * setMeter repoints all of them together, and handleUIInstruction and
     * displayRealTimeInformation only ever touch the Chosen set.
     */
    protected ImageView iv_arrowChosen;
    protected ImageView iv_arrowLeft;
    protected ImageView iv_arrowRight;
    protected RelativeLayout rl_meterChosen;
    protected RelativeLayout rl_meterLeft;
    protected RelativeLayout rl_meterRight;
    protected TextView tv_tooFarChosen;
    protected TextView tv_tooFarLeft;
    protected TextView tv_tooFarRight;
    protected TextView tv_tooCloseChosen;
    protected TextView tv_tooCloseLeft;
    protected TextView tv_tooCloseRight;
    private AspectRatioSafeFrameLayout cameraLayout;
    /**
     * Holder of the overlay surface the blobs are drawn on; surfaceChanged replaces it, and
     * clear_rois assumes initView has already set it.
     */
    private SurfaceHolder roisSurfaceHolder; // Surface to paint ROIs
    /**
     * Bound to the main looper in initView so that dialog and animator work posted from any thread
     * runs on the UI thread.
     */
    private Handler mainHandler;

    // Processing dialog animations and vars
    private Dialog processing_dialog;
    /**
     * Goes 0 to 1 and back forever once set up; its value drives both the sliding image and the
     * line in the processing dialog.
     */
    private ValueAnimator processing_animator = ValueAnimator.ofFloat(0, 1);
    /**
     * Rotation in degrees applied to the message dialogs' box; 0 here, and nothing in this class
     * changes it.
     */
    protected float dialog_orientation = 0;

    // Image capture animation
    private ImageView iv_focus_icon;
    /**
     * Scale factor for the focus icon, pulsing between half and full size while a picture is being
     * taken.
     */
    private ValueAnimator focus_animator = ValueAnimator.ofFloat(0.5f, 1);

    // Image capture failed dialog
    protected Dialog retry_dialog;

    /**
     * Written by the surface callbacks and read by displayRealTimeInformation, which may run on
     * another thread, so volatile keeps the value visible across threads.
     */
    private volatile boolean surfaceAvailable = false;

    // Current capture configuration, set in configureUI
    protected captureMode mCaptureMode;
    /**
     * Defaults to the left hand until the first configureUI; getSwitchHandInstructionString reads
     * whatever value it holds at that moment.
     */
    protected printToCapture print_to_capture = printToCapture.HAND_LEFT;
    /**
     * Cleared on the first configureUI so that the help request or overlay hiding happens only
     * once per fragment.
     */
    private boolean isConfigureFirstTime = true;

    // Whether the ROIs should be drawn in the "stay still" colour
    private boolean shouldStayStill = false;

    // variable to keep track of overlapping processing animation functions
    private int processing_counter = 0;
    /**
     * Keeps onProcessingStart from posting a second show while the dialog is up; only the delayed
     * runnable in onProcessingStop resets it.
     */
    private boolean showing_processing = false;

    /**
     * Only consulted on the first configureUI; setting it afterwards has no effect.
     */
    private boolean shouldShowInstructionScreen = false;

    private onFourFFragmentReadyListener listener; // notified once the view has been created


    /**
     * Inflates the capture layout; all wiring happens later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.drateria_fourf_capture_fragment, container, false);
    }

    /**
     * Initialises the views, then tells a registered listener that the fragment is usable.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come before the listener call, so that getPreviewHolder and the other interface
        // methods find their views set when the listener reacts.
        initView(view);


        // The listener is only notified here, so onReady must be called before the view is
        // created; a listener registered later is stored but never called.
        if(listener != null){
            listener.onFourFFragmentReady();
        }
    }

    /**
     * Looks up every view, builds both dialogs and the focus animation, adds the ROI surface on
     * top of the preview and wires the close and switch-hand taps to the wrapper.
     */
    protected void initView(View view) {
        // Needs an attached fragment; getContext() returns null once detached.
        mainHandler = new Handler(FourFUIFragment.this.getContext().getMainLooper());
        // Access UI elements
        cameraLayout = view.findViewById(R.id.camera_preview);
        instruction_text = (TextView) view.findViewById(R.id.tv_placeYourFingers);
        iv_arrowLeft = (ImageView) view.findViewById(R.id.iv_arrowLeft);
        rl_meterLeft = (RelativeLayout) view.findViewById(R.id.rl_meterLeft);
        tv_tooFarLeft = (TextView) view.findViewById(R.id.tv_tooFarLeft);
        tv_tooCloseLeft = (TextView) view.findViewById(R.id.tv_tooCloseLeft);
        iv_arrowRight = (ImageView) view.findViewById(R.id.iv_arrowRight);
        rl_meterRight = (RelativeLayout) view.findViewById(R.id.rl_meterRight);
        tv_tooFarRight = (TextView) view.findViewById(R.id.tv_tooFarRight);
        tv_tooCloseRight = (TextView) view.findViewById(R.id.tv_tooCloseRight);

        // The meter starts on the left set; setMeter may switch it to the right in configureUI.
        iv_arrowChosen = iv_arrowLeft;
        rl_meterChosen = rl_meterLeft;
        tv_tooCloseChosen = tv_tooCloseLeft;
        tv_tooFarChosen = tv_tooFarLeft;

        screen_overlay = (RelativeLayout) view.findViewById(R.id.screen_overlay);
        // The overlay stays visible until configureUI hides it, or until the instruction dialog
        // path handles it.
        screen_overlay.setVisibility(View.VISIBLE);

        iv_img_finger_hint = (ImageView) view.findViewById(R.id.img_finger_hint);
        iv_indicator = (ImageView) view.findViewById(R.id.iv_indicator);
        tv_indicator = (TextView) view.findViewById(R.id.tv_indicator);
        iv_focus_icon = (ImageView) view.findViewById(R.id.iv_focus_icon);

        // instantiate dialogs
        setupProcessingDialog();
        // Both dialogs are built once here from the activity and reused for every later show and
        // dismiss.
        setupRetryDialog();

        // animation for taking images
        setupFocusAnimation();


        // add surface view for drawing ROIs
        SurfaceView roisSurfaceView = (SurfaceView) LayoutInflater.from(getActivity()).inflate(R.layout.drateria_fourf_roi_surface, cameraLayout, false);
        // The surface is a child of the preview layout, so the zoom that configureUI applies to
        // cameraLayout scales the blobs with the preview.
        cameraLayout.addView(roisSurfaceView);
        cameraLayout.setFixedHeight(true);
        // Puts the surface above the window, so the blobs draw over the camera preview rather than
        // under it.
        roisSurfaceView.setZOrderOnTop(true);
        roisSurfaceHolder = roisSurfaceView.getHolder();
        // Registering here lets surfaceCreated flip surfaceAvailable before
        // displayRealTimeInformation draws anything.
        roisSurfaceHolder.addCallback(this);

        // and make transparent so make preview visible where there is none
        roisSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        // Access UI elements
        l_switch_hand = (LayoutSwitchHand) view.findViewById(R.id.l_switch_hand);
        iv_close = (ImageView) view.findViewById(R.id.iv_close);

        // Assign some UI listeners
        l_switch_hand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment only forwards the request; the hand actually changes when
                // configureUI is called with a new target.
                FourFUIIntegrationWrapper.requestSwitchHand();
            }
        });

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is likewise only forwarded; this fragment does not tear itself down here.
                FourFUIIntegrationWrapper.requestCancel();
            }
        });
    }

    /**
     * Builds the non-cancellable processing dialog and hooks processing_animator to it;
     * onProcessingStart and onProcessingStop show and hide it.
     */
    private void setupProcessingDialog() {
        processing_dialog = new Dialog(getActivity());
        processing_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        processing_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        processing_dialog.setContentView(R.layout.drateria_fourf_dialog_processing);
        final SlidingImageView slidingImageView = (SlidingImageView) processing_dialog.findViewById(R.id.processing_fingerprint_image_authenticator);
        final ImageView line = (ImageView) processing_dialog.findViewById(R.id.splash_line_authenticator);
        // REVERSE with INFINITE makes the value sweep 0 to 1 over 800 ms and then 1 back to 0,
        // with no end.
        processing_animator.setRepeatMode(ValueAnimator.REVERSE);
        processing_animator.setRepeatCount(ValueAnimator.INFINITE);
        processing_animator.setDuration(800);
        processing_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is written straight into the sliding image's mPercent field
                // on each frame.
                slidingImageView.mPercent = (float) animation.getAnimatedValue();
                // Centres the line on the sweep position: at value 0.5 with a 400 px image and a
                // 20 px line, translationX is 0.5*400 - 0.5*20 = 190 px.
                line.setTranslationX((float) animation.getAnimatedValue() * slidingImageView.getWidth() - 0.5f * line.getWidth());
            }
        });
        // Not cancellable, so Back cannot close it; only onProcessingStop or FourFUIFinish dismiss
        // it.
        processing_dialog.setCancelable(false);
    }

    /**
     * Prepares the pulsing focus icon; onTakePictureStart starts it and onTakePictureStop stops
     * it.
     */
    private void setupFocusAnimation() {
        // Hidden until a picture is taken.
        iv_focus_icon.setVisibility(View.INVISIBLE);
        focus_animator.setRepeatMode(ValueAnimator.REVERSE);
        focus_animator.setRepeatCount(ValueAnimator.INFINITE);
        focus_animator.setDuration(800);
        focus_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // X and Y get the same value, so the icon keeps its shape while it grows from 0.5 to 1
            // and shrinks back.
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                iv_focus_icon.setScaleX((float) valueAnimator.getAnimatedValue());
                iv_focus_icon.setScaleY((float) valueAnimator.getAnimatedValue());
            }
        });
    }

    /**
     * Builds the reusable retry dialog with a slide animation and the fixed try-again text.
     */
    protected void setupRetryDialog() {
        retry_dialog = new Dialog(getActivity());
        retry_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancellable; onImageRejection closes it on a timer.
        retry_dialog.setCancelable(false);
        retry_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        retry_dialog.setContentView(R.layout.drateria_fourf_dialog_alert);
        // The style is set on the window attributes before the first show, so the slide applies to
        // every show and dismiss.
        retry_dialog.getWindow().getAttributes().windowAnimations = R.style.drateria_fourf_dialog_slide;
        ImageView image_1 = ((ImageView) retry_dialog.findViewById(R.id.imageView));
        ImageView image_2 = ((ImageView) retry_dialog.findViewById(R.id.imageView2));
        image_1.setImageDrawable(UICustomization.getImageWithBackgroundColor(getResources().getDrawable(R.drawable.drateria_fourf_error_background)));
        image_2.setImageDrawable(UICustomization.getImageWithForegroundColor(getResources().getDrawable(R.drawable.drateria_fourf_error_foreground)));
        ((TextView) retry_dialog.findViewById(R.id.tv_mainText)).setText(R.string.drateria_fourf_try_again);
    }


    /**
     * Maps one live instruction to the arrow's visibility and colour, the too-close/too-far glow,
     * the blob colour, the top text and, in hand modes, a hint icon.
     */
    @Override
    public void handleUIInstruction(uiInstruction instruction) {
        // Live feedback for instructions

        // whether to show the guide arrow
        if (instruction == uiInstruction.InvalidROIS ||
                instruction == uiInstruction.FingersTooFarApart ||
                instruction == uiInstruction.FingersHoldApart ||
                instruction == uiInstruction.WrongHand) {
            // These four cases concern finger placement rather than distance, so the distance
            // arrow is hidden.
            iv_arrowChosen.setVisibility(View.INVISIBLE);
        } else {
            iv_arrowChosen.setVisibility(View.VISIBLE);
        }

        // whether the "too close"/"too far" text should be glowing
        tv_tooCloseChosen.setShadowLayer(0, 0, 0, Color.WHITE);
        tv_tooFarChosen.setShadowLayer(0, 0, 0, Color.WHITE);
        // Both glows were cleared just above, so at most one label glows: radius 20 for the label
        // that matches the instruction, 0 for the other.
        if (instruction == uiInstruction.RoiTooBig) {
            tv_tooCloseChosen.setShadowLayer(20, 0, 0, Color.WHITE);
            iv_arrowChosen.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_triangle_white));
        } else if (instruction == uiInstruction.RoiTooSmall) {
            tv_tooFarChosen.setShadowLayer(20, 0, 0, Color.WHITE);
            iv_arrowChosen.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_triangle_white));
        } else {
            // Any instruction that is not about distance turns the arrow green; the two distance
            // cases turn it white.
            iv_arrowChosen.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_triangle_green));
        }

        // whether the ROIs should be drawn in the "stay still" colour
        shouldStayStill = instruction == uiInstruction.Yes || instruction == uiInstruction.Wait;

        // get the string to be displayed at the top of the screen
        boolean show_icon = true;
        // Stays 0 only where show_icon becomes false; the three cases that keep show_icon true all
        // set a drawable, so 0 is never passed to getDrawable.
        int digitIconID = 0;
        // Left empty for unlisted instructions, which clears the top text.
        String instructionString = "";
        switch (instruction) {
            case InvalidROIS:
                show_icon = false;
                instructionString = getString(R.string.drateria_fourf_searching);
                break;
            case WrongHand:
                digitIconID = R.drawable.drateria_fourf_wrong_hand;
                instructionString = getString(R.string.drateria_fourf_switch_hand);
                break;
            case FingersTooFarApart:
                digitIconID = R.drawable.drateria_fourf_indicator_hold_together;
                instructionString = getString(R.string.drateria_fourf_hold_fingers_together);
                break;
            case FingersHoldApart:
                digitIconID = R.drawable.drateria_fourf_indicator_hold_apart;
                instructionString = getString(R.string.drateria_fourf_hold_fingers_apart);
                break;
            case FingersFarLeft:
                show_icon = false;
                instructionString = getString(R.string.drateria_fourf_move_right);
                break;
            case FingersFarRight:
                show_icon = false;
                instructionString = getString(R.string.drateria_fourf_move_left);
                break;
            case FingersHigh:
                show_icon = false;
                instructionString = getString(R.string.drateria_fourf_move_down);
                break;
            case FingersLow:
                show_icon = false;
                instructionString = getString(R.string.drateria_fourf_move_up);
                break;
            case RoiTooBig:
                show_icon = false;
                instructionString = getString(R.string.drateria_fourf_move_away);
                break;
            case RoiTooSmall:
                show_icon = false;
                instructionString = getString(R.string.drateria_fourf_move_closer);
                break;
            case OutOfFocus:
                show_icon = false;
                instructionString = getString(R.string.drateria_fourf_out_of_focus);
                break;
            case ImageRequestedWaiting:
                show_icon = false;
                instructionString = getString(R.string.drateria_fourf_hold_still);
                break;
            case Yes:
                show_icon = false;
                instructionString = getString(R.string.drateria_fourf_taking_picture);
                break;
            case Wait:
                show_icon = false;
                instructionString = getString(R.string.drateria_fourf_hold_still);
                break;
            // An unlisted instruction clears the text and hides the icon, but the arrow and the
            // blob colour were already updated above.
            default:
                show_icon = false;
                break;
        }

        instruction_text.setText(instructionString);

        // In Thumb and Finger modes the indicator keeps the digit icon that
        // setInstructionIndicator set in configureUI.
        if (mCaptureMode == captureMode.Hand || mCaptureMode == captureMode.AgentHand) {
            if (show_icon) {
                iv_indicator.setImageDrawable(getResources().getDrawable(digitIconID));
                iv_indicator.setVisibility(View.VISIBLE);
                // The icon art faces the left hand; scaleX -1 mirrors it for right-hand targets.
                if (print_to_capture.isLeftHand()) {
                    iv_indicator.setScaleX(1);
                } else {
                    iv_indicator.setScaleX(-1);
                }
            } else {
                iv_indicator.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Builds a label such as the left string + " " + the thumb string for THUMB_LEFT; a value not
     * listed returns an empty string.
     */
    private String getDigitDisplayString(printToCapture printToCapture) {
        String digitDisplayString = "";
        switch (printToCapture) {
            case HAND_LEFT:
                digitDisplayString = getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_hand);
                break;
            case HAND_RIGHT:
                digitDisplayString = getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_hand);
                break;
            case THUMB_LEFT:
                digitDisplayString = getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_thumb);
                break;
            case THUMB_RIGHT:
                digitDisplayString = getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_thumb);
                break;
            case INDEX_LEFT:
                digitDisplayString = getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_index);
                break;
            case INDEX_RIGHT:
                digitDisplayString = getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_index);
                break;
            case MIDDLE_LEFT:
                digitDisplayString = getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_middle);
                break;
            case MIDDLE_RIGHT:
                digitDisplayString = getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_middle);
                break;
            case RING_LEFT:
                digitDisplayString = getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_ring);
                break;
            case RING_RIGHT:
                digitDisplayString = getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_ring);
                break;
            case LITTLE_LEFT:
                digitDisplayString = getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_little);
                break;
            case LITTLE_RIGHT:
                digitDisplayString = getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_little);
                break;
        }
        return digitDisplayString;
    }

    private String getSwitchHandInstructionString() {
        // Uses the print_to_capture field, so the text names the target from the most recent
        // configureUI.
        return getString(R.string.drateria_fourf_present_your) + " " + getDigitDisplayString(print_to_capture);
    }

    /**
     * Shows a modal message dialog for blocking steps; in every shown case its Next button
     * dismisses the dialog and reports NEXT to the wrapper.
     */
    @Override
    public void handleBlockingUIInstruction(blockingUIInstruction instruction) {
        // Different type of blocking screens e.g. success, switch hand, wait, etc.

        // Start with generic dialog for success, switch hand, and wait instructions.

        if (instruction == blockingUIInstruction.DISPLAY_HELP) {
            // Help goes to the instructional dialog, not to the message dialog built below.
            showInstructionDialog(mCaptureMode);
        } else {
            try {
                // A new dialog is built on every call, unlike the processing and retry dialogs,
                // which are reused.
                final Dialog dialog = new Dialog(this.getContext());
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.drateria_fourf_dialog_message);

                TextView tv_mainText = (TextView) dialog.findViewById(R.id.tv_mainText);
                TextView tv_smallMessage = (TextView) dialog.findViewById(R.id.tv_smallMessage);
                Button button_cancel = ((Button) dialog.findViewById(R.id.button_cancel));
                Button button_next = ((Button) dialog.findViewById(R.id.button_next));
                ImageView image_1 = ((ImageView) dialog.findViewById(R.id.imageView));
                ImageView image_2 = ((ImageView) dialog.findViewById(R.id.imageView2));
                View horizontal_rule_1 = dialog.findViewById(R.id.lineAcross1);
                View horizontal_rule_2 = dialog.findViewById(R.id.lineAcross2);
                LinearLayout ll_dialog_box = (LinearLayout) dialog.findViewById(R.id.ll_dialog_box);

                button_next.setText(R.string.drateria_fourf_next);
                button_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Dismissing comes first so the dialog is gone before the wrapper moves on
                        // to the next step.
                        FourFUIIntegrationWrapper.handledBlockingUIInstruction(UserAction.NEXT);
                    }
                });
                // The box is rotated, not the window, so the dialog keeps its position while its
                // content turns by dialog_orientation degrees.
                ll_dialog_box.setRotation(dialog_orientation);
                // Only one button is used, so cancel and its divider are removed and Next takes
                // weight 2 in the row.
                button_cancel.setVisibility(View.GONE);
                horizontal_rule_2.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) button_next.getLayoutParams();
                layoutParams2.weight = 2f;
                button_next.setLayoutParams(layoutParams2);
                switch (instruction) {
                    // The small text names the digit or hand to present, through
                    // getSwitchHandInstructionString.
                    case SWITCH_CAPTURE_TARGET:
                        tv_mainText.setText(getString(R.string.drateria_fourf_next_change_hands));
                        tv_smallMessage.setText(getSwitchHandInstructionString());
                        image_1.setImageDrawable(UICustomization.getImageWithBackgroundColor(getResources().getDrawable(R.drawable.drateria_fourf_switch_hand_background)));
                        image_2.setImageDrawable(UICustomization.getImageWithForegroundColor(getResources().getDrawable(R.drawable.drateria_fourf_switch_hand_foreground)));
                        dialog.show();
                        break;
                    case ENROLLMENT_STEP2_OF_2:
                        tv_mainText.setText(getString(R.string.drateria_fourf_success_first_scan_complete));
                        image_1.setImageDrawable(UICustomization.getImageWithBackgroundColor(getResources().getDrawable(R.drawable.drateria_fourf_complete_background)));
                        image_2.setImageDrawable(UICustomization.getImageWithForegroundColor(getResources().getDrawable(R.drawable.drateria_fourf_complete_foreground)));
                        dialog.show();
                        break;
                    case ENROLLMENT_STEP2_OF_3:
                        tv_mainText.setText(getString(R.string.drateria_fourf_success_first_scan_of_three_complete));
                        image_1.setImageDrawable(UICustomization.getImageWithBackgroundColor(getResources().getDrawable(R.drawable.drateria_fourf_complete_background)));
                        image_2.setImageDrawable(UICustomization.getImageWithForegroundColor(getResources().getDrawable(R.drawable.drateria_fourf_complete_foreground)));
                        dialog.show();
                        break;
                    case ENROLLMENT_STEP3_OF_3:
                        tv_mainText.setText(getString(R.string.drateria_fourf_success_second_scan_of_three_complete));
                        image_1.setImageDrawable(UICustomization.getImageWithBackgroundColor(getResources().getDrawable(R.drawable.drateria_fourf_complete_background)));
                        image_2.setImageDrawable(UICustomization.getImageWithForegroundColor(getResources().getDrawable(R.drawable.drateria_fourf_complete_foreground)));
                        dialog.show();
                        break;
                    case INTERNAL_MISMATCH:
                        // Uses the same completion images as the success steps, with the restart
                        // text.
                        tv_mainText.setText(getString(R.string.drateria_fourf_requires_restart));
                        image_1.setImageDrawable(UICustomization.getImageWithBackgroundColor(getResources().getDrawable(R.drawable.drateria_fourf_complete_background)));
                        image_2.setImageDrawable(UICustomization.getImageWithForegroundColor(getResources().getDrawable(R.drawable.drateria_fourf_complete_foreground)));
                        dialog.show();
                        break;
                    // handle case blockingUIInstruction.DISPLAY_HELP separately
                    default:
                        break;
                }
            } catch (RuntimeException re) {
                re.printStackTrace();
                Log.e(LOGTAG, "FourF blocking instruction failed to show");
                FourFUIIntegrationWrapper.handledBlockingUIInstruction(UserAction.NEXT);
            }
        }
    }

    /**
     * Per-frame feedback: moves the meter arrow by distance and redraws one rounded blob for each
     * of the first four ROIs on the overlay surface.
     */
    @Override
    public void displayRealTimeInformation(RectF[] rois, float distance) {
        // meter scale
        if (useMeter()) {
            // The offset scales with the meter's height: distance 4 on a 500 px meter gives
            // 4*500*0.102 = 204 px.
            iv_arrowChosen.setTranslationY((int) (distance * rl_meterChosen.getHeight() * 0.102f));
        }

        // draw ROI on the surface
        if (useBlobs()) {

            // Skips drawing until surfaceCreated has run and after surfaceDestroyed; the meter
            // above is still updated.
            if (surfaceAvailable == false)
                return;

            if (this.roisSurfaceHolder == null) {
                return;
            }

            // lockCanvas returns null when the surface cannot be drawn on, which the next check
            // handles.
            Canvas canvas = this.roisSurfaceHolder.lockCanvas();
            if (canvas == null) {
                return;
            }

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            // SRC makes each blob replace the pixels under it instead of blending, so where blobs
            // overlap the colour does not build up.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            // Clears the whole surface first so blobs from the previous frame do not remain.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            int height = canvas.getHeight();
            int width = canvas.getWidth();
            Path path = new Path();
            // Green at alpha 150 while the user must hold still, otherwise red at alpha 128.
            if (shouldStayStill) {
                paint.setColor(Color.argb(150, 0, 217, 0));
            } else {
                paint.setColor(Color.argb(128, 153, 0, 0));
            }
            // get ROIs as pixel rectangles
            for (int i = 0; i <= 3; i++) {
                // ROIs are fractions of the surface: left 0.1, top 0.2, right 0.3, bottom 0.5 on a
                // 1000x2000 canvas give the rectangle 100,400,300,1000.
                RectF bounds = new RectF(rois[i].left * width, rois[i].top * height, rois[i].right * width, rois[i].bottom * height);

                // draw rectangle with rounded corners on canvas
                float borderRadius = Math.min(bounds.height(), bounds.width()) / 2f;
                // One Path is reused, so it is reset before each ROI to keep the earlier shapes
                // out of it.
                path.reset();
                path.addRoundRect(bounds, borderRadius, borderRadius, Path.Direction.CW);
                canvas.drawPath(path, paint);

            }
            // Every successful lockCanvas must be matched by this unlock, which also posts the
            // frame to the screen.
            this.roisSurfaceHolder.unlockCanvasAndPost(canvas);
        }

    }

    /**
     * Counts nested processing runs and shows the dialog only for the first one.
     */
    @Override
    public void onProcessingStart() {
        // The count goes up even when the dialog is already showing, so each start must be matched
        // by one onProcessingStop.
        processing_counter += 1;
        if (showing_processing) {
            return;
        }
        showing_processing = true;

        // The counter and flag change on the calling thread; only the animator start and dialog
        // show go to the main thread.
        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    if (processing_dialog != null && processing_animator != null) {
                        processing_animator.start();
                        processing_dialog.show();
                    }
                } catch (RuntimeException re) {
                    Log.w(LOGTAG, "Exception showing processing dialog");
                }
            }
        });
    }

    /**
     * Lowers the count and, 300 ms later, hides the dialog if no run is still active.
     */
    @Override
    public void onProcessingStop() {
        processing_counter -= 1;
        // wait briefly before hiding to cover quick successive processing runs
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                // Checked when the runnable runs, not when it is posted: start, stop, start within
                // 300 ms leaves the count at 1, so the dialog stays up.
                if (processing_counter > 0) {
                    return;
                }
                showing_processing = false;
                try {
                    if (processing_animator != null) {
                        // ValueAnimator.pause() exists only from API 19, so older devices end the
                        // animation instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            processing_animator.pause();
                        } else {
                            processing_animator.end();
                        }
                    }
                    if (processing_dialog != null) {
                        // Dismissed even if the animator handling above failed to run.
                        processing_dialog.dismiss();
                    }
                } catch (RuntimeException re) {
                    Log.w(LOGTAG, "Exception dismissing processing dialog");
                }
            }
        }, 300);
    }

    /*
       func onTakePictureStart
       Description
       Shows image capture animation
    */
    @Override
    public void onTakePictureStart() {
        // Starts the pulse and shows the icon on the main thread.
        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    if (focus_animator != null) {
                        focus_animator.start();
                        iv_focus_icon.setVisibility(View.VISIBLE);
                    }
                } catch (RuntimeException re) {
                    Log.w(LOGTAG, "Exception showing focus animation");
                }
            }
        });
    }

    /*
       func onTakePictureStop
       Description
       Hides image capture animation
    */
    @Override
    public void onTakePictureStop() {
        // Stops the pulse and hides the icon 50 ms later; since it uses the same handler, it runs
        // after a start posted just before it.
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (focus_animator != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            focus_animator.pause();
                        } else {
                            focus_animator.end();
                        }
                    }
                    iv_focus_icon.setVisibility(View.INVISIBLE);
                } catch (RuntimeException re) {
                    Log.w(LOGTAG, "Exception stopping focus animation");
                }
            }
        }, 50);
    }

    /**
     * Vibrates for 300 ms on the main thread; the host app needs the VIBRATE permission for this
     * call.
     */
    @Override
    public void onImageAcceptance() {
        mainHandler.post(new Runnable() {
            public void run() {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(300);
            }
        });
    }

    /*
       func onImageRejection
       Description
       Clears any ROI remnants and displays the retry dialog for 1.5 seconds.
    */
    @Override
    public void onImageRejection() {
        // Runs on the calling thread, before the retry dialog is posted.
        clear_rois();

        mainHandler.post(new Runnable() {
            public void run() {
                // display the retry dialog
                if (retry_dialog != null) {
                    retry_dialog.show();
                }

                // The dismiss timer is posted only after the show has run, so the dialog stays up
                // the full 1.5 s from when it appeared.
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (retry_dialog != null) {
                            retry_dialog.dismiss();
                        }
                    }
                }, 1500);
            }
        });
    }

    /*
       func showInstructionDialog
       Description
       Shows the instructional dialog for the given capture mode.
    */
    protected void showInstructionDialog(captureMode mCaptureMode) {

        // Show the info dialog
        Context context = getContext();
        // Without a context the help dialog cannot be built, so the overlay is hidden and capture
        // continues without it.
        if (context != null) {
            InstructionalDialog instructionalDialog = new InstructionalDialog(context, R.style.Theme_AppCompat_Light_NoActionBar);
            // Gets this fragment and the capture mode so the dialog can lay out its steps for that
            // mode.
            instructionalDialog.setUpFourFInstructions(this, mCaptureMode);
            instructionalDialog.show();
        } else {
            Log.e(LOGTAG, "Failed to show InstructionDialog, null context");
            screen_overlay.setVisibility(View.INVISIBLE);
        }
    }

    /*
       func clear_rois
       Description
       Ensures the ROIs are not drawn.
    */
    private void clear_rois() {
        // Unlike displayRealTimeInformation, this does not check surfaceAvailable and relies on
        // lockCanvas returning null; configureUI calls it first thing, so roisSurfaceHolder must
        // already be set by initView.
        Canvas canvas = this.roisSurfaceHolder.lockCanvas();
        if (canvas == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // The paint is set up but never drawn with; the CLEAR below does the erasing.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        this.roisSurfaceHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * Shows an icon for the single digit being captured, mirrored for the right hand; hand targets
     * and any other value hide it.
     */
    protected void setInstructionIndicator(printToCapture print_to_capture) {
        boolean show_icon = true;
        int digitIconID = 0;
        switch (print_to_capture) {
            case THUMB_RIGHT:
            case THUMB_LEFT:
                digitIconID = R.drawable.drateria_fourf_indicator_thumb;
                break;
            case INDEX_LEFT:
            case INDEX_RIGHT:
                digitIconID = R.drawable.drateria_fourf_indicator_index;
                break;
            case MIDDLE_LEFT:
            case MIDDLE_RIGHT:
                digitIconID = R.drawable.drateria_fourf_indicator_middle;
                break;
            case RING_LEFT:
            case RING_RIGHT:
                digitIconID = R.drawable.drateria_fourf_indicator_ring;
                break;
            case LITTLE_LEFT:
            case LITTLE_RIGHT:
                digitIconID = R.drawable.drateria_fourf_indicator_little;
                break;
            case HAND_RIGHT:
            case HAND_LEFT:
            default:
                show_icon = false;
                break;
        }

        if (show_icon) {
            iv_indicator.setImageDrawable(getResources().getDrawable(digitIconID));
            iv_indicator.setVisibility(View.VISIBLE);
            if (print_to_capture.isLeftHand()) {
                iv_indicator.setScaleX(1);
            } else {
                iv_indicator.setScaleX(-1);
            }
        } else {
            iv_indicator.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Hides the current meter, picks the left or right set by the target's hand and shows that
     * one.
     */
    protected void setMeter(captureMode mCaptureMode, printToCapture print_to_capture) {
        // Hiding before repointing stops a left meter from staying visible after a switch to the
        // right.
        iv_arrowChosen.setVisibility(View.INVISIBLE);
        rl_meterChosen.setVisibility(View.INVISIBLE);
        // When a subclass turns the meter off, both parts stay hidden and the Chosen references
        // keep their old side.
        if (!useMeter()) {
            return;
        }

        // The left-hand target gets the left meter, and any other target gets the right one.
        if (print_to_capture.isLeftHand()) {
            iv_arrowChosen = iv_arrowLeft;
            rl_meterChosen = rl_meterLeft;
            tv_tooCloseChosen = tv_tooCloseLeft;
            tv_tooFarChosen = tv_tooFarLeft;
        } else {
            iv_arrowChosen = iv_arrowRight;
            rl_meterChosen = rl_meterRight;
            tv_tooCloseChosen = tv_tooCloseRight;
            tv_tooFarChosen = tv_tooFarRight;
        }

        rl_meterChosen.setVisibility(View.VISIBLE);
    }

    /**
     * Applies a new capture target: clears blobs, stores mode and target, runs one-time help
     * handling, sets the switch-hand control, meter, preview zoom and the guide image's scale and
     * position from location.
     */
    @Override
    public void configureUI(captureMode mCaptureMode, printToCapture print_to_capture, RectF location, boolean secure){
        // Removes blobs from the previous target before the new layout is applied.
        clear_rois();
        usingRightHand =  !print_to_capture.isLeftHand();
        this.mCaptureMode = mCaptureMode;
        this.print_to_capture = print_to_capture;

        // on first call to configureUI
        if (isConfigureFirstTime) {
            // On the first call only, either ask the wrapper for help while the overlay stays
            // visible, or hide the overlay at once.
            isConfigureFirstTime = false;
            if (shouldShowInstructionScreen) {
                FourFUIIntegrationWrapper.requestHelp();
            } else {
                screen_overlay.setVisibility(View.INVISIBLE);
            }
        }

        // Show the switch-hand control only when requested
        if (secure) {
            // The control is told the current hand before it is shown.
            l_switch_hand.isLeftHand(print_to_capture.isLeftHand());
            l_switch_hand.set_visable();
        } else {
            l_switch_hand.set_invisable();
        }
        // Both indicators are hidden here; the Thumb and Finger branches below show them again.
        iv_indicator.setVisibility(View.INVISIBLE);
        tv_indicator.setVisibility(View.INVISIBLE);

        setMeter(mCaptureMode, print_to_capture);

        if (mCaptureMode == captureMode.Hand || mCaptureMode == captureMode.AgentHand) {
            float scaleHeight = location.height();
            // location is in fractions of the frame: height 0.25 gives max(0.5/0.25, 1) = 2x zoom,
            // while height 0.6 gives 1, so the preview is never shrunk.
            float previewZoom = Math.max(0.5f / scaleHeight, 1); // zoom camera so the ROI fills at least 50% of the height
            // Devices that cannot zoom the preview keep it at 1x, and the guide below is sized to
            // the unzoomed ROI.
            if (!SupportDefinition.canPreviewZoom()) {
                previewZoom = 1f;
            }
            // The same scale on both axes keeps the preview's aspect ratio.
            cameraLayout.setScaleX(previewZoom);
            cameraLayout.setScaleY(previewZoom);
            // With height 0.25 and zoom 2, the ROI fills about 0.5 of the screen height.
            float hintScale =  scaleHeight * previewZoom; // ~ size of ROIs in screen
            float vRatio;
            if (useMitten()) {
                this.iv_img_finger_hint.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_mitten));
                // vRatio is the share of the guide image's height that the ROI matches: the mitten
                // uses 0.19166666 and the finger guide 0.16.
                vRatio = 0.19166666f;
            } else {
                this.iv_img_finger_hint.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_finger_guide_nq8));
                vRatio = 0.16f;
            }
            // Continuing the example, 0.5 / 0.16 = 3.125 is the scale for the finger guide.
            hintScale = hintScale / vRatio;
            if (print_to_capture.isLeftHand()) {
                iv_img_finger_hint.setScaleX(hintScale);
            } else {
                // A negative X scale mirrors the left-hand guide for the right hand.
                iv_img_finger_hint.setScaleX(-hintScale);
            }
            iv_img_finger_hint.setScaleY(hintScale);
            // when zooming the preview, need to readjust where the hint is placed
            double verticalDifferenceFromCentre = location.centerY() - 0.5;
            double horizontalDifferenceFromCentre = location.centerX() - 0.5;
            // Offsets grow with zoom: centerY 0.6 with zoom 2 on a 1000 px layout gives
            // (0.6-0.5)*2*1000 = 200 px down; before layout getHeight() is 0, so the offset is 0.
            iv_img_finger_hint.setTranslationY((float)(verticalDifferenceFromCentre * previewZoom * cameraLayout.getHeight()));
            iv_img_finger_hint.setTranslationX((float)(horizontalDifferenceFromCentre * previewZoom * cameraLayout.getWidth()));

        }  else if (mCaptureMode == captureMode.Thumb) {
            // The thumb branch sets the digit icon and the label, and uses a portrait digit guide
            // that is never mirrored.
            setInstructionIndicator(print_to_capture);
            tv_indicator.setVisibility(View.VISIBLE);
            tv_indicator.setText(getDigitDisplayString(print_to_capture));
            final float digitCentreRadiusRatio = 0.16f;
            this.iv_img_finger_hint.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_digit_portrait_guide));
            float scaleHeight = location.height();
            // A thumb ROI of height 0.1 gives max(0.3/0.1, 1) = 3x zoom, and the hint scale is
            // 0.1*3/0.16 = 1.875.
            float previewZoom = Math.max(0.3f / scaleHeight, 1); // zoom camera so the ROI fills at least 30% of the height
            if (!SupportDefinition.canPreviewZoom()) {
                previewZoom = 1f;
            }
            cameraLayout.setScaleX(previewZoom);
            cameraLayout.setScaleY(previewZoom);
            float hintScale =  scaleHeight * previewZoom; // ~ size of ROIs in screen
            hintScale = hintScale / digitCentreRadiusRatio;
            iv_img_finger_hint.setScaleX(hintScale);
            iv_img_finger_hint.setScaleY(hintScale);
            // when zooming the preview, need to readjust where the hint is placed
            iv_img_finger_hint.setTranslationY((float)((location.centerY() - 0.5) * previewZoom * cameraLayout.getHeight()));
            iv_img_finger_hint.setTranslationX((float)((location.centerX() - 0.5) * previewZoom * cameraLayout.getWidth()));

        } else if (mCaptureMode == captureMode.Finger) {
            // The finger branch uses a landscape digit guide that is mirrored for the right hand.
            setInstructionIndicator(print_to_capture);
            final float digitCentreRadiusRatio = 0.075f;
            tv_indicator.setVisibility(View.VISIBLE);
            tv_indicator.setText(getDigitDisplayString(print_to_capture));
            this.iv_img_finger_hint.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_digit_landscape_guide));
            float scaleHeight = location.height();
            // A finger ROI of height 0.1 gives 1.5x zoom, and the hint scale is 0.1*1.5/0.075 = 2.
            float previewZoom = Math.max(0.15f / scaleHeight, 1); // zoom camera so the ROI fills at least 15% of the height
            if (!SupportDefinition.canPreviewZoom()) {
                previewZoom = 1f;
            }
            cameraLayout.setScaleX(previewZoom);
            cameraLayout.setScaleY(previewZoom);
            float hintScale =  scaleHeight * previewZoom; // ~ size of ROIs in screen
            hintScale = hintScale / digitCentreRadiusRatio;
            if (print_to_capture.isLeftHand()) {
                iv_img_finger_hint.setScaleX(hintScale);
            } else {
                iv_img_finger_hint.setScaleX(-hintScale);
            }
            iv_img_finger_hint.setScaleY(hintScale);
            // when zooming the preview, need to readjust where the hint is placed
            iv_img_finger_hint.setTranslationY((float)((location.centerY() - 0.5) * previewZoom * cameraLayout.getHeight()));
            // Any other mode leaves the zoom, guide image and offsets from the last call in place.
            iv_img_finger_hint.setTranslationX((float)((location.centerX() - 0.5) * previewZoom * cameraLayout.getWidth()));
        }

    }

    @Override
    public AspectRatioSafeFrameLayout getPreviewHolder() {
        return cameraLayout;
    }

    @Override
    public void onReady(onFourFFragmentReadyListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a one-button end dialog for the finish reason; Next dismisses it and calls
     * FourFUIFinish.
     */
    @Override
    public void dismiss(FourFFinishReason reason) {
        try {
            final Dialog dialog = new Dialog(this.getContext());
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.drateria_fourf_dialog_message);

            TextView tv_mainText = (TextView) dialog.findViewById(R.id.tv_mainText);
            TextView tv_smallMessage = (TextView) dialog.findViewById(R.id.tv_smallMessage);
            Button button_cancel = ((Button) dialog.findViewById(R.id.button_cancel));
            Button button_next = ((Button) dialog.findViewById(R.id.button_next));
            ImageView image_1 = ((ImageView) dialog.findViewById(R.id.imageView));
            ImageView image_2 = ((ImageView) dialog.findViewById(R.id.imageView2));
            View horizontal_rule_1 = dialog.findViewById(R.id.lineAcross1);
            View horizontal_rule_2 = dialog.findViewById(R.id.lineAcross2);

            LinearLayout ll_dialog_box = (LinearLayout) dialog.findViewById(R.id.ll_dialog_box);

            button_next.setText(R.string.drateria_fourf_next);
            button_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(dialog!= null){
                        dialog.dismiss();
                    }
                    // Closes the reusable dialogs and the activity once the user acknowledges.
                    FourFUIFinish();
                }
            });

            ll_dialog_box.setRotation(dialog_orientation);
            button_cancel.setVisibility(View.GONE);
            horizontal_rule_2.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) button_next.getLayoutParams();
            layoutParams2.weight = 2f;
            button_next.setLayoutParams(layoutParams2);

            switch (reason) {
                case SUCCESS_ENROLL:
                    tv_mainText.setText(getString(R.string.drateria_fourf_success_all_scans_complete));
                    tv_smallMessage.setText(getString(R.string.drateria_fourf_you_have_completed_enrollment));
                    image_1.setImageDrawable(UICustomization.getImageWithBackgroundColor(getResources().getDrawable(R.drawable.drateria_fourf_encrypting_background)));
                    image_2.setImageDrawable(UICustomization.getImageWithForegroundColor(getResources().getDrawable(R.drawable.drateria_fourf_encrypting_foreground)));
                    // Success enrollment is the only case that relabels Next as OK.
                    button_next.setText(getString(R.string.drateria_fourf_ok));
                    button_cancel.setVisibility(View.GONE);
                    horizontal_rule_2.setVisibility(View.GONE);
                    dialog.show();
                    break;
                case FAIL_ENROLL:
                    tv_mainText.setText(R.string.drateria_fourf_sorry);
                    tv_smallMessage.setText(R.string.drateria_fourf_enrollment_failed);
                    // The failure and authenticate cases set only the first image, so the second
                    // keeps whatever the layout defines.
                    image_1.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_authenticator_error));
                    dialog.show();
                    break;
                case SUCCESS_AUTHENTICATE:
                    tv_mainText.setText(R.string.drateria_fourf_success);
                    tv_smallMessage.setText(R.string.drateria_fourf_fingerprint_recognition_complete);
                    image_1.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_authenticator_complete));
                    dialog.show();
                    break;
                case SUCCESS_EXPORT:
                    tv_mainText.setText(R.string.drateria_fourf_success);
                    tv_smallMessage.setText(R.string.drateria_fourf_capture_complete);
                    image_1.setImageDrawable(UICustomization.getImageWithBackgroundColor(getResources().getDrawable(R.drawable.drateria_fourf_complete_background)));
                    image_2.setImageDrawable(UICustomization.getImageWithForegroundColor(getResources().getDrawable(R.drawable.drateria_fourf_complete_foreground)));
                    dialog.show();
                    break;
                case FAIL_AUTHENTICATE:
                    tv_mainText.setText(R.string.drateria_fourf_fail_authenticate);
                    tv_smallMessage.setText(R.string.drateria_fourf_fingerprint_recognition_failed);
                    image_1.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_authenticator_error));
                    dialog.show();
                    break;
                case FAIL_LIVENESS:
                    tv_mainText.setText(R.string.drateria_fourf_liveness_fail);
                    tv_smallMessage.setText(R.string.drateria_fourf_fingerprint_recognition_failed);
                    image_1.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_authenticator_error));
                    dialog.show();
                    break;
                case TIMEOUT:
                    tv_mainText.setText(R.string.drateria_fourf_sorry);
                    tv_smallMessage.setText(R.string.drateria_fourf_timeout);
                    image_1.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_authenticator_error));
                    dialog.show();
                    break;
                case ERROR:
                    tv_mainText.setText(R.string.drateria_fourf_sorry);
                    tv_smallMessage.setText(R.string.drateria_fourf_encountered_error);
                    image_1.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_authenticator_error));
                    dialog.show();
                    break;
                // An unlisted reason finishes at once without a dialog.
                default:
                    FourFUIFinish();
                    break;
            }
        } catch (RuntimeException re) {
            re.printStackTrace();
            Log.w(LOGTAG, "FourF Dismiss dialog failed to show");
            FourFUIFinish();
        }
    }

    /**
     * Dismisses the reusable dialogs before finishing, so no dialog outlives its activity window,
     * which Android would report as a leaked window.
     */
    protected void FourFUIFinish() {
        if (processing_dialog != null) {
            processing_dialog.dismiss();
        }
        if (retry_dialog != null) {
            retry_dialog.dismiss();
        }
        // Requires the fragment to still be attached, since getActivity() returns null otherwise.
        getActivity().finish();
    }

    @Override
    public void setShowInstructionScreen(boolean showScreen) {
        // Read only on the first configureUI, so it must be set before that call.
        shouldShowInstructionScreen = showScreen;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Adopts the holder the system reports and marks the surface drawable.
        this.roisSurfaceHolder = holder;
        this.roisSurfaceHolder.addCallback(this);
        surfaceAvailable = true;
    }

    /**
     * Swaps in the reported holder and moves the callback to it, so later callbacks come from the
     * current holder.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.roisSurfaceHolder != null) {
            this.roisSurfaceHolder.removeCallback(this);
        }
        this.roisSurfaceHolder = holder;
        this.roisSurfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Blob drawing stops from here on; clear_rois still relies on lockCanvas returning null.
        surfaceAvailable = false;
    }

    @Override
    public void setPreviewResolution(int cameraWidth, int cameraHeight) {
    }

    /**
     * Hook for subclasses: false hides both meters and stops arrow movement.
     */
    protected boolean useMeter(){
        return true;
    }

    /**
     * Hook for subclasses: true swaps the hand guide for the mitten image with its 0.19166666
     * height ratio.
     */
    protected boolean useMitten() {
        return false;
    }
    /**
     * Hook for subclasses: false stops displayRealTimeInformation from drawing blobs at all.
     */
    protected boolean useBlobs(){
        return true;
    }
}
