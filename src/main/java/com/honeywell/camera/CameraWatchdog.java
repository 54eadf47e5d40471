/*
 * Detects frame stalls: frame producers call onFrameReceived(), and a Runnable posted on the main
 * looper checks how long it has been since the last frame. start() stamps the clock and schedules
 * the first check after the full timeout. Each later check reschedules itself until the gap
 * exceeds the timeout; it then stops itself and calls the callback once.
 */
package com.honeywell.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.honeywell.misc.HSMLog;

public class CameraWatchdog {
    /**
     * Lower bound on the recheck period, so that small timeouts do not poll too often.
     */
    private static final long MIN_CHECK_INTERVAL_MS = 100;

    private final long timeoutMillis;
    private final Handler handler;
    private final OnDeadlockDetected onDeadlockDetected;

    /**
     * volatile because onFrameReceived may write it from a frame thread while the check reads it
     * on the main thread.
     */
    private volatile long lastFrameTime;
    private volatile boolean isRunning = false;

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against a check that runs after stop(), since removeCallbacks cannot catch a
            // run that has already begun.
            if (!isRunning) return;

            long now = SystemClock.elapsedRealtime();
            long diff = now - lastFrameTime;

            if (diff > timeoutMillis) {
                HSMLog.e("Deadlock detected! No frames for " + diff + "ms.");
                // Stopping before the callback leaves isRunning false, so the callback may call
                // start() to re-arm.
                stop(); // Stop monitoring after triggering
                if (onDeadlockDetected != null) {
                    onDeadlockDetected.onDeadlock(diff);
                }
            } else {
                // Re-check at half the timeout, but not more often than MIN_CHECK_INTERVAL_MS
                long checkDelay = Math.max(MIN_CHECK_INTERVAL_MS, timeoutMillis / 2);
                handler.postDelayed(this, checkDelay);
            }
        }
    };

    public interface OnDeadlockDetected {
        void onDeadlock(long lastFrameAgeMs);
    }

    public CameraWatchdog(long timeoutMillis, OnDeadlockDetected callback) {
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException("timeoutMillis must be > 0, was " + timeoutMillis);
        }
        this.timeoutMillis = timeoutMillis;
        // Checks and the callback always run on the main thread, whichever thread builds the
        // watchdog.
        this.handler = new Handler(Looper.getMainLooper());
        this.onDeadlockDetected = callback;
    }

    /**
     * Call this when a new frame is received. Updates the last seen timestamp.
     */
    public void onFrameReceived() {
        lastFrameTime = SystemClock.elapsedRealtime();
    }

    /**
     * Starts monitoring for frame freezes.
     */
    public void start() {
        // Repeated start() calls are ignored, so two checks are never scheduled at once.
        if (isRunning) {
            return;
        }
        isRunning = true;
        // Resets the timestamp so that a frame time left from an earlier run does not trigger at
        // once.
        lastFrameTime = SystemClock.elapsedRealtime();
        handler.postDelayed(checkRunnable, timeoutMillis);
        HSMLog.d("Watchdog armed and monitoring.");
    }

    /**
     * Stops monitoring.
     */
    public void stop() {
        isRunning = false;
        handler.removeCallbacks(checkRunnable);
        HSMLog.d("Watchdog disarmed.");
    }
}
