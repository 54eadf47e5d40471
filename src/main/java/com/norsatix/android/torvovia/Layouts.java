package com.norsatix.android.torvovia;

/**
 * Layout ids set as content views and custom title bars.
 * The fields are not final, so they are not inlined into the classes that read them.
 */
public abstract class Layouts {
    public static int activityLearnMore = R.layout.activityLearnMore;
    public static int activityLookup = R.layout.activityLookup;
    public static int activityManual = R.layout.activityManual;
    public static int titleBar = R.layout.titleBar;
}
