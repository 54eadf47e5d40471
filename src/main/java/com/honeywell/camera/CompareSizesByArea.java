/*
 * Orders sizes by pixel area; Long.signum reduces the area difference to -1, 0 or 1.
 */
package com.honeywell.camera;

import android.util.Size;

import java.util.Comparator;

public class CompareSizesByArea implements Comparator<Size> {

    @Override
    public int compare(Size lhs, Size rhs) {
        return Long.signum(lhs.getWidth() * lhs.getHeight() -
                rhs.getWidth() * rhs.getHeight());
    }

}
