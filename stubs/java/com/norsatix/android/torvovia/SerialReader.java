package com.norsatix.android.torvovia;

import android.content.Context;

import usb.serial.SerialListener;

/**
 * Stand-in for the Famoco FX9 serial barcode reader (the device's vendor API, which no registry
 * serves). The device can't be had here, so the reader finds none: enabling it reports an error
 * to the listener, and nothing is ever read.
 */
public final class SerialReader {

    private SerialReader() {
    }

    public static class SerialDevice {
        private final SerialListener listener;

        public SerialDevice(Context context, SerialListener listener) {
            this.listener = listener;
        }

        public void enable() {
            listener.onError("No serial barcode reader found");
        }

        public void disable() {
        }

        public void release() {
        }

        public void configure() {
        }

        public void startScanning() {
        }

        public void stopReading() {
        }

        public String getFirmwareVersion() {
            return null;
        }
    }
}
