/*
 * Wraps a shared camera barcode decoder and rebuilds a mode-specific overlay plugin and settings
 * handler whenever the scanner mode changes. Results arrive through onHSMDecodeResult,
 * onPanoramicDecodeResult, onResultsDecoded or the customDecode hook. They pass through
 * buildResults, optional text replacement and result filtering, then handleResults. There,
 * single-shot mode lets only the first batch through and pauses decoding before deliverResults
 * gives feedback, closes the decoder activity and calls a soft-referenced listener. The static
 * locked flag is shared by every instance; it forces several setters to restrictive values and
 * changes the symbology code mapping. Most setters and getters need settings to be set first,
 * which setScanMode or applySettings does and getInstance triggers.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.torvovia.libs.scanengine.SEDecoderActivity;
import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.ImageUtils;
import com.honeywell.barcode.Symbology;
import com.honeywell.camera.CameraManager;
import com.honeywell.camera.CameraTypes;
import com.honeywell.camera.CustomDecoder;
import com.honeywell.misc.HSMMetrics;
import com.honeywell.misc.HSMMetricsSink;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.decode.DecodeResultListener;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class BarcodeScanner implements DecodeResultListener, StateListener, DecodeListener, CustomDecoder {

	/**
	 * Tag used when customDecode logs an exception.
	 */
	public static final String TAG = "b";

	public Context context;
	public HSMDecoder decoder;

	/**
	 * Held softly, so getListener can return null after memory pressure even though a listener was
	 * set.
	 */
	public SoftReference<StateListener> flashListenerRef;
	public SoftReference<ResultCallback> resultListenerRef;
	public SettingsApplier modeHandler;
	public Decoder customDecoder;
	public Gs1Decoder textReplacement;
	/**
	 * Maps decode results made from custom decoder output back to the full BarcodeResult.
	 * setCustomDecoder creates it, toDecodeResults fills it and buildResults drains it.
	 */
	public HashMap<HSMDecodeResult, BarcodeResult> resultCache;
	/**
	 * Gate for single-shot delivery: handleResults flips it to true for the first batch, and
	 * resumeDecoding resets it.
	 */
	public final AtomicBoolean resultHandled = new AtomicBoolean(false);

	/**
	 * Set to true by the constructor; when true, handleResults lets through one batch per resume
	 * and closes the scanner activity on delivery.
	 */
	public volatile boolean singleShot;
	public DecodeBasePlugin plugin;
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	public static BarcodeScanner instance;
	public ScannerSettings settings;
	/**
	 * Forwards decoder metric events and exceptions to Analytics; the constructor installs it.
	 */
	public static final HSMMetricsSink metricsSink = new HSMMetricsSink() {
		@Override
		public void trackEvent(String eventType, Map data) {
			Analytics.trackEvent(eventType, data);
		}

		@Override
		public void trackException(String eventName, Exception exceptionThrown) {
			Analytics.trackException(eventName, exceptionThrown);
		}
	};
	/**
	 * Static, so locking affects every instance. Read by the setters that clamp values and by
	 * addSymbologyCodes.
	 */
	public static boolean locked;
	/**
	 * Wait before delivering results; handleResults applies it only while locked.
	 */
	public long delayMillis = 0;

	/**
	 * Built from JSON by setResultFilter; null means processResults does no filtering.
	 */
	public SmartScanConfig resultFilter;

	/**
	 * Keeps the application context, so this long-lived object holds no Activity. The camera is
	 * not kept initialized and single-shot is on. settings stays null until setScanMode or
	 * applySettings runs.
	 */
	public BarcodeScanner(Context context) {
		this.context = context.getApplicationContext();
		decoder = HSMDecoder.getInstance(this.context);
		decoder.keepCameraInitialized(false);
		HSMMetrics.setSink(metricsSink);
		singleShot = true;
	}

	/**
	 * Falls back to the input text when there are no rules or when the rule decoder returns null.
	 */
	public static String replaceText(String text, JSONArray rules) {
		if (rules != null) {
			String replaced = Gs1Decoder.fromRules(rules).decode(text);
			if (replaced != null) {
				return replaced;
			}
		}
		return text;
	}

	/**
	 * Corners go clockwise from top-left as x,y pairs. Example: rect (10,20,110,70) gives [10,20,
	 * 110,20, 110,70, 10,70]. A null rect leaves every coordinate at 0.
	 */
	public static BarcodeBounds toBarcodeBounds(Rect rect, int originalDataWidth, int originalDataHeight) {
		int[] pbCoordinates = new int[8];
		if (rect != null) {
			pbCoordinates[0] = rect.left;
			pbCoordinates[1] = rect.top;
			pbCoordinates[2] = rect.right;
			pbCoordinates[3] = rect.top;
			pbCoordinates[4] = rect.right;
			pbCoordinates[5] = rect.bottom;
			pbCoordinates[6] = rect.left;
			pbCoordinates[7] = rect.bottom;
		}

		return new BarcodeBounds(pbCoordinates, originalDataWidth, originalDataHeight);
	}

	/**
	 * Only the top-left and bottom-right corners are read; the other two are ignored.
	 */
	public static Rect toRect(BarcodeBounds barcodeBounds) {
		if (barcodeBounds == null)
			return null;

		return new Rect(barcodeBounds.getTopLeft().x, barcodeBounds.getTopLeft().y,
				barcodeBounds.getBottomRight().x, barcodeBounds.getBottomRight().y);
	}

	/**
	 * Position and size are scaled separately with integer division, so fractions are truncated.
	 * Example: a view of 1000x500 and rect (100,50,300,150) mapped to 2000x1000 gives
	 * (200,100,600,300). A zero original width or height throws ArithmeticException.
	 */
	public static Rect scaleRect(int originalWidth, int originalHeight, Rect inputRect, int destWidth, int destHeight) {

		int inputRectHeight = inputRect.height();
		int inputRectWidth = inputRect.width();
		int inputStartingX = inputRect.left;
		int inputStartingY = inputRect.top;

		int destRectWidth = (inputRectWidth * destWidth) / originalWidth;
		int destRectHeight = (inputRectHeight * destHeight) / originalHeight;
		int destStartingX = (inputStartingX * destWidth) / originalWidth;
		int destStartingY = (inputStartingY * destHeight) / originalHeight;

		return new Rect(destStartingX, destStartingY, destStartingX + destRectWidth, destStartingY + destRectHeight);
	}

	/**
	 * Converts a rect from view coordinates to bitmap pixels; any null argument yields null.
	 */
	public static Rect mapRectToBitmap(Bitmap bitmap, View view, Rect rect) {
		if (rect == null || bitmap == null || view == null) {
			return null;
		}

		return scaleRect(view.getWidth(), view.getHeight(), rect, bitmap.getWidth(), bitmap.getHeight());
	}

	/**
	 * Builds a new filtered bitmap through a rotation matrix; a null source returns null.
	 */
	public static Bitmap rotateBitmap(Bitmap original, float angle) {
		if (original == null) {
			return null;
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(angle);

		int w = original.getWidth();
		int h = original.getHeight();

		return Bitmap.createBitmap(original, 0, 0, w, h, matrix, true);
	}

	/**
	 * Moves an axis-aligned box into the rotated frame, and the new bounds report the swapped
	 * image size (height, width). Angles other than ±90, ±180, 270 and -270 return the input
	 * unchanged. Example for 90 on a 640x480 image with rect (100,50,300,150): width 200 and
	 * height 100 give top 100, left 480-150=330, right 430, bottom 300, on a 480x640 frame.
	 */
	public static BarcodeBounds rotateBounds(BarcodeBounds currentBB, int rotationAngle) {
		if (rotationAngle != 0) {

			int imageWidth = currentBB.getOriginalImageWidth();
			int imageHeight = currentBB.getOriginalImageHeight();
			Rect rect = toRect(currentBB);
			int width = Math.abs(rect.left - rect.right);
			int height = Math.abs(rect.top - rect.bottom);
			if (rotationAngle == 90 || rotationAngle == -(360 - 90)) {
				rect.top = rect.left;
				rect.left = imageHeight - rect.bottom;
				rect.right = rect.left + height;
				rect.bottom = rect.top + width;
				return toBarcodeBounds(rect, imageHeight, imageWidth);
			} else if (Math.abs(rotationAngle) == 180) {
				rect.left = imageWidth - rect.right;
				rect.top = imageHeight - rect.bottom;
				rect.right = rect.left + height;
				rect.bottom = rect.top + width;
				return toBarcodeBounds(rect, imageHeight, imageWidth);
			} else if (rotationAngle == 270 || rotationAngle == -90) {
				rect.left = rect.top;
				rect.top = imageWidth - rect.right;
				rect.right = rect.left + height;
				rect.bottom = rect.top + width;
				return toBarcodeBounds(rect, imageHeight, imageWidth);
			}
		}
		return currentBB;
	}

	/**
	 * Returns the source uncropped when either argument is null or the crop reaches past the right
	 * or bottom edge.
	 */
	public static Bitmap cropBitmap(Bitmap source, Rect crop) {
		if (source == null || crop == null || crop.right > source.getWidth() || crop.bottom > source.getHeight()) {
			return source;
		}
		return Bitmap.createBitmap(source, crop.left, crop.top, crop.width(), crop.height());
	}

	public static String getApiVersion() {
		return HSMDecoder.getAPIVersion();
	}

	/**
	 * The first call also switches to DEFAULT mode, which creates settings, the plugin and the
	 * mode handler. Later calls ignore the context argument.
	 */
	public static BarcodeScanner getInstance(Context context) {
		if (instance == null) {
			instance = new BarcodeScanner(context);
			instance.setScanMode(ScannerMode.DEFAULT);
		}

		return instance;
	}

	public int getCurrentZoom() {
		return settings.getZoomLevel();
	}

	public ScannerSettings getSettings() {
		return settings;
	}

	/**
	 * Does nothing unless zoom is supported and the camera is open. Locked forces 0, and other
	 * values are clamped to 0..100. The percentage becomes a driver level by percent*max/100: 50%
	 * of a maximum of 30 gives 15. settings keeps the percentage, which getCurrentZoom returns.
	 */
	public void setZoomPercent(int percentage) {
		if (isZoomSupported()) {
			CameraManager cm = CameraManager.getInstance(context);
			if (cm.isCameraOpen()) {
				if (locked)
					percentage = 0;

				if (percentage > 0) {
					if (percentage >= 100)
						percentage = 100;
				} else
					percentage = 0;

				setCameraZoom(percentage * getMaxZoomLevel() / 100);
				settings.setZoomLevel(percentage);
			}
		}
	}

	public final void setCameraZoom(int level) {
		CameraManager cm = CameraManager.getInstance(context);
		cm.setZoom(level);
	}

	public void setShiftJisGuessing(boolean enabled) {
		decoder.enableGuessingShiftJIS(enabled);
	}

	/**
	 * An empty mode is not pushed to the decoder, but it is still stored in settings.
	 */
	public void setAutofocusMode(String autofocusMode) {
		if(!TextUtils.isEmpty(autofocusMode)) {
			decoder.setAutofocus(autofocusMode);
		}
		settings.setFocusMode(autofocusMode);
	}

	public void setAutoFocusWhileNotDecoding(boolean enabled) {
		CameraManager cm = CameraManager.getInstance(context);
		cm.setAutoFocusWhileNotDecoding(enabled);
	}

	public void setFrontCamera(boolean enabled) {
		decoder.setFrontCamera(enabled);
		settings.setFrontCamera(enabled);
	}

	public void setDelayMillis(long millis) {
		delayMillis = millis;
	}

	/**
	 * Like the other plugin-backed setters, this changes neither the plugin nor settings when no
	 * plugin exists.
	 */
	public void setFlashEnabled(boolean enabled) {
		DecodeBasePlugin plugin = this.plugin;
		if (plugin != null) {
			plugin.enableFlash(enabled);
			settings.setFlash(enabled);
		}
	}

	/**
	 * Stored as the screen-awake setting, which isScreenAwakeEnabled reads back.
	 */
	public void setScreenAwakeEnabled(boolean enabled) {
		settings.setScreenAwakeEnabled(enabled);
	}

	/**
	 * Must run after a single-shot delivery before another result can get through, because it
	 * reopens the resultHandled gate.
	 */
	public void resumeDecoding() {
		resultHandled.set(false);
		decoder.enableDecoding(true);
	}

	public void pauseDecoding() {
		decoder.enableDecoding(false);
	}

	/**
	 * Order matters: the single-shot gate and pause run before any delay, so callbacks arriving
	 * during the delay are dropped rather than queued.
	 */
	public void handleResults(BarcodeResult[] results) {
		if (singleShot) {
			// Only the first callback of a single-shot session is delivered
			if (!resultHandled.compareAndSet(false, true)) {
				Analytics.trackEvent("se_decode_duplicate_callback_dropped", null);
				return;
			}
			pauseDecoding();
		}

		if (locked && delayMillis > 0) {
			// On the main thread the delay is posted instead of slept, so the UI thread is not
			// blocked; the method returns before delivery.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				Handler mainThreadHandler = new Handler(Looper.getMainLooper());
				mainThreadHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						BarcodeScanner.this.deliverResults(results);
					}
				}, delayMillis);
				return;
			}
			try {
				// Off the main thread the calling thread blocks. If it is interrupted, the stack
				// trace is printed and results are still delivered.
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		deliverResults(results);
	}

	/**
	 * Feedback (vibration, beep) comes before the scanner is closed and the listener called. This
	 * casts the plugin to ConfigurablePlugin, so every non-null plugin must be one.
	 */
	public final void deliverResults(BarcodeResult[] decodeResults) {
		if (settings.isVibrate()) {
			vibrate();
		}
		playBeep();
		if (singleShot) {
			// Single-shot mode closes the scanner after one result
			finishDecoderActivity(false);
		}
		// The soft reference may have been cleared, in which case nothing is notified but feedback
		// and closing still happen.
		if (getResultListener() != null) {
			getResultListener().onResults(decodeResults);
		}

		// The trigger is reset only after the listener returns.
		if (plugin != null) {
			((ConfigurablePlugin) plugin).resetTrigger();
		}
	}

	/**
	 * Gives a 200 ms pulse. API 31+ looks the service up by class and older versions by name; API
	 * 26+ uses VibrationEffect and older versions use the long overload.
	 */
	public final void vibrate() {
		int sdk = Build.VERSION.SDK_INT;
		Vibrator vibrator;
		if (sdk >= 31) {
			vibrator = context.getSystemService(Vibrator.class);
		} else {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		if (vibrator != null && vibrator.hasVibrator()) {
			if (sdk >= 26) {
				vibrator.vibrate(VibrationEffect.createOneShot(200L, VibrationEffect.DEFAULT_AMPLITUDE));
				return;
			}
			vibrator.vibrate(200L);
		}
	}

	/**
	 * The plugin decides from its own sound setting whether the beep plays.
	 */
	public final void playBeep() {
		DecodeBasePlugin plugin = this.plugin;
		if (plugin != null) {
			((ConfigurablePlugin) plugin).beepIfSoundEnabled();
		}
	}

	/**
	 * Replaces all settings with the mode's defaults, so earlier customizations are lost.
	 * rebuildPlugin must run before the modeHandler calls because it may replace modeHandler.
	 */
	public void setScanMode(ScannerMode scannerMode) {
		settings = ScannerSettings.forMode(scannerMode);
		rebuildPlugin();
		modeHandler.clearExtraSettings();
		modeHandler.applySettings();
	}

	public SettingsApplier getModeHandler() {
		return modeHandler;
	}

	public ScannerMode getScanMode() {
		return settings.getScannerMode();
	}

	public boolean hasResultFilter() {
		return resultFilter != null;
	}

	public boolean hasTextReplacement() {
		return textReplacement != null;
	}

	/**
	 * Locked forces this off.
	 */
	public void setShowNonPrintableChars(boolean enabled) {
		if (locked)
			enabled = false;
		decoder.setShowNonPrintableChars(enabled);
	}

	public void toggleFlash(boolean enable) {
		decoder.toggleFlash(enable);
	}

	public void setPluginText(String customText) {
		DecodeBasePlugin plugin = this.plugin;
		if (plugin != null) {
			plugin.setText(customText);
			settings.setOverlayText(customText);
		}
	}

	public void setPluginTextColor(int textColor) {
		DecodeBasePlugin plugin = this.plugin;
		if (plugin != null) {
			plugin.setTextColor(textColor);
			settings.setOverlayTextColor(textColor);
		}
	}

	/**
	 * Stored as the flashlight-hidden setting, which isFlashlightHidden reads back.
	 */
	public void setFlashlightHidden(boolean hidden) {
		settings.setFlashlightHidden(hidden);
	}

	public void setAimerEnabled(boolean isEnabled) {
		DecodeBasePlugin plugin = this.plugin;
		if (plugin != null) {
			plugin.enableAimer(isEnabled);
			settings.setAimer(isEnabled);
		}
	}

	public void setAimerColor(int color) {
		DecodeBasePlugin plugin = this.plugin;
		if (plugin != null) {
			plugin.setAimerColor(color);
			settings.setAimerColor(color);
		}
	}

	public void setAimerVisible(boolean isVisible) {
		if (locked)
			isVisible = false;
		settings.setZoomVisible(isVisible);
	}

	public void setKeepCameraInitialized(boolean enabled) {
		decoder.keepCameraInitialized(enabled);
	}

	public void setMultipleDecodeAllowed(boolean isAllowed) {
		if (locked)
			isAllowed = false;
		settings.setOcrScanning(isAllowed);
	}

	/**
	 * Also routes through setAimerColor and setPluginTextColor, so those colours are stored too.
	 * With no plugin, nothing is applied or stored.
	 */
	public void setAccentColor(int accentColor) {
		DecodeBasePlugin plugin = this.plugin;
		if (plugin != null) {
			plugin.setAccentColor(accentColor);
			setAimerColor(accentColor);
			setPluginTextColor(accentColor);
			settings.setAccentColor(accentColor);
		}
	}

	public void setSoundEnabled(boolean enabled) {
		DecodeBasePlugin plugin = this.plugin;
		if (plugin != null) {
			plugin.enableSound(enabled);
			settings.setSound(enabled);
		}
	}

	/**
	 * Everything in Symbology.SYMS is disabled before the new ids are enabled, so earlier
	 * selections do not linger. When locked, only entries listed by getAllSymbologies are kept.
	 */
	public void setSymbologies(Symbology2[] symbologies) {
		if (locked) {
			symbologies = filterSupportedSymbologies(symbologies);
		}
		decoder.disableSymbology(Symbology.SYMS);
		decoder.enableSymbology(toSymbologyIds(symbologies));
		settings.setSymbologies(symbologies);
	}

	public void setLockOrientation(boolean shouldLockOrientation) {
		settings.setLockOrientation(shouldLockOrientation);
	}

	/**
	 * A null type is ignored; the front-camera setting is derived from whether the type is
	 * FRONT_CAMERA.
	 */
	public void setActiveCamera(CameraTypes type) {
		if (type == null) {
			return;
		}
		decoder.setActiveCamera(type);
		settings.setFrontCamera(type == CameraTypes.FRONT_CAMERA);
	}

	public void setVibrate(boolean enabled) {
		settings.setVibrate(enabled);
	}

	/**
	 * The soft reference does not keep the listener alive, so the caller must hold its own strong
	 * reference. Null clears it.
	 */
	public void setResultListener(ResultCallback listener) {
		resultListenerRef = (listener == null) ? null : new SoftReference<ResultCallback>(listener);
	}

	public void setFlashListener(StateListener listener) {
		flashListenerRef = (listener == null) ? null : new SoftReference<StateListener>(listener);
	}

	/**
	 * With a BatchResultsView plugin, the rules are handed to the plugin and processResults then
	 * skips its own replacement. Locked clears both the stored config and the decoder.
	 */
	public void setTextReplacement(JSONArray jsonArray) {
		if (locked) {
			settings.setGs1Config(null);
			textReplacement = null;
		} else {
			settings.setGs1Config(jsonArray);
			textReplacement = Gs1Decoder.fromRules(jsonArray);
			if (isCustomPluginActive()) {
				((com.torvovia.libs.scanengine.BatchResultsView) plugin).setResultFilter(textReplacement);
			}
		}
	}

	/**
	 * Locked stores a null config. A BatchResultsView plugin receives the filter itself, and
	 * processResults then skips filtering.
	 */
	public void setResultFilter(JSONArray config) {
		if (locked) {
			config = null;
		}
		settings.setSmartScanConfig(config);
		resultFilter = SmartScanConfig.fromJson(config);
		if (isCustomPluginActiveForFilter()) {
			((com.torvovia.libs.scanengine.BatchResultsView) plugin).setBatchListener(resultFilter);
		}
	}

	/**
	 * Locked stores null, which makes isHoldTrigger, isToggleTrigger and isTriggerActive all
	 * false.
	 */
	public void setTriggerMode(TriggerScanningType type) {
		settings.setTriggerScanningType(locked ? null : type);
	}

	public boolean finishDecoderActivity(boolean complete) {
		return SEDecoderActivity.finishActiveInstance(complete);
	}

	public boolean openDecoderActivity(Intent data) {
		return SEDecoderActivity.openDecoderActivity(data, context);
	}

	public boolean isScannerActive() {
		return SEDecoderActivity.isOpen();
	}

	public DecodeBasePlugin getPlugin() {
		return plugin;
	}

	/**
	 * Like deliverResults, this casts the plugin to ConfigurablePlugin and throws
	 * ClassCastException if it is not one.
	 */
	public boolean isAutoScanning() {
		return ((ConfigurablePlugin) getPlugin()).isAutoScanning();
	}

	public boolean initCamera() {
		return decoder.initCameraConnection();
	}

	public boolean isCameraOpen() {
		return decoder.isCameraOpen();
	}

	public boolean isAimerEnabled() {
		return settings.isAimerEnabled();
	}

	public boolean isFlashToggled() {
		return decoder.isFlashToggled();
	}

	/**
	 * Any exception from the camera manager is printed and reported as no flash.
	 */
	public boolean isFlashSupported() {
		try {
			return CameraManager.getInstance(context).isFlashSupported();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean isZoomSupported() {
		return CameraManager.getInstance(context).isZoomSupported();
	}

	public boolean isFlashlightHidden() {
		return settings.isFlashlightHidden();
	}

	public boolean isScreenAwakeEnabled() {
		return settings.isScreenAwakeEnabled();
	}

	public boolean isSelectionEnabled() {
		return settings.isSelectingMode();
	}

	public boolean isOrientationLocked() {
		return settings.isLockOrientation();
	}

	public boolean isZoomVisible() {
		return settings.isZoomVisible();
	}

	public boolean isOcrScanning() {
		return settings.isOcrScanning();
	}

	public boolean isFrontCamera() {
		return settings.isFrontCamera();
	}

	/**
	 * Written as constant.equals(value), so a null trigger type yields false instead of throwing.
	 */
	public boolean isHoldTrigger() {
		return TriggerScanningType.HOLD.equals(settings.getTriggerScanningType());
	}

	public boolean isToggleTrigger() {
		return TriggerScanningType.TOGGLE.equals(settings.getTriggerScanningType());
	}

	public boolean isTriggerActive() {
		return isToggleTrigger() || isHoldTrigger();
	}

	public CameraTypes getActiveCamera() {
		return decoder.getActiveCamera();
	}

	public OcrPreviewMode getViewportMode() {
		return settings.getOcrPreview();
	}

	public void setViewportMode(OcrPreviewMode viewportMode) {
		settings.setOcrPreview(viewportMode);
	}

	public List getCameraList() {
		CameraManager cm = CameraManager.getInstance(context);
		return cm.getCameraList();
	}

	public int getMaxZoomLevel() {
		CameraManager cm = CameraManager.getInstance(context);
		return cm.getMaxZoomLevel();
	}

	/**
	 * Decides whether processResults leaves GS1 text replacement to the plugin.
	 */
	public final boolean isCustomPluginActive() {
		return plugin instanceof com.torvovia.libs.scanengine.BatchResultsView;
	}

	/**
	 * Decides whether processResults leaves result filtering to the plugin.
	 */
	public final boolean isCustomPluginActiveForFilter() {
		return plugin instanceof com.torvovia.libs.scanengine.BatchResultsView;
	}

	/**
	 * Only the unlocked-to-locked transition re-applies the current settings, so the locked mode
	 * restriction takes effect at once. Unlocking just clears the flag and leaves restricted
	 * settings in place.
	 */
	public void setLockedMode(boolean locked) {
		if ((!BarcodeScanner.locked) && locked) {
			BarcodeScanner.locked = locked;
			applySettings(settings);
		} else {
			BarcodeScanner.locked = locked;
		}
	}

	/**
	 * settings becomes the object parsed back from the argument's JSON form. When locked, any mode
	 * other than FRAMING or DEFAULT, for example BATCH, is turned into DEFAULT before the plugin
	 * is rebuilt.
	 */
	public void applySettings(ScannerSettings settings) {
		this.settings = ScannerSettings.fromJson(settings.toJsonString());

		// Locked mode only allows the framing and default modes
		if (locked) {
			if (this.settings != null) {
				ScannerMode mode = this.settings.getScannerMode();
				if ((mode != ScannerMode.FRAMING) && (mode != ScannerMode.DEFAULT)) {
					this.settings.setScannerMode(ScannerMode.DEFAULT);
				}
			}
		}
		rebuildPlugin();
		modeHandler.clearExtraSettings();
		modeHandler.applySettings();
	}

	public static boolean isLocked() {
		return locked;
	}

	/**
	 * CameraManager calls this only while setCustomDecoder has installed this object.
	 * Sample-buffer mode passes raw bytes straight through. Otherwise a greyscale bitmap is
	 * rotated to the screen rotation and the framing window is mapped from plugin-view to bitmap
	 * coordinates. DecodeFrame mode crops to that window and passes no region; other modes pass
	 * the window as a region. Bounds are rotated back by -rot. If the plugin shows the results
	 * itself, null is returned. Exceptions are logged and yield null.
	 */
	@Override
	public HSMDecodeResult[] customDecode(byte[] image, int receivedWidth, int receivedHeight) {
		if (customDecoder != null) {
			try {
				HSMDecodeResult[] results;
				if (customDecoder.getCaptureMode() == CaptureImageMode.SECaptureImageModeSampleBuffer) {
					results = toDecodeResults(customDecoder.decodeBytes(image), 0);
					return results;
				}
				Bitmap src = ImageUtils.CreateGreyscaleBitmap(image, receivedWidth, receivedHeight);
				int rot = SwiftPluginHelper.getScreenRotation(context);
				src = rotateBitmap(src, rot);
				Rect crop = getCropRect();
				boolean shouldCrop = (customDecoder.getCaptureMode() == CaptureImageMode.SECaptureImageModeDecodeFrame);
				Rect rect = mapRectToBitmap(src, plugin, crop);
				if (rect != null && shouldCrop) {
					src = cropBitmap(src, rect);
					rect = null;
				}
				BarcodeResult[] java_results = customDecoder.decodeBitmap(src, rect);
				if (!((ConfigurablePlugin) plugin).showResults(java_results)) {
					results = toDecodeResults(java_results, -rot);
					return results;
				}
				return null;
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				return null;
			}
		}

		return null;
	}

	/**
	 * Only framing and fusion handlers supply a window; other modes give null, so customDecode
	 * neither crops nor passes a region.
	 */
	public final Rect getCropRect() {
		SettingsApplier modeHandler = getModeHandler();

		if (modeHandler instanceof FramingModeHandler) {
			FramingModeHandler fmh = (FramingModeHandler)modeHandler;
			return fmh.getWindowRect();
		}
		if (modeHandler instanceof FusionModeHandler) {
			FusionModeHandler fmh = (FusionModeHandler)modeHandler;
			return fmh.getWindowRect();
		}
		return null;
	}

	/**
	 * Rebuilds the decoder plugin based on the settings currently set.
	 */
	public final void rebuildPlugin() {
		final DecodeBasePlugin oldPlugin;
		final ScannerMode mode = settings.getScannerMode();

		// If the current plugin (if any) fits the mode, re-register it and keep using it.
		boolean keepCurrentPlugin = isCurrentPluginFor(mode);
		// The plugin is unregistered before registering again, so it is not held twice.
		if (keepCurrentPlugin) {
			decoder.unRegisterPlugin(plugin);
			decoder.registerPlugin(plugin);
			return;
		}

		// Take out the current plugin and dispose of it on a separate thread.
		oldPlugin = plugin;
		new Thread(new Runnable() {
			@Override
			public void run() {
				BarcodeScanner.this.disposePlugin(oldPlugin);
			}
		}).start();
		plugin = null;

		// Each case builds the plugin and handler pair that isCurrentPluginFor later checks.
		// FUSION reads its three flags only here, so changing them later does not rebuild the
		// plugin.
		modeHandler = null;
		switch (mode) {
			case SELECTING: {
				plugin = new com.torvovia.libs.scanengine.BatchResultsView(context, 1);
				modeHandler = new SelectingSettingsApplier(this);
				break;
			}
			case BATCH: {
				plugin = new com.torvovia.libs.scanengine.BatchResultsView(context, 0);
				modeHandler = new BatchSettings(this);
				break;
			}
			case FUSION: {
				plugin = new WindowScanOverlay(context, 0, settings.isFusionBatchEnabled(), settings.isFusionFramingEnabled(), settings.isFusionTargetingEnabled());
				modeHandler = new FusionModeHandler(this);
				break;
			}
			case FRAMING: {
				plugin = new com.torvovia.libs.scanengine.WindowOverlayView(context);
				modeHandler = new FramingModeHandler(this);
				break;
			}
			case TARGETING: {
				plugin = new com.torvovia.libs.scanengine.WindowOverlayView(context);
				modeHandler = new TargetingPluginSource(this);
				break;
			}
			case DEFAULT:
			default: {
				plugin = new ConfigurablePlugin(context);
				modeHandler = new SettingsApplier(this);
				break;
			}
		}

		// Register the newly built plugin
		if (plugin != null) {
			// This object becomes the plugin's result listener, so plugin results reach
			// onResultsDecoded.
			plugin.addResultListener(this);
			decoder.registerPlugin(plugin);
		}
	}

	/**
	 * For each result, a BarcodeResult cached from the custom decoder is used first, removed when
	 * remove is true so the cache does not grow. Otherwise the result is wrapped with an image.
	 * Supplied images are used only if the array covers every result: 3 results with 2 images
	 * means all three are fetched from the decoder.
	 */
	public BarcodeResult[] buildResults(HSMDecodeResult[] original, Bitmap[] images, boolean remove) {
		BarcodeResult[] results = new BarcodeResult[original.length];
		boolean fetchImages = (images == null) || (images.length < original.length);
		for (int i = 0; i < original.length; i++) {
			if (customDecoder != null && resultCache != null) {
				results[i] = remove ? (resultCache.remove(original[i])) : (resultCache.get(original[i]));
			}
			if (results[i] == null) {
				Bitmap image = (fetchImages ? getLastBarcodeBitmap(original[i]) : images[i]);
				results[i] = new BarcodeResult(original[i], image);
			}
		}
		return results;
	}

	/**
	 * Bounds are rotated in place on the unwrapped result. Each pair is cached so buildResults can
	 * recover the full BarcodeResult when the decoder hands the same object back. resultCache must
	 * already exist, which setCustomDecoder ensures.
	 */
	public final HSMDecodeResult[] toDecodeResults(BarcodeResult[] barcodeResults, int rotate) {
		if (barcodeResults != null) {
			HSMDecodeResult[] ret = new HSMDecodeResult[barcodeResults.length];
			for (int i = 0; i < barcodeResults.length; i++) {
				HSMDecodeResult origin = ret[i] = barcodeResults[i].getHsmResult();
				if (rotate != 0) {
					origin.setBarcodeBounds(rotateBounds(origin.getBarcodeBounds(), rotate));
				}
				resultCache.put(ret[i], barcodeResults[i]);
			}
			return ret;
		}
		return null;
	}

	@Override
	public void onHSMDecodeResult(HSMDecodeResult[] results) {
		processResults(results, null);
	}

	@Override
	public void onPanoramicDecodeResult(HSMDecodeResult[] results, Bitmap[] images) {
		processResults(results, images);
	}

	/**
	 * Null or empty input is ignored. When the filter reports no match, nothing is delivered, and
	 * the cache entries were already removed by buildResults. Otherwise only the matched results
	 * go on.
	 */
	public final void processResults(HSMDecodeResult[] partialResults, Bitmap[] partialBitmapArray) {
		if (partialResults != null && partialResults.length > 0) {
			BarcodeResult[] results = buildResults(partialResults, partialBitmapArray, true);
			if (hasTextReplacement() && !isCustomPluginActive()) {
				results = textReplacement.normalizeResults(results);
			}
			if (hasResultFilter() && !isCustomPluginActiveForFilter()) {
				if (!resultFilter.applyMatches(results)) {
					return;
				}
				results = resultFilter.matchedResults;
			}

			handleResults(results);
		}
	}

	public final StateListener getListener() {
		return (flashListenerRef == null) ? null : flashListenerRef.get();
	}

	public final ResultCallback getResultListener() {
		return (resultListenerRef == null) ? null : resultListenerRef.get();
	}

	@Override
	public void onResultsDecoded(BarcodeResult[] results) {
		handleResults(results);
	}

	/**
	 * Rotated to the screen rotation, matching the orientation customDecode works in.
	 */
	public Bitmap getLastBarcodeBitmap(HSMDecodeResult result) {
		return rotateBitmap(decoder.getLastBarcodeImage(result.getBarcodeBounds()),
				SwiftPluginHelper.getScreenRotation(context));
	}

	public boolean isDecodingEnabled() {
		return decoder.isDecodingEnabled();
	}

	/**
	 * Flash state changes go to the listener from setFlashListener, if it is still reachable.
	 */
	@Override
	public void onStateChanged(boolean isFlashOn) {
		if (getListener() != null) {
			getListener().onStateChanged(isFlashOn);
		}
	}

	/**
	 * Appends decoder ids for one symbology; an unlisted value adds nothing. Locked changes the
	 * mapping: CODE_128 also adds the id that GS1_128 uses, UPC_E0 and UPC_E1 add nothing, and
	 * UPC_E adds both of their ids. Duplicates are not removed.
	 */
	public final void addSymbologyCodes(Symbology2 symbology, LinkedList<Integer> codes) {
		switch (symbology) {
		case SESYM_GRID_MATRIX: {
			codes.add(0x1A160001);
			return;
		}
		case SESYM_DOT: {
			codes.add(0x1A161001);
			return;
		}
		case SESYM_COUPON_CODE: {
			codes.add(0x1A006001);
			return;
		}
		case SESYM_HK25: {
			codes.add(0x1A02C001);
			return;
		}
		case SESYM_IATA25: {
			codes.add(0x1A01B001);
			return;
		}
		case SESYM_I25: {
			codes.add(0x1A019001);
			return;
		}
		case SESYM_M25: {
			codes.add(0x1A01C001);
			return;
		}
		case SESYM_S25: {
			codes.add(0x1A01A001);
			return;
		}
		case SESYM_TRIOPTIC: {
			codes.add(0x1A018001);
			return;
		}
		case SESYM_AZTEC: {
			codes.add(0x1A027001);
			return;
		}
		case SESYM_CODABAR: {
			codes.add(0x1A01F001);
			return;
		}
		case SESYM_CODABLOCK_F: {
			codes.add(0x1A023001);
			return;
		}
		case SESYM_CODE_11: {
			codes.add(0x1A01E001);
			return;
		}
		case SESYM_CODE_128: {
			if (isLocked()) {
				codes.add(0x1A015001);
			}
			codes.add(0x1A014001);
			return;
		}
		case SESYM_C128_ISBT: {
			codes.add(0x1A014005);
			return;
		}
		case SESYM_CODE_39: {
			codes.add(0x1A016001);
			return;
		}
		case SESYM_CODE_93: {
			codes.add(0x1A01D001);
			return;
		}
		case SESYM_COMPOSITE: {
			codes.add(0x1A026001);
			return;
		}
		case SESYM_COMPOSITE_WITH_UPC: {
			codes.add(0x1A026004);
			return;
		}
		case SESYM_DATA_MATRIX: {
			codes.add(0x1A029001);
			return;
		}
		case SESYM_DATA_MATRIX_RECTANGLE: {
			codes.add(0x40010402);
			return;
		}
		case SESYM_EAN_13: {
			codes.add(0x1A013001);
			return;
		}
		case SESYM_EAN_13_ISBN: {
			codes.add(0x1A013007);
			return;
		}
		case SESYM_EAN_13_2CHAR_ADDENDA: {
			codes.add(0x1A013003);
			return;
		}
		case SESYM_EAN_13_5CHAR_ADDENDA: {
			codes.add(0x1A013004);
			return;
		}
		case SESYM_EAN_8: {
			codes.add(0x1A012001);
			return;
		}
		case SESYM_EAN_8_2CHAR_ADDENDA: {
			codes.add(0x1A012003);
			return;
		}
		case SESYM_EAN_8_5CHAR_ADDENDA: {
			codes.add(0x1A012004);
			return;
		}
		case SESYM_GS1_128: {
			codes.add(0x1A015001);
			return;
		}
		case SESYM_HANXIN: {
			codes.add(0x1A02B001);
			return;
		}
		case SESYM_KOREA_POST: {
			codes.add(0x1A100001);
			return;
		}
		case SESYM_MAXICODE: {
			codes.add(0x1A028001);
			return;
		}
		case SESYM_MICROPDF: {
			codes.add(0x1A025001);
			return;
		}
		case SESYM_MSI: {
			codes.add(0x1A021001);
			return;
		}
		case SESYM_PDF_417: {
			codes.add(0x1A024001);
			return;
		}
		case SESYM_QR_CODE: {
			codes.add(0x1A02A001);
			return;
		}
		case SESYM_RSS_LIMITED: {
			codes.add(0x1A022002);
			return;
		}
		case SESYM_RSS_14: {
			codes.add(0x1A022001);
			return;
		}
		case SESYM_RSS_EXPANDED: {
			codes.add(0x1A022003);
			return;
		}
		case SESYM_TELEPEN: {
			codes.add(0x1A020001);
			return;
		}
		case SESYM_UPC_A: {
			codes.add(0x1A010011);
			return;
		}
		case SESYM_UPC_A_2CHAR_ADDENDA: {
			codes.add(0x1A010004);
			return;
		}
		case SESYM_UPC_A_5CHAR_ADDENDA: {
			codes.add(0x1A010005);
			return;
		}
		case SESYM_UPC_E0: {
			if (!isLocked())
				codes.add(0x1A011001);
			return;
		}
		case SESYM_UPC_E1: {
			if (!isLocked())
				codes.add(0x1A011002);
			return;
		}
		case SESYM_UPC_E: {
			if (isLocked()) {
				codes.add(0x1A011001);
				codes.add(0x1A011002);
			}
			return;
		}
		case SESYM_UPC_E_2CHAR_ADDENDA: {
			codes.add(0x1A011006);
			return;
		}
		case SESYM_UPC_E_5CHAR_ADDENDA: {
			codes.add(0x1A011007);
			return;
		}
		case SESYM_UPC_E_EXPAND: {
			codes.add(0x1A011003);
			return;
		}
			default:
				return;
		}
	}

	/**
	 * Keeps the input order and drops entries missing from getAllSymbologies; duplicates survive.
	 */
	public final Symbology2[] filterSupportedSymbologies(Symbology2[] symbologies) {
		List<Symbology2> supportedSymbologies = Arrays.asList(Symbology2.getAllSymbologies());
		LinkedList<Symbology2> result = new LinkedList<Symbology2>();
		for (Symbology2 symbology : symbologies) {
			if (supportedSymbologies.contains(symbology)) {
				result.add(symbology);
			}
		}
		return result.toArray(new Symbology2[0]);
	}

	/**
	 * Null entries are skipped, so an array of nulls yields an empty id array.
	 */
	public final int[] toSymbologyIds(Symbology2[] symbologies) {
		LinkedList<Integer> codes = new LinkedList<Integer>();
		for (Symbology2 symbology : symbologies) {
			if (symbology == null) {
				continue;
			}
			addSymbologyCodes(symbology, codes);
		}
		int[] codesArray = new int[codes.size()];
		for (int i = 0; i < codesArray.length; i++) {
			codesArray[i] = codes.get(i);
		}
		return codesArray;
	}

	/**
	 * Null uninstalls the hook and empties the cache. Otherwise this object becomes the camera
	 * manager's custom decoder, and an existing cache keeps its entries.
	 */
	public void setCustomDecoder(Decoder customDecoder) {
		this.customDecoder = customDecoder;
		if (customDecoder == null) {
			CameraManager.getInstance(context).setCustomDecoder(null);
			if (resultCache != null) {
				resultCache.clear();
			}
		} else {
			CameraManager.getInstance(context).setCustomDecoder(this);
			if (resultCache == null) {
				resultCache = new HashMap<>();
			}
		}
	}

	@Override
	public boolean isExclusiveDecoder() {
		// False whenever no custom decoder is set.
		return customDecoder != null && customDecoder.isExclusiveDecoder();
	}

	public Decoder getCustomDecoder() {
		return customDecoder;
	}

	/**
	 * mode is read from settings by rebuildPlugin, so the decision rests on the plugin and handler
	 * types. FRAMING and TARGETING share WindowOverlayView, and BATCH and SELECTING share
	 * BatchResultsView, so the handler type tells them apart.
	 */
	public final boolean isCurrentPluginFor(final ScannerMode mode) {
		boolean valid = (plugin != null) && (settings.getScannerMode() == mode);
		if (valid) {
			switch (mode) {
			case DEFAULT: {
				// Exact class match; a subclass of ConfigurablePlugin does not count as the default
				// plugin.
				valid = plugin.getClass().equals(ConfigurablePlugin.class);
				break;
			}
			case FRAMING: {
				valid = (plugin instanceof com.torvovia.libs.scanengine.WindowOverlayView) && (!(modeHandler instanceof TargetingPluginSource)) && (modeHandler instanceof FramingModeHandler);
				break;
			}
			case TARGETING: {
				valid = (plugin instanceof com.torvovia.libs.scanengine.WindowOverlayView) && (modeHandler instanceof TargetingPluginSource);
				break;
			}
			case BATCH: {
				valid = (plugin instanceof com.torvovia.libs.scanengine.BatchResultsView) && (!(modeHandler instanceof FusionModeHandler)) && (modeHandler instanceof BatchSettings);
				break;
			}
			case FUSION: {
				valid = (plugin instanceof WindowScanOverlay) && (modeHandler instanceof FusionModeHandler);
				break;
			}
			case SELECTING: {
				valid = (plugin instanceof com.torvovia.libs.scanengine.BatchResultsView) && (modeHandler instanceof SelectingSettingsApplier);
				break;
			}
			default:
				valid = false;
				break;
			}
		}
		return valid;
	}

	/**
	 * Null is ignored; rebuildPlugin calls this on a background thread.
	 */
	public final void disposePlugin(final DecodeBasePlugin plugin) {
		if (plugin != null) {
			decoder.unRegisterPlugin(plugin);
			plugin.dispose();
		}
	}
}
