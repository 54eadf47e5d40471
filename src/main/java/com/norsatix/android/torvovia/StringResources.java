package com.norsatix.android.torvovia;

/**
 * String ids of the transfer progress dialog.
 * The fields are not final, so they are not inlined into the classes that read them.
 */
public abstract class StringResources {
    public static int doneTitle = R.string.doneTitle;
    public static int downloadDone = R.string.downloadDone;
    public static int downloadIncomplete = R.string.downloadIncomplete;
    public static int downloadTitle = R.string.downloadTitle;
    public static int transferStarting = R.string.transferStarting;
    public static int uploadDone = R.string.uploadDone;
    public static int uploadIncomplete = R.string.uploadIncomplete;
    public static int uploadTitle = R.string.uploadTitle;
}
