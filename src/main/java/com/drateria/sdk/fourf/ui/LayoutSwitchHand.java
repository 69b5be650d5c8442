/*
 * Builds, in code, a left/right hand toggle made of two labels side by side over a background
 * image. isLeftHand picks a side by turning that label black and the other white, and mirrors the
 * background horizontally for left. The toggle starts on left. set_invisable and set_visable hide
 * and restore the labels and background without changing the selected side.
 */
package com.drateria.sdk.fourf.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LayoutSwitchHand extends RelativeLayout {
    TextView tv_left;
    TextView tv_right;
    ImageView iv_background;
    LinearLayout label_layout;

    public LayoutSwitchHand(Context context) {
        super(context);
        init(context);
    }

    public LayoutSwitchHand(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public LayoutSwitchHand(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        tv_left = new TextView(context);
        tv_right = new TextView(context);
        iv_background = new ImageView(context);
        label_layout = new LinearLayout(context);

        // The background is added before the label layout, so the labels draw on top of it.
        label_layout.addView(tv_left);
        label_layout.addView(tv_right);
        addView(iv_background);
        addView(label_layout);

        label_layout.setOrientation(LinearLayout.HORIZONTAL);
        // Each label has weight 1 against a sum of 2, so the two labels share the width evenly.
        label_layout.setWeightSum(2);
        tv_left.setText(R.string.drateria_fourf_left);
        tv_right.setText(R.string.drateria_fourf_right);
        tv_left.setAllCaps(true);
        tv_right.setAllCaps(true);

        tv_left.setGravity(Gravity.CENTER);
        tv_right.setGravity(Gravity.CENTER);
        iv_background.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_hand_selector));

        // Sizes are given in dp and converted by screen density. At density 2.0 the label strip is
        // 340 by 60 pixels and each label 170 by 60.
        float scale = context.getResources().getDisplayMetrics().density;
        // getLayoutParams() is non-null here only because addView above gave the layout default
        // params. Moving this before addView would throw a NullPointerException.
        label_layout.getLayoutParams().height = (int) (30 * scale);
        label_layout.getLayoutParams().width = (int) (170 * scale);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (85 * scale), (int) (30 * scale));
        params.weight = 1;
        params.gravity = Gravity.CENTER;
        tv_left.setLayoutParams(params);
        tv_right.setLayoutParams(params);
        set_left_selected();
    }

    /**
     * Sets the selection rather than querying it: true selects left and false selects right.
     */
    public void isLeftHand(boolean is_left) {
        if (is_left) {
            set_left_selected();
        }
        else {
            set_right_selected();
        }
    }

    private void set_left_selected() {
        tv_left.setTextColor(Color.BLACK);
        tv_right.setTextColor(Color.WHITE);
        // A scale of -1 mirrors the selector image for left, and set_right_selected's 1 shows it
        // unmirrored.
        iv_background.setScaleX(-1);
    }

    private void set_right_selected() {
        tv_left.setTextColor(Color.WHITE);
        tv_right.setTextColor(Color.BLACK);
        iv_background.setScaleX(1);
    }

    public void set_invisable() {
        tv_left.setVisibility(View.INVISIBLE);
        tv_right.setVisibility(View.INVISIBLE);
        // Only the labels and the image content are hidden. The label layout keeps its size, and
        // the image keeps its mirroring for when set_visable restores the drawable.
        iv_background.setImageResource(android.R.color.transparent);
    }

    public void set_visable() {
        tv_left.setVisibility(View.VISIBLE);
        tv_right.setVisibility(View.VISIBLE);
        iv_background.setImageDrawable(getResources().getDrawable(R.drawable.drateria_fourf_hand_selector));
    }
}
