/*
 * Contract for a decoder that turns a raw frame buffer into decode results.
 */
package com.honeywell.camera;

import com.honeywell.barcode.HSMDecodeResult;

public interface CustomDecoder
{
    public boolean isExclusiveDecoder();
    public HSMDecodeResult[] customDecode(byte[] frameBuffer, int frameWidth, int frameHeight);
}
