/*
 * Draws a numbered outline over each barcode decoded from the camera preview and lets the user
 * pick one by touching its outline or by speaking its number. onDecode maps each result's corners
 * from image to view coordinates and replaces the frame list, which onDraw renders and then
 * invalidates so drawing repeats every pass. Numbers are keyed on barcode content plus symbology
 * in a table that onStart clears, so a barcode keeps its number across decodes. A touch or a
 * recognized digit marks the frame selected, finishes the plugin and hands that one result to
 * every registered listener.
 */
package com.honeywell.plugins.ar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.camera.CameraManager;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.CanvasIcon;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.decode.DecodeResultListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class AugmentedRealityPlugin extends DecodeBasePlugin implements EarsEventListener, TextToSpeech.OnInitListener
{
	/**
	 * Counts decode failures since the last clear; successful decodes do not reset it.
	 */
	private int						iFailures;
	/**
	 * View size used to map barcode corners, refreshed by each draw and size change.
	 */
	private int						viewWidth, viewHeight;
	private Paint					paintFrame;
	private Paint					paintText;
	private Paint					paintSelected;
	private CanvasIcon				touchIcon;
	private CanvasIcon				speakIcon;
	private boolean					speechEnabled;
	/**
	 * Set once a frame is chosen by touch; while set, only selected frames get outlines and
	 * further touches are ignored.
	 */
	private boolean					touched;
	/**
	 * Text drawn centred at the bottom of the view; empty when no speech is in progress.
	 */
	private String					speechOverlay;
	private Ears					ears;
	private Context					appContext;
	private TextToSpeech			mouth;
	private ArrayList<ARFrame>		arFrames;
	/**
	 * Maps content plus symbology to the assigned number, stored as a string.
	 */
	private Hashtable<String, String> frameNumHashTable;

	public AugmentedRealityPlugin(Context context, Boolean enableSpeech)
	{
		super(context);
		appContext=context;

		paintFrame = new Paint();
		paintFrame.setStyle(Paint.Style.FILL_AND_STROKE);
		paintFrame.setColor(Color.argb(255, 238, 49, 36));
		paintFrame.setStrokeWidth(4.0f);
		paintFrame.setMaskFilter(new BlurMaskFilter(6.0f, BlurMaskFilter.Blur.SOLID));

		paintText = new Paint();
		paintText.setStyle(Paint.Style.FILL_AND_STROKE);
		paintText.setColor(Color.argb(255, 238, 49, 36));
		paintText.setStrokeWidth(4.0f);
		paintText.setTextSize(60.0f);

		paintSelected = new Paint();
		paintSelected.setStyle(Paint.Style.FILL_AND_STROKE);
		paintSelected.setColor(Color.YELLOW);
		paintSelected.setStrokeWidth(1.0f);
		paintSelected.setAlpha(100);

		enableSpeech(enableSpeech);

		touchIcon = new CanvasIcon(SwiftPluginHelper.loadImageFromResourceDrawable(context, "hsm_touch"));
		speakIcon = new CanvasIcon(SwiftPluginHelper.loadImageFromResourceDrawable(appContext, "hsm_speak"));
	}

	/**
	 * Numbers are size plus one and entries are only added, so the first barcode seen gets 1, the
	 * second 2, and a repeat gets its old number back until onStart clears the table.
	 */
	private int AssignFrameNumber(HSMDecodeResult result)
	{
		// Create a unique code for the barcode
		String strKey = ""+result.getBarcodeData()+
				result.getSymbology();

		// Do we already have an assigned number?
		String scannedNum = frameNumHashTable.get(strKey);
		if (scannedNum != null)
		{
			return Integer.parseInt(scannedNum);
		}
		else
		{
			// Nope, create a new assignment
			Integer num = frameNumHashTable.size() + 1;
			frameNumHashTable.put(strKey, num.toString());
			return num;
		}
	}

	/**
	 * Every registered listener must be a DecodeResultListener, as the cast requires; the plugin
	 * is finished before they are called.
	 */
	private void NotifyListeners(ARFrame frame)
	{
		beepIfSoundEnabled();

		frame.selected = true;
		HSMDecodeResult[] results = new HSMDecodeResult[1];
		results[0] = frame.result;
		
		finish();

		// Call the listeners
		List<PluginResultListener> listeners = getResultListeners();
		for(PluginResultListener item : listeners)
			((DecodeResultListener)item).onHSMDecodeResult(results);
		
		signalResultFound(20);
	}
	
	private void adjustGUIScalars(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Acts only on a change of state; each enable makes a new TextToSpeech, but an Ears instance
	 * only when a network and a recognition service are present, so ears may stay null.
	 */
	public void enableSpeech(Boolean enabled)
	{
		if(enabled && !speechEnabled)
		{
			if(Ears.IsAvailable(appContext))
			{
				ears = new Ears(appContext);
				ears.enableListenBeep(false);
				ears.setOnEarsEventListener(this);
			}
			mouth = new TextToSpeech(appContext, this);

			speechEnabled = true;
		}
		else if(!enabled && speechEnabled)
		{
			// Disabling only stops listening; the recognizer and speech engine stay alive until
			// onDestroy.
			if(ears != null)
				ears.stopListening();

			speechEnabled = false;
		}
	}

	public Boolean isSpeechEnabled()
	{
		return speechEnabled;
	}

	@Override
	public void onBeginningOfSpeech()
	{
		speechOverlay = "Speech detected...";
	}

	@Override
	public void onDecode(HSMDecodeResult[] result)
	{
		try
		{
			super.onDecode(result);

			// Frames are built in a local list and swapped in at the end, so onDraw never sees a
			// half-filled list and an exception leaves the previous frames showing.
			ArrayList<ARFrame> frames = new ArrayList<ARFrame>();
			boolean usingFrontCamera = CameraManager.getInstance(appContext).usingFrontCamera();

			for (HSMDecodeResult decodeResult : result)
			{
				BarcodeBounds bb = decodeResult.getBarcodeBounds();

				int imageWidth = bb.getOriginalImageWidth();
				int imageHeight = bb.getOriginalImageHeight();

				int orientation = SwiftPluginHelper.getScreenRotation(appContext);

				// Get the view coordinates for the frame
				Point tl = SwiftPluginHelper.imgCoordToViewCoord(bb.getTopLeft(), viewWidth, viewHeight, imageWidth, imageHeight, orientation, usingFrontCamera);
				Point tr = SwiftPluginHelper.imgCoordToViewCoord(bb.getTopRight(), viewWidth, viewHeight, imageWidth, imageHeight, orientation, usingFrontCamera);
				Point bl = SwiftPluginHelper.imgCoordToViewCoord(bb.getBottomLeft(), viewWidth, viewHeight, imageWidth, imageHeight, orientation, usingFrontCamera);
				Point br = SwiftPluginHelper.imgCoordToViewCoord(bb.getBottomRight(), viewWidth, viewHeight, imageWidth, imageHeight, orientation, usingFrontCamera);

				int num = AssignFrameNumber(decodeResult);

				frames.add(new ARFrame(decodeResult, tl, tr, bl, br, num));
			}

			arFrames = frames;
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	@Override
	public void onDecodeFailed()
	{
		super.onDecodeFailed();

		// Clearing the touch lets all outlines show again.
		touched = false;

		iFailures++;
		// Count reaches 6 on the sixth failure, which clears the overlay and restarts the count at
		// 0.
		if(iFailures > 5)
		{
			arFrames = new ArrayList<ARFrame>();
			iFailures = 0;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if(ears != null)
			ears.dispose();

		if(mouth != null)
			mouth.shutdown();
	}

	@SuppressLint({ "DrawAllocation", "ClickableViewAccessibility" })
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		try
		{
			adjustGUIScalars(getWidth(), getHeight());

			// The speak icon starts at the touch icon's width plus 25, leaving a 10 pixel gap
			// after the touch icon that ends at 15 plus its width.
			touchIcon.Draw(canvas, 15, 15, paintSelected);
			if(speechEnabled)
				speakIcon.Draw(canvas, touchIcon.getWidth() + 25, 15, paintSelected);

			if(speechOverlay != "")
			{
				float sw = paintText.measureText(speechOverlay);
				// Centres the text: x is half the width minus half the text width, with the
				// baseline 20 pixels above the bottom.
				canvas.drawText(speechOverlay, (getWidth()/2) - (sw/2.0f), getHeight()-20, paintText);
			}

			for (ARFrame frame : arFrames)
			{
				if (frame.selected)
				{
					// Selected frames are filled with the translucent yellow paint, alpha 100,
					// under the outline.
					Path path = new Path();

					path.moveTo(frame.tl.x, frame.tl.y);
					path.lineTo(frame.tr.x, frame.tr.y);
					path.lineTo(frame.br.x, frame.br.y);
					path.lineTo(frame.bl.x, frame.bl.y);
					path.lineTo(frame.tl.x, frame.tl.y);

					canvas.drawPath(path, paintSelected);
				}

				// Equivalent to not touched or selected: all frames before a touch, only the
				// chosen one after.
				if(!touched || (touched && frame.selected))
				{
					canvas.drawLine(frame.tl.x, frame.tl.y, frame.tr.x, frame.tr.y, paintFrame);
					canvas.drawLine(frame.tr.x, frame.tr.y, frame.br.x, frame.br.y, paintFrame);
					canvas.drawLine(frame.br.x, frame.br.y, frame.bl.x, frame.bl.y, paintFrame);
					canvas.drawLine(frame.bl.x, frame.bl.y, frame.tl.x, frame.tl.y, paintFrame);

					Point location = frame.GetCentroid();

					String strNumber = "" + frame.number;
					float sw = paintText.measureText(strNumber);
					canvas.drawText(strNumber, location.x - (sw/2.0f), location.y, paintText);
				}
			}
		}
		catch(Exception ex)
		{ HSMLog.e(ex); }

		// Runs even after an exception, so the overlay keeps redrawing continuously.
		invalidate();
	}

	@Override
	public void onEndOfSpeech()
	{
		speechOverlay = "";
	}

	@Override
	public void onImage(byte[] bitmapBytes, int width, int height)
	{
		super.onImage(bitmapBytes, width, height);
	}

	@Override
	public void onInit(int status)
	{
		// Always sets US English, whatever the init status.
		mouth.setLanguage(Locale.US);
	}

	@Override
	public void onSizeChanged(int width, int height, int oldw, int oldh)
	{
		super.onSizeChanged(width, height, oldw, oldh);

		adjustGUIScalars(width, height);
	}

	/**
	 * Only one-character alternatives are tried, so only frames numbered 1 to 9 can be chosen by
	 * voice; higher numbers need a touch.
	 */
	@Override
	public void onSpeachRecognition(ArrayList<String> results)
	{
		try
		{
	    	if(results != null)
	    	{
	    		for(String item : results)
	        	{
	    			if(item.length() == 1)
	    			{
	    				int iNum = Integer.parseInt(item);
	    				for(ARFrame frame : arFrames)
	    				{
	    					if(frame.number == iNum)
	    					{
	    						// Speaks the matched digit back and flushes any queued speech.
	    						mouth.speak(item, TextToSpeech.QUEUE_FLUSH, null);
	    						NotifyListeners(frame);
	    						// One utterance selects one barcode, so the first match ends the
	    						// search.
	    						return;
	    					}
	    				}
	    			}
	        	}
	    	}
		}
		catch(Exception ex)
		{ }
	}

	@Override
	public void onStart()
	{
    	super.onStart();

    	// A fresh table restarts numbering at 1 for this session.
    	frameNumHashTable = new Hashtable<String, String>();

    	arFrames = new ArrayList<ARFrame>();
		touched = false;
		speechOverlay = "";
		iFailures = 0;

		enableSpeech(speechEnabled);
		// Listening starts only when speech is on and a recognizer could be created.
		if(speechEnabled && ears != null)
			ears.startListening();
	}

	@Override
	public void onStop()
	{
    	super.onStop();

    	if(ears != null)
    		ears.stopListening();
    }

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);

		// Only the first ACTION_DOWN before any selection is handled; later touches do nothing
		// until a failed decode clears the flag.
		if((!touched) && (event.getAction() == MotionEvent.ACTION_DOWN))
		{
			for(ARFrame frame : arFrames)
			{
				int[] pos = new int[2];
				getLocationInWindow(pos);

				// Screen coordinates minus the view's window position give view-local coordinates,
				// the same space the frame corners were mapped into.
				int x = (int) event.getRawX() - pos[0];
				int y = (int) event.getRawY() - pos[1];

				if(frame.IsPointWithin(x, y))
				{
					touched = true;

					NotifyListeners(frame);
					break;
				}
			}
		}

		// Returns true so the view keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	public void setAccentColor(int color)
	{
		super.setAccentColor(color);

		// The selected-frame fill keeps its yellow paint.
		paintFrame.setColor(color);
		paintText.setColor(color);
	}
}
