/*
 * Keeps string resource ids in reassignable static fields.
 */
package app.scan;

public abstract class StringRes {
    public static int stringAppName = R.string.app_name;
    /**
     * ResultListAdapter formats this string with the zero-based row position and then the
     * symbology name, in that order.
     */
    public static int stringResultFormat = R.string.item_number_format;
    public static int stringCancel = R.string.cancel;
    public static int stringOk = R.string.ok;
    public static int scannedLabel = R.string.scannedLabel;
    public static int acceptedLabel = R.string.acceptedLabel;
    public static int requiredLabel = R.string.requiredLabel;
}
