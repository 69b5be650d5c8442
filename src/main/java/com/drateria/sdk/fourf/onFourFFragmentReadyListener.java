package com.drateria.sdk.fourf;

/**
 * Told once the capture fragment's views exist (its preview holder can then be used).
 */
public interface onFourFFragmentReadyListener {
    void onFourFFragmentReady();
}
