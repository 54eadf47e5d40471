package com.honeywell.barcode;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.honeywell.misc.HSMLog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns the decoder's 8-bit luminance frames (one byte per pixel, rows of width bytes) into
 * greyscale bitmaps and image files. Not to be confused with com.honeywell.camera.ImageUtils,
 * which pulls those frames out of camera images.
 */
public class ImageUtils {

    public static Bitmap CreateGreyscaleBitmap(byte[] data, int width, int height) {
        return createGreyscaleBitmap(data, width, new Rect(0, 0, width, height));
    }

    /**
     * Crops the frame to the box around the barcode's four corners (clamped to the frame) and
     * encodes it as a greyscale JPEG.
     * @return the JPEG bytes, or null when the box is empty
     */
    public static byte[] CreateCroppedGreyscaleJpg(byte[] data, int width, int height, BarcodeBounds bounds, int quality) {
        Rect crop = new Rect(0, 0, width, height);
        if (bounds != null) {
            Point[] corners = {bounds.getTopLeft(), bounds.getTopRight(), bounds.getBottomRight(), bounds.getBottomLeft()};
            Rect box = new Rect(corners[0].x, corners[0].y, corners[0].x, corners[0].y);
            for (Point p : corners) {
                box.union(p.x, p.y);
            }
            if (!crop.intersect(box)) {
                return null;
            }
        }
        if (crop.isEmpty()) {
            return null;
        }
        return compress(createGreyscaleBitmap(data, width, crop), Bitmap.CompressFormat.JPEG, quality);
    }

    public static boolean SaveImageAsJPG(String filename, byte[] data, int width, int height, int quality) {
        return writeFile(filename, compress(CreateGreyscaleBitmap(data, width, height), Bitmap.CompressFormat.JPEG, quality));
    }

    public static boolean SaveImageAsPNG(String filename, byte[] data, int width, int height) {
        return writeFile(filename, compress(CreateGreyscaleBitmap(data, width, height), Bitmap.CompressFormat.PNG, 100));
    }

    /**
     * Writes the bytes as they are, with no header.
     */
    public static boolean SaveRawImage(String filename, byte[] data) {
        return writeFile(filename, data);
    }

    private static Bitmap createGreyscaleBitmap(byte[] data, int width, Rect crop) {
        int w = crop.width();
        int h = crop.height();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = (crop.top + y) * width + crop.left;
            for (int x = 0; x < w; x++) {
                int grey = data[row + x] & 0xFF;
                pixels[y * w + x] = 0xFF000000 | (grey << 16) | (grey << 8) | grey;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    private static boolean writeFile(String filename, byte[] data) {
        if (filename == null || data == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(filename)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            HSMLog.e(e);
            return false;
        }
    }
}
