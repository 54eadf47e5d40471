/*
 * Draws a scan-window overlay on the batch results view and keeps the decoder's search region in
 * step with it. A screen-space rectangle, windowRect, is built by start() as the middle half of
 * the view or supplied through setWindow, clamped to the drawing rect, then turned by stop() into
 * camera-image percentages for the decoder. setWindowing and setCentering are exclusive toggles
 * that choose the WindowMode, and the start, stop, size and trigger hooks push that mode or window
 * to the decoder. onDraw shades outside or inside the window by mode and adds corner marks, an
 * optional aimer and a caption.
 */
package app.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.torvovia.libs.scanengine.BatchResultsView;
import com.torvovia.libs.scanengine.WindowOverlayView;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.WindowMode;
import com.honeywell.plugins.SwiftPluginHelper;

public class WindowScanOverlay extends BatchResultsView implements ScannerControl {
    /**
     * Window in view pixels; null means none yet, and then stop() and clampWindowToDrawingRect
     * return at once while onDraw builds a default.
     */
    public Rect windowRect;
    public boolean dragEnabled = false;
    public Context context;
    public boolean windowing;
    public boolean centering;
    /**
     * Starts OFF and changes only through setWindowing, setCentering and setWindowMode.
     */
    public WindowMode windowMode = WindowMode.OFF;
    /**
     * Written only by setTorchEnabled and read only by isRunning.
     */
    public boolean active = false;
    public HSMDecoder decoder;
    public boolean windowingEnabled;
    public Paint aimerPaint;
    public Paint textPaint;
    public Rect topMask;
    public Rect bottomMask;
    public Rect leftMask;
    public Rect rightMask;
    public Paint maskPaint;
    public Paint clearPaint;

    /**
     * The windowingEnabled branch applies the same three batch settings as enableWindowing or
     * disableWindowing, but keeps the given scanTotal instead of resetting it to 0.
     */
    public WindowScanOverlay(Context context, int scanTotal, boolean windowingEnabled, boolean windowing, boolean centering) {
        super(context, scanTotal);
        this.context = context;
        decoder = HSMDecoder.getInstance(context);
        this.windowingEnabled = windowingEnabled;
        this.windowing = windowing;
        this.centering = centering;
        this.aimerPaint = WindowOverlayView.createCornerPaint();
        this.textPaint = WindowOverlayView.createTextPaint();
        if (windowingEnabled) {
            setAutoExclude(true);
            setManualRequired(true);
            setEarlySubmitAllowed(true);
        } else {
            setAutoExclude(true);
            setManualRequired(false);
            setEarlySubmitAllowed(false);
        }
        setScanTotal(scanTotal);
        topMask = new Rect();
        bottomMask = new Rect();
        leftMask = new Rect();
        rightMask = new Rect();
        maskPaint = new Paint();
        // Alpha 100 of 255 gives a translucent shade for the masked area.
        maskPaint.setAlpha(100);
        clearPaint = new Paint();
        clearPaint.setAlpha(0);
    }

    @Override
    public void resetTrigger() {
        super.resetTrigger();
        // Re-clamps the current window and re-sends mode and bounds so the decoder matches the
        // overlay after a trigger reset.
        if (isWindowActive()) {
            setWindow(windowRect);
            decoder.setWindowMode(windowMode);
            stop();
        }
    }

    @Override
    public boolean shouldDrawOverlay() {
        return true;
    }

    /**
     * Each edge lying outside the drawing rect snaps to that rect's edge, and left or top also
     * snap when they reach or pass their opposite edge; with a 0,0,1080,1920 drawing rect, left
     * 1200 becomes 0 and right 2000 becomes 1080.
     */
    public final void clampWindowToDrawingRect() {
        if (windowRect == null) {
            return;
        }
        Rect rect = new Rect();
        getDrawingRect(rect);
        // Any negative edge of the drawing rect leaves the window unchanged.
        if (rect.left < 0 || rect.top < 0 || rect.bottom < 0 || rect.right < 0) {
            return;
        }
        if (windowRect.left <= rect.left || windowRect.left >= rect.right || windowRect.left >= windowRect.right) {
            windowRect.left = rect.left;
        }
        if (windowRect.top <= rect.top || windowRect.top >= rect.bottom || windowRect.top >= windowRect.bottom) {
            windowRect.top = rect.top;
        }
        if (windowRect.right >= rect.right || windowRect.right <= rect.left) {
            windowRect.right = rect.right;
        }
        if (windowRect.bottom >= rect.bottom || windowRect.bottom <= rect.top) {
            windowRect.bottom = rect.bottom;
        }
    }

    public final void enableWindowing() {
        setAutoExclude(true);
        setManualRequired(true);
        setEarlySubmitAllowed(true);
        // Both modes reset the scan count to 0.
        setScanTotal(0);
    }

    public final void disableWindowing() {
        setAutoExclude(true);
        setManualRequired(false);
        setEarlySubmitAllowed(false);
        setScanTotal(0);
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    /**
     * True when either windowing or centering is on; the draw, touch and lifecycle hooks act on
     * the window only then.
     */
    public final boolean isWindowActive() {
        return windowing || centering;
    }

    public final void resetWindow() {
        // Clearing the rect makes the next onDraw rebuild the default window; stop() below returns
        // early because the rect is null, so the decoder is updated by that draw, not here.
        windowRect = null;
        // Dragging is allowed only while windowing, not centering.
        dragEnabled = windowing;
        stop();
    }

    public void setWindowingEnabled(boolean enabled) {
        this.windowingEnabled = enabled;
        if (enabled) enableWindowing();
        else disableWindowing();
    }

    public void setWindowing(boolean enable) {
        this.windowing = enable;
        // Turning windowing on switches centering off; turning it off drops to OFF only when
        // centering is not on, so one flag never cancels the other's mode.
        if (enable) {
            this.centering = false;
            this.windowMode = WindowMode.WINDOWING;
        } else if (!this.centering) {
            this.windowMode = WindowMode.OFF;
        }
        resetWindow();
    }

    public void setCentering(boolean enable) {
        this.centering = enable;
        if (enable) {
            this.windowing = false;
            this.windowMode = WindowMode.CENTERING;
        } else if (!this.windowing) {
            this.windowMode = WindowMode.OFF;
        }
        resetWindow();
    }

    @Override
    public boolean isRunning() {
        return active;
    }

    @Override
    public void start() {
        // Insets of a quarter of each side give the middle half: a 1080x1920 view yields 270,480
        // to 810,1440. The decoder is not updated here.
        int dw = getWidth()/4,dh = getHeight()/4;
        windowRect = new Rect();
        windowRect.left = dw;
        windowRect.right = getWidth()-windowRect.left;
        windowRect.top = dh;
        windowRect.bottom = getHeight()-windowRect.top;
    }

    @Override
    public void stop() {
        // Without a window or decoder there is nothing to map, so the decoder keeps its previous
        // bounds.
        if (windowRect == null || decoder == null) return;
        int rotation = SwiftPluginHelper.getScreenRotation(context);
        int imgWidth = decoder.getCameraWidthSize();
        int imgHeight = decoder.getCameraHeightSize();
        // Map the screen window corners into camera image space and hand the bounds to the decoder as percentages.
        Point tl = new Point(windowRect.left, windowRect.top);
        Point tr = new Point(windowRect.right, windowRect.top);
        Point bl = new Point(windowRect.right, windowRect.bottom);
        Point br = new Point(windowRect.left, windowRect.bottom);
        tl = SwiftPluginHelper.convertScreenToImage(tl, viewWidth, viewHeight, imgWidth, imgHeight, rotation);
        tr = SwiftPluginHelper.convertScreenToImage(tr, viewWidth, viewHeight, imgWidth, imgHeight, rotation);
        bl = SwiftPluginHelper.convertScreenToImage(bl, viewWidth, viewHeight, imgWidth, imgHeight, rotation);
        br = SwiftPluginHelper.convertScreenToImage(br, viewWidth, viewHeight, imgWidth, imgHeight, rotation);
        // Min and max over all four converted points give the image-space bounding box whatever
        // order the rotation left the corners in.
        int left = Math.min(tl.x, Math.min(tr.x, Math.min(bl.x, br.x)));
        int right = Math.max(tl.x, Math.max(tr.x, Math.max(bl.x, br.x)));
        int top = Math.min(tl.y, Math.min(tr.y, Math.min(bl.y, br.y)));
        int bottom = Math.max(tl.y, Math.max(tr.y, Math.max(bl.y, br.y)));
        // Percentages are truncated toward zero: right 959 of a 1280-wide image gives 74.92, sent
        // as 74.
        int left_ = (int) (left / (imgWidth * 1f) * 100);
        int right_ = (int) (right / (imgWidth * 1f) * 100);
        int top_ = (int) (top / (imgHeight * 1f) * 100);
        int bottom_ = (int) (bottom / (imgHeight * 1f) * 100);
        // A window that collapses to zero or negative width or height in percent is not sent.
        if (right_ > left_ && bottom_ > top_) {
            decoder.setWindow(left_, right_, top_, bottom_);
        }
    }

    @Override
    public void setTorchEnabled(boolean enable) {
        this.active = enable;
    }

    @Override
    public int getCurrentZoom() {
        return viewHeight;
    }

    @Override
    public int getMaxZoom() {
        return viewWidth;
    }

    public Rect getWindowRect() {
        return windowRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With no window mode active only the base view is drawn.
        if (!isWindowActive()) {
            super.onDraw(canvas);
            return;
        }

        setHideAimer(true);
        super.onDraw(canvas);
        // First active frame creates the default window and sends it to the decoder.
        if (windowRect == null) {
            start();
            stop();
        }

        topMask.set(0,0,getWidth(),windowRect.top);
        bottomMask.set(0,windowRect.bottom,getWidth(),getHeight());
        leftMask.set(0,windowRect.top,windowRect.left,windowRect.bottom);
        rightMask.set(windowRect.right,windowRect.top,getWidth(),windowRect.bottom);
        // WINDOWING shades everything outside the window; any other mode shades the window itself.
        if (windowMode == WindowMode.WINDOWING) {
            canvas.drawRect(topMask,maskPaint);
            canvas.drawRect(bottomMask,maskPaint);
            canvas.drawRect(leftMask,maskPaint);
            canvas.drawRect(rightMask,maskPaint);
            canvas.drawRect(windowRect,clearPaint);
        } else {
            canvas.drawRect(topMask,clearPaint);
            canvas.drawRect(bottomMask,clearPaint);
            canvas.drawRect(leftMask,clearPaint);
            canvas.drawRect(rightMask,clearPaint);
            canvas.drawRect(windowRect,maskPaint);
        }
        float length = WindowOverlayView.getCornerLength(windowRect,context);
        // Each corner gets two strokes pointing inward along its edges, each of the length from
        // getCornerLength.
        canvas.drawLine(windowRect.left,windowRect.top,windowRect.left+length,windowRect.top,aimerPaint);
        canvas.drawLine(windowRect.left,windowRect.top,windowRect.left,windowRect.top+length,aimerPaint);
        canvas.drawLine(windowRect.right,windowRect.top,windowRect.right-length,windowRect.top,aimerPaint);
        canvas.drawLine(windowRect.right,windowRect.top,windowRect.right,windowRect.top+length,aimerPaint);
        canvas.drawLine(windowRect.left,windowRect.bottom,windowRect.left+length,windowRect.bottom,aimerPaint);
        canvas.drawLine(windowRect.left,windowRect.bottom,windowRect.left,windowRect.bottom-length,aimerPaint);
        canvas.drawLine(windowRect.right,windowRect.bottom,windowRect.right-length,windowRect.bottom,aimerPaint);
        canvas.drawLine(windowRect.right,windowRect.bottom,windowRect.right,windowRect.bottom-length,aimerPaint);

        float cX = windowRect.left+windowRect.width()/2f;
        float cY = windowRect.top+windowRect.height()/2f;

        // Aimer size is one eleventh of the shorter window side, for example 540 by 960 gives 49.
        int aimerSize = Math.min(windowRect.height(),windowRect.width());
        aimerSize /= 11;
        if (enableAimer) {
            SwiftPluginHelper.drawAimer(canvas,(int)cX,(int)cY,aimerSize,aimerPaint);
        }

        textPaint.setTextSize(WindowOverlayView.textSizeFor(viewWidth,viewHeight));
        int width = (int)textPaint.measureText(overlayText);
        // Caption is centered on the window and its baseline sits one text size below the window's
        // bottom edge.
        canvas.drawText(overlayText,cX-width/2f,windowRect.bottom+textPaint.getTextSize(),textPaint);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth,
                                 int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A size change alters the screen-to-image mapping, so the window is clamped and converted
        // again; with no window both steps return early.
        if (isWindowActive()) {
            setWindow(windowRect);
            decoder.setWindowMode(windowMode);
            stop();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isWindowActive()) {
            // Restores the chosen mode on the decoder when the overlay starts again.
            decoder.setWindowMode(windowMode);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isWindowActive()) {
            // Switches the decoder's windowing off while stopped so the window no longer limits
            // decoding.
            decoder.setWindowMode(WindowMode.OFF);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base view handles the touch first; only when a window mode is active and the base
        // did not consume it can a drag move the window, and in every other case the event counts
        // as handled.
        boolean ret = super.onTouchEvent(event);
        if (isWindowActive() && !ret) {
            if (!dragEnabled) return false;
            return WindowOverlayView.handleWindowTouch(windowRect,event,this,context);
        }
        return true;
    }

    @Override
    public void setAccentColor(int color) {
        super.setAccentColor(color);
        aimerPaint.setColor(color);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        textPaint.setColor(color);
    }

    /**
     * Stores the given Rect itself, so clamping modifies the caller's object, then sends the
     * clamped bounds to the decoder.
     */
    public void setWindow(Rect rect) {
        this.windowRect = rect;
        clampWindowToDrawingRect();
        stop();
    }

    public void setWindowMode(WindowMode mode) {
        this.windowMode = mode;
    }
}
