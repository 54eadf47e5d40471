/*
 * Declares start, stop, torch and zoom operations for a scanner.
 */
package app.scan;

public interface ScannerControl {
    void start();
    void stop();
    boolean isRunning();
    void setTorchEnabled(boolean enabled);

    int getCurrentZoom();
    int getMaxZoom();
}
