/*
 * Receives BarcodeResult arrays; ScanEngineManager registers it as the engine's result listener.
 */
package app.scan;

public interface ResultCallback {
    void onResults(BarcodeResult[] results);
}
