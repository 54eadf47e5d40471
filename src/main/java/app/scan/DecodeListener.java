/*
 * Extends PanoramicDecodeResultListener with a callback that receives decoded results as a
 * BarcodeResult array.
 */
package app.scan;

import com.honeywell.plugins.decode.PanoramicDecodeResultListener;

public interface DecodeListener extends PanoramicDecodeResultListener {
    public void onResultsDecoded(BarcodeResult[] results);
}
