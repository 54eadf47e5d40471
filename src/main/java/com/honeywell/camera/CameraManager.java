/*
 * Fronts two camera back ends behind one process-wide singleton, forwarding each call to either a
 * camera1 manager or a camera2 manager. The constructor sets exactly one of the two static manager
 * fields, chosen by shouldUseLegacyCameraAPI(). Most methods re-check that flag on every call,
 * while some instead test which manager field is non-null. Switching back ends goes through
 * setForceLegacyCameraAPI, which disposes the current manager before changing the flag and
 * rebuilding, so the flag and the live manager stay in step. A few operations exist for only one
 * back end and do nothing, or return a default, on the other.
 */
package com.honeywell.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;

import com.honeywell.barcode.CaptureRequestBuilderListener;
import com.honeywell.barcode.CapturedImage;
import com.honeywell.misc.HSMLog;

import java.util.List;

/**
 * CameraManager (wrapper for camera1 and/or camera2)
 */
public class CameraManager {

    /**
     * Always false, so the back-end choice rests solely on forceUseLegacyCameraAPI.
     */
    private static final boolean OSVersionIsLegacy = false;
    /**
     * Read by the constructor and by every flag-dispatched method; change it only through
     * setForceLegacyCameraAPI so that the matching manager field gets created.
     */
    private static boolean forceUseLegacyCameraAPI = false; // forces usage of camera1 API

    // Use of camera1 API variables
    private static Camera_1_Manager camera_1_Mgr;

    // Use of camera2 API variables
    private static Camera_2_Manager camera_2_Mgr;

    /**
     * Lazily created by getInstance and replaced by setForceLegacyCameraAPI; no synchronization
     * guards either path.
     */
    private static CameraManager instance;
    private static Context appContext;

    /**
     * Callers set this and then call keepCameraInitialized(), which copies it into the camera1
     * manager and opens or closes that camera to match.
     */
    public boolean keepCameraInitialized = true;

    @SuppressLint("NewApi")
    private CameraManager(Context context) {
        appContext = context;
        // Only the selected manager is created, so the other static field stays null;
        // flag-dispatched methods would fail on it.
        if (shouldUseLegacyCameraAPI()) {
            camera_1_Mgr = Camera_1_Manager.getInstance(context);
        } else {
            camera_2_Mgr = Camera_2_Manager.getInstance(context);
        }

        // The returned list is not kept here.
        getCameraList();
    }

    public static CameraManager getInstance(Context context) {
        // The context passed on later calls is ignored once an instance exists.
        if (instance == null) {
            instance = new CameraManager(context);
        }

        return instance;
    }

    @SuppressLint("NewApi")
    public static boolean isDecodeOnUIThreadEnabled() {
        // Tests which manager exists rather than the flag, so this returns false before any
        // instance has been built.
        if (camera_1_Mgr != null) {
            return Camera_1_Manager.isDecodeOnUIThreadEnabled();
        } else if (camera_2_Mgr != null) {
            return Camera_2_Manager.isDecodeOnUIThreadEnabled();
        }
        return false;
    }

    @SuppressLint("NewApi")
    public static void setDecodeOnUIThread(boolean decodeOnUIThread) {
        if (camera_1_Mgr != null) {
            Camera_1_Manager.setDecodeOnUIThread(decodeOnUIThread);
        } else if (camera_2_Mgr != null) {
            Camera_2_Manager.setDecodeOnUIThread(decodeOnUIThread);
        }
    }

    /**
     * Disposes the current instance and recreates it with the given API choice.
     *
     * @param context
     * @param force   true to force use of camera1 API, false to let library decide what API it should use
     */
    public static void setForceLegacyCameraAPI(Context context, boolean force) {
        if (instance != null) {
            // dispose() reads the flag to choose which manager singleton to destroy, so it must
            // run before forceUseLegacyCameraAPI is changed below.
            instance.dispose();
            // Clearing both fields lets the new constructor leave the unused one null, which the
            // null-checking methods rely on.
            camera_1_Mgr = null;
            camera_2_Mgr = null;
        }
        forceUseLegacyCameraAPI = force;
        instance = new CameraManager(context);
    }

    public static boolean shouldUseLegacyCameraAPI() {
        return OSVersionIsLegacy || forceUseLegacyCameraAPI;
    }

    @SuppressLint("NewApi")
    public void addCallbackBuffer(int width, int height) {
        if (shouldUseLegacyCameraAPI()) {
            // Allocates 1.5 bytes per pixel (NV21), so 640x480 gives a 460800-byte buffer.
            camera_1_Mgr.getCamera().addCallbackBuffer(new byte[width * height * 3 / 2]);
        } else {
            camera_2_Mgr.addCallbackBuffer(width, height);
        }
    }

    @SuppressLint("NewApi")
    public void adjustCameraDisplayOrientation(int displayRotation) {
        if (shouldUseLegacyCameraAPI()) {
            camera_1_Mgr.adjustCameraDisplayOrientation(displayRotation);
        } else {
            camera_2_Mgr.adjustCameraDisplayOrientation(displayRotation);
        }
    }

    @SuppressLint("NewApi")
    public void closeCamera() {
        // Does nothing when camera1 is in use.
        if (!shouldUseLegacyCameraAPI()) {
            HSMLog.d("CAM", "Stopping preview of camera");
            camera_2_Mgr.closeCamera();
        }
    }

    @SuppressLint("NewApi")
    public void dispose() {
        if (shouldUseLegacyCameraAPI()) {
            Camera_1_Manager.destroyInstance();
        } else {
            Camera_2_Manager.destroyInstance();
        }
    }

    @SuppressLint("NewApi")
    public void enableFlash(boolean enable) {
        if (shouldUseLegacyCameraAPI()) {
            camera_1_Mgr.enableFlash(enable);
        } else {
            camera_2_Mgr.enableFlash(enable);
        }
    }

    /**
     * Matches the manager's selected camera id against the ids held by the CameraTypes in
     * getCameraList(), and returns null when none matches.
     */
    public CameraTypes getActiveCamera() {
        String id;
        if (shouldUseLegacyCameraAPI()) {
            id = camera_1_Mgr.getSelectedCamera();
        } else {
            id = camera_2_Mgr.getSelectedCamera();
        }

        List<CameraTypes> list = getCameraList();

        for (CameraTypes ct : list) {
            if (ct.getCameraId().equals(id)) {
                return ct;
            }
        }

        return null;
    }

    @SuppressLint("NewApi")
    public int getCameraHeightSize() {
        if (shouldUseLegacyCameraAPI()) {
            return camera_1_Mgr.getCameraHeightSize();
        } else {
            return camera_2_Mgr.getCurrentPreviewSize().getHeight();
        }
    }

    @SuppressLint("NewApi")
    public List<CameraTypes> getCameraList() {
        List<CameraTypes> retVal = null;

        if (shouldUseLegacyCameraAPI()) {
            retVal = camera_1_Mgr.getCameraIdAndTypeList();
        } else {
            retVal = camera_2_Mgr.getCameraIdAndTypeList();
        }

        return retVal;
    }

    @SuppressLint("NewApi")
    public int getCameraOrientation(int angle) {
        // Stays -1 if anything inside the try throws, because the exception is only logged.
        int retVal = -1;
        try {
            if (!shouldUseLegacyCameraAPI()) {
                retVal = camera_2_Mgr.getCameraOrientation(angle);
            } else {
                int id = camera_1_Mgr.getOpenCameraIndex();
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(id, camInfo);
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // Front camera: adds the angle and then mirrors it, e.g. orientation 270 with
                    // angle 0 gives 270, then (360 - 270) % 360 = 90.
                    retVal = ((camInfo.orientation + angle) % 360);
                    retVal = (360 - retVal) % 360;  // compensate the mirror
                } else {
                    // Back camera: subtracts the angle, adding 360 to keep the result
                    // non-negative, e.g. orientation 90 with angle 270 gives (90 - 270 + 360) %
                    // 360 = 180.
                    retVal = (camInfo.orientation - angle + 360) % 360;
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return retVal;
    }

    @SuppressLint("NewApi")
    public int getCameraWidthSize() {
        if (shouldUseLegacyCameraAPI()) {
            return camera_1_Mgr.getCameraWidthSize();
        } else {
            return camera_2_Mgr.getCurrentPreviewSize().getWidth();
        }
    }

    @SuppressLint("NewApi")
    public int getDecodeAttemptsPerAFCycle() {
        // Only camera1 reports this value, so camera2 always gets -1.
        int retVal = -1;

        if (shouldUseLegacyCameraAPI()) {
            retVal = camera_1_Mgr.getDecodeAttemptsPerAFCycle();
        }
        return retVal;
    }

    @SuppressLint("NewApi")
    public String getFocusMode() {
        String retVal = null;
        if (shouldUseLegacyCameraAPI()) {
            retVal = camera_1_Mgr.getFocusMode();
        } else {
            retVal = camera_2_Mgr.getFocusMode();
        }

        return retVal;
    }

    @SuppressLint("NewApi")
    public byte[] getLastImage() {
        // Returns null when the manager has no image or when any step throws.
        CapturedImage result = null;
        byte[] retVal = null;
        try {
            if (shouldUseLegacyCameraAPI()) {
                result = camera_1_Mgr.getLastImage();
            } else {
                result = camera_2_Mgr.getLastImage();
            }

            if (result != null) {
                int stride = result.lineDelta;
                int w = result.width;
                // When rows are padded past the image width (e.g. stride 704 for width 640), the
                // buffer goes to ImageUtils with width, height and stride; otherwise the raw bytes
                // are returned as they are.
                if (stride > w) {
                    retVal = ImageUtils.getYPlaneFromYuvImageWoStride(result.rawData, w, result.height, stride);
                } else {
                    retVal = result.rawData;
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return retVal;
    }

    @SuppressLint("NewApi")
    public int getLastImageHeight() {
        if (shouldUseLegacyCameraAPI()) {
            return camera_1_Mgr.getLastImage().height;
        } else {
            return camera_2_Mgr.getLastImage().height;
        }
    }

    @SuppressLint("NewApi")
    public int getLastImageWidth() {
        if (shouldUseLegacyCameraAPI()) {
            return camera_1_Mgr.getLastImage().width;
        } else {
            return camera_2_Mgr.getLastImage().width;
        }
    }

    @SuppressLint("NewApi")
    public int getMaxZoomLevel() {
        // Both branches overwrite this default.
        int retVal = 1;

        if (shouldUseLegacyCameraAPI()) {
            retVal = camera_1_Mgr.getMaxZoomLevel();
        } else {
            retVal = camera_2_Mgr.getMaxZoomLevel();
        }
        return retVal;
    }

    @SuppressLint("NewApi")
    public int getOpenCameraIndex() {
        int retVal = -1;
        // The camera1 manager takes precedence whenever it exists, whatever the flag says; camera2
        // is asked only if the flag is also off.
        if (camera_1_Mgr!=null)
            retVal = camera_1_Mgr.getOpenCameraIndex();
        else if ((camera_2_Mgr != null) && !shouldUseLegacyCameraAPI()) {
            retVal = camera_2_Mgr.getOpenCameraIndex();
        }

        return retVal;
    }

    @SuppressLint("NewApi")
    public int getScreenOrientation() {
        int retVal = -1;

        try {
            if (camera_1_Mgr != null) {
                // Reports the sensor's fixed mounting orientation, unlike getCameraOrientation,
                // which also applies the given rotation angle.
                int id = getOpenCameraIndex();
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(id, camInfo);

                retVal = camInfo.orientation;
            } else if ((camera_2_Mgr != null) && !shouldUseLegacyCameraAPI()) {
                CameraCharacteristics cc = camera_2_Mgr.getCameraCharacteristics();
                // The Integer from the characteristics is unboxed into the int result.
                retVal = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
            }
        } catch (Exception e) {
            HSMLog.trace();
            HSMLog.e(e);
        }

        return retVal;
    }

    @SuppressLint("NewApi")
    public List<String> getSupportedFocusModes() {
        List<String> retVal = null;

        if (shouldUseLegacyCameraAPI()) {
            retVal = camera_1_Mgr.getSupportedFocusModes();
        } else {
            retVal = camera_2_Mgr.getSupportedFocusModes();
        }

        return retVal;
    }

    @SuppressLint("NewApi")
    public double getZoomRatio() {
        double retVal = 1.0;

        if (shouldUseLegacyCameraAPI()) {
            retVal = camera_1_Mgr.getZoom();
        } else {
            retVal = camera_2_Mgr.getZoomRatio();
        }

        return retVal;
    }

    @SuppressLint("NewApi")
    public boolean isCameraOpen() {
        boolean retVal = false;

        if (shouldUseLegacyCameraAPI()) {
            retVal = camera_1_Mgr.isCameraOpen();
        } else {
            retVal = camera_2_Mgr.isCameraOpen();
        }

        return retVal;
    }

    @SuppressLint("NewApi")
    public boolean isFlashEnabled() {
        boolean retVal = false;

        if (shouldUseLegacyCameraAPI()) {
            retVal = camera_1_Mgr.isFlashEnabled();
        } else {
            retVal = camera_2_Mgr.isFlashEnabled();
        }

        return retVal;
    }

    @SuppressLint("NewApi")
    public boolean isFlashSupported() {
        boolean retVal = false;

        if (shouldUseLegacyCameraAPI()) {
            retVal = camera_1_Mgr.isFlashSupported();
        } else {
            retVal = camera_2_Mgr.isFlashSupported();
        }

        return retVal;
    }

    /**
     * Asks camera2 only; returns false when camera1 is selected.
     */
    public boolean isFocused() {
        boolean retVal = false;

        if (!shouldUseLegacyCameraAPI()) {
            retVal = camera_2_Mgr.isFocused();
        }

        return retVal;
    }

    @SuppressLint("NewApi")
    public boolean isZoomSupported() {
        boolean retVal = false;

        if (shouldUseLegacyCameraAPI()) {
            retVal = camera_1_Mgr.isZoomSupported();
        } else {
            retVal = camera_2_Mgr.isZoomSupported();
        }
        return retVal;
    }

    /**
     * Opens the camera1 camera when the field is true and it is not yet open, and closes it when
     * the field is false; with camera2 it only logs.
     */
    public void keepCameraInitialized() {
        try {
            HSMLog.trace();
            if (camera_1_Mgr != null) {
                // Copies the public field into the camera1 manager on every call, so the manager
                // sees the latest value before any open or close.
                camera_1_Mgr.keepCameraInitialized = this.keepCameraInitialized;
                if (this.keepCameraInitialized && !camera_1_Mgr.isCameraOpen()) {
                    camera_1_Mgr.openCamera();
                } else if (!this.keepCameraInitialized) {
                    camera_1_Mgr.closeCamera();
                }
            }
            if ((camera_2_Mgr != null) && !shouldUseLegacyCameraAPI()) {
                HSMLog.d("No need to keep camera open when camera2 API is used");
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    @SuppressLint("NewApi")
    public void killAutofocus() {
        if (shouldUseLegacyCameraAPI()) {
            camera_1_Mgr.killAutofocus();
        } else {
            camera_2_Mgr.killAutofocus();
        }
    }

    @SuppressLint("NewApi")
    public void openCamera() {
        if (shouldUseLegacyCameraAPI()) {
            camera_1_Mgr.openCamera();
        } else {
            camera_2_Mgr.openCamera();
        }
    }

    @SuppressLint("NewApi")
    public void setAutoFocusWhileNotDecoding(boolean runAutofocus) {
        if (shouldUseLegacyCameraAPI()) {
            camera_1_Mgr.setAutoFocusWhileNotDecoding(runAutofocus);
        } else {
            camera_2_Mgr.setAutoFocusWhileNotDecoding(runAutofocus);
        }
    }

    @SuppressLint("NewApi")
    public void setAutofocus(String focusMode) {
        if (shouldUseLegacyCameraAPI()) {
            camera_1_Mgr.setAutofocus(focusMode);
        } else {
            camera_2_Mgr.setAutofocus(focusMode);
        }
    }

    @SuppressLint("NewApi")
    public void setCamera(CameraTypes cameraType) {
        if (shouldUseLegacyCameraAPI()) {
            camera_1_Mgr.switchToFrontFacingCamera(cameraType == CameraTypes.FRONT_CAMERA);
        } else {
            camera_2_Mgr.setCameraType(cameraType);
        }
    }

    @SuppressLint("NewApi")
    public void setCaptureRequestBuilderListener(CaptureRequestBuilderListener listener) {
        if (!shouldUseLegacyCameraAPI()) {
            camera_2_Mgr.setCaptureRequestBuilderListener(listener);
        }
    }

    @SuppressLint("NewApi")
    public void setCustomDecoder(CustomDecoder decoder) {
        if (shouldUseLegacyCameraAPI()) {
            camera_1_Mgr.setCustomDecoder(decoder);
        } else {
            camera_2_Mgr.setCustomDecoder(decoder);
        }
    }

    @SuppressLint("NewApi")
    public void setDecodeAttemptsPerAFCycle(int numOfPasses) {
        if (shouldUseLegacyCameraAPI()) {
            camera_1_Mgr.setDecodeAttemptsPerAFCycle(numOfPasses);
        } else {
            camera_2_Mgr.setDecodeAttemptsPerAFCycle(numOfPasses);
        }
    }

    @SuppressLint("NewApi")
    public void setFrontCamera(boolean use) {
        try {
            HSMLog.trace();

            if (camera_1_Mgr != null) {
                camera_1_Mgr.switchToFrontFacingCamera(use);
            } else if ((camera_2_Mgr != null) && !shouldUseLegacyCameraAPI()) {
                camera_2_Mgr.switchCamera(use);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    @SuppressLint("NewApi")
    public void setZoom(int zoomLevel) {
        try {
            if (shouldUseLegacyCameraAPI()) {
                Camera camera = camera_1_Mgr.getCamera();
                if (camera != null) {
                    Camera.Parameters params = camera.getParameters();
                    if (params != null) {
                        int maxZoom = params.getMaxZoom();
                        // Out-of-range levels fall back to 1, e.g. with maxZoom 30 a request of 40
                        // or -1 becomes 1; a level from 0 to 30 is kept.
                        if ((zoomLevel < 0) || (zoomLevel > maxZoom)) {
                            // Parameters are read, changed and written back as a whole, because
                            // camera1 applies settings only through setParameters.
                            zoomLevel = 1;
                        }
                        params.setZoom(zoomLevel);
                        camera.setParameters(params);
                    }
                }
            } else {
                // camera2 has no upper check here; 0 or below becomes 1, so a request of 0 sets
                // ratio 1.
                if (zoomLevel <= 0) {
                    zoomLevel = 1;
                }
                // The int is passed as a ratio, so only whole-number ratios can be set through
                // this method.
                camera_2_Mgr.setZoomRatio(zoomLevel);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    @SuppressLint("NewApi")
    public void startPreview() {
        if (shouldUseLegacyCameraAPI()) {
            camera_1_Mgr.startPreview();
        } else {
            camera_2_Mgr.startPreview();
        }
    }

    @SuppressLint("NewApi")
    public void stopPreview() {
        if (shouldUseLegacyCameraAPI()) {
            camera_1_Mgr.stopPreview();
        } else {
            camera_2_Mgr.stopPreview();
        }
    }

    @SuppressLint("NewApi")
    public void takePicture(Camera.ShutterCallback shutterCallback, Camera.PictureCallback rawCallback, Camera.PictureCallback jpegCallback) {
        try {
            // camera1 captures right away with all three callbacks; camera2 only stores the jpeg
            // callback, and the shutter and raw callbacks are not used.
            if (shouldUseLegacyCameraAPI()) {
                if (camera_1_Mgr.getCamera() != null) {
                    camera_1_Mgr.getCamera().takePicture(shutterCallback, rawCallback, jpegCallback);
                }
            } else {
                camera_2_Mgr.setPictureCallback(jpegCallback);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    @SuppressLint("NewApi")
    public Boolean usingFrontCamera() {
        // Boxed result; stays false when neither manager exists.
        Boolean retVal = false;
        if (camera_1_Mgr != null) {
            retVal = camera_1_Mgr.usingFrontCamera();
        } else if ((camera_2_Mgr != null) && !shouldUseLegacyCameraAPI()) {
            // Reads the camera2 manager's field directly rather than calling a method.
            retVal = camera_2_Mgr.isFrontCameraUsed;
        }

        return retVal;
    }
}
