/*
 * Runs the upload and download sync inside a foreground service and gives callers static helpers
 * to start, bind, reconfigure and stop it. A SyncHost goes through start, which either hands new
 * services to the instance it already holds or starts the service and binds with retries, storing
 * the bound instance back on the host. Once created, the service puts itself in the foreground
 * with a notification whose title follows the up and down pause state. Each start command launches
 * at most one worker thread, which alternates both controllers with sleeps while the volatile
 * running flag is set.
 */
package com.norsatix.android.torvovia;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Foreground service that runs the upload and download sync on its own thread.
 */
public class CRSync extends Service implements Runnable {

    /** Interface for communication between sync manager and client */
    public interface SyncHost {
        /**
         * The host is where the binding state lives between calls: start and stopSync read and
         * write the sync manager and connection through these methods.
         */
        void setSyncManager(CRSync crsync);
        CRSync getSyncManager();
        void setServiceConnection(ServiceConnection serviceConnection);
        ServiceConnection getServiceConnection();
        Context getContext();
    }

    /**
     * Starts the service if needed and binds to it
     */
    public static void start(final SyncHost host, final UserServices set, final String cachedId) {

        /* Pick up host and context */
        if (host == null || set == null || cachedId == null) return;
        Context context = host.getContext();

        // A null host context falls back to the app-wide holder; with neither, nothing is started.
        if (context == null) {
            if ((context=AppContextHolder.getContext()) == null) return;
        }

        // A cachedId whose service is missing or has nothing to upload tears down any running sync
        // instead of starting one.
        if (!isSyncable(set.findService(cachedId))){
            stopSync(host);
            return;
        }

        /* Reuse the running service if one is bound */
        final CRSync sync = host.getSyncManager();
        // An already bound instance is only handed the new services, so repeated calls neither
        // restart the service nor bind a second time.
        if (sync != null) {
            reconfigure(sync, set, cachedId);
            return;
        }

        /* Start sync service and bind to it */
        final Intent intent = new Intent(context, CRSync.class);
        // Starting is refused while the app is in the background, where newer Android can reject
        // foreground-service starts; the user gets a toast and no bind is tried.
        if (!isAppInForeground(context)) {
            showToast(context, context.getString(R.string.serviceStartFailed), true);
            return;
        }
        try {
            // From Android O a service started this way must call startForeground soon after;
            // onCreate does so through ensureForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (SecurityException e) {
            showToast(context, context.getString(R.string.serviceStartFailed), true);
            return;
        } catch (Exception e) {
            // ForegroundServiceStartNotAllowedException exists only from Android S, so the SDK
            // check comes before the instanceof; every failure returns without binding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    e instanceof ForegroundServiceStartNotAllowedException) {
                showToast(context, context.getString(R.string.foregroundNotAllowed), true);
            } else {
                showToast(context, context.getString(R.string.serviceStartFailed), true);
            }
            return;
        }

        // On connection the host receives the service object from the local binder, and then the
        // set and cachedId of this call are applied to it. A disconnect leaves the host fields as
        // they were.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                host.setSyncManager(((CRSync.LocalBinder) binder).getService());

                /* Check that it is running */
                if (host.getSyncManager() != null) {
                    reconfigure(host.getSyncManager(), set, cachedId);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Called when the connection with the service disconnects unexpectedly
            }
        };
        // Three attempts in all, two seconds apart.
        bindWithRetry(context, intent, connection, host, 3);
    }

    public static void reconfigure(CRSync sync, UserServices set, String cachedId) {
        sync.applyServices(set, cachedId);
    }

    /**
     * Binding runs on the main looper. The retry counter lives in the posted Runnable, so each
     * failed bindService reposts the same object after 2000 ms until retries reaches maxRetries;
     * with 3 that gives attempts at 0, 2 and 4 seconds. Success stores the connection on the host,
     * and running out stores null. A maxRetries of 0 or 1 still gives one attempt.
     */
    public static void bindWithRetry(final Context context, final Intent intent, final ServiceConnection connection, final SyncHost host, final int maxRetries) {
        final Handler handler = new Handler(Looper.getMainLooper()); // Ensure UI thread handling

        handler.post(new Runnable() {
            private int retries = 0;

            @Override
            public void run() {
                boolean success = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

                if (success) {
                    host.setServiceConnection(connection);
                } else {
                    retries++;
                    if (retries < maxRetries) {
                        handler.postDelayed(this, 2000);
                    } else {
                        host.setServiceConnection(null);
                    }
                }
            }
        });
    }

    /**
     * On Android 10 and later the process lifecycle must be at least STARTED; earlier versions
     * check that the first app task has a valid id. Any exception counts as not in the foreground.
     */
    public static boolean isAppInForeground(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Für Android 10+ (API 29+)
                return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
            } else {
                // Fallback für ältere Versionen
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.AppTask> tasks = am.getAppTasks();
                return tasks != null && !tasks.isEmpty() &&
                        tasks.get(0).getTaskInfo().id != -1; // Zusätzliche Checks
            }
        } catch (Exception e) {
            Log.e("CRSync", "Error checking foreground status", e);
            return false;
        }
    }

    /** Returns true if the service has anything to upload */
    public static boolean isSyncable(ServiceConfig item) {
        return item != null && item.hasAnyUpload();
    }

    /** Returns true if any of the services are syncable */
    public static boolean hasAnySyncable(UserServices set) {
        if (set != null) {
            // The services are copied to an array before iterating; a null set returns false.
            ServiceConfig[] services = (ServiceConfig[]) set.services.toArray(new ServiceConfig[0]);
            for (ServiceConfig service : services) {
                if (isSyncable(service)) return true;
            }
        }
        return false;
    }

    /**
     * Called to open the UI and start a sync manually
     */
    public static void openSyncActivity(Context context, String showMessageOnComplete) {
        Intent intent = new Intent(context, CRSyncActivity.class);
        // The optional message travels on so CRSyncActivity can open it once no scans remain.
        intent.putExtra(CRSyncActivity.SHOW_MESSAGE_ON_COMPLETE, showMessageOnComplete);
        TorvoVia.logEventWithMap("view_opened_auto_sync_control", null);
        context.startActivity(intent);
    }

    public static void showToast(Context context, String msg, boolean longMessage) {
        ToastUtils.showToast(context, msg, longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    /**
     * The host context, or else the app-wide holder's, must be non-null here. When stopService
     * reports that nothing was stopped, the bound instance is asked to stop itself. Both host
     * fields are cleared in every case.
     */
    public static void stopSync(SyncHost host) {
        Context context = host.getContext();
        if (context == null) context = AppContextHolder.getContext();
        ServiceConnection connection = host.getServiceConnection();
        // Unbinding comes first because a service bound with BIND_AUTO_CREATE keeps running while
        // any binding remains, even after stopService.
        if (connection != null) context.unbindService(connection);
        if (!context.stopService(new Intent(context, CRSync.class))) {
            // In way that is not expected, the service will try to stop itself
            Service service = host.getSyncManager();
            if (service != null) service.stopSelf();
        }
        host.setSyncManager(null);
        host.setServiceConnection(null);
    }

    /** Local sync binder */
    public class LocalBinder extends Binder {
        public CRSync getService() {
            return CRSync.this;
        }
    }

    /**
     * LocalBinder gives in-process clients the service object itself.
     */
    public final IBinder binder = new LocalBinder();

    // ----------------------------------
    // Service members
    // ----------------------------------

    /** Active service */
    public ServiceConfig activeItem;

    /** All user services for selection */
    public UserServices syncSet;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the worker loop,
     * hence volatile.
     */
    public volatile boolean running = false;

    /**
     * Both controllers are created once with the service and only reconfigured by
     * updateActiveItem.
     */
    public final SyncUpController upSync = new SyncUpController();
    public final DatabaseDownloadTask downSync = new DatabaseDownloadTask();


    /**
     * Assigned in onCreate; refreshNotification uses it, so it must not run before onCreate.
     */
    public NotificationManager notificationManager;
    public Notification foregroundNotification;
    /**
     * Set only by ensureForeground after the notification was posted; stopService checks it.
     */
    public boolean foregroundStarted = false; // Flag to track foreground state

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all had
        // unbound.
        return true; // Allow binding again later
    }

    @Override
    public void onRebind(Intent intent) { }

    // ----------------------------------
    // Foregrounding
    // ----------------------------------

    public final void applyServices(UserServices mSet, String mCachedId) {
        // Without any syncable service the service stops itself and clears the active item;
        // otherwise the item for mCachedId is chosen, which is still null if that id is not
        // syncable.
        syncSet = mSet;

        if (!hasAnySyncable(syncSet)) {
            stopSelf();
            updateActiveItem(null);
        }
        else {
            updateActiveItem(mCachedId);
        }
    }

    public final NotificationCompat.Builder buildNotification() {
        // From Android 13 posting notifications needs the POST_NOTIFICATIONS runtime permission,
        // so it is asked for through the main activity when one exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (MainActivities.instance != null) {
                TorvoViaApp.checkOrRequestPermission(
                        Manifest.permission.POST_NOTIFICATIONS,
                        MainActivities.instance,
                        true);
            }
        }

        int idText = R.string.syncTitle;
        String message = getString(R.string.defaultSyncText);
        // Title by pause state: both paused gives titleBothSync, only up paused titleUpSync, only
        // down paused titleDownSync, neither syncIdleTitle. Without a syncable active item the
        // generic title and default text stay.
        if (isSyncable(activeItem)) {
            message = " " + activeItem.serviceName;
            if (isUpSyncPaused()) {
                if (isSyncDownPaused()) {
                    idText = R.string.titleBothSync;
                }
                else {
                    idText = R.string.titleUpSync;
                }
            }
            else if (isSyncDownPaused()) {
                idText = R.string.titleDownSync;
            }
            else {
                idText = R.string.syncIdleTitle;
            }
        }

        /* Sends user to the sync activity */
        Intent intent = new Intent(this, CRSyncActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents from Android S; FLAG_UPDATE_CURRENT reuses
        // an existing one with this intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel id must match the one created in refreshNotification.
        return new NotificationCompat.Builder(this, "cr_autosync_notif_id")
                .setContentTitle(getText(idText))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setSmallIcon(R.drawable.notificationIcon)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    /**
     * Runs at most once per instance, as the flag is set only after the notification was posted.
     * When Android S or later reports background restrictions it returns with the flag still
     * false, so the next start command tries again.
     */
    public final void ensureForeground() {
        if (!foregroundStarted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (am.isBackgroundRestricted()) {
                    Log.e("CRSync", "Cannot start foreground service due to background restrictions.");
                    showToast(this, getString(R.string.backgroundRestricted), true);
                    return;
                }
            }
            refreshNotification();
            foregroundStarted = true;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean hasActiveItem() {
        return isSyncable(activeItem);
    }

    /** Find and use an active foreground item */
    public final boolean updateActiveItem(String cachedId)
    {
        /* Get service */
        activeItem = (syncSet == null)? null : syncSet.findService(cachedId);
        // A found but unsyncable service is dropped, so activeItem is either null or has something
        // to upload.
        if (!isSyncable(activeItem)) activeItem = null;

        /* Use config object */
        if (upSync != null) upSync.configure(activeItem, getApplicationContext());
        // Both controllers get the same item, null included.
        if (downSync != null) downSync.configure(activeItem, getApplicationContext());

        /* Update foreground */
        refreshNotification();

        // True only when a syncable item was found.
        return (activeItem != null);
    }

    public final void refreshNotification() {
        /* Create notification channel */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Creating the channel on each refresh is harmless: an existing channel with this id
            // is kept and only its name updated.
            NotificationChannel channel = new NotificationChannel(
                    "cr_autosync_notif_id",
                    getString(R.string.syncIdleTitle),
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }

        /* Build the notification and start call */
        foregroundNotification = buildNotification().build();
        // startForeground runs on every refresh; repeating it with the same id replaces the shown
        // notification.
        startForegroundCompat(foregroundNotification);
    }

    public final void startForegroundCompat(Notification notification) {
        try {
            // Android 14 and later take a foreground service type with the call. Failures are only
            // logged and reported as an event, so callers carry on as if it had worked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // API 34+ mit Typ
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                if (!isAppInForeground(this)) {
                    TorvoVia.logEventWithMap("crsync_is_not_in_foreground", null);
                }
            } else {
                // Ältere Versionen
                startForeground(1, notification);
            }
        } catch (Exception e) {
            Log.e("CRSync", "Failed to start foreground service", e);
            TorvoVia.logEventWithMap("exception_foreground_service_start_failed", null);
        }
    }

    // ----------------------------------
    // Service members
    // ----------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        /* Notification manager */
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        /* Ensure foreground start ASAP */
        ensureForeground();
    }

    @Override
    public void onDestroy() {
        // Clearing the flag ends the worker loop after its current sleep, which then cancels both
        // controllers.
        running = false;
        notificationManager.cancel(R.string.syncIdleTitle);
        showToast(this, getString(R.string.syncStopped), false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a start command that finds no running loop spawns the CRSync thread. onDestroy clears
        // the running flag, which ends it after its current sleep. START_STICKY asks the system to
        // restart the service after it is killed.
        ensureForeground();

        if (!running) {
            running = true;
            final Thread thread = new Thread(this, "CRSync");
            thread.start();
        }
        return START_STICKY;
    }

    /** Add an up sync listener */
    public void addUpListener(SyncUpController.SyncUpListener listener) {
        upSync.addListener(listener);
    }

    /** Remove an up sync listener */
    public void removeUpListener(SyncUpController.SyncUpListener listener) {
        upSync.removeListener(listener);
    }

    /** Add a down sync state listener */
    public void addDownListener(DatabaseDownloadTask.SyncDownListener cb) {
        downSync.addListener(cb);
    }

    /** Remove a sync state listener */
    public void removeDownListener(DatabaseDownloadTask.SyncDownListener cb) {
        downSync.removeListener(cb);
    }

    /**
     * True while sync down is paused (the notification title and the toggles read it so).
     */
    public boolean isSyncDownPaused() {
        return downSync.isPaused();
    }

    /**
     * Pauses (true) or resumes down sync and refreshes the notification.
     */
    public void setSyncDownPaused(boolean paused) {
        downSync.setPaused( paused );
        refreshNotification();
    }

    public int getUpSyncMode() {
        // The mode is stored as the controller's scanOffset; setUpSyncMode compares isUpSyncPaused
        // before and after changing it.
        return upSync.scanOffset;
    }

    public long getUpCount() {
        return upSync.getScanCount();
    }

    public boolean isUpSyncPaused() {
        return upSync.isDisabled();
    }

    /**
     * The notification is rebuilt only when isUpSyncPaused changes.
     */
    public void setUpSyncMode(int mode) {
        boolean oldState = isUpSyncPaused();
        upSync.scanOffset = mode;

        /* Reload notification if the state changed */
        if (oldState != isUpSyncPaused()) {
            refreshNotification();
        }
    }

    /**
     * Pauses (true) or resumes up sync and refreshes the notification.
     */
    public void setSyncUpPaused(boolean paused) {
        upSync.setPaused( paused );
        refreshNotification();
    }

    @Override
    public void run() {
        // Each pass runs the upload step, refreshes the download step, then sleeps for whichever
        // wait ends first; 30000 ms left for upload and 5000 ms for download gives a 5000 ms
        // sleep. A zero or negative wait loops again at once.
        while (running) {
            try {
                // Upload controller
                upSync.start();

                // A sync id still set after start is only reported as an event; the pass
                // continues.
                if (upSync.currentSyncId != null) {
                    TorvoVia.logEventWithMap("crsync_up_overlaps_sync_down", null);
                }

                // Download controller
                downSync.refreshLastActivity();

                /* Sleep the service */
                long timeToSleep = Math.min(upSync.getRemainingDelay(), downSync.getRemainingTimeout());
                if (timeToSleep>0) {
                    Thread.sleep(timeToSleep);
                }
            }
            catch (InterruptedException e) {
                // An interrupt only ends the current sleep; the loop goes on while running is
                // true.
                Log.e("readr", "CRSyncService sleep interrupted", e);
            }
        }
        // Reached once running is false, so both transfers are cancelled on the worker thread.
        upSync.cancel();
        downSync.cancelTransfer();
    }

    @Override
    public boolean stopService(Intent name) {
        try {
            // A service that never reached the foreground is put there before stopping, and the
            // miss is reported. Any failure is logged and reported and returns false.
            if (!foregroundStarted) {
                TorvoVia.logEventWithMap("crsync_did_not_start_foreground", null);
                refreshNotification();
            }
            return super.stopService(name);
        } catch (Exception e) {
            Log.e("readr", "CRSync.stopService", e);
            TorvoVia.logException("crsync_stop_service", e);
            return false;
        }
    }
}
