/*
 * Drives one Android camera2 back camera, chosen when the object is built, from opening through
 * tagged preview, focus-sweep and full-resolution capture. A caller sets the preview holder, opens
 * the camera, sets the preview and full resolutions, and calls completeInit to build one capture
 * session with three outputs: screen, a YUV reader and a JPEG reader. After that it can start or
 * stop preview, move the lens, take stills and close the camera. Public calls do their camera2
 * work in runnables passed to AndroidHelper.runWithHandlerAndWait with a main-looper Handler,
 * while capture and image callbacks run on a background HandlerThread. Capture results are tagged
 * with a purpose and added to one of two ImageTaggingQueue instances, whose processing callbacks
 * pass pixel data to FourFCameraIntegrationWrapper and whose disposal callbacks re-request lost
 * frames. The shared mState field steers the pre-capture callbacks that end in one full-resolution
 * still.
 */
package com.drateria.sdk.fourf.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.drateria.sdk.fourf.SupportDefinition;
import com.drateria.sdk.model.help.AndroidHelper;
import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera2-based camera provider for the FourF scanner. It selects a suitable back camera, opens and closes it,
 * and delivers tagged preview frames, focus sweep frames and full resolution captures.
 */
public class FourFCamera2 implements IFourFCamera, TextureView.SurfaceTextureListener {
    private static final String LOGTAG = "FourFCamera2";
    private final Context mContext;
    private final CameraManager mCameraManager;
    /**
     * Handler on the context's main looper; every runnable given to
     * AndroidHelper.runWithHandlerAndWait in this class goes through it, so session setup, request
     * changes and view changes are issued from that looper's thread.
     */
    private final Handler mainHandler;
    /**
     * Upper limit in cm on the lens's closest focus. isMinimumFocusDistanceSupported rejects a
     * camera whose minimum focus distance converts to more than this: 4 diopters is 25 cm and
     * fails, 10 diopters is 10 cm and passes. Being static and non-final, a change affects camera
     * selection in every instance built afterwards.
     */
    protected static float MAX_FOCUS_DISTANCE_CM = 20.0f;
    /**
     * Only picks the AE mode in the preview builders; with false they request CONTROL_AE_MODE_ON.
     */
    private static final boolean USE_FLASH = false;
    /**
     * Capacity of each ImageReader made in setUpImageReaders, so no more than three images per
     * reader can be held acquired at once.
     */
    private static final int MAX_IMAGES = 3;
    /**
     * Chosen in the constructor by getBestCameraId. It is null when no camera passes the filters;
     * mCharacteristics then stays null too, and openCamera refuses to open.
     */
    private String mCameraId;
    private CameraCharacteristics mCharacteristics;
    /**
     * Created by startBackgroundThread during openCamera. The device state callback, the capture
     * callbacks and both image readers deliver on this handler.
     */
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    /**
     * Both fields are set only by getRotation. jpegCameraRotation is written into JPEG_ORIENTATION
     * of every full capture request and stays 0 until getRotation has run.
     */
    private int mCameraSourceRotation;
    private int jpegCameraRotation;
    /**
     * Maps the Surface.ROTATION_* constants returned by Display.getRotation to degrees for
     * getRotation.
     */
    private static SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Surface over mPreviewTexture, made in completeInit and released in closeCamera; it is the
     * on-screen target of the preview, focus and pre-capture requests.
     */
    private Surface mPreviewSurface;
    /**
     * Set by setPreviewResolution and setFullResolution. completeInit needs both, to size the
     * texture buffer and the two image readers; getFov also reads the preview size.
     */
    private Size mPreviewSize;
    private Size mFullSize;
    /**
     * Both queues are created in setUpImageReaders. The preview queue wraps a YUV_420_888 reader
     * and carries CapturePurpose tags; the still queue wraps a JPEG reader and carries
     * StillCapturePurpose tags. The capture callbacks feed them metadata through addMetadata.
     */
    private ImageTaggingQueue<CapturePurpose> mPreviewImageTaggingQueue;
    private ImageTaggingQueue<StillCapturePurpose> mStillImageTaggingQueue;
    /**
     * Set in previewFrameSessionCallback.onConfigured. Every preview, focus and capture call uses
     * it, so those calls need a completeInit that has succeeded.
     */
    private CameraCaptureSession mCaptureSession;
    /**
     * Held weakly, so this object does not keep the layout alive. The runnables in openCamera and
     * setPreviewResolution return early without touching the view once the reference has been
     * cleared.
     */
    private WeakReference<AspectRatioSafeFrameLayout> mPreviewHolderRef;
    /**
     * Assigned only from openCameraStateCallback.onOpened, which runs on mBackgroundHandler, and
     * cleared on disconnect, on error or by closeCamera.
     */
    private CameraDevice mCameraDevice;
    /**
     * Single-permit semaphore that pairs camera opening with closing; the comments in openCamera
     * and openCameraStateCallback say who takes the permit and who returns it.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    /**
     * Current AE and AF metering regions in active-array pixels. It starts empty, so no request
     * carries a region until setExposureRegion replaces it with one rectangle.
     */
    private MeteringRectangle[] meteringRegions = new MeteringRectangle[0];

    /**
     * Only selects the camera and reads its characteristics; nothing is opened here. A
     * CameraAccessException from the camera service becomes a FourFCameraException with code 1.
     * When no camera qualifies, construction still succeeds with mCameraId null.
     */
    public FourFCamera2(Context context) throws FourFCameraException {
        mContext = context;
        mainHandler = new Handler(mContext.getMainLooper());

        try {
            mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            mCameraId = getBestCameraId(mCameraManager);
            if (mCameraId != null) {
                mCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            }
        } catch (CameraAccessException e) {
            throw new FourFCameraException(1, e.getMessage());
        }
    }

    /**
     * Writes the given bytes to a timestamp-named .jpg under a fixed directory on external
     * storage, creating the directory first. A failure to open or write ends the method silently,
     * and the stream is closed in finally.
     */
    private void saveImage(byte[] data) {
        File dstFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Veridium/FourF_DEMO/Debug/");
        dstFolder.mkdirs();
        String name = String.format("fourf_cam2_%d.jpg", System.currentTimeMillis());
        File outputFile = new File(dstFolder, name);

        FileOutputStream output = null;

        try {
            output = new FileOutputStream(outputFile);
            output.write(data);
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
            return;
        } finally {
            if (null != output) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns an angle in degrees from 2·atan(w / 2f), where w is the sensor's physical width and
     * f is the longest listed focal length. For example, a width of 6.4 mm and f of 4.0 mm give
     * 2·atan(0.8) ≈ 77.3 degrees. isInferiorCamera uses it to rank cameras against each other.
     */
    private static float getApproxCameraFov(CameraCharacteristics chars) {
        SizeF sensor_size = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] available_focal_lengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        float longest_focal_length_mm = 0;
        for (int i = 0; i < available_focal_lengths.length; i++) {
            float f = available_focal_lengths[i];
            if (f > longest_focal_length_mm) {
                longest_focal_length_mm = f;
            }
        }
        float sensor_diag_mm = sensor_size.getWidth();
        double diag_angle_rads = Math.atan(sensor_diag_mm / (2 * longest_focal_length_mm)) * 2;
        double diag_angle_degs = Math.toDegrees(diag_angle_rads);
        Log.d(LOGTAG, "Approx FOV: " + diag_angle_degs + " degs");
        return (float) diag_angle_degs;
    }

    /**
     * True only if the lens reports a usable minimum focus distance (see
     * isMinimumFocusDistanceSupported) and CONTROL_AF_MODE_OFF is among its AF modes, so
     * LENS_FOCUS_DISTANCE can be set by requests. getBestCameraId skips cameras that fail this.
     */
    private static boolean canManualFocus(CameraCharacteristics chars) {
        boolean min_focus_supported = isMinimumFocusDistanceSupported(chars);

        int[] availableAutoFocusModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        // The int[] is boxed into a list so that contains can test for the AF-off mode.
        List<Integer> buf = new ArrayList<Integer>();
        for (int af_mode : availableAutoFocusModes) {
            buf.add(af_mode);
        }
        boolean manual_focus_capable = buf.contains(CameraCharacteristics.CONTROL_AF_MODE_OFF);
        return manual_focus_capable && min_focus_supported;
    }

    /**
     * Decides whether the challenger loses to the best camera so far. The camera whose approximate
     * FOV is further from 65 degrees loses, and a tie also goes against the challenger, so the
     * earlier-listed camera keeps its place. With no incumbent yet the challenger is never
     * inferior. For example, 70 and 60 degrees are both 5 away, so a challenger at 70 loses to an
     * incumbent at 60.
     */
    private static boolean isInferiorCamera(CameraCharacteristics challenger, CameraCharacteristics incumbent) {
        if (incumbent == null) {
            return false;
        }

        float challenger_fov = getApproxCameraFov(challenger);
        float incumbent_fov = getApproxCameraFov(incumbent);
        return Math.abs(challenger_fov - 65.0f) >= Math.abs(incumbent_fov - 65.0f);
    }

    /**
     * Reports whether REQUEST_AVAILABLE_CAPABILITIES contains LOGICAL_MULTI_CAMERA.
     */
    private boolean isLogicalCamera(CameraCharacteristics chars) {
        int[] capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        for (int capability : capabilities) {
            if (CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA == capability) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the ids in the order the manager lists them, and each camera that passes every filter
     * replaces the current best. The filters are: facing back, not monochrome, has a stream
     * configuration map, can focus manually, and is not inferior by FOV to the current best.
     * Returns null when none passes. getDistanceFromFocusCapable calls it again to reach the same
     * choice.
     */
    private static String getBestCameraId(CameraManager manager) throws CameraAccessException {
        String bestCameraId = null;
        CameraCharacteristics bestCameraCharacteristics = null;
        for (String cameraId : manager.getCameraIdList()) {
            CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);

            Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            // Front and external cameras are skipped, but a camera that reports no facing at all
            // is still considered.
            if (facing != null && facing != CameraCharacteristics.LENS_FACING_BACK) {
                continue;
            }
            boolean monochrome = false;
            int[] capabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            for (int capability : capabilities) {
                if (CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME == capability) {
                    monochrome = true;
                    break;
                }
            }
            if (monochrome) {
                continue;
            }
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null
                    || !canManualFocus(cameraCharacteristics)
                    || isInferiorCamera(cameraCharacteristics, bestCameraCharacteristics)) {
                continue;
            }

            bestCameraId = cameraId;
            bestCameraCharacteristics = cameraCharacteristics;
        }
        return bestCameraId;
    }

    /**
     * Receives the outcome of mCameraManager.openCamera on mBackgroundHandler.
     */
    private final CameraDevice.StateCallback openCameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // The open lock taken in openCamera is released here, on disconnect and on error.
            mCameraOpenCloseLock.release();
            // openCamera does not wait for this callback. completeInit reports a fatal error if
            // the device is still null when it runs.
            mCameraDevice = cameraDevice;
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            // The device is closed and the field cleared, so a later closeCamera finds nothing
            // left to close.
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.e(LOGTAG, "openCameraStateCallback onError, code: " + String.valueOf(error));
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
            // The error code is only logged; the failure itself goes to
            // FourFCameraIntegrationWrapper after cleanup.
            FourFCameraIntegrationWrapper.fatalError();
        }
    };

    /**
     * Created by openCamera before its runnable is posted and counted down by
     * onSurfaceTextureAvailable. openCamera's caller therefore blocks until the preview
     * TextureView has a SurfaceTexture.
     */
    CountDownLatch latchForSurfaceTextureBecomingAvailable;

    /**
     * Call setPreviewHolder first. On the main handler this adds a new Camera2PreviewView to the
     * holder, registers this object as its SurfaceTextureListener, starts the background thread
     * and asks the manager to open the chosen camera; the calling thread then waits on the
     * surface-texture latch. It returns once the texture exists, not once the device has opened.
     */
    @Override
    public void openCamera() {
        Runnable operative = new Runnable() {
            @Override
            public void run() {
                Camera2PreviewView previewView = new Camera2PreviewView(mContext);
                AspectRatioSafeFrameLayout mPreviewHolder = mPreviewHolderRef.get();
                if (mPreviewHolder == null) {
                    return;
                }
                mPreviewHolder.addView(previewView);
                previewView.setSurfaceTextureListener(FourFCamera2.this);
                // Started before the open request below, because the manager delivers
                // openCameraStateCallback on mBackgroundHandler.
                startBackgroundThread();

                try {
                    // The permit taken here is released by openCameraStateCallback, when the
                    // device opens, disconnects or fails, or below when the open cannot begin.
                    // closeCamera therefore blocks until an open in progress settles. Another open
                    // that cannot get the permit within 2.5 s ends in a RuntimeException.
                    if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                        throw new RuntimeException("Time out waiting to lock camera opening.");
                    }

                    // The permission check and the camera check return the permit themselves,
                    // because no state callback will arrive to do it. The generic catch below only
                    // prints their exceptions.
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        mCameraOpenCloseLock.release();
                        throw new Exception("Camera Permissions should already have been granted before trying to open the camera");
                    }

                    if (mCameraId == null || mCharacteristics == null) {
                        mCameraOpenCloseLock.release();
                        throw new Exception("No suitable camera selected.");
                    }
                    mCameraManager.openCamera(mCameraId, openCameraStateCallback, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    // A CameraAccessException means the open never began, so the permit is
                    // returned here as well.
                    e.printStackTrace();
                    mCameraOpenCloseLock.release();
                } catch (InterruptedException e) {
                    throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Created before the runnable that registers the listener, so onSurfaceTextureAvailable
        // finds a latch to count down.
        latchForSurfaceTextureBecomingAvailable = new CountDownLatch(1);
        AndroidHelper.runWithHandlerAndWait(operative, mainHandler);
        try {
            latchForSurfaceTextureBecomingAvailable.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set from onSurfaceTextureAvailable. completeInit sizes it and wraps it in mPreviewSurface,
     * and closeCamera releases it.
     */
    private SurfaceTexture mPreviewTexture;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Runs on the main thread when the TextureView's texture is ready. The texture is stored
        // before the countdown, so openCamera's caller can rely on it as soon as await returns.
        mPreviewTexture = texture;
        latchForSurfaceTextureBecomingAvailable.countDown();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself; closeCamera
        // releases mPreviewTexture instead.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Shared between the public calls and the capture callbacks on the background thread.
     * STATE_PREVIEW marks a running live preview, FIXED_FOCUS_MOVING is set by
     * requestPreviewFixedFocus, and the AWAITING_*, PRECAPTURE and REQUESTED_PICTURE values drive
     * the two pre-capture callbacks.
     */
    enum CameraSequenceState {
        STATE_PREVIEW,
        STATE_FIXED_FOCUS_MOVING,
        STATE_FIXED_FOCUS_STEADY,
        STATE_AWAITING_AUTOFOCUS_PRECAPTURE,
        STATE_AWAITING_AUTOFOCUS,
        STATE_AWAITING_PRECAPTURE,
        STATE_PRECAPTURE,
        STATE_REQUESTED_PICTURE,
        STATE_IDLE,
    }

    /**
     * Starts as STATE_IDLE. setExposureRegion and requestPreviewFixedFocus act differently in
     * STATE_PREVIEW, and each pre-capture callback reacts only in its own states.
     */
    private CameraSequenceState mState = CameraSequenceState.STATE_IDLE;

    /**
     * Created at the start of each completeInit and counted down once the session is configured or
     * has failed.
     */
    CountDownLatch latchForCompleteInit;

    /**
     * Besides the sizes, openCamera must have finished, so that the surface texture and the device
     * exist. previewFrameSessionCallback counts the latch down on success and on failure, and the
     * runnable does when the session cannot be requested.
     */
    @Override
    public void completeInit() { //requires the preview size and full res size to be set
        latchForCompleteInit = new CountDownLatch(1);
        Runnable runnableOperation = new Runnable() {
            @Override
            public void run() {
                if (mCameraDevice == null) {
                    Log.e(LOGTAG, "completeInit(): Camera device is null");
                    FourFCameraIntegrationWrapper.fatalError();
                }
                try {
                    // The readers are created first, so their surfaces exist for the session's
                    // output list.
                    setUpImageReaders();

                    // The on-screen buffer gets the same size as the YUV reader.
                    mPreviewTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                    mPreviewSurface = new Surface(mPreviewTexture);

                    // One session is configured with all three outputs: screen, YUV reader and
                    // JPEG reader. Each request built below picks its targets from these. With a
                    // null handler, camera2 delivers previewFrameSessionCallback on the calling
                    // thread's looper, which is the main handler's here.
                    mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mPreviewImageTaggingQueue.getSurface(), mStillImageTaggingQueue.getSurface()), previewFrameSessionCallback, null);
                    // mState becomes STATE_PREVIEW as soon as the session is requested, before it
                    // is configured and before any preview request is sent.
                    mState = CameraSequenceState.STATE_PREVIEW;
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    latchForCompleteInit.countDown();
                    FourFCameraIntegrationWrapper.fatalError();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    latchForCompleteInit.countDown();
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };

        // The calling thread then blocks on the latch until the session callback or an error path
        // counts it down.
        AndroidHelper.runWithHandlerAndWait(runnableOperation, mainHandler);
        try {
            latchForCompleteInit.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            FourFCameraIntegrationWrapper.fatalError();
        }
    }

    /**
     * Needs mFullSize, mPreviewSize and a started background thread. Each queue gets its disposal
     * and processing callbacks right after it is created, before the session that feeds it exists.
     */
    private void setUpImageReaders() {
        mStillImageTaggingQueue = new ImageTaggingQueue<StillCapturePurpose>(
                ImageReader.newInstance(mFullSize.getWidth(), mFullSize.getHeight(), ImageFormat.JPEG, MAX_IMAGES ), mBackgroundHandler);
        mStillImageTaggingQueue.setMetadataDisposal(stillMetadataDisposalCallback);
        mStillImageTaggingQueue.setImageProcessingCallback(stillImageProcessingCallback);

        mPreviewImageTaggingQueue = new ImageTaggingQueue<CapturePurpose>(
                ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, MAX_IMAGES), mBackgroundHandler);
        mPreviewImageTaggingQueue.setMetadataDisposal(previewMetadataDisposalCallback);
        mPreviewImageTaggingQueue.setImageProcessingCallback(previewImageProcessingCallback);
    }

    /**
     * Preview request with autofocus off, auto exposure on and the flash off, aimed at the screen
     * and the YUV queue, with no metering regions. Like every builder below, it throws
     * CAMERA_DISCONNECTED when there is no device, so the callers' CameraAccessException handlers
     * also cover a closed camera.
     */
    private CaptureRequest getStartUpPreviewFramesRequest() throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);
        builder.addTarget(mPreviewSurface);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_AE_MODE,
                USE_FLASH ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH :
                        CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
	    builder.addTarget(mPreviewImageTaggingQueue.getSurface());
        return builder.build();
    }

    /**
     * Request used by stopPreviewFrames. Auto exposure and flash are both off and the YUV queue is
     * the only target, so the screen stops updating while tagged frames keep arriving. Only the AE
     * region is applied.
     */
    private CaptureRequest getPausedPreviewFramesRequest() throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_AE_MODE,
                USE_FLASH ? CaptureRequest.CONTROL_AE_MODE_OFF : CaptureRequest.CONTROL_AE_MODE_OFF);
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        setBuilderExposureRegion(builder);
        builder.addTarget(mPreviewImageTaggingQueue.getSurface());
        return builder.build();
    }

    /**
     * Live preview for startPreviewFrames and restartPreviewFrames: continuous-video autofocus,
     * auto exposure, torch on, and AE and AF regions when set. It is aimed at the screen and the
     * YUV queue, so each frame is shown and also tagged by previewCallback.
     */
    private CaptureRequest getPreviewFramesRequest() throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);
        builder.addTarget(mPreviewSurface);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        builder.set(CaptureRequest.CONTROL_AE_MODE,
                USE_FLASH ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH :
                        CaptureRequest.CONTROL_AE_MODE_ON);
        setBuilderExposureRegion(builder);
        setBuilderFocusRegion(builder);
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        builder.addTarget(mPreviewImageTaggingQueue.getSurface());
        return builder.build();
    }

    /**
     * Repeating request for the fixed-focus still sequence. Autofocus is off, the lens is held at
     * focusDistanceCm and only the screen is a target, so no tagged preview frames come out while
     * exposure settles. withFlash selects always-flash exposure; otherwise auto exposure runs with
     * the torch on.
     */
    private CaptureRequest getPreCaptureRequestFixedFocus_idle(float focusDistanceCm, boolean withFlash) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

        builder.addTarget(mPreviewSurface);

        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        setBuilderExposureRegion(builder);
        if (withFlash) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        // LENS_FOCUS_DISTANCE is in diopters, so 20 cm becomes 100 / 20 = 5 diopters.
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(focusDistanceCm));

        return builder.build();
    }

    /**
     * Same as the idle fixed-focus request, with CONTROL_AE_PRECAPTURE_TRIGGER_START added.
     */
    private CaptureRequest getPreCaptureRequestFixedFocus_trigger(float focusDistanceCm, boolean withFlash) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

        builder.addTarget(mPreviewSurface);

        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        setBuilderExposureRegion(builder);
        if (withFlash) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(focusDistanceCm));

        builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

        return builder.build();
    }


    /**
     * Single full-resolution JPEG request at a fixed lens distance. It is built from the
     * still-capture template and aimed only at the still queue, so its image reaches
     * stillImageProcessingCallback. JPEG_ORIENTATION comes from the last getRotation call.
     */
    private CaptureRequest getFullCaptureRequestFixedFocus(float focusDistanceCm, boolean withFlash) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);

        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        setBuilderExposureRegion(builder);
        if (withFlash) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(focusDistanceCm));

        builder.set(CaptureRequest.JPEG_ORIENTATION, jpegCameraRotation);
        builder.addTarget(mStillImageTaggingQueue.getSurface());

        return builder.build();
    }

    /**
     * Repeating request that begin_pre_catpure installs after the trigger: AF mode AUTO with AE
     * and AF regions, screen only and no triggers. The AF and AE routines keep reporting to
     * preCaptureCallbackAutoFocus without being restarted on each frame.
     */
    private CaptureRequest getPreCaptureRequestAutoFocus_idle(boolean withFlash) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

        builder.addTarget(mPreviewSurface);

        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        setBuilderExposureRegion(builder);
        setBuilderFocusRegion(builder);
        if (withFlash) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }

        return builder.build();

    }

    /**
     * One-shot counterpart of the idle request, with the AE precapture and AF start triggers
     * added. It is only ever sent with capture: once by begin_pre_catpure, and again by
     * preCaptureCallbackAutoFocus when focus is reported INACTIVE.
     */
    private CaptureRequest getPreCaptureRequestAutoFocus_trigger(boolean withFlash) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

        builder.addTarget(mPreviewSurface);

        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        setBuilderExposureRegion(builder);
        setBuilderFocusRegion(builder);
        if (withFlash) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        return builder.build();

    }

    /**
     * Full-resolution JPEG request in AF mode AUTO, with the same regions as the pre-capture
     * frames, aimed only at the still queue; its orientation comes from getRotation as in the
     * fixed-focus variant.
     */
    private CaptureRequest getFullCaptureRequestAutoFocus(boolean withFlash) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);

        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        setBuilderExposureRegion(builder);
        setBuilderFocusRegion(builder);
        if (withFlash) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }

        builder.set(CaptureRequest.JPEG_ORIENTATION, jpegCameraRotation);
        builder.addTarget(mStillImageTaggingQueue.getSurface());

        return builder.build();
    }

    /**
     * One-shot focus-sweep frame: lens held at focusDistanceCm, auto exposure and torch on. It is
     * aimed at the screen and the YUV queue, so fixedFocusCallback can tag its image by whether
     * the lens got there.
     */
    private CaptureRequest getFixedFocusPreviewRequest(float focusDistanceCm) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(mPreviewSurface);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        setBuilderExposureRegion(builder);
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(focusDistanceCm));
	    builder.addTarget(mPreviewImageTaggingQueue.getSurface());
        return builder.build();
    }


    /**
     * Same settings without the YUV queue target, so these frames only reach the screen and never
     * produce tagged images. requestPreviewFixedFocus sends a burst of them so the display keeps
     * updating at the new lens distance after the repeating preview has stopped.
     */
    private CaptureRequest getFixedFocusPreviewRequestScreenOnly(float focusDistanceCm) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(mPreviewSurface);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        setBuilderExposureRegion(builder);
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(focusDistanceCm));
        return builder.build();
    }


    /**
     * Adds meteringRegions as CONTROL_AE_REGIONS only when the camera supports at least one AE
     * region and a region has been set; otherwise the template's default stays.
     */
    private void setBuilderExposureRegion(CaptureRequest.Builder builder) {
        if (mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) != 0) {
            if (meteringRegions != null) {
                if (meteringRegions.length > 0) {
                    builder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRegions);
                }
            }
        }
    }

    /**
     * Same rule for CONTROL_AF_REGIONS, checked against CONTROL_MAX_REGIONS_AF.
     */
    private void setBuilderFocusRegion(CaptureRequest.Builder builder) {
        if (mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) != 0) {
            if (meteringRegions != null) {
                if (meteringRegions.length > 0) {
                    builder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRegions);
                }
            }
        }
    }

    /**
     * Takes x, y, width and height as fractions of the active sensor array and stores one
     * rectangle that later requests use for both their AE and AF regions. It does nothing when the
     * characteristics are missing or the camera supports neither AE nor AF regions. On a 4000 x
     * 3000 array, x = 0.25 gives floor(0.25 × 3999) = 999 and width = 0.5 gives 1999.
     */
    @Override
    public void setExposureRegion(float x, float y, float width, float height) {
        if (mCharacteristics != null) {
            if (mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) == 0
            && mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) == 0) { return; };
        } else {
            Log.w(LOGTAG, "Failed to set exposure region");
            return;
        }

        Log.d(LOGTAG, "Set Metering area (unit) x " + x + ", y " + y + " width " + width + " height " + height);
        //assume landscape always
        Rect sensorSize = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Scaling by size minus one maps a fraction of 1.0 onto the last pixel index: 3999 on a
        // 4000-wide array, not one past it.
        int usableWidth = sensorSize.width() - 1;
        int usableHeight = sensorSize.height() - 1;
        Log.d(LOGTAG, "Metering area sensor size: " + sensorSize);
        MeteringRectangle meteringRectangle = new MeteringRectangle((int) Math.floor(x * usableWidth),
                                                                    (int) Math.floor(y * usableHeight),
                                                                    (int) Math.floor(width * usableWidth),
                                                                    (int) Math.floor(height * usableHeight),
                                                                    MeteringRectangle.METERING_WEIGHT_MAX);
        Log.d(LOGTAG, "Metering area: " + meteringRectangle);
        meteringRegions = new MeteringRectangle[]{meteringRectangle};
        // Only a running live preview is restarted, so a new region does not interrupt a focus
        // sweep or a capture sequence; otherwise the region takes effect with the next request
        // that is built.
        if(mState == CameraSequenceState.STATE_PREVIEW) {
            restartPreviewFrames();
        }
    }

    /**
     * Sets STATE_PREVIEW, installs the live preview as the repeating request, then sends one
     * fixed-focus frame at the minimum focus distance. Frames from both go through
     * previewCallback, are tagged GeneralPreview and are delivered on mBackgroundHandler.
     */
    @Override
    public void startPreviewFrames() {
        Runnable runnableOperation = new Runnable() {
            @Override
            public void run() {
                try {
                    mState = CameraSequenceState.STATE_PREVIEW;
                    mCaptureSession.setRepeatingRequest(getPreviewFramesRequest(), previewCallback, mBackgroundHandler);

                    mCaptureSession.capture(getFixedFocusPreviewRequest(getMinimumFocusDistance()), previewCallback, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait(runnableOperation, mainHandler);
    }

    /**
     * Same as startPreviewFrames without the extra fixed-focus frame. stillImageProcessingCallback
     * calls it after each still image, and setExposureRegion calls it after a region change during
     * preview.
     */
    public void restartPreviewFrames() {
        Runnable runnableOperation = new Runnable() {
            @Override
            public void run() {
                try {
                    mState = CameraSequenceState.STATE_PREVIEW;
                    mCaptureSession.setRepeatingRequest(getPreviewFramesRequest(), previewCallback, mBackgroundHandler);

                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait(runnableOperation, mainHandler);
    }

    /**
     * Blocks the caller until the repeating request has stopped. It swaps in the paused request,
     * whose frames are tagged Discard, and calls stopRepeating on the first result that reports
     * FLASH_MODE_OFF, that is, once the torch is off. The sequence then completes,
     * onCaptureSequenceCompleted counts the latch down and the caller returns; a
     * CameraAccessException also releases it.
     */
    @Override
    public void stopPreviewFrames() {

        final CountDownLatch latch = new CountDownLatch(1);

        Runnable runnableOperation = new Runnable() {
            @Override
            public void run() {
                try {
                    mCaptureSession.setRepeatingRequest(getPausedPreviewFramesRequest(), new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);
                            mPreviewImageTaggingQueue.addMetadata(result, request, CapturePurpose.Discard);
                            if (result.get(CaptureResult.FLASH_MODE) != null
                                    && result.get(CaptureResult.FLASH_MODE) == CaptureRequest.FLASH_MODE_OFF) {
                                try {
                                    mCaptureSession.stopRepeating();
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                    FourFCameraIntegrationWrapper.fatalError();
                                }
                            };
                        }

                        @Override
                        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                            latch.countDown();
                        }
                    }, null);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    latch.countDown();
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait(runnableOperation, mainHandler);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            FourFCameraIntegrationWrapper.fatalError();
        }
    }

    /**
     * Runs on the main handler. The permit is returned in finally, whatever happens, so a later
     * openCamera can take it again. mBackgroundThread and mBackgroundHandler keep their references
     * here; stopBackgroundThread is the method that joins and clears them.
     */
    @Override
    public void closeCamera() {
        Runnable runnableOperation = new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits without a timeout for openCamera's permit, so closing cannot begin
                    // while an open is in flight. The session closes before the device, the
                    // readers after both, then the texture and its Surface, and the background
                    // thread that openCamera started quits last.
                    mCameraOpenCloseLock.acquire();
                    if (null != mCaptureSession) {
                        mCaptureSession.close();
                        mCaptureSession = null;
                    }
                    if (null != mCameraDevice) {
                        mCameraDevice.close();
                        mCameraDevice = null;
                    }

                    if (mStillImageTaggingQueue != null) {
                        mStillImageTaggingQueue.close();
                        mStillImageTaggingQueue = null;
                    }
                    if (mPreviewImageTaggingQueue != null) {
                        mPreviewImageTaggingQueue.close();
                        mPreviewImageTaggingQueue = null;
                    }
                    if (null != mPreviewTexture) {
                        mPreviewTexture.release();
                        mPreviewTexture = null;
                    }
                    if (null != mPreviewSurface) {
                        mPreviewSurface.release();
                        mPreviewSurface = null;
                    }
                    if (mBackgroundThread != null) {
                        mBackgroundThread.quitSafely();
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
                } finally {
                    mCameraOpenCloseLock.release();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait(runnableOperation, mainHandler);
    }

    /**
     * Horizontal FOV in degrees of the preview stream, from a calibrated focal length. The
     * sensor's physical size is scaled by the active-to-pixel array ratio, then the side that the
     * preview's aspect ratio crops is shrunk by the ratio of the two ratios. For example, a 4:3
     * sensor (1.333) with a 16:9 preview (1.778) takes the else branch, which keeps the full width
     * and scales the height by 1.333 / 1.778 = 0.75.
     */
    @Override
    public float getFov() {
        final double FOCAL_LENGTH_CALIBRATION_INCREMENT = 1.0 / 120.0;
        float previewRatio = (float) mPreviewSize.getWidth() / mPreviewSize.getHeight();
        Rect sensorRect = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        float sensorRatio = (float) sensorRect.width() / sensorRect.height();
        SizeF sensorSize = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Size pixelArray = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);

        float longest_focal_length_mm = 0;
        float[] available_focal_lengths = mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        for (int i = 0; i < available_focal_lengths.length; i++) {
            float f = available_focal_lengths[i];
            if (f > longest_focal_length_mm) {
                longest_focal_length_mm = f;
            }
        }

        // inverse of the calibrated focal length (thin lens: 1/f - 1/120)
        double current_cal_focal_length_inv = 1.0 / longest_focal_length_mm - FOCAL_LENGTH_CALIBRATION_INCREMENT;
        double camera_width_mm;
        double camera_height_mm;

        // previewRatio below sensorRatio means the preview is narrower than the sensor, so the
        // width is cropped; otherwise the height is.
        if (previewRatio < sensorRatio) {
            camera_width_mm = sensorSize.getWidth() * sensorRect.width() / pixelArray.getWidth() * (previewRatio / sensorRatio);
            camera_height_mm = sensorSize.getHeight() * sensorRect.height() / pixelArray.getHeight();
        } else {
            camera_width_mm = sensorSize.getWidth() * sensorRect.width() / pixelArray.getWidth();
            camera_height_mm = sensorSize.getHeight() * sensorRect.height() / pixelArray.getHeight() * (sensorRatio / previewRatio);
        }

        double h_degs = Math.toDegrees(2 * Math.atan(camera_height_mm * current_cal_focal_length_inv / 2));
        double w_degs = Math.toDegrees(2 * Math.atan(camera_width_mm * current_cal_focal_length_inv / 2));

        Log.d(LOGTAG, "Reported FOV: " + w_degs + " degs");

        return (float) w_degs;
    }

    /**
     * Flattens the YUV_420_888 output sizes into width, height pairs in the map's order; 1920x1080
     * and 1280x720 give [1920, 1080, 1280, 720]. A pair from this list can be passed to
     * setPreviewResolution.
     */
    @Override
    public int[] getPreviewResolutionList() {
        List<Size> sizes = Arrays.asList(mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888));

        int[] res_buffer = new int[sizes.size() * 2];
        for (int i = 0; i < sizes.size(); i++) {
            Size s = sizes.get(i);
            res_buffer[2 * i + 0] = s.getWidth();
            res_buffer[2 * i + 1] = s.getHeight();
        }

        return res_buffer;
    }

    /**
     * Same flattening for JPEG sizes. On API 23 and later, the high-resolution JPEG sizes that
     * camera2 lists separately are added after the regular ones.
     */
    @Override
    public int[] getFullResolutionList() {
        StreamConfigurationMap streamConfigurationMap = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        List<Size> sizes = new ArrayList<Size>();
        sizes.addAll(Arrays.asList(streamConfigurationMap.getOutputSizes(ImageFormat.JPEG)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Size[] slow_sizes = streamConfigurationMap.getHighResolutionOutputSizes(ImageFormat.JPEG);
            if (slow_sizes != null) {
                if (slow_sizes.length > 0) {
                    sizes.addAll(Arrays.asList(slow_sizes));
                }
            }
        }

        int[] res_buffer = new int[sizes.size() * 2];
        for (int i = 0; i < sizes.size(); i++) {
            Size s = sizes.get(i);
            res_buffer[2 * i + 0] = s.getWidth();
            res_buffer[2 * i + 1] = s.getHeight();
        }

        return res_buffer;
    }

    /**
     * Besides returning the rotation, this stores it in mCameraSourceRotation and derives
     * jpegCameraRotation. It must run before a full-resolution request is built if the JPEG
     * orientation is to follow the display.
     */
    @Override
    public int getRotation() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int displayOrientation = windowManager.getDefaultDisplay().getRotation();
        int sensorOrientation = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Maps the display rotation to degrees, adds the sensor orientation and wraps into 0 to
        // 359. ROTATION_90 on a sensor mounted at 90 gives 180 and a JPEG rotation of 90;
        // ROTATION_0 on the same sensor gives 90 and a JPEG rotation of 0; ROTATION_270 gives 0
        // and a JPEG rotation of 270.
        int desiredOrientation = (ORIENTATIONS.get(displayOrientation) + sensorOrientation + 360) % 360;
        mCameraSourceRotation = desiredOrientation;
        jpegCameraRotation = (mCameraSourceRotation + 270) % 360;
        //we return the rotation with which to rotate so that the landscape resolution is picked with what's coming out of the camera
        return desiredOrientation;
    }

    /**
     * Stores the size at once on the calling thread, then sets the holder's aspect ratio to height
     * / width on the main handler; 1920 x 1080 gives 0.5625. Must come before completeInit, which
     * sizes the texture and the YUV reader from it.
     */
    @Override
    public void setPreviewResolution(final int width, final int height) {
        Log.d(LOGTAG, "Setting preview res, width " + width + ", height " + height);
        mPreviewSize = new Size(width, height);

        Runnable runnableOperation = new Runnable() {
            @Override
            public void run() {
                AspectRatioSafeFrameLayout mPreviewHolder = mPreviewHolderRef.get();
                if (mPreviewHolder == null) {
                    return;
                }
                mPreviewHolder.setAspectRatio((float) height / width);
            }
        };
        AndroidHelper.runWithHandlerAndWait(runnableOperation, mainHandler);
    }

    /**
     * Unlike setPreviewResolution, the size is assigned inside the main-handler runnable;
     * completeInit needs it for the JPEG reader.
     */
    @Override
    public void setFullResolution(final int width, final int height) {
        Runnable runnableOperation = new Runnable() {
            @Override
            public void run() {
                mFullSize = new Size(width, height);
            }
        };
        AndroidHelper.runWithHandlerAndWait(runnableOperation, mainHandler);
    }

    /**
     * Delivered on the main looper, because completeInit passes a null handler. On success it
     * publishes the session and releases completeInit's caller. On failure it closes the camera,
     * joins the background thread and reports a fatal error, and counts the latch down so the
     * caller is released.
     */
    CameraCaptureSession.StateCallback previewFrameSessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            mCaptureSession = session;
            latchForCompleteInit.countDown();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.e(LOGTAG, "previewFrameSessionCallback: onConfigureFailed");
            closeCamera();
            stopBackgroundThread();
            latchForCompleteInit.countDown();
            FourFCameraIntegrationWrapper.fatalError();
        }
    };

    /**
     * Watches results of the repeating request installed by takePictureFixedFocus, which starts in
     * STATE_PRECAPTURE. Once AE reports CONVERGED or FLASH_REQUIRED, or no state at all, the state
     * moves to REQUESTED_PICTURE so later results are ignored. One still is then taken at the
     * distance read back from the request: 8.333 diopters gives 12 cm. STATE_AWAITING_PRECAPTURE
     * first waits for AE to enter PRECAPTURE.
     */
    CameraCaptureSession.CaptureCallback preCaptureCallbackFixedFocus = new CameraCaptureSession.CaptureCallback() {
        private void process(CaptureResult result, CaptureRequest request) {
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            switch (mState) {
                case STATE_AWAITING_PRECAPTURE: {
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = CameraSequenceState.STATE_PRECAPTURE;
                    }
                    break;
                }
                case STATE_PRECAPTURE: {
                    if (aeState == null
                            || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                            || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        mState = CameraSequenceState.STATE_REQUESTED_PICTURE;
                        captureStillPictureFixedFocus(diopters_to_distance_cm(request.get(CaptureRequest.LENS_FOCUS_DISTANCE)));
                    }
                    break;
                }
            }
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                        @NonNull CaptureRequest request,
                                        @NonNull CaptureResult partialResult) {
            // Partial results are checked as well as final ones, so the still can be requested as
            // soon as a partial result carries the AE state.
            process(partialResult, request);

            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            process(result, request);

            super.onCaptureCompleted(session, request, result);
        }

    };

    /**
     * Drives the auto-focus still sequence that begin_pre_catpure starts in
     * STATE_AWAITING_AUTOFOCUS. Each result recomputes the state from two flags. AE is still
     * awaited in an AE-awaiting state while its state is neither missing nor PRECAPTURE; focus is
     * still awaited in an AF-awaiting state while AF is neither missing nor locked. When neither
     * is awaited the state becomes STATE_PRECAPTURE, which awaits nothing, so later results go
     * straight to the final check.
     */
    CameraCaptureSession.CaptureCallback preCaptureCallbackAutoFocus = new CameraCaptureSession.CaptureCallback() {
        private void process(CaptureResult result, CaptureRequest request) {

            // Results in any other state, including REQUESTED_PICTURE once the still has been
            // asked for, are ignored.
            if (!(mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE
            || mState == CameraSequenceState.STATE_AWAITING_PRECAPTURE
            || mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS
            || mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE
            || mState == CameraSequenceState.STATE_PRECAPTURE)) return;

            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);

            boolean isAwaitingAePrecapture = mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE || mState == CameraSequenceState.STATE_AWAITING_PRECAPTURE;
            boolean isAwaitingAfFocus = mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE || mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS;

            boolean aeConverged = aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
            boolean afLocked = afState == null || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;

            boolean waitingForAe = isAwaitingAePrecapture && !aeConverged;
            boolean waitingForFocus = isAwaitingAfFocus && !afLocked;

            if (waitingForFocus && waitingForAe) {
                mState = CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE;
            } else if (waitingForFocus && !waitingForAe) {
                mState = CameraSequenceState.STATE_AWAITING_AUTOFOCUS;
            } else if (!waitingForFocus && waitingForAe) {
                mState = CameraSequenceState.STATE_AWAITING_PRECAPTURE;
            } else {
                mState = CameraSequenceState.STATE_PRECAPTURE;
            }

            // The still is requested only outside the AE-awaiting states. AE must be missing,
            // CONVERGED or FLASH_REQUIRED, and focus must be not awaited, missing or
            // PASSIVE_FOCUSED. Trace: in AWAITING_AUTOFOCUS, a FOCUSED_LOCKED result with AE
            // CONVERGED sets STATE_PRECAPTURE, passes both tests and captures; an ACTIVE_SCAN
            // result stays in AWAITING_AUTOFOCUS and fails afIsGood.
            if (!isAwaitingAePrecapture && (mState == CameraSequenceState.STATE_PRECAPTURE || mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS)) {

                boolean aeIsGood = aeState == null
                        || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                        || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;

                boolean afIsGood = !waitingForFocus || afState == null || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;

                if (aeIsGood && afIsGood) {
                    mState = CameraSequenceState.STATE_REQUESTED_PICTURE;
                    captureStillPictureAutoFocus();
                }

            }
            // An INACTIVE AF state while focus is awaited makes it send the trigger request again;
            // the repeating idle request keeps running alongside.
            if (mState != CameraSequenceState.STATE_REQUESTED_PICTURE
                    && waitingForFocus && afState != null && afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                try {
                    mCaptureSession.capture(getPreCaptureRequestAutoFocus_trigger(false), preCaptureCallbackAutoFocus, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                        @NonNull CaptureRequest request,
                                        @NonNull CaptureResult partialResult) {
            process(partialResult, request);

            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            process(result, request);

            super.onCaptureCompleted(session, request, result);
        }
    };

    /**
     * Tags the completed still's metadata so the still queue can pair it with its JPEG. A failed
     * capture restarts the whole fixed-focus sequence at the same distance, converted back to cm
     * from the request, and does so again on every further failure.
     */
    CameraCaptureSession.CaptureCallback fullResCallbackFixedFocus = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            mStillImageTaggingQueue.addMetadata(result, request, StillCapturePurpose.StillCaptureFixedFocus);
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session,
                                    @NonNull CaptureRequest request,
                                    @NonNull CaptureFailure failure) {
            Log.w(LOGTAG, "Main fixed focus capture failed, re-requesting");
            takePictureFixedFocus(diopters_to_distance_cm(request.get(CaptureRequest.LENS_FOCUS_DISTANCE)));
        }
    };

    /**
     * Auto-focus counterpart; a failed capture restarts begin_pre_catpure, which sends a fresh AF
     * and AE trigger.
     */
    CameraCaptureSession.CaptureCallback fullResCallbackAutoFocus = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            mStillImageTaggingQueue.addMetadata(result, request, StillCapturePurpose.StillCaptureAutoFocus);
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session,
                                    @NonNull CaptureRequest request,
                                    @NonNull CaptureFailure failure) {
            Log.w(LOGTAG, "Main autofocus capture failed, re-requesting");
            begin_pre_catpure();
        }

    };


    /**
     * Runs on mBackgroundHandler, called from preCaptureCallbackFixedFocus. stopRepeating and
     * abortCaptures clear the pre-capture stream and any pending frames before the single still
     * request is queued. stillImageProcessingCallback restarts the preview afterwards.
     */
    private void captureStillPictureFixedFocus(float focusDistanceCm) {
        Log.d(LOGTAG, "captureStillPictureFixedFocus");

        try {
            mCaptureSession.stopRepeating();
            mCaptureSession.abortCaptures();
            mCaptureSession.capture(getFullCaptureRequestFixedFocus(focusDistanceCm, false), fullResCallbackFixedFocus, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            FourFCameraIntegrationWrapper.fatalError();
        }
    }

    /**
     * Auto-focus counterpart, called from preCaptureCallbackAutoFocus.
     */
    private void captureStillPictureAutoFocus() {
        Log.d(LOGTAG, "captureStillPictureAutoFocus");

        try {
            mCaptureSession.stopRepeating();
            mCaptureSession.abortCaptures();
            mCaptureSession.capture(getFullCaptureRequestAutoFocus(false), fullResCallbackAutoFocus, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            FourFCameraIntegrationWrapper.fatalError();
        }
    }

    /**
     * Tags each result of the live preview, and of startPreviewFrames' extra frame, as
     * GeneralPreview, so the matching YUV image reaches processCamera2PreviewFrame.
     */
    CameraCaptureSession.CaptureCallback previewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {

            mPreviewImageTaggingQueue.addMetadata(result, request, CapturePurpose.GeneralPreview);
            super.onCaptureCompleted(session, request, result);
        }
    };

    /**
     * Checks whether the lens reached the requested distance, tags the frame to match and resends
     * the same request until it does. The error is relative, in cm: a request for 10 cm that
     * reports 10.1 cm gives 0.01 and succeeds, while 10.2 cm gives 0.02 and fails. A result
     * without LENS_FOCUS_DISTANCE counts as failed.
     */
    CameraCaptureSession.CaptureCallback fixedFocusCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            final float FOCAL_RATIO_TOLERANCE = 0.015f;
            boolean focus_success = false;
            Float resultantLensPosition_diopters = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
            if (resultantLensPosition_diopters != null) {
                Log.d(LOGTAG, "resultantLensPosition_diopters: " + resultantLensPosition_diopters);

                float resultantLensPosition_cm = diopters_to_distance_cm(resultantLensPosition_diopters);
                float requestLensPosition_cm = diopters_to_distance_cm(request.get(CaptureRequest.LENS_FOCUS_DISTANCE));

                float resultFocalError = (resultantLensPosition_cm - requestLensPosition_cm) / requestLensPosition_cm;
                if (Math.abs(resultFocalError) <= FOCAL_RATIO_TOLERANCE) {
                    focus_success = true;
                }
            }

            mPreviewImageTaggingQueue.addMetadata(result, request, focus_success ? CapturePurpose.FocusPreview_success : CapturePurpose.FocusPreview_failed);

            // Failed frames are resubmitted unchanged with this callback, so one
            // requestPreviewFixedFocus call can yield several FocusPreview_failed frames before a
            // FocusPreview_success one.
            if (!focus_success) {
                try {
                    mCaptureSession.capture(request, fixedFocusCallback, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            // A failed capture is retried the same way; a CameraAccessException here is only
            // printed.
            Log.w(LOGTAG, "Focus sweep frame failed. Retrying");
            try {
                mCaptureSession.capture(request, fixedFocusCallback, mBackgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts the auto-focus still sequence: sets STATE_AWAITING_AUTOFOCUS, sends the trigger once,
     * then installs the idle request as repeating, both reporting to preCaptureCallbackAutoFocus.
     * takePicture, fullResCallbackAutoFocus and stillMetadataDisposalCallback all enter here.
     */
    public void begin_pre_catpure() {
        Runnable runnableOperation = new Runnable() {
            @Override
            public void run() {
                try {
                    mState = CameraSequenceState.STATE_AWAITING_AUTOFOCUS;
                    mCaptureSession.capture(getPreCaptureRequestAutoFocus_trigger(false), preCaptureCallbackAutoFocus, mBackgroundHandler);
                    mCaptureSession.setRepeatingRequest(getPreCaptureRequestAutoFocus_idle(false), preCaptureCallbackAutoFocus, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait(runnableOperation, mainHandler);
    }


    @Override
    public void takePicture() {
        Log.d(LOGTAG, "takePicture (Auto Focus)");
        begin_pre_catpure(); //triggers preCapture flow that captures once done
    }

    /**
     * Starts the fixed-focus still sequence directly in STATE_PRECAPTURE, with no AE trigger. The
     * repeating idle request holds the lens at the distance, and preCaptureCallbackFixedFocus
     * takes the still once AE settles. The distance is raised to at least the minimum focus
     * distance: 8 cm with a 10 cm minimum becomes 10 cm. When the minimum is unsupported it is -1,
     * and the requested distance passes through unchanged.
     */
    @Override
    public void takePictureFixedFocus(final float focusDistance_cm) {
        Log.d(LOGTAG, "takePictureFixedFocus");

        Runnable runnableOperation = new Runnable() {
            @Override
            public void run() {
                try {
                    float useFocusDistance_cm = Math.max(focusDistance_cm, getMinimumFocusDistance());

                    mState = CameraSequenceState.STATE_PRECAPTURE;
                    mCaptureSession.setRepeatingRequest(getPreCaptureRequestFixedFocus_idle(useFocusDistance_cm, false), preCaptureCallbackFixedFocus, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait(runnableOperation, mainHandler);
    }

    /**
     * Moves the lens for one focus-sweep step, with the same clamp as takePictureFixedFocus. The
     * live repeating preview is stopped first when in STATE_PREVIEW; then one tagged frame goes
     * through fixedFocusCallback and a burst of screen-only frames follows. The state stays
     * STATE_FIXED_FOCUS_MOVING, so setExposureRegion does not restart preview until
     * startPreviewFrames or restartPreviewFrames runs.
     */
    @Override
    public void requestPreviewFixedFocus(final float focusDistance_cm) {
        Runnable runnableOperation = new Runnable() {
            @Override
            public void run() {
                Log.d(LOGTAG, "requestPreviewFixedFocus: " + focusDistance_cm);
                float useFocusDistance_cm = Math.max(focusDistance_cm, getMinimumFocusDistance());
                try {
                    if (mState == CameraSequenceState.STATE_PREVIEW) {
                        mCaptureSession.stopRepeating();
                    }

                    mState = CameraSequenceState.STATE_FIXED_FOCUS_MOVING;
                    mCaptureSession.capture(getFixedFocusPreviewRequest(useFocusDistance_cm), fixedFocusCallback, mBackgroundHandler);
                    List<CaptureRequest> captures = new ArrayList<>();
                    final int numPreviewBurst = 10;
                    for(int i=0; i<numPreviewBurst; ++i) {
                        captures.add(getFixedFocusPreviewRequestScreenOnly(useFocusDistance_cm));
                    }
                    // With a null callback, no results for the burst are observed, and its frames
                    // carry no YUV target, so nothing from them reaches the preview queue.
                    mCaptureSession.captureBurst(captures, null, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait(runnableOperation, mainHandler);
    }

    /**
     * False below API 24 or when no camera was selected; otherwise the same test the camera
     * selection used.
     */
    @Override
    public boolean getManualFocusCapable() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        if(mCameraId == null) return false;
        return canManualFocus(mCharacteristics);
    }

    /**
     * True unless SupportDefinition forces manual focus.
     */
    @Override
    public boolean getAutoFocusReliable() {
        return !SupportDefinition.forceManualFocus();
    }

    /**
     * Requires that SupportDefinition does not flag focus distance as unreliable, API 24 or later,
     * manual focus, and a focus distance calibration other than UNCALIBRATED. It re-runs
     * getBestCameraId rather than reading mCharacteristics, and any CameraAccessException yields
     * false.
     */
    @Override
    public boolean getDistanceFromFocusCapable() {
        if(SupportDefinition.unreliableFocusDistanceCapable()) return false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        if (getManualFocusCapable() == false) return false;

        try {
            String camera_id = getBestCameraId(mCameraManager);
            if (camera_id == null) return false;
            CameraCharacteristics chars = mCameraManager.getCameraCharacteristics(camera_id);
            int focus_calibration = chars.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
            return (focus_calibration != CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean getDistanceFromFocusAccurate() {
        return false;
    }

    /**
     * Also requires the closest focus, converted to cm, to be within MAX_FOCUS_DISTANCE_CM; for
     * example, 6 diopters is 16.7 cm and passes.
     */
    private static boolean isMinimumFocusDistanceSupported(CameraCharacteristics chars) {
        //Lens info minimum focus distance of 0 means the focus is fixed, a focus sweep will fail
        Float min_focus_distance_diopters = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        boolean min_focus_supported = min_focus_distance_diopters != null && min_focus_distance_diopters > 0 &&
                diopters_to_distance_cm(min_focus_distance_diopters) <= MAX_FOCUS_DISTANCE_CM;
        Log.d(LOGTAG, "minimumFocusSupported: " + min_focus_supported);
        return min_focus_supported;
    }

    /**
     * Returns the closest focus distance in cm: -1 when the lens does not qualify, 11 when
     * SupportDefinition asks for an override, otherwise the converted value, so 10 diopters gives
     * 10 cm. startPreviewFrames and the fixed-focus calls use it as a floor.
     */
    @Override
    public float getMinimumFocusDistance() {
        if(!isMinimumFocusDistanceSupported(mCharacteristics)) {
            Log.d(LOGTAG, "Min focus distance not supported, set to -1.0");
            return -1.0f;
        }

        if (SupportDefinition.override_min_focus_distance()) {
            Log.d(LOGTAG, "Override min focus distance");
            return 11.0f;
        }
        float min_focus_distance_diopters = mCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        float min_focus_distance_cm = diopters_to_distance_cm(min_focus_distance_diopters);
        Log.d(LOGTAG, "Min focus distance: " + min_focus_distance_cm + " cm (" + min_focus_distance_cm + " dpt)");
        return min_focus_distance_cm;

    }


    /**
     * Preview Frames which must be tagged.
     */
    enum CapturePurpose {
        GeneralPreview,
        FocusPreview_failed,
        FocusPreview_success,
        /**
         * Set by stopPreviewFrames for frames of the paused request;
         * previewImageProcessingCallback takes no action for it.
         */
        Discard,
    }

    /**
     * Called by the preview queue with metadata it discards, together with its tag. A discarded
     * FocusPreview_success frame is requested again through fixedFocusCallback, so that sweep step
     * is captured again; other tags are dropped.
     */
    ImageTaggingQueue.ImageMetadataDisposalCallback<CapturePurpose> previewMetadataDisposalCallback = new ImageTaggingQueue.ImageMetadataDisposalCallback<CapturePurpose>() {
        @Override
        public void dispose(CaptureResult result, CaptureRequest request, CapturePurpose tag) {
            Log.w(LOGTAG, "Discarding metadata");
            switch (tag) {
                case FocusPreview_success:
                    try {
                        mCaptureSession.capture(request, fixedFocusCallback, mBackgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                case GeneralPreview:
                default:
                    break;
            }
        }
    };

    /**
     * Full frame captures which must be tagged.
     */
    enum StillCapturePurpose {
        StillCaptureFixedFocus,
        StillCaptureAutoFocus,
    }

    /**
     * For discarded still metadata the whole sequence is repeated: fixed-focus stills at the
     * distance read back from the request, auto-focus stills through a new pre-capture.
     */
    ImageTaggingQueue.ImageMetadataDisposalCallback<StillCapturePurpose> stillMetadataDisposalCallback = new ImageTaggingQueue.ImageMetadataDisposalCallback<StillCapturePurpose>() {
        @Override
        public void dispose(CaptureResult result, CaptureRequest request, StillCapturePurpose tag) {
            Log.w(LOGTAG, "Discarding metadata, re-requesting");

            switch (tag) {
                case StillCaptureFixedFocus: {
                    takePictureFixedFocus(diopters_to_distance_cm(request.get(CaptureRequest.LENS_FOCUS_DISTANCE)));
                    break;
                }
                case StillCaptureAutoFocus: {
                    begin_pre_catpure();
                }
                default:
                    break;
            }
        }
    };

    /**
     * Copies the JPEG's single plane, from the buffer's position to its limit, into a new array
     * and passes it on with the focus distance in cm. A missing or zero diopter value (zero means
     * infinity focus) is sent as -1 instead of being converted. Exceptions from the receiver are
     * only logged, and preview restarts either way.
     */
    private final ImageTaggingQueue.TaggedImageProcessingCallback<StillCapturePurpose> stillImageProcessingCallback = new ImageTaggingQueue.TaggedImageProcessingCallback<StillCapturePurpose>() {
        @Override
        public void process(Image image, CaptureResult result, CaptureRequest request, StillCapturePurpose tag) {
            Log.d(LOGTAG, "still image available for processing");

            ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
            byte[] image_data = new byte[byteBuffer.remaining()];
            byteBuffer.get(image_data);

            Float focusDistance_diopters = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
            float focusDistance_cm = -1;
            if (focusDistance_diopters != null && focusDistance_diopters > 0){
                focusDistance_cm = diopters_to_distance_cm(focusDistance_diopters);
            }
            Log.d(LOGTAG, "stillImageProcessingCallback: Full frame focus distance: " + focusDistance_cm + "(" + focusDistance_diopters + " diop)");

            try {
                FourFCameraIntegrationWrapper.sendFullFrame(image_data, focusDistance_cm);
            } catch (Exception e) {
                Log.e(LOGTAG, "Failed to submit manual focus full frame", e);
            }

            //Restart preview after full capture frame
            restartPreviewFrames();
        }
    };

    /**
     * Copies all planes before the switch, so a copy is made for every tag. General frames go to
     * processCamera2PreviewFrame with distance -1, and successful sweep frames go to
     * processCamera2FocusSweepFrame. Failed sweep frames are only logged, and Discard frames match
     * no case.
     */
    private final ImageTaggingQueue.TaggedImageProcessingCallback<CapturePurpose> previewImageProcessingCallback = new ImageTaggingQueue.TaggedImageProcessingCallback<CapturePurpose>() {
        @Override
        public void process(Image image, CaptureResult result, CaptureRequest request, CapturePurpose tag) {
            ImagePlane[] image_planes = getImagePlanesFromPlanes(image.getPlanes());
            switch (tag) {
                case GeneralPreview:
                    try {
                        FourFCameraIntegrationWrapper.processCamera2PreviewFrame(image_planes, -1.0f);
                    } catch (Exception e) {
                        Log.e(LOGTAG, "Failed to process camera preview frame", e);
                    }
                    break;
                case FocusPreview_success:
                    // The distance comes from the result, where the lens was reported to be, not
                    // from the request.
                    float focusDistance_cm = diopters_to_distance_cm(result.get(CaptureResult.LENS_FOCUS_DISTANCE));
                    try {
                        FourFCameraIntegrationWrapper.processCamera2FocusSweepFrame(image_planes, focusDistance_cm);
                    } catch (Exception e) {
                        Log.w(LOGTAG, "Failed to process camera focus sweep frame", e);
                    }
                    Log.d(LOGTAG, "FocusPreview_success: " + focusDistance_cm);
                    break;
                case FocusPreview_failed:
                    float actualFocusDistanceCm = diopters_to_distance_cm(result.get(CaptureResult.LENS_FOCUS_DISTANCE));
                    Log.d(LOGTAG, "FocusPreview_failed: " + actualFocusDistanceCm);

            }
        }
    };

    /**
     * Must be called before openCamera and setPreviewResolution, which read this reference.
     */
    @Override
    public void setPreviewHolder(AspectRatioSafeFrameLayout previewFrameLayout) {
        this.mPreviewHolderRef = new WeakReference<>(previewFrameLayout);
    }

    /**
     * Creates a new HandlerThread at maximum priority on each call and points mBackgroundHandler
     * at its looper; openCamera calls it on every open.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.setPriority(Thread.MAX_PRIORITY);
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * Asks the thread to finish its queued messages and exit, waits for it, then clears both
     * fields; if the wait is interrupted, the fields stay set.
     */
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static field that each getImagePlaneFromPlane call replaces with a freshly allocated array,
     * so the array handed to an ImagePlane is not overwritten by later calls.
     */
    private static byte[] PLANE_BYTES = null;

    /**
     * Converts each camera plane, in order, into an ImagePlane holding a copy of its bytes and its
     * strides; for YUV_420_888 that is three planes.
     */
    public static ImagePlane[] getImagePlanesFromPlanes(Image.Plane[] planes) {
        ImagePlane[] returnPlanes = new ImagePlane[planes.length];

        for (int i=0; i<planes.length; i++) {
            returnPlanes[i] = getImagePlaneFromPlane(planes[i]);
        }
        return returnPlanes;
    }

    /**
     * Copies from the buffer's position to its limit, which advances the position, and keeps the
     * pixel and row strides so callers can walk the data without the Image. On
     * BufferUnderflowException the copy is retried with a new array sized from the bytes then
     * remaining.
     */
    public static ImagePlane getImagePlaneFromPlane(Image.Plane plane) {
        ByteBuffer buffer = plane.getBuffer();
        try {
            PLANE_BYTES = new byte[buffer.remaining()];
            buffer.get(PLANE_BYTES);
        } catch (BufferUnderflowException e) {
            PLANE_BYTES = new byte[buffer.remaining()];
            buffer.get(PLANE_BYTES);
        }
        return new ImagePlane(PLANE_BYTES, plane.getPixelStride(), plane.getRowStride());
    }

    /**
     * The lens distances camera2 reports are in diopters (1/m), and 100 / diopters gives cm, so 5
     * diopters is 20 cm. The same formula converts cm back to diopters, and 0 diopters, infinity
     * focus, gives positive infinity in float arithmetic.
     */
    private static float diopters_to_distance_cm(float diopters) {
        return 100.0f / diopters;
    }
    private static float distance_cm_to_diopters(float distance_cm) {
        return 100.0f / distance_cm;
    }
}
