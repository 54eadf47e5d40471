/*
 * Gathers view ids into non-final static fields, so every lookup through them uses whatever value
 * is current at that moment.
 */
package app.scan;

public abstract class IdRes {
    static public int idRoot = R.id.idRoot;
    static public int idPreview = R.id.idPreview;
    static public int idToolbar = R.id.idToolbar;
    static public int idCounter = R.id.idCounter;
    static public int idProgress = R.id.idProgress;
    static public int idButtonCancel = R.id.idButtonCancel;
    static public int idButtonOk = R.id.idButtonOk;
    static public int idIcon = R.id.idIcon;
    public static int idSymbologyIcon = R.id.idSymbologyIcon;
    public static int idSymbologyLabel = R.id.idSymbologyLabel;
    public static int idDivider = R.id.idDivider;
    /**
     * idImage, idBarcodeData and idSymbologyLabel must exist in the result row layout, because
     * ResultListAdapter casts the views found by them to ImageView and TextView.
     */
    public static int idBarcodeData = R.id.idBarcodeData;
    public static int idImage = R.id.idImage;
    public static int expandIcon = R.id.expandIcon;
    public static int summaryText = R.id.summaryText;
    public static int resultList = R.id.resultList;
}
