package app.scan;

/**
 * Dimensions read by the batch view, in the style of the other *Res holders.
 */
public abstract class DimenRes {
    public static int buttonMargin = R.dimen.buttonMargin;
}
