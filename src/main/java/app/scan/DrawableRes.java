package app.scan;

/**
 * The trigger button's images (released, held) and the flash button's (torch off, torch on) are
 * drawn by ConfigurablePlugin.
 */
public abstract class DrawableRes {
    public static int drawableBackground = R.drawable.background;
    public static int drawableScanFrame = R.drawable.scanframe;
    public static int drawableTriggerReleased = R.drawable.trigger_released;
    public static int drawableTriggerHeld = R.drawable.trigger_held;
    public static int drawableFlashOff = R.drawable.flash_off;
    public static int drawableFlashOn = R.drawable.flash_on;
    public static int acceptIcon = R.drawable.accept_icon;
    public static int clearIcon = R.drawable.clear_icon;
    public static int panelCollapsedIcon = R.drawable.panel_collapsed_icon;
    public static int panelExpandedIcon = R.drawable.panel_expanded_icon;
    public static int drawableTorchOn = 2131165423;
    public static int drawableTorchOff = 2131165427;
}
