package com.honeywell.barcode;

import android.hardware.camera2.CaptureRequest;

/**
 * Lets an app adjust the camera2 repeating request before it is sent (Camera_2_Manager).
 */
public interface CaptureRequestBuilderListener {
    void OnCaptureRequestBuilderAvailable(CaptureRequest.Builder builder);
}
