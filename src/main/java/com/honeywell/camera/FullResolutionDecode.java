/*
 * Takes one still picture through CameraManager and decodes it. scanBarcode sets the zoom, queues
 * a callback buffer and requests a JPEG picture. The JPEG callback turns that picture into one
 * luminance byte per pixel, saves it, and passes it to DecodeManager. It then reports success or
 * failure to PluginManager and restarts the preview. Both callbacks read the static context, so
 * scanBarcode must have run first.
 */
package com.honeywell.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.widget.Toast;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginManager;

import java.nio.ByteBuffer;

public class FullResolutionDecode {

    static Context context;
    /**
     * The length equals the width and height constants below: 2592 × 1944 = 5,038,848, one byte
     * per pixel.
     */
    static byte[] callbackBuffer = new byte[5038848];

    private static final int callbackBufferWidth = 2592;
    private static final int callbackBufferHeight = 1944;

    public static void scanBarcode(Context context)
    {
        FullResolutionDecode.context = context;
        CameraManager.getInstance(context).setZoom(15);
        CameraManager.getInstance(context).addCallbackBuffer(callbackBufferWidth, callbackBufferHeight);

        CameraManager.getInstance(context).takePicture(null, null, myPictureCallback_JPG);

    }

    /**
     * Decodes the static callbackBuffer with fixed dimensions instead of the picture bytes,
     * reports the outcome, and restarts the preview.
     */
    static Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] arg0, Camera arg1) {
            Toast.makeText(context, "On RAW length = " + ((arg0 == null)? "null" : arg0.length), Toast.LENGTH_SHORT).show();

            final HSMDecodeResult[] decodeResult = DecodeManager.getInstance(context).decode(callbackBuffer, 2528, 1856);

            if (decodeResult.length > 0)
                PluginManager.onDecode(decodeResult);
            else
                PluginManager.onDecodeFailed();

            CameraManager.getInstance(context).startPreview();
        }
    };

    static Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        public void onPictureTaken(byte[] arg0, Camera arg1) {
            Bitmap bp = BitmapFactory.decodeByteArray(arg0, 0, arg0.length);

            Toast.makeText(context, "On BMP length = " + bp.getByteCount() + " " + bp.getWidth() + "," + bp.getHeight(), Toast.LENGTH_LONG).show();

            // The buffer is sized to the bitmap's byte count, so it holds every pixel byte in the
            // bitmap's own configuration.
            ByteBuffer b = ByteBuffer.allocate(bp.getByteCount());
            bp.copyPixelsToBuffer(b);
            byte[] argb = null;
            argb = b.array();

            int size = bp.getWidth() * bp.getHeight();
            byte[] rawImg = new byte[size];

            // Four source bytes are read per output pixel, with i indexing the output and j the
            // first byte of each pixel. The weights are the Rec. 709 luma coefficients, so a pixel
            // 255,0,0 gives 0.2126 × 255 ≈ 54.2.
            for (int i = 0, j = 0; i < size; i++, j += 4) {
                double luminance = 0.2126 * (argb[j] & 0xFF) + 0.7152 * (argb[j + 1] & 0xFF) + 0.0722 * (argb[j + 2] & 0xFF);
                // The cast drops the fraction; 54.2 becomes 54, and 200.0 stores as byte -56,
                // which has the same bits as unsigned 200.
                rawImg[i] = (byte) luminance;
            }

            com.honeywell.barcode.ImageUtils.SaveRawImage("rawBMP.bmp", rawImg);

            // The width and height come from the bitmap, so they match the length of rawImg.
            final HSMDecodeResult[] decodeResult = DecodeManager.getInstance(context).decode(rawImg, bp.getWidth(), bp.getHeight());

            if (decodeResult.length > 0)
                PluginManager.onDecode(decodeResult);
            else
                PluginManager.onDecodeFailed();

            // The legacy camera API stops the preview after takePicture, so it is restarted once
            // the result has been reported.
            CameraManager.getInstance(context).startPreview();
        }
    };
}
