package com.drateria.sdk.fourf;

import android.graphics.drawable.Drawable;

/**
 * Colours of the two-layer dialog images (a background shape under a foreground symbol). No
 * colours are set, so each layer keeps the colours it was drawn with.
 */
public class UICustomization {

    public static Drawable getImageWithBackgroundColor(Drawable image) {
        return image;
    }

    public static Drawable getImageWithForegroundColor(Drawable image) {
        return image;
    }
}
