package com.honeywell.barcode;

/**
 * How the decoder uses its window (HSMDecoder.setWindow): OFF searches the whole frame,
 * WINDOWING only inside the window, CENTERING only barcodes that cross the window.
 */
public enum WindowMode {
    OFF,
    WINDOWING,
    CENTERING
}
