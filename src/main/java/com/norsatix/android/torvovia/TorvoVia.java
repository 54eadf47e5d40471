package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The launcher: the sign-in form, and the static session hub that every other screen reads.
 * <p>
 * A sign-in posts the form to the services URL through LoginTask, parses the answer into
 * UserServices, saves it (encrypted with the password, for offline sign-in) and opens
 * MainActivities for result. MainActivities ends with 101 (log out, remember me kept), 102 (log
 * out, remember me cleared) or R.id.refresh_services (sign in again with the same account).
 */
public class TorvoVia extends BaseActivity {

    /** Result codes of MainActivities.showLogoutDialog. */
    public static final int RESULT_LOGOUT_REMEMBER = 101;
    public static final int RESULT_LOGOUT_FORGET = 102;

    public static final int REQUEST_MAIN = 1;

    /** Preference keys of the sign-in; per-user keys append a hash of the user name. */
    public static final String PREF_REMEMBER_ME = "remember_me";
    public static final String PREF_USERNAME = "remembered_username";
    public static final String PREF_PASSWORD = "remembered_password";
    public static final String PREF_SERVICES_XML = "services_xml_";
    public static final String PREF_LOGIN_TIME = "login_time_";
    public static final String PREF_CACHE = "cached_value_";
    public static final String PREF_ROTATION_LOCKED = "rotation_locked";
    public static final String PREF_UDID = "generated_udid";

    /** Expected form of the scans table; DbMigrations rebuilds an older one to match it. */
    public static final String SCANS_TABLE_SQL = "CREATE TABLE scanData ('tid' TEXT, 'ScanStatus' INTEGER, "
            + "'ResultText' TEXT, 'timestamp' TEXT, 'answers' TEXT, 'properties' TEXT)";

    /** Delay before showDialogDelayed shows the dialog again. */
    public static final long DIALOG_DELAY_MS = 500L;

    /** The one session of the process; null until initSession runs. */
    public static SessionState session;

    /** The user name of the last sign-in; the SSO user name resolves from it. */
    public static String lastUsername;

    public static boolean rotationLocked;

    public EditText usernameInput;
    public EditText passwordInput;
    public CheckBox rememberCheckBox;
    public ProgressDialog signInDialog;
    public LoginTask signInTask;
    /** True after a session was opened offline, so a refresh result reopens it offline too. */
    public boolean offlineSession;

    /**
     * Everything that a signed-in session holds: the services (current and the refreshed ones
     * waiting to replace them), the preferences, the parameters sent with every request and the
     * device details.
     */
    public static class SessionState {
        public UserServices currentServices;
        public UserServices pendingServices;
        /** The services whose brand files (logo, sounds) are loaded. */
        public UserServices brand;
        public SharedPreferences prefs;
        public SharedPreferences.Editor prefsEditor;
        public LinkedHashMap<String, String> sessionParams = new LinkedHashMap<>();
        public Map<String, String> deviceInfo = new LinkedHashMap<>();
        /** The screen in front; RedirectActivity and the re-login after an invalid token use it. */
        public Activity activity;
        /** The application context, valid for the life of the process. */
        public Context context;

        public SessionState(Context ctx) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefsEditor = prefs.edit();
        }

        /**
         * True once the preferences can be read and written.
         */
        public static boolean isReady() {
            return session != null && session.prefs != null && session.prefsEditor != null;
        }

        /**
         * Records the activity as the one in front. Without signed-in services (the process was
         * restarted and the static session lost) the app restarts at the sign-in screen instead:
         * the activity is finished and true tells the caller to stop.
         */
        public static boolean attachActivity(Activity activity) {
            if (session == null || session.currentServices == null || session.sessionParams == null) {
                if (activity != null) {
                    Intent intent = new Intent(activity, TorvoVia.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                }
                return true;
            }
            session.activity = activity;
            return false;
        }
    }

    /**
     * A dialog with a content layout, a title with an icon and a background.
     */
    public static class StyledDialog extends Dialog {
        /** Set by the page dialogs of CustomWebView. */
        public boolean exitPending;

        public StyledDialog(Context context, int theme) {
            super(context, theme);
        }
    }

    /**
     * Fills and answers the menu of a dialog title (setupDialogTitle).
     */
    public interface MenuPreparer {
        boolean onMenuItemClick(MenuItem item);

        boolean prepareMenu(Menu menu);
    }

    // ---------------------------------------------------------------- analytics

    /**
     * Logs an analytics event; values are sent as text. Without Firebase (no Play services, or
     * not initialised) only the local log gets it.
     */
    public static void logEventWithMap(String name, Map<String, ?> params) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                values.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
        logEvent(name, AppUtils.toBundle(values));
    }

    public static void logEvent(String name, Bundle params) {
        Log.d("readr", "event " + name);
        try {
            FirebaseAnalytics analytics = TorvoViaApp.getAnalytics();
            if (analytics != null) {
                analytics.logEvent(name, params);
            }
        } catch (Exception e) {
            Log.w("readr", "Analytics event not logged: " + name, e);
        }
    }

    /**
     * Records a caught exception with Crashlytics, tagged with the event name, and logs the event.
     */
    public static void logException(String name, Throwable error) {
        Log.w("readr", name, error);
        try {
            // Crashlytics exists only once FirebaseApp is initialised (as RemoteConfig checks).
            Context context = AppContextHolder.getContext();
            if (context != null && !FirebaseApp.getApps(context).isEmpty()) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log(name);
                if (error != null) {
                    crashlytics.recordException(error);
                }
            }
        } catch (Exception e) {
            Log.w("readr", "Crashlytics not available", e);
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("error", error == null ? null : String.valueOf(error.getMessage()));
        logEventWithMap(name, params);
    }

    // ---------------------------------------------------------------- session

    /**
     * Creates the session (preferences, device details) if there is none yet.
     */
    public static void initSession(Context context) {
        if (session == null) {
            session = new SessionState(context);
            rotationLocked = session.prefs.getBoolean(PREF_ROTATION_LOCKED, false);
        } else if (session.prefs == null || session.prefsEditor == null) {
            session.prefs = PreferenceManager.getDefaultSharedPreferences(session.context);
            session.prefsEditor = session.prefs.edit();
        }
        if (session.deviceInfo.isEmpty()) {
            session.deviceInfo.put("app_id", session.context.getPackageName());
            session.deviceInfo.put("os", "android-" + Build.VERSION.RELEASE);
            session.deviceInfo.put("make", Build.MANUFACTURER);
            session.deviceInfo.put("model", Build.MODEL);
        }
        // The integrity check runs in the background; its "1"/"0" shows up on a later call.
        String compromised = AppUtils.getCachedResult(session.context);
        if (compromised != null) {
            session.deviceInfo.put("is_compromised", compromised);
        }
    }

    /**
     * Adds the device and app fields that every request carries to the session parameters.
     */
    public static void populateSessionParams(Context context) {
        initSession(context);
        session.sessionParams.put("os", session.deviceInfo.get("os"));
        session.sessionParams.put("appversion", getAppVersion(context));
        session.sessionParams.put("app_id", session.deviceInfo.get("app_id"));
        session.sessionParams.put("make", session.deviceInfo.get("make"));
        session.sessionParams.put("model", session.deviceInfo.get("model"));
    }

    /**
     * A copy of the session parameters (empty without a session), for logging or one request.
     */
    public static LinkedHashMap<String, String> getSessionParams() {
        if (session == null || session.sessionParams == null) {
            return new LinkedHashMap<>();
        }
        return new LinkedHashMap<>(session.sessionParams);
    }

    /**
     * The session's preferences; before a session exists (a context being attached) the same
     * default preferences are read directly.
     */
    public static SharedPreferences getPrefs(Context context) {
        if (session != null && session.prefs != null) {
            return session.prefs;
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The key part of the per-user preferences: user names differ only in case on the server.
     */
    public static String userKey(String username) {
        return CryptoUtils.md5Hex(username == null ? "" : username.trim().toLowerCase(Locale.US));
    }

    /**
     * Stores the services XML of a sign-in, encrypted with the user's password so that only the
     * same credentials open it offline, and the sign-in time when the server accepted it. The
     * services with their brand files become the session's brand. False when nothing could be
     * written.
     */
    public static boolean saveSession(Context context, UserServices services) {
        if (services == null || services.xml == null) {
            return false;
        }
        try {
            initSession(context);
            SharedPreferences prefs = session.prefs;
            String key = userKey(services.username);
            String password = services.password == null ? "" : services.password;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_SERVICES_XML + key, CryptoUtils.encryptWithPassword(services.xml, password));
            if (services.isStatusOk()) {
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                editor.putString(PREF_LOGIN_TIME + key, now);
            }
            session.brand = services;
            return editor.commit();
        } catch (Exception e) {
            logException("exception_save_session", e);
            return false;
        }
    }

    /**
     * The services XML saved for these credentials, or the emergency-mode XML; null when neither
     * opens with them.
     */
    public static String offlineLogin(Context context, String username, String password) {
        String stored = getPrefs(context).getString(PREF_SERVICES_XML + userKey(username), null);
        if (stored != null) {
            try {
                String xml = CryptoUtils.decryptWithPassword(stored, password == null ? "" : password);
                if (isXmlPayload(xml)) {
                    return xml;
                }
            } catch (Exception e) {
                // A wrong password fails to decrypt.
                Log.d("readr", "No saved services for these credentials");
            }
        }
        return EmodeManager.readEmodeXml(context, username, password);
    }

    /**
     * The time ("yyyy-MM-dd HH:mm:ss", device time zone) of the user's last accepted sign-in or
     * services refresh; null if none was saved.
     */
    public static String getLoginTime(Context context, String username) {
        return getPrefs(context).getString(PREF_LOGIN_TIME + userKey(username), null);
    }

    public static boolean isRememberMe(Context context) {
        return getPrefs(context).getBoolean(PREF_REMEMBER_ME, false);
    }

    /**
     * True for a services document: an XML text whose root is the xml element.
     */
    public static boolean isXmlPayload(String text) {
        if (text == null) {
            return false;
        }
        String t = text.trim();
        return (t.startsWith("<?xml") || t.startsWith("<xml")) && t.endsWith("</xml>");
    }

    public static String loadCachedValue(Context context, String key) {
        return getPrefs(context).getString(PREF_CACHE + key, null);
    }

    public static void cacheValue(Context context, String key, String value) {
        getPrefs(context).edit().putString(PREF_CACHE + key, value).commit();
    }

    /**
     * Returns the user name to send at [0] and the sign-in URL at [1]. Every account signs in at
     * the configured URL, so both are returned as given.
     */
    public static String[] resolveSsoUrl(String username, String url) {
        return new String[] { username, url };
    }

    /**
     * An SSO answer comes back as torvovia://sso?... and is handled by the sign-in screen.
     */
    public static boolean isSsoUri(Uri uri) {
        return uri != null && "torvovia".equalsIgnoreCase(uri.getScheme()) && "sso".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Ends a third-party sign-in: its type and code are dropped, so the next request signs in
     * with the user name and password again. The SSO sign-in is kept.
     */
    public static void signOutGoogle() {
        if (session != null && session.sessionParams != null) {
            String type = session.sessionParams.get("signInWithType");
            if (AppUtils.isNotBlank(type) && !"sso".equalsIgnoreCase(type)) {
                session.sessionParams.remove("signInWithType");
                session.sessionParams.remove("signInWithCode");
                logEventWithMap("sign_out_" + type.toLowerCase(Locale.US), null);
            }
        }
    }

    // ---------------------------------------------------------------- device

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The device id sent with requests: ANDROID_ID, or an id generated once and kept in the
     * preferences where there is none.
     */
    public static String getUdid(Context context) {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.w("readr", "No ANDROID_ID", e);
        }
        if (AppUtils.isNotBlank(id)) {
            return id;
        }
        SharedPreferences prefs = getPrefs(context);
        id = prefs.getString(PREF_UDID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_UDID, id).commit();
        }
        return id;
    }

    /**
     * The fields that go with the udid: where it comes from.
     */
    public static LinkedHashMap getUdidParams(Context context) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        params.put("udid_type", AppUtils.isNotBlank(androidId) ? "android_id" : "generated");
        return params;
    }

    public static void addUdidParams(WebRequest request, Context context) {
        request.removeParam("udid");
        request.addParam("udid", getUdid(context));
        for (Map.Entry<String, String> e : ((LinkedHashMap<String, String>) getUdidParams(context)).entrySet()) {
            request.removeParam(e.getKey());
            request.addParam(e.getKey(), e.getValue());
        }
    }

    // ---------------------------------------------------------------- databases

    /**
     * Opens a database of the app (or returns the given one while it is open on that file; the
     * handle of another file, such as the last service's, is closed). For the scans table
     * (tableName) the table is created, or an older form of it is migrated; other databases are
     * created empty and filled by their download.
     */
    public static SQLiteDatabase openLoginDatabase(Context context, String dbName, int tableName, SQLiteDatabase database) {
        if (database != null && database.isOpen()) {
            if (context.getDatabasePath(dbName).getPath().equals(database.getPath())) {
                return database;
            }
            database.close();
        }
        SQLiteDatabase db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        String table = context.getString(tableName);
        if (DbMigrations.isScanDataTable(table)) {
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { table });
            boolean exists;
            try {
                exists = c.moveToFirst();
            } finally {
                c.close();
            }
            if (!exists) {
                db.execSQL(SCANS_TABLE_SQL);
            } else {
                db = DbMigrations.migrateSharedColumns(context, dbName, table, db, SCANS_TABLE_SQL);
            }
        }
        return db;
    }

    // ---------------------------------------------------------------- title bars, dialogs, menus

    /**
     * Fills the custom title bar (titleText): the selected service in the main screen, else the
     * app name.
     */
    public static void setupTitleBar(Activity activity) {
        if (activity == null) {
            return;
        }
        TextView title = (TextView) activity.findViewById(R.id.titleText);
        if (title == null) {
            return;
        }
        MainActivities main = MainActivities.instance;
        if (activity instanceof MainActivities && main != null && main.service != null) {
            title.setText(main.service.serviceName);
        } else {
            title.setText(R.string.app_name);
        }
    }

    /**
     * Sets the content layout under the app's custom title bar showing the title string (or the
     * given text instead when not null). Called from onCreate after super.onCreate.
     */
    public static void setCustomTitle(Activity activity, int layout, int titleString, String titleText) {
        boolean custom = activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        activity.setContentView(layout);
        if (custom) {
            activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
            TextView title = (TextView) activity.findViewById(R.id.titleText);
            if (title != null) {
                title.setText(titleText != null ? titleText : activity.getString(titleString));
            }
        } else {
            activity.setTitle(titleText != null ? titleText : activity.getString(titleString));
        }
    }

    /**
     * A dialog showing the layout, with the title and icon in its title bar (none when noTitle)
     * and the background drawable; theme 0 is the default dialog theme.
     */
    public static StyledDialog createStyledDialog(Context context, int layout, String title, int background,
                                                  int icon, int theme, boolean noTitle) {
        StyledDialog dialog = new StyledDialog(context, theme);
        if (noTitle) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
        dialog.setContentView(layout);
        if (!noTitle) {
            dialog.setTitle(title);
            if (icon != 0) {
                dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon);
            }
        }
        if (background != 0 && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(background);
        }
        return dialog;
    }

    /**
     * A tap on the dialog's title (or the menu key) opens a menu of the given menu resources,
     * prepared and answered by the preparer.
     */
    public static void setupDialogTitle(final Dialog dialog, final int[] menus, final MenuPreparer preparer) {
        View anchor = dialog.findViewById(R.id.title);
        if (anchor == null) {
            anchor = dialog.findViewById(R.id.fullscreenHeader);
        }
        if (anchor == null && dialog.getWindow() != null) {
            anchor = dialog.getWindow().getDecorView();
        }
        final View menuAnchor = anchor;
        if (menuAnchor == null) {
            return;
        }
        final Runnable showMenu = () -> {
            PopupMenu popup = new PopupMenu(dialog.getContext(), menuAnchor);
            for (int menu : menus) {
                popup.getMenuInflater().inflate(menu, popup.getMenu());
            }
            preparer.prepareMenu(popup.getMenu());
            popup.setOnMenuItemClickListener(preparer::onMenuItemClick);
            popup.show();
        };
        menuAnchor.setOnClickListener(v -> showMenu.run());
        dialog.setOnKeyListener((di, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
                showMenu.run();
                return true;
            }
            return false;
        });
    }

    /**
     * Opens a web page in a dialog (CustomWebView.createPageDialog).
     */
    public static void showWebDialog(Activity activity, String title, String url, String postData,
                                     boolean fullscreen, ServiceConfig service) {
        Dialog dialog = CustomWebView.createPageDialog(activity, title, url, postData, fullscreen, service);
        dialog.setOwnerActivity(activity);
        dialog.show();
    }

    public static void applyBlackDialogStyle(Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
    }

    /**
     * Takes the managed dialog down and shows it again a little later, when the screen has
     * settled (its views are ready, or an automatic service selection has finished).
     */
    public static void showDialogDelayed(final Activity activity, final int id) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {
                activity.dismissDialog(id);
            } catch (IllegalArgumentException e) {
                // not shown (yet)
            }
            handler.postDelayed(() -> {
                if (!activity.isFinishing()) {
                    activity.showDialog(id);
                }
            }, DIALOG_DELAY_MS);
        });
    }

    /**
     * The menu items every tab shares (common_menu); false for the others.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.lock_rotation) {
            toggleRotationLock(activity);
            return true;
        }
        return false;
    }

    public static Spanned formatHtml(String value, String label) {
        String html = AppUtils.isNotBlank(label) ? "<b>" + label + "</b> " + value : value;
        return Html.fromHtml(html == null ? "" : html);
    }

    // ---------------------------------------------------------------- rotation

    public static boolean isRotationLocked() {
        return rotationLocked;
    }

    public static void toggleRotationLock(Activity activity) {
        rotationLocked = !rotationLocked;
        getPrefs(activity).edit().putBoolean(PREF_ROTATION_LOCKED, rotationLocked).commit();
        applyLockedOrientation(activity);
        if (MainActivities.instance != null && MainActivities.instance != activity) {
            applyLockedOrientation(MainActivities.instance);
        }
    }

    /**
     * Keeps the screen in its present orientation while the lock is on. A tab's screen is turned
     * through its parent.
     */
    public static void applyLockedOrientation(Activity activity) {
        Activity target = activity.getParent() != null ? activity.getParent() : activity;
        target.setRequestedOrientation(rotationLocked ? ActivityInfo.SCREEN_ORIENTATION_LOCKED
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // ---------------------------------------------------------------- about, help, contact

    public static void showAbout(Activity activity) {
        String message = activity.getString(R.string.app_name) + " " + getAppVersion(activity)
                + "\n" + activity.getString(R.string.core_about_device) + " " + getUdid(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.label_about_app)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        logEventWithMap("view_opened_about", null);
    }

    /**
     * The account's own help page when its services name one, else the app's help page.
     */
    public static void showHelp(Activity activity) {
        String url = null;
        if (session != null && session.currentServices != null) {
            url = session.currentServices.customHelpUrl;
        }
        if (!AppUtils.isNotBlank(url)) {
            url = RemoteConfig.getHelpUrl();
        }
        logEventWithMap("view_opened_help", null);
        AppUtils.openLink(activity, url);
    }

    public static void openSupportWebsite(Activity activity) {
        logEventWithMap("view_opened_contact", null);
        AppUtils.openLink(activity, RemoteConfig.getContactUrl());
    }

    // ---------------------------------------------------------------- the sign-in screen

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSession(this);
        setCustomTitle(this, R.layout.torvovia, R.string.app_name, null);
        applyLockedOrientation(this);

        usernameInput = (EditText) findViewById(R.id.signInUsername);
        passwordInput = (EditText) findViewById(R.id.signInPassword);
        rememberCheckBox = (CheckBox) findViewById(R.id.signInRemember);

        boolean remember = isRememberMe(this);
        rememberCheckBox.setChecked(remember);
        if (remember) {
            usernameInput.setText(session.prefs.getString(PREF_USERNAME, ""));
        }

        if (savedInstanceState == null && session.currentServices != null) {
            // A restart of the app (a new task at the sign-in screen) ends the open session.
            endSession();
        }

        Uri data = getIntent() != null ? getIntent().getData() : null;
        if (isSsoUri(data)) {
            signInWithSso(data);
        } else if (savedInstanceState == null) {
            restoreSavedSession();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (isSsoUri(intent.getData())) {
            signInWithSso(intent.getData());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing of a closed session may stay in front.
        if (session != null && session.currentServices == null) {
            session.activity = null;
        }
    }

    @Override
    public void onDestroy() {
        dismissSignInDialog();
        super.onDestroy();
    }

    /**
     * With remember me, the last user signs in again with the saved password; without a
     * connection the saved services open offline.
     */
    public final void restoreSavedSession() {
        if (!isRememberMe(this)) {
            return;
        }
        String username = session.prefs.getString(PREF_USERNAME, null);
        String password = readRememberedPassword();
        if (AppUtils.isNotBlank(username) && password != null) {
            logEventWithMap("session_restore", null);
            signIn(username, password, true);
        }
    }

    /** onClick of the sign-in button. */
    public void onSignInClick(View view) {
        String username = AppUtils.getTrimmedText(usernameInput);
        String password = passwordInput.getText() == null ? "" : passwordInput.getText().toString();
        if (!AppUtils.isNotBlank(username) || password.isEmpty()) {
            showSignInError(getString(R.string.emptyCredentialsError));
            return;
        }
        AppUtils.hideKeyboard(this, passwordInput);
        signIn(username, password, rememberCheckBox.isChecked());
    }

    /** onClick of the forgot-password link. */
    public void onForgotPasswordClick(View view) {
        logEventWithMap("view_opened_forgot_password", null);
        AppUtils.openLink(this, RemoteConfig.getForgotPasswordUrl());
    }

    /** onClick of the learn-more link: registration, the decoder demo, the website. */
    public void onLearnMoreClick(View view) {
        startActivityForResult(new Intent(this, LearnMoreActivity.class), Ids.registerButton);
    }

    /** onClick of the help link. */
    public void onHelpClick(View view) {
        showHelp(this);
    }

    /** onClick of the contact link. */
    public void onContactClick(View view) {
        openSupportWebsite(this);
    }

    /**
     * The SSO answer carries the sign-in type and code (and the user name); the server takes them
     * in place of a password.
     */
    public final void signInWithSso(Uri data) {
        String code = data.getQueryParameter("code");
        String username = data.getQueryParameter("username");
        if (!AppUtils.isNotBlank(code)) {
            showSignInError(getString(R.string.sign_in_fail));
            return;
        }
        session.sessionParams.clear();
        session.sessionParams.put("signInWithType", "sso");
        session.sessionParams.put("signInWithCode", code);
        startSignIn(username == null ? "" : username, "", false);
    }

    public final void signIn(String username, String password, boolean remember) {
        session.sessionParams.clear();
        startSignIn(username, password, remember);
    }

    /**
     * Posts the credentials to the services URL on a worker thread (LoginTask builds the
     * request) and opens the services that come back; without an answer from the server the
     * saved services of these credentials open offline.
     */
    public final void startSignIn(final String username, final String password, final boolean remember) {
        lastUsername = username;
        final String[] resolved = resolveSsoUrl(username, getString(R.string.services_url));
        session.sessionParams.put("username", resolved[0]);
        session.sessionParams.put("password", password);
        populateSessionParams(this);

        final LoginTask task = new LoginTask(this) {
        };
        signInTask = task;
        showSignInDialog(task);
        new Thread(() -> {
            task.sendLoginRequest();
            final String response = task.request.getResponse();
            final UserServices services = task.buildServices(response);
            runOnUiThread(() -> {
                if (task.cancelled || signInTask != task || isFinishing()) {
                    return;
                }
                dismissSignInDialog();
                onSignInResponse(username, password, remember, response, services);
            });
        }).start();
    }

    public final void onSignInResponse(String username, String password, boolean remember, String response,
                                       UserServices services) {
        boolean offline = false;
        if (services == null && !isXmlPayload(response)) {
            // No answer from the server: the saved services of these credentials, if any.
            String xml = offlineLogin(this, username, password);
            if (xml != null) {
                try {
                    services = new UserServices(xml, username, password, this);
                    offline = true;
                } catch (Exception e) {
                    logException("exception_offline_login", e);
                }
            }
        }
        if (services == null) {
            endSession();
            showSignInError(getString(R.string.sign_in_fail));
            return;
        }
        if (!services.isStatusOk()) {
            endSession();
            String message = AppUtils.isNotBlank(services.message) ? services.message : getString(R.string.sign_in_fail);
            showSignInError(LanguageManager.localizeError(this, message));
            signOutGoogle();
            return;
        }
        if (!offline && !saveSession(this, services)) {
            Log.e("readr", "Failed to save services XML.");
        }
        rememberCredentials(username, password, remember);
        openSession(services, offline);
    }

    /**
     * Makes the services the session's and opens the main screen for result.
     */
    public final void openSession(UserServices services, boolean offline) {
        session.currentServices = services;
        session.pendingServices = null;
        session.brand = services;
        session.sessionParams.put("userid", services.userId);
        session.sessionParams.put("deviceid", services.deviceId);
        session.sessionParams.put("token", services.token);
        offlineSession = offline;
        logEventWithMap(offline ? "login_offline" : "login", null);
        startMain(services.message);
    }

    public final void startMain(String loginMessage) {
        Intent intent = new Intent(this, MainActivities.class);
        intent.putExtra("isOffline", offlineSession);
        if (AppUtils.isNotBlank(loginMessage)) {
            intent.putExtra("loginMessage", loginMessage);
        }
        startActivityForResult(intent, REQUEST_MAIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MAIN) {
            if (resultCode == R.id.refresh_services && session != null && session.currentServices != null) {
                // Refresh (retry online, or a restart of the main screen): the same account signs
                // in again, keeping its sign-in type.
                UserServices current = session.currentServices;
                startSignIn(current.username, current.password == null ? "" : current.password, isRememberMe(this));
                return;
            }
            if (resultCode == RESULT_LOGOUT_FORGET) {
                forgetCredentials();
            } else if (resultCode == RESULT_LOGOUT_REMEMBER && session != null && session.currentServices != null) {
                UserServices current = session.currentServices;
                rememberCredentials(current.username, current.password, true);
            }
            closeSession();
        } else if (requestCode == Ids.registerButton && resultCode == Ids.registrationSuccess && data != null) {
            // A new account signs in with the services the registration returned.
            String xml = data.getStringExtra("servicesXML");
            String username = session.sessionParams.get("username");
            String password = session.sessionParams.get("password");
            UserServices services = null;
            if (isXmlPayload(xml)) {
                try {
                    services = new UserServices(xml, username, password, this);
                } catch (Exception e) {
                    logException("exception_registration_services", e);
                }
            }
            if (services != null) {
                usernameInput.setText(username);
            }
            onSignInResponse(username, password, rememberCheckBox.isChecked(), xml, services);
        }
    }

    /**
     * Back at the sign-in form: the session's services and token are gone, the preferences stay.
     */
    public final void closeSession() {
        endSession();
        passwordInput.setText("");
        rememberCheckBox.setChecked(isRememberMe(this));
        if (!isRememberMe(this)) {
            usernameInput.setText("");
        }
    }

    public static void endSession() {
        if (session != null) {
            session.currentServices = null;
            session.pendingServices = null;
            session.activity = null;
            session.sessionParams.remove("token");
            session.sessionParams.remove("password");
        }
    }

    public final void rememberCredentials(String username, String password, boolean remember) {
        if (!remember) {
            forgetCredentials();
            return;
        }
        SharedPreferences.Editor editor = session.prefs.edit();
        editor.putBoolean(PREF_REMEMBER_ME, true);
        editor.putString(PREF_USERNAME, username);
        editor.remove(PREF_PASSWORD);
        // Kept encrypted with the device id; an SSO sign-in has no password to keep.
        if (AppUtils.isNotBlank(password)) {
            try {
                editor.putString(PREF_PASSWORD, CryptoUtils.encryptWithPassword(password, getUdid(this)));
            } catch (Exception e) {
                logException("exception_remember_password", e);
            }
        }
        editor.commit();
    }

    public final void forgetCredentials() {
        session.prefs.edit().remove(PREF_REMEMBER_ME).remove(PREF_USERNAME).remove(PREF_PASSWORD).commit();
    }

    public final String readRememberedPassword() {
        String stored = session.prefs.getString(PREF_PASSWORD, null);
        if (stored == null) {
            return null;
        }
        try {
            return CryptoUtils.decryptWithPassword(stored, getUdid(this));
        } catch (Exception e) {
            return null;
        }
    }

    public final void showSignInDialog(final LoginTask task) {
        dismissSignInDialog();
        if (!isFinishing()) {
            signInDialog = ProgressDialog.show(this, getText(R.string.please_wait), getString(R.string.loginSubmitStatus),
                    true, true, dialog -> task.cancelled = true);
        }
    }

    public final void dismissSignInDialog() {
        if (signInDialog != null) {
            AppUtils.dismissDialog(this, signInDialog);
            signInDialog = null;
        }
    }

    public final void showSignInError(String message) {
        AppUtils.showConfirmDialog(this, getString(R.string.error_title), message, getString(android.R.string.ok),
                null, true, null);
    }
}
