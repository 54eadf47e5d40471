/*
 * Scanning activity guarded by static state so that only one live instance exists.
 * openDecoderActivity sets openLocked and starts the activity; onCreate records the instance and
 * binds the cancel button and the decode view; onStart and onStop switch scanning on and off.
 * finishActiveInstance calls shutdown, which disposes the view, finishes the activity, clears the
 * instance and notifies the scanner's state listener. Extra engine settings survive recreation as
 * a JSON string in the saved state.
 */
package com.torvovia.libs.scanengine;

import app.scan.BarcodeScanner;
import app.scan.IdRes;
import app.scan.LayoutRes;
import app.scan.ScanEngineManager;
import app.scan.SettingsApplier;
import app.scan.StateListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class SEDecoderActivity extends Activity {
    /**
     * Set when an open is requested and cleared after a failed start or when the finishing
     * activity stops; while it is set, further open requests are refused.
     */
    public static boolean openLocked = false;
    /**
     * Set in onCreate and cleared by the instance itself in shutdown or onDestroy.
     */
    public static SEDecoderActivity instance = null;
    /**
     * Set by finishActiveInstance so that a second call, or onPause during finishing, does not
     * repeat the shutdown.
     */
    public boolean closed;
    public SEDecodeComponent decodeComponent;

    /**
     * Returns false when there is no instance or it is already closed; complete is passed on to
     * the state listener.
     */
    public static boolean finishActiveInstance(boolean complete) {
        if (instance != null && !instance.closed) {
            instance.closed = true;
            instance.shutdown(complete);
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only once onCreate has set the instance, so the gap between startActivity and onCreate
     * still reports not open.
     */
    public static boolean isOpen() {
        return instance != null && openLocked;
    }

    /**
     * Refuses while an instance exists or an open is pending. It resumes decoding before
     * launching, and when no intent is given it builds one that targets this class with fixed
     * launch flags. Any exception clears openLocked again so that a later call can retry.
     */
    public static boolean openDecoderActivity(Intent intent, Context context) {
        if (instance == null && !openLocked) {
            openLocked = true;

            try {
                BarcodeScanner barcodeScanner = BarcodeScanner.getInstance(context);
                barcodeScanner.resumeDecoding();
                if (intent == null) {
                    intent = new Intent();
                    intent.setClass(context, SEDecoderActivity.class);
                    intent.addFlags(268500992);
                }

                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                Log.e("SEDecoderActivity", "Trouble in openDecoderActivity", e);
                openLocked = false;
                return false;
            }
        } else {
            Log.e("SEDecoderActivity", "openDecoderActivity called but already open.\n ->  openLocked = " + openLocked + ", instance = " + instance);
            return false;
        }
    }

    /**
     * The view is disposed before finishing, and the static instance is cleared before the
     * listener is called, so isOpen already reports false while the listener runs.
     */
    public final void shutdown(boolean complete) {
        this.disposeComponent();
        if (!this.isFinishing()) {
            this.finish();
        }

        if (instance == this) {
            instance = null;
        }

        if (this.getController() != null) {
            this.getController().onStateChanged(complete);
        }

    }

    public final StateListener getController() {
        return BarcodeScanner.getInstance(this);
    }

    /**
     * Locks the activity to its current orientation and picks the reverse variant when the display
     * is rotated 180 or 270 degrees; for example, portrait at ROTATION_180 requests
     * REVERSE_PORTRAIT. It returns the configuration orientation whether or not a lock was
     * requested.
     */
    public final int lockOrientation() {
        int orientation = this.getResources().getConfiguration().orientation;
        Display display = null;
        // API 30 and up read the display from the activity, while older versions use the window
        // manager's default display; a missing service or display returns without locking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = this.getDisplay();
        } else {
            WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return orientation;
            }

            display = wm.getDefaultDisplay();
        }

        if (display == null) {
            return orientation;
        } else {
            int rotation = display.getRotation();
            // Orientations other than portrait and landscape request nothing, and other rotations
            // leave the orientation unlocked.
            switch(rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
            }

            return orientation;
        }
    }

    /**
     * Scanning is disabled before dispose so that the keep-screen-on flag is cleared, and the
     * field is then set to null so later lifecycle calls skip the view.
     */
    public final void disposeComponent() {
        if (this.decodeComponent != null) {
            this.decodeComponent.enableScanning(false);
            this.decodeComponent.dispose();
            this.decodeComponent = null;
        }

    }

    @Override
    public void onBackPressed() {
        // With a manager, back and cancel stop the engine and pass closing to the manager instead
        // of the default back handling.
        ScanEngineManager manager = ScanEngineManager.getInstance(this);
        if (manager != null) {
            manager.stop();
            manager.finishDecoderActivity();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutRes.layoutMain);
        ScanEngineManager manager = ScanEngineManager.getInstance(this);
        if (manager != null && manager.engine.isOrientationLocked()) {
            this.lockOrientation();
        }

        // A previous instance that is already finishing may be replaced; creating one while
        // another live instance exists throws.
        if (instance == null || instance.isFinishing()) {
            instance = this;
            ((ImageView)this.findViewById(IdRes.idButtonCancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SEDecoderActivity.this.onBackPressed();
                }
            });
            // The cast requires the idToolbar view in the main layout to be an SEDecodeComponent.
            this.decodeComponent = (SEDecodeComponent)this.findViewById(IdRes.idToolbar);
        } else {
            throw new RuntimeException("Unauthorized creation of new SEDecoderActivity instance");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static field is cleared only if it still points here, so a replacement created while
        // the old instance was being torn down is kept.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Covers finishing that did not go through finishActiveInstance, when closed is still
        // false, by asking the manager to finish the activity.
        if (this.isFinishing() && !this.closed && instance == this) {
            ScanEngineManager manager = ScanEngineManager.getInstance(this);
            if (manager != null) {
                manager.finishDecoderActivity();
            }
        }

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ScanEngineManager manager = ScanEngineManager.getInstance(this);
        if (manager != null) {
            // Reads the key written by onSaveInstanceState; malformed JSON is logged and the
            // settings stay unchanged.
            String listViewState = savedInstanceState.getString("listViewState");
            SettingsApplier settings = manager.getEngineBase();
            if (settings != null && listViewState != null) {
                try {
                    JSONObject extraSettings = new JSONObject(listViewState);
                    settings.setExtraSettings(extraSettings);
                } catch (JSONException e) {
                    Log.e("SEDecoderActivity", "Failure in onRestoreInstanceState", e);
                }
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        ScanEngineManager manager = ScanEngineManager.getInstance(this);
        if (manager != null) {
            SettingsApplier settings = manager.getEngineBase();
            // Defaults to an empty object when the engine has no settings; a null from
            // getExtraSettings stores null under the key.
            JSONObject extraSettings = new JSONObject();
            if (settings != null) {
                extraSettings = settings.getExtraSettings();
            }

            outState.putString("listViewState", extraSettings != null ? extraSettings.toString() : null);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Scanning runs only while the activity is started.
        if (this.decodeComponent != null) {
            this.decodeComponent.enableScanning(true);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.decodeComponent != null) {
            this.decodeComponent.enableScanning(false);
        }

        // Releases the open lock only when the activity is finishing and is either still
        // registered or already cleared by shutdown, so a stop caused by going to the background
        // keeps the lock.
        if (openLocked && this.isFinishing() && instance == this) {
            openLocked = false;
        } else if (openLocked && this.isFinishing() && instance == null) {
            openLocked = false;
        }

    }
}
