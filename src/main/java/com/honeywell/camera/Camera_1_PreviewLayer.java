/*
 * Shows the legacy camera preview on a SurfaceView and ties the camera and plugin lifecycle to
 * that surface. The constructor fetches the shared Camera_1_Manager, opens the camera and
 * registers this view as its holder's callback. When the surface is created, the holder is stored,
 * the camera is opened, attached to the holder and previewed, plugins are started, and a display
 * listener is registered. Teardown reverses this: plugins stop first, then the camera preview, and
 * the listener is removed. startScanning and stopScanning run the same steps directly, and every
 * display change re-applies the preview rotation.
 */
package com.honeywell.camera;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

public class Camera_1_PreviewLayer extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Forwards each display change to adjustCameraDisplayOrientation; it is registered in
     * surfaceCreated and unregistered in surfaceDestroyed.
     */
    DisplayManager.DisplayListener mDisplayListener;
    private Context context = null;
    private Camera_1_Manager cameraMgr = null;
    /**
     * Stays null until surfaceCreated runs, so a createSurface call before then starts the preview
     * without attaching a display.
     */
    private SurfaceHolder surfaceHolder = null;

    public Camera_1_PreviewLayer(Context context) {
        super(context);

        this.context = context;
        this.instantiateSurface();
        this.mDisplayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                adjustCameraDisplayOrientation();
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }
        };
    }

    /**
     * Plugins start only when initializeCamera reports success; any exception is logged and
     * swallowed.
     */
    private void createSurface() {
        HSMLog.trace();

        try {
            if (initializeCamera(this.surfaceHolder))
            {
                // start all plugins
                PluginManager.startPlugins();
            }
        } catch (Exception e) { HSMLog.e(e); }
    }

    /**
     * Plugins are stopped before the camera is touched, and every camera step runs only when a
     * manager exists and reports the camera open.
     */
    private void destroySurface() {
        HSMLog.trace();

        try {
            // First stop the plugins
            PluginManager.stopPlugins();

            // Stop the camera
            if (this.cameraMgr != null)
            {
                if (this.cameraMgr.isCameraOpen())
                {
                    this.cameraMgr.killAutofocus();

                    // On this one device model the preview is not stopped, but the camera may
                    // still be closed below.
                    if(!Build.MODEL.equals("C771")) {
                        this.cameraMgr.stopPreview();
                    }

                    // When the manager is flagged to stay initialized, the camera is left open
                    // after teardown.
                    if (!this.cameraMgr.keepCameraInitialized)
                    {
                        this.cameraMgr.closeCamera();                        
                    }
                }
            }
        } catch (Exception e) { HSMLog.e(e); }
    }

    /**
     * Returns false when there is no manager, when no camera exists after opening, or on any
     * exception, and returns true once the preview has started. A null holder skips attaching the
     * display but still starts the preview.
     */
    private Boolean initializeCamera(SurfaceHolder sh) {
        HSMLog.trace();

        try {
            if (this.cameraMgr == null)
            {
                return false;
            }

            this.cameraMgr.openCamera();

            if (this.cameraMgr.getCamera() == null)
            {
                return false;
            }

            if (sh != null) {
                this.cameraMgr.getCamera().setPreviewDisplay(sh);
            }

            this.cameraMgr.startPreview();
            return true;
        } catch (Exception e) { HSMLog.e(e);  }

        return false;
    }

    /**
     * Runs from the constructor and again on every startScanning, each time fetching the shared
     * manager and opening the camera.
     */
    private void instantiateSurface() {
        HSMLog.trace();

        try {
            if (this.context != null)
            {
                this.cameraMgr = Camera_1_Manager.getInstance(this.context);

                if (this.cameraMgr != null)
                {
                    this.cameraMgr.openCamera();

                    SurfaceHolder sh = getHolder();

                    if (sh != null)
                    {
                        sh.addCallback(this);
                        sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    }
                }
            }
        } catch (Exception e) { HSMLog.e(e); }
    }

    /**
     * Reads the default display's current rotation and hands it to the manager; context and
     * cameraMgr must be non-null here.
     */
    public void adjustCameraDisplayOrientation()
    {
        // adjust display orientation
        WindowManager windowMgr = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        Display deviceDisplay = windowMgr.getDefaultDisplay();
        int displayRotation = deviceDisplay.getRotation();
        this.cameraMgr.adjustCameraDisplayOrientation(displayRotation);
    }

    /**
     * Order matters: manager and camera first, then preview and plugins, then rotation, which
     * needs the opened camera.
     */
    public void startScanning() {
        instantiateSurface();
        createSurface();
        adjustCameraDisplayOrientation();
    }

    public void stopScanning() {
        destroySurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
        HSMLog.trace();

        adjustCameraDisplayOrientation();
    }

    @Override
    public void surfaceCreated(SurfaceHolder sh) {
        // The holder must be stored before createSurface, so initializeCamera can attach it as the
        // preview display.
        this.surfaceHolder = sh;

        createSurface();

        DisplayManager dm = (DisplayManager)this.context.getSystemService(Context.DISPLAY_SERVICE);

        if (dm != null)
        {
            // A null handler makes display events arrive on the calling thread's looper.
            dm.registerDisplayListener(this.mDisplayListener, null);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder sh) {
        destroySurface();

        DisplayManager dm = (DisplayManager)this.context.getSystemService(Context.DISPLAY_SERVICE);

        if (dm != null)
        {
            dm.unregisterDisplayListener(this.mDisplayListener);
        }
    }
}
