/*
 * Ties a barcode scan engine into the app: it shows or launches the decoder, pushes preference,
 * service and profile settings into a ScanEngineManager, and activates the engine with a key.
 * Activation first tries tryLoadStoredKey, which reads and decrypts a key file. If the engine is
 * still not activated, downloadKey posts a form through requestKey, then validates the returned
 * bytes and stores them encrypted. activate must run off the main thread, and showProgress holds
 * such a caller until its dialog is on screen. The static progressDialog and activating fields are
 * shared by every caller.
 */
package com.norsatix.android.torvovia;

import app.scan.Analytics;
import app.scan.AnalyticsTracker;
import app.scan.BatchSettings;
import app.scan.FramingModeHandler;
import app.scan.FusionModeHandler;
import app.scan.ScanEngineManager;
import app.scan.ScannerMode;
import app.scan.ScannerSettings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.torvovia.libs.scanengine.SEDecodeComponent;
import com.torvovia.libs.scanengine.SEDecoderActivity;
import com.honeywell.camera.CameraTypes;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * As an activity, onPause leaves through a back press unless already finishing and reports an
 * unfinished scan to ScanController, while onStart reconnects the shared scanner before the base
 * class starts.
 */
public class CRDecoderActivity extends SEDecoderActivity {
    /**
     * Set by tryLoadStoredKey when it posts the activation dialog, and cleared on the main thread
     * once that dialog has been shown; while true, activate shows neither its progress dialog nor
     * its result toast.
     */
    public static boolean activating = false;
    /**
     * Forwards events and exceptions raised inside the scan library to the app's own logging, once
     * registerTracker has installed it.
     */
    public static final AnalyticsTracker tracker = new AnalyticsTracker() {
        @Override
        public void trackEvent(String name, Map properties) {
            TorvoVia.logEventWithMap(name, properties);
        }

        @Override
        public void trackException(String name, Exception e) {
            TorvoVia.logException(name, e);
        }
    };
    /**
     * The one dialog shared by showProgress and dismissProgress; showProgress dismisses any
     * earlier one before replacing this reference.
     */
    public static ProgressDialog progressDialog = null;

    public CRDecoderActivity() {
    }

    /**
     * Returns false with no manager or without camera permission. With an embedded component, the
     * engine is started in place and the view shown. Without one, this activity is launched
     * through retryStart. True means the start was begun, not that the decoder is already open.
     */
    public static boolean startDecoderView(Context context, ScanEngineManager scanManager, SEDecodeComponent component) {
        if (scanManager == null) {
            return false;
        } else if (!TorvoViaApp.checkOrRequestPermission("android.permission.CAMERA", context, true)) {
            return false;
        } else {
            if (component != null) {
                scanManager.start();
                component.setVisibility(View.VISIBLE);
            } else {
                // A 2000 ms budget in 50 ms steps gives at most 41 launch attempts, with remaining
                // times of 2000, 1950 and so on down to 0, because the call at 0 still tries once.
                retryStart(scanManager, context, 2000L);
            }

            return true;
        }
    }

    /**
     * FRAMING and TARGETING modes set the rect on the framing handler and FUSION on the fusion
     * handler, while every other mode ignores the rect; the cast relies on the engine base
     * matching the current mode.
     */
    public static void applyScanRect(ScanEngineManager scanManager, Rect rect) {
        ScannerMode mode = scanManager.getMode();
        if (mode != ScannerMode.FRAMING && mode != ScannerMode.TARGETING) {
            if (ScannerMode.FUSION == mode) {
                ((FusionModeHandler)scanManager.getEngineBase()).setFrameRect(rect);
            }
        } else {
            ((FramingModeHandler)scanManager.getEngineBase()).setFramingRect(rect);
        }

    }

    /**
     * On the main thread the dialog is shown at once. From any other thread it is posted, and the
     * caller polls every 100 ms until the posted runnable has run, so work that follows starts
     * only once the dialog exists.
     */
    public static void showProgress(final Context context, final int messageId) {
        // Set on the main thread and read on the caller's thread, so an atomic is used to make the
        // change visible across threads.
        final AtomicBoolean shown = new AtomicBoolean(false);
        Runnable showDialog = new Runnable() {
            public void run() {
                AppUtils.dismissDialog(context, CRDecoderActivity.progressDialog);
                CRDecoderActivity.progressDialog = ProgressDialog.show(context, null, context.getString(messageId));
                shown.set(true);
            }
        };
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnMainThread(context, showDialog);

            // Block the calling background thread until the dialog is on screen.
            while (!shown.get()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    Log.e("readr", "Sleep interrupted waiting for Dialog to be shown");
                }
            }
        } else {
            showDialog.run();
        }

    }

    /**
     * Returns at once and the runnable runs later on the context's main looper, so any result must
     * be signalled back, as showProgress does.
     */
    public static void runOnMainThread(Context context, Runnable runnable) {
        (new Handler(context.getMainLooper())).post(runnable);
    }

    /**
     * Synchronized on the class, so concurrent callers activate one at a time; it does nothing
     * when the engine is already activated or a stored key works. The key request below is
     * synchronous, which is why the main thread is refused.
     */
    public static synchronized void activate(final Context context, final ServiceConfig service, boolean interactive, String eventName) {
        if (!ScanEngineManager.isActivated(context) && !tryLoadStoredKey(context)) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new RuntimeException("Do not attempt to activate on the UI Thread!");
            }

            // The progress dialog appears only for interactive calls with no activation dialog
            // pending, and a non-blank eventName is logged with no properties.
            if (interactive && !activating) {
                showProgress(context, StringIds.activatingDecoder);
            }

            if (AppUtils.isNotBlank(eventName)) {
                TorvoVia.logEventWithMap(eventName, (Map<String, String>)null);
            }

            downloadKey(context, service);
            // activating is read again here, and it can differ from the check above once the
            // posted activation dialog has cleared it.
            if (interactive && !activating) {
                dismissProgress(context);
                if (interactive) {
                    // The toast reports the engine's final state, not the return value of
                    // downloadKey.
                    ToastUtils.showToastRes(context, ScanEngineManager.isActivated(context) ? StringIds.decoderActivated : StringIds.decoderActivationFailed, Toast.LENGTH_SHORT);
                }
            }
        }

    }

    /**
     * Only a valid key is applied and saved. The result reflects the engine, so it is true for an
     * already activated engine even when the given key is rejected.
     */
    public static boolean activateWithKey(Context context, byte[] key) {
        if (isValidKey(key)) {
            ScanEngineManager.activate(context, key);
            storeKey(context, key);
        }

        return ScanEngineManager.isActivated(context);
    }

    /**
     * A valid stored key activates the engine. Otherwise, when uploads are pending, the activation
     * dialog is posted to the main thread and activating stays true until it has been shown. The
     * result is true whenever the engine is activated, even from an earlier call.
     */
    public static boolean tryLoadStoredKey(final Context context) {
        byte[] key = readStoredKey(context);
        if (isValidKey(key)) {
            ScanEngineManager.activate(context, key);
        } else if (EmodeManager.hasPendingUploads()) {
            activating = true;
            runOnMainThread(context, new Runnable() {
                public void run() {
                    EmodeManager.showActivationDialog(context);
                    CRDecoderActivity.activating = false;
                }
            });
        }

        return ScanEngineManager.isActivated(context);
    }

    /**
     * A failed request yields null, which fails isValidKey, so nothing is stored and the return
     * simply reports whether the engine was already activated.
     */
    public static boolean downloadKey(Context context, ServiceConfig service) {
        byte[] key = requestKey(context, service);
        if (isValidKey(key)) {
            ScanEngineManager.activate(context, key);
            storeKey(context, key);
        }

        return ScanEngineManager.isActivated(context);
    }

    /**
     * Without a component nothing happens at all, and without a manager the view is hidden but no
     * engine is stopped.
     */
    public static void hideDecoderView(ScanEngineManager scanManager, SEDecodeComponent component) {
        if (component != null) {
            if (scanManager != null) {
                scanManager.stop();
            }

            component.setVisibility(View.GONE);
        }
    }

    /**
     * Each setting starts from a preference, may be replaced by the current service, then by the
     * profile, and is pushed to the engine only at the end. It throws when ScanController.instance
     * or the manager is missing.
     */
    public static void applySettings(ScannerSettings profile, boolean feedback, ScanEngineManager scanManager) {
        if (ScanController.instance != null && scanManager != null) {
            ScanController.connectSharedScanner();
            boolean flashlight = OptionsActivity.getBoolPref("flashlight", false);
            boolean frontCamera = OptionsActivity.getBoolPref("frontcam", false);
            // Sound and vibration preferences count only when feedback is requested, though a
            // profile can still switch them on below.
            boolean sound = feedback && OptionsActivity.getBoolPref("sound", true);
            boolean vibrate = feedback && OptionsActivity.getBoolPref("vibrate", false);
            boolean zoomVisible = OptionsActivity.getBoolPref("zoom_visible", false);
            boolean basicEngine = false;
            String cameraTypeId = OptionsActivity.getStringPref("camera_type_id", (String)null, false);
            boolean hasCameraType;
            // A stored camera type counts only when its key resolves to a known camera type.
            if (AppUtils.isNotBlank(cameraTypeId) && CameraTypes.getByKey(cameraTypeId) != null) {
                hasCameraType = true;
            } else {
                hasCameraType = false;
            }

            boolean keepScreenOn = OptionsActivity.getBoolPref("keepscreenon", false);
            String symbologies = OptionsActivity.getStringPref("syms", (String)null, true);
            String focusMode = OptionsActivity.getStringPref("camerafocusmode", (String)null, false);
            ServiceConfig service = MainActivities.instance != null ? MainActivities.instance.service : null;
            if (service != null && service.isBasicEngine()) {
                basicEngine = true;
            }

            // A basic-engine service discards the profile, so the branch without a profile sets
            // the mode, trigger and colours from preferences.
            ScannerSettings activeProfile = profile;
            if (service != null) {
                String serviceSymbologies = service.symbologies;
                // Service symbologies replace the preference list, but a profile may replace them
                // again further down.
                if (serviceSymbologies != null) {
                    symbologies = serviceSymbologies;
                }

                scanManager.setLockedMode(basicEngine);
                scanManager.setTimeout(service.basicEngineDelay);
                if (service.isBasicEngine()) {
                    activeProfile = null;
                }
            }

            boolean lockOrientation = true;
            if (activeProfile != null) {
                scanManager.applySettings(activeProfile);
                // A front-camera profile deletes the stored camera type and turns off camera type
                // handling, so the front flag alone picks the camera.
                if (activeProfile.isFrontCamera()) {
                    OptionsActivity.removePref("camera_type_id");
                    frontCamera = true;
                    hasCameraType = false;
                }

                // Profile flags can only switch flash, vibration and sound on, never off; zoom
                // visibility, orientation lock and screen awake change only when the profile
                // carries a value.
                if (activeProfile.isFlash()) {
                    flashlight = true;
                }

                if (activeProfile.isVibrate()) {
                    vibrate = true;
                }

                if (activeProfile.isSound()) {
                    sound = true;
                }

                if (activeProfile.hasZoomVisible()) {
                    zoomVisible = activeProfile.isZoomVisible();
                }

                if (activeProfile.hasLockOrientation()) {
                    lockOrientation = activeProfile.isLockOrientation();
                }

                if (activeProfile.hasScreenAwakeEnabled()) {
                    keepScreenOn = activeProfile.isScreenAwakeEnabled();
                }

                // With feedback set, the profile's string is used even when null. For example,
                // feedback true and a profile without symbologies leaves symbologies null, so no
                // barcode types are applied below.
                if (activeProfile.getSymbologiesString() != null || feedback) {
                    symbologies = activeProfile.getSymbologiesString();
                }

                if (activeProfile.hasFocusMode()) {
                    focusMode = activeProfile.getFocusMode();
                }

                // A profile camera type that does not resolve clears both hasCameraType and
                // cameraTypeId, so the front flag decides the camera.
                if (OptionsActivity.isCameraTypeAvailable(activeProfile)) {
                    boolean knownType;
                    if (CameraTypes.getByKey(activeProfile.getCameraType()) != null) {
                        knownType = true;
                    } else {
                        knownType = false;
                    }

                    hasCameraType = knownType;
                    String typeId;
                    if (CameraTypes.getByKey(activeProfile.getCameraType()) != null) {
                        typeId = activeProfile.getCameraType();
                    } else {
                        typeId = null;
                    }

                    cameraTypeId = typeId;
                }
            } else {
                scanManager.setMode(OptionsActivity.getScannerMode());
                if (scanManager.getMode() == ScannerMode.BATCH) {
                    BatchSettings batch = (BatchSettings)scanManager.getEngineBase();
                    // A batch with no summary is given a label of a single newline.
                    if (batch.getSummary() == null) {
                        batch.setBatchLabel("\n");
                    }
                }

                scanManager.setTriggerMode(OptionsActivity.getTriggerType());
                scanManager.setContinuous(false);
                int frameColor;
                // For example, with a basic engine the frame is white and the flashlight control
                // shown, because true ^ true is false; otherwise the frame is yellow and the
                // control hidden.
                if (basicEngine) {
                    frameColor = Color.WHITE;
                } else {
                    frameColor = Color.YELLOW;
                }

                scanManager.setAccentColor(frameColor);
                scanManager.engine.setFlashlightHidden(true ^ basicEngine);
                scanManager.setPluginText("");
            }

            // The stored decode frame is used only when no profile frame or percentage frame
            // exists. With a basic engine, no stored frame and a framing-handler mode, a 75 x 75
            // framing size is set instead.
            if (hasScanRect(scanManager) && (activeProfile == null || activeProfile.getFrame() == null && activeProfile.getPercentageFrame() == null)) {
                Rect frame = OptionsActivity.getDecodeFrame();
                if (frame != null) {
                    applyScanRect(scanManager, frame);
                } else if (basicEngine && ScannerMode.FUSION != scanManager.getMode()) {
                    ((FramingModeHandler)scanManager.getEngineBase()).setFramingSize(75, 75);
                }
            }

            // The stored zoom percent, defaulting to 0, is used only when the engine supports zoom
            // and the profile sets no zoom level.
            if (scanManager.engine.isZoomSupported() && (activeProfile == null || !activeProfile.hasZoomLevel())) {
                scanManager.setZoomPercent(OptionsActivity.readIntSetting("zoompercent", 0));
            }

            if (symbologies != null) {
                BarcodeTypes.applyTypes(scanManager, symbologies);
            }

            // A known camera type also rewrites the frontcam preference, so the stored flag
            // matches whether that type is one of the two front types.
            if (hasCameraType) {
                CameraTypes cameraType = CameraTypes.getByKey(cameraTypeId);
                scanManager.setCameraType(cameraType);
                boolean isFront;
                if (CameraTypes.FRONT_CAMERA != cameraType && CameraTypes.FRONT != cameraType) {
                    isFront = false;
                } else {
                    isFront = true;
                }

                OptionsActivity.putBooleanPref("frontcam", isFront);
                scanManager.setFrontCamera(isFront);
            } else {
                scanManager.setFrontCamera(frontCamera);
            }

            scanManager.setFlashEnabled(flashlight);
            scanManager.setSoundEnabled(sound);
            scanManager.setVibrate(vibrate);
            scanManager.setAimerVisible(zoomVisible);
            if (focusMode != null) {
                scanManager.setAutofocusMode(focusMode);
            }

            scanManager.setLockOrientation(lockOrientation);
            scanManager.setKeepScreenOn(keepScreenOn);
        } else {
            // The message reports whether ScanController.instance was null; false there means the
            // manager was the missing part.
            throw new RuntimeException("Scanner.Decoder not initialized. isNull = " + (ScanController.instance == null));
        }
    }

    /**
     * The URL defaults to a string resource. A service must allow the decoder and supply at least
     * one URL, and basicEngineUrl wins over swiftDecoderUrl, so a service with both posts to the
     * basic engine URL. Any exception while posting gives null.
     */
    public static byte[] requestKey(Context context, ServiceConfig service) {
        String url = context.getString(StringIds.activationUrl);
        if (service != null) {
            if (!service.usesSwiftDecoder()) {
                Log.e("readr", "Service not authorized to activate!");
                return null;
            }

            url = service.swiftDecoderUrl;
            if (url == null && service.basicEngineUrl == null) {
                Log.e("readr", "Service not authorized to activate!");
                return null;
            }

            String basicUrl = service.basicEngineUrl;
            if (basicUrl != null) {
                url = basicUrl;
            }
        }

        String token;
        String userId;
        if (service != null) {
            token = service.getToken();
            userId = service.getUserId();
        } else {
            // Without a service the demo account is used.
            userId = "sdpro_demo";
            token = "YOUR_DEMO_TOKEN";
        }

        try {
            // A LinkedHashMap keeps the form fields in the order they are put.
            LinkedHashMap params = new LinkedHashMap();
            params.put("action", "activate");
            params.put("decoder", BarcodeTypes.getFirmwareVersion(ScanController.ScanEngine.SWIFT));
            params.put("token", token);
            params.put("udid", TorvoVia.getUdid(context));
            params.put("userid", userId);
            params.put("os", "android-" + Build.VERSION.RELEASE);
            params.put("appversion", TorvoVia.getAppVersion(context));
            byte[] result = UploadTaskManager.postFormForBytes(url, params);
            return result;
        } catch (Exception e) {
            Log.e("readr", "Failed to download key.bin", e);
            return null;
        }
    }

    /**
     * Uses the same mode dispatch as applyScanRect, and returns null in modes with neither
     * handler.
     */
    public static Rect getScanRect(ScanEngineManager scanManager) {
        ScannerMode mode = scanManager.getMode();
        if (mode != ScannerMode.FRAMING && mode != ScannerMode.TARGETING) {
            return ScannerMode.FUSION == mode ? ((FusionModeHandler)scanManager.getEngineBase()).getWindowRect() : null;
        } else {
            return ((FramingModeHandler)scanManager.getEngineBase()).getWindowRect();
        }
    }

    public static void dismissProgress(Context context) {
        AppUtils.dismissDialog(context, progressDialog);
    }

    /**
     * Decides whether applySettings may set a stored frame: FRAMING and TARGETING report whether
     * framing is active, FUSION whether a window is in use, and other modes give false.
     */
    public static boolean hasScanRect(ScanEngineManager scanManager) {
        ScannerMode mode = scanManager.getMode();
        if (mode != ScannerMode.FRAMING && mode != ScannerMode.TARGETING) {
            return ScannerMode.FUSION == mode ? ((FusionModeHandler)scanManager.getEngineBase()).isInWindow() : false;
        } else {
            return ((FramingModeHandler)scanManager.getEngineBase()).isFramingActive();
        }
    }

    // A key is accepted only with the expected length and checksum.
    public static boolean isValidKey(byte[] key) {
        // A null key returns false before any hashing is done.
        return key != null && 2617 == key.length && "40a472c8376c8f9a37e94c5910457529".equalsIgnoreCase(CryptoUtils.md5BytesHex(key));
    }

    // Retries every 50 ms until the decoder takes the intent or the remaining time runs out.
    public static void retryStart(final ScanEngineManager scanManager, final Context context, final long remainingMillis) {
        Intent intent = new Intent();
        intent.setFlags(0x10010000);
        intent.setClass(context, CRDecoderActivity.class);
        // A retry is scheduled on the main looper only when the decoder refused the intent and
        // time remains, with 50 ms taken off each round.
        if (!scanManager.openDecoderActivity(intent) && remainingMillis > 0L) {
            (new Handler(context.getMainLooper())).postDelayed(new Runnable() {
                public void run() {
                    CRDecoderActivity.retryStart(scanManager, context, remainingMillis - 50L);
                }
            }, 50L);
        }

    }

    /**
     * Returns null when there is no file or when decryption throws. A null read is returned as it
     * is, and callers check validity themselves.
     */
    public static byte[] readStoredKey(Context context) {
        File file = new File(context.getFilesDir(), "ENCRYPTION_KEY_PLACEHOLDER");
        if (!file.exists()) {
            return null;
        } else {
            byte[] data = UploadTaskManager.readFileBytes(file);
            if (data != null) {
                try {
                    data = CryptoUtils.decryptToBytes(data, "ENCRYPTION_KEY_PLACEHOLDER");
                } catch (Exception e) {
                    Log.e("readr", "Decryption trouble", e);
                    return null;
                }
            }

            return data;
        }
    }

    public static void registerTracker() {
        Analytics.setTracker(tracker);
    }

    /**
     * Encrypts a valid key into the same file that readStoredKey decrypts. Returns false for an
     * invalid key, a null encryption result or any exception.
     */
    public static boolean storeKey(Context context, byte[] key) {
        if (isValidKey(key)) {
            try {
                byte[] encrypted = CryptoUtils.encryptToBytes(key, "ENCRYPTION_KEY_PLACEHOLDER");
                if (encrypted != null) {
                    boolean written = UploadTaskManager.writeFileBytes(encrypted, new File(context.getFilesDir(), "ENCRYPTION_KEY_PLACEHOLDER"));
                    return written;
                }
            } catch (Exception e) {
                Log.e("readr", "Encryption trouble", e);
            }
        }

        return false;
    }

    /**
     * Passing no component makes startDecoderView launch this activity rather than show an
     * embedded view.
     */
    public static boolean startDecoder(Context context, ScanEngineManager scanManager) {
        return startDecoderView(context, scanManager, (SEDecodeComponent)null);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A pause that is not a finish triggers a back press. The scan is then reported as not done,
     * but only while the scanner is available and no dialog is showing.
     */
    public void onPause() {
        if (!this.isFinishing()) {
            this.onBackPressed();
        }

        if (ScanController.instance != null && ScanController.instance.isScannerAvailable() && !ScanController.instance.isDialogShowing()) {
            ScanController.instance.onScanDone(false);
        }

        super.onPause();
    }

    /**
     * The shared scanner is reconnected before the base class starts, so the decoder has a scanner
     * when it starts.
     */
    public void onStart() {
        ScanController.connectSharedScanner();
        super.onStart();
    }
}
