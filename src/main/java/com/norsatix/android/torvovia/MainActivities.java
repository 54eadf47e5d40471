/*
 * Runs the tabbed main screen of a logged-in session and holds the state its tabs share: the
 * active service, its scan, lookup and emergency databases, location updates, NFC and DataWedge
 * input, and one upload or download progress dialog. The static instance points at the live
 * screen; onCreate copies its fields when recreated and finish clears it. switchTab rebuilds the
 * tabs, and onTabChanged checks each tab against the service before the scanner starts. Scans go
 * up either in webhook batches through sendScanBatches and a BatchUploadListener, or as one
 * database file transfer run by UploadTaskManager.
 */
package com.norsatix.android.torvovia;

import app.scan.ScannerMode;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import androidx.core.widget.ImageViewCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivities extends ScreenStateActivity implements TabHost.OnTabChangeListener, CRSync.SyncHost
{
    /**
     * Tag of the tab most recently reported by onTabChanged; currentTabTag is set by showTab
     * instead and is what onSaveInstanceState stores.
     */
    public String lastTabTag;
    public String currentTabTag;

    public ServiceConfig service = null;
    /**
     * The live main screen; static methods and other screens reach the current service and
     * databases through it, and a new onCreate copies its fields before replacing it.
     */
    public static MainActivities instance = null;
    /**
     * Shared across instances; setService creates it for GPS services, and stopLocationUpdates
     * quits its handler's looper and drops it.
     */
    public static LocationHelper locationHelper = null;
    /**
     * Set by setService; onResume passes the current service back in, so this stays false there
     * unless the service is null.
     */
    public boolean serviceChanged = true; // the service for the current MainActivities instance changed

    // preferences
    public boolean autoSyncEnabled = true;
    public boolean soundEnabled = true;
    public boolean settingFlag = false;
    /**
     * Loaded by loadPreferences: the service's autoNextType when it is above zero, else the stored
     * preference.
     */
    public int autoNextPref = 0;
    /**
     * Scanner mode from the options, kept only for services that use the Swift decoder and null
     * for all others.
     */
    public ScannerMode savedDevice;
    public String savedFilter;
    public String savedSortOrder;
    public String savedQuery;
    public LinkedHashMap savedExtras;
    public Intent savedIntent;

    /**
     * Scans database of the current service, opened by setService and reopened by countSavedScans
     * when closed; uploads read from it unless in emergency mode.
     */
    public SQLiteDatabase scanDatabase = null;

    /**
     * Lookup database of on-device database services, opened and closed by prepareScanDatabase.
     */
    public SQLiteDatabase secondaryDatabase = null;
    /**
     * Scans database named by EmodeManager; setService opens it only while EmodeManager reports no
     * pending uploads.
     */
    public SQLiteDatabase emergencyDatabase = null;

    // static data
    public static final String TAG = MainActivities.class.toString();
    public static String getClassName() { return TAG; }
    public NfcUtils nfcReader = null;
    /**
     * Enabled in onResume and disabled in onPause, so DataWedge scans reach only a screen that is
     * in front.
     */
    public DataWedgeReceiver dataWedgeReceiver = null;
    /**
     * Read from the isOffline intent extra in onCreate, true when the extra is missing.
     */
    public boolean offlineMode = true;

    /**
     * Counts uploadScans calls that get past the checks, across all instances; sent with each
     * database upload as upload_request_count.
     */
    public static int uploadRequestCount = 0;
    /**
     * Reset to zero by uploadScans and raised by each uploadScanBatch call that sends, then
     * reported as upload_retry_count.
     */
    public static int uploadRetryCount = 0;
    /**
     * Stamp of the last upload that shouldUploadNow allowed; later requests within
     * minUploadIntervalMs of it are refused.
     */
    public static long lastUploadTime = 0L;
    public static long minUploadIntervalMs = 300L;

    public boolean uploadPaused = false;
    public boolean uploadBusy = false;
    /**
     * Stored and read through the CRSync.SyncHost methods; resumeSync replaces a manager that is
     * no longer running.
     */
    public CRSync syncManager = null;
    public ServiceConnection serviceConnection = null;
    /**
     * Transfer registered under TAG in UploadTaskManager; most methods fetch it again with
     * getOrCreateTask before using it.
     */
    public UploadTaskManager.TransferTask uploadTask;
    /**
     * Download started by startDownload; its listener clears it when the download ends, and the
     * progress dialog's negative button can cancel it.
     */
    public DatabaseDownloadTask downloadTask = null;
    /**
     * When true, onPrepareOptionsMenu returns false for tabs other than lookup and history, so no
     * options menu is shown.
     */
    public boolean menuDisabled = false;
    /**
     * The single progress dialog for uploads and downloads, created in onCreateDialog and reset in
     * onPrepareDialog; callers check isShowing before asking for it again.
     */
    public AlertDialog validationDialog;

    /**
     * Set when deleting an uploaded scan fails; retryScanBatch then recounts the remaining rows
     * and rebuilds the progress range before resending. BatchUploadHandler.onStart clears it.
     */
    public boolean uploadAllScans = false;

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        OptionsActivity.applyWindowLayer(getWindow(), null);

        // setup our custom interface
        try {
            // requestWindowFeature must come before setContentView. If attachActivity then returns
            // true, onCreate returns at once, with no content view and without touching the static
            // instance.
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

            // handle application restarts
            if (TorvoVia.SessionState.attachActivity(this))
                return;

            TorvoVia.applyLockedOrientation(this);
            setContentView(R.layout.main_activity);
        } catch (Exception e) {
            // A failure here is only logged; setup carries on with the session check.
            Log.e("readr", "Trouble with our Custom Title", e);
        }

        // setup the volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // do nothing unless we have a valid session
        if (isSessionInvalid()) {
            // finish also clears the static instance, so the next screen does not copy state from
            // this one.
            finish();
            return;
        }

        // restore instance state, otherwise prep for onResume
        if (instance != null) {
            // restore the active service and other primitive types
            service = instance.service;
            // Reuses the previous instance's open database handles, preferences and upload task
            // rather than reopening or reloading them.
            scanDatabase = instance.scanDatabase;
            secondaryDatabase = instance.secondaryDatabase;
            serviceChanged = instance.serviceChanged;

            savedFilter = instance.savedFilter;
            savedSortOrder = instance.savedSortOrder;
            savedQuery = instance.savedQuery;

            autoSyncEnabled = instance.autoSyncEnabled;
            soundEnabled = instance.soundEnabled;
            autoNextPref = instance.autoNextPref;
            savedExtras = instance.savedExtras;
            savedIntent = instance.savedIntent;

            settingFlag = instance.settingFlag;
            savedDevice = instance.savedDevice;
            uploadTask = instance.uploadTask;
        } else {
            // reload user preferences
            loadPreferences();

            // load the brand files in the background
            new Thread(new Runnable()
            {
                @Override
                public void run() {
                    // Looper.prepare gives this background thread a looper, so a Handler built
                    // with its default constructor on this thread does not throw.
                    Looper.prepare();

                    if (TorvoVia.session.currentServices != null) {
                        TorvoVia.session.currentServices.loadBrandFiles();
                    }
                }
            }).start();
        }

        // this instance is the active instance
        instance = this;

        // setup the tabs
        offlineMode = getIntent().getBooleanExtra("isOffline", true);

        String tab = null;

        // restore the currently selected tab during a restart
        if (state != null) {
            // onSaveInstanceState stores currentTabTag, which is null until a tab has been shown,
            // so only a screen that had shown a tab finishes below.
            tab = state.getString("selectedTabId");

            // restart the app if a tab was saved
            if (tab != null) {
                // finish sets instance back to null, undoing the assignment above, and the result
                // is refresh_services.
                finishSuccessfully();
                return;
            }
        }

        // setup the initial tab
        if (tab == null) {
            tab = "services";
        }

        // force the topmost activity to update
        switchTab(tab);
        // The login message shows while the loginMessage extra is not blank; the dialog's button
        // sets that extra to null so it is not shown again for this intent.
        if (AppUtils.isNotBlank(getIntent().getStringExtra("loginMessage"))) {
            showDialog(R.id.login_message_dialog);
        }

        // setup the custom title bar
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        // setFeatureInt relies on the FEATURE_CUSTOM_TITLE request made at the top of onCreate.
        TorvoVia.setupTitleBar(this);

        // initialize NFC
        if (NfcUtils.hasNfcHardware(this)) {
            // NfcUtils exists only on devices with NFC hardware; every later use checks nfcReader
            // for null.
            nfcReader = new NfcUtils(this);
            nfcReader.onCreate(state);
        } else {
            nfcReader = null;
        }

        // DataWedge scans come in while this screen is in front, like NFC tags.
        dataWedgeReceiver = new DataWedgeReceiver(this);

        // The session's language is applied before the language_used event is logged.
        restoreLoginSession(this);
        recordLanguageUsed();
    }

    public final void recordLanguageUsed()
    {
        // Logs the language the user picked, or the device language when no choice is stored, as a
        // language_used event.
        String language = LanguageManager.getSelectedLanguage();
        if (!AppUtils.isNotBlank(language)) {
            language = LanguageManager.getDeviceLanguage(this);
        }

        LinkedHashMap params = new LinkedHashMap();
        params.put("language", language);
        TorvoVia.logEventWithMap("language_used", params);
    }

    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);
        // The tag may be null; onCreate finishes early only when a non-null tag was saved.
        out.putString("selectedTabId", currentTabTag);
    }

    @Override
    public void onDestroy()
    {
        // Sync stops on every destroy, including configuration changes, while location updates and
        // the shared scanner are released only when the screen is finishing.
        CRSync.stopSync(this);

        if (isFinishing()) {
            stopLocationUpdates();

            // clean up the scanner
            ScanController.releaseSharedScanner();
        }

        super.onDestroy();
    }

    @Override
    public void finish()
    {
        // Clearing the static instance first makes the next onCreate load preferences instead of
        // copying them from this screen.
        instance = null;
        super.finish();
    }

    @Override
    public void onPause()
    {
        // cancel any current upload
        if (isFinishing() && UploadTaskManager.hasTask(TAG)) {
            // The upload is cancelled only when the screen is finishing; on a plain pause it keeps
            // running and showUploadProgress can reattach to it later.
            uploadTask = UploadTaskManager.getOrCreateTask(TAG);
            uploadTask.cancelTransfer();
        }

        // GPS, NFC dispatch and DataWedge pause on every pause. onResume turns them back on through
        // setService, enableDispatch and enable.
        pauseLocationUpdates();
        if (nfcReader != null) {
            nfcReader.disableDispatch();
        }
        if (dataWedgeReceiver != null) {
            dataWedgeReceiver.disable();
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reapplied on every resume and every tab change so the window follows the current
        // keepscreenon preference.
        applyKeepScreenOn(this);

        // handle application restarts
        if (TorvoVia.SessionState.attachActivity(this))
            return;

        // A resumed screen claims the static instance when it is null.
        if (instance == null) {
            instance = this;
        }

        // Passing the current service back keeps serviceChanged false unless it is null, so only a
        // missing or closed database is reopened and the GPS provider is not reconfigured.
        setService(service);

        if (nfcReader != null) {
            nfcReader.enableDispatch();
        }
        if (dataWedgeReceiver != null) {
            dataWedgeReceiver.enable();
        }

        resumeSync();
    }

    /**
     * Restarts sync only when a manager exists but has stopped; with no manager nothing starts.
     * The old manager and connection are cleared first, then CRSync.start gets the session's
     * services and the current service id, or null without a service.
     */
    public static void resumeSync() {
        if ((instance != null) && (instance.syncManager != null) && !instance.syncManager.isRunning()) {
            instance.setSyncManager(null);
            instance.setServiceConnection(null);

            CRSync.start(instance, TorvoVia.session.currentServices, instance.service != null ? instance.service.serviceId : null);
        }
    }

    /**
     * Static bridge used by BatchUploadHandler and the transfer callbacks to refresh the tab in
     * front.
     */
    public static void refreshCurrentTab(MainActivities instance)
    {
        instance.refreshActivityContent();
    }

    /**
     * Restarts when there is no live instance, or when ifNotFound is set and the instance has no
     * service, since && binds before ||. The reason is logged as the source of a restart_app_main
     * event; true means a restart was requested.
     */
    public static boolean restartApp(boolean ifNotFound, String reason)
    {
        // check for a match
        if (instance == null || ifNotFound && instance.service == null) {
            // startup the app
            LinkedHashMap extra = new LinkedHashMap();
            extra.put("source", reason);

            TorvoVia.logEventWithMap("restart_app_main", extra);
            TorvoViaApp.restartApp();

            return true;
        }

        return false;
    }

    /**
     * Returns the value it stores, so a caller can set and test the flag in one expression.
     */
    public static boolean setUploadAllScans(MainActivities instance, boolean uploadAll)
    {
        instance.uploadAllScans = uploadAll;
        return uploadAll;
    }

    /**
     * totalPages reaches sendScanBatches as the rows-per-request value that setupPages returns.
     */
    public static void sendScans(MainActivities instance, Context context, int totalPages, boolean emergencyMode, ProgressDialogHelper progressDialog, BatchUploadListener controller)
    {
        instance.sendScanBatches(context, totalPages, emergencyMode, progressDialog, controller);
    }

    // returns true when the service uploads through a sync that is not finished yet
    public static boolean isSyncReady()
    {
        // The pause state comes from the running CRSync when there is one, otherwise from
        // SyncUpController for this service.
        if ((instance != null) && (instance.service != null) && instance.service.hasUploadUrl()) {
            CRSync sync = instance.syncManager;
            if ((sync != null) ? !sync.isUpSyncPaused() : !SyncUpController.isSyncUpPaused(instance.service, false)) {
                return true;
            }
        }

        return false;
    }

    // is invoked by onResume
    public boolean setService(ServiceConfig service)
    {
        // remember if the service changed
        serviceChanged = ((service == null) || (service != this.service));

        // clear the alert flag if the service changed
        if (service != null && serviceChanged) {
            // Services are compared by reference, and null always counts as a change. onResume
            // passes the current service back in, so blocked is cleared only when a different
            // service arrives.
            service.blocked = false;
        }

        // update the service
        this.service = service;

        // open the database
        if (service != null && ((serviceChanged || scanDatabase == null || !scanDatabase.isOpen()) && !service.isWebviewType()))
        {
            // The scans database is reopened when the service changed or the handle is missing or
            // closed; webview-type services never get one. The old handle is passed as the last
            // argument.
            try {
                scanDatabase = TorvoVia.openLoginDatabase(this, service.getScansDbFileName(this), R.string._18_scans_table_name, scanDatabase);
            } catch (Exception e) {
                // After a failure this.service becomes null, so onResume's next setService call
                // passes null and does not try the same file again.
                new AlertDialog.Builder(this)
                    .setTitle("Error").setMessage("Trouble Opening Service\n\n" + e)
                    .setCancelable(false).setPositiveButton("OK", null)
                    .create().show();

                // make sure we don't keep trying to reopen the file
                this.service = null;
            }
        }

        // open the emergency database
        if (!EmodeManager.hasPendingUploads() && service != null && ((serviceChanged || emergencyDatabase == null || !emergencyDatabase.isOpen()) && !service.isWebviewType()))
        {
            // Opened only while EmodeManager reports no pending uploads; a failure leaves
            // emergencyDatabase as it was.
            try {
                emergencyDatabase = TorvoVia.openLoginDatabase(this, EmodeManager.getScanDbName(), R.string._18_scans_table_name, emergencyDatabase);
            } catch (Exception e) {
                // ignore
            }
        }

        // update the titlebar
        TorvoVia.setupTitleBar(this);

        // restart GPS listeners
        if (service != null && service.hasGps()) {
            // stopLocationUpdates nulls the static helper, so it is created again here whenever a
            // GPS service needs it.
            if (locationHelper == null) {
                locationHelper = new LocationHelper(this);
            }

            // configure the precision of the service
            if (serviceChanged) {
                // The provider is chosen only when the service changed: gps, network, or
                // gpsnetwork when neither source flag is set.
                if (service.isGpsSource()) {
                    locationHelper.configure(this, "gps");
                } else if (service.isNetworkSource()) {
                    locationHelper.configure(this, "network");
                } else {
                    locationHelper.configure(this, "gpsnetwork");
                }
            }

            // resumeLocationUpdates starts nothing while the settings or services tab is current
            // or updates already run.
            resumeLocationUpdates();
        } else {
            // Services without GPS tear the helper down fully, quitting its handler's looper.
            stopLocationUpdates();
        }

        // reload user preferences
        loadPreferences();
        // Preferences are reloaded last because autoNextPref and savedDevice depend on the service
        // just set. Returns true even when opening the database failed.
        return true;
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // The intent is offered in turn to NFC, the scan tab and the search tabs; the first that
        // handles it stops the chain, and anything left reaches super.
        Activity current = getLocalActivityManager().getCurrentActivity();

        if ((nfcReader != null) && nfcReader.handleIntent(intent))
        {
            return;
        }

        // handle a scan intent in the Scan Activity
        else if (ScanActivity.handleScanIntent(current, intent))
        {
            // the scan intent was handled in the Scan Activity
        }

        // hand off search events to the history and lookup tabs
        else if ((current instanceof SearchScansActivity) || (current instanceof LookupActivity))
        {
            // Clears the remembered list selection and offset to -1 before the new search, then
            // retargets the intent at SearchActivity and hands it to the tab directly.
            SearchActivity history = (SearchActivity) current;
            history.savedSelection = -1;
            history.savedOffset = -1;

            // prep for a search action
            intent.setClass(this, SearchActivity.class);
            history.onNewIntent(intent);
        }

        // or invoke the super method
        else
        {
            super.onNewIntent(intent);
        }
    }

    /**
     * Static so other screens can apply the same rule; the flag is added or cleared to match the
     * keepscreenon preference, which defaults to off.
     */
    public static void applyKeepScreenOn(Activity instance)
    {
        if (OptionsActivity.getBoolPref("keepscreenon", false)) {
            instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        // reapply the locked orientation
        super.onConfigurationChanged(configuration);
        // The locked orientation is applied again after each configuration change, and only a scan
        // tab in front rebinds its views.
        TorvoVia.applyLockedOrientation(this);

        // tell the upper-most activity to update itself
        Activity current = getLocalActivityManager().getCurrentActivity();
        if ((current != null) && (current instanceof ScanActivity)) {
            ((ScanActivity) current).bindViews(250);
        }
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
    }

    public boolean dispatchScanKey(int keyCode, KeyEvent event)
    {
        // Only a ScanActivity in front consumes wedge keys; false otherwise, so the key falls
        // through to normal handling.
        Activity current = getLocalActivityManager().getCurrentActivity();
        if (current instanceof ScanActivity) {
            return ((ScanActivity) current).onWedgeKey(keyCode, event);
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // let the scan tab handle the key first
        if (isTabCurrent("scan") && dispatchScanKey(keyCode, event)) {
            return true;
        } else {
            // Keys reach super when another tab is in front or the scan tab declines them.
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        // let the scan tab handle the key first
        if (isTabCurrent("scan") && dispatchScanKey(keyCode, event)) {
            return true;
        } else {
            return super.onKeyMultiple(keyCode, repeatCount, event);
        }
    }

    @Override
    public void onBackPressed()
    {
        // pressing the back button while on the services tab asks
        // the user if we should logout
        if ("services".equals(currentTabTag)) {
            // Back on the services tab leads to logout: confirmAction returns false when no scans
            // wait, so the logout dialog opens at once; with waiting scans the pending-upload
            // dialog's negative button opens it instead.
            Runnable action = new Runnable()
            {
                @Override
                public void run()
                {
                    showLogoutDialog();
                }
            };

            // prompt to logout unless pending scans were offered first
            if (!confirmAction(R.string._50_commit_upload_button_hint, action)) {
                action.run();
            }

            return;
        }

        // stay on the scan tab while the scanner is busy
        if ("scan".equals(currentTabTag)) {
            // A busy scan keeps the user on the scan tab; back is swallowed without switching.
            Activity current = getLocalActivityManager().getCurrentActivity();
            if (current instanceof ScanActivity) {
                if (((ScanActivity) current).isScanBusy()) {
                    return;
                }
            }
        }

        // back button moves between the main tabs
        // go to services from the scan tab, otherwise go to scan
        switchTab(("scan".equals(currentTabTag)) ? "services" : "scan");
    }

    public void showLogoutDialog()
    {
        // prompt to logout
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // The remember-me box starts from the stored choice and is hidden for SSO sign-ins, where
        // that stored value decides the result.
        View v = getLayoutInflater().inflate(R.layout.logout_dialog, null);
        final CheckBox rememberCheckBox = (CheckBox) v.findViewById(R.id.rememberCheckBox);
        final TextView uncheckToForget = (TextView) v.findViewById(R.id.uncheckToForget);

        rememberCheckBox.setChecked(TorvoVia.isRememberMe(this));

        String signInType = TorvoVia.session.sessionParams.get("signInWithType");
        if (AppUtils.isNotBlank(signInType) && signInType.equalsIgnoreCase("sso")) {
            rememberCheckBox.setVisibility(View.GONE);
            uncheckToForget.setVisibility(View.GONE);
        } else {
            rememberCheckBox.setVisibility(View.VISIBLE);
            uncheckToForget.setVisibility(View.VISIBLE);
        }

        alert.setView(v);

        alert.setPositiveButton(getString(R.string._11_logout_button), (dialog, which) -> {
            // The result code tells the launching screen whether to keep or forget the remembered
            // login.
            int result = rememberCheckBox.isChecked() ? TorvoVia.RESULT_LOGOUT_REMEMBER : TorvoVia.RESULT_LOGOUT_FORGET;
            AppUtils.dismissDialog(this, dialog);

            finishWithResult(result);
        });
        // The negative button only closes the dialog and leaves the session running.
        alert.setNegativeButton(getString(R.string._38_run_in_background_button), (dialog, which) -> AppUtils.dismissDialog(this, (Dialog) dialog));

        alert.create().show();
    }

    public void finishWithResult(int result)
    {
        // The result is set before finish so the launching screen receives it; finish also clears
        // the static instance.
        setResult(result);
        finish();
    }

    public void finishSuccessfully()
    {
        // R.id.refresh_services is used as the result code.
        finishWithResult(R.id.refresh_services);
    }

    public void pauseLocationUpdates()
    {
        // Only stops updates; unlike stopLocationUpdates the helper and its looper are kept for
        // resumeLocationUpdates.
        if (locationHelper != null) {
            locationHelper.stopUpdates();
        }
    }

    // restart the location service
    synchronized public void resumeLocationUpdates()
    {
        // Starts updates only when a helper exists, its updates are not active, and neither the
        // settings nor the services tab is current.
        if ((locationHelper != null) && !locationHelper.updatesActive && !isTabCurrent("settings") && !isTabCurrent("services")) {
            locationHelper.startUpdates();
        }
    }

    public final void stopLocationUpdates()
    {
        if (locationHelper != null) {
            locationHelper.stopUpdates();

            if (locationHelper.messageHandler != null) {
                // The looper behind the helper's message handler is quit before the helper is
                // dropped.
                locationHelper.messageHandler.getLooper().quit();
            }

            locationHelper = null;
        }
    }

    /**
     * getTabIndex always returns -1, so every call ends in setupTabs, which clears and re-adds the
     * tabs and then shows the requested one; the title bar is refreshed afterwards.
     */
    public void switchTab(String tabName)
    {
        final TabHost tabHost = getTabHost();

        // check if we need to create new tabs
        int tabIndex = getTabIndex(tabName);
        if ((tabIndex == -1) || (tabName == null) || !tabName.equals(tabHost.getCurrentTabTag())) {
            if ((tabIndex != -1) && isTabEnabled(tabName)) {
                showTab(tabName);
            } else {
                setupTabs(tabName);
            }
        }

        // update the titlebar again
        TorvoVia.setupTitleBar(this);
    }

    /**
     * Rebuilds the tab set from isTabEnabled for the current service. The services tab is added
     * only when it is the requested tab, so from any other tab it is absent. Example:
     * setupTabs("scan") with a service lacking database search adds manual, scan, history and
     * settings as their block flags allow, skipping lookup and services.
     */
    public final void setupTabs(final String initialTab)
    {
        getResources();
        final TabHost tabHost = getTabHost();  // The activity TabHost

        // setup the tabs
        tabHost.setup(this.getLocalActivityManager());
        tabHost.clearAllTabs();

        // Services Tab
        boolean tabSelected = "services".equals(initialTab);

        if (isTabEnabled("services") && tabSelected) {
            Intent intent = new Intent().setClass(this, ServicesActivity.class);
            tabHost.addTab(tabHost.newTabSpec("services").setIndicator(createTabIndicator(R.string._06_main_tab_service, 0)).setContent(intent));
        }

        // Manual Tab
        if (isTabEnabled("manual")) {
            Intent intent = new Intent().setClass(this, ManualActivity.class);
            tabHost.addTab(tabHost.newTabSpec("manual").setIndicator(createTabIndicator(R.string._65_main_tab_manual, R.drawable.icon_tab_manual)).setContent(intent));
        }

        // Lookup Tab
        if (isTabEnabled("lookup")) {
            Intent intent = new Intent().setClass(this, LookupActivity.class);
            tabHost.addTab(tabHost.newTabSpec("lookup").setIndicator(createTabIndicator(R.string._62_main_tab_lookup, R.drawable.icon_tab_search)).setContent(intent));
        }

        // Scan Tab
        if (isTabEnabled("scan")) {
            Intent intent = new Intent().setClass(this, ScanActivity.class);
            tabHost.addTab(tabHost.newTabSpec("scan").setIndicator(createTabIndicator(R.string._64_main_tab_scan, R.drawable.icon_tab_qr)).setContent(intent));
        }

        // History Tab
        if (isTabEnabled("history")) {
            Intent intent = new Intent().setClass(this, SearchScansActivity.class);
            tabHost.addTab(tabHost.newTabSpec("history").setIndicator(createTabIndicator(R.string._61_main_tab_history, R.drawable.icon_tab_database)).setContent(intent));
        }

        // Settings Tab
        if (isTabEnabled("settings")) {
            Intent intent = new Intent().setClass(this, OptionsActivity.class);
            tabHost.addTab(tabHost.newTabSpec("settings").setIndicator(createTabIndicator(R.string._63_main_tab_settings, R.drawable.icon_tab_settings)).setContent(intent));
        }

        // add a tab change listener
        tabHost.setOnTabChangedListener(this);
        showTab(initialTab);
    }

    /**
     * Every tab but services needs a service; lookup also needs database search, and settings,
     * history and manual can be blocked by the service. Unknown tags are disabled, and a null tag
     * throws from the string switch.
     */
    public boolean isTabEnabled(String tabTag)
    {
        boolean enabled;
        boolean has_service = (service != null);

        switch (tabTag) {
            case "settings":
                enabled = has_service && !service.blockSettings;
                break;
            case "services":
                enabled = true;
                break;
            case "history":
                enabled = has_service && !service.blockHistory;
                break;
            case "scan":
                enabled = has_service;
                break;
            case "lookup":
                enabled = has_service && service.hasDbSearch();
                break;
            case "manual":
                enabled = has_service && !service.blockManualScan;
                break;
            default:
                enabled = false;
                break;
        }

        return enabled;
    }

    public final void updateTabWidgetVisibility(String tabName)
    {
        TabHost tabHost = getTabHost();
        // The bar is hidden with a single tab, on the services tab, or while the scan tab's scan
        // session is enabled. Example: setupTabs("services") without a service adds only the
        // services tab, so the bar is hidden.
        boolean hideTabs = ((tabHost.getTabWidget().getTabCount() == 1) || "services".equals(tabName) || isScanActivityActive());
        tabHost.getTabWidget().setVisibility(hideTabs ? View.GONE : View.VISIBLE);
    }

    // check if the scan activity is on top and its scan session is enabled
    // used to hide the tab bar while the scanner is running
    public boolean isScanActivityActive()
    {
        Activity current = getCurrentActivity();

        // Claims the static instance when it is null, even though this method is otherwise only a
        // check.
        if (instance == null) {
            instance = this;
        }

        if (current instanceof ScanActivity) {
            KioskModeHandler scanState = ((ScanActivity) current).scanSession;
            return (scanState != null) && scanState.isEnabled();
        }

        return false;
    }

    public final void showTab(String tabName)
    {
        TabHost tabHost = getTabHost();
        // currentTabTag is set before the TabHost switches, so tab-change handling and
        // isTabCurrent already see the new tag.
        currentTabTag = tabName;

        // prevent some tab bars from being hidden
        updateTabWidgetVisibility(tabName);
        tabHost.setCurrentTabByTag(tabName);
    }

    /**
     * Always returns -1, which makes switchTab rebuild the tabs on each call.
     */
    public int getTabIndex(String tabName)
    {
        getTabHost();
        return -1;
    }

    public boolean isTabCurrent(String tabName)
    {
        // Case-insensitive; false while no tab has been shown.
        return (currentTabTag != null) && currentTabTag.equalsIgnoreCase(tabName);
    }

    public String getLastTabTag()
    {
        return lastTabTag;
    }

    public void setMenuDisabled(boolean flag)
    {
        menuDisabled = flag;
    }

    public boolean isMenuDisabled()
    {
        return menuDisabled;
    }

    public void loadPreferences()
    {
        // Sound defaults to on and the entry-mode flag to off when the preferences are unset.
        soundEnabled = OptionsActivity.getBoolPref("sound", true);
        settingFlag = OptionsActivity.getBoolPref(OptionsActivity.getEntryModeKey(), false);

        if ((service != null) && service.usesSwiftDecoder()) {
            savedDevice = OptionsActivity.getScannerMode();
        } else {
            savedDevice = null;
        }

        // override the auto-next preference with the service setting
        if ((service != null) && (service.autoNextType > 0)) {
            // A positive autoNextType from the service overrides the stored preference. Example: a
            // service value of 2 gives 2; with 0 the stored preference is read, defaulting to 0.
            autoNextPref = service.autoNextType;
        } else {
            try {
                autoNextPref = AppUtils.getPrefInt(OptionsActivity.getAutoNextKey(), 0);
            } catch (Exception e) {
                // A stored value that getPrefInt cannot read is logged, and autoNextPref keeps its
                // previous value.
                TorvoVia.logException("exception_auto_next_pref_is_string", e);
            }
        }
    }


    /**
     * Returns -1 for a null service or any failure. The current service is counted through the
     * open scans database; another service's scans file is opened just for the count and closed
     * again.
     */
    public static long countScansForService(ServiceConfig service)
    {
        long count = -1;

        try {
            if (service != null) {
                if (service.isCurrentService()) {
                    count = countSavedScans();
                } else {
                    Context context = service.session.context;
                    SQLiteDatabase database = TorvoVia.openLoginDatabase(context, service.getScansDbFileName(context), R.string._18_scans_table_name, null);
                    if (database != null) {
                        count = countScansInDatabase(database);
                        database.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("readr", "Trouble Count Saved Scans[2]", e);
        }

        return count;
    }

    /**
     * Counts rows of the scans table in the active service's database, reopening it first when
     * missing or closed; -1 without an instance or service, or on error.
     */
    public static long countSavedScans()
    {
        long result = -1;

        try {
            if ((instance != null) && (instance.service != null)) {
                // reopen the active database if needed
                if (instance.scanDatabase == null || !instance.scanDatabase.isOpen()) {
                    instance.scanDatabase = TorvoVia.openLoginDatabase(instance, instance.service.getScansDbFileName(instance), R.string._18_scans_table_name, instance.scanDatabase);
                }

                result = DatabaseUtils.queryNumEntries(instance.scanDatabase, instance.getString(R.string._18_scans_table_name));
            }
        } catch (Exception e) {
            Log.e("db", "Trouble Count Saved Scans!", e);
        }

        return result;
    }

    /**
     * Needs the static instance only to resolve the table name; -1 for a null database, no
     * instance or a failed query.
     */
    public static long countScansInDatabase(SQLiteDatabase database)
    {
        long result = -1;

        try {
            if ((database != null) && (instance != null)) {
                result = DatabaseUtils.queryNumEntries(database, instance.getString(R.string._18_scans_table_name));
            }
        } catch (Exception e) {
            Log.e("db", "Trouble Counting Saved Scan[1]", e);
        }

        return result;
    }

    // describe the difference between two timestamps in the largest whole unit
    public static String describeTimeDifference(String time1, String time2)
    {
        // Both times must match yyyy-MM-dd HH:mm:ss.S; a parse failure is logged and gives ?.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
        try {
            Date date1 = format.parse(time1);
            Date date2 = format.parse(time2);
            // time1 minus time2 in milliseconds. Example: 90,000 ms gives 30 seconds, 1 minute, 0
            // hours, 0 days, so the result is 1 minute; 7,200,000 ms gives 2 hours.
            long diff = date1.getTime() - date2.getTime();
            long value = diff / 1000L % 60L;
            long minutes = diff / 60000L % 60L;
            long hours = diff / 3600000L % 24L;
            long days = diff / 86400000L;

            // Only the largest non-zero unit is kept, truncated. With a negative difference no
            // unit is positive and the leftover seconds stay, so -5,000 ms gives -5 second.
            if (days > 0L) {
                value = days;
            } else if (hours > 0L) {
                value = hours;
            } else if (minutes > 0L) {
                value = minutes;
            }

            String unit;
            if (days > 0L) {
                unit = " day";
            } else if (hours > 0L) {
                unit = " hour";
            } else if (minutes > 0L) {
                unit = " minute";
            } else {
                unit = " second";
            }

            // The plural s is added only for values above one, so 1 day and 0 second stay
            // singular.
            return value + (value > 1L ? unit + "s" : unit);
        } catch (ParseException e) {
            Log.e("readr", "Failed to parse time difference. time1='" + time1 + "', time2=" + time2, e);
            return "?";
        }
    }

    public static String formatDateMillis(long time)
    {
        // Zero and negative times give Invalid Date instead of a formatted date.
        if (time <= 0L) {
            return "Invalid Date";
        }

        return formatDate(new Date(time));
    }

    public static String formatDisplayTime(String time)
    {
        // Null or blank input gives Invalid Date; text that does not parse as yyyy-MM-dd HH:mm:ss
        // comes back unchanged.
        if (time != null && !time.trim().isEmpty()) {
            Locale locale = Locale.US;
            DateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
            // Same output pattern as formatDate: month abbreviation, day, year, and a 12-hour time
            // with AM or PM.
            DateFormat output = new SimpleDateFormat("MMM dd, yyyy h:mma", locale);
            try {
                Date date = input.parse(time);
                if (date != null) {
                    return output.format(date);
                }
                return time;
            } catch (ParseException e) {
                Log.e("readr", "Failed to parse time for display: '" + time + "'", e);
                return time;
            }
        }

        return "Invalid Date";
    }

    public static String formatDate(Date date)
    {
        if (date == null) {
            return "Invalid Date";
        }

        return new SimpleDateFormat("MMM dd, yyyy h:mma", Locale.US).format(date);
    }

    public static String formatTimestamp(long time)
    {
        // The pattern describeTimeDifference parses, in the default time zone; milliseconds print
        // unpadded, so 7 ms gives .7 and 123 ms gives .123.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US).format(new Date(time));
    }

    // ISO 8601 in the local time zone with its offset
    public static String formatLocalIso(long time)
    {
        Locale locale = Locale.US;
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", locale);
        TimeZone zone = TimeZone.getDefault();
        format.setTimeZone(zone);
        String text = format.format(new Date(time));
        int offset = zone.getOffset(time);
        // Hours and minutes come from the signed offset before absolute values are taken. Example:
        // -12,600,000 ms gives -3 hours and -210 % 60 = -30 minutes, printed as -03:30;
        // +19,800,000 ms gives +05:30.
        int hours = Math.abs(offset / 3600000);
        int minutes = Math.abs(offset / 60000 % 60);
        return text + String.format(locale, "%s%02d:%02d", offset >= 0 ? "+" : "-", Integer.valueOf(hours),
                Integer.valueOf(minutes));
    }

    public static String formatUtcIso(long time)
    {
        // The Z is a literal letter; setting the zone to UTC makes the digits match it.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    @Override
    public Context getContext() { return this; }

    // refresh the active tab
    public final void refreshActivityContent()
    {
        // Each tab type refreshes in its own way, and lookup and manual tabs get no refresh; the
        // services list is rebound by setting its own adapter again.
        Activity current = getLocalActivityManager().getCurrentActivity();

        if (current instanceof OptionsActivity) {
            ((OptionsActivity) current).refreshSettingsViews();
        } else if (current instanceof ScanActivity) {
            ((ScanActivity) current).refreshStatus();
        } else if (current instanceof ServicesActivity) {
            // rebind the list of services
            ((ServicesActivity) current).setListAdapter(((ServicesActivity) current).getListAdapter());
        } else if (current instanceof SearchScansActivity) {
            ((SearchScansActivity) current).reloadFromIntent();
        }
    }

    /**
     * The SyncHost accessors let CRSync keep its manager and connection on this screen; resumeSync
     * clears both before starting over.
     */
    @Override
    public void setSyncManager(CRSync manager)
    {
        syncManager = manager;
    }

    @Override
    public CRSync getSyncManager()
    {
        return syncManager;
    }

    @Override
    public void setServiceConnection(ServiceConnection connection)
    {
        serviceConnection = connection;
    }

    @Override
    public ServiceConnection getServiceConnection()
    {
        return serviceConnection;
    }

    /**
     * Static setter returning its argument; startDownload's listener passes null when a download
     * ends.
     */
    public static DatabaseDownloadTask setDownloadTask(MainActivities instance, DatabaseDownloadTask downloadTask)
    {
        instance.downloadTask = downloadTask;
        return downloadTask;
    }

    // retry the current batch from the progress dialog
    public static void retryScanBatch(MainActivities instance, ProgressDialogHelper progressDialog, SQLiteDatabase database, int uploadTimeout, int totalPages, Activity activity, boolean emergencyMode, BatchUploadListener controller, View view)
    {
        // The retry button is hidden while resending. After a failed scan delete, setupPages
        // recounts the remaining rows, resets progress to 0 and returns a fresh row count;
        // otherwise the earlier row count is reused.
        progressDialog.setNeutralVisible(false);
        progressDialog.updateTitle();

        int page = instance.uploadAllScans ? instance.setupPages(database, progressDialog, uploadTimeout) : totalPages;
        instance.sendScanBatches(activity, page, emergencyMode, progressDialog, controller);
    }

    public static void postDelayedOnTabs(MainActivities instance, Runnable onComplete, int delayMs)
    {
        instance.postDelayedOnTabWidget(onComplete, delayMs);
    }

    /**
     * Runs the task after delayMs milliseconds on the tab widget's queue; without a tab widget
     * nothing is posted and the task never runs.
     */
    public final void postDelayedOnTabWidget(Runnable runnable, int delayMs)
    {
        if (getTabWidget() != null) {
            getTabWidget().postDelayed(runnable, delayMs);
        }
    }

    /**
     * Removes the scanonline preference of every service in the current session; nothing happens
     * without a session or service list.
     */
    public void markScansOnline()
    {
        if ((TorvoVia.session != null) && (TorvoVia.session.currentServices != null)) {
            Iterator iterator = TorvoVia.session.currentServices.services.iterator();
            while (iterator.hasNext()) {
                OptionsActivity.removeServicePref("scanonline", (ServiceConfig) iterator.next());
            }
        }
    }

    public static boolean restoreLoginSession(Context context)
    {
        // Returns true when it changed the language: a non-blank server language is applied, and a
        // remote-language environment with a null language goes back to the device language and
        // drops the stored remote choice.
        if ((TorvoVia.session != null) && (TorvoVia.session.currentServices != null)) {
            String remoteLanguage = TorvoVia.session.currentServices.languageCode;
            if (AppUtils.isNotBlank(remoteLanguage)) {
                LanguageManager.applyLanguage(context, remoteLanguage, true);
                return true;
            } else if (TorvoViaApp.environment.isRemoteLanguage() && (remoteLanguage == null)) {
                // revert to the system language for remote sessions
                String previousLanguage = LanguageManager.getDeviceLanguage(context);
                LanguageManager.applyLanguage(context, previousLanguage, true);
                LanguageManager.clearRemoteLanguagePrefs(context);

                return true;
            }
        }

        return false;
    }

    /**
     * Starts one upload of the current service's scans, from the EmodeManager database in
     * emergency mode and the scans database otherwise. onComplete runs after a successful upload
     * on the transfer path, and from BatchUploadHandler.onFinished on the webhook path.
     */
    public void uploadScans(Activity activity, Runnable onComplete, boolean emergencyMode)
    {
        final String tag = TAG;

        // check if we need to exit the Emergency Mode first
        if (EmodeManager.hasPendingUploads()) {
            // Pending emergency uploads block any other upload; the exit dialog is shown instead.
            EmodeManager.showExitDialog(activity);
            return;
        }

        // abort if we don't have the bare minimums!
        if ((activity == null) || (service == null) || UploadTaskManager.hasTask(tag) || !shouldUploadNow()) {
            // Refuses when a transfer is already registered or the last upload was within
            // minUploadIntervalMs. shouldUploadNow runs last, so lastUploadTime is stamped only
            // when the other checks pass. The toast gives the not-uploading hint when activity and
            // service exist, the upload hint otherwise.
            ToastUtils.showToast(this, ((activity != null) && (service != null)) ? getString(R.string._16_not_uploading_button_hint) : getString(R.string._20_upload_button_hint), Toast.LENGTH_LONG);
            return;
        }

        // upload the scans
        SQLiteDatabase database = (emergencyMode) ? emergencyDatabase : scanDatabase;
        // Base request fields from the service; emergency uploads add emergency_mode=1, which
        // uploadScanBatch later reads to attach the emergency database.
        LinkedHashMap params = service.buildParams(activity);

        // but first add the emergency mode indicator
        if (emergencyMode) {
            params.put("emergency_mode", "1");
            TorvoVia.logEventWithMap("emode_upload_scans", TorvoVia.getSessionParams());
        }

        // reset the retry count
        uploadRetryCount = 0;
        // File of the chosen database; the transfer sends it unless exportDatabaseCsv swaps in a
        // CSV.
        File file = new File(database.getPath());

        // startup the upload
        uploadRequestCount += 1;

        // setup the fully custom uploader
        if (service.uploadScansWebhook != null) {
            // Webhook path, with no file transfer. setupPages sizes the progress dialog in pages
            // and returns rows per request, which the handler and the retry listener both keep.
            // Example: 250 scans at 100 records per request gives a maximum of 3 and batches of
            // 100.
            ProgressDialogHelper pdHelper = new ProgressDialogHelper(activity, null);
            pdHelper.show();

            int uploadTimeout = service.uploadScansWebhook.getMaxRecordsPerRequest();
            int totalPages = setupPages(database, pdHelper, uploadTimeout);

            BatchUploadHandler controller = new BatchUploadHandler(this, activity, pdHelper, totalPages, emergencyMode, onComplete);

            // The retry button resends from the current position through retryScanBatch with the
            // same handler.
            pdHelper.setNeutralClickListener(view -> retryScanBatch(this, pdHelper, database, uploadTimeout, totalPages, activity, emergencyMode, controller, view));

            sendScanBatches(activity, totalPages, emergencyMode, pdHelper, controller);
            return;
        }

        // custom handling for certain phases
        UploadTaskManager.Transfer task = new UploadTaskManager.Transfer(file, service.uploadScansUrl, params)
        {
            @Override
            public int getMessageId()
            {
                return R.string.uploading_scans_message;
            }


            // Runs before the database is sent. A non-zero count from the cloud-ready check, or
            // from clearing empty Dropbox links when that check found none, aborts with
            // DatabaseValidationException; a positive count adds the Dropbox paragraph to the
            // message.
            @Override
            public void prepare() throws DatabaseValidationException
            {
                // clear any bad scans for drop box links
                int affected = CrcFileUtils.countCloudReadyAnswers(database, activity.getApplicationContext());

                if (affected == 0) {
                    affected = DropboxHelper.clearEmptyDropboxLinks(activity.getApplicationContext(), database);
                }

                // make sure the validation passed
                if (affected != 0) {
                    String message = activity.getString(R.string._23_database_invalid_message);

                    if (affected > 0) {
                        message += "\n\n" + activity.getString(R.string._22_database_invalid_dropbox_message);
                    }

                    throw new DatabaseValidationException(message);
                }

                // upload the db
                MainActivities.uploadDatabase(MainActivities.this, this, database);
            }

            // The inherited paused flag carries success here. A validation failure reports its own
            // message; otherwise the server reply decides, and a missing reply counts as failure
            // with the retry message.
            @Override
            public void onComplete()
            {
                super.onComplete();

                // delete the scans if successful
                if ((failure != null) && (failure instanceof DatabaseValidationException)) {
                    paused = false;
                    message = failure.getMessage();
                } else {
                    // determine if the upload was fully successful
                    paused = (totalBytes == bytesDone);

                    // check the status from the response
                    if (message != null) {
                        // status[1] holds the reply text shown to the user, and the reply's status
                        // replaces the byte comparison made above.
                        String[] status = ResponseParser.parseStatusAndText(message);
                        paused = ResponseParser.isStatusOk(status);
                        message = status[1];
                    } else {
                        paused = false;
                        message = activity.getString(R.string._33_retry_upload_error);
                    }

                    // fully processed on the server
                    if (paused) {
                        try {
                            // The where clause 1 matches every row, so the whole scans table is
                            // emptied, and only after the server accepted the upload.
                            int deletedCount = database.delete(getString(R.string._18_scans_table_name), "1", null);
                            // update the scan count
                            if (deletedCount > 0) {
                                TorvoVia.session.currentServices.addScans(-deletedCount, deletedCount);
                            }

                            // refresh the tab
                            MainActivities.refreshCurrentTab(MainActivities.this);

                            // hit the callback handler, if defined
                            if (onComplete != null) {
                                MainActivities.postDelayedOnTabs(MainActivities.this, onComplete, 5);
                            }

                            // delete the csv file if used
                            if ((file != null) && file.getName().endsWith(".csv")) {
                                // Inside this transfer file is the inherited field, so it is the
                                // CSV export when exportDatabaseCsv replaced the database file;
                                // only that export is deleted.
                                file.delete();
                            }

                            // run the orphan file cleanup if needed
                            if (MainActivities.this.service.hasLocalScans()) {
                                CollectFileListMap.cleanOrphans(true);
                            }
                        } catch (Exception e) {
                            // A failure during this cleanup is only logged; the upload itself
                            // already succeeded.
                            Log.e("db", "Error while uploading database.", e);
                        }
                    }
                }
            }
        };

        // run the transfer
        executeUpload(task);
    }

    /**
     * Used by the upload-failed dialog, which needs no follow-up action.
     */
    public void uploadScansWithoutCallback(Activity activity, boolean emergencyMode)
    {
        uploadScans(activity, null, emergencyMode);
    }

    public static void uploadDatabase(MainActivities instance, UploadTaskManager.Transfer task, SQLiteDatabase database)
    {
        instance.uploadDatabaseScans(task, database);
    }

    /**
     * Writes the same keys as uploadDatabaseScans, so when called after it, its scan_count,
     * db_file and db_bytes replace the scans database's values. Journaling is disabled when the
     * emergency database has part files.
     */
    public final void addUploadDetails(UploadTaskManager.Transfer task, SQLiteDatabase tempDatabase)
    {
        AbstractMap params = task.formFields;
        File database = new File(tempDatabase.getPath());

        params.put("scan_count", "" + countScansInDatabase(tempDatabase));
        params.put("db_file", "" + database.getName());
        params.put("db_bytes", "" + database.length());
        params.put("os", TorvoVia.session.sessionParams.get("os"));
        params.put("upload_request_count", "" + uploadRequestCount);

        // disable journaling if needed
        if (DatabaseFileUtils.hasPartFiles(emergencyDatabase)) {
            DatabaseFileUtils.disableJournal(tempDatabase);
        }

        // or replace with an exported csv file
        if (DatabaseFileUtils.hasPartFiles(tempDatabase)) {
            // If part files remain after that, the upload switches to a CSV export of the table.
            exportDatabaseCsv(task, tempDatabase);
        }
    }

    /**
     * Describes the database being sent in the form: row count, file name, size, OS and the
     * request counter. Part files beside the main scans database disable journaling on the
     * database being sent.
     */
    public final void uploadDatabaseScans(UploadTaskManager.Transfer task, SQLiteDatabase tempDatabase)
    {
        // add the database to the form
        AbstractMap params = task.formFields;
        File database = new File(tempDatabase.getPath());

        params.put("scan_count", "" + countScansInDatabase(tempDatabase));
        params.put("db_file", "" + database.getName());
        params.put("db_bytes", "" + database.length());
        params.put("os", TorvoVia.session.sessionParams.get("os"));
        params.put("upload_request_count", "" + uploadRequestCount);

        // disable journaling if needed
        if (DatabaseFileUtils.hasPartFiles(scanDatabase)) {
            DatabaseFileUtils.disableJournal(tempDatabase);
        }

        // or replace with an exported csv file
        if (DatabaseFileUtils.hasPartFiles(tempDatabase)) {
            exportDatabaseCsv(task, tempDatabase);
        }
    }

    /**
     * Writes the scans table to the database file name plus .csv in the app's files directory and
     * makes it the transfer's file, switching to the CSV URL when the service has one. On an
     * IOException the transfer keeps its file and url, and to_csv_failed records the error.
     */
    public final void exportDatabaseCsv(UploadTaskManager.Transfer task, SQLiteDatabase tempDatabase)
    {
        AbstractMap params = task.formFields;

        // create the output file
        File database = new File(tempDatabase.getPath());
        String name = database.getName() + ".csv";

        File csvExport = getFileStreamPath(name);

        try {
            DatabaseFileUtils.exportTable(tempDatabase, getString(R.string._18_scans_table_name), csvExport);
            if ((service != null) && (service.uploadScansCsvUrl != null)) {
                task.url = service.uploadScansCsvUrl;
            }

            task.file = csvExport;
            params.put("csv_file", "" + csvExport.getName());
            params.put("csv_bytes", "" + csvExport.length());
        } catch (IOException e) {
            params.put("to_csv_failed", "" + e);
            Log.e("db", "Convert to CSV failed!", e);
        }
    }

    /**
     * Offers a dialog and returns true when scans wait; returns false when none do, including a -1
     * count from a failure, so callers run their action directly. Emergency mode always uses the
     * upload prompt; services with an upload URL get the sync prompt, the rest the upload prompt.
     */
    public boolean checkUploadPending(int messageId, Runnable negativeAction, Runnable positiveAction, boolean emergencyMode)
    {
        long count = emergencyMode ? EmodeManager.countSavedScans() : countSavedScans();

        // nothing to upload
        if (count < 1) {
            return false;
        } else if (emergencyMode) {
            return showUploadPrompt(messageId, negativeAction, positiveAction, count, true);
        }

        if ((service != null) && service.hasUploadUrl()) {
            return confirmUploadWithCount(count, negativeAction);
        }

        return showUploadPrompt(messageId, negativeAction, positiveAction, count, false);
    }

    /**
     * Yes opens the sync screen and runs nothing else, while the negative button, labelled with
     * the logout string, runs negativeAction. The count appears in the title, and the result is
     * always true.
     */
    public final boolean confirmUploadWithCount(long count, Runnable negativeAction)
    {
        WebView webView = new WebView(this);
        // Line breaks become <br /> because the message is shown as HTML in a WebView.
        String message = getString(R.string._50_commit_upload_button_hint).replace("\n", "<br />");

        webView.loadData(message, "text/html", "utf-8");
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                if (negativeAction != null) {
                    negativeAction.run();
                }
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                CRSync.openSyncActivity(MainActivities.this, null);
            }
        };

        String title = getString(R.string._04_continue) + " - " + count;

        new AlertDialog.Builder(this)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(title)
                .setPositiveButton(R.string._05_yes_button, listener)
                .setNegativeButton(R.string._11_logout_button, listener)
                .setView(webView)
                .create()
                .show();

        return true;
    }

    /**
     * Upload is the positive choice, and positive runs as that upload's completion callback;
     * negative runs on Cancel. Returns true even when only the emergency exit dialog is shown.
     */
    public final boolean showUploadPrompt(int messageId, Runnable negative, Runnable positive,
                                     long count, boolean emergencyMode)
    {
        // check if we need to exit the Emergency Mode first
        if (EmodeManager.hasPendingUploads()) {
            EmodeManager.showExitDialog(this);
        } else {
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if (negative != null) {
                        negative.run();
                    }
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    uploadScans(MainActivities.this, positive, emergencyMode);
                }
            };

            String title = getString(R.string._68_not_uploading) + " - " + count;

            new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(title)
                    .setPositiveButton(R.string._72_upload, listener)
                    .setNegativeButton(R.string._07_cancel_button, listener)
                    .setMessage(messageId)
                    .create()
                    .show();
        }

        return true;
    }

    // ask before continuing if scans are waiting to be uploaded
    public boolean confirmAction(int messageId, Runnable action)
    {
        // messageId only matters for the upload prompt; action runs from the negative button, and
        // the caller runs it itself when false comes back.
        return checkUploadPending(messageId, action, null, false);
    }

    // connect to the server and download the latest data
    public boolean checkConnectionAndSync(final boolean allowCancel)
    {
        // The download check runs on a new thread. With waiting scans it runs only as the
        // completion callback of an upload started from the upload prompt, and the sync prompt
        // does not run it; with none waiting it starts at once. allowCancel is passed as
        // checkUploadPending's emergencyMode argument.
        final MainActivities instance = this;

        // download from the server otherwise
        final Runnable dbDownloadTask = () -> {
            final Runnable dbInfoTask = () -> {
                // check if the database has been created on the server
                long start_time = System.currentTimeMillis();

                // load the webhook for fetching data
                if (service.downloadDataWebhook != null) {
                    // A download webhook skips the database info check and syncs straight away.
                    instance.startSyncThread(RemoteConfig.isFullDownloadRequired());
                } else if (service.fetchDbInfo(instance)) {
                    // only prompt if the check finished within 2 seconds
                    if ((System.currentTimeMillis() - start_time) < 2000) {
                        // get the db status
                        final int status = service.getDbStatus(instance);
                        // The prompt or toast appears only when fetchDbInfo took under 2000 ms and
                        // the screen is still visible; a status of 1 gives the toast, anything
                        // else the download dialog.
                        instance.runOnUiThread(() -> {
                            if (!AppUtils.isActivityVisible(instance)) {
                                return;
                            } else if (status != 1) {
                                instance.showDialog(R.string._48_download_message);
                            } else {
                                ToastUtils.showToastRes(instance, R.string._80_builda_button_hint, Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } else {
                    // report the failed check
                    instance.runOnUiThread(() -> ToastUtils.showToastRes(instance, R.string._28_error_database_check_failed, Toast.LENGTH_SHORT));
                }
            };

            new Thread(dbInfoTask).start();
        };

        if (!checkUploadPending(R.string._50_commit_upload_button_hint, null, dbDownloadTask, allowCancel)) {
            dbDownloadTask.run();
        }

        // start the sync
        return true;
    }

    // synchronizes the database
    public void startSync()
    {
        // abort if there is no database configured
        if (service == null) {
            // log the unexpected state
            TorvoVia.logEventWithMap("exception_unexpected_null_3", null);

            // Without a service the attempt is logged and refused with a toast.
            ToastUtils.showToastRes(this, R.string._60_trouble_check_button_hint, Toast.LENGTH_LONG);
            return;
        }

        // download if the auto-sync down feature is disabled
        if (!service.hasAutoSyncDown() && (service.downloadDataWebhook == null)) {
            // Services with neither auto-sync down nor a download webhook use the whole-file
            // download instead.
            downloadDatabase(countSavedScans(), this);
            return;
        }

        // show the progress dialog if visible
        runOnUiThread(() -> {
            // The progress dialog is requested on the UI thread only when it is not already
            // showing and the screen is visible.
            if (((validationDialog == null) || !validationDialog.isShowing()) && AppUtils.isActivityVisible(MainActivities.this)) {
                showDialog(R.layout.upload_progress_dialog);
            }
        });

        // startSync always asks for a full download; startSyncThread lets the caller choose.
        Runnable downloadTask = () -> startDownload(true);

        new Thread(downloadTask).start();
    }

    /**
     * Same checks as startSync. With auto-sync down the download is always full, so fullDownload
     * only applies to webhook downloads.
     */
    public void startSyncThread(boolean fullDownload)
    {

        // abort if there is no database configured
        if (service == null) {
            // log the unexpected state
            TorvoVia.logEventWithMap("exception_unexpected_null_3", null);

            ToastUtils.showToastRes(this, R.string._60_trouble_check_button_hint, Toast.LENGTH_LONG);
            return;
        }

        // download if the auto-sync down feature is disabled
        if (!service.hasAutoSyncDown() && (service.downloadDataWebhook == null)) {
            downloadDatabase(countSavedScans(), this);
            return;
        }

        // show the progress dialog if visible
        runOnUiThread(() -> {
            if (((validationDialog == null) || !validationDialog.isShowing()) && AppUtils.isActivityVisible(MainActivities.this)) {
                showDialog(R.layout.upload_progress_dialog);
            }
        });

        Runnable downloadTask = () -> {
            if (service.hasAutoSyncDown()) {
                startDownload(true);
            } else {
                startDownload(fullDownload);
            }
        };
        new Thread(downloadTask).start();
    }

    public final void uploadScanBatch(UploadTaskManager.Transfer task)
    {
        // Resends a transfer after a retry. For upload transfers the database fields are rebuilt,
        // and when the last message held the known error text the database is sent as a CSV export
        // instead and that choice is logged.
        if (task.upload) {
            // update the retry count
            uploadRetryCount += 1;
            // The retry is counted even when the throttle then refuses it.
            if (!shouldUploadNow()) {
                ToastUtils.showToast(this, getString(R.string._16_not_uploading_button_hint), Toast.LENGTH_LONG);
                return;
            }

            if (scanDatabase != null) {
                if ((task.message != null) && (task.message.contains(getString(R.string._67_unexpected_error_k1408)))) {
                    // send the scans as a csv file instead
                    long count = countScansInDatabase(scanDatabase);
                    task.formFields.put("scan_count", "" + count);
                    exportDatabaseCsv(task, scanDatabase);

                    // log an error
                    LinkedHashMap params = new LinkedHashMap();
                    params.put("emergency_mode", "0");

                    TorvoVia.logEventWithMap("upload_db_as_csv_error_k1408", params);
                } else {
                    uploadDatabaseScans(task, scanDatabase);
                }
            }
            // indicate scan database is not available
            else {
                // Without a scans database the request still goes out, flagged with an
                // upload_warning.
                task.formFields.put("upload_warning", "DB reference is NULL");
            }

            // also add the emergency database for emergency uploads, if available
            if (!EmodeManager.hasPendingUploads() && (emergencyDatabase != null) && "1".equals(task.formFields.get("emergency_mode"))) {
                if ((task.message != null) && (task.message.contains(getString(R.string._67_unexpected_error_k1408)))) {
                    // send the scans as a csv file instead
                    long count = countScansInDatabase(emergencyDatabase);
                    task.formFields.put("scan_count", "" + count);
                    exportDatabaseCsv(task, emergencyDatabase);

                    // log an error
                    LinkedHashMap params = new LinkedHashMap();
                    params.put("emergency_mode", "1");

                    TorvoVia.logEventWithMap("upload_db_as_csv_error_k1408", params);
                } else {
                    addUploadDetails(task, emergencyDatabase);
                }
            }
            // indicate emergency database is not available
            else if (EmodeManager.hasPendingUploads() || (emergencyDatabase == null)) {
                // Same warning key as above, so a missing scans database and a missing emergency
                // database leave one warning.
                task.formFields.put("upload_warning", "DB reference is NULL");
            }

            task.formFields.put("upload_retry_count", "" + uploadRetryCount);
            task.formFields.put("timestamp", formatTimestamp(System.currentTimeMillis()));
        }

        // setup the upload task
        final String tag = getClassName();
        final UploadTaskManager.Transfer transfer = task;

        // recreate the upload task if needed
        if (UploadTaskManager.hasTask(tag)) {
            // Any registered task is cancelled and the transfer reset before executeUpload
            // registers a fresh one.
            uploadTask = UploadTaskManager.getOrCreateTask(tag);
            uploadTask.cancel(true);
        }

        // cancel any pending file transfers
        if (UploadTaskManager.hasTask(tag)) {
            uploadTask.cancelTransfer();
        }

        // reset the task status
        task.reset();

        // start the transfer in a separate thread
        executeUpload(transfer);
    }

    /**
     * Throttle shared by all instances through static fields: true, with a new stamp, only when
     * more than minUploadIntervalMs passed since the last allowed call. Example: with 300 ms,
     * calls at 0, 100 and 400 ms give true, false, true.
     */
    public final boolean shouldUploadNow()
    {
        if (System.currentTimeMillis() - lastUploadTime > minUploadIntervalMs) {
            lastUploadTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * After 5 ms the task is fetched or created under the class name, the progress dialog shown,
     * the transfer started and the dialog bound to it.
     */
    public final void executeUpload(final UploadTaskManager.Transfer transfer)
    {
        postDelayedOnTabWidget(() -> {
            uploadTask = UploadTaskManager.getOrCreateTask(getClassName());
            showDialog(R.layout.upload_progress_dialog);
            uploadTask.execute(transfer);
            showUploadProgress();
        }, 5);
    }

    // reattach the progress dialog to a running transfer
    public final void showUploadProgress()
    {
        // Does nothing unless a task is registered; otherwise it reattaches this screen and the
        // progress dialog, requesting the dialog only when it is not showing.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (UploadTaskManager.hasTask(getClassName())) {
                    uploadTask = UploadTaskManager.getOrCreateTask(getClassName());
                    if ((validationDialog == null) || !validationDialog.isShowing()) {
                        showDialog(R.layout.upload_progress_dialog);
                    }

                    uploadTask.setActivity(MainActivities.this);
                    uploadTask.bindDialog(validationDialog);
                }
            }
        });
    }

    public void setUploadPaused(boolean paused) { uploadPaused = paused; }
    public boolean isUploadPaused() { return uploadPaused; }
    public void setUploadBusy(boolean busy) { uploadBusy = busy; }
    public boolean isUploadBusy() { return uploadBusy; }

    /**
     * Builds the shared progress dialog for both directions. Buttons act on the download when the
     * service has auto-sync down and on the upload otherwise: negative cancels and neutral
     * retries, while positive only closes the dialog.
     */
    public final AlertDialog createValidationDialog()
    {
        // inflate with a root attaches the layout to it and returns the root, so v is the
        // throwaway LinearLayout holding the layout.
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.upload_progress_dialog, new LinearLayout(this));

        final MainActivities activity = this;

        // the buttons act on the download when auto-sync down is enabled
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            boolean autoSyncDown = (service != null) && service.hasAutoSyncDown();

            if (which == DialogInterface.BUTTON_NEGATIVE) {
                // cancel the upload if auto-sync down is disabled
                if (!autoSyncDown) {
                    if (uploadTask == null) {
                        uploadTask = UploadTaskManager.getOrCreateTask(getClassName());
                    }

                    uploadTask.cancelTransfer();
                }
                // cancel the download
                else if (downloadTask != null) {
                    downloadTask.cancelTransfer();
                }
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                // retry the download
                if (autoSyncDown) {
                    // A download retry waits 100 ms on the main looper and then runs startSync.
                    new Handler(Looper.getMainLooper()).postDelayed(activity::startSync, 100);
                }
                // retry the upload
                else {
                    // The transfer is read before any task is recreated, so with no task there is
                    // nothing to resend and the background runnable does nothing.
                    final UploadTaskManager.Transfer transfer = (uploadTask != null) ? uploadTask.transfer : null;

                    // recreate the upload task if needed
                    if (uploadTask == null) {
                        uploadTask = UploadTaskManager.getOrCreateTask(getClassName());
                    }

                    // send the transfer again in the background
                    Runnable sendTask = () -> {
                        if (transfer != null) {
                            uploadScanBatch(transfer);
                        }
                    };

                    new Thread(sendTask).start();
                }
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(v)
                .setTitle("Validation")
                .create();

        // Not cancelable, so it closes only through its buttons or code; the placeholder title is
        // replaced in onPrepareDialog or by a download.
        dialog.setCancelable(false);
        dialog.setTitle("...");
        dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string._69_yes_button), listener);
        dialog.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string._14_retry_button), listener);
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string._38_run_in_background_button), listener);
        return dialog;
    }

    /**
     * Downloads the whole lookup database file. With no activity or service, or a transfer already
     * registered, it only reattaches the progress dialog.
     */
    public final void downloadDatabase(long scan_count, Activity activity)
    {
        final MainActivities instance = this;
        final String tag = getClassName();

        // start a new download,
        // or update the activity if downloading
        if (activity == null || service == null || UploadTaskManager.hasTask(tag)) {
            showUploadProgress();
            return;
        }

        // Captured so the callback works on the service that started the download even if the
        // current service changes.
        final ServiceConfig finalService = service;

        File file = activity.getDatabasePath(service.getDbFileName(this));
        LinkedHashMap params = service.buildParams(activity);

        // startup the database download
        UploadTaskManager.Transfer task = new UploadTaskManager.Transfer(service.databaseUrl, file, params) {
            @Override
            public void onComplete()
            {
                super.onComplete();
                // make sure we were fully downloaded
                paused = (failure == null) && (totalBytes == bytesDone);

                // handle downloads
                if (paused) {
                    try {
                        // A complete download is verified and the file is cleaned up when the
                        // check fails; either way the tab refreshes and the services tab moves on
                        // to scan.
                        boolean success = finalService.dbHelper.verifyDatabase(instance, null);
                        finalService.saveDbMod(finalService.databaseMod, null);
                        finalService.checkDbCaseMatch();

                        if (!success) {
                            finalService.dbHelper.cleanupDatabase(instance);
                        }

                        refreshCurrentTab(instance);

                        // switch to scanning after the download
                        if ("services".equals(getTabHost().getCurrentTabTag())) {
                            switchTab("scan");
                        }
                    } catch (Exception e) {
                        Log.e("db", "Error while downloading database", e);
                    }
                }
            }

            @Override
            public boolean isSuccessful(File file)
            {
                // A download also counts as failed when the file cannot be opened as a database.
                return super.isSuccessful(file) && ScanSender.isDatabaseAccessible(file);
            }
        };

        // execute the download
        executeUpload(task);
    }

    public final void startDownload(boolean fullDownload)
    {
        // Each call creates a new download and replaces downloadTask; the listener updates the
        // shared progress dialog and clears the field when the download ends.
        downloadTask = new DatabaseDownloadTask();

        downloadTask.configure(service, this);

        downloadTask.addListener(new DatabaseDownloadTask.SyncDownListener()
        {
            public TextView messageView;
            public ProgressBar progressBar = null;
            public TextView percentView = null;

            @Override
            public void onError(Exception e)
            {
                // onError doubles as completion: a null exception means success.
                setDownloadTask(MainActivities.this, null);

                // display an error if relevant
                if (e == null) {
                    // Success shows only the positive button; an error shows retry and cancel with
                    // the error text.
                    setStatus(getString(R.string._74_sync_down_success), true, false, false);
                    refreshCurrentTab(MainActivities.this);

                    // switch to the scan tab after the download
                    if ("services".equals(getTabHost().getCurrentTabTag())) {
                        switchTab("scan");
                    }

                    return;
                }

                // display an unexpected error message
                String message = AppUtils.getErrorMessage(MainActivities.this, e);
                setStatus(getString(R.string._75_sync_down_error) + "\n\n" + message,
                        false, true, true);
            }

            @Override
            public void onProgressUpdate(long current, long total)
            {
                Dialog dialog = validationDialog;

                // The first progress update with a dialog retitles it and caches its views; later
                // updates reuse them.
                if ((dialog != null) && (progressBar == null)) {
                    // change the title
                    dialog.setTitle(R.string._25_download_database_title);

                    progressBar = (ProgressBar) validationDialog.findViewById(R.id.upload_progress);
                    messageView = (TextView) validationDialog.findViewById(R.id.upload_status);
                    percentView = (TextView) validationDialog.findViewById(R.id.upload_percent_view);
                }

                // update the progressbar if available
                if (progressBar != null) {
                    CRSyncActivity.updateProgress(progressBar, percentView, current, total, true);
                }
            }

            // manage displayed buttons
            public final void setStatus(String message, boolean showPositive, boolean showNeutral, boolean showNegative)
            {
                // Does nothing while no progress dialog exists; the message is left alone when
                // blank.
                if (validationDialog != null) {
                    // set the message
                    if (AppUtils.isNotBlank(message)) {
                        messageView = (TextView) validationDialog.findViewById(R.id.upload_status);
                        messageView.setText(message);
                    }

                    // set button visibility
                    validationDialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(showPositive ? View.VISIBLE : View.GONE);
                    validationDialog.getButton(Dialog.BUTTON_NEUTRAL).setVisibility(showNeutral ? View.VISIBLE : View.GONE);
                    validationDialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(showNegative ? View.VISIBLE : View.GONE);
                }
            }
        });

        // start the download
        downloadTask.start(fullDownload);
    }

    /**
     * Static dialogs other screens can request; returns null for any other id, and for the
     * upload-failed id while emergency uploads are pending.
     */
    public static Dialog createDialog(final Activity activity, int dialogId)
    {
        if (dialogId == R.string.upload_failed_message) {
            // abort if exiting from emode is recommended
            if (EmodeManager.hasPendingUploads()) {
                EmodeManager.showExitDialog(activity);
                return null;
            }

            // otherwise, prompt normally
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Uses the static instance, so the upload runs on the live main screen,
                    // without a completion callback and outside emergency mode.
                    instance.uploadScansWithoutCallback(activity, false);
                }
            };

            return new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setIcon(R.drawable.ace_attention)
                    .setTitle(R.string._81_failed_to_send_title)
                    .setPositiveButton(R.string._71_upload, listener)
                    .setNegativeButton(R.string._07_cancel_button, null)
                    .setMessage(dialogId)
                    .create();
        }
        // alerts, etc
        else if (dialogId == R.string._77_send_error_k1400) {
            return new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setIcon(R.drawable.ace_attention)
                    .setTitle(R.string._81_failed_to_send_title)
                    .setMessage(dialogId)
                    .setPositiveButton(R.string._69_yes_button, null)
                    .create();
        } else if (dialogId == R.string.sync_down_failed_message) {
            return new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setIcon(R.drawable.ace_sad)
                    .setTitle(R.string._76_sync_down_title)
                    .setMessage(dialogId)
                    .setPositiveButton(R.string._69_yes_button, null)
                    .create();
        } else if (dialogId == StringIds.onlineScanEnabled || dialogId == StringIds.onlineScanDisabled
                || dialogId == StringIds.onlineScanPendingUpload) {
            // the notices of the settings tab's online scanning toggle
            return new AlertDialog.Builder(activity)
                    .setMessage(dialogId)
                    .setPositiveButton(R.string._69_yes_button, null)
                    .create();
        }

        return null;
    }

    public final Dialog createOfflineDialog()
    {
        // Retry finishes the screen with the refresh_services result; the negative button sets the
        // intent's isOffline extra to false, without changing offlineMode.
        final Dialog.OnClickListener listener = new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    finishSuccessfully();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) { // continue without going online
                    getIntent().putExtra("isOffline", false);
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string._79_you_are_offline_title)
                .setMessage(R.string._78_you_are_offline_message)
                .setPositiveButton(R.string._14_retry_button, listener)
                .setNegativeButton(R.string._02_no_button, listener);

        return builder.create();
    }

    @Override
    public Dialog onCreateDialog(int dialogId)
    {
        // Resolution order: offline and login dialogs, then the service, database, upload-prompt,
        // edit-service and progress dialogs, then the tab in front, then super, with an empty
        // Dialog as the final fallback.
        final MainActivities instance = this;

        if (dialogId == R.string._78_you_are_offline_message) {
            return createOfflineDialog();
        }

        // show the login message
        else if (dialogId == R.id.login_message_dialog) {
            return createLoginMessageDialog();
        }

        // shared handler for the service and database dialogs
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            // Positive starts a sync using the remote full-download setting; negative returns to
            // services.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                startSyncThread(RemoteConfig.isFullDownloadRequired());
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                switchTab("services");
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                // open the scan tab once without the download prompt
                service.enabledFlag = false;
                // With enabledFlag false, prepareScanDatabase returns true for a status-2 database
                // without auto-sync down instead of prompting, so the scan tab opens; the flag is
                // restored right after.
                switchTab("scan");
                service.enabledFlag = true;
            }
        };

        if (dialogId == R.string._34_service_null_error) {
            if (ServicesActivity.hasAutoOpenService()) {
                // No dialog is created while a service will open automatically.
                return null;
            }

            return new AlertDialog.Builder(instance)
                    .setCancelable(false)
                    .setMessage(R.string._34_service_null_error)
                    .setNegativeButton(R.string._69_yes_button, listener)
                    .create();
        } else if (dialogId == R.string._49_database_not_found_message) {
            return new AlertDialog.Builder(instance)
                    .setCancelable(false)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string._47_database_empty_title)
                    .setMessage(R.string._49_database_not_found_message)
                    .setPositiveButton(R.string.download_button, listener)
                    .setNegativeButton(R.string._07_cancel_button, listener)
                    .create();
        } else if (dialogId == R.string._48_download_message) {
            return new AlertDialog.Builder(instance)
                    .setCancelable(false)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.download_database_dialog_title)
                    .setMessage(R.string._48_download_message)
                    .setPositiveButton(R.string.download_button, listener)
                    .setNeutralButton(R.string._07_cancel_button, listener)
                    .create();
        }
        // prompt the user to upload the scans before downloading a new database
        else if (dialogId == R.string._01_are_you_sure_title) {
            if (!EmodeManager.hasPendingUploads()) {
                DialogInterface.OnClickListener uploadListener = (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Upload first; when the upload calls back, the progress dialog is
                        // dismissed and a sync starts.
                        uploadScans(instance, () -> {
                            try {
                                if ((validationDialog != null) && validationDialog.isShowing()) {
                                    dismissDialog(R.layout.upload_progress_dialog);
                                }

                                startSyncThread(RemoteConfig.isFullDownloadRequired());
                            } catch (Exception e) {
                                Log.e("db", "Trouble starting download after a run", e);
                            }
                        }, false);
                    }
                };

                return new AlertDialog.Builder(instance)
                        .setCancelable(true)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setMessage(dialogId)
                        .setTitle(R.string._71_upload)
                        .setPositiveButton(R.string._72_upload, uploadListener)
                        .setNegativeButton(R.string._07_cancel_button, uploadListener)
                        .create();
            }

            // Pending emergency uploads replace the prompt with the exit dialog, and no dialog is
            // created.
            EmodeManager.showExitDialog(instance);
            return null;
        }
        // create the edit service dialog
        else if (dialogId == R.id.edit_service_dialog) {
            return ServicesActivity.createServiceDialog(this, null, R.string._53_modify_service_menu, R.drawable.ace_smile, false);
        } else if (dialogId == R.layout.upload_progress_dialog) {
            // Stored so the upload, download and retry code can reach the dialog.
            validationDialog = createValidationDialog();
            return validationDialog;
        }

        // let the current activity create the dialog
        Dialog result = null;
        Activity current = getLocalActivityManager().getCurrentActivity();
        if (current instanceof ScanActivity) {
            result = ((ScanActivity) current).onCreateDialog(dialogId);
        } else if (current instanceof ManualActivity) {
            result = ((ManualActivity) current).onCreateDialog(dialogId);
        } else if (current instanceof OptionsActivity) {
            result = ((OptionsActivity) current).onCreateDialog(dialogId);
        } else if (current instanceof ServicesActivity) {
            result = ((ServicesActivity) current).onCreateDialog(dialogId);
        }

        if (result != null) {
            return result;
        }

        // last ditch return when all else fails
        result = super.onCreateDialog(dialogId);

        if (result != null) {
            return result;
        }

        return new Dialog(this);
    }

    public final Dialog createLoginMessageDialog()
    {
        final Dialog.OnClickListener listener = new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // reset intent
                getIntent().putExtra("loginMessage", (String) null);
            }
        };

        // display the login message
        String loginMessage = "" + getIntent().getStringExtra("loginMessage");

        // The text built here is replaced in onPrepareDialog by the session message when services
        // are loaded; a missing extra gives the text null.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string._51_login_message_title)
                .setMessage(CustomWebView.toSpanned(loginMessage))
                .setPositiveButton(R.string._69_yes_button, listener);

        return builder.create();
    }

    @Override
    public void onPrepareDialog(int id, final Dialog dialog)
    {
        Activity current = getLocalActivityManager().getCurrentActivity();

        // setup the login message dialog
        if (id == R.id.login_message_dialog) {
            // setup the login message
            TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
            // Shows the session's message rather than the intent extra and makes its links
            // clickable.
            UserServices services = TorvoVia.session.currentServices;

            if (services != null) {
                messageView.setText(CustomWebView.toSpanned(services.message));
            }

            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // setup the validation dialog
        else if (id == R.layout.upload_progress_dialog) {
            // Each showing resets the dialog to an indeterminate bar with only the negative
            // button, and the in-progress title and status text.
            validationDialog = (AlertDialog) dialog;

            // default to a "busy" progressbar
            ProgressBar progressBar = (ProgressBar) validationDialog.findViewById(R.id.upload_progress);

            progressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);

            // hide the positive button by default
            View button = validationDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setVisibility(View.GONE);
            }

            // hide the retry button by default
            button = validationDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (button != null) {
                button.setVisibility(View.GONE);
            }

            // default to showing the negative button
            button = validationDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }

            // set the initial dialog text
            ((TextView) validationDialog.findViewById(R.id.upload_status)).setText(R.string._17_upload_in_progress);
            ((TextView) validationDialog.findViewById(R.id.upload_percent_view)).setText("");

            dialog.setTitle(R.string._17_upload_in_progress);
        }
        // setup the edit service dialog
        else if (id == R.id.edit_service_dialog) {
            if ((dialog != null) && (dialog.findViewById(R.id.serviceName) != null)) {
                ServicesActivity.fillDescriptionDialog(dialog, service);
            } else {
                // If the dialog lacks the service fields it is shown again later through
                // showDialogDelayed.
                TorvoVia.showDialogDelayed(this, id);
            }
        }
        else if ((id == R.string._34_service_null_error) || (id == R.string._49_database_not_found_message) || (id == R.string._48_download_message)) {
            // show the dialog later while a service opens automatically
            if ((id == R.string._34_service_null_error) && ServicesActivity.hasAutoOpenService()) {
                // With a service opening automatically, the null-service dialog is scheduled again
                // for later.
                TorvoVia.showDialogDelayed(this, R.string._34_service_null_error);
            }

            super.onPrepareDialog(id, dialog);
        }
        // pass the dialog on to the current activity
        else {
            if (current instanceof ScanActivity) {
                ((ScanActivity) current).onPrepareDialog(id, dialog);
            } else if (current instanceof ManualActivity) {
                ((ManualActivity) current).onPrepareDialog(id, dialog);
            } else if (current instanceof ServicesActivity) {
                ((ServicesActivity) current).onPrepareDialog(id, dialog);
            } else if (current instanceof OptionsActivity) {
                ((OptionsActivity) current).onPrepareDialog(id, dialog);
            }
        }

        super.onPrepareDialog(id, dialog);
    }

    public boolean isSessionInvalid()
    {
        // Any missing session part counts as invalid, and onCreate then finishes the screen.
        return (TorvoVia.session.sessionParams == null) || (TorvoVia.session.prefs == null) || (TorvoVia.session.currentServices == null);
    }

    /**
     * Gets the lookup database ready before the scan tab starts; false sends onScanTabSelected
     * back to services. Status 0 prompts a download; auto-sync down or any status but 2 opens it;
     * status 2 opens it and then offers a download unless enabledFlag is false. Example: status 2
     * with enabledFlag true opens the database yet returns false.
     */
    public boolean prepareScanDatabase(Context context)
    {
        // alert the user if no service is selected
        if (service == null) {
            showDialog(R.string._34_service_null_error);
            return false;
        }

        // only open the database if it is used for lookups and searches
        if (!service.isOnDeviceDatabaseType()) {
            // Services without an on-device database need no lookup database, so any open one is
            // closed and true returned.
            if (secondaryDatabase != null) {
                secondaryDatabase.close();
            }

            secondaryDatabase = null;
            return true;
        }

        // check the status of the loaded db
        int status = service.getDbStatus(this);

        // open the database if ready
        try {
            // prompt if the database is empty
            if (status == 0) {
                showDialog(R.string._49_database_not_found_message);
                return false;
            }
            // open the database if we have the auto-sync feature turned on
            else if (service.hasAutoSyncDown()) {
                // The file name comes from context here and from this in the status branch below.
                secondaryDatabase = TorvoVia.openLoginDatabase(this, service.getDbFileName(context), R.string.sql_step_2_create_scan_history_table, secondaryDatabase);
                return true;
            }
            // open the database otherwise
            // NOTE: when called from other threads, we get the correct
            // context via "this", instead of the static instance
            else if (status != 2) {
                secondaryDatabase = TorvoVia.openLoginDatabase(this, service.getDbFileName(this), R.string.sql_step_2_create_scan_history_table, secondaryDatabase);
                return true;
            }

            secondaryDatabase = TorvoVia.openLoginDatabase(this, service.getDbFileName(context), R.string.sql_step_2_create_scan_history_table, secondaryDatabase);

            if (!service.enabledFlag) {
                return true;
            }

            // offer a download of the database
            showDialog(R.string._48_download_message);
            return false;
        } catch (Exception e) {
            // notify user so they can hit the "Download Database" button
            ToastUtils.showToast(context, "Database Failure! Try downloading it again.", Toast.LENGTH_LONG);

            return false;
        }
    }

    public final View createTabIndicator(int label, int icon)
    {
        // Inflated without a parent for use as the tab's indicator. Icon 0, which the services tab
        // passes, leaves the image empty, and any icon takes the bg_tab_icon tint.
        View tab = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);

        ImageView imageView = (ImageView) tab.findViewById(R.id.tab_widget_icon);
        TextView textView = (TextView) tab.findViewById(R.id.tab_widget_label);

        // tint the icon with the tab icon colors
        imageView.setImageResource(icon);
        ImageViewCompat.setImageTintList(imageView, getResources().getColorStateList(R.color.bg_tab_icon));
        textView.setText(label);

        return tab;
    }

    public void refreshServicesTab()
    {
        // force the services activity to update itself
        switchTab("services");

        // After switching, the services screen in front reloads its list.
        Activity activity = getLocalActivityManager().getCurrentActivity();
        if (activity instanceof ServicesActivity) {
            ((ServicesActivity) activity).onUpdateServices(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Activity current = getLocalActivityManager().getCurrentActivity();

        // hand off the lookup menu
        if ((current != null) && (current != this) && (current instanceof LookupActivity)) {
            // The lookup tab builds its own menu; every other tab gets the main and common menus.
            return current.onCreateOptionsMenu(menu);
        }
        // or use the default menu
        else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main_menu, menu);
            inflater.inflate(R.menu.common_menu, menu);

            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Activity current = getLocalActivityManager().getCurrentActivity();

        // hand off certain tabs
        if (current instanceof LookupActivity) {
            return current.onPrepareOptionsMenu(menu);
        }
        // or hand off the scans list
        else if (current instanceof SearchScansActivity) {
            return current.onPrepareOptionsMenu(menu);
        } else if (isMenuDisabled()) {
            // Returning false keeps the menu hidden while menus are disabled.
            return false;
        }
        // or update some default menu items
        else {
            // show the existing rotation state
            MenuItem item = menu.findItem(R.id.lock_rotation);

            if (item != null) {
                // The rotation item's title follows the current lock state.
                item.setTitle(TorvoVia.isRotationLocked() ? R.string._41_turn_on_button : R.string._40_turn_off_button);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onSearchRequested()
    {
        Activity current = getLocalActivityManager().getCurrentActivity();

        // only the scan, history and lookup tabs support searching
        if ((current == null) || !((current instanceof ScanActivity) || (current instanceof SearchScansActivity) || (current instanceof LookupActivity))) {
            // Other tabs refuse search; for these, startSearch opens the search box with an empty
            // query and the result returns through onNewIntent.
            return false;
        }

        // receive the onNewIntent method in the current activity
        super.startSearch("", true, null, false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handle default menus
        if (TorvoVia.handleMenuItem(this, item)) {
            // Shared menu items are handled first; the lookup and history tabs then get the rest,
            // so refresh_services is only checked here on other tabs.
            return true;
        }

        // or handle Lookup page
        else if (isTabCurrent("lookup")) {
            Activity current = getLocalActivityManager().getCurrentActivity();

            return current.onOptionsItemSelected(item);
        }

        // or handle the history page
        else if (isTabCurrent("history")) {
            Activity current = getLocalActivityManager().getCurrentActivity();

            return current.onOptionsItemSelected(item);
        }

        else if (item.getItemId() == R.id.refresh_services) {
            refreshServicesTab();
            return true;
        }

        // invoke the super method
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs for each tab selection. A disabled tab rebuilds the tabs around services; without a
     * service any other tab returns to services with the null-service dialog and skips the
     * location step; the scan tab prepares its database and scanner. Location updates pause on
     * settings and services and resume elsewhere.
     */
    @Override
    public void onTabChanged(String tabName)
    {
        // remember the tab
        lastTabTag = tabName;

        // handle the "keep screen on" preference
        applyKeepScreenOn(this);

        // go back to services if the requested tab is disabled
        if (!isTabEnabled(tabName)) {
            setupTabs("services");
            return;
        }

        showTab(tabName);

        // don't allow going into the other tabs without a valid service
        if (!"services".equalsIgnoreCase(tabName) && (service == null)) {
            switchTab("services");
            showDialog(R.string._34_service_null_error);
            return;
        }

        else if ("scan".equalsIgnoreCase(tabName)) {
            onScanTabSelected();
        } else {
            setMenuDisabled(false);
            TorvoVia.setupTitleBar(this);

            if ("settings".equalsIgnoreCase(tabName)) {
                // On settings any running upload is reattached to the progress dialog and the
                // settings views are refreshed.
                showUploadProgress();
                refreshActivityContent();
            }
        }

        // pause GPS location updates on the settings and services tabs
        if ("settings".equalsIgnoreCase(tabName) || "services".equalsIgnoreCase(tabName)) {
            pauseLocationUpdates();
        } else {
            resumeLocationUpdates();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // let the current activity handle the request
        Activity current = getLocalActivityManager().getCurrentActivity();

        // Results go only to a scan or options tab in front; others drop them, and super is not
        // called.
        if (current instanceof ScanActivity) {
            ((ScanActivity) current).onActivityResult(requestCode, resultCode, data);
        }
        else if (current instanceof OptionsActivity) {
            ((OptionsActivity) current).onActivityResult(requestCode, resultCode, data);
        }
    }

    public final void onScanTabSelected()
    {
        // only initialize the scanner if the database is ready,
        // otherwise go back to the services tab
        if (prepareScanDatabase(this)) {
            // The scanner starts only after prepareScanDatabase succeeds, and the static instance
            // is set to this screen first.
            Activity current = getLocalActivityManager().getCurrentActivity();

            if (current != null && current instanceof ScanActivity) {
                ScanActivity scans = ((ScanActivity) current);
                MainActivities.instance = this;
                scans.initializeScanner();
            }
        } else {
            switchTab("services");
        }
    }

    /**
     * Sends one batch per call on a new background thread; synchronized covers only creating the
     * ScanSender and starting that thread. totalPages is passed to getScanBatch as its size
     * argument. The controller hears onStart, then onSuccess or onError, then onFinished, and
     * BatchUploadHandler.onSuccess calls back here for the next batch.
     */
    public final synchronized void sendScanBatches(final Context context, final int totalPages, final boolean emergencyMode, final ProgressDialogHelper progressDialog, final BatchUploadListener controller)
    {
        ScanSender syncHelper = new ScanSender(service);
        new Thread(() -> {
            // load the next batch of scans
            Scan[] scans = syncHelper.getScanBatch(context, service, totalPages, emergencyMode, progressDialog.getCallback());

            // finish if there is no service, webhook or batch to upload
            if ((service == null) || (service.uploadScansWebhook == null) || (scans == null) || (scans.length < 1)) {
                // An empty batch ends the run, and orphaned local files are cleaned up for
                // services that keep them.
                controller.onFinished();

                // run the orphan file cleanup if needed
                if ((service != null) && service.hasLocalScans()) {
                    CollectFileListMap.cleanOrphans(true);
                }

                return;
            }

            // A closed progress dialog ends the run before anything is sent.
            if (!progressDialog.isActive()) {
                controller.onFinished();
                return;
            }

            controller.onStart();
            JSONObject json = buildScansJson(scans);
            if (json != null) {
                RequestParams.WriteParams params = new RequestParams.WriteParams(json);

                service.uploadScansWebhook.submit(params, webhookResponse -> {
                    // The dialog may have closed while the request ran; the reply is then dropped
                    // and the run ends.
                    if (!progressDialog.isActive()) {
                        controller.onFinished();
                        return;
                    }

                    String responseBody = (webhookResponse == null) ? null : webhookResponse.getBody();
                    String errorMessage = ResponseParser.errorMessage;

                    if (!AppUtils.isNotBlank(responseBody)) {
                        controller.onError(null, context.getString(R.string._66_null_response));
                    } else {
                        try {
                            JSONObject json1 = new JSONObject(responseBody);
                            int responseCode = webhookResponse.getStatusCode();
                            // Any status from 200 to 399 counts as ok, but scansAccepted must also
                            // be set. Example: 302 with scansAccepted true succeeds; 200 with it
                            // false reports an error.
                            boolean isOk = (responseCode >= 200 && responseCode < 400);
                            String msg = json1.optString("message");
                            boolean scansAccepted = ServiceConfig.parseFlag(json1.optString("scansAccepted"));

                            if (isOk && scansAccepted) {
                                for (Scan scan : scans) {
                                    // abort the upload on the first failed scan
                                    if (!syncHelper.deleteScan(scan, context, service, emergencyMode)) {
                                        String message = AppUtils.isNotBlank(msg) ? msg + "\n" + context.getString(R.string._19_scan_delete_error) : context.getString(R.string._19_scan_delete_error);
                                        // A failed delete marks the run for a recount and returns
                                        // before onFinished, leaving the next step to the retry
                                        // button.
                                        uploadAllScans = true;
                                        controller.onError(null, message);
                                        return;
                                    }
                                }

                                // onSuccess moves on to the next batch; onFinished still runs
                                // below for every reply handled here.
                                controller.onSuccess(controller, msg);
                            } else {
                                // The error text prefers the reply's message, then the raw body
                                // when the service allows it, then ResponseParser.errorMessage.
                                String message = AppUtils.isNotBlank(msg) ? msg : (service.useRawResponseOnError ? responseBody : errorMessage);
                                controller.onError(null, message);
                            }
                        } catch (Exception e) {
                            // A body that is not valid JSON reaches onError with the exception,
                            // which BatchUploadHandler logs.
                            controller.onError(e, context.getString(R.string._66_null_response));
                        }
                    }

                    controller.onFinished();
                });
            }
        }).start();
    }

    /**
     * Builds an object with a scans array and a context object, each scan and the service context
     * built with the webhook's sensitive-variables choice. A JSONException is logged as
     * exception_json and gives null.
     */
    public final JSONObject buildScansJson(Scan[] scans)
    {
        JSONObject json;

        try {
            // The webhook's sensitive-variables flag selects what the scan and context JSON carry,
            // as in SyncUpController.buildBatchJson.
            boolean useList = service.uploadScansWebhook.isSensitiveVarsAllowed();

            JSONArray jscans = new JSONArray();
            for (Scan scan : scans) {
                JSONObject add = scan.buildUploadJson(useList);

                jscans.put(add);
            }

            json = new JSONObject();
            json.put("scans", jscans);

            JSONObject jcontext = service.buildRequestJson(useList);
            json.put("context", jcontext);

            return json;
        } catch (JSONException e) {
            LinkedHashMap params = new LinkedHashMap();
            params.put("webhook_type", "SyncUp");
            params.put("webhook_screen", MainActivities.class.getSimpleName());

            TorvoVia.logEventWithMap("exception_json", params);
        }

        return null;
    }

    /**
     * Sizes the progress dialog and returns rows per request, not the page count. Example: 250
     * rows at 100 per request gives ceil(2.5) = 3 pages as the maximum and returns 100; 40 rows
     * gives a request size of 40 and one page. With no rows 0/0 is NaN, which casts to 0, so the
     * maximum is 0.
     */
    public final int setupPages(SQLiteDatabase database, ProgressDialogHelper progressDialog, int rowsPerPage)
    {
        long totalRows = countScansInDatabase(database);
        rowsPerPage = (int) Math.min(totalRows, rowsPerPage);

        int totalPages = (int) Math.ceil((float) totalRows / rowsPerPage);
        progressDialog.setMax(totalPages);
        // A resultIndex of -1 sends every BatchUploadHandler.onError down its retry branch, and
        // the dialog starts with only the negative button.
        progressDialog.setResultIndex(-1);
        progressDialog.setPositiveVisible(false);
        progressDialog.setNeutralVisible(false);
        progressDialog.setNegativeVisible(true);
        progressDialog.setProgress(0);

        return rowsPerPage;
    }

    /**
     * Callbacks of one webhook batch from sendScanBatches. onStart comes before the request; each
     * handled reply gives onSuccess or onError and then onFinished, except a failed scan delete,
     * which gives onError alone; an empty batch or closed dialog gives onFinished alone.
     */
    public interface BatchUploadListener
    {
        void onSuccess(BatchUploadListener controller, String message);

        void onFinished();

        void onError(Exception ex, String message);

        void onStart();
    }

    /**
     * Thrown by the transfer's prepare step when validation finds bad rows; onComplete shows its
     * message in place of a server reply and keeps the scans.
     */
    public static class DatabaseValidationException extends Exception
    {
        public DatabaseValidationException(String message)
        {
            super(message);
        }
    }

}
