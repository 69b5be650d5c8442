/*
 * Declares the contract between the four-finger capture engine and its on-screen UI. Nested enums
 * name the live guidance, the steps that wait for an answer, the capture mode, the print to
 * capture, the user actions and the finish reasons. The engine sets a capture up through
 * configureUI and the preview holder. It drives the capture with guidance, region updates and
 * processing or picture events, and ends it with dismiss.
 */
package com.drateria.sdk.fourf;

import android.graphics.RectF;

import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

/**
 * The capture UI the four-finger engine drives: live guidance, blocking steps, processing and
 * picture events, and the end of the session.
 */
public interface FourFUIInterface {

    /** Live guidance for the user while the engine looks for the fingers. */
    enum uiInstruction {
        InvalidROIS,
        FingersTooFarApart,
        FingersHoldApart,
        WrongHand,
        RoiTooBig,
        RoiTooSmall,
        FingersFarLeft,
        FingersFarRight,
        FingersHigh,
        FingersLow,
        OutOfFocus,
        ImageRequestedWaiting,
        Yes,
        Wait
    }

    /** Steps that wait for the user's answer (handledBlockingUIInstruction). */
    enum blockingUIInstruction {
        DISPLAY_HELP,
        SWITCH_CAPTURE_TARGET,
        ENROLLMENT_STEP2_OF_2,
        ENROLLMENT_STEP2_OF_3,
        ENROLLMENT_STEP3_OF_3,
        INTERNAL_MISMATCH
    }

    enum captureMode {
        Hand,
        AgentHand,
        Thumb,
        Finger
    }

    enum printToCapture {
        /**
         * Each constant carries a fixed left-hand flag, so isLeftHand on THUMB_RIGHT gives false
         * and on LITTLE_LEFT gives true.
         */
        HAND_LEFT(true), HAND_RIGHT(false),
        THUMB_LEFT(true), THUMB_RIGHT(false),
        INDEX_LEFT(true), INDEX_RIGHT(false),
        MIDDLE_LEFT(true), MIDDLE_RIGHT(false),
        RING_LEFT(true), RING_RIGHT(false),
        LITTLE_LEFT(true), LITTLE_RIGHT(false);

        private final boolean leftHand;

        printToCapture(boolean leftHand) {
            this.leftHand = leftHand;
        }

        public boolean isLeftHand() {
            return leftHand;
        }
    }

    enum UserAction {
        NEXT,
        CANCEL
    }

    enum FourFFinishReason {
        SUCCESS_ENROLL,
        FAIL_ENROLL,
        SUCCESS_AUTHENTICATE,
        FAIL_AUTHENTICATE,
        SUCCESS_EXPORT,
        FAIL_LIVENESS,
        TIMEOUT,
        ERROR,
        CANCEL
    }

    void handleUIInstruction(uiInstruction instruction);

    void handleBlockingUIInstruction(blockingUIInstruction instruction);

    /**
     * rois holds the regions found in the current frame; the interface fixes no unit for distance.
     */
    void displayRealTimeInformation(RectF[] rois, float distance);

    void onProcessingStart();

    void onProcessingStop();

    void onTakePictureStart();

    void onTakePictureStop();

    void onImageAcceptance();

    void onImageRejection();

    void configureUI(captureMode mode, printToCapture print, RectF location, boolean secure);

    /**
     * The camera preview goes into this layout; per onFourFFragmentReadyListener, it can be used
     * once the fragment's views exist.
     */
    AspectRatioSafeFrameLayout getPreviewHolder();

    void onReady(onFourFFragmentReadyListener listener);

    void dismiss(FourFFinishReason reason);

    void setShowInstructionScreen(boolean showScreen);

    /**
     * Takes the camera's preview size in width, height order.
     */
    void setPreviewResolution(int cameraWidth, int cameraHeight);
}
