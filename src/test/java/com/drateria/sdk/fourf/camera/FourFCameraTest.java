/*
 * Tests the camera back-ends that SupportDefinition.selectCamera returns: FourFCamera1 on the old
 * Camera API and FourFCamera2 on camera2, both against Robolectric's camera shadows. Each camera
 * method is called from a separate thread standing in for the engine. Meanwhile the test thread
 * idles the main looper so that work the camera posts there can run; fromEngine and openCamera2
 * handle that split. What the camera reports to the engine is read from FourFEngine log lines, and
 * private fields are read by reflection. Two shadow subclasses change device behaviour: one routes
 * handler-less session callbacks to the caller's looper, and the other turns every successful open
 * into an in-use error.
 */
package com.drateria.sdk.fourf.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import com.drateria.sdk.fourf.SupportDefinition;
import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

/** The camera back-ends on Robolectric's camera shadows, called from an engine thread. */
@RunWith(RobolectricTestRunner.class)
public class FourFCameraTest {

    /** As on a device, a capture session asked for without a handler reports on the caller's looper. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class CallerLooperCameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            // A null handler is replaced by one on Looper.myLooper(), so the session callbacks run
            // on the thread that asked for the session.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    private Activity activity;
    /**
     * The view group the camera adds its preview view to; openCamera2 waits for that child to
     * appear.
     */
    private AspectRatioSafeFrameLayout holder;

    @Before
    public void setUp() {
        ShadowLog.clear();
        // A plain Activity is enough to serve as the camera's context and to host the holder.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        holder = new AspectRatioSafeFrameLayout(activity);
        activity.setContentView(holder);
    }

    /** A camera that another app holds: the device reports an error instead of opening. */
    @Implements(CameraManager.class)
    public static class CameraInUse extends ShadowCameraManager {
        /**
         * Wraps the caller's callback. When the device opens, the caller gets onError with
         * ERROR_CAMERA_IN_USE instead of onOpened, and the inner disconnect and error events are
         * dropped.
         */
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String id, CameraDevice.StateCallback callback, Executor executor, int uid, int oomScoreOffset) {
            return super.openCameraDeviceUserAsync(id, new CameraDevice.StateCallback() {
                public void onOpened(CameraDevice device) {
                    callback.onError(device, ERROR_CAMERA_IN_USE);
                }

                public void onDisconnected(CameraDevice device) {
                }

                public void onError(CameraDevice device, int error) {
                }
            }, executor, uid, oomScoreOffset);
        }
    }

    /** The engine calls from its own thread; the main thread runs what the camera posts to it. */
    private void fromEngine(Runnable call) throws InterruptedException {
        Thread t = new Thread(call);
        t.start();
        // Gives the call five seconds. Between 5 ms join slices the main looper is idled, so a
        // call that waits on main-thread work can still finish.
        long until = System.currentTimeMillis() + 5000;
        while (t.isAlive() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            t.join(5);
        }
        // Fails the test if the call is still blocked when the deadline passes.
        assertFalse("the call returns", t.isAlive());
        // A last idle runs anything the call posted just before it returned.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** openCamera from the engine, with the system making the preview's surface available. */
    private void openCamera2(IFourFCamera cam) throws InterruptedException {
        cam.setPreviewHolder(holder);
        // openCamera is expected to return only after the surface is available, so it runs off the
        // test thread, which must stay free to fire the surface callback.
        Thread engine = new Thread(cam::openCamera);
        engine.start();
        // Idles until the camera's posted addView has run. There is no time limit, so a camera
        // that never adds a preview hangs the test here.
        while (holder.getChildCount() == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Camera2PreviewView preview = (Camera2PreviewView) holder.getChildAt(0);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280); // the system
        engine.join(5000);
        assertFalse(engine.isAlive());
    }

    private List<String> engineLog() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FourFEngine")) {
            out.add(item.msg);
        }
        return out;
    }

    /**
     * Orientation 90 is the sensor mounting that the Camera1 rotation asserts expect back.
     */
    private static void addCamera1(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Every camera gets the same 4000 by 3000 sensor of 6.4 by 4.8 mm mounted at 90 degrees, one
     * YUV preview size, one still size, focus modes off and auto, and one metering region each for
     * exposure and focus. Only the facing, focal length, minimum focus distance in diopters and
     * capabilities differ.
     */
    private static CameraCharacteristics camera2(int facing, float focalLengthMm, float minFocusDiopters, int... capabilities) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        // An empty capabilities array means the camera lists no capabilities, so it is not
        // monochrome.
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, capabilities);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(0x21 /* JPEG as the HAL stores it */, new Size(4000, 3000)).build());
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_OFF, CameraCharacteristics.CONTROL_AF_MODE_AUTO});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocusDiopters);
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focalLengthMm});
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4000, 3000));
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        return c;
    }

    @Test
    public void camera1OpensHandsPreviewFramesAndAPictureToTheEngineAndCloses() throws Exception {
        addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // A single back-facing camera is enough for the device to count as supported.
        assertTrue(SupportDefinition.queryDeviceSupported());
        IFourFCamera cam = SupportDefinition.selectCamera(activity);
        assertTrue(cam instanceof FourFCamera1);
        cam.setPreviewHolder(holder);

        fromEngine(cam::openCamera);
        // Reads the private Camera to inspect the parameters the back-end set on it.
        Camera camera = ReflectionHelpers.getField(cam, "mCamera");
        ShadowCamera shadow = shadowOf(camera);
        // At the default display rotation, the rotation follows the 90-degree sensor set by
        // addCamera1.
        assertEquals(90, cam.getRotation());
        assertEquals(90, shadow.getDisplayOrientation());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());

        fromEngine(() -> cam.setPreviewResolution(640, 480));
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        // A 4:2:0 frame takes 1.5 bytes per pixel: 640 x 480 x 3 / 2 = 460800 bytes. The back-end
        // is expected to add a callback buffer of exactly that size.
        int frameBytes = 640 * 480 * 3 / 2;
        assertEquals(frameBytes, shadow.getAddedCallbackBuffers().get(0).length);

        fromEngine(cam::completeInit);
        Camera1PreviewView preview = (Camera1PreviewView) holder.getChildAt(0);
        preview.surfaceCreated(preview.getHolder()); // the system creates the surface
        assertTrue(shadow.isPreviewing());
        shadow.invokePreviewCallback(new byte[frameBytes]);
        // A single preview frame reaches the engine as one processPreviewFrame call that carries
        // its size.
        assertEquals(List.of("processPreviewFrame " + frameBytes + " bytes"), engineLog());

        fromEngine(cam::stopPreviewFrames);
        // Stopping frames turns the torch off, and starting them again turns it back on.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        fromEngine(cam::startPreviewFrames);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        fromEngine(cam::takePicture);
        // takePicture switches from continuous-video focus to auto focus before shooting.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        shadow.invokeAutoFocusCallback(false, camera); // not focused: tried again 300 ms later
        // After the failed focus, no request is pending until 300 ms pass on the main looper.
        assertFalse(shadow.hasRequestedAutoFocus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadow.hasRequestedAutoFocus());
        shadow.invokeAutoFocusCallback(true, camera);
        // Once focus succeeds, the full frame goes to the engine as its second and last log entry.
        assertEquals("sendFullFrame 0 bytes at -1.0 cm", engineLog().get(1));
        assertEquals(2, engineLog().size());

        fromEngine(cam::closeCamera);
        // closeCamera releases the old-API camera.
        assertTrue(shadow.isReleased());
    }

    @Test
    public void camera1ErrorsReachTheEngineOrTheCaller() throws Exception {
        addCamera1(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // With only a front camera, the device is unsupported and selectCamera throws
        // FourFCameraException with the rear-camera message.
        assertFalse(SupportDefinition.queryDeviceSupported());
        try {
            SupportDefinition.selectCamera(activity);
            fail();
        } catch (FourFCameraException e) {
            assertEquals("No rear facing camera found", e.getMessage());
        }

        // A back camera at id 1 lets selection succeed even though the front camera stays at id 0.
        addCamera1(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        IFourFCamera cam = SupportDefinition.selectCamera(activity);
        fromEngine(cam::takePicture); // never opened
        // With no open camera, takePicture reports one fatalError to the engine rather than
        // throwing to its caller.
        assertEquals(List.of("fatalError"), engineLog());
    }

    @Test
    @Config(shadows = CallerLooperCameraDevice.class)
    public void camera2IsChosenForManualFocusNearest65DegreesAndOpensAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted so the device can open, unlike in the no-permission test.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // 4 mm gives about 77 degrees, 5 mm about 65; a monochrome, a front and a far-focus camera never qualify
        shadowOf(manager).addCamera("0", camera2(CameraCharacteristics.LENS_FACING_BACK, 4f, 10f));
        shadowOf(manager).addCamera("1", camera2(CameraCharacteristics.LENS_FACING_BACK, 5f, 10f));
        shadowOf(manager).addCamera("2", camera2(CameraCharacteristics.LENS_FACING_BACK, 5f, 10f, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME));
        shadowOf(manager).addCamera("3", camera2(CameraCharacteristics.LENS_FACING_FRONT, 5f, 10f));
        shadowOf(manager).addCamera("4", camera2(CameraCharacteristics.LENS_FACING_BACK, 5f, 4f));

        IFourFCamera cam = SupportDefinition.selectCamera(app);
        assertTrue(cam instanceof FourFCamera2);
        // Id 1 is chosen: back-facing, not monochrome, focusing as near as 10 diopters, and with
        // the field of view closest to 65 degrees.
        assertEquals("1", ReflectionHelpers.getField(cam, "mCameraId"));
        // The minimum focus distance is returned as the characteristic's 10 diopters, unchanged.
        assertEquals(10f, cam.getMinimumFocusDistance(), 0.001f);
        // Sizes come back as width, height pairs: the single YUV size gives {1280, 720}, and the
        // JPEG list starts with 4000.
        assertArrayEquals(new int[]{1280, 720}, cam.getPreviewResolutionList());
        assertEquals(4000, cam.getFullResolutionList()[0]);

        openCamera2(cam);
        // The device opens asynchronously, so this polls for up to about five seconds (500 x 10
        // ms) until mCameraDevice is set.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(cam, "mCameraDevice") == null; i++) {
            Thread.sleep(10);
        }
        assertTrue(ReflectionHelpers.getField(cam, "mCameraDevice") != null);

        fromEngine(() -> cam.setPreviewResolution(1280, 720));
        // The holder's target aspect is the preview's height over its width: 720 / 1280 = 0.5625.
        assertEquals(720.0 / 1280, (double) ReflectionHelpers.getField(holder, "mTargetAspect"), 0.0001);
        fromEngine(() -> cam.setFullResolution(4000, 3000));
        assertEquals(63.0f, cam.getFov(), 0.1f); // the 5 mm lens over the 16:9 crop of the 6.4 mm sensor
        fromEngine(cam::completeInit);
        // completeInit must leave a capture session in place.
        assertTrue(ReflectionHelpers.getField(cam, "mCaptureSession") != null);
        fromEngine(cam::startPreviewFrames);
        // The arguments are left, top, width and height as fractions of the 4000 by 3000 active
        // array.
        fromEngine(() -> cam.setExposureRegion(0.25f, 0.5f, 0.5f, 0.25f));
        MeteringRectangle region = ((MeteringRectangle[]) ReflectionHelpers.getField(cam, "meteringRegions"))[0];
        // Each value is one below its product: 0.25 x 4000 = 1000 gives left 999, 0.5 x 3000 =
        // 1500 gives top 1499, 0.5 x 4000 = 2000 gives width 1999, and 0.25 x 3000 = 750 gives
        // height 749.
        assertEquals(new Rect(999, 1499, 999 + 1999, 1499 + 749), region.getRect());

        fromEngine(cam::closeCamera);
        // Closing clears mCameraDevice, and the empty engine log shows that the whole run from
        // open to close reported no error.
        assertEquals(null, ReflectionHelpers.getField(cam, "mCameraDevice"));
        assertEquals(List.of(), engineLog());

        // reverse landscape on the 90 degree sensor: the frames come unturned, stills turned by 270
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(0, cam.getRotation());
        assertEquals(270, (int) ReflectionHelpers.getField(cam, "jpegCameraRotation"));
    }

    @Test
    public void camera2OpenWithoutThePermissionGivesTheLockBackAndInitEndsInAFatalError() throws Exception {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", camera2(CameraCharacteristics.LENS_FACING_BACK, 5f, 10f));
        IFourFCamera cam = SupportDefinition.selectCamera(activity);
        // openCamera2 still completes when the open fails for lack of the CAMERA permission.
        openCamera2(cam);
        // The open-close lock has its single permit back, so a later open or close does not block
        // on it.
        assertEquals(1, ((Semaphore) ReflectionHelpers.getField(cam, "mCameraOpenCloseLock")).availablePermits());

        fromEngine(() -> cam.setPreviewResolution(1280, 720));
        fromEngine(() -> cam.setFullResolution(4000, 3000));
        fromEngine(cam::completeInit);
        // Without an open device, completeInit ends with fatalError as the last engine entry.
        assertEquals("fatalError", engineLog().get(engineLog().size() - 1));
        // Close still has to return within fromEngine's five seconds after the failure.
        fromEngine(cam::closeCamera);
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void camera2InUseElsewhereGivesTheLockBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", camera2(CameraCharacteristics.LENS_FACING_BACK, 5f, 10f));
        IFourFCamera cam = SupportDefinition.selectCamera(activity);
        // Under CameraInUse the device opens, and the caller is then told it is in use.
        openCamera2(cam);
        // The error arrives asynchronously, so this polls for up to about five seconds until the
        // first engine entry appears.
        for (int i = 0; i < 500 && engineLog().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The in-use error reaches the engine as exactly one fatalError.
        assertEquals(List.of("fatalError"), engineLog());
        // As on the permission failure, the lock's single permit is released.
        assertEquals(1, ((Semaphore) ReflectionHelpers.getField(cam, "mCameraOpenCloseLock")).availablePermits());
        fromEngine(cam::closeCamera);
    }
}
