package app.scan;

import com.honeywell.camera.CameraTypes;

import org.json.JSONObject;

public class SettingsApplier {
	public final BarcodeScanner controller;

	public SettingsApplier(BarcodeScanner controller) {
		this.controller = controller;
	}

	/**
	 * Copies every scanner setting into the controller.
	 */
	public void applySettings() {
		ScannerSettings settings = controller.getSettings();
		controller.setFlashlightHidden(settings.isFlashlightHidden());
        controller.setVibrate(settings.isVibrate());
		controller.setSymbologies(settings.getSymbologies());

		controller.setSoundEnabled(settings.isSound());
		controller.setFlashEnabled(settings.isFlash());
		controller.setLockOrientation(settings.isLockOrientation());
		controller.setAimerEnabled(settings.isAimerEnabled());
		controller.setFrontCamera(settings.isFrontCamera());
		controller.setPluginText(settings.getOverlayText());
		controller.setZoomPercent(settings.getZoomLevel());
        controller.setAimerVisible(settings.isZoomVisible());
		controller.setMultipleDecodeAllowed(settings.isOcrScanning());
		controller.setTriggerMode(settings.getTriggerScanningType());
		controller.setScreenAwakeEnabled(settings.isScreenAwakeEnabled());
		// Color and camera setters are each wrapped separately, so one bad value does not stop the
		// remaining settings from being applied.
		try {
            controller.setAccentColor(settings.getAccentColor());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			controller.setPluginTextColor(settings.getOverlayTextColor());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			controller.setAimerColor(settings.getAimerColor());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The active camera is changed only when the settings specify a camera type.
			if (settings.hasCameraType()) {
				controller.setActiveCamera(CameraTypes.getByKey(settings.getCameraType()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		controller.setAutofocusMode(settings.getFocusMode());

		controller.setResultFilter(settings.getSmartScanConfig());

        controller.setTextReplacement(settings.getGs1Config());
        controller.setShiftJisGuessing(settings.isEnableShiftjis());
        controller.setShowNonPrintableChars(settings.isShowNonPrintableChars());
	}

	/**
	 * Extras exist only for a ConfigurablePlugin; otherwise this returns null.
	 */
	public JSONObject getExtraSettings() {
		if (controller.getPlugin() instanceof ConfigurablePlugin) {
			return ((ConfigurablePlugin)controller.getPlugin()).getExtras();
		}

		return null;
	}

	/**
	 * Does nothing for plugins other than ConfigurablePlugin.
	 */
	public void clearExtraSettings() {
		if (controller.getPlugin() instanceof ConfigurablePlugin) {
			((ConfigurablePlugin)controller.getPlugin()).resetTrigger();
		}
	}

	/**
	 * Extra data is ignored unless the plugin is a ConfigurablePlugin.
	 */
	public void setExtraSettings(JSONObject extraObject) {
		if (controller.getPlugin() instanceof ConfigurablePlugin) {
			((ConfigurablePlugin)controller.getPlugin()).onExtraData(extraObject);
		}
	}
}
