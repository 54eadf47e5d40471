/*
 * Shows the Camera 2 preview on a TextureView. Construction or startScanning opens the camera
 * through the shared Camera_2_Manager, passing this view, and then starts plugins. A flag blocks
 * repeated opens until destroySurface clears it, and destroySurface stops plugins before closing
 * the camera. Of the holder callbacks, only surfaceDestroyed does any work.
 */
package com.honeywell.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

public class Camera_2_PreviewLayer extends TextureView implements SurfaceHolder.Callback {

    private Context context = null;
    private Camera_2_Manager cameraMgr = null;
    /**
     * True between a successful open and the next destroySurface.
     */
    private boolean isSurfaceInstantiated = false;

    public Camera_2_PreviewLayer(Context context) {
        super(context);

        this.context = context;

        this.instantiateSurface();
    }

    private void instantiateSurface() {
        if (this.isSurfaceInstantiated)
        {
            return;
        }

        HSMLog.trace();

        try {
            this.cameraMgr = Camera_2_Manager.getInstance(this.context);
            cameraMgr.open(1, this, cameraMgr.isFrontCameraUsed);

            // The flag is set only after open returns, so when open throws it stays false and the
            // next startScanning tries again.
            this.isSurfaceInstantiated = true;
            // start all plugins
            PluginManager.startPlugins();
        } catch (Exception e) { HSMLog.e(e); }
    }

    public void destroySurface() {
        HSMLog.trace();

        try {
            // The flag is cleared first, so a later startScanning reopens even if stopping or
            // closing throws.
            this.isSurfaceInstantiated = false;
            // First stop the plugins
            PluginManager.stopPlugins();
            // Stop the camera
            this.cameraMgr.closeCamera();
        } catch (Exception e) { HSMLog.e(e); }
    }

    public void startScanning() {
        instantiateSurface();
    }

    public void stopScanning() {
        destroySurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder sh) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder sh) {
        destroySurface();
    }
}
