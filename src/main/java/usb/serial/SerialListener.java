/*
 * Callbacks for received bytes and for the open, close, error and stop events.
 */
package usb.serial;

public interface SerialListener {
    void onReceive(byte[] data);
    void onOpen();
    void onClose();
    void onError(String s);
    void onStop();
}
