package app.scan;

/**
 * The corner drawables map to number1 through number4 in the order top-left, top-right,
 * bottom-left, bottom-right.
 */
public abstract class DrawableRes {
    public static int drawableBackground = R.drawable.background;
    public static int drawableScanFrame = R.drawable.scanframe;
    public static int drawableCornerTopLeft = R.drawable.number1;
    public static int drawableCornerTopRight = R.drawable.number2;
    public static int drawableCornerBottomLeft = R.drawable.number3;
    public static int drawableCornerBottomRight = R.drawable.number4;
    public static int acceptIcon = R.drawable.accept_icon;
    public static int clearIcon = R.drawable.clear_icon;
    public static int panelCollapsedIcon = R.drawable.panel_collapsed_icon;
    public static int panelExpandedIcon = R.drawable.panel_expanded_icon;
    public static int drawableTorchOn = 2131165423;
    public static int drawableTorchOff = 2131165427;
}
