/*
 * Abstract holder of a single static reset method that does nothing.
 */
package com.norsatix.android.torvovia;

public abstract class StubUtils {

    /**
     * Does nothing.
     */
    public static void reset() {
    }

}
