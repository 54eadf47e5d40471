package com.norsatix.android.torvovia;

/**
 * Menu ids: the dialog title bar's and the search filter.
 * The fields are not final, so they are not inlined into the classes that read them.
 */
public abstract class MenuIds {
    public static int webDialog = R.menu.webDialog;
    public static int searchFilter = R.menu.search_filter;
}
