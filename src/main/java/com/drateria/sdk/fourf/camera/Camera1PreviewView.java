/*
 * Starts the preview of a camera it is given once its drawing surface exists, and registers a
 * callback that receives preview frames only into buffers the caller queues. Any failure is logged
 * and reported through FourFCameraIntegrationWrapper.fatalError; surface changes and destruction
 * are ignored, since FourFCamera1.closeCamera stops the preview.
 */
package com.drateria.sdk.fourf.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class Camera1PreviewView extends SurfaceView implements SurfaceHolder.Callback {
  private static final String TAG = Camera1PreviewView.class.getCanonicalName();
  private SurfaceHolder mHolder;
  private Camera mCamera;
  private Camera.PreviewCallback previewCallback;

  public Camera1PreviewView(Context context, Camera camera, Camera.PreviewCallback previewCallback) {
    super(context);
    mCamera = camera;

    // Install a SurfaceHolder.Callback so we get notified when the
    // underlying surface is created and destroyed.
    mHolder = getHolder();
    mHolder.addCallback(this);

    this.previewCallback = previewCallback;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    try {
      // The preview display must be bound to the created surface before startPreview, or no frames
      // are produced.
      mCamera.setPreviewDisplay(holder);
      mCamera.startPreview();
      // With-buffer delivery only hands over frames while a buffer queued by addCallbackBuffer is
      // free.
      mCamera.setPreviewCallbackWithBuffer(previewCallback);
    } catch (RuntimeException | IOException e) {
      Log.e(TAG, "Error setting camera1 preview: " + e.getMessage());
      FourFCameraIntegrationWrapper.fatalError();
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
  }
}
