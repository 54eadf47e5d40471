package usb.serial;

import driver.ScanEngineManager;
import driver.SerialDriver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * A thread that manages asynchronous communication through a USB serial driver
 */
public class SerialIoThread extends HandlerThread {
    /**
     * Set only in onLooperPrepared, after the driver opens; write, writeAndWait and shutdown need
     * it set.
     */
    private WriteHandler writeHandler;

    private static final String TAG = "c";
    private UiHandler uiHandler;

    private UsbDeviceConnection connection;
    private UsbDevice device;

    /**
     * Set by the stop message on this thread and read by the read listener; once true, received
     * data is no longer forwarded.
     */
    private boolean stopped = false;

    private SerialDriver driver;

    public interface UiCallback {
        void onData(byte[] data);
        void onStopped();
    }

    private static void log(String str) {
        // debug logging is disabled
    }


    public UiHandler createUiHandler(UiCallback callback) {
        return new UiHandler(callback);
    }

    public SerialIoThread(UsbDevice device, UsbDeviceConnection connection) {
        super("SerialIOThread");
        this.device = device;
        this.connection = connection;
    }

    /**
     * Links the read listener, which calls notifyAll, with a writeAndWait waiting on this thread.
     */
    private Object lock = new Object();

     //  Receives bytes read on the serial port. It is called on another thread,
     //  so it wakes up a waiting writer and forwards the data to the UI thread.
    private ScanEngineManager readListener = new ScanEngineManager() {

        @Override
        public void onDataReceived(byte[] array) {
            if (!stopped) {
                log(" <= " + HexUtil.toHex(array));
                synchronized (lock) {
                    lock.notifyAll();
                }
                // What 0 on the UI handler delivers the bytes to UiCallback.onData.
                sendUiMessageWithPayload(0, array);
            }
        }
    };

    /**
     * Handler used to submit commands to be processed on this IO Thread
     */
    private class WriteHandler extends Handler {
        void writeMessage(Message msg) {
            byte[] data = (byte[]) msg.obj;
            log(" => " + HexUtil.toHex(data));
            try {
                driver.write(data);
            } catch (Exception e) {
                Log.e(TAG, "Write failure");
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // write
                case 0:
                    writeMessage(msg);
                    break;

                // write and wait for a reply
                case 1:
                    writeMessage(msg);
                    synchronized(lock) {
                        try {
                            // Blocks this thread, and every write queued behind it, for up to 500
                            // ms. Any received data ends the wait early, whether or not it answers
                            // this write.
                            lock.wait(500);
                        } catch (InterruptedException e) {
                            Log.e(TAG,"Timeout: No reply from the SE");
                        }
                    }
                break;

                // stop
                case 2:
                    // Set before the driver closes so that later reads are dropped.
                    stopped = true;
                    // Only plain writes (what 0) are removed; queued write-and-wait messages stay
                    // queued.
                    if (writeHandler != null)
                        writeHandler.removeMessages(0);
                    if (driver != null) {
                        driver.close();
                        driver = null;
                    }
                    // Messages already due are still handled, then the thread ends.
                    quitSafely();
                    break;

                default:
                    Log.e(TAG, "Unexpected message");
            }
        }
    }

    /**
     * Handler to put messages read from the serial port on the UI thread
     */
    public static class UiHandler extends Handler {
        private UiCallback callback;

        UiHandler(UiCallback callback) {
            // Bound to the main looper so callbacks run on the UI thread.
            super(Looper.getMainLooper());
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            // What 0 carries received bytes; what 1 is sent once the port is configured and calls
            // onStopped.
            switch (msg.what) {
                case 0:
                    callback.onData((byte[]) msg.obj);
                    break;

                case 1:
                    callback.onStopped();
                    break;
                  default:
                    Log.e(TAG, "UiHandler - Unexpected message");
            }
        }
    }

    private boolean sendUiMessage(int what) {
        return uiHandler.sendMessage(uiHandler.obtainMessage(what));
    }

    private boolean sendUiMessageWithPayload(int what, Object obj) {
        return uiHandler.sendMessage(uiHandler.obtainMessage(what, obj));
    }

    /**
     * Must be set before the thread starts, because onLooperPrepared and the read listener post to
     * it.
     */
    public void setUiHandler(UiHandler handler) {
        this.uiHandler = handler;
    }

    /**
     * Synchronized command that stops the communication and closes the serial driver.
     */
    public synchronized void shutdown() {
        // Stop is queued like a write, so messages already ahead of it are handled first.
        writeHandler.sendMessage(writeHandler.obtainMessage(2));
    }

    @Override
    public void onLooperPrepared() {
        log("onLooperPrepared");
        driver = SerialDriver.create(device, connection);
        // If no driver is created, no write handler exists, the UI is never told the port is ready
        // and the thread ends.
        if (driver != null) {
            if (!driver.open()) {
                Log.e(TAG, "Error setup up serial");
                driver.close();
                this.quit();
                return;
            }

            // configure the serial port
            driver.setBaudRate(115200);
            // Port settings: 115200 baud, 8 data bits, 1 stop bit, parity 0, flow control 1.
            driver.setDataBits(8);
            driver.setStopBits(1);
            driver.setParity(0);
            driver.setFlowControl(1);
            driver.setDebug(false);
            driver.setReadListener(readListener);

            // Created in onLooperPrepared, so the handler uses this thread's looper.
            writeHandler = new WriteHandler();

            // Tells the UI the port is ready; UiHandler maps what 1 to onStopped.
            sendUiMessage(1);
        } else {
            quit();
        }
    }

    public void write(byte[] data) {
            // The array is not copied, so changing it before the IO thread writes it changes what
            // is sent.
            writeHandler.sendMessage(writeHandler.obtainMessage(0, data));
    }

    public void writeAndWait(byte[] data) {
        // Writes queued after this one wait until data arrives or 500 ms pass.
        writeHandler.sendMessage(writeHandler.obtainMessage(1, data));
    }

}
