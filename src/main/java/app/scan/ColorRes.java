package app.scan;

/**
 * Sizes of ConfigurablePlugin's buttons. These fields are not final, so assigning one changes the
 * value every reader uses.
 */
public abstract class ColorRes {
    static public int inputPanelMargin = R.dimen.input_panel_margin;
    static public int triggerMargin = R.dimen.trigger_margin;
    static public int triggerButtonSize = 2131100472;
}
