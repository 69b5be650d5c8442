/*
 * Variant of the capture screen fragment for the agent layout. It inflates its own layout and
 * always places the distance meter on the right-side views. In AgentHand mode it turns the finger
 * hint upside down and mirrors it for a left hand, and rotates the retry dialog by 90 degrees.
 * configureUI runs the parent's setup first and only then adjusts the hint image and the retry
 * dialog.
 */
package com.drateria.sdk.fourf.ui;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.drateria.sdk.fourf.FourFUIInterface;

public class FourFAgentUIFragment extends FourFUIFragment {
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle bundle) {
        return inflator.inflate(R.layout.drateria_fourf_agent_layout, container, false);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
    }

    @Override
    protected void setMeter(FourFUIInterface.captureMode capture_mode, FourFUIInterface.printToCapture hand_select) {
        // When the meter is off, this hides whichever arrow and meter are currently chosen and
        // leaves the chosen references as they were.
        if (!useMeter()) {
            iv_arrowChosen.setVisibility(View.INVISIBLE);
            rl_meterChosen.setVisibility(View.INVISIBLE);
            return;
        }

        //Always use the right meter
        iv_arrowChosen = iv_arrowRight;
        rl_meterChosen = rl_meterRight;
        tv_tooCloseChosen = tv_tooCloseRight;
        tv_tooFarChosen = tv_tooFarRight;

        rl_meterChosen.setVisibility(View.VISIBLE);
        iv_arrowChosen.setVisibility(View.VISIBLE);
    }

    @Override
    public void configureUI(FourFUIInterface.captureMode capture_mode, FourFUIInterface.printToCapture hand_select, RectF reticle, boolean real_test) {
        super.configureUI(capture_mode, hand_select, reticle, real_test);
        float scaleX = iv_img_finger_hint.getScaleX();
        float scaleY = iv_img_finger_hint.getScaleY();
        // Negating both scales flips the hint on both axes, so 1,1 becomes -1,-1 for a left hand.
        // The negation applies to the current scale, so the result depends on what earlier calls
        // left behind.
        if (capture_mode == FourFUIInterface.captureMode.AgentHand) {
            iv_img_finger_hint.setScaleX(hand_select.isLeftHand() ? -scaleX : scaleX);
            iv_img_finger_hint.setScaleY(hand_select.isLeftHand() ? -scaleY : scaleY);
            dialog_orientation = 90;
        }
        else {
            dialog_orientation = 0;
        }
        // The rotation goes on the dialog's inner layout and is set on every call, 90 for
        // AgentHand and 0 otherwise, so a later call undoes an earlier rotation.
        LinearLayout ll = retry_dialog.findViewById(R.id.ll_retry_dialog);
        ll.setRotation(dialog_orientation);
    }

}
