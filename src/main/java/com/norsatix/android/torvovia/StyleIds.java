package com.norsatix.android.torvovia;

/**
 * Style ids: a dialog theme and the default style of the question spinners.
 * The fields are not final, so they are not inlined into the classes that read them.
 */
public abstract class StyleIds {
    public static int dialogTheme = R.style.dialogTheme;
    public static int spinner = R.style.spinner;
}
