package com.norsatix.android.torvovia;

/**
 * Dimension ids read with Resources.getDimensionPixelOffset.
 * The fields are not final, so they are not inlined into the classes that read them.
 */
public abstract class DimenIds {
    public static int questionPadding = R.dimen.questionPadding;
}
