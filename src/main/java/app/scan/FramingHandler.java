/*
 * Places the scan window on the target plugin from pixel or percent input. Each entry point turns
 * its input into a pixel Rect in the target's own coordinates and ends in setFrame. While the
 * target still has zero width, deferUntilLaidOut parks the request in a one-shot layout listener,
 * which replays the same entry point once layout happens. setFrame clamps the rect into the
 * target's drawing rect, hands it to the overlay and stores it in the controller's settings.
 * Overlay calls are dispatched by instanceof to WindowOverlayView or WindowScanOverlay; for any
 * other target type, only the settings are updated.
 */
package app.scan;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.torvovia.libs.scanengine.WindowOverlayView;
import com.honeywell.barcode.WindowMode;

/*
The assumption that all coordinates are supplied based on plugin's size
 */
public class FramingHandler {
    public ConfigurablePlugin target;
    public final BarcodeScanner controller;

    /**
     * Holds the single listener that is waiting to replay a deferred request. Registering a new
     * one removes the old one first, so only the latest request made before layout is replayed.
     */
    public View.OnLayoutChangeListener pendingLayoutListener = null;

    public FramingHandler(ConfigurablePlugin framingTarget, BarcodeScanner scanController) {
        this.target = framingTarget;
        this.controller = scanController;
    }

    /**
     * Converts percent of target size to pixels in target-local coordinates. For
     * width 800 and rect.left 25, the result is 200. Integer division truncates.
     */
    public final Rect toPixelRect(Rect rect) {
        final int w = target.getWidth(), h = target.getHeight();
        final int l = rect.left * w / 100;
        final int t = rect.top * h/ 100;
        final int r = rect.right * w / 100;
        final int b = rect.bottom * h / 100;

        return new Rect(l, t, r, b);
    }

    /**
     * Reads the flag from the settings, not from the overlay view; setTouchResizing keeps the two
     * in step.
     */
    public boolean isTouchResizing() {
        return controller.getSettings().isFrameResizable();
    }

    /**
     * Returns null when the target is neither overlay type.
     */
    public Rect getWindow() {
        return target instanceof WindowOverlayView ? ((WindowOverlayView)target).getWindowRect()
            : target instanceof  WindowScanOverlay ? ((WindowScanOverlay)target).getWindowRect()
                : null;
    }

    /**
     * Centres a w×h rect in target-local coordinates, as toPixelRect uses.
     * A 1000×600 target and 400×200 give (300,200,700,400).
     */
    public final Rect centeredRect(int w, int h) {
        final int targetWidth = target.getWidth(), targetHeight = target.getHeight();
        final int l = targetWidth / 2 - w / 2;
        final int t = targetHeight / 2 - h / 2;

        return new Rect(l, t, l + w, t + h);
    }

    /**
     * Returns true when the caller must stop. If the plugin is null, the request is logged and
     * dropped; if its width is zero, the request is deferred. The perc flag and whether rect is
     * null choose which of the four setters the listener replays, and w and h are used only when
     * rect is null.
     */
    public final boolean deferUntilLaidOut(final Rect rect, final int w, final int h, final boolean perc, final ConfigurablePlugin plugin) {
        if (plugin == null || plugin.getWidth() == 0) {
            if (plugin == null) {
                Log.e("SEFramingHandler", "WARNING!!! getPlugin is null in setFrame");
            } else {
                plugin.removeOnLayoutChangeListener(pendingLayoutListener);
                plugin.addOnLayoutChangeListener(pendingLayoutListener = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                        // Removing itself makes the listener fire once. The replayed setter checks
                        // the width again, so it can defer anew if layout still left the width at
                        // zero.
                        plugin.removeOnLayoutChangeListener(this);
                        // Clears the field only if no newer listener has replaced this one in the
                        // meantime.
                        if (pendingLayoutListener == this) {
                            pendingLayoutListener = null;
                        }

                        if (perc)
                            if (rect != null) setFramePercentRect(rect); else setFramePercentSize(w, h);
                        else
                        if (rect != null) setFrame(rect); else setCenteredSize(w, h);
                    }
                });
            }

            return true;
        } else {
            return false;
        }
    }

    public void setTouchResizing(boolean enabled) {
        if (target instanceof WindowOverlayView) {
            ((WindowOverlayView) target).enableTouchResizing(enabled);
        } else
        if (target instanceof WindowScanOverlay) {
            ((WindowScanOverlay) target).setDragEnabled(enabled);
        }

        this.controller.getSettings().setFrameResizable(enabled);
    }

    public void setWindowMode(WindowMode mode) {
        if (target instanceof WindowOverlayView) {
            ((WindowOverlayView)target).setWindowMode(mode);
        } else
        if (target instanceof WindowScanOverlay) {
            ((WindowScanOverlay)target).setWindowMode(mode);
        }
    }

    public void setCenteredSize(int w, int h) {
        if (!deferUntilLaidOut(null, w, h, false, target)) setFrame(centeredRect(w, h));
    }

    public void setFramePercentSize(final int w, final int h) {
        if (!deferUntilLaidOut(null, w, h, true, target)) {
            // Percent of the target's size: 40 and 50 on a 1000×600 target give 400×300, which is
            // centred at (300,150,700,450).
            final int w1 = target.getWidth() * w / 100, h1 = target.getHeight() * h / 100;

            setFrame(centeredRect(w1, h1));
        }
    }

    public void setFrame(Rect rect) {
        // The frame can't be set before the plugin has been laid out
        if (deferUntilLaidOut(rect, 0, 0, false, target)) return;

        // The clamping below runs only when every edge of the drawing rect is non-negative.
        final Rect drawingRect = new Rect();
        target.getDrawingRect(drawingRect);

        if (drawingRect.left >= 0 && drawingRect.top >= 0 && drawingRect.bottom >= 0 && drawingRect.right >= 0) {
            // Each edge that falls outside the drawing rect is replaced by the drawing rect's
            // matching edge, and so is a left or top that is not before its opposite edge. With
            // drawing rect (0,0,1000,600), (-10,100,1200,500) becomes (0,100,1000,500). The passed
            // Rect is changed in place, so the caller's object changes too.
            if (rect.left <= drawingRect.left
                    || rect.left >= drawingRect.right
                    || rect.left >= rect.right)
                rect.left = drawingRect.left;

            if (rect.top <= drawingRect.top
                    || rect.top >= drawingRect.bottom
                    || rect.top >= rect.bottom)
                rect.top = drawingRect.top;

            if (rect.right >= drawingRect.right
                    || rect.right <= drawingRect.left)
                rect.right = drawingRect.right;

            if (rect.bottom >= drawingRect.bottom
                    || rect.bottom <= drawingRect.top)
                rect.bottom = drawingRect.bottom;
        }

        if (target instanceof  WindowOverlayView) {
            ((WindowOverlayView)target).setWindow(rect);
        } else
        if (target instanceof WindowScanOverlay) {
            ((WindowScanOverlay)target).setWindow(rect);
        }

        // The settings receive the clamped rect, the same instance that was given to the overlay.
        controller.getSettings().setFrame(rect);
    }

    public void setFramePercentRect(Rect rect) {
        if (deferUntilLaidOut(rect, 0, 0, true, target)) return;

        final Rect targetRect = toPixelRect(rect);
        setFrame(targetRect);
    }
}
