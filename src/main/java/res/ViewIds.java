package res;

import com.norsatix.android.torvovia.R;

/**
 * View ids of library layouts that the app looks into. snackbarText is the message view of the
 * Material Snackbar (its id snackbar_text); in the merged resources of the app every package
 * shares that one id.
 */
public abstract class ViewIds {
    public static int snackbarText = R.id.snackbar_text;
}
