/*
 * Keeps layout resource ids in reassignable static fields.
 */
package app.scan;

public abstract class LayoutRes {
    public static int layoutMain = R.layout.layout_main;
    public static int layoutDialog = R.layout.layout_dialog;
    /**
     * ResultListAdapter inflates each list row from this layout.
     */
    public static int layoutResultItem = R.layout.layout_result_item;
    public static int layoutSettings = R.layout.layout_settings;
    public static int layoutHelp = R.layout.layout_help;
    public static int batchPanel = R.layout.batch_panel;
}
