package com.norsatix.android.torvovia;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class BackgroundTask {
    public BackgroundTask(final Activity activity) {
        final BackgroundTask task = this;
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    task.runInBackground();
                    Runnable runOnUi = new Runnable() {
                        public void run() {
                            long now = System.currentTimeMillis();
                            task.onMainThread();
                        }
                    };
                    activity.runOnUiThread(runOnUi);
                } catch (Exception e) {
                    Log.e("ui", "Trouble", e);
                }

            }
        };
        Thread thread = new Thread(runnable);
        // Started from the main looper once this constructor and the subclass's have returned, so
        // the fields a subclass sets after super() are there when runInBackground reads them.
        new Handler(Looper.getMainLooper()).post(thread::start);
    }

    public abstract void runInBackground();

    public abstract void onMainThread();
}
