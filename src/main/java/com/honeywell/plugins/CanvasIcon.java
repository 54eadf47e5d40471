/*
 * Wraps a bitmap so it can be drawn on a canvas and then hit-tested. Each Draw call records the
 * drawn area in rect, which Contains and GetRect read, so both reflect only the most recent draw.
 */
package com.honeywell.plugins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class CanvasIcon
{
    public Bitmap bmp;
    private Rect rect;

    public CanvasIcon(Bitmap bmp)
    {
        this.bmp = bmp;
        rect = new Rect();
    }

    /**
     * Before any Draw, rect is empty and contains no point; fractional coordinates are truncated
     * toward zero by the casts.
     */
    public boolean Contains(float x, float y)
    {
        return rect.contains((int) x, (int) y);
    }

    public void Draw(Canvas canvas, int x, int y, float scaleX, float scaleY, Paint p)
    {
        canvas.save();
        canvas.scale(scaleX, scaleY, x, y);
        rect.left = x;
        // Scaling pivots at (x, y), so the top-left corner stays put; e.g. a 100 px wide bitmap at
        // x 20 with scaleX 1.5 gives right 170.
        rect.right = (int) ((float) x + ((float) bmp.getWidth() * scaleX));
        rect.top = y;
        rect.bottom = (int) ((float) y + ((float) bmp.getHeight() * scaleY));
        canvas.drawBitmap(bmp, x, y, p);
        canvas.restore();
    }

    public void Draw(Canvas canvas, int x, int y, Paint p)
    {
        rect.left = x;
        rect.right = x + bmp.getWidth();
        rect.top = y;
        rect.bottom = y + bmp.getHeight();
        canvas.drawBitmap(bmp, x, y, p);
    }

    public Rect GetRect()
    {
        return rect;
    }

    public int getHeight()
    {
        return bmp.getHeight();
    }

    public int getWidth()
    {
        return bmp.getWidth();
    }
}
