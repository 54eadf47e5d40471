package com.honeywell.barcode;

import android.graphics.Point;

/**
 * The four corners of a decoded barcode in the pixels of the image it was found in, plus that
 * image's size. Callers rotate and crop with it, so the image size travels with the corners.
 */
public class BarcodeBounds {
    private final Point topLeft;
    private final Point topRight;
    private final Point bottomRight;
    private final Point bottomLeft;
    private final int originalImageWidth;
    private final int originalImageHeight;

    /**
     * @param coordinates x,y pairs clockwise from the top left: TL, TR, BR, BL. A shorter or null
     *                    array leaves the missing corners at 0,0.
     */
    public BarcodeBounds(int[] coordinates, int originalImageWidth, int originalImageHeight) {
        this.topLeft = corner(coordinates, 0);
        this.topRight = corner(coordinates, 1);
        this.bottomRight = corner(coordinates, 2);
        this.bottomLeft = corner(coordinates, 3);
        this.originalImageWidth = originalImageWidth;
        this.originalImageHeight = originalImageHeight;
    }

    private static Point corner(int[] coordinates, int index) {
        if (coordinates == null || coordinates.length < index * 2 + 2) {
            return new Point(0, 0);
        }
        return new Point(coordinates[index * 2], coordinates[index * 2 + 1]);
    }

    // Copies are handed out so that a caller moving a point does not move the bounds.
    public Point getTopLeft() {
        return new Point(topLeft);
    }

    public Point getTopRight() {
        return new Point(topRight);
    }

    public Point getBottomRight() {
        return new Point(bottomRight);
    }

    public Point getBottomLeft() {
        return new Point(bottomLeft);
    }

    public int getOriginalImageWidth() {
        return originalImageWidth;
    }

    public int getOriginalImageHeight() {
        return originalImageHeight;
    }
}
