/*
 * Backs the settings screen that is hosted inside a parent MainActivities activity, storing each
 * choice in shared preferences and reflecting it in toggles, labels and section visibility. The
 * static helpers build preference keys from the session's user id, either per user (globalKey) or
 * per user and service (userScopedKey, or activeUserKey for the service of
 * MainActivities.instance), and the typed getters and setters route through them. onCreate binds
 * the views and onResume calls refreshSettingsViews, which rebuilds every visible state from the
 * active service and the stored preferences; a setting the service fixes is shown checked and
 * disabled. Clicks arrive in onClick or in the public methods taking a View, and each picker
 * dialog saves the choice and then refreshes only its own label through the static refresh
 * helpers.
 */
package com.norsatix.android.torvovia;

import androidx.core.content.ContextCompat;

import app.scan.ScanEngineManager;
import app.scan.ScannerMode;
import app.scan.ScannerSettings;
import app.scan.TriggerScanningType;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.honeywell.camera.CameraManager;
import com.honeywell.camera.CameraTypes;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class OptionsActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "readr";
	/**
	 * The parent activity, cast in onCreate; most refresh code dereferences it without a null
	 * check, so this screen needs to run inside a MainActivities parent.
	 */
	public MainActivities activities;
	/**
	 * Row shown only when the active service keeps local scans.
	 */
	public View data0;
	/**
	 * Row for clearing the on-device database; refreshSettingsViews hides it first and shows it
	 * again only when offline data exists.
	 */
	public View data2;
	public TextView header;
	/**
	 * Bound to the offline data download row; its visibility follows the offline data state and
	 * the paused flag of an automatic download.
	 */
	public View cameraSection;
	public CompoundButton tBtnRotationLock;

	public TextView pendingScanText;
	public TextView sharedQaText;
	
	public TextView nfcStatusText;
	public TextView btStatusText;
	public CompoundButton nfcSwitch;
	public CompoundButton btSwitch;
	public TextView serviceNameText;
	public TextView txtAutoNext;
	public TextView txtAutoNextValue;
	public CompoundButton chkOnlineScan;
	public CompoundButton scanagainchk;
	public CompoundButton cbBoostCameraScan;
	public CompoundButton invertscancheckbox;
	public CompoundButton contifocuscheckbox;
	public CompoundButton keepscreenoncheckbox;
	public CompoundButton disableCameraScan;
	public CompoundButton disableHardwareAccelerationCb;
	public CompoundButton vibratecheckbox;
	public CompoundButton enable_zoom;
	public CompoundButton saveloccheckbox;
	
	public View symbologyPicker;
	public View scanningMode;
	public View symbologyScanner;
	public View activeSections;
	public View btSection;
	public View nfcSection;
	public View boostCameraScanSection;
	
	public View pendingUploadSection;
	public TextView offlineDataTxt;
	//Survey
	public View shared_sec;
	public CompoundButton cbSound;
	public CompoundButton cbFlashlight;
	public CompoundButton cbFrontCamera;

	/**
	 * Recomputed on every refresh; stays zero when there is no service or no scan database.
	 */
	public long pendingScanCount;

	/**
	 * Per-user key, for example user id 42 and key sound give "42_a_sound"; without a session or a
	 * services object it is null, and callers pass that null on.
	 */
	public static String globalKey(String key) {
		if (TorvoVia.session == null || TorvoVia.session.currentServices == null)
			return null;
		return TorvoVia.session.currentServices.userId+"_a_" + key;

	}

	/**
	 * Null when no MainActivities instance exists, and also when that instance has no service,
	 * because userScopedKey then returns null.
	 */
	public static String activeUserKey(String key) {
		if (MainActivities.instance != null)
			return userScopedKey(key, MainActivities.instance.service);
		return null;
	}

	/**
	 * Per-user and per-service key, for example user id 42, service id 7 and key syms give
	 * "42_u_7_syms".
	 */
	public static String userScopedKey(String key,ServiceConfig service) {
		if (TorvoVia.session == null || TorvoVia.session.currentServices == null || service == null)
			return null;
		return TorvoVia.session.currentServices.userId+"_u_" + service.serviceId + "_" + key;
	}

	/**
	 * Falls back to the default both when the service-scoped key cannot be built and when the
	 * preferences are missing.
	 */
	public static int readIntSetting(String key, int defaultValue) {
		String actKey=activeUserKey(key);
		if (actKey!=null && TorvoVia.session!=null && TorvoVia.session.prefs!=null)
			return TorvoVia.session.prefs.getInt(actKey, defaultValue);
		else
			return defaultValue;
	}

	/**
	 * Returns null in the same cases in which readIntSetting returns its default.
	 */
	public static String readStringSetting(String key) {
		String actKey=activeUserKey(key);
		if (actKey!=null && TorvoVia.session!=null && TorvoVia.session.prefs!=null)
			return TorvoVia.session.prefs.getString(actKey, null);
		else
			return null;
	}
	/**
	 * Boolean settings use the per-user key, so a toggle applies to every service of that user.
	 */
	public static boolean getBoolPref(String key,boolean def) {
		return AppUtils.getPrefBoolean(globalKey(key),def);
	}
	/**
	 * keyHasService picks the service-scoped key of the active service instead of the per-user
	 * key.
	 */
	public static String getStringPref(String key, String def,boolean keyHasService) {
		return AppUtils.getPrefString(keyHasService?activeUserKey(key): globalKey(key), def);
	}
	/**
	 * Returns false without writing when the session is not ready; otherwise it returns the result
	 * of the synchronous commit on the shared editor.
	 */
	public static boolean putBooleanPref(String key,boolean val) {
		if (!TorvoVia.SessionState.isReady())
			return false;
        TorvoVia.session.prefsEditor.putBoolean(globalKey(key), val);
        return TorvoVia.session.prefsEditor.commit();
	}
	public static boolean putStringPref(String key, String val, boolean keyHasService) {
		if (!TorvoVia.SessionState.isReady())
			return false;
		String usekey=keyHasService?activeUserKey(key): globalKey(key);
		TorvoVia.session.prefsEditor.putString(usekey, val);
        return TorvoVia.session.prefsEditor.commit();
	}
	/**
	 * Always service-scoped, and it checks the key and editor itself instead of
	 * SessionState.isReady, so it returns false when no service is active.
	 */
	public static boolean putIntPref(String key, int val) {
		String usekey=activeUserKey(key);
		if (usekey!=null && TorvoVia.session!=null && TorvoVia.session.prefsEditor!=null)
			return TorvoVia.session.prefsEditor.putInt(usekey, val).commit();
		return false;
	}
	/**
	 * The key is used exactly as given, with no user or service prefix, so callers must pass a
	 * complete key.
	 */
	public static void removePref(String k) {
	    if (TorvoVia.SessionState.isReady()) {
	        TorvoVia.session.prefsEditor.remove(k);
	        TorvoVia.session.prefsEditor.commit();
	    }
	}

	/**
	 * A null service removes the per-user key; otherwise the key is scoped to the given service
	 * rather than the active one.
	 */
	public static boolean removeServicePref(String k,ServiceConfig service) {
		if (!TorvoVia.SessionState.isReady())
			return false;
		String key=service==null?globalKey(k):userScopedKey(k,service);
		if (key!=null)
			return (TorvoVia.session.prefsEditor.remove(key).commit());
		return false;
	}
	
	/**
	 * Returns the literal key "1" while the session is not ready, and null when no service is
	 * active, so reads and writes with it then miss the real per-service slot.
	 */
	public static String getAutoNextKey() {
		if (!TorvoVia.SessionState.isReady())
			return "1";
		return activeUserKey("autonext");
	}
	/**
	 * Same fallback rule as getAutoNextKey, for the entry mode key.
	 */
	public static String getEntryModeKey() {
		if (!TorvoVia.SessionState.isReady()) {
			return "1";
		}
		return activeUserKey("mentry");
	}

	/**
	 * These three keys are always stored service-scoped (keyHasService is true in every use
	 * below).
	 */
	private static final String PROPERTY_SDPRO_DECODE_FRAME="sdprodecodeframe";
	private static final String PROPERTY_SDPRO_SCANNER_MODE="sdproscannermode";
	
	private static final String PROPERTY_SDPRO_TRIGGER_TYPE="sdprotriggertype";
	
	
	/**
	 * The frame is stored as Rect.flattenToString text and parsed back here; an unset value
	 * returns null, and a parse exception is logged and also yields null.
	 */
	public static Rect getDecodeFrame() {
		String rectStr=getStringPref(PROPERTY_SDPRO_DECODE_FRAME, null,true);
		if (rectStr!=null) {
			try {
				return Rect.unflattenFromString(rectStr);
			} catch (Exception e) {
				Log.e(TAG, "Bad decoder frame pref", e);
			}
		}
		return null;
	}
	
	public static boolean saveDecodeFrame(Rect rect) {
		if (rect==null)
			return false;
		return putStringPref(PROPERTY_SDPRO_DECODE_FRAME, rect.flattenToString(),true);
	}
	
	/**
	 * FRAMING is both the default for an unset value and the result when the stored name matches
	 * no constant and valueOf throws.
	 */
	public static ScannerMode getScannerMode() {
		try {
			String modeStr=getStringPref(PROPERTY_SDPRO_SCANNER_MODE, ScannerMode.FRAMING.name(),true);
			return ScannerMode.valueOf(modeStr);
		} catch (Exception e) {
			Log.e(TAG, "Bad scanner mode pref", e);
		}
		return ScannerMode.FRAMING;
	}
	
	/**
	 * Stores the enum name so that valueOf in getScannerMode can read it back.
	 */
	public static boolean saveScannerMode(ScannerMode mode) {
		if (mode==null)
			return false;
		return putStringPref(PROPERTY_SDPRO_SCANNER_MODE, mode.name(),true);
	}
	
	
	/**
	 * An unset value returns null; a stored string that names no constant makes valueOf throw,
	 * which is logged and also ends in null.
	 */
	public static TriggerScanningType getTriggerType() {
		try {
			String str=getStringPref(PROPERTY_SDPRO_TRIGGER_TYPE, null,true);
			if (str!=null)
				return TriggerScanningType.valueOf(str);
		} catch (Exception e) {
			Log.e(TAG, "Bad trigger scanning type pref", e);
		}
		return null;
	}
	
	/**
	 * A null type is stored as the text disabled rather than removing the key.
	 */
	public static boolean saveTriggerType(TriggerScanningType type) {
		return putStringPref(PROPERTY_SDPRO_TRIGGER_TYPE, type==null?"disabled":type.name(),true);
	}

	/**
	 * A block set by the active service wins over the user's own disablecamerascan toggle.
	 */
	public static boolean isCameraScanDisabled() {
		MainActivities main=MainActivities.instance;
		if (main!=null && main.service!=null && main.service.blockCameraScan)
			return true;
		return getBoolPref("disablecamerascan", false);
	}

	// True when the active service (or, without one, every service) uses the ZX engine
	public final boolean isZxEngine() {
		MainActivities main=MainActivities.instance;
		if (main!=null && main.service!=null)
			return !main.service.usesSwiftDecoder();
		// With no active service, a single service using the swift decoder makes this false. An
		// empty service list gives true. This relies on TorvoVia.session being set.
		Iterator iterator=TorvoVia.session.currentServices.services.iterator();
		while (iterator.hasNext()) {
			if (((ServiceConfig) iterator.next()).usesSwiftDecoder())
				return false;
		}
		return true;
	}

	
	/**
	 * A service autoNextType above zero overrides the stored choice; zero or below means the
	 * stored value (default 0) is used, for example a service value of 2 always shows mode 2.
	 * Reads TorvoVia.session.prefs without a null check.
	 */
	public final void updateAutoNextLabel() {
		int autoNextPref = 0;
		if (activities!=null && activities.service!=null && activities.service.autoNextType>0){
			autoNextPref = activities.service.autoNextType;
		} else {
			autoNextPref = TorvoVia.session.prefs.getInt(getAutoNextKey(), 0);
		}
		TextView autonexttxt = (TextView) OptionsActivity.this.findViewById(ViewIds.autoNextText);
		TextView autonexttxt2 = (TextView) OptionsActivity.this.findViewById(ViewIds.autoNextValueText);
		autonexttxt.setText(OptionsActivity.this.getString(StringIds.autoNext) + ": " + AutoNextDialog.getValueLabel(autoNextPref,this));
		autonexttxt2.setText(AutoNextDialog.getDisplayLabel(autoNextPref,this));
	}
	/**
	 * Besides updating the label, this pushes the resolved focus mode into CameraManager, so every
	 * refresh also sets the camera's autofocus. The row is shown only for services using the swift
	 * decoder.
	 */
	public final void updateFocusLabel() {
		View focusrow = OptionsActivity.this.findViewById(ViewIds.focusModeRow);
		boolean swift=activities!=null && activities.service!=null && activities.service.usesSwiftDecoder();
		focusrow.setVisibility(swift?View.VISIBLE:View.GONE);
		if (swift) {
			// The stored focus mode uses the per-user key; without one, the picker's current mode
			// is used before resolving.
			String focusMode = getStringPref("camerafocusmode", null, false);
			if (focusMode == null)
				focusMode = FocusModePicker.getCurrentFocusMode(this);
			focusMode=resolveFocusMode(focusMode);
			CameraManager.getInstance(this).setAutofocus(focusMode);

			TextView txtFocusMode = (TextView) OptionsActivity.this.findViewById(ViewIds.focusModeText);
			txtFocusMode.setText(OptionsActivity.this.getString(StringIds.focusMode) + " " + Html.fromHtml("<b>"+focusMode+"</b>"));
		}
	}
	/**
	 * An unrecognised mode string falls back to DEFAULT, and the second call then replaces the
	 * label text with the text for a null mode.
	 */
	public final void applyRequestScannerMode(ScannerSettings profile) {
		ScannerMode mode=ScannerMode.getScannerMode(profile.getScannerModeString());
		if (mode==null) {
			setScannerMode(ScannerMode.DEFAULT);
			updateScannerModeLabel(null);
		} else {
			setScannerMode(mode);
		}
	}

	/**
	 * A null mode hides the row and leaves activities.savedDevice unchanged.
	 */
	public final void setScannerMode(ScannerMode mode) {
		scanningMode.setVisibility(mode!=null?View.VISIBLE:View.GONE);
		if (mode!=null) {
			activities.savedDevice=mode;
			updateScannerModeLabel(mode);
		}
	}

	public final void updateScannerModeLabel(ScannerMode mode) {
		TextView txtModeKey=(TextView) OptionsActivity.this.findViewById(ViewIds.scannerModeText);
		TextView txtModeDet=(TextView) OptionsActivity.this.findViewById(ViewIds.scannerModeValueText);
		txtModeKey.setText(getString(StringIds.scannerMode)+": "+ScannerModeDialog.modeKey(mode, this));
		txtModeDet.setText(ScannerModeDialog.modeLabel(mode, this));
	}

	/**
	 * The trigger row is shown only for a swift-decoder service that is not on the basic engine;
	 * the service's decoder config, when present, overrides the stored trigger type.
	 */
	public final void updateTriggerVisibility() {

		if (activities.service!=null&&activities.service.usesSwiftDecoder()&&!activities.service.isBasicEngine()) {
			symbologyScanner.setVisibility(View.VISIBLE);
			TriggerScanningType triggerType=getTriggerType();
			if (activities.service.decoderConfig!=null) {
				triggerType=activities.service.decoderConfig.getTriggerScanningType();
			}
			updateTriggerLabel(triggerType);
		} else {
			symbologyScanner.setVisibility(View.GONE);
		}
	}
	
	public final void updateTriggerLabel(TriggerScanningType type) {
		TextView txtTriggerTypeKey=(TextView) OptionsActivity.this.findViewById(ViewIds.triggerTypeText);
		TextView txtTriggerTypeName=(TextView) OptionsActivity.this.findViewById(ViewIds.triggerTypeValueText);
		txtTriggerTypeKey.setText(getString(StringIds.triggerType)+": "+TriggerModeDialog.getTriggerKey(type,this));
		txtTriggerTypeName.setText(TriggerModeDialog.getTriggerName(type,this));
	}
	
	/**
	 * Matches case-insensitively against the supported modes and returns the match in upper case,
	 * otherwise prefers MACRO, otherwise the default string. For example, with supported modes
	 * auto and macro, "Auto" gives AUTO and "infinity" gives MACRO; with no supported modes the
	 * default string is returned in upper case.
	 */
	public final String resolveFocusMode(String mode) {
		String [] modes=FocusModePicker.getSupportedFocusModes(this);
		if (AppUtils.isArrayNotEmpty(modes)) {
			for (String sp:modes) {
				if (mode!=null&&mode.equalsIgnoreCase(sp)) {
					return mode.toUpperCase();
				}
			}
			for (String sp:modes) {
				if ("MACRO".equalsIgnoreCase(sp)) {
					return "MACRO";
				}
			}
		}
		return getString(StringIds.defaultFocusMode).toUpperCase();
	}
	

	/**
	 * True only when the config names a camera key that maps to a known CameraTypes value and that
	 * value is in the device's camera list.
	 */
	public static boolean isCameraTypeAvailable(ScannerSettings cfg) {
		if (cfg==null||!cfg.hasCameraType())
			return false;
		CameraTypes cameraType=CameraTypes.getByKey(cfg.getCameraType());
		if (cameraType==null)
			return false;
		List<CameraTypes> cameras=CameraManager.getInstance(AppContextHolder.getContext()).getCameraList();
		if (cameras!=null&&cameras.contains(cameraType))
			return true;
		return false;
	}
	
	/**
	 * Names keep the list order, so the index the dialog reports maps back through
	 * list.get(which); an empty or null list gives null.
	 */
	public final String [] cameraTypeNames(List<CameraTypes> symbologyList) {
		if (AppUtils.isNotEmpty(symbologyList)) {
			String [] res=new String[symbologyList.size()];
			for(int i=0;i<res.length;i++)
				res[i]=symbologyList.get(i).toString();
			return res;
		}
		return null;
	}
	
	/**
	 * When the service config pins a camera (an available camera type or the front camera), the
	 * user cannot pick, and a toast explains why.
	 */
	public final void pickCameraType() {
		ScannerSettings decoderConfig=activities.service!=null?activities.service.decoderConfig:null;
		if (decoderConfig!=null&&(isCameraTypeAvailable(decoderConfig)||decoderConfig.isFrontCamera())) {
			ToastUtils.showStyledToastRes(this, StringIds.settingControlledByService, Toast.LENGTH_SHORT);
			return;
		}
		if (!FocusModePicker.isCameraReady(this)) {
			return;
		}
		// The camera list comes from the shared scanner, created here if needed.
		ScanEngineManager scanner = ScanController.initSharedScanner(this);
		
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		if (scanner != null) {
			final List<CameraTypes> list = scanner.getCameraList();
			if (AppUtils.isNotEmpty(list)) {
				final String [] options=cameraTypeNames(list);
				alert.setTitle(getString(StringIds.cameraType));
				alert.setItems(options, (di,which)-> {
					AppUtils.dismissDialog(this, di);
					applyCameraType(list.get(which));
				});
			}
		}
		
		alert.show();
	}
	
	/**
	 * Applies the selection to the scanner and the UI; it saves frontcam and camera_type_id only
	 * while the front-camera toggle is enabled, which refreshSettingsViews disables when the
	 * service pins the camera.
	 */
	private void applyCameraType(CameraTypes sel) {
		ScanEngineManager scanner = ScanEngineManager.getInstance(this);
		if (scanner != null) {
			scanner.setCameraType(sel);
			TextView symbologyDescription = (TextView) OptionsActivity.this.findViewById(ViewIds.cameraTypeText);
			cbFrontCamera.setChecked(sel==CameraTypes.FRONT_CAMERA);
			symbologyDescription.setText(OptionsActivity.this.getString(StringIds.cameraType) + " " + sel);
			if (cbFrontCamera.isEnabled()) {
				putBooleanPref("frontcam", sel==CameraTypes.FRONT_CAMERA);
				putStringPref("camera_type_id", sel.getKey(),false);
			}
			// Re-resolves and re-applies the focus mode after the camera switch.
			updateFocusLabel();
		}
	}
	
	/**
	 * Rebuilds every view from the active service and the stored preferences; runs on each resume
	 * and after a failed offline data delete. The data header is decided last because it depends
	 * on the visibility of three sections set earlier.
	 */
	public void refreshSettingsViews()  {
		
        boolean showCamera = AppUtils.hasFrontCamera(this);
		
		boolean isService=activities.service!=null;
		// isZxEngine reads session services directly when no service is active, so the session
		// must be set up here.
		boolean isZX=isZxEngine();
		cbFrontCamera.setVisibility(showCamera?View.VISIBLE:View.GONE);
		contifocuscheckbox.setVisibility(isZX?View.VISIBLE:View.GONE);
		invertscancheckbox.setVisibility(isZX?View.VISIBLE:View.GONE);

		// Boost camera scan is offered only when neither the ZX engine nor the basic engine is in
		// use.
		boostCameraScanSection.setVisibility(isZX||(isService&&activities.service.isBasicEngine())?View.GONE:View.VISIBLE);
		if (serviceNameText!=null) {
			// The single sign-on prefix built from the account id is removed, for example
			// "_cr_sso__A1_user7" with account id A1 shows as user7.
			String userName=TorvoVia.session.currentServices.username;
			userName = userName.replace("_cr_sso__"+TorvoVia.session.currentServices.accountId+"_", "");
			userName="<b>"+userName+"</b>";
			serviceNameText.setText(TorvoVia.formatHtml(userName, getString(StringIds.loggedInAs)));
		}
		
	    tBtnRotationLock.setChecked(TorvoVia.isRotationLocked());
	    
		// Bluetooth and NFC sections appear only on hardware that has them, with the switch
		// mirroring the current state.
		if(BluetoothActivity.hasBluetoothAdapter()){
			boolean btIsConnected = BluetoothActivity.isConnected(OptionsActivity.this);
			int statusIdTxt = btIsConnected ? StringIds.bluetoothConnected : StringIds.bluetoothDisconnected;
			btSection.setVisibility(View.VISIBLE);
			btStatusText.setText(Html.fromHtml(getText(statusIdTxt).toString()));
			btSwitch.setChecked(btIsConnected);
		} else {
			btSection.setVisibility(View.GONE);
		}
		
        if (NfcUtils.hasNfcHardware(this)) {
			boolean nfcIsEnabled = NfcUtils.isNfcEnabled(OptionsActivity.this);
			int statusIdTxt = nfcIsEnabled ? StringIds.nfcEnabled
					: StringIds.nfcDisabled;
			nfcSection.setVisibility(View.VISIBLE);
			nfcStatusText.setText(Html.fromHtml(getText(statusIdTxt)
					.toString()));
			nfcSwitch.setChecked(nfcIsEnabled);
		} else {
			nfcSection.setVisibility(View.GONE);
		}
		
		activeSections.setVisibility(isService?View.VISIBLE: View.GONE);
		
		// The symbology picker row needs a service with any upload configured.
		symbologyPicker.setVisibility(isService&&activities.service.hasAnyUpload() ? View.VISIBLE : View.GONE);
		
		data0.setVisibility(isService&&activities.service.hasLocalScans() ? View.VISIBLE:View.GONE);
		
		// The shared questions text is set only when the section is visible, because it reads from
		// the active service.
		shared_sec.setVisibility(isService&&activities.service.hasSharedSubmitQuestion?View.VISIBLE: View.GONE);
		if(shared_sec.getVisibility()==View.VISIBLE){
			sharedQaText.setText(activities.service.getStatusTitle(StringIds.sharedQuestions, this));
			tintCompoundDrawables(sharedQaText, android.R.color.black);
		}

		pendingScanCount = 0;
		if(isService&&activities.scanDatabase!=null){
			pendingScanCount = MainActivities.countSavedScans();
			boolean syncReady = MainActivities.isSyncReady();
			// Pending uploads are shown only when sync is not ready and scans are waiting, for
			// example 3 saved scans give a bold 3 in the pending scans text.
			pendingUploadSection.setVisibility((!syncReady && pendingScanCount > 0)?View.VISIBLE: View.GONE);
			if(pendingUploadSection.getVisibility() == View.VISIBLE) {
				String txt = "<b>"+pendingScanCount+"</b>";
				pendingScanText.setText(TorvoVia.formatHtml(txt, getString(StringIds.pendingScans)));
			}
		} else {
			pendingUploadSection.setVisibility(View.GONE);
		}
		
		// Offline data block for services that keep an on-device database
		data2.setVisibility(View.GONE);
		if (isService&&activities.service.isOnDeviceDatabaseType()) {
			// The database file is resolved up front so its modification time can be shown as the
			// date of the last offline data update.
			File dbFile = getDatabasePath(activities.service.getDbFileName(this));

			// A non-zero status means offline data exists; zero shows the no-offline-data text and
			// keeps the download row visible.
			if(activities.service.getDbStatus(this)!=0){
				data2.setVisibility(View.VISIBLE);
				// Without automatic sync down the download row always shows; with it, the stored
				// paused flag decides.
				boolean hasTimeout = true;
				if(activities.service.hasAutoSyncDown()){
					hasTimeout = DatabaseDownloadTask.loadPausedFlag(activities.service,false);
				}
				cameraSection.setVisibility(hasTimeout?View.VISIBLE:View.GONE);
				offlineDataTxt.setText(TorvoVia.formatHtml(MainActivities.formatDateMillis(dbFile.lastModified()),this.getString(StringIds.offlineDataUpdated)));
			} else {
				offlineDataTxt.setText(StringIds.noOfflineData);
				cameraSection.setVisibility(View.VISIBLE);
			}
		} else {
			cameraSection.setVisibility(View.GONE);
		}
		
		// Sound defaults to on, and every other toggle below defaults to off.
		cbSound.setChecked(getBoolPref("sound", true));
		
		cbFlashlight.setChecked(getBoolPref("flashlight", false));
		cbFrontCamera.setChecked(getBoolPref("frontcam", false));
		cbBoostCameraScan.setChecked(getBoolPref("boostcamerascan", false));
		contifocuscheckbox.setChecked(getBoolPref("contifocus", false));
		invertscancheckbox.setChecked(getBoolPref("invertscan", false));
		keepscreenoncheckbox.setChecked(getBoolPref("keepscreenon", false));
		
		vibratecheckbox.setChecked(getBoolPref("vibrate", false));
		enable_zoom.setChecked(getBoolPref("zoom_visible", false));

		// These three label updates run before the camera block, so the focus label is refreshed
		// again if applyCameraType runs later.
		updateAutoNextLabel();
		updateTriggerVisibility();
		updateFocusLabel();
		
			
		// Records whether the service decoder config already set the scanner mode, so the fallback
		// below does not override it.
		boolean scannerModeInit=false;
		CameraTypes cameraType=null;
		// The user's stored camera id uses the per-user key.
		String camIDCfgType = getStringPref("camera_type_id", null,false);
		if (activities.service!=null&&activities.service.decoderConfig!=null) {
			applyRequestScannerMode(activities.service.decoderConfig);
			scannerModeInit=true;
			
			// Camera precedence: the camera type named by the service when available, then the
			// service's front-camera flag, then the stored camera id, then the shared scanner's
			// current camera; the toggle is locked only in the first two cases.
			if (isCameraTypeAvailable(activities.service.decoderConfig)) {
				cameraType=CameraTypes.getByKey(activities.service.decoderConfig.getCameraType());
				cbFrontCamera.setEnabled(false);
			} else if (activities.service.decoderConfig.isFrontCamera()){
				cbFrontCamera.setEnabled(false);
				cameraType=CameraTypes.FRONT_CAMERA;
			} else {
				if (AppUtils.isNotBlank(camIDCfgType)) {
					cameraType=CameraTypes.getByKey(camIDCfgType);
					cbFrontCamera.setEnabled(true);
				} else {
					ScanEngineManager scanManager = ScanController.initSharedScanner(this);
					if (scanManager!=null)	cameraType=scanManager.getCameraType();
					cbFrontCamera.setEnabled(true);
				}
			}
			// A zoom value set by the service is forced onto the toggle and locks it.
			if (activities.service.decoderConfig.hasZoomVisible()) {
				enable_zoom.setChecked(activities.service.decoderConfig.isZoomVisible());
				enable_zoom.setEnabled(false);
			} else {
				enable_zoom.setEnabled(true);
			}
		}
		// Without a service decoder config, the mode last kept in activities.savedDevice is shown
		// and the camera and zoom toggles are unlocked.
		if (!scannerModeInit) {
			setScannerMode(activities.savedDevice);
			cbFrontCamera.setEnabled(true);
			enable_zoom.setEnabled(true);
			if (AppUtils.isNotBlank(camIDCfgType)) {
				cameraType=CameraTypes.getByKey(camIDCfgType);
			} else {
				ScanEngineManager scanManager = ScanController.initSharedScanner(this);
				if (scanManager!=null)	cameraType=scanManager.getCameraType();
			}
		}
		
		enable_zoom.setVisibility(activities.service!=null&&activities.service.usesSwiftDecoder()&&!activities.service.isBasicEngine()?View.VISIBLE:View.GONE);
		
		// Applying the camera type here also saves it again when the front-camera toggle is
		// enabled.
		if (AppUtils.isNotNull(cameraType)) {
			applyCameraType(cameraType);
		}
		
		ServiceConfig svcConfig=activities.service;
		// Each block below follows one pattern: the check state comes from the service or
		// preference, and a value the service fixes disables the control.
		boolean fixedScanAgain=svcConfig!=null&&svcConfig.duplicateScansDevice;
		boolean duplicateCheckEnabled=svcConfig!=null&&svcConfig.isDuplicateCheckEnabled();
		scanagainchk.setChecked(duplicateCheckEnabled);
		// The caption switches to a different text when the service turns duplicate scans off.
		String caption=OptionsActivity.this.getString(svcConfig!=null&&svcConfig.isDuplicateScansOff()?StringIds.duplicateScansOffCaption:StringIds.duplicateScansCaption); 
		scanagainchk.setText(caption);
		scanagainchk.setEnabled(!fixedScanAgain);
		
		boolean isGpsQuestion=svcConfig!=null&&(svcConfig.gpsPropEnabled|| svcConfig.hasGpsQuestion);
		boolean fixedGpsQuestion=svcConfig!=null&&(svcConfig.gpsRequired|| svcConfig.hasGpsQuestion);
		saveloccheckbox.setChecked(isGpsQuestion);
		saveloccheckbox.setEnabled(!fixedGpsQuestion);
		
		boolean isOnlineScan = svcConfig != null && svcConfig.isOnlineScan();
		boolean fixedOnlineScan = svcConfig != null && svcConfig.onlineOnly;
		chkOnlineScan.setChecked(isOnlineScan);
		chkOnlineScan.setEnabled(!fixedOnlineScan);
		// Online scanning is hidden for on-device services.
		chkOnlineScan.setVisibility((svcConfig!=null&&svcConfig.isOnDeviceType())?View.GONE:View.VISIBLE);
		
		boolean fixedDisableCameraScan = (svcConfig!=null&& svcConfig.blockCameraScan);
		disableCameraScan.setChecked(fixedDisableCameraScan||getBoolPref("disablecamerascan", false));
		disableCameraScan.setEnabled(!fixedDisableCameraScan);
		
		// Reads the session held by the service config, so a service fixes this toggle for all its
		// screens.
		boolean fixedDisableHardwareAcceleration = svcConfig!=null&&svcConfig.session.hardwareAccelDisabled;
		disableHardwareAccelerationCb.setChecked(fixedDisableHardwareAcceleration||getBoolPref("disablehardwareaccel", false));
		disableHardwareAccelerationCb.setEnabled(!fixedDisableHardwareAcceleration);
		
		boolean fixedInvertBarcode = (svcConfig!=null&& svcConfig.invertedBarcode);
		invertscancheckbox.setChecked(fixedInvertBarcode||getBoolPref("invertscan", false));
		invertscancheckbox.setEnabled(!fixedInvertBarcode);
		
		// If the service doesn't have cached offline data or pending scans to upload, hide the data section header
		boolean showHeaderView = (pendingUploadSection.getVisibility()==View.VISIBLE ||
				cameraSection.getVisibility()==View.VISIBLE ||
				data2.getVisibility()==View.VISIBLE);
	
		// The header stays visible while any of pending uploads, offline data download or clear
		// offline data is visible.
		header.setVisibility(showHeaderView?View.VISIBLE:View.GONE);
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
    	// The layout must be set before any findViewById call below, and getParent must already
    	// return the hosting MainActivities.
    	super.onCreate(savedInstanceState);
    	
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(LayoutIds.options);
		activities=(MainActivities) getParent();
		
		activeSections=findViewById(ViewIds.serviceSections);
		chkOnlineScan = (CompoundButton)findViewById(ViewIds.onlineScanToggle);
		scanagainchk = (CompoundButton) findViewById(ViewIds.allowDuplicatesToggle);
		txtAutoNext=(TextView) findViewById(ViewIds.autoNextText);
		txtAutoNextValue=(TextView) findViewById(ViewIds.autoNextValueText);
		cbSound = (CompoundButton) findViewById(ViewIds.soundToggle);
		cbFlashlight = (CompoundButton) findViewById(ViewIds.flashlightToggle);
		cbFrontCamera= (CompoundButton) findViewById(ViewIds.frontCameraToggle);
		boostCameraScanSection = findViewById(ViewIds.boostCameraScanRow);
		cbBoostCameraScan = (CompoundButton) findViewById(ViewIds.boostCameraScanToggle);
		contifocuscheckbox = (CompoundButton) findViewById(ViewIds.continuousFocusToggle);
		keepscreenoncheckbox = (CompoundButton) findViewById(ViewIds.keepScreenOnToggle);
		enable_zoom = (CompoundButton) findViewById(ViewIds.zoomToggle);
		disableCameraScan = (CompoundButton) findViewById(ViewIds.disableCameraScanToggle);
		invertscancheckbox = (CompoundButton)findViewById(ViewIds.invertScanToggle);
		vibratecheckbox = (CompoundButton)findViewById(ViewIds.vibrateToggle);
		saveloccheckbox = (CompoundButton) findViewById(ViewIds.saveLocationToggle);
		tBtnRotationLock = (CompoundButton) findViewById(ViewIds.rotationLock);
		pendingUploadSection = findViewById(ViewIds.pendingUploadSection);
		pendingScanText = (TextView) findViewById(ViewIds.pendingScanText);
		cameraSection = findViewById(ViewIds.offlineDataDownload);
		offlineDataTxt = (TextView) findViewById(ViewIds.offlineDataText);
		header = (TextView)findViewById(ViewIds.dataHeader);
		data2 = findViewById(ViewIds.clearOfflineData);
		disableHardwareAccelerationCb = (CompoundButton) findViewById(ViewIds.disableHardwareAccelToggle);
		serviceNameText = (TextView) findViewById(ViewIds.accountNameText);
		btSection = findViewById(ViewIds.bluetoothSection);
		btStatusText = (TextView) findViewById(ViewIds.bluetoothStatusText);
		btSwitch = (CompoundButton) findViewById(ViewIds.bluetoothSwitch);
		nfcSection = findViewById(ViewIds.nfcSection);
		nfcStatusText = (TextView) findViewById(ViewIds.nfcStatusText);
		nfcSwitch = (CompoundButton) findViewById(ViewIds.nfcSwitch);
		symbologyPicker=findViewById(ViewIds.symbologyPickerRow);
		data0 = findViewById(ViewIds.localScansRow);
		shared_sec=findViewById(ViewIds.sharedQaSection);
		sharedQaText=(TextView) findViewById(ViewIds.sharedQaText);
		scanningMode=findViewById(ViewIds.scannerModeRow);
		symbologyScanner = findViewById(ViewIds.triggerTypeRow);

		// The language label adds the selected language name only when it is not blank.
		TextView languagetxt1=(TextView) findViewById(ViewIds.languageText);
		StringBuilder sb=new StringBuilder(getString(StringIds.language));
		String activeLang=LanguageManager.getLanguageName(this, LanguageManager.getSelectedLanguage());
		if (AppUtils.isNotBlank(activeLang)){
			sb.append(": ").append(activeLang);
		}
		
		languagetxt1.setText(sb.toString());
		
		// The camera permission is requested through the parent activity when the screen is
		// created.
		TorvoViaApp.checkOrRequestPermission(Manifest.permission.CAMERA,getParent(),true);
	}
    
    /**
     * WebViews get a hardware layer and every other view gets a software layer. The window flag is
     * set only when neither the user's services nor the user (the settings tab's toggle) disable
     * hardware acceleration.
     */
    public static void applyWindowLayer(final Window window, final View v){
		UserServices services = TorvoVia.session != null ? TorvoVia.session.currentServices : null;
    	final boolean noHardwareAcceleration=services!= null && services.hardwareAccelDisabled;
    	// This method only ever adds the hardware acceleration flag; it never clears it.
    	if ( window != null && !noHardwareAcceleration
    			&& !getBoolPref("disablehardwareaccel", false)) {
    		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    	}
    	if(v != null){
	    	if (v instanceof WebView)
	    		v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	    	else
	    		v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	}
    }
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without data leave the stored symbologies unchanged.
		if (resultCode != RESULT_OK || data == null) 			
			return;
		
		try {
			String selSymbologies = data.getStringExtra("SYMBOLOGY_SELECTED");
			// Uses the same empty-string concatenation of the service-scoped key as
			// configSymbologies, so the selection is written to the slot that method reads back.
			TorvoVia.session.prefsEditor.putString(""+activeUserKey("syms"), selSymbologies);
			TorvoVia.session.prefsEditor.commit();
		} catch (Exception e) {
			Log.e(TAG, "ScanActivity failed to handle result!",e);
		}
	}
    
    
	@Override
	public void onBackPressed() {
		// Back navigation is handled by the hosting activity.
		activities.onBackPressed();
	}
	
	@Override
	public boolean onSearchRequested() {
		return MainActivities.instance.onSearchRequested();
	} 
	
	public void openChangeLanguage(View v) {
		// A language code set on the user's services locks the language, and a toast shows instead
		// of the chooser.
		if(TorvoVia.session!=null && TorvoVia.session.currentServices!=null&&AppUtils.isNotBlank(TorvoVia.session.currentServices.languageCode)){
			ToastUtils.showToast(this, OptionsActivity.this.getString(StringIds.settingControlledByService), Toast.LENGTH_SHORT);
		}
		else LanguageManager.showLanguageChooser(OptionsActivity.this);
	}
	
	
	
	public void pickAutoNextScanMode(View v) {	
	
		// A service autoNextType above zero locks the choice.
		if(activities!=null&&activities.service!=null&&activities.service.autoNextType>0){
			ToastUtils.showStyledToastRes(this, StringIds.settingControlledByService, Toast.LENGTH_SHORT);
			return;
		}
		new AutoNextDialog() {
	        	
	        	@Override
			public void onAutoNextSelected(int mode, String key, String name) {
					// Only modes 0 to 3 are accepted; any other value is ignored without saving.
					if (mode<0||mode>3)
						return;
	        		// The new mode is set on the running MainActivities as well as saved, so it
	        		// takes effect without reloading preferences.
	        		MainActivities.instance.autoNextPref=mode;
					TorvoVia.session.prefsEditor.putInt(getAutoNextKey(), mode);
					TorvoVia.session.prefsEditor.commit();
					refreshAutoNextLabel(OptionsActivity.this);
				}
	        	
	        }.showAutoNextDialog(this);
	}

	/**
	 * Static entry points that the anonymous dialog subclasses use to refresh a single label on
	 * this screen.
	 */
	public static void refreshAutoNextLabel(OptionsActivity act) {
		act.updateAutoNextLabel();
	}
	
	public static void refreshFocusLabel(OptionsActivity act) {
		act.updateFocusLabel();
	}
	public static void refreshScannerMode(OptionsActivity act,ScannerMode mode) {
		act.setScannerMode(mode);
	}
	public static void refreshTriggerLabel(OptionsActivity act,TriggerScanningType type) {
		act.updateTriggerLabel(type);
	}
	
	public void openAutoSync(View v) {
		CRSync.openSyncActivity(this, null);
	}
	
	/**
	 * User and service ids are added as extras only when a service is active.
	 */
	public void openFileCollect(View v) {
		Intent intent=new Intent(this,CRCollectFileListActivity.class);
		if (MainActivities.instance!=null&&MainActivities.instance.service!=null) {
			intent.putExtra("com.norsatix.android.torvovia.EXTRA_USER_ID", MainActivities.instance.service.getUserId());
			intent.putExtra("com.norsatix.android.torvovia.EXTRA_SERVICE_ID", MainActivities.instance.service.serviceId);
		}
		startActivity(intent);
	}
	
	public void openSharedQA (View v) {
		// Acts only when a scanner is active.
		if (ScanActivity.activeScanner!=null) {
			ScanActivity.activeScanner.startScanner();
		}
	}
	
	public void configBT(View v) {
		// The permission checks run only on Android 12 and later; older versions go straight to
		// the Bluetooth screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		boolean hasPermBT = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED 
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
		if (!hasPermBT) {
			ToastUtils.showToast(this, this.getParent().getString(StringIds.permissionRequired)+" android.permission.BLUETOOTH", Toast.LENGTH_SHORT);
		}
		boolean hasPermLT = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (!hasPermLT) {
			ToastUtils.showToast(this, this.getParent().getString(StringIds.permissionRequired)+" android.permission.ACCESS_COARSE_LOCATION", Toast.LENGTH_SHORT);
		}
		
		
		// When any of the six permissions is missing, a switch that was tapped is turned back off,
		// all six are requested through the parent, and the Bluetooth screen is not opened.
		if (!hasPermBT || !hasPermLT) {
			if(v instanceof Switch) {
				((Switch)v).setChecked(false);
			}
			ActivityCompat.requestPermissions(this.getParent(), new String[] {Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN,Manifest.permission.BLUETOOTH_CONNECT , Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.BLUETOOTH_SCAN}, 0);
			return;
		}
		}
		startActivity(new Intent(this, BluetoothActivity.class));
	}

	public void configNFC(View v) {
		NfcUtils.openNfcSettings(this);

	}
	
	public void configSymbologies(View v) {
		// Recovers the shared instance from the parent when the static one is unset, and stores it
		// back for later callers.
		MainActivities startedAct=MainActivities.instance;
		if (startedAct == null) {
			Activity parent=getParent();
			if (parent instanceof MainActivities) {
				startedAct=(MainActivities) parent;
				MainActivities.instance=startedAct;
			}
		}
		
		if (startedAct == null || startedAct.service==null) {
			ToastUtils.showToastRes(this, StringIds.noServiceSelected, Toast.LENGTH_SHORT);
		} else {
	        Intent intent = new Intent(startedAct, SymbologyActivity.class);
	        
	        // The symbology screen is told which engine's list to show based on whether the
	        // service uses the swift decoder.
	        if(startedAct.service.usesSwiftDecoder()){
	        	intent.putExtra("SYMBOLOGY_ENGINE", "ENGINE_SD");
	        	
	        } else {
	        	intent.putExtra("SYMBOLOGY_ENGINE", "ENGINE_ZX");
	        }
	        
	        
	        //If the decoderConfig (SDPRO QRServer property) is set, disable the symbology picker.
	        //Else if the service has a list of symbologies set, disable the symbology picker.
	        //Otherwise, enable the symbology picker.
			String sdproSymbologies = startedAct.service.decoderConfig==null? null:startedAct.service.decoderConfig.getSymbologiesString();
	        // The picker is read-only when either source sets symbologies; the decoder config list
	        // then wins over the service list.
	        if (!(startedAct.service.symbologies==null && sdproSymbologies==null)) {
	        	intent.putExtra("SYMBOLOGY_EDITABLE", false);
	        	String symbolsSet = sdproSymbologies==null? startedAct.service.symbologies : sdproSymbologies;
	        	intent.putExtra("SYMBOLOGY_SELECTED", symbolsSet);
	        } else {
	        	intent.putExtra("SYMBOLOGY_SELECTED", TorvoVia.session.prefs.getString(""+activeUserKey("syms"), null));
	        }
	        
	        // The request is started from the hosting activity with request code 1.
	        startedAct.startActivityForResult(intent, 1);
		}
	}
	
	public void showAbout(View v) {
		TorvoVia.showAbout(this);
	}
	
	public void showHelp(View v) {
		TorvoVia.showHelp(this);
	}
	
	public void showContact(View v) {
		TorvoVia.openSupportWebsite(this);
	}

	

	/**
	 * Dispatches on the id of the view that was tapped; any exception while handling it is logged
	 * and swallowed.
	 */
	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == ViewIds.accountNameText) {
				activities.showLogoutDialog();
			} else if (v.getId() == ViewIds.pendingUploadSection) {
				activities.uploadScans(this, null, false);
			} else if (v.getId() == ViewIds.offlineDataDownload) {
				activities.startSync();
			} else if (v.getId() == ViewIds.clearOfflineData) {		
				// On confirmation, a deleted database switches to the services tab and prepares a
				// new scan database, returning before the refresh; a failed delete or a missing
				// file refreshes the views instead.
				DialogInterface.OnClickListener dbDeleteDialogListener=new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface di, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							File dbFile = getDatabasePath(activities.service.getDbFileName(OptionsActivity.this));
							if (dbFile!=null&&dbFile.exists()) {
								if (dbFile.delete()) {
									ToastUtils.showToastRes(OptionsActivity.this, StringIds.offlineDataDeleted, Toast.LENGTH_SHORT);
									activities.switchTab("services");
									activities.prepareScanDatabase(activities);
									return;
								}
								ToastUtils.showToastRes(OptionsActivity.this, StringIds.offlineDataDeleteFailed, Toast.LENGTH_SHORT);
							}
							refreshSettingsViews();
						}
					}
				};
				AlertDialog dbDeleteDialog = new AlertDialog.Builder(this)
				.setPositiveButton(StringIds.alertDialogYes, dbDeleteDialogListener)
				.setNegativeButton(StringIds.alertDialogNo, null)
				.setTitle(StringIds.clearOfflineDataTitle).setMessage(StringIds.clearOfflineDataMessage)
				.create();
				dbDeleteDialog.show();
			} else if (v.getId() == ViewIds.rotationLock) {
				TorvoVia.toggleRotationLock(this);
				tBtnRotationLock.setChecked(TorvoVia.isRotationLocked());
			}
			else if (v.getId() == ViewIds.soundToggle) {
				// Sound is updated on the running MainActivities as well as saved.
				MainActivities.instance.soundEnabled = cbSound.isChecked();
				putBooleanPref("sound", cbSound.isChecked());
			} else if (v.getId() == ViewIds.flashlightToggle) {
				putBooleanPref("flashlight", cbFlashlight.isChecked());
			} else if (v.getId() == ViewIds.frontCameraToggle) {
				// The front-camera toggle goes through applyCameraType, which saves it only while
				// the toggle is enabled.
				applyCameraType(cbFrontCamera.isChecked()? CameraTypes.FRONT_CAMERA:CameraTypes.REAR_CAMERA);
				
			} else if (v.getId() == ViewIds.zoomToggle) {
				putBooleanPref("zoom_visible", enable_zoom.isChecked());
			} else if (v.getId() == ViewIds.boostCameraScanRow) {
				cbBoostCameraScan.setChecked(!cbBoostCameraScan.isChecked());
				putBooleanPref("boostcamerascan", cbBoostCameraScan.isChecked());
			} else if (v == cbBoostCameraScan) {
				putBooleanPref("boostcamerascan", cbBoostCameraScan.isChecked());
			} else if (v.getId() == ViewIds.invertScanToggle) {
				putBooleanPref("invertscan", invertscancheckbox.isChecked());
			} else if(v.getId() == ViewIds.continuousFocusToggle){
				putBooleanPref("contifocus", contifocuscheckbox.isChecked());
			} else if(v.getId() == ViewIds.keepScreenOnToggle){
				putBooleanPref("keepscreenon", keepscreenoncheckbox.isChecked());
				// The keep-screen-on flag is applied to the hosting activity right after it is
				// saved.
				MainActivities.applyKeepScreenOn(activities);
			} else if (v.getId() == ViewIds.vibrateToggle) {
				putBooleanPref("vibrate", vibratecheckbox.isChecked());
			} else if (v.getId() == ViewIds.disableCameraScanToggle) {
				putBooleanPref("disablecamerascan", disableCameraScan.isChecked());
			}  else if (v.getId() == ViewIds.disableHardwareAccelToggle) {
				putBooleanPref("disablehardwareaccel", disableHardwareAccelerationCb.isChecked());
			} else if (v.getId() == ViewIds.onlineScanToggle) {
				
				// The online scan choice is set in memory and saved as 1 or 0; when it is turned
				// on, a different dialog is shown if saved scans are still waiting to upload.
				MainActivities.instance.autoSyncEnabled = chkOnlineScan.isChecked();
				putIntPref("scanonline", chkOnlineScan.isChecked()?1:0);	
				if(chkOnlineScan.isChecked()){
					if(MainActivities.countSavedScans() > 0){
						MainActivities.instance.showDialog(StringIds.onlineScanPendingUpload);
					} else
						MainActivities.instance.showDialog(StringIds.onlineScanEnabled);
				} else {
					MainActivities.instance.showDialog(StringIds.onlineScanDisabled);
				}
			} else if (v.getId() == ViewIds.allowDuplicatesToggle) {
				
				// Only the in-memory service field is changed here; nothing is saved to
				// preferences.
				if (MainActivities.instance.service!=null) {
					MainActivities.instance.service.caseSensitive = scanagainchk.isChecked();
				}
			} else if (v.getId() == ViewIds.saveLocationToggle) {
				if (MainActivities.instance.service!=null) {
					MainActivities.instance.service.gpsPropEnabled = saveloccheckbox.isChecked();
					// When turned on, notify the user and show the location dialog.
					if(MainActivities.instance.service.gpsPropEnabled){
						
						ToastUtils.showToastRes(this, StringIds.locationNotice, Toast.LENGTH_LONG);
						// The location helper is created once on first use and kept on
						// MainActivities.
						if(MainActivities.locationHelper == null){
							MainActivities.locationHelper = new LocationHelper(MainActivities.instance);
						}
						MainActivities.locationHelper.showDialog();
					}
				}
			} else if (v.getId()==ViewIds.cameraTypeRow) {
				pickCameraType();
			}
		
		} catch (Exception e) {
			Log.e(TAG, "Failed to handle OptionsActivity Action",e);
		}
	}
	
	public void pickFocusMode(View v) {
		// Nothing happens until camera permission is granted; the request goes through the parent.
		if(!TorvoViaApp.checkOrRequestPermission(Manifest.permission.CAMERA, getParent(), true))
			return;
		new FocusModePicker() {
        	
        	@Override
			public void applyFocusMode(String mode) {
				// The focus mode is stored per user, matching the key updateFocusLabel reads.
				putStringPref("camerafocusmode", mode, false);
				refreshFocusLabel(OptionsActivity.this);
			}
        	
        }.showFocusModeDialog(this);
	}

	public void pickScannerMode(View v) {
		ServiceConfig service=activities.service;
		boolean isService=service!=null;
		final boolean basicEngine=isService&&service.isBasicEngine();
		// A decoder config from the service fixes the mode unless the basic engine is used
		if (isService&&activities.service.decoderConfig!=null&&!basicEngine) {
			ToastUtils.showStyledToastRes(this, StringIds.scannerModeLocked, Toast.LENGTH_SHORT);
			return;
		}
		if(!TorvoViaApp.checkOrRequestPermission(Manifest.permission.CAMERA, getParent(), true))
			return;
		new ScannerModeDialog() {

			@Override
			public void onModeSelected(ScannerMode mode, String key, String name) {
				// A null selection is ignored, so neither the stored mode nor the label changes.
				if (mode!=null) {
					saveScannerMode(mode);
					refreshScannerMode(OptionsActivity.this, mode);
				}
			}

		}.showModePicker(this, basicEngine);
	}

	public void pickTriggerType(View v) {
		ServiceConfig service=activities.service;
		// Unlike the scanner mode, any service decoder config locks the trigger type, even on the
		// basic engine.
		if (service!=null&&service.decoderConfig!=null) {
			ToastUtils.showStyledToastRes(this, StringIds.settingControlledByService, Toast.LENGTH_SHORT);
			return;
		}
		if(!TorvoViaApp.checkOrRequestPermission(Manifest.permission.CAMERA, getParent(), true))
			return;
		new TriggerModeDialog() {

			@Override
			public void onTriggerSelected(TriggerScanningType type, String key, String name) {
				// A null type is saved as disabled and shown through updateTriggerLabel.
				saveTriggerType(type);
				refreshTriggerLabel(OptionsActivity.this, type);
			}

		}.showTriggerDialog(this);
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// Shared questions dialogs are prepared by the active scanner, if one exists.
		if(id == StringIds.sharedQuestions) {
			// shared questions dialog and list
			if(ScanActivity.activeScanner!=null)
				ScanActivity.activeScanner.prepareDialog(id,dialog);
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		
		// Shared questions dialogs come from the active scanner, or null when none is active;
		// every other id is built by MainActivities.createDialog.
		if(id == StringIds.sharedQuestions) {
			// shared questions dialog
			if(ScanActivity.activeScanner!=null)
				return ScanActivity.activeScanner.createDialog(id);
			else 
				return null;
		}

		return MainActivities.createDialog(this, id);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume picks up changes made in the screens opened from here.
		refreshSettingsViews();
	}
	public static Drawable tintDrawable(Drawable d, int color, Context context) {
	    // Changes the given drawable itself and returns the same object.
	    d.setColorFilter(context.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
	    return d;
	}
	public static void tintCompoundDrawables(TextView v, int color) {
	    // Tints the compound drawables on every side of the text, skipping empty slots.
	    for(Drawable d : v.getCompoundDrawables()) {
	        if(d != null)
	            tintDrawable(d, color, v.getContext());
	    }
	}
	

}
