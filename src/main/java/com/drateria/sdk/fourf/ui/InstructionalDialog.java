/*
 * Shows a full-screen dialog with a transparent background that plays a looping instruction video
 * and text for the chosen capture mode, then reports the user's choice to
 * FourFUIIntegrationWrapper. setUpFourFInstructions builds the window and wires the buttons before
 * the dialog is shown. The video player is created only when the TextureView's surface becomes
 * available, and it is released when that surface is destroyed or the dialog stops. Next reports
 * NEXT and dismisses, while the Cancel button and the back key both go through cancel() and report
 * CANCEL through the cancel listener.
 */
package com.drateria.sdk.fourf.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drateria.sdk.fourf.FourFUIIntegrationWrapper;
import com.drateria.sdk.fourf.FourFUIInterface;

/**
 * Displays an animation and text instructing the user to take the relevant FourF Hand pose.
 */

public class InstructionalDialog extends Dialog {
    private Context mContext;

    /**
     * At most one player is live at a time, because every path that creates or ends a player first
     * goes through destroy_media_player.
     */
    private MediaPlayer instructionMediaPlayer;

    public InstructionalDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }

    /**
     * Call this before show(). requestWindowFeature only takes effect before any content is set,
     * which is why it comes ahead of setContentView.
     */
    public void setUpFourFInstructions(final FourFUIFragment fourfFragment, FourFUIInterface.captureMode capture_mode) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView(R.layout.drateria_fourf_instructions_fragment);
        // Both the Cancel button and the back key arrive here, because cancel() invokes this
        // listener. dismiss() alone does not invoke it, so the Next path never also reports
        // CANCEL.
        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FourFUIIntegrationWrapper.handledBlockingUIInstruction(FourFUIInterface.UserAction.CANCEL);
                InstructionalDialog.this.dismiss();
            }
        });

        Button next = (Button) this.getWindow().getDecorView().findViewById(R.id.button_next);
        Button cancel = (Button) this.getWindow().getDecorView().findViewById(R.id.button_Cancel);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The fragment's overlay is hidden before NEXT is reported, so the fragment's view is
            // no longer covered when the flow resumes.
            fourfFragment.screen_overlay.setVisibility(View.INVISIBLE);
            FourFUIIntegrationWrapper.handledBlockingUIInstruction(FourFUIInterface.UserAction.NEXT);
            InstructionalDialog.this.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstructionalDialog.this.cancel();
            }
        });

        //# Format the text
        TextView text = (TextView) this.getWindow().getDecorView().findViewById(R.id.tv_instructions);
        ImageView iv_fingers_together = this.getWindow().getDecorView().findViewById(R.id.iv_fingers_together);

        int animationID;
        // Thumb and Finger also hide the fingers-together image. Any mode other than the three
        // listed falls back to the Hand animation and text.
        switch (capture_mode) {
            case Hand:
                animationID = R.raw.drateria_fourf_animation_fourf;
                text.setText(R.string.drateria_fourf_instruction_text_fourf);
                break;
            case Thumb:
                animationID = R.raw.drateria_fourf_animation_thumb;
                text.setText(R.string.drateria_fourf_instruction_text_thumb);
                iv_fingers_together.setVisibility(View.INVISIBLE);
                break;
            case Finger:
                animationID = R.raw.drateria_fourf_animation_finger;
                text.setText(R.string.drateria_fourf_instruction_text_finger);
                iv_fingers_together.setVisibility(View.INVISIBLE);
                break;
            default:
                animationID = R.raw.drateria_fourf_animation_fourf;
                text.setText(R.string.drateria_fourf_instruction_text_fourf);
        }

        // The surface listener below captures this copy of the chosen resource.
        final int anim_res_id = animationID;

        //# Setup the Animation
        TextureView texture_view = (TextureView) this.getWindow().getDecorView().findViewById(R.id.instructional_animation);
        texture_view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                try {
                    // Any player left from an earlier surface is released first, so a recreated
                    // surface never leaves two players running.
                    destroy_media_player();
                    // MediaPlayer.create returns null when the resource can't be opened. The next
                    // call then throws, the catch below handles it, and the dialog carries on
                    // without animation.
                    instructionMediaPlayer = MediaPlayer.create(fourfFragment.getContext(), anim_res_id);

                    instructionMediaPlayer.setSurface(new Surface(surface));
                    instructionMediaPlayer.setLooping(true);
                    instructionMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    instructionMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    // MediaPlayer.create hands back a player that is already prepared.
                    instructionMediaPlayer.start();
                } catch (Exception e) {
                    // Failures are only logged, so the text and both buttons still work without
                    // the video.
                    System.err.println("Error playing intro video: " + e.getMessage());
                }

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The player is released when its surface goes away, so it never keeps drawing
                // into a dead surface, and the texture view then releases the surface.
                destroy_media_player();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        Window instructionsDialog = this.getWindow();
        WindowManager.LayoutParams wlp = instructionsDialog.getAttributes();
        wlp.windowAnimations = R.style.Theme_AppCompat_Dialog;
        // Lets the back key cancel the dialog, which reports CANCEL through the listener above.
        this.setCancelable(true);
    }


    /**
     * Does nothing when no player exists, so the surface callbacks and onStop can call it in any
     * order. Setting the field to null marks the player as gone.
     */
    private void destroy_media_player() {
        if (this.instructionMediaPlayer != null) {
            instructionMediaPlayer.stop();
            instructionMediaPlayer.reset();
            instructionMediaPlayer.release();
            instructionMediaPlayer = null;
        }
    }

    @Override
    public void onStop() {
        // Stopping the dialog, as dismissing it does, releases the video even if the
        // surface-destroyed callback has not run yet.
        destroy_media_player();
        super.onStop();
    }


}
