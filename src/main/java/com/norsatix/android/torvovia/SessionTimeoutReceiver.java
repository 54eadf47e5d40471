/*
 * Tracks whether the app is in the background and acts on how long it stays there. A screen-off
 * broadcast or a trim-memory callback at level 20 enters the background, and the next activity
 * resume leaves it. enterBackground records the time, starts a ten-minute timer that clears the
 * answer submit flag, and releases the shared scanner. enterForeground cancels the timer and,
 * after more than three hours away, restarts the app at TorvoVia. The inBackground flag makes each
 * transition happen once per switch.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.torvovia.libs.scanengine.SEDecoderActivity;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

public class SessionTimeoutReceiver extends BroadcastReceiver implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    public Timer timer;
    public TimerTask timerTask;
    public long backgroundTime;
    public boolean inBackground;
    /**
     * Holds the last resumed activity softly, so it can still be collected; getCurrentActivity
     * then returns null.
     */
    public SoftReference activityRef = null;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.activityRef = new SoftReference(activity);
        if (this.inBackground) {
            this.enterForeground();
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
    }

    @Override
    public void onLowMemory() {
    }

    public final void cancelTimers() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
        }

        if (this.timer != null) {
            this.timer.cancel();
        }

    }

    public final void enterBackground() {
        // Repeated events are ignored until the next resume, so backgroundTime keeps the first
        // one. For example, a screen-off at T followed by a trim at T+5 min still times out at
        // T+10 min.
        if (!this.inBackground) {
            this.inBackground = true;
            this.backgroundTime = System.currentTimeMillis();
            this.scheduleTimeout();
            Activity activity = this.getCurrentActivity();
            // A current decoder activity is finished before the shared scanner is released.
            if (activity instanceof SEDecoderActivity) {
                app.scan.ScanEngineManager scanner = ScanController.initSharedScanner(activity);
                if (scanner != null) {
                    scanner.finishDecoderActivity();
                }
            }

            ScanController.releaseSharedScanner();
            // The enable is sent only when general output is on and the current activity's class
            // is exactly TorvoVia.
            if (DataWedgeReceiver.isGeneralOutputEnabled() && activity != null && TorvoVia.class.equals(activity.getClass())) {
                boolean enabled = true;
                DataWedgeReceiver.sendDataWedgeEnable(enabled, activity);
            }

        }
    }

    public final void enterForeground() {
        if (this.inBackground) {
            this.inBackground = false;
            // Cancelling here, together with the inBackground check in lockIfInBackground, keeps a
            // late timer from clearing the flag after return.
            this.cancelTimers();
            if (this.isIdleTooLong()) {
                this.restartApp();
            }

        }
    }

    public Activity getCurrentActivity() {
        return this.activityRef != null ? (Activity)this.activityRef.get() : null;
    }

    public final boolean isIdleTooLong() {
        boolean isIdleTooLong = false;
        long timeout = 10800000L;
        // 10800000 ms is three hours, so resuming three hours and one millisecond after
        // backgroundTime restarts the app, and exactly three hours does not.
        if (System.currentTimeMillis() - this.backgroundTime > timeout) {
            isIdleTooLong = true;
        }

        return isIdleTooLong;
    }

    public final void lockIfInBackground() {
        if (this.inBackground) {
            // Runs on the Timer thread and acts only if no resume happened in the meantime.
            AnswerStore.clearSubmitFlag();
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action != null && action.equals("android.intent.action.SCREEN_OFF")) {
            this.enterBackground();
        }

    }

    @Override
    public void onTrimMemory(int level) {
        if (level == 20) {
            this.enterBackground();
        }

    }

    public void restartApp() {
        final Activity activity = this.getCurrentActivity();
        // Nothing happens if the activity is gone or is already TorvoVia itself.
        if (activity != null && !TorvoVia.class.equals(activity.getClass())) {
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        ToastUtils.showStyledToastRes(activity, StringIds.sessionRestartMessage, Toast.LENGTH_LONG);
                        Intent i = new Intent();
                        i.setFlags(805306368);
                        i.setFlags(335544320);
                        i.setClass(activity.getBaseContext(), TorvoVia.class);
                        activity.startActivity(i);
                        activity.finish();
                    } catch (Exception e) {
                        Log.e("readr", "Failed to restart app.", e);
                    }
                }
            };
            Handler handler = new Handler(Looper.getMainLooper());
            // One second later on the main thread, a toast is shown, TorvoVia is launched and the
            // old activity is finished; any error is logged.
            handler.postDelayed(runnable, 1000L);
        }

    }

    public final void scheduleTimeout() {
        // A new Timer is created each time because a cancelled Timer accepts no further tasks;
        // 600000 ms below is ten minutes.
        this.cancelTimers();
        this.timer = new Timer();
        this.timerTask = new TimerTask() {
            public void run() {
                SessionTimeoutReceiver.this.lockIfInBackground();
            }
        };
        this.timer.schedule(this.timerTask, 600000L);
    }
}
