/*
 * Tab activity base class that listens for screen-off broadcasts while it is in the foreground:
 * onResume registers a ScreenReceiver, and onPause and onDestroy unregister it. When the screen
 * turns off, it releases the shared scanner and, if a scanner instance is available with no dialog
 * showing, ends its scan with onScanDone(false). onScreenOn is an empty hook for subclasses.
 */
package com.norsatix.android.torvovia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public abstract class ScreenStateActivity extends BaseTabActivity {

    public static final String TAG = "g1";

    public BroadcastReceiver screenReceiver = null;

    /**
     * Called when the screen turns off.
     *
     * @param context context of the received broadcast
     */
    public void onScreenOff(Context context) {
        TorvoVia.logEvent("detect_sleep_release_hsm", null);

        // Released unconditionally, before the instance is checked.
        ScanController.releaseSharedScanner();
        if (ScanController.instance != null
                && ScanController.instance.isScannerAvailable() && !ScanController.instance.isDialogShowing()) {
            TorvoVia.logEvent("detect_sleep_close_fullscreen", null);

            ScanController.instance.onScanDone(false);
        }
    }

    /**
     * Called when the screen turns on.
     *
     * @param context context of the received broadcast
     */
    public void onScreenOn(Context context) {
        // optional override for subclasses
    }

    public final class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored; that guard also keeps the string switch
            // from receiving null.
            if (intent == null || intent.getAction() == null)
                return;

            try {
                String action = intent.getAction();
                switch (action) {
                    case Intent.ACTION_SCREEN_OFF:
                        onScreenOff(context);
                        break;
                    // The filter built in registerScreenReceiver lists only screen-off, so that
                    // registration never leads here.
                    case Intent.ACTION_SCREEN_ON:
                        onScreenOn(context);
                        break;
                }
            } catch (Exception e) {
                // Exceptions are logged so that none escapes onReceive.
                Log.e(TAG, "Exception in onReceive: " + e.getMessage(), e);
            }
        }
    }

    public final void registerScreenReceiver() {
        // Any existing receiver is unregistered first, which also nulls the field, so the same
        // receiver is never registered twice.
        if (screenReceiver != null) {
            unregisterScreenReceiver();
        }
        // After the unregistration above, the field is always null here, so each registration uses
        // a new receiver.
        if (screenReceiver == null) {
            screenReceiver = new ScreenReceiver();
        }
        try {
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            // Failures are ignored, yet the field keeps the receiver, so a later unregister still
            // attempts removal.
            AppUtils.registerReceiverSafely(this, screenReceiver, screenFilter);
        } catch (Exception e) {
            // registration failures are ignored
        }
    }

    public final void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            try {
                AppUtils.unregisterReceiverSafely(this, screenReceiver);
            } catch (Exception e) {
                // unregistration failures are ignored
            } finally {
                // Cleared in finally, so the field is reset even when unregistration throws.
                screenReceiver = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterScreenReceiver();
        } catch (Exception e) {
            Log.e(TAG, "Exception in onDestroy: " + e.getMessage(), e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            unregisterScreenReceiver();
        } catch (Exception e) {
            Log.e(TAG, "Exception in onPause: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registered after super.onResume, so the receiver is active only between onResume and
            // onPause.
            registerScreenReceiver();
        } catch (Exception e) {
            Log.e(TAG, "Exception in onResume (system-level or context issue): " + e.getMessage(), e);
        }
    }

}
