/*
 * Draws an adjustable scan window over a camera preview, lets the user drag or resize it by touch,
 * and sends its bounds to the HSMDecoder as percentages of the camera image. The Rect in window is
 * the shared state: start() builds a default centered one, onTouchEvent passes it to
 * handleWindowTouch, and setWindow and onSizeChanged clamp or rescale it. stop() maps its corners
 * through SwiftPluginHelper into decoder window bounds. onDraw shades either the window or the
 * area around it, draws corner marks and text, and creates the window on first draw if none
 * exists. Decode results reach listeners through onDecode and NotifyListeners.
 */
package com.torvovia.libs.scanengine;

import app.scan.ScannerControl;
import app.scan.ConfigurablePlugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.WindowMode;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.decode.DecodeResultListener;

/**
 * Acts as its own ScannerControl: handleWindowTouch drives it through isRunning, setTorchEnabled,
 * getMaxZoom, getCurrentZoom, start and stop, which this class maps to drag state, view size and
 * pushing the window to the decoder.
 */
public class WindowOverlayView extends ConfigurablePlugin implements ScannerControl {

    /**
     * Last view width and height recorded by adjustGUIScalars; stop() uses them as the screen size
     * for coordinate conversion, and getMaxZoom and getCurrentZoom return them as the drag bounds
     * in handleWindowTouch.
     */
    public int guiWidth = 0;
    public int guiHeight = 0;
    public WindowMode windowMode = WindowMode.CENTERING;
    public Boolean touchResizingEnabled = true;
    /**
     * Drag flag, set through setTorchEnabled and read through isRunning, so handleWindowTouch
     * keeps following a drag even when the finger is no longer near a corner or the center.
     */
    public boolean touchInProgress = false;
    public Paint windowPaint;
    public Paint textPaint;
    public Paint cornerPaint;
    public Paint dimPaint;
    public Context context4;
    public Rect topRect;
    public Rect bottomRect;
    public Rect leftRect;
    public Rect rightRect;
    /**
     * Scan window in view pixels; null until start, rescaleWindow or setWindow gives it a value,
     * and onDraw creates it on first draw if still null.
     */
    public Rect window;
    public HSMDecoder decoder;

    public WindowOverlayView(Context ctx) {

        super(ctx);
        context4 = ctx;

        windowPaint = new Paint();
        // A new Paint is black, so alpha 100 gives a translucent shade; dimPaint below, with alpha
        // 0, draws nothing visible, and onDraw swaps the two depending on windowMode.
        windowPaint.setAlpha(100);

        textPaint = createTextPaint();
        cornerPaint = createCornerPaint();

        dimPaint = new Paint();
        dimPaint.setAlpha(0);

        topRect = new Rect();
        bottomRect = new Rect();
        leftRect = new Rect();
        rightRect = new Rect();

        // onDraw forces the aimer hidden again on every frame, before the superclass draws.
        setText("Place barcode at least partially within box");
        setHideAimer(true);
        hideOverlayText = true;

        decoder = HSMDecoder.getInstance(context4);
    }

    public static Paint createCornerPaint() {
        // Paint object for drawing edges
        Paint cornerPaint = new Paint();
        cornerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        cornerPaint.setColor(Color.YELLOW);
        cornerPaint.setStrokeWidth(4);
        return cornerPaint;
    }

    public static Paint createTextPaint() {
        Typeface font = Typeface.create("Arial", Typeface.NORMAL);
        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.YELLOW);
        textPaint.setStrokeWidth(4);
        textPaint.setTextSize(30);
        textPaint.setTypeface(font);
        return textPaint;
    }

    public static float textSizeFor(float width, float height) {
        // Text size scales with the shorter view side: a 1080 by 1920 view gives 1080 / 30 = 36.
        float sz = Math.min(width, height) / 30;
        return sz;
    }

    public static float getCornerLength(Rect window, Context context) {
        // Corner marks are 20 px at 80 dpi scaled by density, e.g. 40 px at 160 dpi, but never
        // more than a third of the window's shorter side, so a 90 px tall window gets 30 px marks.
        float length = 20 * (context.getResources().getDisplayMetrics().densityDpi / 80F);
        return Math.min(length, (Math.min(window.width(), window.height())) / 3.0F);
    }


    public static float getTouchSlop(Context context) {
        // Three quarters of the uncapped corner length: 15 px at 80 dpi, 30 px at 160 dpi.
        return .75f * (20 * (context.getResources().getDisplayMetrics().densityDpi / 80F));
    }

    //Checks if a touch event is performed within 'touchSlop' distance from a window corner or its center
    public static boolean isTouchNearWindow(int touchX, int touchY, Rect window, Context context) {

        // Each test below accepts a square of side 2 * touchSlop centered on a corner or on the
        // window center; the center test also requires the point to lie inside the window.
        float touchSlop = getTouchSlop(context);

        // Top left corner
        if ((touchY >= window.top - touchSlop) && touchY <= window.top + touchSlop) {
            if (touchX >= window.left - touchSlop && touchX <= window.left + touchSlop) {
                return true;
            }
        }

        // Bottom left corner
        if ((touchY >= window.bottom - touchSlop) && touchY <= window.bottom + touchSlop) {
            if (touchX >= window.left - touchSlop && touchX <= window.left + touchSlop) {
                return true;
            }
        }

        // Top right corner
        if ((touchY >= window.top - touchSlop) && touchY <= window.top + touchSlop) {
            if (touchX >= window.right - touchSlop && touchX <= window.right + touchSlop) {
                return true;
            }
        }

        // Bottom right corner
        if ((touchY >= window.bottom - touchSlop) && touchY <= window.bottom + touchSlop) {
            if (touchX >= window.right - touchSlop && touchX <= window.right + touchSlop) {
                return true;
            }
        }

        // Touched within window's central area
        if (window.contains(touchX, touchY)) {
            if ((touchY >= window.centerY() - touchSlop) && touchY <= window.centerY() + touchSlop) {
                if (touchX >= window.centerX() - touchSlop && touchX <= window.centerX() + touchSlop) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Moves or resizes window in place from a touch event and reports drag state and bounds
     * through scannerControl. Returns false only when a single touch is ignored or lifts;
     * otherwise true, including for events with more than two pointers, which change nothing.
     */
    public static boolean handleWindowTouch(Rect window, MotionEvent event, ScannerControl scannerControl,
                                             Context context) {

        // touched starts as the current drag flag; a single touch that gets past the early returns
        // sets it true, and a two-finger touch leaves it as it was.
        boolean touched = scannerControl.isRunning();
        // maxWidth and maxHeight bound the drag move; when called from this view they are guiWidth
        // and guiHeight.
        int maxWidth = scannerControl.getMaxZoom();
        int maxHeight = scannerControl.getCurrentZoom();
        double distCenterSquared = 0;

        // on a double touch the aim area corners have to assume the position of the two finger extremes
        if (event.getPointerCount() == 2) {
            float x1 = event.getX(0);
            float y1 = event.getY(0);
            float x2 = event.getX(1);
            float y2 = event.getY(1);

            // Two fingers span the window directly: fingers at (100, 400) and (300, 200) give left
            // 100, top 200, right 300, bottom 400, in either pointer order.
            window.bottom = (int) Math.max(y1, y2);
            window.top = (int) Math.min(y1, y2);
            window.right = (int) Math.max(x1, x2);
            window.left = (int) Math.min(x1, x2);
        } else if (event.getPointerCount() == 1) {
            float x1 = event.getX(0);
            float y1 = event.getY(0);

            // Return if touch location is not near aim location,
            // and the user is not just currently dragging (handled by touched)
            if (!WindowOverlayView.isTouchNearWindow((int) (x1), (int) (y1), window, context) && !touched) {
                return false;
            }
            // On touch up, end the current drag
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Lifting the finger clears the drag flag and returns before the window is
                // changed.
                scannerControl.setTorchEnabled(false);
                return false;
            }
            // Find whether the touch drags the whole window or resizes it from a corner
            distCenterSquared = Math.sqrt(Math.abs(window.centerX() - x1) + Math.abs(window.centerY() - y1));
            double distTopLeft = Math.sqrt(Math.abs(window.left - x1) + Math.abs(window.top - y1));
            double distTopRight = Math.sqrt(Math.abs(window.right - x1) + Math.abs(window.top - y1));
            double distBottomRight = Math.sqrt(Math.abs(window.right - x1) + Math.abs(window.bottom - y1));
            double distBottomLeft = Math.sqrt(Math.abs(window.left - x1) + Math.abs(window.bottom - y1));

            // Touch is drag the whole window around.
            if (isMin(distCenterSquared, distTopLeft, distTopRight, distBottomRight, distBottomLeft)) {
                // calculate the change in the x, y direction to know how much the window needs to be adjusted.
                int horDiff = (int) (x1 - window.centerX());
                // The move puts the window center under the finger: window (100, 100, 300, 300)
                // touched at (250, 200) gives horDiff 50 and becomes (150, 100, 350, 300) if
                // maxWidth is at least 350.
                int vertDiff = (int) (y1 - window.centerY());
                int windowWidth = window.width();
                int windowHeight = window.height();

                // Horizontal Edge cases
                if (window.left + horDiff < 0) {
                    window.left = 0;
                    window.right = 0 + windowWidth;
                }
                else if (window.right + horDiff > maxWidth) {
                    window.right = maxWidth;
                    window.left = maxWidth - windowWidth;
                }
                else {
                    window.left = Math.max(0, window.left + horDiff);
                    window.right = Math.max(0, window.right + horDiff);
                }

                // Vertical Edge cases
                if (window.top + vertDiff < 0) {
                    window.top = 0;
                    window.bottom = 0 + windowHeight;
                }
                else if (window.bottom + vertDiff > maxHeight) {
                    window.bottom = maxHeight;
                    window.top = maxHeight - windowHeight;
                }
                else {
                    window.top = Math.max(0, window.top + vertDiff);
                    window.bottom = Math.max(0, window.bottom + vertDiff);
                }
            }

            // Touch on the top left corner
            else if (isMin(distTopLeft, distCenterSquared, distTopRight, distBottomRight, distBottomLeft)) {
                // A corner drag sets the two edges meeting at that corner to the finger position;
                // an edge may pass its opposite edge, and the check at the end then treats the
                // window as empty.
                window.top = (int) (y1);
                window.left = (int) (x1);
            }

            // Touch on the top right corner
            else if (isMin(distTopRight, distCenterSquared, distTopLeft, distBottomRight, distBottomLeft)) {
                window.top = (int) (y1);
                window.right = (int) (x1);
            }

            // Touch on the bottom right corner
            else if (isMin(distBottomRight, distCenterSquared, distTopLeft, distTopRight, distBottomLeft)) {
                window.bottom = (int) (y1);
                window.right = (int) (x1);
            }

            // Touch on the bottom left corner
            else if (isMin(distBottomLeft, distCenterSquared, distTopLeft, distTopRight, distBottomRight)) {
                window.bottom = (int) (y1);
                window.left = (int) (x1);
            }
            // Any single-finger touch that reaches here marks a drag in progress, so later moves
            // are followed even away from the handles.
            touched = true;
        }

        if (event.getPointerCount() == 1 || event.getPointerCount() == 2) {
            // remember whether a drag is in progress
            scannerControl.setTorchEnabled(touched);
            // pass the window to the decoder, resetting it first if it became empty
            if (window.bottom > window.top && window.right > window.left) {
                scannerControl.stop();
            }
            else {
                scannerControl.start();
                scannerControl.stop();
            }
        }
        return true;
    }

    /**
     * Keeps window inside the view's drawing rectangle: each edge on or beyond the matching side,
     * and a left or top not below its right or bottom, is reset to that side. With drawing rect
     * (0, 0, 1000, 2000), window (-20, 50, 1200, 300) becomes (0, 50, 1000, 300).
     */
    private void clampWindowToDrawingRect() {
        if (window == null) {
            return;
        }
        Rect drawingRect = new Rect();
        getDrawingRect(drawingRect);

        // A drawing rectangle with any negative edge leaves the window unchanged.
        if (drawingRect.left < 0 || drawingRect.top < 0 || drawingRect.bottom < 0 || drawingRect.right < 0) {
            return;
        }

        if (window.left <= drawingRect.left || window.left >= drawingRect.right || window.left >= window.right) {
            window.left = drawingRect.left;
        }

        if (window.top <= drawingRect.top || window.top >= drawingRect.bottom || window.top >= window.bottom) {
            window.top = drawingRect.top;
        }

        if (window.right >= drawingRect.right || window.right <= drawingRect.left) {
            window.right = drawingRect.right;
        }

        if (window.bottom >= drawingRect.bottom || window.bottom <= drawingRect.top) {
            window.bottom = drawingRect.bottom;
        }
    }

    /**
     * Records the view size used by stop() and as the drag bounds, and rescales the overlay text
     * to match.
     */
    private void adjustGUIScalars(int width, int height) {
        this.guiWidth = width;
        this.guiHeight = height;
        textPaint.setTextSize(textSizeFor(width, height));
    }

    /**
     * True when value is less than or equal to all four others, so an equal value still counts as
     * the minimum.
     */
    public static boolean isMin(double value, double other1, double other2, double other3, double other4) {
        double minimum = Math.min(value, Math.min(other1,
                Math.min(other2, Math.min(other3, other4))));
        return value == minimum;
    }

    /**
     * Reapplies the current window through setWindow, which clamps and pushes it, then restores
     * the window mode and pushes again.
     */
    @Override
    public void resetTrigger() {
        super.resetTrigger();
        setWindow(window);

        decoder.setWindowMode(windowMode);
        stop();
    }

    /**
     * Calls finish() before delivering. Each listener is cast to DecodeResultListener, so a
     * listener of another type throws ClassCastException, which onDecode catches and logs, and
     * later listeners are skipped.
     */
    public final void NotifyListeners(HSMDecodeResult[] results) {
        finish();
        for (PluginResultListener resultListener : getResultListeners()) {
            DecodeResultListener decodeResultListener = (DecodeResultListener) resultListener;
            decodeResultListener.onHSMDecodeResult(results);
        }
    }

    /**
     * Resize the window to fit the new screen dimensions.
     *
     * @param screenW New screen width
     * @param screenH New screen height
     * @param oldW    Old screen width
     * @param oldH    Old screen height
     */
    public final void rescaleWindow(int screenW, int screenH, int oldW, int oldH) {

        // If window is null then create a window covering the whole screen
        if (window == null) {
            window = new Rect(0, 0, screenW, screenH);
        }

        // Rescale window so it maintains the same ratios as before
        else {
            // Zero old sizes become 1 to avoid dividing by zero; onSizeChanged already substitutes
            // the new size in that case.
            if (oldW == 0)
                oldW = 1;
            if (oldH == 0)
                oldH = 1;

            // Each edge keeps its fraction of the screen, in integer math: window (100, 200, 300,
            // 400) going from 1000 by 2000 to 500 by 1000 becomes (50, 100, 150, 200).
            int left = (screenW * window.left) / oldW;
            int top = (screenH * window.top) / oldH;
            int right = (screenW * window.right) / oldW;
            int bottom = (screenH * window.bottom) / oldH;

            this.window = new Rect(left, top, right, bottom);
        }
    }

    @Override
    public boolean isRunning() {
        // Returns the drag flag that handleWindowTouch stores through setTorchEnabled.
        return touchInProgress;
    }

    @Override
    public void start() {
        // Builds a default window inset by a quarter of the view size on each side, covering the
        // middle half: a 1000 by 2000 view gives (250, 500, 750, 1500).
        int touchThirdX = this.getWidth() / 4;
        int touchThirdY = this.getHeight() / 4;

        window = new Rect();
        window.left = touchThirdX;
        window.right = this.getWidth() - window.left;
        window.top = touchThirdY;
        window.bottom = this.getHeight() - window.top;
    }

    @Override
    public void stop() {
        // Sends window to the decoder; does nothing until both window and decoder exist.
        if (window == null || decoder == null)
            return;

        int rotation = SwiftPluginHelper.getScreenRotation(context4);
        int cameraWidth = decoder.getCameraWidthSize();
        int cameraHeight = decoder.getCameraHeightSize();

        // Each screen corner is converted on its own because, with a rotation, screen corners need
        // not map to the same image corners, so the bounds below take the min and max over all
        // four.
        Point topLeft = SwiftPluginHelper.convertScreenToImage(
                new Point(window.left, window.top),
                guiWidth, guiHeight,
                cameraWidth, cameraHeight, rotation);
        Point topRight = SwiftPluginHelper.convertScreenToImage(
                new Point(window.right, window.top),
                guiWidth, guiHeight,
                cameraWidth, cameraHeight, rotation);
        Point bottomRight = SwiftPluginHelper.convertScreenToImage(
                new Point(window.right, window.bottom),
                guiWidth, guiHeight,
                cameraWidth, cameraHeight, rotation);
        Point bottomLeft = SwiftPluginHelper.convertScreenToImage(
                new Point(window.left, window.bottom),
                guiWidth, guiHeight,
                cameraWidth, cameraHeight, rotation);

        // window bounds in percent of the camera image
        double left = (int) (Math.min(topLeft.x, Math.min(topRight.x, Math.min(bottomRight.x, bottomLeft.x))) / (float) cameraWidth * 100F);
        double right = (int) (Math.max(topLeft.x, Math.max(topRight.x, Math.max(bottomRight.x, bottomLeft.x))) / (float) cameraWidth * 100F);
        double top = (int) (Math.min(topLeft.y, Math.min(topRight.y, Math.min(bottomRight.y, bottomLeft.y))) / (float) cameraHeight * 100F);
        double bottom = (int) (Math.max(topLeft.y, Math.max(topRight.y, Math.max(bottomRight.y, bottomLeft.y))) / (float) cameraHeight * 100F);

        // change decoder window bounds
        if (right > left && bottom > top) {
            // An empty or inverted result keeps the decoder's previous window; the arguments go in
            // left, right, top, bottom order.
            decoder.setWindow((int) left, (int) right, (int) top, (int) bottom);
        }
    }

    @Override
    public void setTorchEnabled(final boolean enabled) {
        // Stores the drag flag read back by isRunning.
        this.touchInProgress = enabled;
    }

    @Override
    public int getCurrentZoom() {
        // Returns the view height recorded by adjustGUIScalars, which handleWindowTouch uses as
        // the lower drag bound.
        return guiHeight;
    }

    public void enableTouchResizing (Boolean enabled) {
        // Read by onTouchEvent; false turns off all touch moves and resizes.
        touchResizingEnabled = enabled;
    }

    @Override
    public int getMaxZoom() {
        // Returns the view width recorded by adjustGUIScalars, which handleWindowTouch uses as the
        // right drag bound.
        return guiWidth;
    }

    public Rect getWindowRect() {
        // Returns the live Rect, not a copy; editing it changes the drawn window but not the
        // decoder bounds until stop() runs.
        return window;
    }

    @Override
    public void onDecode(HSMDecodeResult[] rawResults) {
        // Results are dropped when shouldIgnoreDecode says so, and also while window is null.
        if (shouldIgnoreDecode())
            return;

        try {
            if (window != null) {
                NotifyListeners(rawResults);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    @Override
    public void onDecodeFailed() {
        super.onDecodeFailed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The aimer is forced hidden before the superclass draws; this class draws its own below
        // when enableAimer is set.
        setHideAimer(true);
        super.onDraw(canvas);

        adjustGUIScalars(getWidth(), getHeight());

        // With no window yet, a default one is built and pushed to the decoder before drawing.
        if(window == null) {
            // create a default window on first draw
            start();
            stop();
        }

        // The four rects tile the view around the window: full-width strips above and below, and
        // side strips only as tall as the window.
        topRect.set(0, 0, getWidth(), window.top);
        bottomRect.set(0, window.bottom, getWidth(), getHeight());
        leftRect.set(0, window.top, window.left, window.bottom);
        rightRect.set(window.right, window.top, getWidth(), window.bottom);

        // In windowing mode shade the area around the window, otherwise shade the window itself
        if (windowMode == WindowMode.WINDOWING) {
            canvas.drawRect(topRect, windowPaint);
            canvas.drawRect(bottomRect, windowPaint);
            canvas.drawRect(leftRect, windowPaint);
            canvas.drawRect(rightRect, windowPaint);
            canvas.drawRect(window, dimPaint);
        } else {
            canvas.drawRect(topRect, dimPaint);
            canvas.drawRect(bottomRect, dimPaint);
            canvas.drawRect(leftRect, dimPaint);
            canvas.drawRect(rightRect, dimPaint);
            canvas.drawRect(window, windowPaint);
        }

        // Draw 8 lines to represent a window's corners
        // Top left corner
        float cornerLength = getCornerLength(window, context4);
        canvas.drawLine(window.left, window.top, window.left + cornerLength, window.top, cornerPaint);
        canvas.drawLine(window.left, window.top, window.left, window.top + cornerLength, cornerPaint);

        // Top right corner
        canvas.drawLine(window.right, window.top, window.right - cornerLength, window.top, cornerPaint);
        canvas.drawLine(window.right, window.top, window.right, window.top + cornerLength, cornerPaint);

        // Bottom left corner
        canvas.drawLine(window.left, window.bottom, window.left + cornerLength, window.bottom, cornerPaint);
        canvas.drawLine(window.left, window.bottom, window.left, window.bottom - cornerLength, cornerPaint);

        // Bottom right corner
        canvas.drawLine(window.right, window.bottom, window.right - cornerLength, window.bottom, cornerPaint);
        canvas.drawLine(window.right, window.bottom, window.right, window.bottom - cornerLength, cornerPaint);

        float centerX = (window.width() / 2.0f) + window.left;
        float centerY = (window.height() / 2.0f) + window.top;
        // Aimer size is the shorter window side over 11, e.g. 20 px for a 220 px square window.
        int aimerSize = Math.min(window.height(), window.width()) / 11;
        if (enableAimer)
            SwiftPluginHelper.drawAimer(canvas, (int)(centerX), (int)(centerY), aimerSize, cornerPaint);
        // draw the overlay text centered below the window
        int widthOfText = (int) (textPaint.measureText(overlayText));
        // Text is centered on the window, with its baseline one text size below the bottom edge.
        canvas.drawText(overlayText, centerX - (widthOfText / 2.0f), window.bottom + textPaint.getTextSize(), textPaint);

        // Requesting another draw at the end keeps onDraw running frame after frame, so window and
        // text changes show without a separate invalidate.
        invalidate();
    }

    @Override
    public void onImage(byte[] imgData, int imgWidth, int imgHeight) {
        super.onImage(imgData, imgWidth, imgHeight);
    }

    @Override
    public void onSizeChanged(int screenW, int screenH, int oldW, int oldH) {
        super.onSizeChanged(screenW, screenH, oldW, oldH);

        // Dont make any assumptions about old height and old width, if they
        // are invalid then just set it to the screen width and height.
        if (oldW == 0 || oldH == 0) {
            oldW = screenW;
            oldH = screenH;
        }

        adjustGUIScalars(screenW, screenH);

        // Resize the window by maintaining ratio to the screen width and height
        rescaleWindow(screenW, screenH, oldW, oldH);

        // setWindow clamps the rescaled window to the drawing rect and pushes it; stop() pushes it
        // again after the mode is set.
        setWindow(window);
        decoder.setWindowMode(windowMode);
        stop();
    }

    @Override
    public void onStart() {
        super.onStart();
        decoder.setWindowMode(windowMode);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping turns decoder windowing off; onStart restores windowMode.
        decoder.setWindowMode(WindowMode.OFF);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // The superclass gets the event first; the window only reacts to events it did not
        // consume.
        boolean catchTouch = super.onTouchEvent(ev);

        /** The window is only moved or resized when touch resizing is enabled
         * and the superclass did not consume the event; otherwise false is returned.
         */
        if(touchResizingEnabled && !catchTouch) {
            return handleWindowTouch(window, ev, this, context4);
        }
        return false;
    }

    @Override
    public void setAccentColor(int color) {
        super.setAccentColor(color);
        // Corner marks and the aimer share cornerPaint, so the accent color recolors both.
        cornerPaint.setColor(color);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        textPaint.setColor(color);
    }

    public void setWindow(Rect newWindow) {
        // Stores the given Rect itself, then clamps it in place and pushes it; a null argument
        // leaves window null and both steps return early.
        this.window = newWindow;
        clampWindowToDrawingRect();
        stop();
    }

    public void setWindowMode(WindowMode windowMode) {
        // Only stored here; the decoder sees the new mode at the next onStart, onSizeChanged or
        // resetTrigger, and onDraw uses it on the next frame.
        this.windowMode = windowMode;
    }
}
