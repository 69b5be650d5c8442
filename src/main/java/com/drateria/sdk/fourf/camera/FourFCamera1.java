/*
 * Drives the first rear camera through the legacy android.hardware.Camera API. It opens and
 * configures the camera, adds a Camera1PreviewView to the preview holder, passes buffered preview
 * frames and autofocused JPEG captures to FourFCameraIntegrationWrapper, and maps unit-square
 * regions to metering and focus areas. The calls rely on the order construct, setPreviewHolder,
 * openCamera, completeInit, then the resolution setters and capture, and finally closeCamera. Most
 * camera work runs through AndroidHelper.runWithHandlerAndWait with the main-looper handler, and
 * mCamera is shared by those blocks, the frame callback and the autofocus retries. Most failures
 * are logged and reported through fatalError.
 */
package com.drateria.sdk.fourf.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;

import com.drateria.sdk.model.help.AndroidHelper;
import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class FourFCamera1 implements IFourFCamera, Camera.PreviewCallback {

  private static final String LOGTAG = "FourFCamera1";
  /**
   * These capability answers are fixed: autofocus is reported as reliable, and manual focus and
   * focus distance as unavailable. This matches requestPreviewFixedFocus doing nothing.
   */
  public boolean getAutoFocusReliable() { return true; }
  public boolean getManualFocusCapable() { return false; }
  public boolean getDistanceFromFocusCapable() { return false; }
  public boolean getDistanceFromFocusAccurate() { return false; }
  public float getMinimumFocusDistance() { return -1.0f; }

  private Context mContext;
  private Handler mainHandler;

  private int mCameraIndx;
  private int mRotation;

  /**
   * setPreviewHolder must be called before completeInit and setPreviewResolution, because both
   * dereference this field. They skip their view work when the holder has already been collected.
   */
  private WeakReference<AspectRatioSafeFrameLayout> mPreviewHolderRef;
  public void setPreviewHolder(AspectRatioSafeFrameLayout value) {
    mPreviewHolderRef = new WeakReference<>(value);
  }

  private Camera mCamera;
  /**
   * This is the only callback buffer, sized in setPreviewResolution. A new frame can only arrive
   * after onPreviewFrame has given this buffer back.
   */
  private byte bufferRgb[];

  public FourFCamera1(Context context) throws FourFCameraException {
    mContext = context;
    // Every runWithHandlerAndWait block and the autofocus retry posts use this handler.
    mainHandler = new Handler(mContext.getMainLooper());
    // The camera is chosen here, so construction itself throws when there is no rear camera.
    mCameraIndx = getBestCameraIdx();
  }

  /**
   * Scans the ids in order and takes the first back-facing camera. For example, with id 0 front
   * and id 1 back it returns 1. Error code 2 is thrown when none is found.
   */
  private static int getBestCameraIdx() throws FourFCameraException {
    int bestCameraIdx = -1;
    Camera.CameraInfo tempCameraInfo = new Camera.CameraInfo();

    for (int cc = 0, nc = Camera.getNumberOfCameras(); cc < nc; cc++) {
      Camera.getCameraInfo(cc, tempCameraInfo);

      if (tempCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        bestCameraIdx = cc;
        break;
      }
    }

    if (bestCameraIdx < 0) {
      throw new FourFCameraException(2, "No rear facing camera found");
    }

    return bestCameraIdx;
  }

  @Override
  public void openCamera() {
    AndroidHelper.runWithHandlerAndWait(new Runnable() {
      @Override
      public void run() {
        try {
          Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
          Camera.getCameraInfo(mCameraIndx, cameraInfo);
          mCamera = Camera.open(mCameraIndx);
          // The modulo keeps the sensor orientation within 0 to 359 before it is passed to
          // setDisplayOrientation.
          mRotation = cameraInfo.orientation % 360;
          // Caution, the portrait orientation does not match the landscape camera pixels!
          mCamera.setDisplayOrientation(mRotation);

          Camera.Parameters parameters = mCamera.getParameters();
          // The torch is switched on at open, so the light is on for the whole preview.
          parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
          parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
          // Clockwise when the phone is in NATURAL orientation, so in portrait it is anti-clockwise
          parameters.setRotation((mRotation + 270) % 360);
          mCamera.setParameters(parameters);
        } catch (RuntimeException re) {
          Log.e(LOGTAG, "FourF camera1 failed to open: " + re.getLocalizedMessage());
          FourFCameraIntegrationWrapper.fatalError();
        }
      }
    }, mainHandler);

  }

  @Override
  public void completeInit() {
    AndroidHelper.runWithHandlerAndWait(new Runnable() {
      @Override
      public void run() {
        try {
          // The view receives mCamera, so openCamera must already have run. The preview itself
          // starts only later, when the added view's surface is created.
          final AspectRatioSafeFrameLayout previewHolder = mPreviewHolderRef.get();
          if (previewHolder != null) {
            final Camera1PreviewView surfaceView = new Camera1PreviewView(
                mContext,
                mCamera,
                FourFCamera1.this
            );
            previewHolder.addView(surfaceView);
          }
        } catch (RuntimeException re) {
          Log.e(LOGTAG, "FourF camera1 completeInit failed: " + re.getLocalizedMessage());
          FourFCameraIntegrationWrapper.fatalError();
        }
      }
    }, mainHandler);

  }

  @Override
  public int getRotation() {
    // Returns 0 until openCamera has set it.
    return mRotation;
  }

  @Override
  public void startPreviewFrames() {
    AndroidHelper.runWithHandlerAndWait(new Runnable() {
      @Override
      public void run() {
        try {
          // Only the torch is switched here; the preview keeps running and frames keep arriving.
          // stopPreviewFrames likewise only turns the torch off.
          if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
          }
        } catch (RuntimeException re) {
          Log.e(LOGTAG, "FourF camera1 startPreviewFrames failed: " + re.getLocalizedMessage());
          FourFCameraIntegrationWrapper.fatalError();
        }
      }
    }, mainHandler);
  }

  @Override
  public void stopPreviewFrames() {
    AndroidHelper.runWithHandlerAndWait(new Runnable() {
      @Override
      public void run() {
        try {
          if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
          }
        } catch (RuntimeException re) {
          Log.e(LOGTAG, "FourF camera1 stopPreviewFrames failed: " + re.getLocalizedMessage());
          FourFCameraIntegrationWrapper.fatalError();
        }
      }
    }, mainHandler);
  }

  @Override
  public void closeCamera() {
    AndroidHelper.runWithHandlerAndWait(new Runnable() {
      @Override
      public void run() {
        try {
          if (mCamera != null) {
            // Callbacks are cleared before stopPreview and release so that none fire on a released
            // camera. Nulling mCamera afterwards makes the null checks in the other methods skip
            // their work.
            mCamera.setErrorCallback(null);
            mCamera.setPreviewCallback(null);
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
          }
        } catch (RuntimeException re) {
          Log.e(LOGTAG, "FourF camera1 closeCamera failed: " + re.getLocalizedMessage());
          FourFCameraIntegrationWrapper.fatalError();
        }
      }
    }, mainHandler);

  }

  @Override
  public void setExposureRegion(float x, float y, float w, float h) {
    if (mCamera != null) {
      try {
        Log.d(LOGTAG, "Metering area (unit) x " + x + ", y " + y + " width " + w + " height " + h);

        Camera.Parameters params = mCamera.getParameters();

        // The block continues if the camera supports either kind of area, and each kind is then
        // set only if that kind is supported.
        int max_off = Math.max(params.getMaxNumMeteringAreas(), params.getMaxNumFocusAreas());
        if (max_off > 0) {
          List<Camera.Area> metering_areas = new ArrayList<Camera.Area>();
          // Maps unit coordinates 0 to 1 onto the camera's -1000 to 1000 area space. For example,
          // x 0.25 and w 0.5 give left -500 and right 500.
          Rect rect = new Rect(
              (int) (x * 2000.0f) - 1000,
              (int) (y * 2000.0f) - 1000,
              (int) ((x + w) * 2000.0f) - 1000,
              (int) ((y + h) * 2000.0f) - 1000);
          Log.d(LOGTAG, "Metering area left " + rect.left + " top " + rect.top + " width " + rect.width() + " height " + rect.height());
          metering_areas.add(new Camera.Area(rect, 1));

          if (params.getMaxNumMeteringAreas() > 0) {
            params.setMeteringAreas(metering_areas);
          }

          if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(metering_areas);
          }

          mCamera.setParameters(params);
        }
      } catch (RuntimeException re) {
        // Unlike the other camera calls, a failure here is only logged and is not fatal.
        Log.e(LOGTAG, "FourF camera1 setExposureRegion failed: " + re.getLocalizedMessage());
      }
    }
  }

  /**
   * Computes the visible horizontal field of view in degrees. The larger reported angle is taken
   * as horizontal. If the preview aspect is narrower than the sensor's tangent ratio, the
   * horizontal angle is recomputed from the vertical one. For example, with H 60, V 45 and a 4:3
   * preview, the ratio is 1.394, above 1.333, so the result is 2·atan(1.333·tan 22.5°) ≈ 57.8°.
   * Zoom then narrows it: a ratio of 200 turns 90° into 2·atan(0.5) ≈ 53.1°. A RuntimeException
   * yields 62.
   */
  private static float getCurrentHorizontalViewAngle(Camera camera) {
    float dh;

    try {
      Camera.Parameters params = camera.getParameters();

      // Zoom ratios are in hundredths, with 100 meaning no zoom. The list is indexed by the
      // current zoom step.
      int zoom_ratio = (params.getZoomRatios() == null) ? 100 : params.getZoomRatios().get(params.getZoom()).intValue();

      Camera.Size pictureSize = params.getPreviewSize();
      double pictureAspect = (double) pictureSize.width / pictureSize.height;

      double viewAngleH = params.getHorizontalViewAngle();
      double viewAngleV = params.getVerticalViewAngle();

      if (viewAngleH < viewAngleV) {
        // in Landscape mode, the camera's horizontal and vertical angles are swapped
        double tmp;
        tmp = viewAngleV;
        viewAngleV = viewAngleH;
        viewAngleH = tmp;
      }

      double thetaVFmT = Math.toRadians(viewAngleH / 2.0);
      double thetaVFmB = Math.toRadians(viewAngleV / 2.0);
      double screenAspect = Math.tan(thetaVFmT) / Math.tan(thetaVFmB);

      double thetaHFmC, thetaHD2;
      if (screenAspect > pictureAspect) {
        thetaHD2 = Math.atan(pictureAspect * Math.tan(Math.toRadians(viewAngleV / 2.0)));
        thetaHFmC = 2.0 * thetaHD2;
      } else {
        thetaHFmC = Math.toRadians(viewAngleH);
      }

      dh = (float) Math.toDegrees(2.0 * Math.atan(Math.tan(thetaHFmC / 2.0) * 100.0 / zoom_ratio));

      Log.d(LOGTAG, "Reported FOV: " + dh + " degs");
    } catch (RuntimeException re) {
      Log.e(LOGTAG, "FourF camera1 getCurrentHorizontalViewAngle failed, using default 62: " + re.getLocalizedMessage());
      return 62.0f;
    }

    return dh;
  }

  @Override
  public float getFov() {
    // The value is recomputed from the current parameters on each call, so it follows zoom and
    // preview size changes.
    return getCurrentHorizontalViewAngle(mCamera);
  }

  @Override
  public int[] getPreviewResolutionList() {
    Camera.Parameters params = mCamera.getParameters();
    List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

    // The sizes are flattened into width,height pairs: [w0, h0, w1, h1, ...].
    // getFullResolutionList uses the same layout.
    int[] list = new int[previewSizes.size() * 2];
    for (int lc = 0; lc < previewSizes.size(); lc++) {
      Camera.Size size = previewSizes.get(lc);
      list[lc * 2] = size.width;
      list[lc * 2 + 1] = size.height;
    }

    return list;
  }

  @Override
  public int[] getFullResolutionList() {
    Camera.Parameters params = mCamera.getParameters();
    List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();

    int[] list = new int[pictureSizes.size() * 2];
    for (int lc = 0; lc < pictureSizes.size(); lc++) {
      Camera.Size size = pictureSizes.get(lc);
      list[lc * 2] = size.width;
      list[lc * 2 + 1] = size.height;
    }

    return list;
  }

  @Override
  public void setPreviewResolution(final int width, final int height) {
    Log.d(LOGTAG, "Setting preview res, width " + width + ", height " + height);
    AndroidHelper.runWithHandlerAndWait(new Runnable() {
      @Override
      public void run() {
        Camera.Parameters params = mCamera.getParameters();

        params.setPreviewSize(width, height);

        AspectRatioSafeFrameLayout previewHolder = mPreviewHolderRef.get();
        if (previewHolder != null) {
          // The layout gets height over width; for example, 1280x720 gives 0.5625.
          previewHolder.setAspectRatio((float) height / (float) width);
        }

        mCamera.setParameters(params);

        // Prepare the callback buffer sized for one preview frame
        int bufSize = (int) (width * height * (ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8.0));
        bufferRgb = new byte[bufSize];
        mCamera.addCallbackBuffer(bufferRgb);
      }
    }, mainHandler);

  }

  @Override
  public void setFullResolution(final int width, final int height) {
    AndroidHelper.runWithHandlerAndWait(new Runnable() {
      @Override
      public void run() {
        Camera.Parameters params = mCamera.getParameters();
        // This size applies to the JPEGs delivered by handleTakePicture.
        params.setPictureSize(width, height);
        mCamera.setParameters(params);
      }
    }, mainHandler);

  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    try {
      FourFCameraIntegrationWrapper.processPreviewFrame(data);
      // Returning the buffer re-arms delivery; with a single buffer, the next frame waits for this
      // call.
      mCamera.addCallbackBuffer(data);
    } catch (RuntimeException e) {
      Log.w(LOGTAG, "Failed to process preview frame", e);
      // A failed frame gives its buffer back too, or no further frame would arrive.
      mCamera.addCallbackBuffer(data);
    }
  }

  @Override
  public void takePicture() {
    AndroidHelper.runWithHandlerAndWait(new Runnable() {
      @Override
      public void run() {
        // takePicture and takePictureFixedFocus both go through handleTakePicture; the focus
        // distance is never used.
        handleTakePicture();
      }
    }, mainHandler);

  }

  // Camera1 has no manual focus control, so the request is ignored
  @Override
  public void requestPreviewFixedFocus(float focusDistanceCm) {
  }

  @Override
  public void takePictureFixedFocus(float focusDistanceCm) {
    // Camera1 has no manual focus control, so autofocus is used instead
    AndroidHelper.runWithHandlerAndWait(new Runnable() {
      @Override
      public void run() {
        handleTakePicture();
      }
    }, mainHandler);
  }

  /**
   * Switches to FOCUS_MODE_AUTO and starts autofocus. On success the JPEG is captured; on failure
   * the whole sequence repeats after 300 ms. The focus mode stays AUTO after capture.
   */
  private void handleTakePicture() {
    if (mCamera != null) {
      Camera.ShutterCallback on_shutter = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {}
      };

      Camera.PictureCallback on_camera_data = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
          try {
            FourFCameraIntegrationWrapper.sendFullFrame(bytes, -1.0f);
          } catch (Exception e) {
            Log.e(LOGTAG, "Exception on submit autofocus full frame", e);
          }

          try {
            // Taking a picture stops the Camera1 preview, so the preview is restarted with the
            // torch on to resume preview frames.
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);

            mCamera.startPreview();
          } catch (Exception e) {
            Log.e(LOGTAG, "Could not restart preview, fatal error", e);
            FourFCameraIntegrationWrapper.fatalError();
          }
        }
      };

      Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        // Each retry builds a new callback, so this flag only keeps one autoFocus call from
        // capturing twice.
        boolean done_autofocus = false;
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
          if (done_autofocus)
            return;

          if (success) {
            done_autofocus = true;
            try {
              mCamera.takePicture(on_shutter, null, on_camera_data);
            } catch (Exception e) {
              Log.e(LOGTAG, "Exception on takePicture:", e);
            }
          } else {
            Log.d(LOGTAG, "Autofocus failed, retry");
            // postDelayed returns false when the main looper is exiting, and the retry then runs
            // at once instead.
            if (!mainHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                handleTakePicture();
              }
            }, 300)) { // Try again after 300ms
              handleTakePicture();
            }
          }

        }
      };

      Camera.Parameters params = mCamera.getParameters();
      params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      mCamera.setParameters(params);

      try {
        mCamera.autoFocus(autoFocusCallback);
      } catch (Exception e) {
        Log.e(LOGTAG, "Exception on autofocus", e);
        FourFCameraIntegrationWrapper.fatalError();
      }
    } else {
      // Reaching here means openCamera was not run or closeCamera already released the camera.
      Log.e(LOGTAG, "handleTakePicture, the camera is not open");
      FourFCameraIntegrationWrapper.fatalError();
    }
  }
}
