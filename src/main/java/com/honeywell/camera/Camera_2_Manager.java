package com.honeywell.camera;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.honeywell.barcode.CaptureRequestBuilderListener;
import com.honeywell.barcode.CapturedImage;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.misc.HSMMetrics;
import com.honeywell.plugins.PluginManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class that offers access to a specific implementation of the camera.
 * This class maintains a single instance.
 */
public class Camera_2_Manager {
    public static final String CAMERA_2_MANAGER_THREAD = Camera_2_Manager.class.getName();
    public static final int FORMAT = ImageFormat.YUV_420_888;

    // Default image reader resolution, used when no better size is known
    private static final int DEFAULT_WIDTH = 480;
    private static final int DEFAULT_HEIGHT = 640;

    //Watchdog timeout for camera2 stall
    private static final long WATCHDOG_TIMEOUT_MS = 2000;

    public CaptureRequestBuilderListener CaptureRequestBuilderListener;
    public Camera.PictureCallback pictureCallback;
    /**
     * Static and shared by every caller of GetMatrix(). It stays null until configureTransform has
     * run past its null checks at least once.
     */
    private static Matrix cameraMatrix;

    private Integer sensorOrientation;
    private static Size previewSize;

    private static Camera_2_Manager instance;

    // Optional decoder used alongside or instead of the built-in one
    private CustomDecoder customDecoder;

    // Background thread variables
    private volatile Handler backgroundHandler;
    private volatile HandlerThread backgroundThread;

    private String currentCamera;

    // Texture view size and the size of the last cropped decode image
    public int TextureWidth;
    public int TexttureHeight;
    private int croppedWidth;
    private int croppedHeight;
    private Size imageReaderResolution;

    /** Should decode operate in same thread with the camera or in UI thread */
    private static boolean shouldDecodeOnUIThread = true;

    private TextureView preview;
    private int templateType;
    private CaptureRequest.Builder captureRequestBuilder;
    private ImageReader decoderImageReader;
    private final List<ImageReader> replacedImageReaders = new ArrayList<>();
    private CameraCaptureSession cameraCaptureSession;
    private Surface previewSurface;
    private CameraDevice cameraDevice;

    final Context appContext;

    private final CapturedImage lastImage = new CapturedImage();
    private final CapturedImage lastDecodedImage = new CapturedImage();

    final ThreadPoolExecutor executor;

    //We use this executor so that watchdog restarts of the camera run off the callback thread
    private final ExecutorService watchdogExecutor = Executors.newSingleThreadExecutor();
    CameraWatchdog cameraWatchdog;

    /*********************************************************************************/
    /****************************     Camera properties     **************************/
        private final Set<String> frontCameras = new HashSet<>();
        private final Set<String> backCameras = new HashSet<>();
        private final Semaphore cameraOpenCloseLock = new Semaphore(1);
        private final AtomicBoolean openLockHeld = new AtomicBoolean(false);
        private final boolean ARPluginRegistered = false;
        public boolean isFrontCameraUsed = false;
        public boolean isAutoFocusSupported = false;
        private final boolean fullResolutionMode = false;
        private double zoomRatio = 1.0;
        private Boolean isFlashEnabled = false;
        private final Boolean isAFEnabled = true;
        private Boolean isFocused = false;
        private boolean switchCameraRequested = false;
        private boolean changeResolutionRequested = false;
        private volatile boolean isCameraOpen = false;
        private volatile boolean openRequested = false;
        private boolean autoFocusWhileNotDecoding = false;
        private int iDecAttempt = 1;
        private int decodeAttemptsPerAFCycle = 0;
        private static final int DECODES_PER_AF = 8;

        private int rearFacingCameraIndex = -1;
        private int frontFacingCameraIndex = -1;
        private Boolean useFrontFacingCamera = false;
        private String selectedCameraType = null;
        private boolean previewStopped = false;

        /*********************************************************************************/
        /****************************     Camera2 variables     **************************/
        private final CameraManager cameraManager;

    /********************************************************************************/
    /********************************Constructors************************************/
    /********************************************************************************/
    private Camera_2_Manager(Context context) {
        appContext = context;
        HSMLog.trace();

        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        // Create an executor with the minimum required features
        executor = new ThreadPoolExecutor(3, 5, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
        // The queue is a SynchronousQueue, so nothing waits in a queue. A decode task runs only if
        // one of at most 5 threads is free or can be created, and any other task is dropped by
        // RejectedTaskHandler. decode() is synchronized, so busy threads are mostly waiting their
        // turn; with 5 frames pending, the next frame is skipped.
        executor.setRejectedExecutionHandler(new RejectedTaskHandler());

        getBackAndFrontCamerasIds();
        setCamera();

        //Create CameraWatchdog to restart the camera when frames stop arriving
        cameraWatchdog = new CameraWatchdog(WATCHDOG_TIMEOUT_MS, stallDurationMs -> {
            // Each stall report adds one to the streak, and the streak picks the restart delay. A
            // frame arriving after a restart clears it in onImageAvailable, and so does an
            // explicit closeCamera().
            int failures = watchdogConsecutiveFailures.incrementAndGet();
            long delay = watchdogBackoffDelay(failures);
            Map<String, String> props = new HashMap<>();
            props.put("consecutive_failures", String.valueOf(failures));
            props.put("reset_delay_ms", String.valueOf(delay));
            props.put("stall_duration_ms", String.valueOf(stallDurationMs));
            props.put("timeout_ms", String.valueOf(WATCHDOG_TIMEOUT_MS));
            HSMMetrics.trackEvent("hsm_camera_watchdog_deadlock", props);
            // Checks for exactly 4, so the ceiling event fires once per streak. That is where the
            // backoff delay stops growing at 8000 ms.
            if (failures == 4) {
                Map<String, String> ceilingProps = new HashMap<>();
                ceilingProps.put("consecutive_failures", String.valueOf(failures));
                HSMMetrics.trackEvent("hsm_camera_watchdog_ceiling_reached", ceilingProps);
            }

            // Captured before the close is queued. If closeCamera() is called from outside while
            // the reset is pending, the generation moves on and the restart is dropped.
            int gen = watchdogSessionGeneration.get();
            try {
                // Runs on the single-thread watchdog executor, so a stalled camera callback thread
                // cannot block the close. Once destroyInstance() has shut the executor down, the
                // task is rejected and dropped.
                watchdogExecutor.execute(() -> {
                    // Only one delayed restart may be queued at a time, so a restart from an
                    // earlier stall is cancelled before a new one is scheduled.
                    if (pendingWatchdogOpen != null) {
                        mainLooperHandler.removeCallbacks(pendingWatchdogOpen);
                        pendingWatchdogOpen = null;
                    }
                    // While this flag is set, closeCamera() keeps the streak count, the generation
                    // and any pending restart. Without it, the watchdog's own close would reset
                    // the backoff and cancel itself.
                    watchdogResetInProgress = true;
                    try {
                        closeCamera();
                    } finally {
                        watchdogResetInProgress = false;
                    }
                    // An explicit close happened after the stall was reported, so the camera must
                    // stay closed.
                    if (gen != watchdogSessionGeneration.get()) return;

                    // The reopen runs on the main looper after the backoff delay, not on the
                    // watchdog executor.
                    pendingWatchdogOpen = () -> openCamera();
                    mainLooperHandler.postDelayed(pendingWatchdogOpen, delay);
                });
            } catch (RejectedExecutionException ignored) {
                //Do nothing
            }
        });
    }

    /**
     * Returns null until configureTransform has built a matrix.
     */
    public static Matrix GetMatrix(){
        return cameraMatrix;
    }

    /**
     * Choose a different image reader size for decoding to save some processing power
     * @param choices The list of sizes that the camera supports for the intended output class
     * @return The video size used for decoding operations
     */
    private Size chooseDecodeImageSize(Size[] choices, Size referenceSize) {
        // Sizes above 5,000,000 pixels are skipped to limit decode work. For example, 4000x3000 =
        // 12,000,000 is rejected even when its aspect matches.
        final int MAX_PIXEL_COUNT = 5_000_000;
        List<Size> filteredSizes = new ArrayList<>();
        int refWidth = referenceSize.getWidth();
        int refHeight = referenceSize.getHeight();

        // Filter choices that have the same aspect ratio as reference size and limit n of pixels
        for (Size size : choices) {
            // Aspect match is exact after integer division. For a 1920x1080 reference, 1280x720
            // gives expectedHeight 1080*1280/1920 = 720 and is kept, while 1280x960 is rejected.
            int expectedHeight = (refHeight * size.getWidth()) / refWidth;
            int pixelCount = size.getWidth() * size.getHeight();
            if (size.getHeight() == expectedHeight && pixelCount <= MAX_PIXEL_COUNT) {
                filteredSizes.add(size);
            }
        }

        // If we have filtered choices, return the largest one
        // Otherwise, return the first size in the list
        if (!filteredSizes.isEmpty()) {
            return Collections.max(filteredSizes, new CompareSizesByArea());
        } else {
            // With no size of the same aspect under the cap, the camera's first listed size is
            // used as is. An empty array throws here.
            return choices[0];
        }
    }

    /**
     * Determines the ideal size for the preview
     * @param choices The list of sizes that the camera supports for the intended output class
     * @param width The width of the preview
     * @param height The height of the preview
     * @return The ideal preview size
     */
    private Size chooseOptimalSize(final Size[] choices, final int width, final int height) {
        // Keeps sizes that cover the target on both axes. For a 1080x1920 target, 1080x1920 and
        // 1440x2560 pass, and the smaller one is chosen.
        final List<Size> bigEnough = new ArrayList<>();

        for (final Size option : choices) {
            if ((option.getWidth() >= width) && (option.getHeight() >= height)) {
                bigEnough.add(option);
            }
        }

        // Pick the smallest size that is at least as big as the preview
        if (bigEnough.size() > 0) {
            // The long cast keeps width*height from overflowing before the two areas are compared.
            return Collections.min(
                    bigEnough,
                    (lhs, rhs) -> Long.signum(
                            lhs.getWidth() * (long) lhs.getHeight() - rhs.getWidth() * (long) rhs.getHeight()));
        }
        // If no match was found, just return the first one available
        else {
            // No size is large enough, so the first listed size is used. An empty array throws
            // here.
            return choices[0];
        }
    }

    private Rect computeCropRegion(double usedZoomRatio) {
        CameraCharacteristics characteristics = getCameraCharacteristics();

        float maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        // Clamp zoom ratio to valid size
        if (usedZoomRatio > maxDigitalZoom) {
            // Ratios are only clamped from above. A ratio below 1 yields a region larger than the
            // active array.
            usedZoomRatio = maxDigitalZoom;
        }

        Rect m = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        Rect cropRegion = new Rect();

        // Calculate the new crop region based on the zoom ratio
        final int xCenterSensor = m.width() / 2;
        final int yCenterSensor = m.height() / 2;
        final int xDeltaSensor = (int) (0.5f * m.width() / usedZoomRatio);
        final int yDeltaSensor = (int) (0.5f * m.height() / usedZoomRatio);

        // The region is centred on the active array in sensor coordinates. On a 4000x3000 array at
        // zoom 2, the half sizes are 1000 and 750, giving left 1000, top 750, right 3000, bottom
        // 2250.
        cropRegion.left = xCenterSensor - xDeltaSensor;
        cropRegion.top = yCenterSensor - yDeltaSensor;
        cropRegion.right = xCenterSensor + xDeltaSensor;
        cropRegion.bottom = yCenterSensor + yDeltaSensor;
        return cropRegion;
    }

    private void configureCaptureSession(final int templateType, final TextureView textureView) {

        // When the screen is turned off and turned back on, the SurfaceTexture is already
        // available, and "onSurfaceTextureAvailable" will not be called. In that case, we can open
        // a camera and start creating preview session.
        if (textureView.isAvailable()) {
            setupCaptureSession(templateType, textureView);
        } else {
            // This listener replaces any set earlier on the view, including
            // mSurfaceTextureListener, so after this its destroy and resize callbacks no longer
            // run.
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    setupCaptureSession(templateType, textureView);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                    // No implementation needed for this method in the current context
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // Returning true lets the TextureView release its SurfaceTexture.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                    // No implementation needed for this method in the current context
                }
            });
        }
    }

    /**
     * Scales and rotates the preview so the camera image fills the view.
     */
    private void configureTransform(int viewWidth, int viewHeight) {

        if (preview == null || imageReaderResolution == null || appContext == null) {
            return;
        }

        RectF previewRectF = new RectF(0, 0, viewWidth, viewHeight);

        // Obtain the width and height of the video size.
        final int videoWidth = imageReaderResolution.getWidth();
        final int videoHeight = imageReaderResolution.getHeight();

        int sensorOrientation = this.sensorOrientation != null ? this.sensorOrientation : 0;
        // The sensor's clockwise mounting angle is turned into the opposite rotation. For example,
        // 90 becomes 270 and 0 stays 0.
        int contentOrientation = (360 - sensorOrientation) % 360;
        int textureViewOrientation = getTextureViewRotation();

        // Detect if content and frame have the same orientation
        boolean sameContentOrientation = (contentOrientation - textureViewOrientation) % 180 == 0;

        float contentWidth, contentHeight;

        if (sameContentOrientation) {
            contentWidth = (float) videoWidth;
            contentHeight = (float) videoHeight;
        } else {
            contentWidth = (float) videoHeight;
            contentHeight = (float) videoWidth;
        }

        float previewRatio = previewRectF.width() / previewRectF.height();
        float contentRatio = contentWidth / contentHeight;

        Matrix matrix = new Matrix();
        cameraMatrix = new Matrix();

        // Calculate the necessary scaling factors.
        PointF scales;
        // This scales the axis the content overflows so the image fills the view with no
        // letterbox. The other axis keeps factor 1.
        if (previewRatio < contentRatio) {
            scales = new PointF(previewRectF.height() / previewRectF.width() * videoHeight / videoWidth, 1);
        } else {
            scales = new PointF(1, previewRectF.width() / previewRectF.height() * videoWidth / videoHeight);
        }

        // Compensate the scale for rotated orientations.
        if (textureViewOrientation % 180 != 0) {
            // In 90 or 270 rotation the view's axes are swapped against the buffer, so both
            // factors are scaled by the same aspect term.
            if (previewRatio < contentRatio) {
                scales.x *= contentRatio;
                scales.y *= contentRatio;
            } else {
                float contentRatioInv = contentHeight / contentWidth;
                scales.x *= contentRatioInv;
                scales.y *= contentRatioInv;
            }
        }

        matrix.setScale(scales.x, scales.y, previewRectF.centerX(), previewRectF.centerY());
        // The shared matrix keeps only the scale, with no rotation. croppedImageSize reads it to
        // measure how far the preview overflows the view.
        cameraMatrix.setScale(scales.x, scales.y, previewRectF.centerX(), previewRectF.centerY());

        // Invert rotation.
        if (textureViewOrientation != 0) {
            // The rotation is applied only to the view's matrix, to undo the display rotation.
            matrix.postRotate(-textureViewOrientation, previewRectF.centerX(), previewRectF.centerY());
        }

        preview.setTransform(matrix);
    }

    /**
     * Creates a capture session with the specified camera device and surface.
     * @param captureSurface The surface where the captured images will be displayed.
     */
    private void createCaptureSession(final Surface captureSurface) {

        //If there is no camera device, return
        if (cameraDevice == null) {
            return;
        }

        // Guard against null surfaces before passing to createCaptureSession
        if (captureSurface == null || !captureSurface.isValid()) {
            HSMLog.e("Cannot create capture session: preview surface is null or invalid.");
            return;
        }

        if (decoderImageReader == null || decoderImageReader.getSurface() == null) {
            HSMLog.e("Cannot create capture session: decoderImageReader is null or has no valid surface.");
            return;
        }

        try {
            // Both outputs must be declared when the session is created. A request that targets a
            // surface missing from this list is rejected by the session.
            final List<Surface> surfaces = Arrays.asList(
                    captureSurface,
                    decoderImageReader.getSurface()
            );

            cameraDevice.createCaptureSession(surfaces,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onClosed(@NonNull CameraCaptureSession session) {
                            super.onClosed(session);
                            // Only clears the field when the session closing is the current one,
                            // so a late close of an older session cannot drop a newer session.
                            if(cameraCaptureSession == session){
                                cameraCaptureSession = null;
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            HSMLog.e("Could not configure capture session.");
                            HSMMetrics.trackEvent("hsm_camera2_session_configure_failed", null);
                            cameraCaptureSession = null;
                            if(switchCameraRequested){
                                switchCameraRequested = false;
                            }
                            if(changeResolutionRequested){
                                changeResolutionRequested = false;
                            }
                        }

                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            HSMLog.d("Camera capture session configured");
                            // The camera is already closed
                            if (null == cameraDevice) {
                                return;
                            }

                            // A close was requested meanwhile, so discard this session
                            if (!openRequested) {
                                // The session finished configuring after a close was requested.
                                // Keeping it would restart frames on a camera that should be
                                // closed.
                                try { session.close(); } catch (Exception ignored) {}
                                return;
                            }

                            // When the session is ready, we start displaying the preview.
                            cameraCaptureSession = session;
                            // The listener sees the builder before the first repeating request is
                            // built from it, so settings it makes reach the first frames.
                            if (CaptureRequestBuilderListener != null && captureRequestBuilder != null) {
                                CaptureRequestBuilderListener.OnCaptureRequestBuilderAvailable(captureRequestBuilder);
                            }
                            startPreview();
                            if(switchCameraRequested){
                                switchCameraRequested = false;
                            }
                            if(changeResolutionRequested){
                                changeResolutionRequested = false;
                            }
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            HSMLog.e("CameraAccessException in createCaptureSession()", e);
            HSMMetrics.trackException("hsm_camera2_session_create_failure_access", e);
        } catch (IllegalStateException e) {
            HSMLog.e("IllegalStateException in createCaptureSession()", e);
            HSMMetrics.trackException("hsm_camera2_session_create_failure_illegal_state", e);
        }
    }

    /**
     * Computes the crop size of a frame so that it matches what the preview shows
     */
    final Size croppedImageSize(int imageWidth, int imageHeight){

        int displayRotation = getTextureViewRotation();
        Size newSize;
        int resulHeight = TexttureHeight;
        int resultWidth = TextureWidth;

        // Map the texture rectangle through the preview transform to see how much it was scaled
        RectF rectF = new RectF(0, 0, TextureWidth, TexttureHeight);
        // Requires configureTransform to have run. The mapped rectangle grows by exactly the
        // scale, so its excess over the texture is the part the preview hides.
        Matrix matrix = GetMatrix();
        matrix.mapRect(rectF);
        int rotateTransformWidth;
        int rotateTransformHeight;
        if (displayRotation != 0 && displayRotation != 180) {
            rotateTransformWidth = (int) rectF.height();
            rotateTransformHeight = (int) rectF.width();
        } else {
            rotateTransformWidth = (int) rectF.width();
            rotateTransformHeight = (int) rectF.height();
        }

        // For example, a 1080x1920 texture scaled by 1.2 on y maps to 1080x2304 at rotation 0, so
        // diffX is 0 and diffY is 384.
        int diffX = Math.abs(rotateTransformWidth - TextureWidth);
        int diffY = Math.abs(rotateTransformHeight - TexttureHeight);

        if(displayRotation == 0 || displayRotation == 180)
        {
            if(sensorOrientation == 90 || sensorOrientation == 270){
                // The sensor is turned against the display, so the view's overflow on one axis is
                // taken from the image's other axis. With the numbers above and a 1280x720 image,
                // the result is 896x720.
                resulHeight = Math.abs(imageHeight - diffX);
                resultWidth = Math.abs(imageWidth - diffY);
            } else {
                resulHeight = Math.abs(imageHeight - diffY);
                resultWidth = Math.abs(imageWidth - diffX);
            }
        }
        else if (displayRotation == 90 || displayRotation == 270){

            if(sensorOrientation != 90 && sensorOrientation != 270){
                resulHeight = Math.abs(imageHeight - diffX);
                resultWidth = Math.abs(imageWidth - diffY);
            } else {
                resulHeight = Math.abs(imageHeight - diffY);
                resultWidth = Math.abs(imageWidth - diffX);
            }
        }
        else
        {
            // Display rotation is invalid
            HSMLog.e("Display rotation is invalid: " + displayRotation);
        }

        newSize = new Size(resultWidth, resulHeight);
        return newSize;
    }

    /**
     * Synchronized, so only one frame is decoded at a time, and lastImage and lastDecodedImage are
     * never written by two frames at once.
     */
    final synchronized void decode(byte[] img, int width, int height, int lineDelta){

        try {
            HSMDecodeResult[] result;
            HSMDecodeResult[] hsmResultArray;
            setLastImage(img, width, height, lineDelta);

            if (customDecoder != null) {

                if (!customDecoder.isExclusiveDecoder()) {
                    result = customDecoder.customDecode(img, width, height);
                    // When the custom decoder is not exclusive, both decoders see every frame.
                    // Their results are concatenated with the custom decoder's first, and a null
                    // from either side is skipped.
                    hsmResultArray = DecodeManager.getInstance(appContext).decode(img, width, height);
                    if (result == null) {
                        result = hsmResultArray;
                    } else if (hsmResultArray != null) {
                        HSMDecodeResult[] combinedResults = new HSMDecodeResult[result.length + hsmResultArray.length];
                        System.arraycopy(result, 0, combinedResults, 0, result.length);
                        System.arraycopy(hsmResultArray, 0, combinedResults, result.length, hsmResultArray.length);
                        result = combinedResults;
                    }
                } else {
                    result = customDecoder.customDecode(img, width, height);
                }
            } else {
                result = DecodeManager.getInstance(appContext).decode(img, width, height);
            }

            // A null result from either decoder ends up as a thrown exception here, caught and
            // logged below. Neither plugin callback runs for that frame.
            if(result.length > 0){
                setLastDecodedImage(img, width, height, lineDelta);
                PluginManager.onDecode(result);
                focusIfRequired(true);
            } else{
                PluginManager.onDecodeFailed();
                focusIfRequired(false);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /*************************************************************************************/
    /**********************************Public methods*************************************/
    /*************************************************************************************/

    public static void destroyInstance(){
        HSMLog.trace();
        var camera2Manager = Camera_2_Manager.instance;

        if(camera2Manager != null){
            // Closes the camera before shutting down the watchdog executor. After the shutdown, a
            // pending watchdog task can no longer be queued.
            camera2Manager.closeCamera();
            Camera_2_Manager.instance.watchdogExecutor.shutdown();
            camera2Manager.executor.shutdown();
            Camera_2_Manager.instance = null;
        }
    }

    /**
     * Determine camera type based on lens facing, focus distance and capabilities
     */
    private CameraTypes determineCameraType(CameraCharacteristics characteristics) {

        // Front camera detection
        if (isFrontCamera(characteristics)) {
            // Checks run in order and the first match wins. Below 1.0 diopter a lens counts as
            // ultra wide before any multi-camera check runs.
            return CameraTypes.FRONT_CAMERA;
        }

        // Rear camera detection
        else if (isRearCamera(characteristics)) {

            // Telephoto detection
            if (isTelephotoLens(characteristics)) {
                return CameraTypes.REAR_CAMERA;
            }

            // Ultra wide detection
            else if (isUltraWideLens(characteristics)) {
                return CameraTypes.REAR_ULTRA_WIDE_CAMERA;

            } else if (isDualCamera(characteristics)) {
                return CameraTypes.REAR_DUAL_CAMERA;

            } else if (isDualWideCamera(characteristics)) {
                return CameraTypes.REAR_DUAL_WIDE_CAMERA;
            }

            else if (isTripleCamera(characteristics)) {
                return CameraTypes.REAR_TRIPLE_CAMERA;
            }

            else if (isWideAngleLens(characteristics)) {
                return CameraTypes.REAR_WIDE_ANGLE_CAMERA;

            }
        }

        // Unknown camera type
        return null;
    }


    /**
     * Helper method to detect front-facing camera
     */
    private static boolean isFrontCamera(CameraCharacteristics characteristics) {
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    /**
     * Helper method to detect rear-facing camera
     */
    private static boolean isRearCamera(CameraCharacteristics characteristics) {
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
    }

    /**
     * Helper method to detect telephoto lens
     */
    private static boolean isTelephotoLens(CameraCharacteristics characteristics) {
        Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // Focus distance is in diopters, so more than 2.0 means the lens can focus closer than 0.5
        // m. A camera with no reported value matches none of these lens checks.
        return minFocusDistance != null && minFocusDistance > 2.0f;
    }

    /**
     * Helper method to detect wide angle lens
     */
    private static boolean isWideAngleLens(CameraCharacteristics characteristics) {
        Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        return minFocusDistance != null && minFocusDistance <= 2.0f;
    }

    /**
     * Helper method to detect ultra wide lens
     */
    private static boolean isUltraWideLens(CameraCharacteristics characteristics) {
        Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        return minFocusDistance != null && minFocusDistance < 1.0f;
    }

    private static boolean hasWideAndUltraWideLens(CameraCharacteristics characteristics) {
        return (isWideAngleLens(characteristics) && isUltraWideLens(characteristics));
    }

    /**
     * Helper method to detect dual camera setup
     */
    private static boolean isDualCamera(CameraCharacteristics characteristics) {
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities != null) {
            for (int capability : capabilities) {
                if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Helper method to detect dual wide camera
     */
    private boolean isDualWideCamera(CameraCharacteristics characteristics) {
        return isDualCamera(characteristics) && hasWideAndUltraWideLens(characteristics);
    }

    /**
     * Helper method to detect triple camera setup
     */
    private static boolean isTripleCamera(CameraCharacteristics characteristics) {
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities != null) {
            int logicalCameraCount = 0;
            for (int capability : capabilities) {
                if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                    logicalCameraCount++;
                }
            }

            return logicalCameraCount > 0 && characteristics.getPhysicalCameraIds().size() >= 3;
        }
        return false;
    }
    //Function to initiate focus if several decoding attempts failed
    private void focusIfRequired(boolean isBarcodeDecoded){
        // Only AUTO and MACRO set isAutoFocusSupported, so scans are only triggered in the modes
        // that accept a trigger.
        try {
            if (!isCameraOpen || !isAutoFocusSupported) {
                return;
            }

            // The attempt count is reset on a successful decode, and also while decoding is
            // disabled unless autofocus while idle is enabled.
            if ((!DecodeManager.getInstance(appContext).isDecodingEnabled() && !autoFocusWhileNotDecoding) || isBarcodeDecoded) {
                iDecAttempt = 0;
            }

            // With the default of 8, a scan starts after the 8th frame in a row without a result.
            // The count then returns to 0.
            if (++iDecAttempt >= getDecodeAttemptsPerAFCycle() && !isBarcodeDecoded) {

                iDecAttempt = 0;

                // Start a new autofocus scan
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                if (cameraCaptureSession != null) {
                    cameraCaptureSession.capture(captureRequestBuilder.build(), null, backgroundHandler);
                }
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            }
        } catch (Exception e){
            HSMLog.e(e);
        }
    }

    private void getBackAndFrontCamerasIds() {
        try {
            if (cameraManager != null) {
                String[] cameraIds = cameraManager.getCameraIdList();

                for (String cameraId : cameraIds) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    if (facing != null) {
                        if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                            if(frontFacingCameraIndex == -1) {
                                // The field holds the lens-facing constant of the first match, not
                                // a position in the id list: 0 for front and 1 for back. -1 means
                                // no camera of that facing was found.
                                frontFacingCameraIndex = facing;
                            }
                            frontCameras.add(cameraId);
                        } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                            if(rearFacingCameraIndex == -1) {
                                rearFacingCameraIndex = facing;
                            }
                            backCameras.add(cameraId);
                        }
                    }
                }
            }
        } catch (CameraAccessException e) {
            HSMLog.e(e);
        }
    }

    private void getCameraToUseAndSetOutputs(int width, int height, boolean useFrontCamera) {
        try {
            // With no back camera, the front set is tried. With neither, nothing is set up and
            // isFrontCameraUsed keeps its old value.
            if (useFrontCamera || backCameras.isEmpty()) {
                if (!frontCameras.isEmpty()) {
                    setUpCameraOutputs(width, height, frontCameras);
                    isFrontCameraUsed = true;
                }
            } else {
                setUpCameraOutputs(width, height, backCameras);
                isFrontCameraUsed = false;
            }
        } catch (NullPointerException e) {
            HSMLog.e(e);
        }
    }

    /**
     * Returns the preferred default ImageReader resolution.
     * If the preferred size is available, it is returned. Otherwise the smallest
     * available size is returned to save processing power.
     * @param cameraManager The CameraManager instance
     * @param cameraId The camera ID to query
     * @return The chosen Size, or the default size if no sizes are available
     */
    public static Size getDefaultImageReaderResolution(CameraManager cameraManager, String cameraId)
            throws CameraAccessException {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) return new Size(DEFAULT_WIDTH, DEFAULT_HEIGHT);

        Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
        Size smallest = null;
        for (Size size : sizes) {
            // Returns the exact 480x640 entry if listed. Otherwise the smallest JPEG size by area
            // is used.
            if (size.getWidth() == DEFAULT_WIDTH && size.getHeight() == DEFAULT_HEIGHT) {
                return size;
            }
            if (smallest == null
                    || size.getWidth() * size.getHeight() < smallest.getWidth() * smallest.getHeight()) {
                smallest = size;
            }
        }

        if (smallest != null) return smallest;

        return new Size(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * Causes the singleton instance to be assigned (if needed) and returned
     * @param context
     * @return reference to the instance
     */
    public static Camera_2_Manager getInstance(Context context) {

        // The context from the first call is kept for the instance's whole life, and later
        // contexts are ignored.
        if ( instance == null ) {
            instance = new Camera_2_Manager(context);
        }

        return instance;
    }

    private int getTotalRotation(final int rotation) throws CameraAccessException {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(currentCamera);
        final Integer _jpegOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // A missing sensor orientation is treated as 90, the same fallback setUpCameraOutputs
        // uses.
        int sensorOrientation = (_jpegOrientation == null) ? 90 : _jpegOrientation;

        int displayRotationDegrees;
        switch (rotation) {
            case Surface.ROTATION_0:
            default:
                displayRotationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                displayRotationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                displayRotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                displayRotationDegrees = 270;
                break;
        }
        // The +360 keeps the sum non-negative before the modulo, so the result is always in
        // 0..359.
        final int result = (sensorOrientation + displayRotationDegrees + 360) % 360;
        return result;
    }

    private void handleAutoFocusState(Integer afState) {
        if (afState == null) {
            return;
        }

        // Focused either after a locked autofocus scan or by continuous autofocus
        isFocused = afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED
            || afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED;
    }

    /**
     * Initializes decoderImageReader with current resolution if not already created
     * or if the existing surface is invalid.
     */
    private void initializeDecoderImageReader() {
        // An existing reader is reused, even if the resolution has since changed.
        if (decoderImageReader != null && decoderImageReader.getSurface() != null) {
            return;
        }

        // Up to 3 buffers can be held at once. Every acquired image must be closed, or
        // acquireLatestImage starts returning null.
        decoderImageReader = ImageReader.newInstance(
                imageReaderResolution.getWidth(),
                imageReaderResolution.getHeight(),
                ImageFormat.YUV_420_888, 3);
        decoderImageReader.setOnImageAvailableListener(onDecoderImageAvailable, backgroundHandler);
    }

    /**
     * Initializes imageReaderResolution to the default size if not already set.
     */
    private void initializeImageReaderResolution() {
        if (imageReaderResolution != null) {
            return;
        }
        try {
            if (cameraManager != null) {
                String[] cameraIdList = cameraManager.getCameraIdList();
                if (cameraIdList != null && cameraIdList.length != 0) {
                    // Only the first camera in the id list decides the default, whichever camera
                    // is opened later.
                    String cameraId = cameraIdList[0];
                    imageReaderResolution = getDefaultImageReaderResolution(cameraManager, cameraId);
                } else {
                    imageReaderResolution = new Size(DEFAULT_WIDTH, DEFAULT_HEIGHT);
                }
            } else {
                imageReaderResolution = new Size(DEFAULT_WIDTH, DEFAULT_HEIGHT);
            }
        } catch (Exception e){
            HSMLog.e(e);
            imageReaderResolution = new Size(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }
    }

    public static boolean isDecodeOnUIThreadEnabled(){
        return shouldDecodeOnUIThread;
    }

    /**
     * Turns on auto-exposure and auto white balance
     */
    private void setAutoExposure() {
        if (captureRequestBuilder == null) {
            HSMLog.e("CaptureRequestBuilder is null. Cannot set auto-exposure.");
            return;
        }
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);

    }

    /**
     * Set which camera we are using
     */
    private void setCamera() {

        // Use the only facing that is available, if just one is
        if(frontFacingCameraIndex >= 0 && rearFacingCameraIndex == -1) {
            useFrontFacingCamera = true;
        } else if(frontFacingCameraIndex == -1 && rearFacingCameraIndex >= 0) {
            useFrontFacingCamera = false;
        } else if(frontFacingCameraIndex == -1 && rearFacingCameraIndex == -1) {
            return;
        }

        // Sets are HashSets, so "first" here is whichever id the iteration yields first, not the
        // lowest id. With both facings present, useFrontFacingCamera keeps its current value.
        try {
            if (useFrontFacingCamera && !frontCameras.isEmpty()) {
                for (String cameraId : frontCameras) {
                    currentCamera = cameraId;
                    break;
                }
            } else {
                for (String cameraId : backCameras) {
                    currentCamera = cameraId;
                    break;
                }
            }
        } catch (Exception e) {
            HSMLog.trace();
            HSMLog.e(e);
        }
    }

    public static void setDecodeOnUIThread(boolean decodeOnUIThread){
        shouldDecodeOnUIThread = decodeOnUIThread;
    }

    private void setLastDecodedImage(byte[] rawData, int width, int height, int lineDelta)
    {
        this.lastDecodedImage.rawData = rawData;
        this.lastDecodedImage.width = width;
        this.lastDecodedImage.height = height;
        this.lastDecodedImage.lineDelta = lineDelta;
    }

    private void setLastImage(byte[] rawData, int width, int height, int lineDelta)
    {
        this.lastImage.rawData = rawData;
        this.lastImage.width = width;
        this.lastImage.height = height;
        this.lastImage.lineDelta = lineDelta;
    }

    /**
     * Picks a camera from the given set and sizes the preview and the decoder image reader for it.
     */
    private void setUpCameraOutputs(int width, int height, Set<String> camerasToAutodetect)
    {
        try
        {
            if (cameraManager == null || appContext == null) {
                return;
            }

            initializeImageReaderResolution();

            // The texture size is recorded before any camera is checked, because croppedImageSize
            // reads it later.
            TextureWidth = width;
            TexttureHeight = height;

            for (String cameraId : camerasToAutodetect) {
                try {
                    if (cameraId == null || cameraId.isEmpty()) {
                        HSMLog.e("Camera ID is null or empty.");
                        continue;
                    }

                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    if (map == null) {
                        HSMLog.e("StreamConfigurationMap is null for cameraId: " + cameraId);
                        continue;
                    }

                    //Find out if we need to swap dimension to get the preview size relative to sensor
                    WindowManager window = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);

                    if(window == null) {
                        HSMLog.e("WindowManager is null.");
                        continue;
                    }

                    int displayRotation = window.getDefaultDisplay().getRotation();
                    sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                    if(sensorOrientation == null){
                        sensorOrientation = 90;
                    }
                    boolean swappedDimensions = false;
                    // The preview target is swapped when sensor and display are a quarter turn
                    // apart. For example, a 90 degree sensor in ROTATION_0 asks for a 1920x1080
                    // preview from a 1080x1920 view.
                    switch (displayRotation)
                    {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_180:
                            if (sensorOrientation == 90 || sensorOrientation == 270)
                            {
                                swappedDimensions = true;
                            }
                            break;

                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
                        default:
                            if (sensorOrientation == 0 || sensorOrientation == 180)
                            {
                                swappedDimensions = true;
                            }
                            break;
                    }

                    final int rotatedPreviewWidth = swappedDimensions ? height : width;
                    final int rotatedPreviewHeight = swappedDimensions ? width : height;

                    // Sizes the camera offers for the decoder image format
                    Size[] _imageReaderOutputSizes = map.getOutputSizes(FORMAT);

                    if (_imageReaderOutputSizes == null || _imageReaderOutputSizes.length == 0) {
                        HSMLog.e("Output sizes are null or empty for FORMAT: " + FORMAT);
                        initializeImageReaderResolution();
                        // No decoder sizes means scanning stops for all remaining cameras, not
                        // just this one.
                        return;
                    }

                    // Largest available size
                    Size largestSize = Collections.max(
                            Arrays.asList(_imageReaderOutputSizes), new CompareSizesByArea());

                    //Used for textureformat
                    Size[] _textureViewOutputSizes = map.getOutputSizes(SurfaceTexture.class);

                    previewSize = chooseOptimalSize(_textureViewOutputSizes, rotatedPreviewWidth, rotatedPreviewHeight);

                    // The decoder size follows the chosen preview's aspect, so decoded frames line
                    // up with what the preview shows.
                    imageReaderResolution = chooseDecodeImageSize(_imageReaderOutputSizes, previewSize);

                    initializeDecoderImageReader();
                    decoderImageReader.setOnImageAvailableListener(onDecoderImageAvailable, backgroundHandler);

                    // Each usable camera overwrites the choice. Without a match for
                    // selectedCameraType, the last usable camera in the set stays current.
                    currentCamera = cameraId;

                    if (selectedCameraType == null) {
                        return;
                    }

                    // selectedCameraType holds a camera id, set by setCameraType, and is compared
                    // to it ignoring case.
                    if (selectedCameraType.equalsIgnoreCase(cameraId)) {
                        return;
                    }

                    // The selected camera was not this one, keep looking

                } catch (CameraAccessException e) {
                    HSMLog.e("CameraAccessException in setUpCameraOutputs()", e);
                } catch (NullPointerException e) {
                    HSMLog.d("NullPointerException in setUpCameraOutputs");
                } catch (Exception e) {
                    HSMLog.e(e);
                }
            }
        } catch(Exception e){
            HSMLog.trace();
            HSMLog.e(e);
        }
    }

    /**
     * Configures the TextureView surface, image reader, capture request builder and capture session.
     * Once configured, calls createCaptureSession().
     *
     * @param templateType the camera capture template (e.g. CameraDevice.TEMPLATE_PREVIEW)
     * @param textureView the TextureView that will display the camera preview
     */
    private void setupCaptureSession(final int templateType, final TextureView textureView) {
        if (null == cameraDevice) {
            return;
        }

        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();

        if (surfaceTexture == null) {
            return;
        }

        // Lazy-init decoderImageReader if not yet created
        initializeImageReaderResolution();
        initializeDecoderImageReader();

        // The preview buffer is sized like the decoder reader, so both outputs share one
        // resolution and aspect.
        surfaceTexture.setDefaultBufferSize(
                imageReaderResolution.getWidth(),
                imageReaderResolution.getHeight());

        // Surface used to display the preview
        if (previewSurface != null) {
            previewSurface.release();
        }
        previewSurface = new Surface(surfaceTexture);
        final Surface textureViewSurface = previewSurface;

        try {
            // A fresh builder is created for each session, so settings made on the old builder,
            // such as zoom and AF mode, are not carried over. Only flash is set again here.
            captureRequestBuilder = cameraDevice.createCaptureRequest(templateType);

            // Add textureview surface as a default target
            captureRequestBuilder.addTarget(textureViewSurface);

            // Make sure decoderImageReader and its surface are still valid
            if (decoderImageReader != null && decoderImageReader.getSurface() != null) {
                captureRequestBuilder.addTarget(decoderImageReader.getSurface());
            } else {
                HSMLog.e("decoderImageReader is null or has no valid surface! Skipping image reader attachment.");
            }

            //Assign flash and AF values
            captureRequestBuilder.set(CaptureRequest.FLASH_MODE, isFlashEnabled
                ? CaptureRequest.FLASH_MODE_TORCH
                : CaptureRequest.FLASH_MODE_OFF);

            setAutoExposure();
            createCaptureSession(textureViewSurface);
        }
        catch (CameraAccessException e) {
            HSMLog.e("CameraAccessException in setupCaptureSession()", e);
            HSMMetrics.trackException("hsm_camera2_setup_session_failure_access", e);
        } catch (IllegalStateException ex) {
            HSMLog.d("IllegalStateException in setupCaptureSession()");
        } catch (Exception ex) {
            HSMLog.e("Unexpected exception in setupCaptureSession()", ex);
            HSMMetrics.trackException("hsm_camera2_setup_session_failure_unexpected", ex);
        }

    }

    private void startBackgroundThread() {
        if(backgroundThread == null) {
            try {
                backgroundThread = new HandlerThread(CAMERA_2_MANAGER_THREAD);
                backgroundThread.start();
                backgroundHandler = new Handler(backgroundThread.getLooper());

            } catch (Exception e) {
                HSMLog.e("Exception in startBackgroundThread()", e);
            }
        }
    }

    /**
     * Stops the background thread and its {@link Handler}.
     */
    private void stopBackgroundThread()
    {
        if(backgroundThread != null) {
            // quitSafely lets already-queued messages run, so the join below returns only after
            // they finish.
            backgroundThread.quitSafely();
            try {
                if(backgroundThread != null) {
                    backgroundThread.join();
                    backgroundThread = null;
                    backgroundHandler = null;
                }
            } catch (InterruptedException e) {
                HSMLog.e("Interrupted in stopBackgroundThread()", e);
                // Even in error case, set to null to prevent further use of the stopped handler
                backgroundThread = null;
                backgroundHandler = null;

            } catch (Exception ex) {
                HSMLog.trace();
                HSMLog.e(ex);
                backgroundThread = null;
                backgroundHandler = null;
            }
        }
    }

    /**
     * Stops the background thread without blocking. The handler is nulled immediately
     * so new posts fail fast, but the thread drains any already-queued tasks
     * before quitting. Safe to call from lifecycle callbacks on the main thread.
     */
    private void stopBackgroundThreadAsync() {
        // Pending messages still run on the old thread after the fields are cleared. New posts to
        // a null handler are not possible.
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    //Restart delay that grows with the number of consecutive watchdog failures
    private long watchdogBackoffDelay(int failures) {
        // Restart delay by streak length: 1 gives 2000 ms, 2 gives 4000 ms, 3 gives 6000 ms, and 4
        // or more stays at 8000 ms. Zero or negative is treated as 1.
        if (failures <= 1) return 2000L;
        if (failures == 2) return 4000L;
        if (failures == 3) return 6000L;
        return  8000L;
    }

    /*************************************************************************************/
    /*!
     * Replaces the decoder image reader with a JPEG reader of the given size
     */
    public void addCallbackBuffer(int width, int height) {
        // Replaces the reader with a single-buffer JPEG reader. A session already running keeps its
        // old output surface, so the reader before is closed with the camera.
        if (decoderImageReader != null) {
            replacedImageReaders.add(decoderImageReader);
        }
        decoderImageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1);
        decoderImageReader.setOnImageAvailableListener(onDecoderImageAvailable, backgroundHandler);
    }

    /**
     * Adjusts camera display orientation for preview
     * @param displayRotation current display rotation
     */
    public void adjustCameraDisplayOrientation(int displayRotation) {
        HSMLog.trace();
        if(cameraCaptureSession == null || captureRequestBuilder == null) {
            return; // Exit early if required objects are null
        }

        try {
            int totalRotation = getTotalRotation(displayRotation);
            // Quarter turns are stored as degrees here. Totals that are not a
            // multiple of 90 give 0.
            int jpegOrientation = 0;
            switch(totalRotation) {
                case 0: jpegOrientation = 0; break;
                case 90: jpegOrientation = 90; break;
                case 180: jpegOrientation = 180; break;
                case 270: jpegOrientation = 270; break;
            }
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);

            // Update repeating request with new orientation
            setRepeatingRequest();

        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Clearing openRequested first makes any open already in flight back out. Both open() and
     * onConfigured() and onOpened() check it, so a late callback cannot bring the camera back.
     */
    public void closeCamera() {
        // Prevent any in-flight or scheduled open() from completing
        openRequested = false;
        // Only an outside close resets the watchdog streak and bumps the generation. A close made
        // by the watchdog itself sets watchdogResetInProgress, so the backoff survives it.
        if (!watchdogResetInProgress) {
            watchdogConsecutiveFailures.set(0);
            watchdogSessionGeneration.getAndIncrement();
            if (pendingWatchdogOpen != null) {
                mainLooperHandler.removeCallbacks(pendingWatchdogOpen);
                pendingWatchdogOpen = null;
            }
        }
        // The watchdog is stopped even when the camera already looks closed, so a stopped preview
        // is never reported as a stall.
        if (cameraWatchdog != null) {
            cameraWatchdog.stop();
        }
        // If the camera appears already closed, don't wait on the lock
        if (!isCameraOpen()) {
            // Nothing is open, so there is no need to block on the lock. The watchdog state above
            // has already been cleared.
            return;
        }

        boolean lockAcquired = false;
        try {
            // Wait for any open in progress to finish
            cameraOpenCloseLock.acquire();
            // Waiting here makes close wait until any open in progress releases the permit. That
            // release comes from open() itself or from a state callback.
            lockAcquired = true;

            // Cleared before the session and device are closed, so frame and focus handlers that
            // check isCameraOpen stop acting on a device that is going away.
            isCameraOpen = false;
            HSMLog.trace();

            // Cleaning
            if (cameraCaptureSession != null) {
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            }

            if (cameraDevice != null) {
                cameraDevice.close();
            }

            if (decoderImageReader != null) {
                decoderImageReader.close();
                decoderImageReader = null;
            }
            for (ImageReader reader : replacedImageReaders) {
                reader.close();
            }
            replacedImageReaders.clear();

            if (backgroundThread != null) {
                // This joins the background thread. It must not run on that thread, or it would
                // wait on itself.
                stopBackgroundThread();
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // Restore interrupted status
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            if (lockAcquired) {
                cameraOpenCloseLock.release();
            }
        }
    }


    /**
     * Crops both width and hight of an image.
     * @param imgData The image byte array to crop
     * @param imgWidth The image width
     * @param imgHeight The image height
     * @param newWidth The pre-calculated width crop value
     * @param newHeight The pre-calculated height crop value
     * @return The cropped byte array
     */
     public byte[] cropImageByteArray(byte[] imgData, int imgWidth, int imgHeight, int newWidth, int newHeight) {

        // Pre-calculate starting positions
        int startX = Math.max((imgWidth - newWidth) / 2, 0);
        // Starts are centred and clamped at zero. Cropping 1280x720 to 896x720 gives startX
        // (1280-896)/2 = 192 and startY 0.
        int startY = Math.max((imgHeight - newHeight) / 2, 0);

        // Ensure cropped dimensions do not exceed original dimensions
        croppedWidth = Math.min(newWidth, imgWidth - startX);
        // Clamps the crop so it never reads past the source. A request larger than the image
        // returns the whole image, and the fields keep the last crop size.
        croppedHeight = Math.min(newHeight, imgHeight - startY);


        byte[] croppedData = new byte[croppedWidth * croppedHeight];

        for (int y = 0; y < croppedHeight; y++) {
            // One byte per pixel, with rows packed at imgWidth. Each destination row is a straight
            // copy of croppedWidth bytes.
            System.arraycopy(imgData, (startY + y) * imgWidth + startX,
                    croppedData, y * croppedWidth, croppedWidth);
        }


        return croppedData;
    }

    /**
     * Enables or disables flash on the camera. If the camera session is active, updates the flash mode and
     * refreshes the repeating request.
     * @param enabled true to enable the flash, false to turn it off
     */
    public void enableFlash(boolean enabled) {
        HSMLog.trace();
        isFlashEnabled = enabled;
        try {
            if (cameraCaptureSession != null) {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, enabled
                        ? CaptureRequest.FLASH_MODE_TORCH
                        : CaptureRequest.FLASH_MODE_OFF);

                setRepeatingRequest();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }


    @Nullable
    public CameraCharacteristics getCameraCharacteristics() {

        try {
            // Check if currentCamera is not null before using it
            if (currentCamera != null) {
                return cameraManager.getCameraCharacteristics(currentCamera);
            }
        } catch (CameraAccessException e) {
            HSMLog.trace();
            HSMLog.e(e);
        }


        return null;
    }

    /**
     * Get list of available cameras, one per CameraTypes value
     */
    public List<CameraTypes> getCameraIdAndTypeList() {
        List<CameraTypes> cameraTypesList = new ArrayList<>();

        try {
            if (cameraManager != null) {
                for (String cameraId : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    CameraTypes type = determineCameraType(characteristics);
                    // Keeps one camera per type, the first id found in list order. The id is
                    // written onto the shared CameraTypes value itself.
                    if (type != null && !cameraTypesList.contains(type)) {
                        type.setCameraId(cameraId);
                        cameraTypesList.add(type);
                    }
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        // Returns null rather than an empty list when no camera was classified or the query
        // failed.
        return cameraTypesList.isEmpty() ? null : cameraTypesList;
    }


    /**
     * Returns the orientation rotation for the system parameter screen orientation
     * @param screenOrientation
     * @return the orientation in degrees, or -1 if it cannot be determined
     */
    public int getCameraOrientation (int screenOrientation) {

        int orientation = -1;
        int angle = 0;

        //do not get camera characteristics while camera is switching
        if(!isCameraOpen()){
            // Returns -1 while the camera is closed or switching, and also if cameraManager is
            // null.
            return orientation;
        }

        try {

            if (cameraManager != null) {

                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(currentCamera);

                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                Integer sensorOrientationA = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                if (sensorOrientationA != null) {

                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {

                        // Front cameras add the screen angle. For example, a 270 sensor at 90
                        // screen gives 360 % 360 = 0.
                        angle = sensorOrientationA + screenOrientation;
                        orientation = angle % 360;

                    } else {

                        // Back cameras subtract the angle, with +360 keeping it non-negative. For
                        // example, a 90 sensor at 270 screen gives 180.
                        angle = sensorOrientationA - screenOrientation + 360;
                        orientation = angle % 360;
                    }

                } else {

                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {

                        // With no sensor orientation reported, 270 is assumed for front cameras
                        // and 90 for back ones.
                        angle = 270 + screenOrientation;
                        orientation = angle % 360;

                    } else {

                        angle = 360 + 90 - screenOrientation;
                        orientation = angle % 360;
                    }
                }
            }
        } catch (Exception ex)
        {
            HSMLog.e(ex);
        }


        return orientation;
    }

    public Size getCurrentPreviewSize() {
        // Returns the decoder reader's resolution, not the chosen preview size.
        initializeImageReaderResolution();
        return imageReaderResolution;
    }

    public int getDecodeAttemptsPerAFCycle() {
        
        // Zero or a negative setting falls back to DECODES_PER_AF.
        return decodeAttemptsPerAFCycle > 0 ? decodeAttemptsPerAFCycle : DECODES_PER_AF;
    }

    /**
     * Gets the current focus mode.
     * @return The current focus mode as a string, "UNKNOWN" for an unrecognized mode, or null if it is not set.
     */
    public String getFocusMode() {
        // Some returned names differ from the ones setAutofocus accepts: it takes "AUTO" and
        // "EDOF", not "FOCUS_AUTO" and "FOCUS_EDOF".
        String message = null;

        try {
            Integer focusMode = null;

            if (captureRequestBuilder != null) {
                focusMode = captureRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            }

            if (focusMode != null) {
                switch (focusMode) {
                    case CaptureRequest.CONTROL_AF_MODE_OFF:
                        message = "FOCUS_OFF";
                        break;

                    case CaptureRequest.CONTROL_AF_MODE_AUTO:
                        message = "FOCUS_AUTO";
                        break;

                    case CaptureRequest.CONTROL_AF_MODE_MACRO:
                        message = "MACRO";
                        break;

                    case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                        message = "CONTINUOUS_VIDEO";
                        break;

                    case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                        message = "CONTINUOUS_PICTURE";
                        break;

                    case CaptureRequest.CONTROL_AF_MODE_EDOF:
                        message = "FOCUS_EDOF";
                        break;

                    default:
                        message = "UNKNOWN";
                }
            }
        } catch (Exception e) {
            HSMLog.trace();
            HSMLog.e(e);
        }

        return message;
    }

    public CapturedImage getLastImage()
    {
        return lastImage;
    }

    /**
     * Queries the maximum zoom level supported by the currently active camera.
     * @return The maximum digital zoom level, or -1 if unsupported.
     */
    public int getMaxZoomLevel() {
        HSMLog.trace();

        int maxZoom = -1;
        try {
            CameraCharacteristics characteristics = getCameraCharacteristics();
            Float maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

            if (maxDigitalZoom != null && maxDigitalZoom > 0) {
                // Rounds to the nearest whole level. For example, 4.5 reports 5 and 4.4 reports 4.
                maxZoom = Math.round(maxDigitalZoom);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return maxZoom;
    }

    public int getOpenCameraIndex() {
        return useFrontFacingCamera ? frontFacingCameraIndex : rearFacingCameraIndex;
    }

    /**
     * Returns the camera ID currently selected for use.
     */
    public String getSelectedCamera() {
        return currentCamera;
    }

    public List<String> getSupportedFocusModes() {

        try {

            List<String> message = new ArrayList<>();

            try{

                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(currentCamera);
                // Get the supported focus modes
                int[] supportedFocusModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

                if ( supportedFocusModes != null) {

                    for (int mode : supportedFocusModes) {
                        switch (mode) {
                            case CaptureRequest.CONTROL_AF_MODE_OFF:
                                message.add("FOCUS_OFF");
                                break;

                            case CaptureRequest.CONTROL_AF_MODE_AUTO:
                                message.add("FOCUS_AUTO");
                                break;

                            case CaptureRequest.CONTROL_AF_MODE_MACRO:
                                message.add("MACRO");
                                break;

                            case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                                message.add("CONTINUOUS_VIDEO");
                                break;

                            case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                                message.add("CONTINUOUS_PICTURE");
                                break;

                            case CaptureRequest.CONTROL_AF_MODE_EDOF:
                                message.add("FOCUS_EDOF");
                                break;

                            default:
                                message.add("UNKNOWN");
                        }
                    }

                    return message;
                }
            }catch (CameraAccessException e) {
                HSMLog.trace();
                HSMLog.e(e);
            }
        } catch(Exception ex){
            HSMLog.trace();
            HSMLog.e(ex);
        }

        return null;
    }

    /**
     * Returns the rotation of the preview's display in degrees
     * @return rotation angle
     */
    public int getTextureViewRotation(){
        int rotation = 0;

        if (preview != null && appContext != null){

            Display display = preview.getDisplay();
            int displayRotation = display.getRotation();

            switch (displayRotation) {
                case Surface.ROTATION_0:
                    rotation = 0;
                    break;
                case Surface.ROTATION_90:
                    rotation = 90;
                    break;
                case Surface.ROTATION_180:
                    rotation = 180;
                    break;
                case Surface.ROTATION_270:
                    rotation = 270;
                    break;
            }
        }

        return rotation;
    }

    public double getZoomRatio() {
        return zoomRatio;
    }

    public boolean isAFEnabled() {
        HSMLog.trace();
        return isAFEnabled;
    }

    public boolean isAutoFocusWhileNotDecoding() {
        return autoFocusWhileNotDecoding;
    }

    public Boolean isCameraOpen() {
        return isCameraOpen;
    }

    /**
     * Checks if the camera flash is currently enabled.
     * @return true if the flash is enabled, false otherwise
     */
    public boolean isFlashEnabled() {
        HSMLog.trace();
        return isFlashEnabled;
    }

    /**
     * Checks if the camera flash is supported
     * @returns true if the camera flash is supported, false otherwise
     */
    public boolean isFlashSupported() {
        HSMLog.trace();
        if(cameraManager == null || currentCamera == null) {
            return false;
        }

        try {
            CameraCharacteristics characteristics = getCameraCharacteristics();

            Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            return flashAvailable != null && flashAvailable;
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return false;
    }

    public boolean isFocused() {
        HSMLog.trace();
        return isFocused;
    }

    /**
     * Checks if the camera zoom is supported.
     * @return true if any camera supports zoom, false otherwise.
     */
    public boolean isZoomSupported() {
        if (cameraManager == null) return false;

        try {
            // True if any camera on the device zooms beyond 1x, not just the current one.
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                Float maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

                if (maxDigitalZoom != null && maxDigitalZoom > 1.0f) {
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            HSMLog.trace();
            HSMLog.e(e);
        } catch (Exception ex) {
            HSMLog.e(ex);
        }

        return false;
    }

    /**
     * Builds a request with autofocus turned off and refreshes the repeating request
     */
    public void killAutofocus() {
        if (cameraDevice == null || cameraCaptureSession == null) return;
        HSMLog.trace();

        try {
            CaptureRequest.Builder builder = captureRequestBuilder;
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);

            cameraCaptureSession.setRepeatingRequest(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            HSMLog.e(e);
        }
    }

    /**
     * Open the camera with all the needed listeners and states, this should be called externally
     * to initialize the camera state.
     * @param templateType
     * @param textureView
     */
    public void open(final int templateType, final TextureView textureView, boolean isFrontCameraUsed) {

        // If camera is already open, just return
        if(isCameraOpen){
            return;
        }

        // Signal this is an explicit open request so async callbacks (e.g. a stale
        // onOpened firing after closeCamera was issued) do not resurrect the camera.
        openRequested = true;

        this.templateType = templateType;
        this.preview = textureView;

        // With the surface ready, the open happens now. Otherwise mSurfaceTextureListener opens
        // once the surface appears, but only if openRequested is still set.
        if (textureView.isAvailable()) {
            startBackgroundThread();
            open(textureView.getWidth(), textureView.getHeight(), isFrontCameraUsed);

        } else {
            textureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    //Convenient open method used by the watchdog restart
    public void openCamera() {
        if (preview != null) {
            // The stall clock restarts only when no open is already under way, so recovery time
            // counts from the first restart attempt.
            if (!isCameraOpen && !openLockHeld.get()) {
                watchdogOpenStartMs = SystemClock.elapsedRealtime();
                watchdogFirstFrameSeen = false;
            }
            open(templateType, preview, isFrontCameraUsed);
        }
    }

    /**
     * Opens the camera once the preview surface becomes available and closes it
     * when the surface is destroyed.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener
        = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Needs an open request still outstanding and no open in progress, so a surface that
            // reappears after closeCamera() does not reopen the camera.
            if (openRequested && !isCameraOpen && !openLockHeld.get()) {
                startBackgroundThread();
                open(width, height, isFrontCameraUsed);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            if (cameraDevice != null) {
                PluginManager.stopPlugins();
                closeCamera();
                cameraDevice = null;
            }
            // Returning false means the TextureView does not release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            // No implementation needed for this method in the current context
        }
    };

    /**
     * Restart the camera preview if stopped
     */
    public void restartPreview() {
        stopPreview();
        startPreview();
    }

    public void setAutoFocusWhileNotDecoding(boolean autoFocus){
        autoFocusWhileNotDecoding = autoFocus;
    }

    /**
     * Sets the focus mode
     * @param modeName
     */
    public void setAutofocus(String modeName) {

        int autofocusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
        // Cleared before the null check, so even a null mode name turns off trigger-based
        // focusing. Names not listed here select AF off.
        isAutoFocusSupported = false;

        if(modeName == null){
            return;
        }

        switch (modeName){

            case "CONTINUOUS_VIDEO":
                autofocusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                break;

            case "CONTINUOUS_PICTURE":
                autofocusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                break;

            case "AUTO":
                isAutoFocusSupported = true;
                autofocusMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
                break;

            case "EDOF":
                autofocusMode = CaptureRequest.CONTROL_AF_MODE_EDOF;
                break;

            case "MACRO":
                isAutoFocusSupported = true;
                autofocusMode = CaptureRequest.CONTROL_AF_MODE_MACRO;
                break;
        }

        if (captureRequestBuilder != null) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, autofocusMode);
        }
    }

    public void setCameraType(CameraTypes cameraType) {
        if (cameraType == null || switchCameraRequested) {
            return;
        }

        String cameraId = cameraType.getCameraId();
        if (cameraId == null || cameraId.isEmpty()) {
            return; // Invalid camera ID
        }

        try {
            isFrontCameraUsed = (cameraType == CameraTypes.FRONT_CAMERA);
            useFrontFacingCamera = isFrontCameraUsed;
            switchCameraRequested = true;

            currentCamera = cameraId;
            // Only records the choice. The switch takes effect the next time the camera is opened
            // and setUpCameraOutputs matches this id.
            selectedCameraType = cameraId;

        } catch (Exception e) {

            HSMLog.trace();
            HSMLog.e(e);
        } finally {
            // The flag is cleared in the same call, so it blocks a new switch only while a
            // switchCamera() call is in progress.
            switchCameraRequested = false; // Ensure the flag is always reset
        }
    }

    public void setCaptureRequestBuilderListener(CaptureRequestBuilderListener listener) {
        CaptureRequestBuilderListener = listener;
    }

    public void setCustomDecoder(CustomDecoder customDecoder) {
        this.customDecoder = customDecoder;
    }

    public void setDecodeAttemptsPerAFCycle(int decodeAttemptsPerAFCycle) {
        this.decodeAttemptsPerAFCycle = decodeAttemptsPerAFCycle;
    }

    public void setPictureCallback(Camera.PictureCallback pictureCallback) {
        this.pictureCallback = pictureCallback;
    }

    public void setRepeatingRequest() {
        try {
            if (cameraCaptureSession == null || captureRequestBuilder == null) {
                HSMLog.d("CameraCaptureSession or CaptureRequestBuilder is null, cannot set repeating request.");
                return;
            }

            // Every call resets the focus mode to continuous picture with an idle trigger. A mode
            // set through setAutofocus lasts only until the next call here.
            int autoFocusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, autoFocusMode);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

            cameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                                @NonNull CaptureResult partialResult) {

                    handleAutoFocusState(partialResult.get(CaptureResult.CONTROL_AF_STATE));
                }

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    handleAutoFocusState(result.get(CaptureResult.CONTROL_AF_STATE));
                }

            }, backgroundHandler);

        } catch (CameraAccessException e) {
            HSMLog.e("CameraAccessException in setRepeatingRequest()", e);
        } catch (IllegalStateException ex) {
            HSMLog.d("IllegalStateException in setRepeatingRequest");
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Set the zoom level
     * @param zoomLevel
     */
    public void setZoomRatio(double zoomLevel) {
        zoomRatio = zoomLevel;
        try {
            if (cameraCaptureSession != null) {
                // Update the crop region based on the zoom ratio
                Rect zoomRect = computeCropRegion(zoomLevel);
                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);

                // This request carries no capture callback, so focus state stops updating until
                // setRepeatingRequest runs again.
                cameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
            }
        } catch (CameraAccessException e) {
            HSMLog.trace();
            HSMLog.e(e);
        }

    }

    /**
     * Starts the camera preview and the watchdog
     */
    public void startPreview(){
        try{
            if(cameraCaptureSession != null) {
                setRepeatingRequest();
                // The watchdog starts only once frames have been requested, so its timeout counts
                // from a running preview.
                if (cameraWatchdog != null) cameraWatchdog.start();
            }
        }catch (Exception e) {
            HSMLog.d("Exception in startPreview()");
            HSMLog.e(e);
        }
    }

    /**
     * Stops the camera preview
     */
    public void stopPreview() {
        // The watchdog stops first, so the pause in frames caused by stopping the preview is not
        // reported as a stall.
        if (cameraWatchdog != null) cameraWatchdog.stop();
        try {
            if (cameraCaptureSession != null) {
                cameraCaptureSession.abortCaptures();
                cameraCaptureSession.stopRepeating();
            }
        } catch (CameraAccessException e) {
            HSMLog.e("CameraAccessException in stopPreview()", e);
        } catch (IllegalStateException e) {
            HSMLog.d("IllegalStateException in stopPreview");
        } catch (Exception e) {
            HSMLog.e(e);
        }

    }

    /**
     * Selects the first front or back camera as the current camera
     * @param frontCameraUsed
     */
    public void switchCamera(boolean frontCameraUsed){
        try {
            if(switchCameraRequested){
                return;
            }

            isFrontCameraUsed = frontCameraUsed;
            useFrontFacingCamera = frontCameraUsed;
            switchCameraRequested = true;

            // Only picks the first id with the wanted facing. The device stays as it is until the
            // camera is reopened.
            for (String id : cameraManager.getCameraIdList()) {

                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);

                int cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING);

                if (frontCameraUsed && cOrientation == CameraCharacteristics.LENS_FACING_FRONT) {
                    currentCamera = id;
                    break;
                } else if (!frontCameraUsed && cOrientation == CameraCharacteristics.LENS_FACING_BACK) {
                    currentCamera = id;
                    break;
                }

            }

            switchCameraRequested = false;

        }catch (Exception e) {
            HSMLog.trace();
            HSMLog.e(e);
        }

    }


    /**
     * Opens the camera device using the camera manager, after checking the camera permission.
     * On success the open/close lock stays held until the state callback releases it.
     * @param width The width value
     * @param height The height value
     */
    @SuppressLint("MissingPermission")
    private void open(int width, int height, boolean useFrontCamera) {
        // check for permission
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            closeCamera();
            return;
        }

        getCameraToUseAndSetOutputs(width, height, useFrontCamera);
        configureTransform(width, height);

        boolean lockAcquired = false;
        boolean releasedByCallback = false;
        try {
            // Acquire permit, timeout waiting thread to open camera
            lockAcquired = cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS);
            // The permit is shared with closeCamera(). A timeout is thrown here and then caught
            // and logged by the RuntimeException handler below, so open gives up without touching
            // the camera.
            if (!lockAcquired) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            // Check state flag and keep camera open
            if (!isCameraOpen && openRequested) {

                String[] cameraIdList = cameraManager.getCameraIdList();
                if (cameraIdList == null || cameraIdList.length == 0) {
                    HSMLog.e("No cameras available on this device.");
                    return;
                }

                // Select default camera if none was chosen in getCameraToUseAndSetOutputs()
                if (currentCamera == null || currentCamera.isEmpty()) {
                    currentCamera = cameraIdList[0];
                }

                // closeCamera() may have run while this thread waited for the permit or read the
                // id list.
                if (!openRequested) {
                    HSMLog.d("Skipping camera open: close was requested before openCamera() was invoked.");
                    return;
                }

                // From here on, one state callback owns the permit. Each callback uses
                // compareAndSet on this flag, so the permit is released exactly once, whatever
                // order onOpened, onError and onDisconnected arrive in.
                openLockHeld.set(true);
                cameraManager.openCamera(currentCamera, mStateCallback, backgroundHandler);
                // The state callback releases the lock from here on
                releasedByCallback = true;
            }
        } catch (CameraAccessException e) {
            HSMLog.e("Camera access exception in open()", e);
            HSMMetrics.trackException("hsm_camera2_open_failure_access", e);
        } catch (InterruptedException e) {
            HSMLog.e("Interrupted while waiting for lock in open()", e);
            HSMMetrics.trackException("hsm_camera2_open_failure_interrupted", e);
            // Restore interrupted status
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            HSMLog.e("Runtime exception in open()", e);
            HSMMetrics.trackException("hsm_camera2_open_failure_runtime", e);
        } catch (Exception e) {
            HSMLog.e("Exception in open()", e);
            HSMMetrics.trackException("hsm_camera2_open_failure_unexpected", e);
        } finally {
            // This releases the permit only when openCamera() was never reached or threw before
            // the callback took ownership. It covers the early returns and every caught exception.
            if (lockAcquired && !releasedByCallback) {
                openLockHeld.set(false);
                cameraOpenCloseLock.release();
            }
        }
    }

    /**
     * This callback gives camera connection status and sets the capture session upon connection, which
     * is when the camera is ready to trigger a capture session.
     */
    private final CameraDevice.StateCallback mStateCallback =
        new CameraDevice.StateCallback() {

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            // Clears state for closes started from any path, including closeCamera(), which does
            // not null cameraDevice itself.
            isCameraOpen = false;
            cameraDevice = null;
            super.onClosed(camera);
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {

            HSMLog.d("Camera device disconnected");
            // Use atomic flag to release lock only once, since callbacks can fire in
            // unpredictable order between onOpened, onError, onDisconnected, and onClosed
            boolean wasOpenLocked = openLockHeld.compareAndSet(true, false);
            // The state callbacks run on backgroundHandler's thread, because that handler was
            // passed to openCamera(). So only the callback that took the permit stops the thread,
            // and it does so without joining.
            if (wasOpenLocked) {
                cameraOpenCloseLock.release();
            }

            camera.close();
            cameraDevice = null;

            isCameraOpen = false;

            // Use non-blocking stop to avoid joining the background thread
            // on the main thread, which can deadlock if the handler is blocked
            if (wasOpenLocked) {
                // Joining here would mean the background thread waiting for itself to finish.
                stopBackgroundThreadAsync();
            }
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {

            // Same single-release rule as onDisconnected. An error after onOpened finds the flag
            // already cleared and releases nothing.
            boolean wasOpenLocked = openLockHeld.compareAndSet(true, false);
            if (wasOpenLocked) cameraOpenCloseLock.release();

            camera.close();
            cameraDevice = null;

            isCameraOpen = false;

            String reason;
            switch (error) {
                case ERROR_CAMERA_IN_USE:
                    HSMLog.e("Camera device is in use already.");
                    reason = "in_use";
                    break;
                case ERROR_MAX_CAMERAS_IN_USE:
                    HSMLog.e("Camera device could not be opened because"
                        + " there are too many other open camera devices.");
                    reason = "max_in_use";
                    break;
                case ERROR_CAMERA_DISABLED:
                    HSMLog.e("Camera device could not be opened due to a device policy.");
                    reason = "disabled";
                    break;
                case ERROR_CAMERA_DEVICE:
                    HSMLog.e("Camera device has encountered a fatal error.");
                    reason = "device_fatal";
                    break;
                case ERROR_CAMERA_SERVICE:
                    HSMLog.e("Camera service has encountered a fatal error.");
                    reason = "service_fatal";
                    break;
                default:
                    reason = "unknown";
                    break;
            }

            Map<String, String> props = new HashMap<>();
            props.put("error_code", String.valueOf(error));
            HSMMetrics.trackEvent("hsm_camera2_device_error_" + reason, props);

            if (wasOpenLocked) stopBackgroundThreadAsync();
        }

        @Override
        public void onOpened(@NonNull CameraDevice camera) {

            // A close() was issued while we were opening the camera. Don't resurrect it.
            if (!openRequested) {
                // closeCamera() ran while the device was opening. The device is closed at once,
                // and the permit and background thread are released here, because close skipped
                // them when isCameraOpen was still false.
                camera.close();
                cameraDevice = null;
                isCameraOpen = false;
                if (openLockHeld.compareAndSet(true, false)) {
                    cameraOpenCloseLock.release();
                }
                stopBackgroundThreadAsync();
                return;
            }

            // This method is called when the camera is opened.  We start capturing camera preview here.
            cameraDevice = camera;
            isCameraOpen = true;
            // The permit is released before the session is configured, so closeCamera() can
            // proceed while configuration is still pending.
            if (openLockHeld.compareAndSet(true, false)) {
                cameraOpenCloseLock.release();
            }
            // Relies on preview and templateType having been stored by the public open() before
            // this callback runs.
            configureCaptureSession(templateType, preview);
        }
    };

    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
    private volatile Runnable pendingWatchdogOpen = null;

    final AtomicInteger watchdogConsecutiveFailures = new AtomicInteger(0);
    // Incremented on every explicit close so a pending watchdog restart can detect it is stale
    private final AtomicInteger watchdogSessionGeneration = new AtomicInteger(0);

    /**
     * Set only for the duration of the watchdog's own closeCamera() call.
     */
    private volatile boolean watchdogResetInProgress = false;
    /**
     * Written when a watchdog restart begins and read when the first frame arrives, to measure how
     * long recovery took.
     */
    volatile long watchdogOpenStartMs = 0;
    volatile boolean watchdogFirstFrameSeen = false;

    //Callback used when new image is available
    private final ImageReader.OnImageAvailableListener onDecoderImageAvailable = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {

            Image image = null;

            try {
                // acquireLatestImage discards older queued frames, so decoding always works on the
                // newest one. Each image acquired here must be closed in the finally block, or the
                // reader runs out of buffers.
                image = reader.acquireLatestImage();

                if (image == null) {
                    return;
                }

                // Reset watchdog on each valid frame
                if (cameraWatchdog != null) {
                    // Any non-null frame counts as life for the watchdog, even if it is later
                    // rejected for bad planes or empty content.
                    cameraWatchdog.onFrameReceived();
                }

                // Only the first frame after a watchdog-driven open is checked. A recovery event
                // is emitted only when a stall streak came before it, and the streak then returns
                // to zero.
                if (!watchdogFirstFrameSeen) {
                    watchdogFirstFrameSeen = true;
                    int failuresBefore = watchdogConsecutiveFailures.get();
                    if (failuresBefore > 0) {
                        long recoveryMs = SystemClock.elapsedRealtime() - watchdogOpenStartMs;
                        Map<String, String> recoverProps = new HashMap<>();
                        recoverProps.put("consecutive_failures_before_reset", String.valueOf(failuresBefore));
                        recoverProps.put("time_to_recover_ms", String.valueOf(recoveryMs));
                        HSMMetrics.trackEvent("hsm_camera_watchdog_recovery", recoverProps);
                        watchdogConsecutiveFailures.set(0);
                    }
                }

                DecodeManager.getInstance(appContext).getFreezeMode();

                int width = image.getWidth();
                int height = image.getHeight();

                final Image.Plane[] planes = image.getPlanes();

                if (planes != null && planes.length != 0 && planes[0].getBuffer() != null) {

                    // Hand the raw bytes of the first plane to the picture callback
                    if (pictureCallback != null) {
                        // Whatever sits in the first plane is handed over unchanged. For the YUV
                        // reader that is the luma bytes; for the reader from addCallbackBuffer it
                        // is the JPEG data.
                        ByteBuffer jpegBuffer = planes[0].getBuffer();
                        if (jpegBuffer != null && jpegBuffer.hasRemaining()) {
                            byte[] jpegData = new byte[jpegBuffer.remaining()];
                            jpegBuffer.get(jpegData);
                            pictureCallback.onPictureTaken(jpegData, null);
                        } else {
                            HSMLog.e("ERROR: Image buffer is null or empty!");
                        }
                    }

                    // Extract Y-plane data
                    byte[] data = ImageUtils.getYPlaneFromYuvImage(image);
                    if (data == null || data.length == 0) {
                        HSMLog.e("ERROR: Failed to extract Y plane.");
                        return;
                    }

                    // The Y data is expected to keep its row padding. For example, with rowStride
                    // 1344 and width 1280, each row's first 1280 bytes are copied and the 64
                    // padding bytes are skipped, giving a packed width*height array.
                    int rowStride = planes[0].getRowStride();
                    byte[] resultData;
                    if (rowStride != width) {
                        resultData = new byte[width * height];
                        for (int i = 0; i < height; i++) {
                            System.arraycopy(data, i * rowStride, resultData, i * width, width);
                        }
                    } else {
                        resultData = data;
                    }

                    // The crop keeps only what the scaled preview actually shows, so barcodes
                    // outside the visible area are not decoded.
                    Size imageSize = croppedImageSize(width, height);

                    // Crop the image
                    byte[] modifiedImageArray = cropImageByteArray(
                            resultData, width, height,
                            imageSize.getWidth(), imageSize.getHeight()
                    );

                    // Check raw crop validity
                    if (modifiedImageArray == null ||
                            modifiedImageArray.length < imageSize.getWidth() * imageSize.getHeight()) {
                        HSMLog.e("ERROR: Cropped image data invalid or incomplete.");
                        return;
                    }

                    // Skip decode if the start of the image is completely empty
                    boolean hasContent = false;
                    // Only the first 100 bytes are sampled. A frame whose start is all zero is
                    // treated as blank, even if the rest holds content.
                    for (int i = 0; i < Math.min(modifiedImageArray.length, 100); i++) {
                        if (modifiedImageArray[i] != 0) {
                            hasContent = true;
                            break;
                        }
                    }
                    if (!hasContent) {
                        HSMLog.e("ERROR: Cropped image is all zeros. Skipping decode.");
                        return;
                    }

                    // cropImageByteArray always returns a new array, so the decode may run after
                    // the image is closed in the finally block.
                    executor.execute(() -> {
                        try {
                            decode(modifiedImageArray, imageSize.getWidth(), imageSize.getHeight(), imageSize.getWidth());
                        } catch (Exception e) {
                            HSMLog.e("Decode failed", e);
                        }
                    });
                } else {
                    HSMLog.e("ERROR: Invalid image planes.");
                }

            } catch (Exception e) {
                HSMLog.e("Exception in onImageAvailable()", e);
            } finally {
                if (image != null) {
                    // Runs on every path, including the early returns above, so the reader's
                    // buffers are always handed back.
                    image.close(); // Always release the image buffer
                }

                DecodeManager.getInstance(appContext).getFreezeMode();
            }
        }
    };



    /**
     * Dropping a rejected decode task just skips that frame. The next frame from the reader takes
     * its place.
     */
    public static class RejectedTaskHandler implements RejectedExecutionHandler
    {

        @Override
        public void rejectedExecution(@NonNull Runnable task, @NonNull ThreadPoolExecutor executor){
            //Silently drop rejected tasks
        }
    }
}
