package com.norsatix.android.torvovia;

/**
 * Menu ids handed to the dialog title bar.
 * The fields are not final, so they are not inlined into the classes that read them.
 */
public abstract class MenuIds {
    public static int webDialog = R.menu.webDialog;
}
