package com.drateria.sdk.fourf.camera;

import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

/**
 * A camera back-end the four-finger engine drives from its own thread. Resolution lists are flat
 * width, height pairs; focus distances are in centimetres.
 */
public interface IFourFCamera {

    void openCamera();

    void completeInit();

    void startPreviewFrames();

    void stopPreviewFrames();

    void closeCamera();

    int getRotation();

    float getFov();

    int[] getPreviewResolutionList();

    int[] getFullResolutionList();

    void setPreviewResolution(int width, int height);

    void setFullResolution(int width, int height);

    void setExposureRegion(float x, float y, float width, float height);

    void setPreviewHolder(AspectRatioSafeFrameLayout previewHolder);

    void takePicture();

    void takePictureFixedFocus(float focusDistanceCm);

    void requestPreviewFixedFocus(float focusDistanceCm);

    boolean getManualFocusCapable();

    boolean getAutoFocusReliable();

    boolean getDistanceFromFocusCapable();

    boolean getDistanceFromFocusAccurate();

    float getMinimumFocusDistance();
}
