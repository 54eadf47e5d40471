package com.honeywell.barcode;

/**
 * The luminance bytes of one camera frame as the camera managers keep it for later reads.
 * lineDelta is the row stride; it is larger than width when rows are padded.
 */
public class CapturedImage {
    public byte[] rawData;
    public int width;
    public int height;
    public int lineDelta;
}
