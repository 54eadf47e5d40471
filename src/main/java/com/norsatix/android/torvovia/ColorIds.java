package com.norsatix.android.torvovia;

/**
 * Colour ids read with Resources.getColor.
 * The fields are not final, so they are not inlined into the classes that read them.
 */
public abstract class ColorIds {
    public static int answerText = R.color.answerText;
    public static int buttonTint = R.color.buttonTint;
    public static int questionText = R.color.questionText;
    public static int statusInvalid = R.color.statusInvalid;
    public static int statusPreSubmit = R.color.statusPreSubmit;
    public static int statusSharedQa = R.color.statusSharedQa;
    public static int statusValid = R.color.statusValid;
    public static int statusWarning = R.color.statusWarning;
}
