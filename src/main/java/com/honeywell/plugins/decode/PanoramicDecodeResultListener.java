package com.honeywell.plugins.decode;

import android.graphics.Bitmap;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

/**
 * Receives the barcodes gathered over several frames, with one image per barcode.
 */
public interface PanoramicDecodeResultListener extends PluginResultListener {
    void onPanoramicDecodeResult(HSMDecodeResult[] results, Bitmap[] images);
}
