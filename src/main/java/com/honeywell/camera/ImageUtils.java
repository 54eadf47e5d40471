/*
 * Copies the Y, U and V planes of a YUV Image, which are planes 0, 1 and 2, into byte arrays and
 * strips row padding from luminance data. Each plane array is sized height × row stride, and the
 * plane buffer's remaining bytes are copied from its start, so any array bytes past the buffer's
 * end stay zero.
 */
package com.honeywell.camera;

import android.media.Image;

import java.nio.ByteBuffer;

// helper class to crop images
public class ImageUtils {
    // extract U
    public static byte[] getUPlaneFromYuvImage(Image yuvImage) {

        ByteBuffer b = yuvImage.getPlanes()[1].getBuffer();

        byte[] uPlaneBytes = new byte[yuvImage.getHeight() * yuvImage.getPlanes()[1].getRowStride()];
        // Copying uses the buffer's remaining count and advances its position.
        b.get(uPlaneBytes, 0, b.remaining());
        return uPlaneBytes;
    }

    // extract V
    public static byte[] getVPlaneFromYuvImage(Image yuvImage) {

        ByteBuffer b = yuvImage.getPlanes()[2].getBuffer();
        byte[] vPlaneBytes = new byte[yuvImage.getHeight() * yuvImage.getPlanes()[2].getRowStride()];
        b.get(vPlaneBytes, 0, b.remaining());
        return vPlaneBytes;
    }

    // extract Y
    public static byte[] getYPlaneFromYuvImage(Image yuvImage) {
        ByteBuffer b = yuvImage.getPlanes()[0].getBuffer();
        byte[] yPlaneBytes = new byte[yuvImage.getHeight() * yuvImage.getPlanes()[0].getRowStride()];
        b.get(yPlaneBytes, 0, b.remaining());
        return yPlaneBytes;
    }

    // extract Y without stride
    public static byte[] getYPlaneFromYuvImageWoStride(byte[] data, int outputWidth, int outputHeight, int stride) {
        // strideDiff padding bytes are skipped after each row, and j is the start of each source
        // row. For example, with width 4, stride 6 and height 2, rows come from data[0..3] and
        // data[6..9], giving 8 output bytes.
        int strideDiff = stride - outputWidth;
        byte[] croppedLuminanceData = new byte[outputWidth * outputHeight];
        for (int i = 0, j = 0; i < outputHeight; i++, j += outputWidth + strideDiff) {
            for (int c = 0; c < outputWidth; c++) {
                croppedLuminanceData[i * outputWidth + c] = data[j + c];
            }
        }

        return croppedLuminanceData;
    }
}
