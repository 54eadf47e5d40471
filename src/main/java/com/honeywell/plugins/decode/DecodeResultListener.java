package com.honeywell.plugins.decode;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

/**
 * Receives the barcodes of one decoded frame.
 */
public interface DecodeResultListener extends PluginResultListener {
    void onHSMDecodeResult(HSMDecodeResult[] results);
}
