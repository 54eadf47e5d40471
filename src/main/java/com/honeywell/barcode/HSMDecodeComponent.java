package com.honeywell.barcode;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.honeywell.camera.CameraPreviewLayer;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.PluginMonitorEventListener;
import com.honeywell.plugins.SwiftPlugin;

/**
 * The scanner as a view to put in a layout: the camera preview at the bottom, and above it the
 * views of the plugins registered with PluginManager (HSMDecoder.registerPlugin), which it adds
 * and removes as PluginManager reports them.
 * <p>
 * The camera runs while the component is on screen (attached, shown) and scanning is enabled, so
 * a component that is hidden, detached or disabled holds no camera. Scanning is enabled until
 * enableScanning(false).
 */
public class HSMDecodeComponent extends FrameLayout implements PluginMonitorEventListener {

    private CameraPreviewLayer previewLayer = null;
    private boolean scanningEnabled = true;
    private boolean running = false;
    private boolean listening = false;
    private boolean detaching = false;

    public HSMDecodeComponent(Context context) {
        super(context);
    }

    public HSMDecodeComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The component follows PluginManager only while it is attached, so PluginManager's static
    // list never holds a view that has left the screen. Registering reports every plugin already
    // loaded through onPluginAdded.
    private void listen(boolean listen) {
        if (listen != listening) {
            listening = listen;
            if (listen) {
                PluginManager.addPluginMonitorEventListener(this);
            } else {
                PluginManager.removePluginMonitorEventListener(this);
            }
        }
    }

    /**
     * Allows (true) or stops (false) scanning; the camera preview and the plugins run while
     * scanning is allowed and the component is on screen. A null counts as false.
     */
    public void enableScanning(Boolean enableScanning) {
        scanningEnabled = enableScanning != null && enableScanning;
        if (scanningEnabled && isAttachedToWindow()) {
            listen(true);
        }
        updateScanning();
    }

    /**
     * Stops scanning and lets go of the preview and the plugin views. The component can be
     * started again with enableScanning(true).
     */
    public void dispose() {
        HSMLog.trace();
        try {
            enableScanning(false);
            if (previewLayer != null) {
                removeView(previewLayer.getCameraPreview());
                previewLayer = null;
            }
            listen(false);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    private void updateScanning() {
        boolean shouldRun = scanningEnabled && isAttachedToWindow() && !detaching && isShown()
                && getWindowVisibility() == VISIBLE;
        if (shouldRun == running) {
            return;
        }
        HSMLog.trace();
        try {
            if (shouldRun) {
                // The preview layers open the camera as soon as they are made, so the layer is
                // made only when it is first needed.
                if (previewLayer == null) {
                    previewLayer = new CameraPreviewLayer(getContext());
                    addView(previewLayer.getCameraPreview(), 0,
                            new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                previewLayer.startScanning();
            } else if (previewLayer != null) {
                previewLayer.stopScanning();
            }
            running = shouldRun;
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        listen(true);
        updateScanning();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detaching = true;
        updateScanning();
        detaching = false;
        listen(false);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateScanning();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateScanning();
    }

    @Override
    public void onPluginAdded(final SwiftPlugin plugin) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A plugin view can have one parent: it moves here from any other component.
                if (plugin.getParent() != HSMDecodeComponent.this) {
                    if (plugin.getParent() instanceof ViewGroup) {
                        ((ViewGroup) plugin.getParent()).removeView(plugin);
                    }
                    addView(plugin, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        });
    }

    @Override
    public void onPluginRemoved(final SwiftPlugin plugin) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (plugin.getParent() == HSMDecodeComponent.this) {
                    removeView(plugin);
                }
            }
        });
    }

    @Override
    public void onPluginResultFound() {
    }

    // Views change only on the main thread; PluginManager may report from another one.
    private void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            post(action);
        }
    }
}
