package com.honeywell.plugins.ar;

import android.graphics.Point;

import com.honeywell.barcode.HSMDecodeResult;

/**
 * The outline of one decoded barcode in view coordinates, with the number shown on it, for
 * plugins that draw over the preview and let the user tap a barcode.
 */
public class ARFrame {
    public final HSMDecodeResult result;
    public final Point tl;
    public final Point tr;
    public final Point bl;
    public final Point br;
    public final int number;
    public boolean selected;

    public ARFrame(HSMDecodeResult result, Point tl, Point tr, Point bl, Point br, int number) {
        this.result = result;
        this.tl = tl;
        this.tr = tr;
        this.bl = bl;
        this.br = br;
        this.number = number;
    }

    /**
     * @return the mean of the four corners, where the number is drawn
     */
    public Point GetCentroid() {
        return new Point((tl.x + tr.x + br.x + bl.x) / 4, (tl.y + tr.y + br.y + bl.y) / 4);
    }

    /**
     * @return true when x,y lies inside the outline (even-odd test over the edges
     *         tl-tr-br-bl), so a rotated barcode is hit only on its own area
     */
    public boolean IsPointWithin(int x, int y) {
        Point[] corners = {tl, tr, br, bl};
        boolean inside = false;
        for (int i = 0, j = corners.length - 1; i < corners.length; j = i++) {
            Point a = corners[i];
            Point b = corners[j];
            if ((a.y > y) != (b.y > y)
                    && x < (double) (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }
}
