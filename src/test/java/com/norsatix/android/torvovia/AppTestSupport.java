package com.norsatix.android.torvovia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import stubs.server.StandInServer;

/**
 * The app as a user meets it, for tests and the README's start command: the back-end stand-in on
 * port 8765, TorvoViaApp and the manifest's launcher (TorvoVia), the sign-in form, MainActivities
 * opened from the intent TorvoVia starts for result, the services tab and the tab switch.
 * <pre>
 *   AppTestSupport app = AppTestSupport.start();
 *   MainActivities main = app.signIn(AppTestSupport.USER, AppTestSupport.PASSWORD, false);
 *   AppTestSupport.selectService(main, "101");       // switches to the scan tab
 *   app.logout(true);                                // 101 back to TorvoVia
 * </pre>
 * The shadows below are registered for every test in robolectric.properties; with them
 * shadowOf(main) is no ShadowTabActivity: use shadowOf((Activity) main).
 */
public final class AppTestSupport {

    /** An account of stubs/server/data/accounts.properties. */
    public static final String USER = "demo";
    public static final String PASSWORD = "Demo#2024";

    /** The sign-in screen, the intent it started MainActivities with, and MainActivities. */
    public final TorvoVia signInScreen;
    public Intent mainIntent;
    public MainActivities main;
    /** Drives MainActivities as the system does (pause before a new intent or a screen in front). */
    public ActivityController<MainActivities> mainController;
    private final ActivityController<TorvoVia> signInController;
    /** The app's sync service (CRSync); its thread runs only after startSyncService(). */
    public ServiceController<CRSync> syncService;

    private AppTestSupport(ActivityController<TorvoVia> signInController) {
        this.signInController = signInController;
        this.signInScreen = signInController.get();
    }

    /** The stand-in server of this JVM (started on first use). */
    public static StandInServer server() {
        try {
            return StandInServer.shared();
        } catch (IOException e) {
            throw new IllegalStateException("The stand-in server cannot listen on its port", e);
        }
    }

    /**
     * Copies the stand-in's data folder into dir, for a test that serves changed services or
     * values (server().setDataDir(dir), and the original back afterwards).
     */
    public static Path copyData(Path dir) throws IOException {
        Path original = server().dataDir();
        try (Stream<Path> files = Files.walk(original)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = dir.resolve(original.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return dir;
    }

    /**
     * Selects a service that needs its data on the device, and downloads the data as the user
     * answers the question the scan tab asks first; returns once the values are on the device.
     */
    public static void selectServiceWithData(MainActivities main, String serviceId) {
        selectService(main, serviceId);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 300 && (main.secondaryDatabase == null
                || DatabaseUtils.queryNumEntries(main.secondaryDatabase, "serviceData") == 0); i++) {
            idle(50);
        }
    }

    /**
     * Signs in and selects the service, the stand-in serving that service's XML as change makes it
     * (in a copy of its data in dir) for the sign-in.
     */
    public static MainActivities signInWithService(Path dir, String serviceId, UnaryOperator<String> change)
            throws IOException {
        Path original = server().dataDir();
        Path service = copyData(dir).resolve("services/" + serviceId + ".xml");
        Files.writeString(service, change.apply(Files.readString(service)));
        server().setDataDir(dir);
        try {
            MainActivities main = start().signIn(USER, PASSWORD, false);
            selectService(main, serviceId);
            return main;
        } finally {
            server().setDataDir(original);
        }
    }

    /**
     * Starts the stand-in, then the app's launcher activity from the manifest (Robolectric has
     * already made TorvoViaApp). A remembered session signs itself in here; see {@link #main}.
     */
    public static AppTestSupport start() {
        server();
        reset();
        Context app = RuntimeEnvironment.getApplication();
        // What the system does before the first activity: the manifest's androidx.startup provider
        // starts ProcessLifecycleOwner (CRSync.isAppInForeground asks it), and binding CRSync
        // (BIND_AUTO_CREATE) connects to a created instance.
        // A new process for each test: androidx.startup runs again, and ProcessLifecycleOwner counts
        // this test's activities only.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        LifecycleOwner process = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(process, "startedCounter", 0);
        ReflectionHelpers.setField(process, "resumedCounter", 0);
        ReflectionHelpers.setField(process, "pauseSent", true);
        ReflectionHelpers.setField(process, "stopSent", true);
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        ServiceController<CRSync> sync = Robolectric.buildService(CRSync.class).create();
        shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CRSync.class), sync.get().binder);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<TorvoVia> controller = Robolectric.buildActivity(TorvoVia.class, launch);
        AppTestSupport support = new AppTestSupport(controller.setup());
        support.syncService = sync;
        support.awaitSignIn();
        return support;
    }

    /**
     * Drops the static session a test leaves behind (Robolectric makes a new Application for each
     * test, the classes stay): call it in @After of a test that signed in, so that the next test
     * starts as a new process.
     */
    public static void reset() {
        TorvoVia.session = null;
        MainActivities.instance = null;
        LanguageManager.selectedLanguageKey = null;
    }

    /**
     * The app started again by AppUtils.navigateToMain (a language change): the sign-in screen in a
     * new task, as FLAG_ACTIVITY_CLEAR_TASK makes it. The old task's screens pause before the new
     * one shows and are destroyed after it; what the app holds in memory stays, as in its process.
     */
    public AppTestSupport restart() {
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (restart == null || !TorvoVia.class.getName().equals(restart.getComponent().getClassName())) {
            throw new IllegalStateException("The app did not restart at its sign-in screen");
        }
        if (mainController != null) {
            mainController.pause();
        }
        AppTestSupport next = new AppTestSupport(Robolectric.buildActivity(TorvoVia.class, restart).setup());
        if (mainController != null) {
            mainController.stop().destroy();
        }
        signInController.pause().stop().destroy();
        next.awaitSignIn();
        return next;
    }

    /**
     * Fills the sign-in form, taps sign in and waits for the server's answer. Returns the opened
     * MainActivities, or null when the screen stayed (the error dialog then shows the reason).
     */
    public MainActivities signIn(String user, String password, boolean remember) {
        ((EditText) signInScreen.findViewById(R.id.signInUsername)).setText(user);
        ((EditText) signInScreen.findViewById(R.id.signInPassword)).setText(password);
        ((CheckBox) signInScreen.findViewById(R.id.signInRemember)).setChecked(remember);
        signInScreen.onSignInClick(null);
        return awaitSignIn();
    }

    /** Waits while the sign-in runs; builds MainActivities from the intent it started, if any. */
    public MainActivities awaitSignIn() {
        for (int i = 0; i < 500 && signInScreen.signInDialog != null; i++) {
            idle(20);
        }
        idle(0);
        ShadowActivity.IntentForResult started = shadowOf(signInScreen).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        mainIntent = started.intent;
        mainController = Robolectric.buildActivity(MainActivities.class, mainIntent).setup();
        main = mainController.get();
        idle(0);
        return main;
    }

    /**
     * Back on the services tab, answers the log-out prompt (remember me checked or not) and hands
     * MainActivities' result (101/102) to the sign-in screen, as the system does.
     */
    public void logout(boolean remember) {
        main.switchTab("services");
        main.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) prompt.findViewById(R.id.rememberCheckBox)).setChecked(remember);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        returnResult();
    }

    /** Hands MainActivities' result to the sign-in screen once it has finished. */
    public void returnResult() {
        if (main != null && main.isFinishing()) {
            shadowOf(signInScreen).receiveResult(mainIntent, shadowOf((Activity) main).getResultCode(),
                    shadowOf((Activity) main).getResultIntent());
            main = null;
            awaitSignIn();
        }
    }

    /**
     * Delivers the start command of the foreground start the app asked for (CRSync.start), as the
     * system does, so the sync thread runs. A test that calls this calls stopSyncService() at its end.
     */
    public CRSync startSyncService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started == null || !CRSync.class.getName().equals(started.getComponent().getClassName())) {
            throw new IllegalStateException("The app started no sync service");
        }
        return syncService.withIntent(started).startCommand(0, 1).get();
    }

    /** Destroys the sync service, as the system does after stopService, and waits for its thread. */
    public void stopSyncService() {
        syncService.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("CRSync".equals(thread.getName())) {
                thread.interrupt();
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** The message of the dialog in front (the sign-in error, a prompt), or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return null;
        }
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    /**
     * Taps the service's row on the services tab and confirms its description dialog, as a user
     * does; the app then opens the service (the scan tab, or a web view).
     */
    public static void selectService(MainActivities main, String serviceId) {
        ServicesActivity services = (ServicesActivity) switchTab(main, "services");
        ListView list = services.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (serviceId.equals(((ServiceConfig) adapter.getItem(i)).serviceId)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle(0);
                Dialog description = shadowOf((Activity) main).getDialogById(R.string.service_description);
                if (description != null && description.isShowing()) {
                    description.findViewById(R.id.button_service_description_ok).performClick();
                    idle(0);
                }
                return;
            }
        }
        throw new IllegalArgumentException("No service " + serviceId + " on the services tab");
    }

    /** Switches MainActivities to the tab ("services", "scan", ...) and returns its activity. */
    public static Activity switchTab(MainActivities main, String tag) {
        main.switchTab(tag);
        idle(0);
        return main.getCurrentActivity();
    }

    /** Lets background threads work for ms milliseconds, then runs what they posted. */
    public static void idle(long ms) {
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- shadows (robolectric.properties)
    //
    // Robolectric's own shadows of TabActivity and TabHost hand getTabHost() a new, empty TabHost
    // instead of the one in MainActivities' layout ("Your TabHost must have a TabWidget ...") and
    // start no tab activity. These shadows let the framework's tab code run as on a device: the
    // TabHost of main_activity, tab activities started by the LocalActivityManager as children of
    // MainActivities.

    /** The parent that Activity.attach was given (the tab's MainActivities). */
    @Implements(Activity.class)
    public static class ShadowTabChildActivity extends ShadowActivity {
        @Implementation
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
        }

        /**
         * Activity.showDialog as the framework runs it: the dialog is created (its views made)
         * before onPrepareDialog, and onPrepareDialog runs on every show, not only the first
         * (MainActivities' upload progress dialog finds its views and resets them there).
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
            ReflectionHelpers.setField(this, "lastShownDialogId", id);
            Dialog dialog = dialogs.get(id);
            if (dialog == null) {
                dialog = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog",
                        ReflectionHelpers.ClassParameter.from(int.class, id),
                        ReflectionHelpers.ClassParameter.from(Bundle.class, args));
                if (dialog == null) {
                    return false;
                }
                dialog.create();
                dialogs.put(id, dialog);
            }
            ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog",
                    ReflectionHelpers.ClassParameter.from(int.class, id),
                    ReflectionHelpers.ClassParameter.from(Dialog.class, dialog),
                    ReflectionHelpers.ClassParameter.from(Bundle.class, args));
            dialog.show();
            return true;
        }
    }

    /** getCurrentActivity: the LocalActivityManager's current tab activity. */
    @Implements(ActivityGroup.class)
    public static class ShadowRealActivityGroup extends ShadowTabChildActivity {
    }

    /** getTabHost: the TabHost of the content view. */
    @Implements(TabActivity.class)
    public static class ShadowRealTabActivity extends ShadowRealActivityGroup {
    }

    @Implements(TabHost.class)
    public static class ShadowRealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }

    /**
     * ActivityThread.startActivityNow (the LocalActivityManager's way in) asks whether the intent
     * is for the SDK sandbox through a package manager call Robolectric does not serve. It never
     * is here.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false)
    public static class ShadowNoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
