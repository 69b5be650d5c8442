/*
 * FrameLayout that rewrites its measure specs to keep a target width-to-height ratio inside its
 * padding. The fixed flags pick which side is kept, and otherwise the sign of the mismatch
 * decides.
 */
package com.drateria.sdk.support.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class AspectRatioSafeFrameLayout extends FrameLayout {

    private double mTargetAspect = -1;

    private static final String LOG_TAG = AspectRatioSafeFrameLayout.class.getSimpleName();

    private boolean isFixedHeight = false;
    private boolean isFixedWidth = false;

    public AspectRatioSafeFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioSafeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFixedHeight(boolean isFixedHeight) {
        this.isFixedHeight = isFixedHeight;
        // The two flags are always set opposite to each other, so setFixedHeight(false) makes the
        // width fixed; before either setter is called, both are false.
        this.isFixedWidth = !isFixedHeight;
    }

    public void setFixedWidth(boolean isFixedWidth) {
        this.isFixedWidth = isFixedWidth;
        this.isFixedHeight = !isFixedWidth;
    }

    public void setAspectRatio(double aspectRatio) {
        // Zero is accepted but disables the adjustment, because onMeasure only acts when the ratio
        // is above zero, which also covers the initial -1.
        if (aspectRatio < 0) {
            throw new IllegalArgumentException();
        }
        Log.d(LOG_TAG, "Setting aspect ratio to " + aspectRatio + " (was " + mTargetAspect + ")");
        // A relayout is requested only when the value changes.
        if (mTargetAspect != aspectRatio) {
            mTargetAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(LOG_TAG, "onMeasure target=" + mTargetAspect + " width=[" + View.MeasureSpec.toString(widthMeasureSpec)
                + "] height=[" + View.MeasureSpec.toString(heightMeasureSpec) + "]");

        if (mTargetAspect > 0) {
            int initialWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int initialHeight = View.MeasureSpec.getSize(heightMeasureSpec);

            final int horizPadding = getPaddingLeft() + getPaddingRight();
            final int vertPadding = getPaddingTop() + getPaddingBottom();
            initialWidth -= horizPadding;
            initialHeight -= vertPadding;

            final double viewAspectRatio = (double) initialWidth / initialHeight;
            // Example: for a 1080x1920 spec with no padding and a target of 0.75, the view ratio
            // is 0.5625 and the difference is 0.75/0.5625-1, about 0.333.
            final double aspectDifference = mTargetAspect / viewAspectRatio - 1;

            if (Math.abs(aspectDifference) < 0.01) {
                // We're very close already.  We don't want to risk switching from "fill the screen" to
                // letterboxing, so the incoming measure specs are kept.
                Log.d(LOG_TAG, "aspect ratio is good (target=" + mTargetAspect +
                        ", view=" + initialWidth + "x" + initialHeight + ")");
            } else {
                // A positive difference means the space is too tall for the target, so the width
                // is kept. In the example this gives 1080 by 1080/0.75, which is 1440. A target of
                // 0.5 gives a difference of about -0.111, so the height of 1920 is kept and the
                // width becomes 960.
                if ((aspectDifference > 0 || isFixedWidth) && !isFixedHeight) {

                    int width = initialWidth;
                    // The cast truncates toward zero, so a width of 1000 at 0.75 gives a height of
                    // 1333, not 1333.33.
                    int height = (int) (width / mTargetAspect);
                    Log.d(LOG_TAG, "new size=" + width + "x" + height + " + padding " + horizPadding + "x" + vertPadding);
                    initialWidth = width + horizPadding;
                    initialHeight = height + vertPadding;
                } else {
                    int height = initialHeight;
                    int width = (int) (height * mTargetAspect);
                    Log.d(LOG_TAG, "new size=" + width + "x" + height + " + padding " + horizPadding + "x" + vertPadding);
                    initialWidth = width + horizPadding;
                    initialHeight = height + vertPadding;
                }
                // Padding is added back and both sizes are forced EXACTLY, so children are laid
                // out in the adjusted box.
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(initialWidth, View.MeasureSpec.EXACTLY);
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(initialHeight, View.MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
