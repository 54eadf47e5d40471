package app.scan;

/**
 * These fields are not final, so assigning one changes the colour every reader uses.
 */
public abstract class ColorRes {
    static public int colorPrimary = R.color.colorPrimary;
    static public int colorSecondary = R.color.colorAccent;
    static public int colorDuplicateOverlay = 2131100472;
}
