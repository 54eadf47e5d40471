/*
 * Application subclass that sets up app-wide state in a fixed order. attachBaseContext creates the
 * LanguageManager and swaps in its localized context. onCreate then initializes AppContextHolder
 * and Firebase, registers the decoder tracker, and creates one SessionTimeoutReceiver. That
 * receiver is registered for activity lifecycle events, for component callbacks and for the
 * screen-off broadcast. The static helpers getCurrentActivity, restartApp and restartAppWithReason
 * all read that receiver, so they can only be used after onCreate has run.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class TorvoViaApp extends Application {

    /**
     * Stays null unless Firebase initialization succeeds and Play services are available, so
     * getAnalytics can return null.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public static FirebaseAnalytics analytics = null;
    /**
     * Created in attachBaseContext, which runs before onCreate, and used again on each
     * configuration change.
     */
    public static LanguageManager environment;
    public static SessionTimeoutReceiver activityTracker;

    public static FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public static Activity getCurrentActivity() {
        return activityTracker.getCurrentActivity();
    }

    /**
     * Returns whether the permission was already granted at call time, not the outcome of any
     * request. The toast and the request, with request code 0, happen only when the permission is
     * missing, request is true and ctx is an Activity.
     */
    public static boolean checkOrRequestPermission(String name, Context ctx, boolean request) {
        boolean granted = ContextCompat.checkSelfPermission(ctx, name) == PackageManager.PERMISSION_GRANTED;
        if (!granted && request && (ctx instanceof Activity)) {
            String errorFmt = ctx.getString(StringIds.permissionRequestPrefix);
            Activity activity = (Activity) ctx;
            String msg = errorFmt + " " + name;
            ToastUtils.showToast(ctx, msg, Toast.LENGTH_SHORT);
            String[] arr = new String[]{name};
            ActivityCompat.requestPermissions(activity, arr, 0);
        }
        return granted;
    }

    public static void restartApp() {
        restartAppWithReason("restart_app");
    }

    public static void restartAppWithReason(String event) {
        // A null event restarts the app without logging anything.
        if (event != null) {
            TorvoVia.logEventWithMap(event, null);
        }
        activityTracker.restartApp();
    }

    @Override
    public void attachBaseContext(Context base) {
        environment = new LanguageManager(base);
        super.attachBaseContext(environment.getLocalizedContext(base));
    }

    public void initFirebase() {
        // Any exception during setup is printed and swallowed, so startup continues, but analytics
        // may stay null.
        try {
            FirebaseApp.initializeApp(this);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            RemoteConfig.reload();
            boolean hasPlay = AppUtils.isPlayServicesAvailable(this);
            if (hasPlay) {
                analytics = FirebaseAnalytics.getInstance(this);
            }
        } catch (Exception t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg);
        environment.getLocalizedContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.init(this);
        initFirebase();
        CRDecoderActivity.registerTracker();
        activityTracker = new SessionTimeoutReceiver();
        registerActivityLifecycleCallbacks(activityTracker);
        registerComponentCallbacks(activityTracker);
        // The same receiver also listens for the screen-off broadcast, registered on the
        // application context through AppUtils.registerReceiverSafely.
        IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_OFF");
        AppUtils.registerReceiverSafely(getApplicationContext(), activityTracker, filter);
    }
}
