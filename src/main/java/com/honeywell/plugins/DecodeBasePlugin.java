/*
 * Draws a scan overlay over the camera preview: a crosshair aimer at the view centre and a line of
 * instruction text near the bottom, whose colour can follow frame brightness. Layout sizes are
 * recomputed from the view size on each draw and size change, and a horizontal fling near the
 * right edge opens or closes the settings bar flag. onStart fetches the decoder and turns the
 * flash on if enabled, and onStop turns it off if it is on; errors in each step are logged and
 * swallowed.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.misc.HSMLog;

public abstract class DecodeBasePlugin extends SwiftPlugin implements GestureDetector.OnGestureListener
{
	private Paint paintAimer;
	private Paint paintText, paintBlack, paintSettingsText;
	private Paint paintSettingsBar;
	/**
	 * Derived in adjustGUIScalars, so these stay zero until the first size change or draw.
	 */
	private int aimerSize;
	private int halfWidth, halfHeight;

	private Context appContext;
	private HSMDecoder decoder;

	protected boolean enableAimer;
	protected boolean enableSound;
	protected boolean enableFlash;
	protected boolean enableAutoContrast;
	protected boolean enableSettingsBar;
	/**
	 * Set only by onFling in this class.
	 */
	protected boolean isSettingsBarOpen; // determines if the
												// settings bar is in the
												// open position

	protected String overlayText;
	protected boolean hideAimer;
	protected boolean hideOverlayText;

	public DecodeBasePlugin(Context context)
	{
		super(context);

		try
		{
			this.appContext = context;

			paintAimer = new Paint();
			paintAimer.setStyle(Paint.Style.FILL_AND_STROKE);
			paintAimer.setColor(Color.argb(255, 238, 49, 36));
			paintAimer.setStrokeWidth(2);

			paintBlack = new Paint();
			paintBlack.setStyle(Paint.Style.STROKE);
			paintBlack.setColor(Color.argb(185, 40, 40, 40));
			paintBlack.setStrokeWidth(6);

			paintSettingsText = new Paint();
			paintSettingsText.setStyle(Paint.Style.FILL_AND_STROKE);
			paintSettingsText.setColor(Color.WHITE);
			paintSettingsText.setStrokeWidth(1);
			paintSettingsText.setTextSize(45);
			paintSettingsText.setShadowLayer(2, 2, 2, Color.BLACK);

			paintText = new Paint();
			paintText.setStyle(Paint.Style.FILL);
			paintText.setColor(Color.WHITE);
			paintText.setStrokeWidth(2);
			paintText.setTextSize(35);
			paintText.setShadowLayer(2, 2, 2, Color.BLACK);

			paintSettingsBar = new Paint();
			paintSettingsBar.setStyle(Paint.Style.FILL_AND_STROKE);
			paintSettingsBar.setColor(Color.GRAY);
			paintSettingsBar.setAlpha(75);
			paintSettingsBar.setShadowLayer(6, -6, 0, Color.BLACK);

			enableAimer = true;
			enableSound = true;
			enableFlash = false;
			enableAutoContrast = false;
			enableSettingsBar = false;

			isSettingsBarOpen = false;

			overlayText = "Place barcode completely inside viewfinder";

			hideAimer = false;
			hideOverlayText = false;
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
	}

	/**
	 * Aimer arm length is width/15 in portrait and width/19 otherwise, e.g. 1080 in portrait gives
	 * 72; text size is width/25 capped at 43, so 720 gives 28 and 1080 gives 43, and settings text
	 * is width/42.
	 */
	private void adjustGUIScalars(int width, int height)
	{
		try
		{
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				aimerSize = width / 15;
			else
				aimerSize = width / 19;

			paintText.setTextSize(Math.min(width / 25, 43));
			paintSettingsText.setTextSize(width / 42);

			halfWidth = width / 2;
			halfHeight = height / 2;
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
	}

	public void beepIfSoundEnabled()
	{
		if (isSoundEnabled())
			SwiftPluginHelper.beep(appContext);
	}

	public void enableAimer(boolean enable)
	{
		enableAimer = enable;
	}

	public void enableAutoContrastText(boolean enable)
	{
		enableAutoContrast = enable;
	}

	public void enableFlash(boolean enable)
	{
		enableFlash = enable;
	}

	public void enableSound(boolean enable)
	{
		enableSound = enable;
	}

	public boolean isFlashEnabled()
	{
		return enableFlash;
	}

	public boolean isSoundEnabled()
	{
		return enableSound;
	}

	@Override
	public void onDecode(HSMDecodeResult[] decodeResults)
	{
		super.onDecode(decodeResults);
	}

	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		try
		{
			// Recomputed on every frame so an orientation change updates the aimer size even
			// without a size change.
			adjustGUIScalars(getWidth(), getHeight());

			if (enableAimer && !hideAimer)
				SwiftPluginHelper.drawAimer(canvas, halfWidth, halfHeight, aimerSize, paintAimer);

			if (overlayText.length() > 0 && !hideOverlayText)
			{
				int textLength = (int) paintText.measureText(overlayText);

				// Centres the text horizontally, with its baseline one text size above the bottom
				// edge.
				canvas.drawText(overlayText, (halfWidth - textLength / 2), getHeight() - paintText.getTextSize(),
						paintText);
			}
		} catch (Exception e)
		{
			HSMLog.e(e);
		}

		// Requests another draw, so the overlay repaints continuously and picks up changes to
		// flags, text and colours.
		invalidate();
	}

	/**
	 * halfWidth * 2 is the view width (one less for odd widths) and the edge zone is its last 100
	 * px; with width 1080 a left-to-right fling ending at 1000 closes the bar, and a right-to-left
	 * fling starting at 1000 opens it. Returns false in every case.
	 */
	public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY)
	{

		try
		{
			float startX = startEvent.getRawX(); // start touch's raw x
													// position
			float endX = endEvent.getRawX(); // end touch's raw x position

			// if the gesture was from left to right and the user lifted their
			// finger near the right edge, close the settings bar
			if (startX < endX && endX >= ((halfWidth * 2) - 100))
			{
				isSettingsBarOpen = false;
			}
			else if (startX > endX && startX >= ((halfWidth * 2) - 100)) // else if the gesture was from right to left
																			// and started near the right edge, open it
			{
				isSettingsBarOpen = true;
			}
		} catch (Exception e)
		{
			HSMLog.e(e);
		}

		return false;
	}

	public void onImage(byte[] result, int width, int height)
	{
		try
		{
			super.onImage(result, width, height);

			if (enableAutoContrast)
			{
				// pos is width times (height minus text size), so the loop reads the buffer from
				// there to its end; e.g. 640x480 with text size 35 starts at 284800.
				int pos = (int) (width * (height - paintText.getTextSize()));
				int meanValue = 0, mean = 0;
				for (int i = pos; i < result.length; i++)
				{
					meanValue += result[i];
				}

				// Bytes are summed as signed Java values, so a positive mean selects white text
				// and zero or below selects black; if pos reaches the buffer end the division
				// throws, the exception is logged and the colour is left unchanged.
				mean = meanValue / (result.length - pos);

				if (mean + 127 > 127.0F)
					paintText.setColor(Color.WHITE);
				else
					paintText.setColor(Color.BLACK);
			}
		} catch (Exception e)
		{
			HSMLog.e(e);
		}
	}

	public void onLongPress(MotionEvent e)
	{

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	public void onShowPress(MotionEvent e)
	{

	}

	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);

		adjustGUIScalars(width, height);
	}

	@Override
	public void onStart()
	{
		try
		{
			super.onStart();

			// The decoder is fetched here, so the flash turns on only if enableFlash was set
			// before start.
			decoder = HSMDecoder.getInstance(appContext);

			if (enableFlash)
				decoder.toggleFlash(true);
		} catch (Exception e)
		{
			HSMLog.e(e);
		}
	}

	@Override
	public void onStop()
	{
		try
		{
			super.onStop();

			// The null check covers onStop being called before onStart has set the decoder.
			if (decoder != null && decoder.isFlashToggled())
				decoder.toggleFlash(false);
		} catch (Exception e)
		{
			HSMLog.e(e);
		}
	}

	public void setAccentColor(int color)
	{
	}

	public void setAimerColor(int color)
	{
		paintAimer.setColor(color); // sets the color of the aimer
	}

	public void setHideAimer(boolean hide)
	{
		hideAimer = hide;
	}

	/**
	 * An empty string stops the text being drawn, since onDraw skips zero-length text.
	 */
	public void setText(String text)
	{
		overlayText = text; // sets the overlay text
	}

	public void setTextColor(int color)
	{
		paintText.setColor(color); // sets the color of the overlay text
	}
}
