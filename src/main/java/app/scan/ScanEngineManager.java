/*
 * Exposes the scanning engine through one lazily created, app-wide object. getInstance returns
 * null unless the license is activated and the camera permission is granted. It then builds the
 * instance on the application context and keeps it in a static field. Nearly every instance method
 * forwards straight to BarcodeScanner, so configuration, start and stop all reach the engine
 * through it. Static helpers cover license activation, the version string and text replacement
 * with a JSON array.
 */
package app.scan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.honeywell.camera.CameraTypes;
import com.honeywell.license.ActivationManager;
import com.honeywell.license.ActivationResult;

import java.util.List;

import org.json.JSONArray;

import androidx.core.content.ContextCompat;

/**
 * Entry point that wraps the shared BarcodeScanner and forwards configuration calls to it.
 */
public class ScanEngineManager {
    /**
     * Once set, later getInstance calls return this object regardless of the Context passed.
     */
    public static ScanEngineManager instance;
    public BarcodeScanner engine;

    public ScanEngineManager(Context context) {
        engine = BarcodeScanner.getInstance(context);
    }

    public static ActivationHolder activate(Context context, byte[] license) {
        ActivationResult result = ActivationManager.activate(context, "", license);

        return new ActivationHolder(result);
    }

    public static String getVersion() {
        // Joins this library's number and the engine API version with a hyphen, giving "0.1.51-"
        // followed by the getApiVersion() result.
        return "0.1.51" + '-' + BarcodeScanner.getApiVersion();
    }

    public static ScanEngineManager getInstance(Context context) {
        // Checked on every call, so null is returned whenever either check fails, even after the
        // instance exists.
        if (!isActivated(context) || !hasCameraPermission(context)) {
            return null;
        }

        if (instance == null) {
            // The application context is stored so the static instance does not hold on to an
            // Activity.
            instance = new ScanEngineManager(context.getApplicationContext());
        }

        return instance;
    }

    public static String encodeJson(String data, JSONArray array) {
        return BarcodeScanner.replaceText(data, array);
    }

    public void setKeepScreenOn(boolean isEnabled) {
        engine.setScreenAwakeEnabled(isEnabled);
    }

    public void setAimerEnabled(boolean isEnabled) {
        engine.setAimerEnabled(isEnabled);
    }

    public void setTimeout(long timeout) {
        engine.setDelayMillis(timeout);
    }

    public void setLockedMode(boolean isEnabled) {
        engine.setLockedMode(isEnabled);
    }

    public void setCameraType(CameraTypes type) {
        // The only forwarding method that guards against a null engine.
        if (engine != null) {
            engine.setActiveCamera(type);
        }
    }

    public void setResultCallback(ResultCallback callback) {
        engine.setResultListener(callback);
    }

    public void setStateListener(StateListener listener) {
        // The listener is registered through the engine's setFlashListener.
        engine.setFlashListener(listener);
    }

    public void setFlashEnabled(boolean isEnabled) {
        engine.setFlashEnabled(isEnabled);
    }

    public void setAutofocusMode(String value) {
        engine.setAutofocusMode(value);
    }

    public void setFrontCamera(boolean isEnabled) {
        engine.setFrontCamera(isEnabled);
    }

    public void setLockOrientation(boolean isEnabled) {
        engine.setLockOrientation(isEnabled);
    }

    public void setMultipleDecodeAllowed(boolean isEnabled) {
        engine.setMultipleDecodeAllowed(isEnabled);
    }

    public void setViewportMode(OcrPreviewMode mode) {
        engine.setViewportMode(mode);
    }

    public void setPluginText(String text) {
        engine.setPluginText(text);
    }

    public void setSoundEnabled(boolean isEnabled) {
        engine.setSoundEnabled(isEnabled);
    }

    public void setSymbologies(Symbology2[] symbologies) {
        engine.setSymbologies(symbologies);
    }

    public void setTriggerMode(TriggerScanningType type) {
        engine.setTriggerMode(type);
    }

    public void setVibrate(boolean isEnabled) {
        engine.setVibrate(isEnabled);
    }

    /**
     * The engine delivers one result batch per scan session unless continuous.
     */
    public void setContinuous(boolean isEnabled) {
        // Writes the engine's singleShot field directly: continuous true means singleShot false.
        engine.singleShot = !isEnabled;
    }

    public void setZoomPercent(int value) {
        engine.setZoomPercent(value);
    }

    public void setAimerVisible(boolean isEnabled) {
        engine.setAimerVisible(isEnabled);
    }

    public void start() {
        engine.resumeDecoding();
    }

    public void stop() {
        engine.pauseDecoding();
    }

    public void applySettings(ScannerSettings settings) {
        engine.applySettings(settings);
    }

    public boolean finishDecoderActivity() {
        // Always asks the engine to finish with the flag set to true.
        return engine.finishDecoderActivity(true);
    }

    public CameraTypes getCameraType() {
        return engine.getActiveCamera();
    }

    public List getCameraList() {
        return engine.getCameraList();
    }

    public ScannerMode getMode() {
        return engine.getScanMode();
    }

    public SettingsApplier getEngineBase() {
        return engine.getModeHandler();
    }

    public int getCurrentZoom() { return engine.getCurrentZoom(); }

    public boolean initCamera() {
        return engine.initCamera();
    }

    public boolean isBatchSupported() {
        // Batch support is reported from the same locked flag that makes resolveSymbology pick
        // UPC_E and CODE_128.
        return BarcodeScanner.isLocked();
    }

    public boolean isCameraOpen() {
        return engine.isCameraOpen();
    }

    public boolean isScannerActive() {
        return engine.isScannerActive();
    }

    public boolean isDecodingEnabled() {
        return engine.isDecodingEnabled();
    }

    public boolean isSelectionEnabled() {
        return engine.isSelectionEnabled();
    }

    public boolean isBeepEnabled() {
        // Reads the batch sound flag from the engine's current settings.
        return engine.getSettings().isBatchSound();
    }

    public boolean hasCameraList() {
        // Calls getCameraList twice; true only for a non-null, non-empty list.
        return engine.getCameraList() != null && !engine.getCameraList().isEmpty();
    }

    public boolean isFlashlightHidden() {
        return engine.isFlashlightHidden();
    }

    public void setKeepCameraInitialized(boolean isEnabled) {
        engine.setKeepCameraInitialized(isEnabled);
    }

    public boolean openDecoderActivity(Intent data) {
        return engine.openDecoderActivity(data);
    }

    public void setMode(ScannerMode mode) {
        engine.setScanMode(mode);
    }

    public void setAccentColor(int color) {
        engine.setAccentColor(color);
    }

    public static boolean isActivated(Context context) {
        return ActivationManager.isActivated(context);
    }

    public static boolean hasCameraPermission(Context context) {
        // Compares the runtime CAMERA permission state with PERMISSION_GRANTED through
        // ContextCompat.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
