/*
 * Runs the scan tab of the app: it wires up the camera button, status banners and button bar, and
 * sends each scan on to a shared ScanController or out as a broadcast. The lifecycle calls set
 * things up in order. onCreate builds the kiosk session and the controller and binds the views.
 * onResume adds the optional camera decoder and subscribes to sync-up and sync-down updates, and
 * onPause unsubscribes again. Banner refreshes read the current service from
 * MainActivities.instance and pending-scan counts from EmodeManager or MainActivities. Scan links
 * from intents and keyboard-wedge input both end up as scan broadcasts rather than going straight
 * to the scanner.
 */
package com.norsatix.android.torvovia;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvovia.libs.scanengine.SEDecodeComponent;

import java.util.LinkedHashMap;
import java.util.Locale;

public class ScanActivity extends BaseActivity implements View.OnClickListener,
		LocationHelper.LocationUpdateListener, View.OnLongClickListener, SyncUpController.SyncUpListener,
		DatabaseDownloadTask.SyncDownListener, DoubleClickHandler.Listener {

	public View countView;
	public View servicesView;
	public View syncProgressView;
	public View databaseView;
	public View lookupView;
	public View buttonBarView;
	public Button searchButton;
	public Button actionButton;
	public View wedgeView;
	public TextView wedgeTextView;
	/**
	 * Simulation thread started and stopped by startUpload; null until the first simulated upload.
	 */
	public SimulationThread uploadTask = null;
	public KioskModeHandler scanSession = null;

	/**
	 * Characters typed so far by a keyboard wedge; null means nothing is buffered.
	 */
	public String wedgeBuffer = null;
	/**
	 * Compared against the current time by wedgeTimeoutTask to decide whether typing has paused.
	 */
	public long lastKeyTimeMillis = 0;
	public TextView titleView;

	/**
	 * Static and mutable, so the delay is shared by every instance; wedgeTimeoutTask waits this
	 * long and uses a third of it as the idle threshold.
	 */
	public static int wedgeDelayMs = 3000;

	public ScanController scanner;
	public SEDecodeComponent cameraDecoder;

	/**
	 * Points at the scanner of the most recently created ScanActivity; onDestroy clears it only
	 * when it still points at that activity's own scanner.
	 */
	public static ScanController activeScanner;

	public static int getWedgeDelayMs() {
		return wedgeDelayMs;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Asks for a 32-bit RGBA surface for this window instead of the platform default format.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onBackPressed() {
		// Clears the forced-scan flag first, so leaving the tab does not leave kiosk scanning
		// forced on.
		KioskModeHandler.forceScan = false;
		// When hosted inside a tab parent, the parent handles back so the whole tab host reacts,
		// not just this child.
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		// Returns early if an app restart was triggered, because the shared state below may be
		// unusable.
		if (MainActivities.restartApp(false, "ScanActivity.onClick")) {
			return;
		}

		if (MainActivities.instance.service == null) {
			MainActivities.instance.switchTab("services");
			return;
		}

		// With a direct-lookup URL the search button opens a web dialog. Otherwise it blocks
		// scanning and opens SearchActivity with an empty query. Any view other than the search
		// and manual-entry buttons falls through to performTap.
		if (view.getId() == ResourceIds.searchButton) {
			ServiceConfig service = MainActivities.instance.service;
			if (service != null && service.hasDirectLookup) {
				SearchActivity.showWebDialog(this, service.directLookupUrl, "Lookup");
			} else {
				if (scanner != null) {
					scanner.scanBlocked = true;
				}

				Intent intent = new Intent();
				intent.setClass(this, SearchActivity.class);
				intent.setAction(Intent.ACTION_SEARCH);
				intent.putExtra(SearchManager.QUERY, "");
				startActivity(intent);
			}
		} else if (view.getId() == ResourceIds.manualEntryButton) {
			scanner.openManualEntry();
		} else {
			performTap(view);
		}
	}

	public static void broadcastScan(Context c, String scanValue,
			ScanController.CaptureMode type, LinkedHashMap<String, ?> props) {
		// Extras are added only when they carry something: a blank value, a null type or an empty
		// property map leaves that extra out of the broadcast.
		Intent intent = new Intent("com.norsatix.android.torvovia.REMOTE_SCAN_ACTION");
		if (AppUtils.isNotBlank(scanValue)) {
			intent.putExtra("EXTRA_SCAN_VALUE", scanValue);
		}
		if (type != null) {
			intent.putExtra("EXTRA_SCAN_TYPE", type.name());
		}
		if (AppUtils.isMapNotEmpty(props)) {
			intent.putExtra("EXTRA_SCAN_PROPERTIES", props);
		}
		c.sendBroadcast(intent);
	}

	private static final String SCAN_URI_SCHEME = "torvovia";

	public static final String SCAN_URI_PREFIX = SCAN_URI_SCHEME + "://scan/";
	
	public final static String[] scanKeywords = new String[] {"scan",
											   				  "cr",
															  "torvovia"};

	public static boolean isScanUri(String uri) {
		if (uri == null) {
			return false;
		}
		uri = uri.toLowerCase(Locale.US);
		return uri.startsWith(SCAN_URI_PREFIX);
	}

	public static boolean isScanIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Uri data = intent.getData();
			// Only VIEW intents with a hierarchical URI qualify; an opaque URI such as "mailto:x"
			// is rejected before the prefix test.
			if (Intent.ACTION_VIEW.equals(action) && 
					(data != null) &&
					data.isHierarchical()) {
				String uri = data.toString();
				if (ScanActivity.isScanUri(uri)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns true for every scan intent it handles, whether the scan was broadcast or refused
	 * with a toast, and false only when this is not a scan intent or no activity or MainActivities
	 * instance exists.
	 */
	public static boolean handleScanIntent(Activity activity, Intent intent) {
		if (activity != null && MainActivities.instance != null &&
				ScanActivity.isScanIntent(intent)) {
			// An ActivityGroup host is replaced by its current child so the check below sees the
			// activity that is actually showing.
			if (activity instanceof ActivityGroup) {
				activity = ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity();
			}

			// Scan links are accepted only while a scan or search screen is on top;
			// SearchScansActivity is excluded even though it is a SearchActivity.
			boolean isScanning = (activity instanceof ScanActivity) ||
								 ((activity instanceof SearchActivity) && 
								  !(activity instanceof SearchScansActivity));
			int dialogMsg = StringIds.msgNotAllowed;
			ServiceConfig service = MainActivities.instance.service;
			// A service that blocks link scans turns every link into a refusal, and the toast
			// switches to the alternate message.
			if (service != null && service.blockLinkScan) {
				dialogMsg = StringIds.msgAlternate;
				isScanning = false;
			}

			if (isScanning) {
				Uri data = intent.getData();
				String uri = data.toString();
				String scanValue = uri;
				LinkedHashMap<String,Object> props = new LinkedHashMap<String,Object>();
				props.put("scan_link_uri", uri);
				String idParam = data.getQueryParameter("id");
				if (idParam != null) {
					scanValue = idParam;
				}
				ScanActivity.broadcastScan(activity, scanValue, ScanController.CaptureMode.SCAN_LINK, props);
				return true;
			} else {
				ToastUtils.showStyledToastRes(activity, dialogMsg, Toast.LENGTH_LONG);
				return true;
			}
		}
		return false;
	}

	/**
	 * Works as a toggle: it starts a new simulation thread when none exists or the last one has
	 * stopped, and otherwise stops the running one.
	 */
	public final void startUpload(ServiceConfig service) {
		if (uploadTask == null || !uploadTask.checkRunning()) {
			uploadTask = new SimulationThread(this, scanner, service.serviceId);
			uploadTask.start();
		} else {
			if (uploadTask != null && uploadTask.checkRunning()) {
				uploadTask.stopRunning();
			}
		}
	}

	/**
	 * A forced sync always goes through checkUploadPending. Otherwise the service decides: an
	 * upload-capable service opens the sync screen, one with only an on-device database checks the
	 * connection and syncs, and any other service falls back to checkUploadPending without
	 * forcing.
	 */
	public final void startSync(boolean forceSync) {
		if (MainActivities.instance != null) {
			ServiceConfig service = MainActivities.instance.service;
			if (forceSync) {
				MainActivities.instance.checkUploadPending(StringIds.msgUploading, null, null, forceSync);
			} else if (service.hasAnyUpload()) {
				CRSync.openSyncActivity(this, service.scansBarAction);
			} else if (service.hasOnDeviceDbUrl()) {
				MainActivities.instance.checkConnectionAndSync(forceSync);
			} else {
				MainActivities.instance.checkUploadPending(StringIds.msgUploading, null, null, forceSync);
			}
		}
	}
	
	/**
	 * Refreshes the title, GPS banner, pending and count banners, and database banner, in that
	 * order.
	 */
	public final void refreshViews() {

		long start = System.currentTimeMillis();

		updateTitle();
		updateServicesView();
		refreshStatus();
		updateDatabaseBanner();

	}

	/**
	 * The embedded decoder exists only while the boost preference is on, camera scanning is
	 * enabled, the scanner is available and not in instant-capture mode, and camera permission is
	 * granted. Turning the preference off or disabling camera scanning stops, disposes and
	 * detaches it. The scanner is re-attached on every call, with a null decoder when none exists.
	 */
	public void updateCameraDecoder() {
		if (scanner != null) {
			boolean isEnabled = OptionsActivity
					.getBoolPref("boostcamerascan", false);
			boolean disableScan = OptionsActivity.isCameraScanDisabled();
			if (cameraDecoder == null && scanner.isScannerAvailable() &&
					!scanner.isInstantCapture() && isEnabled && !disableScan) {
				// Passing true may prompt for the permission; the decoder is created only if the
				// permission is already held at this call.
				if (TorvoViaApp.checkOrRequestPermission(Manifest.permission.CAMERA,
															this, true)) {
					cameraDecoder = new SEDecodeComponent(this);
					// Starts hidden inside the decoder container; isCameraShowing treats it as
					// active only once it is shown.
					cameraDecoder.setVisibility(View.GONE);
					cameraDecoder.setFocusable(true);
					cameraDecoder.setClickable(true);
					FrameLayout decoderHost = (FrameLayout)findViewById(ResourceIds.decoderContainer);
					decoderHost.addView(cameraDecoder, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}
			} else if (cameraDecoder != null && (!isEnabled || disableScan)) {
				cameraDecoder.enableScanning(false);
				cameraDecoder.dispose();
				FrameLayout decoderHost = (FrameLayout)findViewById(ResourceIds.decoderContainer);
				decoderHost.removeView(cameraDecoder);
				cameraDecoder = null;
			}
			scanner.attachScanner(this, cameraDecoder);
		}
	}

	/**
	 * Passing -1 makes the method count saved scans itself. The badge is shown for a count above
	 * zero and hidden for zero.
	 */
	public final void updateCountBadge(int pendingUploadConut) {
		ServiceConfig service = MainActivities.instance == null ? null
				: MainActivities.instance.service;
		if (countView != null && service != null) {
			if (pendingUploadConut == -1) {
				pendingUploadConut = (int) EmodeManager.countSavedScans();
			}
			int totalCount = pendingUploadConut;
			if (totalCount > 0) {
				configureBanner(countView, DrawableIds.iconCount, true, getString(StringIds.msgCount), 0,
						"" + totalCount, true);
			} else {
				countView.setVisibility(View.GONE);
			}
		}

	}

	public final void updateServicesView() {
		if (MainActivities.instance != null
				&& MainActivities.instance.service != null
				&& MainActivities.instance.service.hasGps()) {

			// A null title leaves the banner's visibility as it is, because configureBanner makes
			// a view visible only when a title is given.
			configureBanner(servicesView, DrawableIds.iconServices, true, null, 0, null, true);
		} else {
			servicesView.setVisibility(View.GONE);
		}
	}

	/**
	 * A color of 0 keeps the title's current background, an icon of 0 removes the compound
	 * drawables, and a null subtitle keeps the old subtitle text. The progress flag alone decides
	 * whether the subtitle is visible.
	 */
	public final void configureBanner(View view, int icon, boolean clickable,
			String title, int color, String subTitle, boolean progress) {
		TextView titleView = ((TextView) view
				.findViewById(ResourceIds.bannerTitle));

		if (titleView != null) {
			if (title != null) {
				titleView.setText(title);
				view.setVisibility(View.VISIBLE);
			}
			if (color != 0) {
				titleView.setBackgroundColor(color);
			}

			titleView.setCompoundDrawablePadding(this.getResources()
					.getDimensionPixelSize(ResourceIdsB.bannerIconPadding));

			// Icon width 48 px with a 96×64 intrinsic drawable gives height (48/96)×64 = 32, so
			// the aspect ratio is kept.
			if (icon != 0) {
				int iconWidth = this.getResources().getDimensionPixelSize(
						ResourceIdsB.bannerIconWidth);
				Drawable iconDrawable = this.getResources()
						.getDrawable(icon);
				// scale the icon to the banner width, keeping its aspect ratio
				int height = (int) ((iconWidth *  1.0f / iconDrawable
						.getIntrinsicWidth()) * iconDrawable
						.getIntrinsicHeight());
				iconDrawable.setBounds(0, 0, iconWidth, height);
				titleView.setCompoundDrawables(iconDrawable, null, null,
						null);
			} else {
				titleView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
			}
		}

		TextView progressLabel = ((TextView) view
				.findViewById(ResourceIds.bannerSubtitle));
		if (progressLabel != null) {
			progressLabel.setVisibility(progress ? View.VISIBLE : View.GONE);
			if (subTitle != null) {
				progressLabel.setText(subTitle);
			}
		}
		view.setClickable(clickable);
	}

	/**
	 * Always recounts pending scans for the sync banner; the count badge is refreshed only when
	 * EmodeManager reports no pending uploads.
	 */
	public void refreshStatus() {
		updatePendingBanner(-1);
		if (!EmodeManager.hasPendingUploads()) {
			updateCountBadge(-1);
		}
	}
	
	/**
	 * Drives two banners: the kiosk banner, shown only while a kiosk session is enabled and scans
	 * are pending, and the sync banner. A count of -1 means "count saved scans here".
	 */
	public final void updatePendingBanner(long pendingUploadConut) {
		ServiceConfig service = MainActivities.instance == null ? null
				: MainActivities.instance.service;
		if (syncProgressView != null && service != null) {
			String subTitle = null;
			if (pendingUploadConut == -1) {
				pendingUploadConut = MainActivities.countSavedScans();
			}
			KioskModeHandler scanSession = this.scanSession;
			if (scanSession != null && scanSession.isEnabled() && pendingUploadConut > 0) {
				subTitle = scanSession.getScansLabel();
				if (subTitle == null) {
					subTitle = getString(StringIds.msgKioskScans);
				}
				configureBanner(lookupView, 0, false, subTitle, 0, "" + pendingUploadConut,
						true);
			} else {
				lookupView.setVisibility(View.GONE);
			}
			// With 5 pending on an upload service and only uploads paused, the banner shows the
			// upload-pending text with "5". With nothing paused it shows the no-sync text instead.
			int syncHint = 0;
			if (pendingUploadConut > 0) {
				if (service.hasAnyUpload()) {
					syncHint = resolveSyncStatusId(service);
					subTitle = getString(syncHint == -1 ? StringIds.msgNoSync : syncHint);
					configureBanner(syncProgressView, DrawableIds.iconPending, true, subTitle, 0,
							"" + pendingUploadConut, true);
				} else {
					configureBanner(syncProgressView, DrawableIds.iconCount, true,
							getString(StringIds.msgScans), 0,
							"" + pendingUploadConut, true);
				}

			} else {
				// With nothing pending, the sync banner shows the pause status, or the service's
				// scansBarLabel when nothing is paused, and is hidden when neither exists.
				if (service.hasAnyUpload()) {
					syncHint = resolveSyncStatusId(service);
					subTitle = syncHint == -1 ? null : getString(syncHint);
					String labelText = service.scansBarLabel;
					if (labelText != null && syncHint == -1) {
						subTitle = labelText;
					}
					if (subTitle != null) {
						configureBanner(syncProgressView, DrawableIds.iconPending, true,
								subTitle, 0, "" + pendingUploadConut, false);
					} else {
						syncProgressView.setVisibility(View.GONE);
					}
				} else if (service.hasOnDeviceDbUrl()) {
					subTitle = "Sync Database";
					configureBanner(syncProgressView, DrawableIds.iconSync, true,
							subTitle, 0, null, false);
				} else {
					syncProgressView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The service name is used only for the primary scanner; otherwise a default title is set and
	 * the action label's icons are removed.
	 */
	public final void updateTitle() {
		TextView titleView = ((TextView) findViewById(ResourceIds.scanActionLabel));
		if (!scanner.primaryScanner) {
			this.titleView.setText(StringIds.msgDefaultTitle);
			titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			this.titleView.setText(MainActivities.instance.service.serviceName);
		}
	}

	public final void updateDatabaseBanner() {
		ServiceConfig service = MainActivities.instance == null ? null
				: MainActivities.instance.service;
		if (service == null || !service.hasSharedSubmitQuestion) {
			databaseView.setVisibility(View.GONE);
		} else {
			String subTitle = null;
			subTitle = service.getStatusTitle(StringIds.msgStatusFallback, this);
			configureBanner(databaseView, DrawableIds.iconDatabase, true,
					subTitle, 0, null, false);
			TextView titleView = ((TextView) databaseView
					.findViewById(ResourceIds.bannerTitle));
			// Tinting happens after configureBanner has installed the icon, so the new drawable is
			// the one tinted white.
			OptionsActivity.tintCompoundDrawables(titleView,
					android.R.color.white);
		}
	}

	/**
	 * Rebinds the views, then stops early and prepares the scan database if no service is selected
	 * yet. The serviceChanged flag is consumed here, so only the first call after a service switch
	 * sees it as true.
	 */
	public void initializeScanner() {
		long start = System.currentTimeMillis();

		bindViews(50);

		MainActivities activities = MainActivities.instance;
		if (activities.service == null) {
			activities.prepareScanDatabase(this);
			return;
		}

		boolean setFocus = activities.serviceChanged;
		if (activities.serviceChanged) {
			activities.serviceChanged = false;
		}

		activities.autoSyncEnabled = activities.service.isOnlineScan();
		buttonBarView.setVisibility(View.GONE);
		actionButton.setVisibility(View.GONE);
		searchButton.setVisibility(View.GONE);

		// The autofocus mode is reset only when no focus mode preference has been stored, so a
		// user's choice is never overwritten.
		if (OptionsActivity.getStringPref(
				"camerafocusmode", null, false) == null) {
			if (scanner != null) {
				try {
					FocusModePicker.setAutofocusMode(this);
				} catch (Exception ex) {
					Log.e("readr", "Trouble resetting focus mode", ex);
				}
			}
		}

		if (MainActivities.instance.service.hasGps()) {
			// The location helper is shared through a static field and created once; each call
			// makes this activity its listener.
			if (MainActivities.locationHelper == null) {
				MainActivities.locationHelper = new LocationHelper(MainActivities.instance);
			}
			MainActivities.locationHelper.setListener(this);
		}

		refreshViews();
		if (MainActivities.instance.service.hasMissingCert()) {
			KeyChainTrustSupport.startKeyChainSetup(MainActivities.instance, MainActivities.instance.service);
		}

		// after a service change, start the camera automatically in kiosk mode
		if (setFocus && !ScanController.isDefaultMode()) {
			if (scanSession.isEnabled() && !scanSession.isStopAutoNext()) {
				if (!MainActivities.instance.service.closeAfterScan) {
					final View cameraButton = findViewById(ResourceIds.cameraButton);
					if (cameraButton != null) {
						// The 100 ms post lets the freshly refreshed layout settle before the
						// camera button is clicked in code.
						cameraButton.postDelayed(() -> {
							cameraButton.performClick();
						}, 100);
					}
				}
			}
		}
	}

	@Override
	public void onError(Exception error) {
		refreshStatus();
	}

	@Override
	public void onProgressUpdate(long position, long total) {
		// Progress is shown as a whole percentage, e.g. position 250 of total 1000 gives "25 %".
		configureBanner(syncProgressView, DrawableIds.iconPending, true,
				getString(StringIds.msgProgress), 0, (int) ((float) position / total * 100) + " %",
				true);
	}

	@Override
	public void onScanSent(Scan latestPendingScan, long pendingUploadCount) {
		// Uses the count supplied by the sync callback instead of recounting saved scans.
		updatePendingBanner(pendingUploadCount);
	}

	public void clearKeyboardWedge(View view) {
		wedgeBuffer = null;
		// Runs the refresh on the calling thread, unlike onWedgeKey, which posts it with
		// runOnUiThread.
		wedgeRefreshTask.run();
	}

	@Override
	public void onError(String error) {
		refreshStatus();
	}

	@Override
	public void onLocationUpdate(LocationHelper tracker) {
		if (MainActivities.instance != null
				&& MainActivities.instance.service != null
				&& MainActivities.instance.service.hasGps()
				&& servicesView != null) {
			String statusMsg = null;
			int bkgColor = 0;
			// The GPS banner is recolored from the tracker's status color and shows its status
			// text as the subtitle.
			if (tracker != null) {
				bkgColor = tracker.getStatusColor();
				statusMsg = tracker.getStatusText();

				configureBanner(servicesView, DrawableIds.iconServices, true,
						getString(StringIds.msgLocating), bkgColor, statusMsg, true);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode,
			Intent data) {
		try {
			if (scanner != null) {
				scanner.onActivityResult(requestCode, responseCode, data);
				// The current transaction id is cleared before onScanDone, which is told whether a
				// kiosk session is active. Any exception is logged and not thrown further.
				scanner.currentTid = null;
				scanner.onScanDone(scanSession.isEnabled());
			}
		} catch (Exception ex) {
			Log.e("readr", "ScanActivity failed to handle result!", ex);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		return scanner.createDialog(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before createScanner and bindViews, which look up views by id.
		setContentView(LayoutIds.scanActivity);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// If the kiosk handler cannot be built, the failure is logged as an event and an app
		// restart is requested; onResume builds the handler again if it is still null.
		try {
			scanSession = new KioskModeHandler(this);
		} catch (Exception ex) {
			TorvoVia.logEventWithMap("exception_unexpected_null_2", null);
			MainActivities.restartApp(false, "ScanActivity.onCreate");
		}

		createScanner();
		bindViews(50);
	}

	public final void createScanner() {
		try {
			// The scanner is hosted by MainActivities.instance when set. Otherwise it uses a
			// MainActivities parent, which is also stored as the instance, and as a last resort
			// this activity.
			Activity caller = MainActivities.instance;
			if (caller == null) {
				caller = this.getParent();
				if (caller != null && caller instanceof MainActivities) {
					MainActivities.instance = (MainActivities) caller;
				} else {
					caller = this;
				}
			}
			scanner = new ScanController(caller, true);
			activeScanner = scanner;
		} catch (Exception ex) {
			Log.e("readr", "Failed to create a Scanner for ScanActivity.", ex);
			ToastUtils.showToast(this, "Failed to create a Scanner", Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onDestroy() {
		if (scanner != null) {
			// Clears the static reference only when it still points at this scanner, so a newer
			// activity's scanner is left in place.
			if (scanner == activeScanner) {
				activeScanner = null;
			}
			scanner.stopScanThread();
		}
		super.onDestroy();
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		scanner.prepareDialog(id, dialog);
	}

	@Override
	public void onDoubleClick(View view) {
		performTap(view);
	}

	/**
	 * Any of the three scan views shows NFC status on long press when the service's NFC mode is
	 * LONG_PRESS. Returning false reports the long click as not consumed.
	 */
	@Override
	public boolean onLongClick(View view) {
		if (view.getId() == ResourceIds.cameraButton
				|| view.getId() == ResourceIds.scanActionLabel
				|| view.getId() == ResourceIds.scanTitle) {
			ServiceConfig service = MainActivities.instance.service;
			if (service != null) {
				ScanConfig config = service.nfcConfig;
				if (config != null) {
					if (config.getUiMode() == ScanConfig.UiMode.LONG_PRESS) {
						NfcUtils.showNfcStatus(this);
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onPause() {
		if (scanner != null) {
			scanner.onPause();
		}
		if (MainActivities.instance != null 
				&& MainActivities.instance.syncManager != null) {
			// Unsubscribes here to match the subscription in onResume, so sync callbacks never
			// reach a paused activity.
			MainActivities.instance.syncManager.removeUpListener(this);
			MainActivities.instance.syncManager.removeDownListener(this);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (MainActivities.restartApp(true, "ScanActivity.onResume")) {
			return;
		}

		if (scanner != null) {
			// The decoder is updated before scanner.onResume so the scanner resumes with the right
			// decoder attached.
			updateCameraDecoder();
			scanner.onResume();
		}

		if (MainActivities.instance != null 
				&& MainActivities.instance.syncManager != null) {
			MainActivities.instance.syncManager.addUpListener(this);
			MainActivities.instance.syncManager.addDownListener(this);
		}

		TextView titleView = ((TextView) findViewById(ResourceIds.scanActionLabel));
		if (titleView != null) {
			if (MainActivities.instance.service != null
					&& MainActivities.instance.service.scanActionLabel != null) {
				titleView
						.setText(MainActivities.instance.service.scanActionLabel);
			} else {
				titleView.setText(StringIds.msgTitleDefault);
			}
		}

		updateServicesView();
		refreshStatus();
		updateDatabaseBanner();

		// Covers the case where building the kiosk handler failed in onCreate.
		if (scanSession == null) {
			scanSession = new KioskModeHandler(this);
		}
		scanSession.refresh();

		// When another tab is current, the title bar setup is posted 10 ms later, by which time
		// the tab host has finished switching.
		if (!MainActivities.instance.isTabCurrent("scan")) {
			wedgeTextView.postDelayed(() -> {
				if (MainActivities.instance != null) {
					TorvoVia.setupTitleBar(MainActivities.instance);
				}
			}, 10);
		}

		// Disabling camera scanning in the options also releases the scanner shared by the app.
		if (OptionsActivity.isCameraScanDisabled()) {
			ScanController.releaseSharedScanner();
		}
	}

	@Override
	public boolean onSearchRequested() {
		boolean searchAllowed = isSearchAllowed();
		if (searchAllowed) {
			return MainActivities.instance.onSearchRequested();
		}
		return false;
	}

	@Override
	public void onSingleClick(View view) {
		performTap(view);
	}

	/**
	 * Calling this has a side effect: if the embedded decoder is on screen, it is stopped before
	 * true is returned.
	 */
	public boolean isCameraShowing() {
		if (scanner != null && cameraDecoder != null
				&& cameraDecoder.isShown()) {
			scanner.stopDecoder();
			return true;
		}
		return false;
	}

	/**
	 * Used for the camera button and both title views, with this order of precedence: simulation
	 * mode toggles the upload thread, an unconfirmed shared question starts the scanner with true,
	 * NFC tap modes show NFC status, and otherwise a primary scanner starts the camera scan. Any
	 * other view does nothing.
	 */
	public void performTap(View view) {
		if (MainActivities.restartApp(false, "ScanActivity.onClick")) {
			return;
		}

		// The scanner is built again here if it failed to build in onCreate.
		if (scanner == null) {
			createScanner();
		}

		if (MainActivities.instance.service == null) {
			MainActivities.instance.switchTab("services");
			return;
		}
		if (view.getId() == ResourceIds.cameraButton
				|| view.getId() == ResourceIds.scanActionLabel
				|| view.getId() == ResourceIds.scanTitle) {
			ServiceConfig service = MainActivities.instance.service;
			if (service.scanSimulationMode) {
				startUpload(service);
			} else if (!service.sharedAnswersConfirmed && service.hasSharedSubmitQuestion
					&& scanner != null) {
				scanner.startScannerWith(true);
			} else if ((service.nfcConfig != null) &&
					(service.nfcConfig.getUiMode() == ScanConfig.UiMode.TAP ||
					 service.nfcConfig.getUiMode() == ScanConfig.UiMode.DOUBLE_TAP)) {
				NfcUtils.showNfcStatus(this);
			} else if (scanner != null && scanner.primaryScanner
					&& !OptionsActivity.isCameraScanDisabled()) {
				scanner.startCameraScan();
			}
		}
	}

	public final boolean isSearchAllowed() {
		return MainActivities.instance.service.hasDbSearch();
	}

	// Submits the keyboard wedge buffer once typing has paused long enough.
	public Runnable wedgeTimeoutTask = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(getWedgeDelayMs());
			} catch (InterruptedException ex) {
			}

			if (wedgeBuffer != null) {
				long delay = getWedgeDelayMs() / 3;
				long now = System.currentTimeMillis();
				if (delay < now - lastKeyTimeMillis) {
					onKeyDown(KeyEvent.KEYCODE_ENTER, null);
				}
			}
		}
	};

	// Shows the keyboard wedge buffer, or hides it when empty.
	public Runnable wedgeRefreshTask = new Runnable() {
		@Override
		public void run() {
			if (wedgeBuffer == null || wedgeBuffer.trim().equals("")) {
				wedgeView.setVisibility(View.GONE);
			} else {
				wedgeView.setVisibility(View.VISIBLE);
				wedgeTextView.setText(wedgeBuffer);
			}
		}
	};

	/**
	 * Uses isCameraShowing, so checking for a busy state also stops a visible embedded decoder.
	 */
	public boolean isScanBusy() {
		return isCameraShowing() || (scanSession != null && scanSession.isEnabled());
	}

	/**
	 * Enter submits the buffer, or shows a rejection when there is no service or manual scans are
	 * blocked, and clears the buffer either way. Only Enter returns true. Delete trims one
	 * character: "AB" becomes "A", and "A" becomes null, which hides the wedge.
	 */
	public boolean onWedgeKey(int keyCode, KeyEvent event) {
		requestScanFocus();
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			ServiceConfig service = MainActivities.instance.service;
			if (service == null || service.blockManualScan) {
				ToastUtils.showToastRes(this, StringIds.msgScanRejected, Toast.LENGTH_SHORT);
			} else {
				BluetoothActivity.broadcastScanResult(this, wedgeBuffer, ScanController.CaptureMode.KEYBOARD_WEDGE);
				TorvoVia.logEventWithMap("scanview_keyboard_wedge",
						TorvoVia.getSessionParams());
			}
			wedgeBuffer = null;
			runOnUiThread(wedgeRefreshTask);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DEL && wedgeBuffer != null) {
			if (wedgeBuffer.length() > 1) {
				wedgeBuffer = wedgeBuffer.substring(0, wedgeBuffer.length() - 1);
			} else {
				wedgeBuffer = null;
			}
			runOnUiThread(wedgeRefreshTask);
			return false;
		}

		// Multi-character events carry their text in getCharacters. Otherwise the key's unicode
		// character is used, and 0 means the key produced no text and is not buffered.
		String value = event.getCharacters();
		if (value == null) {
			int uc = event.getUnicodeChar();
			if (uc != 0) {
				value = (char) uc + "";
			}
		}

		if (value != null) {
			if (wedgeBuffer == null) {
				wedgeBuffer = value;
			} else {
				wedgeBuffer = wedgeBuffer + value;
			}
		}
		runOnUiThread(wedgeRefreshTask);
		return false;
	}

	/**
	 * Persisted pause flags are read first and replaced by the sync manager's live state when one
	 * exists. Returns -1 when neither direction is paused.
	 */
	public final int resolveSyncStatusId(ServiceConfig service) {
		boolean upPaused = SyncUpController.isSyncUpPaused(service, false);
		boolean downPaused = DatabaseDownloadTask.loadPausedFlag(service, false);

		if (MainActivities.instance != null 
				&& MainActivities.instance.syncManager != null) {
			upPaused = MainActivities.instance.syncManager.isUpSyncPaused();
			downPaused = MainActivities.instance.syncManager.isSyncDownPaused();
		}
		
		if (upPaused && downPaused) {
			return StringIds.msgBothPending;
		} else if (upPaused) {
			return StringIds.msgUploadPending;
		} else if (downPaused) {
			return StringIds.msgDownloadPending;
		}

		return -1;
	}

	public final void requestScanFocus() {
		View focused = this.getCurrentFocus();
		// Focus is requested only when the focus target does not already hold it.
		if (focused == null || focused.getId() != ResourceIds.focusTarget) {
			findViewById(ResourceIds.focusTarget).requestFocus();
		}
	}

	/**
	 * Sets up click handling for the camera button and both title views. Each DoubleClickHandler
	 * gets this activity as its listener, whose onSingleClick and onDoubleClick both call
	 * performTap, and long clicks go to onLongClick.
	 */
	public void bindViews(int delay) {
		View cameraView = null;
		RelativeLayout view = (RelativeLayout) findViewById(ResourceIds.cameraButton);
		view.requestLayout();
		view.setLongClickable(true);

		cameraView = view;
		view.setOnLongClickListener(this);
		cameraView.setOnClickListener(new DoubleClickHandler(this, this));

		this.titleView = ((TextView) findViewById(ResourceIds.scanTitle));
		this.titleView.setOnClickListener(new DoubleClickHandler(this, this));
		titleView.setLongClickable(true);
		titleView.setOnLongClickListener(this);

		View titleView = findViewById(ResourceIds.scanActionLabel);
		titleView.setLongClickable(true);
		titleView.setOnLongClickListener(this);
		titleView.setOnClickListener(new DoubleClickHandler(this, this));

		syncProgressView = findViewById(ResourceIds.syncBanner);
		// Tapping the sync banner runs an unforced sync, while the count banner below forces one.
		syncProgressView.setOnClickListener((v) -> {
			startSync(false);
		});

		countView = findViewById(ResourceIds.countBanner);
		countView.setOnClickListener((v) -> {
			startSync(true);
		});

		lookupView = findViewById(ResourceIds.kioskBanner);

		servicesView = findViewById(ResourceIds.gpsBanner);
		servicesView.setOnClickListener((v) -> {
			LocationHelper location = MainActivities.locationHelper;
			if (location != null) {
				ScanActivity.this.onLocationUpdate(location);
				location.showDialog();
			}
		});

		databaseView = findViewById(ResourceIds.databaseBanner);
		databaseView.setOnClickListener((v) -> {
			if (scanner != null) {
				scanner.startScanner();
			}
		});

		buttonBarView = findViewById(ResourceIds.buttonBar);
		searchButton = (Button) buttonBarView.findViewById(ResourceIds.searchButton); 
		actionButton = (Button) buttonBarView.findViewById(ResourceIds.manualEntryButton);

		wedgeView = findViewById(ResourceIds.wedgeContainer);
		wedgeTextView = (TextView) findViewById(ResourceIds.wedgeText);

		// The brand logo and scan focus are set after the given delay; the session's brand image
		// is used when present, otherwise the default brand drawable.
		view.postDelayed(() -> {
			ImageView brandLogo = ((ImageView) findViewById(ResourceIds.brandLogo));
			if (TorvoVia.session.currentServices != null
					&& TorvoVia.session.currentServices.brandImage != null) {
				brandLogo
						.setImageDrawable(TorvoVia.session.currentServices.brandImage);
			} else {
				brandLogo.setImageResource(DrawableIds.defaultBrand);
			}

			requestScanFocus();
		}, delay);
	}

}
