/*
 * Names each Android string resource this code reads by one public static int holding its R.string
 * id; since the fields can be reassigned, a new value changes the id every later reader gets.
 */
package com.norsatix.android.torvovia;

/**
 * String ids read with Context.getString and as dialog texts.
 * The fields are not final, so they are not inlined into the classes that read them.
 */
public abstract class Strings {
    public static int appName = R.string.appName;
    public static int cancel = R.string.cancel;
    public static int externalBrowserNotSupported = R.string.externalBrowserNotSupported;
    public static int genericError = R.string.genericError;
    /**
     * Six modes have a key here and a label below, matched by suffix: Batch, Default, Framing,
     * Fusion, Selecting and Targeting.
     */
    public static int modeKeyBatch = R.string.modeKeyBatch;
    public static int modeKeyDefault = R.string.modeKeyDefault;
    public static int modeKeyFraming = R.string.modeKeyFraming;
    public static int modeKeyFusion = R.string.modeKeyFusion;
    public static int modeKeySelecting = R.string.modeKeySelecting;
    public static int modeKeyTargeting = R.string.modeKeyTargeting;
    public static int modeLabelBatch = R.string.modeLabelBatch;
    public static int modeLabelDefault = R.string.modeLabelDefault;
    public static int modeLabelFraming = R.string.modeLabelFraming;
    public static int modeLabelFusion = R.string.modeLabelFusion;
    public static int modeLabelSelecting = R.string.modeLabelSelecting;
    public static int modeLabelTargeting = R.string.modeLabelTargeting;
    /**
     * modeNone stands apart from both lists, with no key or label partner.
     */
    public static int modeNone = R.string.modeNone;
    public static int ok = R.string.ok;
    public static int scannerModeTitle = R.string.scannerModeTitle;
    /**
     * The session dialog's message and title ids follow as a pair.
     */
    public static int sessionDialogMessage = R.string.sessionDialogMessage;
    public static int sessionDialogTitle = R.string.sessionDialogTitle;
}
