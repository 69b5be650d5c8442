/*
 * Adapts a FourFUIInterface so the engine can call it from any thread. Each method that changes
 * the UI wraps its call in a Runnable and hands it to onMain. onMain runs the Runnable at once
 * when already on the main thread, and otherwise posts it to a single main-looper Handler, so
 * posted calls run in the order they were made. getPreviewHolder, onReady and
 * setShowInstructionScreen skip this and call the wrapped UI directly on the caller's thread.
 */
package com.drateria.sdk.fourf;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

/**
 * The capture UI as the engine sees it. The engine calls from its own thread; each UI call is
 * run on the main thread (at once when already there, else posted in order).
 */
public class FourFUIWrapper implements FourFUIInterface {

    /**
     * The wrapped UI; every call ends here.
     */
    private final FourFUIInterface mUI;
    /**
     * Bound to the main looper when the wrapper is built, so posts land on the main thread
     * whichever thread created the wrapper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public FourFUIWrapper(FourFUIInterface ui) {
        mUI = ui;
    }

    /**
     * When posting, this returns before the UI call has run, so a caller on another thread cannot
     * rely on its effect being visible on return.
     */
    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mMainHandler.post(r);
        }
    }

    @Override
    public void handleUIInstruction(final uiInstruction instruction) {
        onMain(new Runnable() {
            public void run() {
                mUI.handleUIInstruction(instruction);
            }
        });
    }

    @Override
    public void handleBlockingUIInstruction(final blockingUIInstruction instruction) {
        onMain(new Runnable() {
            public void run() {
                mUI.handleBlockingUIInstruction(instruction);
            }
        });
    }

    @Override
    public void displayRealTimeInformation(final RectF[] rois, final float distance) {
        // The array reference is captured as is, so a posted call reads rois as they are when it
        // runs, not when it was queued.
        onMain(new Runnable() {
            public void run() {
                mUI.displayRealTimeInformation(rois, distance);
            }
        });
    }

    @Override
    public void onProcessingStart() {
        onMain(new Runnable() {
            public void run() {
                mUI.onProcessingStart();
            }
        });
    }

    @Override
    public void onProcessingStop() {
        onMain(new Runnable() {
            public void run() {
                mUI.onProcessingStop();
            }
        });
    }

    @Override
    public void onTakePictureStart() {
        onMain(new Runnable() {
            public void run() {
                mUI.onTakePictureStart();
            }
        });
    }

    @Override
    public void onTakePictureStop() {
        onMain(new Runnable() {
            public void run() {
                mUI.onTakePictureStop();
            }
        });
    }

    @Override
    public void onImageAcceptance() {
        onMain(new Runnable() {
            public void run() {
                mUI.onImageAcceptance();
            }
        });
    }

    @Override
    public void onImageRejection() {
        onMain(new Runnable() {
            public void run() {
                mUI.onImageRejection();
            }
        });
    }

    @Override
    public void configureUI(final captureMode mode, final printToCapture print, final RectF location, final boolean secure) {
        onMain(new Runnable() {
            public void run() {
                mUI.configureUI(mode, print, location, secure);
            }
        });
    }

    @Override
    public AspectRatioSafeFrameLayout getPreviewHolder() {
        // Returned synchronously on the caller's thread, because the caller needs the layout
        // itself.
        return mUI.getPreviewHolder();
    }

    /** Registered at once, so the listener is in place before the fragment is shown. */
    @Override
    public void onReady(onFourFFragmentReadyListener listener) {
        mUI.onReady(listener);
    }

    @Override
    public void dismiss(final FourFFinishReason reason) {
        // Posted like the other events, so a dismiss runs after any event queued before it.
        onMain(new Runnable() {
            public void run() {
                mUI.dismiss(reason);
            }
        });
    }

    @Override
    public void setShowInstructionScreen(boolean showScreen) {
        // Called on the caller's thread, not routed through onMain like the UI events.
        mUI.setShowInstructionScreen(showScreen);
    }

    @Override
    public void setPreviewResolution(final int cameraWidth, final int cameraHeight) {
        onMain(new Runnable() {
            public void run() {
                mUI.setPreviewResolution(cameraWidth, cameraHeight);
            }
        });
    }
}
