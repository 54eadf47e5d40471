/*
 * Contract for decoders that turn raw bytes or a bitmap region into BarcodeResult arrays.
 */
package app.scan;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface Decoder {
    CaptureImageMode getCaptureMode();
    BarcodeResult[] decodeBytes(byte[] bytes);
    BarcodeResult[] decodeBitmap(Bitmap bitmap, Rect bounds);
    boolean isExclusiveDecoder();
}
