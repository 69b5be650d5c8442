/*
 * Image view that draws only the leftmost fraction, mPercent, of its clip area and redraws itself
 * on every frame. Callers can change mPercent directly and see the change on the next frame.
 */
package com.drateria.sdk.fourf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class SlidingImageView extends AppCompatImageView {
    /**
     * Fraction of the width to show, with no bounds check. 0 draws nothing, and values above 1
     * draw no more than the full clip area because clipRect can only shrink the clip.
     */
    public float mPercent = 0f;
    private Rect mRect;

    public int currentXPos; // right edge of the clip bounds at the last draw

    public SlidingImageView(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public SlidingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rect is taken from the canvas once, then refilled in place on later draws.
        if (mRect == null) {
            mRect = canvas.getClipBounds();
        }
        canvas.getClipBounds(mRect);
        currentXPos=mRect.right;
        // For clip bounds 0 to 400 and mPercent 0.25, width is 100 and the clip becomes 0 to 100.
        int width = Math.round(mRect.width() * mPercent);
        // only draw the leftmost mPercent of the width
        mRect.right = width + mRect.left;
        canvas.clipRect(mRect);

        super.onDraw(canvas);
        // Requests another draw straight away, so the view keeps redrawing continuously.
        invalidate();
    }
}
