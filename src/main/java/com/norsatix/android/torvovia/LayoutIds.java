/*
 * Holds int fields in two blocks: one set from fixed literals and one copied from R.layout
 * entries. Every field is public, static and not final, so other classes read the current value at
 * run time, and any class can reassign it.
 */
package com.norsatix.android.torvovia;

/**
 * Abstract with no instance members, so it serves only as a holder for its static fields.
 */
public abstract class LayoutIds {
    /**
     * Read as layoutIda to layoutIdz and then layoutIdA to layoutIdU, the literals rise strictly,
     * so no two are equal. A value written here stays fixed and does not follow any change to
     * generated resources.
     */
    public static int layoutIdA = 2131427412;
    public static int layoutIdB = 2131427419;
    public static int layoutIdC = 2131427425;
    public static int layoutIdD = 2131427473;
    public static int layoutIdE = 2131427491;
    public static int layoutIdF = 2131427492;
    public static int layoutIdG = 2131427493;
    public static int layoutIdH = 2131427494;
    public static int layoutIdI = 2131427497;
    public static int layoutIdJ = 2131427498;
    public static int layoutIdK = 2131427499;
    public static int layoutIdL = 2131427504;
    public static int layoutIdM = 2131427505;
    public static int layoutIdN = 2131427507;
    public static int layoutIdO = 2131427508;
    public static int layoutIdP = 2131427514;
    public static int layoutIdQ = 2131427515;
    public static int layoutIdR = 2131427517;
    public static int layoutIdS = 2131427518;
    public static int layoutIdT = 2131427519;
    public static int layoutIdU = 2131427520;
    /**
     * The lowercase group holds smaller values than the uppercase group above; its largest,
     * layoutIdz, is one below layoutIdA.
     */
    public static int layoutIda = 2131427356;
    public static int layoutIdb = 2131427359;
    public static int layoutIdc = 2131427360;
    public static int layoutIdd = 2131427361;
    public static int layoutIde = 2131427362;
    public static int layoutIdf = 2131427363;
    public static int layoutIdg = 2131427365;
    public static int layoutIdh = 2131427366;
    public static int layoutIdi = 2131427367;
    public static int layoutIdj = 2131427370;
    public static int layoutIdk = 2131427371;
    public static int layoutIdl = 2131427373;
    public static int layoutIdm = 2131427374;
    public static int layoutIdn = 2131427375;
    public static int layoutIdo = 2131427377;
    public static int layoutIdp = 2131427380;
    public static int layoutIdq = 2131427396;
    public static int layoutIdr = 2131427398;
    public static int layoutIds = 2131427399;
    public static int layoutIdt = 2131427400;
    public static int layoutIdu = 2131427401;
    public static int layoutIdv = 2131427402;
    public static int layoutIdw = 2131427403;
    public static int layoutIdx = 2131427409;
    public static int layoutIdy = 2131427410;
    public static int layoutIdz = 2131427411;

    // Resources the code reads by name: each field holds the id of the resource of that name.
    public static int activityFileChooser = R.layout.activityFileChooser;
    /**
     * Each initializer in this block runs once, in declaration order, when LayoutIds is first
     * initialized, and copies the R.layout value at that moment.
     */
    public static int barcodeInput = R.layout.barcodeInput;
    public static int collectFileList = R.layout.collectFileList;
    public static int customTitle = R.layout.customTitle;
    public static int customWebView = R.layout.customWebView;
    public static int dropboxActivity = R.layout.dropboxActivity;
    public static int dropboxListItem = R.layout.dropboxListItem;
    public static int fileCollectView = R.layout.fileCollectView;
    public static int fileListItem = R.layout.fileListItem;
    public static int infoActionCard = R.layout.infoActionCard;
    public static int infoDialog = R.layout.infoDialog;
    public static int locationMap = R.layout.locationMap;
    public static int options = R.layout.options;
    public static int progressDialog = R.layout.progressDialog;
    public static int questionRow = R.layout.questionRow;
    public static int registration = R.layout.registration;
    public static int scanActivity = R.layout.scanActivity;
    // SearchScansActivity prepares this dialog under the id R.layout.scan_detail
    public static int scanDialog = R.layout.scan_detail;
    /**
     * scanDialog is the only field in this block whose name differs from its R.layout entry; every
     * other field, such as sdProDemo, shares its resource's name.
     */
    public static int sdProDemo = R.layout.sdProDemo;
    public static int searchItem = R.layout.searchItem;
    public static int searchScreen = R.layout.searchScreen;
    public static int symbologyActivity = R.layout.symbologyActivity;
    public static int titleBar = R.layout.titleBar;
    public static int webDialog = R.layout.webDialog;
    public static int xcallbackActivity = R.layout.xcallbackActivity;
    public static int xcallbackDropboxActivity = R.layout.xcallbackDropboxActivity;
    /**
     * Reassigning a field here changes what later readers get but leaves the R.layout value it was
     * copied from unchanged.
     */
    public static int xcallbackWebViewActivity = R.layout.xcallbackWebViewActivity;
}
