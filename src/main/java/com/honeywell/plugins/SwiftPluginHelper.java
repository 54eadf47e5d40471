package com.honeywell.plugins;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.GlobalState;
import com.honeywell.camera.CameraManager;
import com.honeywell.misc.HSMLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SwiftPluginHelper
{
    private static MediaPlayer mediaPlayer;
    private static Paint paintAimer;

    /**
     * Plays a beep
     * @param c the context of the application
     */
    public static void beep(Context c)
    {
	    try
		{
			// One player is shared by all callers and built with the first context given. If
			// MediaPlayer.create returns null, the next line throws, the error is logged, and the
			// next call tries again.
			if (mediaPlayer == null) // if the media player doesn't exist, then
										// create a new one
			{
				// Instantiate a new media player with a valid beep
				mediaPlayer = MediaPlayer.create(c, GlobalState.getResId(c, "raw", "hsm_beep"));
				mediaPlayer.setLooping(false);
			}

			// If the media player is playing a beep, then stop it
			if (mediaPlayer.isPlaying())
			{
				mediaPlayer.pause();
				mediaPlayer.seekTo(0);
			}
            mediaPlayer.start(); // play a new beep
	    }
	    catch (Exception e)
	    {
		    HSMLog.e(e);
	    }
    }

    /**
     * Converts a point on the screen to a point on the image, where the image and
     * screen size are different.
     *
     * <p>
     * Capturing onClick events nets you a MotionEvent with a coordinate point
     * (x, y). You can directly get an X and Y that map to this point through
     * the MotionEvent#getX() and MotionEvent#getY() methods.
     * </p>
     * @param screenPoint the touched point on the screen
     * @param screenWidth the screen width
     * @param screenHeight the screen height
     * @param imgWidth the width of the image
     * @param imgHeight the height of the image
     * @param rotationType is the camera rotated 90, 180, or 270 degrees currently?
     * @return a point containing the converted image coordinate
     */
    public static Point convertScreenToImage(Point screenPoint, int screenWidth, int screenHeight, int imgWidth, int imgHeight, int rotationType)
    {
        // Rotations other than 0, 90, 180 and 270 return (0, 0). Each branch is undone by the
        // matching branch of imgCoordToViewCoord, apart from truncation.
        Point img = new Point();

        // if the rotation is 0 degrees
        if (rotationType == 0)
        {
            // proportion screen point.x to screen width to percent, then apply percent to image width and save that as the image point x
            img.x = (int) (((float) screenPoint.x / (float) screenWidth) * ((float) imgWidth));
            // proportion screen point.y to screen height to percent, then apply percent to image height and save that as image point y
            img.y = (int) (((float) screenPoint.y / (float) screenHeight) * ((float) imgHeight));
        }
        else if (rotationType == 90) // if the rotation is 90 degrees
        {
            // At 90 degrees, screen y runs along image x and screen x runs backwards along image
            // y. Example: on a 1080 x 1920 screen with a 1920 x 1080 image, touch (270, 480) maps
            // to (480, 810).
            img.x = (int) (((float) screenPoint.y / (float) screenHeight) * (float)(imgWidth));
            img.y = (int) (((float) (screenWidth - screenPoint.x) / (float) screenWidth) * (float)(imgHeight));
        }
        else if (rotationType == 180) // if the rotation is 180 degrees
        {
            // At 180 degrees, both axes are reversed.
            img.x = (int) (((float) (screenWidth - screenPoint.x) / (float) screenWidth) * (float)(imgWidth));
            img.y = (int) (((float) (screenHeight - screenPoint.y) / (float) screenHeight) * (float)(imgHeight));
        }
        else if (rotationType == 270) // if the rotation is 270 degrees
        {
            // At 270 degrees, screen y runs backwards along image x and screen x runs along image
            // y.
            img.x = (int) (((float) (screenHeight - screenPoint.y) / (float) screenHeight) * (float)(imgWidth));
            img.y = (int) (((float) screenPoint.x / (float) screenWidth) * (float)(imgHeight));
        }

        return img; // return the converted image point
    }

    /**
     * Places the aimer in the specified coordinates on the canvas
     * @param canvas the canvas to draw a aimer on
     * @param centerX the x pos. of the aimer
     * @param centerY the y pos. of the aimer
     * @param size the size of the aimer
     */
    public static void drawAimer(Canvas canvas, int centerX, int centerY, int size)
    {
        // Built once and shared by every call to this overload. Callers wanting another look pass
        // their own Paint to the other overload.
        if (paintAimer == null)
        {
            paintAimer = new Paint();
            paintAimer.setStyle(Paint.Style.FILL_AND_STROKE);
            paintAimer.setColor(Color.RED);
            paintAimer.setStrokeWidth(5);
            paintAimer.setMaskFilter(new BlurMaskFilter(7, BlurMaskFilter.Blur.SOLID));
        }

        drawAimer(canvas, centerX, centerY, size, paintAimer);
    }

    /**
     * Creates a aimer at a specific point at a specific size using a specific {@link Paint} object and draws it onto a canvas
     * @param canvas the canvas to draw the aimer on
     * @param centerX the x pos. of the aimer
     * @param centerY the y pos. of the aimer
     * @param size the size of the aimer
     * @param paint the paint to use for drawing
     */
    public static void drawAimer(Canvas canvas, int centerX, int centerY, int size, Paint paint)
    {
        // Each arm extends size pixels both ways from the centre, so size 72 draws two 144-pixel
        // lines.
        canvas.drawLine(centerX - size, (float) centerY, centerX + size, (float) centerY, paint);
        canvas.drawLine((float) centerX, centerY - size, (float) centerX, centerY + size, paint);
    }

    /**
     * Gets the centroid (center point) of a {@link BarcodeBounds}
     * @param barcodeBounds the bounds of the barcode
     * @return the center point of the barcode
     */
    public static Point getBarcodeCentroid(BarcodeBounds barcodeBounds)
    {
        Point bottomLeft = barcodeBounds.getBottomLeft();
        Point bottomRight = barcodeBounds.getBottomRight();
        Point topLeft = barcodeBounds.getTopLeft();
        Point topRight = barcodeBounds.getTopRight();
        Point centroid = new Point();

        // The mean of the four corners, truncated toward zero. Corners (0,0), (10,0), (0,5) and
        // (10,5) give (5, 2).
        centroid.x = (bottomLeft.x + bottomRight.x + topLeft.x + topRight.x) / 4;
        centroid.y = (bottomLeft.y + bottomRight.y + topLeft.y + topRight.y) / 4;

        return centroid;
    }

    /**
     * Converts the coordinates found from the centroid, or center point, of a barcode from image coordinates into on screen view coordinates
     * @param barcodeBounds the bounds of the barcode
     * @param screenWidth the screen's width (images tend to be bigger than the screen itself)
     * @param screenHeight the screen's height (images tend to be bigger than the screen itself)
     * @param orientation is the camera rotated 0, 90, 180, or 270 degrees currently?
     * @return the on screen coordiates of the centroid
     */
    public static Point getBarcodeCentroidAsScreenCoords(BarcodeBounds barcodeBounds, int screenWidth, int screenHeight, int orientation)
    {
        // The image size comes from the bounds themselves, so the result is scaled against the
        // frame the barcode was found in.
        return imgCoordToViewCoord(getBarcodeCentroid(barcodeBounds), screenWidth, screenHeight, barcodeBounds.getOriginalImageWidth(), barcodeBounds.getOriginalImageHeight(), orientation);
    }

    /**
     * Loads an image from a webserver
     * @param url the URL to load from
     * @return a bitmap containing the image
     */
    public static Bitmap getBitmapFromURL(String url)
    {
        try
        {
            // Must not run on the main thread: Android throws NetworkOnMainThreadException there,
            // which is not an IOException and escapes this method. Returns null on an IO failure
            // or when the data is not a decodable image.
            HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
            InputStream in = null;
            try
            {
                connection.setDoInput(true);
                connection.connect();

                in = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap;
            }
            finally
            {
                closeQuietly(in);
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
	        HSMLog.e(e);
            return null;
		}

    }

    /**
     * Gets the rotation of the screen
     * @param context the context to get the screen's rotation for
     * @return the degrees of rotation of the screen
     */
    @SuppressLint("NewApi")
    public static int getScreenRotation(Context context)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay(); // get the default display
        int rotationConstant = display.getRotation(); // get the rotation
        int degreesRot = 0; // initial rotation in degrees

        // An unrecognised rotation constant leaves the rotation at 0.
        switch (rotationConstant) // the rotation constant needs to be converted into degrees in the proper order
        {
            case Surface.ROTATION_0:
                degreesRot = 0; // 0 degrees
                break;
            case Surface.ROTATION_90:
                degreesRot = 90; // 90 degrees
                break;
            case Surface.ROTATION_180:
                degreesRot = 180; // 180 degrees
                break;
            case Surface.ROTATION_270:
                degreesRot = 270; // 270 degrees
                break;
        }

        // For the rear camera, the result is sensor minus display rotation, kept within 0 to 359.
        // Sensor 90 with display 270 gives 180.
        int sensorOrientation = CameraManager.getInstance(context).getScreenOrientation(); // the sensor orientation

        // properly calculate the screen rotation using the camera's sensor orientation and whether its the front (e.g. selfie/video calling camera) or rear facing camera
        if (CameraManager.getInstance(context).usingFrontCamera()) // front camera
        {
            // For the front camera, the two angles add and the sum is negated; the outer modulo
            // maps 360 to 0. Sensor 270 with display 90 gives 0.
            return (360 - ((sensorOrientation + degreesRot) % 360)) % 360;
        }

        // rear camera
        return (sensorOrientation - degreesRot + 360) % 360;
    }

    /**
     * Converts a coordinate from an image into where it would be on screen
     * @param imgCoordToConvert the image point to convert
     * @param screenWidth the screen's width (images tend to be bigger than the screen itself)
     * @param screenHeight the screen's height (images tend to be bigger than the screen itself)
     * @param imgWidth the original image's width
     * @param imgHeight the original image's height
     * @param rotationType is the camera rotated 0, 90, 180, or 270 degrees currently?
     * @return the same point on the screen as what was at the point in the image
     */
    public static Point imgCoordToViewCoord(Point imgCoordToConvert, int screenWidth, int screenHeight, int imgWidth, int imgHeight, int rotationType)
    {
        // Rotations other than 0, 90, 180 and 270 return (0, 0).
        Point view = new Point();

        if (rotationType == 0) // if the rotation is 0 degrees
        {
            // proportion image point.x to image width to percent, then apply percent to screen width and save that as the view point x
            view.x = (int) ((float) imgCoordToConvert.x / (float) imgWidth * (float) (screenWidth));
            // proportion image point.y to image height to percent, then apply percent to screen height and save that as the view point y
            view.y = (int) ((float) imgCoordToConvert.y / (float) imgHeight * (float) (screenHeight));
        }
        else if (rotationType == 90) // if the rotation is 90 degrees
        {
            // This reverses the 90-degree branch of convertScreenToImage. Image point (480, 810)
            // in a 1920 x 1080 image maps back to (270, 480) on a 1080 x 1920 screen.
            view.x = (int) ((float) (imgHeight - imgCoordToConvert.y) / (float) (imgHeight) * (float) (screenWidth));
            view.y = (int) ((float) imgCoordToConvert.x / (float) (imgWidth) * (float) (screenHeight));
        }
        else if (rotationType == 180) // if the rotation is 180 degrees
        {
            view.x = (int) ((float) (imgWidth - imgCoordToConvert.x) / (float) (imgWidth) * (float) (screenWidth));
            view.y = (int) ((float) (imgHeight - imgCoordToConvert.y) / (float) (imgHeight) * (float) (screenHeight));
        }
        else if (rotationType == 270) // if the rotation is 270 degrees
        {
            view.x = (int) ((float) (imgCoordToConvert.y) / (float) (imgHeight) * (float) (screenWidth));
            view.y = (int) ((float) (imgWidth - imgCoordToConvert.x) / (float) (imgWidth) * (float) (screenHeight));
        }

        return view;
    }

    /**
     * Loads an image from the drawable folder
     * @param c the context (important for resources)
     * @param filename the filename of the image in the drawable folder
     * @return the bitmap loaded from the resource folder
     */
	public static Bitmap loadImageFromResourceDrawable(Context c, String filename)
    {
	    return loadImageFromResourceFrom(c,"drawable",filename);
    }

    /**
     * Loads an image from the raw folder
     * @param c the context (important for resources)
     * @param filename the filename of the image in the raw folder
     * @return the bitmap loaded from the resource folder
     */
    public static Bitmap loadImageFromResourceRaw(Context c, String filename)
    {
	    return loadImageFromResourceFrom(c,"raw",filename);
    }
    
    private static Bitmap loadImageFromResourceFrom(Context c, String rawOrDrawable, String filename)
    {
        try
        {
            String path = "android.resource://" + c.getPackageName() + "/" + rawOrDrawable + "/" + filename;

            Uri uri = Uri.parse(path);
            InputStream in = c.getContentResolver().openInputStream(uri);
            try
            {
                return BitmapFactory.decodeStream(in, null, null);
            }
            finally
            {
                closeQuietly(in);
            }
        }
        catch (FileNotFoundException e)
        {
	        HSMLog.e(e);
        }
        return null;
    }

    private static void closeQuietly(InputStream in)
    {
        if (in == null)
        {
            return;
        }
        try
        {
            in.close();
        }
        catch (IOException e)
        {
            HSMLog.e(e);
        }
    }

	/*
	 * The same as imgCoordToViewCoord but will work with a
	 * barcode Bitmap that has been mirrored, where rotationType
	 * is the mirrored barcode bitmap's rotation in degrees
	 */
	public static Point imgCoordToViewCoord(Point imgCoordToConvert, int screenWidth, int screenHeight, int imgWidth, int imgHeight, int rotationType, boolean flipped)
	{
		// Input that is not mirrored goes through the plain conversion.
		if (!flipped)
		{
			return imgCoordToViewCoord(imgCoordToConvert, screenWidth, screenHeight, imgWidth, imgHeight, rotationType);
		}

		// Rotations other than the four listed return (0, 0).
		Point view = new Point();

		// Compared with the plain conversion, every branch reverses the image x term, which undoes
		// a horizontal mirror.
		if (rotationType == 0) // if the rotation is 0 degrees
		{
			// mirror image point.x, proportion it to image width, then apply that to screen width as the view point x
			view.x = (int) ((float) (imgWidth - imgCoordToConvert.x) / (float) imgWidth * (float) (screenWidth));
			// proportion image point.y to image height to percent, then apply percent to screen height and save that as the view point y
			view.y = (int) ((float) imgCoordToConvert.y / (float) imgHeight * (float) (screenHeight));
		}
		else if (rotationType == 90) // if the rotation is 90 degrees
		{
			view.x = (int) ((float) (imgHeight - imgCoordToConvert.y) / (float) (imgHeight) * (float) (screenWidth));
			view.y = (int) ((float) (imgWidth - imgCoordToConvert.x) / (float) (imgWidth) * (float) (screenHeight));
		}
		else if (rotationType == 180) // if the rotation is 180 degrees
		{
			view.x = (int) ((float) imgCoordToConvert.x / (float) imgWidth * (float) (screenWidth));
			view.y = (int) ((float) (imgHeight - imgCoordToConvert.y) / (float) (imgHeight) * (float) (screenHeight));
		}
		else if (rotationType == 270) // if the rotation is 270 degrees
		{
			view.x = (int) ((float) (imgCoordToConvert.y) / (float) (imgHeight) * (float) (screenWidth));
			view.y = (int) ((float) imgCoordToConvert.x / (float) (imgWidth) * (float) (screenHeight));
		}

		return view;
	}
    
}
