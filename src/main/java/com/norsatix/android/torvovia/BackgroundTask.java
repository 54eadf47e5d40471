package com.norsatix.android.torvovia;

import android.app.Activity;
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
        thread.start();
    }

    public abstract void runInBackground();

    public abstract void onMainThread();
}
