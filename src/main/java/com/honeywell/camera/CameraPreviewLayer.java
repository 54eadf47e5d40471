/*
 * Wraps one of two preview views, choosing camera1 or camera2 once at construction from
 * CameraManager.shouldUseLegacyCameraAPI() and forwarding start and stop of scanning to it. Each
 * method checks the flag again, so the flag must not change after construction.
 */
package com.honeywell.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

/**
 * CameraPreviewLayer (wrapper for camera1 and/or camera2)
 */
public class CameraPreviewLayer{

    /**
     * Only one of these two fields is set, the one matching the flag at construction time.
     */
    private Camera_1_PreviewLayer camera1PreviewLayer;
    private Camera_2_PreviewLayer camera2PreviewLayer;

    @SuppressLint("NewApi")
    public CameraPreviewLayer(Context context) {
        if (CameraManager.shouldUseLegacyCameraAPI()) {
            camera1PreviewLayer = new Camera_1_PreviewLayer(context);
        } else {
            camera2PreviewLayer = new Camera_2_PreviewLayer(context);
        }
    }
    
    /**
     * Returns the created layer itself as the View to put in a layout; the layer types are Views,
     * since they are assigned to one.
     */
    public View getCameraPreview() {
        View retVal = null;
        if (CameraManager.shouldUseLegacyCameraAPI()) {
            retVal = camera1PreviewLayer;
        } else {
            retVal = camera2PreviewLayer;
        }

        return retVal;
    }

    @SuppressLint("NewApi")
    public void startScanning() {
        if (CameraManager.shouldUseLegacyCameraAPI()) {
            camera1PreviewLayer.startScanning();
        } else {
            camera2PreviewLayer.startScanning();
        }
    }

    @SuppressLint("NewApi")
    public void stopScanning() {
        if (CameraManager.shouldUseLegacyCameraAPI()) {
            camera1PreviewLayer.stopScanning();
        } else {
            camera2PreviewLayer.stopScanning();
        }
    }
}
