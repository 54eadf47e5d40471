package com.norsatix.android.torvovia;

import android.app.Activity;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Quick easy way to add double click functionality to a view.
 * 
 * Invoke using the following:
 * myView.setOnClickListener(new DoubleClickHandler(this, new DoubleClickHandler.Listener() {
 *      public void onDoubleClick(View view) { // do something here }
 *      public void onSingleClick(View view) { // do something here }
 * }));
 */
public class DoubleClickHandler implements View.OnClickListener {

    /**
     * Double click listener.
     */
    public static interface Listener {
        /** Fired on double click. */
        public void onDoubleClick(View view);
        /** Fired, once, after delay if event was not a double click. */
        public void onSingleClick(View view);
    }

    public final Listener listener;
    public final Activity activity;
    public long delayMillis;
    /**
     * Tasks run on the Timer's background thread; listener calls are moved to the UI thread.
     */
    public final Timer timer = new Timer();
    public boolean pending = false;
    public int clickCount;

    public DoubleClickHandler(final Activity activity, final Listener listener) {
        // The default delay is 300 ms; the next line assigns the same value again.
        this(activity, listener, 300);
        delayMillis = 300;
    }

    public DoubleClickHandler(final Activity activity, final Listener listener, final long delay) {
        this.activity = activity;
        this.listener = listener;
        this.delayMillis = delay;
    }

    @Override
    public void onClick(final View view) {
        // Every click increments clickCount and schedules its own task. The first task to run
        // reports a double (2 or more) or single click and resets the count. With a 300 ms delay,
        // clicks at 0 and 100 ms give onDoubleClick at 300 ms, and the task at 400 ms sees 0 and
        // reports nothing.
        if (!pending) {
            pending = true;
            clickCount++;
            TimerTask t = new TimerTask() {
                @Override
                public void run() {
                    // While the activity is not visible the task reports nothing and clickCount is
                    // reset.
                    if (!AppUtils.isActivityVisible(activity)) {
                        clickCount = 0;
                    } else {
                        activity.runOnUiThread(() -> {
                            if (clickCount >= 2) {
                                listener.onDoubleClick(view);
                            }
                            if (clickCount == 1) {
                                listener.onSingleClick(view);
                            }
                            clickCount = 0;
                        });
                    }
                }
            };
            timer.schedule(t, delayMillis);
            pending = false;
        }
    }
}
