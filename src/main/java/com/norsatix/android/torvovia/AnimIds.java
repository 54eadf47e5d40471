package com.norsatix.android.torvovia;

/**
 * Animation ids loaded with AnimationUtils.loadAnimation (fade in, fade out).
 * The fields are not final, so they are not inlined into the classes that read them.
 */
public abstract class AnimIds {
    public static int fadeIn = R.anim.fade_in;
    public static int fadeOut = R.anim.fade_out;
}
