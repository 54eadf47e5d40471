/*
 * Receives a boolean state; ScanEngineManager registers it as the engine's flash listener.
 */
package app.scan;

public interface StateListener {
    void onStateChanged(boolean state);
}
