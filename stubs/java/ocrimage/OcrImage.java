package ocrimage;

import android.graphics.Bitmap;

/**
 * STAND-IN for the input image type of the on-device text recogniser that OcrDecoder was written
 * against (not served by Maven Central): a bitmap and its rotation in degrees.
 */
public class OcrImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private OcrImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static OcrImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new OcrImage(bitmap, rotationDegrees);
    }
}
