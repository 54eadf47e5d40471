package com.honeywell.plugins.decode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.WindowMode;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;

/**
 * This plugin will add a window overlay to the view.<br/><br/>
 *
 * By default the window covers the center of the view, starting at a quarter of the width and height from each edge.
 * Use getWindow_2() to get the size and position of the window.<br/>
 * <br/>
 * When a barcode is decoded a beep is sounded if sound is enabled and the result listeners are notified.<br/>
 * <br/>
 * In windowing mode, the barcode bounds of each result are shifted by the window's offset in the camera image.
 * Using touch the size and position of the window can be changed.<br/>
 */
public class WindowingPlugin extends DecodeBasePlugin 
{
	private WindowMode mode = WindowMode.CENTERING;
    private int viewWidth = 0, viewHeight = 0;
    private HSMDecoder decoder;
    private Paint paintBlack, paintRed, paintFrame, paintAlpha;
    private Rect top, bottom, left, right;
    private Rect rect;
    private Context appContext;
    // touchResizingEnabled means that the user can draw the window with one or two fingers
    private Boolean touchResizingEnabled = true;
    private int aimerSize;
    
    /**
     * Constructor that creates a plugin to add a window overlay<br/><br/>
     * By default the window covers the center of the view, starting at a quarter of the width and height from each edge.<br/>
     */
    public WindowingPlugin(Context appContext)
    {
    	super(appContext);
    	
		this.appContext = appContext;
		paintBlack = new Paint(); 
	    paintBlack.setStyle(Paint.Style.STROKE);
	    paintBlack.setColor(Color.BLACK);
	    paintBlack.setStrokeWidth(5);
	    paintBlack.setMaskFilter(new BlurMaskFilter(7, BlurMaskFilter.Blur.SOLID));
	    Typeface wind_tf = Typeface.create("Arial", Typeface.NORMAL);
	    paintRed = new Paint();
	    paintRed.setStyle(Paint.Style.FILL_AND_STROKE);
	    paintRed.setColor(Color.argb(0xff, 0xee, 0x31, 0x24));
	    paintRed.setStrokeWidth(3);
	    paintRed.setTextSize(30);
	    paintRed.setTypeface(wind_tf);
	    // keep the frame separate in case the user wants to change the color
	    paintFrame = new Paint(); 
	    paintFrame.setStyle(Paint.Style.FILL_AND_STROKE);
	    paintFrame.setColor(Color.argb(0xff, 0xee, 0x31, 0x24));
	    paintFrame.setStrokeWidth(3);
	    paintFrame.setTextSize(30);
	    paintFrame.setTypeface(wind_tf);
	    
	    paintAlpha = new Paint();
	    paintAlpha.setAlpha(100);
	    top = new Rect();
	    bottom = new Rect();
	    left = new Rect();
	    right = new Rect();
	    
	    // Starts with the aimer hidden and the overlay text set.
	    hideAimer = true;
	    setText("Place barcode at least partially within box");
	    decoder = HSMDecoder.getInstance(appContext);
    }

    /**
     * finish() runs before the listeners are called. Every registered listener must implement
     * DecodeResultListener, or the cast throws and the exception is caught in onDecode.
     */
    private void NotifyListeners(HSMDecodeResult[] results) {
        finish();
        for (PluginResultListener listener : getResultListeners()) {
            ((DecodeResultListener) listener).onHSMDecodeResult(results);
        }
    }
	
    /**
     * Maps the on-screen window to the decoder's window, as whole percentages of the camera
     * picture size. Does nothing until both the decoder and the window rect exist, and relies on
     * viewWidth and viewHeight being current.
     */
    private void SetDecodeWindow() {
        if (decoder == null)
        	return;
        
        if (rect == null)
        	return;
        
        int rotation = SwiftPluginHelper.getScreenRotation(appContext);
        int pictureWidth = decoder.getCameraWidthSize();
        int pictureHeight = decoder.getCameraHeightSize();
        Point topleft = new Point(rect.left, rect.top);
        Point topright = new Point(rect.right, rect.top);
        Point bottomright = new Point(rect.right, rect.bottom);
        Point bottomleft = new Point(rect.left, rect.bottom);
        Point newtopleft = SwiftPluginHelper.convertScreenToImage(topleft, viewWidth, viewHeight, pictureWidth, pictureHeight, rotation);
        Point newtopright = SwiftPluginHelper.convertScreenToImage(topright, viewWidth, viewHeight, pictureWidth, pictureHeight, rotation);
        Point newbottomright = SwiftPluginHelper.convertScreenToImage(bottomright, viewWidth, viewHeight, pictureWidth, pictureHeight, rotation);
        Point newbottomleft = SwiftPluginHelper.convertScreenToImage(bottomleft, viewWidth, viewHeight, pictureWidth, pictureHeight, rotation);
        // Takes the bounding box of all four mapped corners because rotation can send the screen's
        // top-left corner to any corner of the image.
        int left = Math.min(newtopleft.x, Math.min(newtopright.x, Math.min(newbottomright.x, newbottomleft.x)));
        int right = Math.max(newtopleft.x, Math.max(newtopright.x, Math.max(newbottomright.x, newbottomleft.x)));
        int top = Math.min(newtopleft.y, Math.min(newtopright.y, Math.min(newbottomright.y, newbottomleft.y)));
        int bottom = Math.max(newtopleft.y, Math.max(newtopright.y, Math.max(newbottomright.y, newbottomleft.y)));
        // Truncates toward zero: a left edge at 319 of a 1280-wide picture gives 24.92, so 24. A
        // very narrow window can collapse to equal percentages.
        int xleft =(int) ((float)left/(float)pictureWidth * 100);
        int xright =(int) ((float)right/(float)pictureWidth * 100);
        int ytop =(int) ((float)top/(float)pictureHeight * 100);
        int ybottom =(int) ((float)bottom/(float)pictureHeight * 100);
        // The decoder window is only set when it still has area after truncation; otherwise the
        // previous decoder window stays in effect.
        if ((xright > xleft) && (ybottom > ytop)) {
        	decoder.setWindow(xleft, xright, ytop, ybottom);
        }
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    @Override
    public void onDecodeFailed() {
   		super.onDecodeFailed();
    }

    /**
     * If no window exists yet, this returns after the base handling without a beep or any listener
     * notification.
     */
    @Override
    public void onDecode(HSMDecodeResult[] results)
    {
    		try {
    			super.onDecode(results);
    			if(this.rect == null)
    				return;
    	
    	        beepIfSoundEnabled();
    	        // Only in WINDOWING mode are result bounds moved by the window's top-left offset
    	        // in image coordinates. In other modes the bounds are passed on unchanged.
    	        if (mode == WindowMode.WINDOWING) {
    					int rotation = SwiftPluginHelper.getScreenRotation(appContext);
    					int pictureWidth = decoder.getCameraWidthSize();
    					int pictureHeight = decoder.getCameraHeightSize();
    				    Bitmap bitmap = decoder.getLastImage();
    					Log.d("WindowingPlugin","LastImage: " + bitmap.getWidth() + "x" + bitmap.getHeight());
    			        for (HSMDecodeResult result : results) {
    	 			        final int [] newBoundingBoxCoords = new int [8];
    			    		final int [] newTopLeft = new int [2];
    			    		final int [] newTopRight = new int[2];
    			    		final int [] newBottomRight = new int [2];
    			    		final int [] newBottomLeft = new int[2];
    			    		BarcodeBounds oldBounds = result.getBarcodeBounds();
    						Log.d("WindowingPlugin","Orig Bounds: TL:" + oldBounds.getTopLeft().x + "x" + oldBounds.getTopLeft().y +
    								" TR:" + oldBounds.getTopRight().x + "x" + oldBounds.getTopRight().y +
    								" BR:" + oldBounds.getBottomRight().x + "x" + oldBounds.getBottomRight().y +
    								" BL:" + oldBounds.getBottomLeft().x + "x" + oldBounds.getBottomLeft().y);
    			            Point topleft = new Point(this.rect.left, this.rect.top);
    			            Point topright = new Point(this.rect.right, this.rect.top);
    			            Point bottomright = new Point(this.rect.right, this.rect.bottom);
    			            Point bottomleft = new Point(this.rect.left, this.rect.bottom);
    			            Point newtopleft = SwiftPluginHelper.convertScreenToImage(topleft, this.viewWidth, this.viewHeight, pictureWidth, pictureHeight, rotation);
    			            Point newtopright = SwiftPluginHelper.convertScreenToImage(topright, this.viewWidth, this.viewHeight, pictureWidth, pictureHeight, rotation);
    			            Point newbottomright = SwiftPluginHelper.convertScreenToImage(bottomright, this.viewWidth, this.viewHeight, pictureWidth, pictureHeight, rotation);
    			            Point newbottomleft = SwiftPluginHelper.convertScreenToImage(bottomleft, this.viewWidth, this.viewHeight, pictureWidth, pictureHeight, rotation);
    			            int left = Math.min(newtopleft.x, Math.min(newtopright.x, Math.min(newbottomright.x, newbottomleft.x)));
    			            int top = Math.min(newtopleft.y, Math.min(newtopright.y, Math.min(newbottomright.y, newbottomleft.y)));
    							newTopLeft[0] = oldBounds.getTopLeft().x + left;
    			        		newTopLeft[1] = oldBounds.getTopLeft().y + top;
    						    newTopRight[0] = oldBounds.getTopRight().x + left;
    						    newTopRight[1] = oldBounds.getTopRight().y + top;
    						    newBottomRight[0] = oldBounds.getBottomRight().x + left;
    						    newBottomRight[1] = oldBounds.getBottomRight().y + top;
    						    newBottomLeft[0] = oldBounds.getBottomLeft().x + left;
    						    newBottomLeft[1] = oldBounds.getBottomLeft().y + top;	
    			                newBoundingBoxCoords[0] = newTopLeft[0];newBoundingBoxCoords[1] = newTopLeft[1];
    			                newBoundingBoxCoords[2] = newTopRight[0];newBoundingBoxCoords[3] = newTopRight[1];
    			                newBoundingBoxCoords[4] = newBottomRight[0];newBoundingBoxCoords[5] = newBottomRight[1];
    			                newBoundingBoxCoords[6] = newBottomLeft[0];newBoundingBoxCoords[7] = newBottomLeft[1];
    			                // The rebuilt bounds take the size of the decoder's last image.
    			                BarcodeBounds newBounds = new BarcodeBounds(newBoundingBoxCoords,bitmap.getWidth(),bitmap.getHeight());
    							Log.d("WindowingPlugin","Orig Bounds: TL:" + newBounds.getTopLeft().x + "x" + newBounds.getTopLeft().y +
    									" TR:" + newBounds.getTopRight().x + "x" + newBounds.getTopRight().y +
    									" BR:" + newBounds.getBottomRight().x + "x" + newBounds.getBottomRight().y +
    									" BL:" + newBounds.getBottomLeft().x + "x" + newBounds.getBottomLeft().y);
    							result.setBarcodeBounds(newBounds);
    			        }
    	        }
    	    	NotifyListeners(results);
    		} catch (Exception e) {
    			HSMLog.e(e);
    		}
    }
 
    
    @Override
    public void onImage(byte[] data, int width, int height) 
    {
      super.onImage(data, width, height);
    }

    @Override
    public void onStart()
    {		
		super.onStart();

		// The mode set with setWindowMode reaches the decoder only here, so a change made while
		// running waits for the next start.
		decoder.setWindowMode(mode);
	    SetDecodeWindow();
    }
    
    @Override
    public void onStop()
    {
		super.onStop();
		// Windowing is turned off on stop whatever mode was chosen.
		decoder.setWindowMode(WindowMode.OFF);
    }
 

    private void adjustGUIScalars(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        //use a smaller aimer and text in the windowing case
        aimerSize = Math.min(height, width)/11;
        paintRed.setTextSize(Math.min(height, width)/30);

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustGUIScalars(w, h);
    }
    
    private boolean isMin (double candidate, double a, double b, double c, double d) {
    	return (candidate == Math.min(candidate, Math.min(a, Math.min(b, Math.min(c,d)))));
    }
    
   @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	super.onTouchEvent(event);
    	// The field is unboxed here on every touch, so enableTouchResizing must not be given null.
    	if (!touchResizingEnabled)
    		return false;
    	
    	// Two fingers give opposite corners of the new window. The touch handlers read rect
    	// directly, so it must already exist; it is created on the first draw or by setWindow.
    	if (event.getPointerCount() == 2) {
    		float xstart = event.getX(0);
    		float ystart = event.getY(0);
    		float xend = event.getX(1);
    		float yend = event.getY(1);
            rect.bottom = (int) Math.max(ystart,yend);
    		rect.top = (int) Math.min(ystart,yend);
    		rect.right = (int) Math.max(xstart,xend);
    		rect.left = (int) Math.min(xstart,xend);
    		
    		if ((rect.bottom > rect.top) && (rect.right > rect.left)) {
    			SetDecodeWindow();
    		}
		} else if (event.getPointerCount() == 1) {
    		float fx = event.getX(0);
    		float fy = event.getY(0);
    		// This is the square root of the summed absolute differences, not a Euclidean
    		// distance. Since sqrt keeps order, the comparisons below behave exactly like
    		// Manhattan distance.
    		double dcenter = Math.sqrt(Math.abs(rect.centerX() - fx) + Math.abs(rect.centerY() - fy));
    		double dtopleft = Math.sqrt(Math.abs(rect.left - fx) + Math.abs(rect.top - fy));
    		double dtopright = Math.sqrt(Math.abs(rect.right - fx) + Math.abs(rect.top - fy));
    		double dbottomright = Math.sqrt(Math.abs(rect.right - fx) + Math.abs(rect.bottom - fy));
    		double dbottomleft = Math.sqrt(Math.abs(rect.left - fx) + Math.abs(rect.bottom - fy));
    		// isMin counts ties as a minimum, so the earlier branch wins a tie and the centre has
    		// priority over the corners.
    		if (isMin(dcenter,dtopleft,dtopright,dbottomright,dbottomleft)) {
    			int dx = (int) (fx - rect.centerX());
    			int dy = (int) (fy - rect.centerY());
    			// Each edge is clamped to [0, view size] on its own, so pushing against a border
    			// shrinks the window instead of stopping it. With view width 1080, left 800, right
    			// 1000 and dx 200, this gives left 1000 and right 1080, a width of 80.
    			rect.left = (rect.left + dx) <= viewWidth ? Math.max(0, rect.left + dx) : viewWidth;
    			rect.right = (rect.right + dx) <= viewWidth ? Math.max(0, rect.right + dx) : viewWidth;
    			rect.top = (rect.top + dy) <= viewHeight ? Math.max(0, rect.top + dy) : viewHeight;
    			rect.bottom = (rect.bottom + dy) <= viewHeight ? Math.max(0, rect.bottom + dy) : viewHeight;
    		} else if (isMin(dtopleft,dcenter,dtopright,dbottomright,dbottomleft)){
    			// A corner follows the finger even past the opposite edge, leaving an inverted
    			// rect. That rect is kept and drawn, but it is not sent to the decoder.
    			rect.top = (int) fy;
    			rect.left = (int) fx;
    		} else if (isMin(dtopright,dcenter,dtopleft,dbottomright,dbottomleft)) {
    			rect.top = (int) fy;
    			rect.right = (int) fx;
    		} else if (isMin(dbottomright,dcenter,dtopleft,dtopright,dbottomleft)) {
    			rect.bottom = (int) fy;
    			rect.right = (int) fx;
    		} else if (isMin(dbottomleft,dcenter,dtopleft,dtopright,dbottomright)) {
    			rect.bottom = (int) fy;
    			rect.left = (int) fx;
    		}
    		if ((rect.bottom > rect.top) && (rect.right > rect.left)) {
    			SetDecodeWindow();
    		}
 		}
    	// Touches are consumed only while resizing is enabled; otherwise false is returned above.
    	return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
        // Runs first so that viewWidth and viewHeight are valid before SetDecodeWindow maps the
        // default window.
        adjustGUIScalars(getWidth(),getHeight());
        if (rect == null) {
        	// set window to center quarter of screen
            int left = getWidth() / 4;
            int top = getHeight() / 4;
            rect = new Rect();
            rect.left = left;
            rect.right = getWidth() - rect.left;
            rect.top = top;
            rect.bottom = getHeight() - rect.top;
            SetDecodeWindow();
        }
        // Shades the four bands around the window, leaving the window itself unshaded.
        top.set(0, 0, getWidth(), rect.top);
        bottom.set(0, rect.bottom, getWidth(), getHeight());
        left.set(0, rect.top, rect.left, rect.bottom);
        right.set(rect.right, rect.top, getWidth(), rect.bottom);
        canvas.drawRect(top, paintAlpha);
        canvas.drawRect(bottom, paintAlpha);
        canvas.drawRect(left, paintAlpha);
        canvas.drawRect(right, paintAlpha);
        // draw the border
        canvas.drawRect(rect, paintBlack);
        // draw the corners of the window
        int markerlength = (rect.right - rect.left) > 100 ? 100 : rect.right - rect.left;
        markerlength = markerlength > (rect.bottom - rect.top) ? rect.bottom - rect.top : markerlength;
        canvas.drawLine(rect.left, rect.top, rect.left + markerlength, rect.top, paintFrame);
        canvas.drawLine(rect.left, rect.top, rect.left, rect.top + markerlength, paintFrame);
        canvas.drawLine(rect.right, rect.top, rect.right - markerlength, rect.top, paintFrame);
        canvas.drawLine(rect.right, rect.top, rect.right, rect.top + markerlength, paintFrame);
        canvas.drawLine(rect.left, rect.bottom, rect.left + markerlength, rect.bottom, paintFrame);
        canvas.drawLine(rect.left, rect.bottom, rect.left, rect.bottom - markerlength, paintFrame);
        canvas.drawLine(rect.right, rect.bottom, rect.right - markerlength, rect.bottom, paintFrame);
        canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom - markerlength, paintFrame);
        float fx = rect.width() / 2 + rect.left;
    	float fy = rect.height() / 2 + rect.top;
    	if (enableAimer) {
    		SwiftPluginHelper.drawAimer(canvas, (int) fx, (int) fy, aimerSize);
    	}

        int wid = (int) paintRed.measureText(overlayText);
        // The text is centred under the window, with its baseline one text size below the bottom
        // edge.
        canvas.drawText(overlayText, fx - (wid / 2), rect.bottom + paintRed.getTextSize(), paintRed);

        // Requests another draw at once, so the overlay redraws continuously and picks up touch
        // changes without other triggers.
        invalidate();
    }
    
    /**
     * Sets the window to be used in Windowing<br/><br/>
     *  
     * Example:
     * <pre>
     * Center the window in the screen which is 1080x1431
     * mWindowingPlugin = new WindowingPlugin(this);
     * 
     * // set center rectangle using an absolute rectangle
     * Rect r = new Rect();
     * r.left = 1080 / 4;
     * r.right = (1080 / 4) * 3;
     * r.top = 1431 / 4;
     * r.bottom = (1431 / 4) * 3;
     * mWindowingPlugin.setWindow(r);
     * </pre>
     * 
     * @param rect - the rectangle to be used in windowing
     */
    public void setWindow(Rect rect) {
    	// Keeps the caller's Rect object itself, so touch resizing changes that same object.
    	// Passing null makes the next draw rebuild the default centred window.
    	this.rect = rect;
    	SetDecodeWindow();
    }
    
    
    /**
     * Gets the current window in use<br/><br/>
     * 
     * if no window was set, it is calculated from the size of the view when the view is drawn<br/>
     * 
     * @return rectangle defining the window in use
     */
    public Rect getWindow_2() {
    	// Returns the live rect, so changes to it show on the next draw but reach the decoder only
    	// on the next call to SetDecodeWindow. It is null until the first draw or setWindow.
    	return this.rect;
    }
    
    /**
     * Gets the current window mode<br/><br/>
     * 
     * @return the current window mode
     */
    public WindowMode getWindowMode() {
    	return this.mode;
    }

    /**
     * Sets the window mode<br/><br/>
     * 
     * The mode is passed to the decoder when the plugin starts.<br/>
     * In windowing mode, the barcode bounds of each result are shifted by the window's offset in the camera image.<br/>
     * 
     * @param mode - the window mode
     */
    public void setWindowMode(WindowMode mode) {
    	this.mode = mode;
    }
    
    /**
     * Sets whether touch resizing is enabled or not<br/><br/>
     * <p>
     * touchResizingEnabled means that the user can draw the window with one or two fingers
     * </p>
     * 
     * @param enabled - flag enabling or disabling touch resizing
     */
    public void enableTouchResizing(Boolean enabled) {
    	this.touchResizingEnabled = enabled;
    }
    
    /**
     * Gets whether touch resizing is enabled or not<br/><br/>
     * <p>
     * touchResizingEnabled means that the user can draw the window with one or two fingers
	 * </p>
     * 
     * @return flag whether touch resizing is enabled
     */
    public Boolean isTouchResizingEnabled() {
    	return this.touchResizingEnabled;
    }
    
    @Override
	public void setAccentColor(int accentColor) {
    	super.setAccentColor(accentColor);
		// Only the corner markers take the accent colour; the border stays black.
		paintFrame.setColor(accentColor);
	}
    
    @Override
	public void setTextColor(int textColor) {
		super.setTextColor(textColor);
		// Only the overlay text paint changes; the frame keeps its own colour.
		paintRed.setColor(textColor);	
	}
}
