package com.norsatix.android.torvovia;

/**
 * An abstract class that defines constants that hold values of resources
 */
public abstract class ResourceIds4 {
    /**
     * These are public non-final statics, so any code may reassign them at runtime.
     */
    public static int a = 2131820548;
    public static int b = 2131820549;
    public static int c = 2131820879;
}
