/*
 * A full-screen activity that keeps the screen on and shows the preview layout. It listens to
 * plugin events only between onStart and onStop. When any plugin reports a result, it stops the
 * camera preview, stops the plugins and finishes. Back also just finishes, and added or removed
 * plugins are ignored.
 */
package com.honeywell.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.honeywell.barcode.GlobalState;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.PluginMonitorEventListener;
import com.honeywell.plugins.SwiftPlugin;

public class HSMCameraPreview extends Activity implements PluginMonitorEventListener {

    /**
     * requestWindowFeature must run before setContentView, or Android throws. The layout is looked
     * up by name through GlobalState.getResId.
     */
    private void InitializeUI() {
        HSMLog.trace();

        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setContentView(
                    GlobalState.getResId(getApplication(), "layout", "hsm_preview"));
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    @Override
    public void onBackPressed() {
        HSMLog.trace();

        try {
            finish();
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        HSMLog.trace();

        // If super.onCreate or the UI setup throws, the error is only logged and the activity
        // carries on.
        try {
            super.onCreate(savedInstanceState);
            InitializeUI();
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    @Override
    public void onPluginAdded(SwiftPlugin plugin) {
    }

    @Override
    public void onPluginRemoved(SwiftPlugin plugin) {
    }

    @Override
    public void onPluginResultFound() {
        // The preview is stopped first, then plugins, and finish runs last.
        CameraManager.getInstance(this).stopPreview();

        // stop plugins
        PluginManager.stopPlugins();

        finish();
    }

    @Override
    public void onStart() {
        super.onStart();

        // register plugin listener
        PluginManager.addPluginMonitorEventListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // remove plugin listener
        PluginManager.removePluginMonitorEventListener(this);
    }
}
