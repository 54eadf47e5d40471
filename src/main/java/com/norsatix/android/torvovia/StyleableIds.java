package com.norsatix.android.torvovia;

/**
 * The attributes of the customWebView styleable that CustomWebView reads: the array for
 * obtainStyledAttributes and the index of each attribute in it.
 */
public abstract class StyleableIds {
    public static int[] customWebView = R.styleable.customWebView;
    public static int height = R.styleable.customWebView_height;
    public static int margin = R.styleable.customWebView_margin;
    public static int marginBottom = R.styleable.customWebView_marginBottom;
    public static int marginLeft = R.styleable.customWebView_marginLeft;
    public static int marginRight = R.styleable.customWebView_marginRight;
    public static int marginTop = R.styleable.customWebView_marginTop;
    public static int padding = R.styleable.customWebView_padding;
}
