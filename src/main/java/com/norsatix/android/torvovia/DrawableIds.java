/*
 * Holds drawable resource ids as public static int fields on an abstract class with no methods, so
 * callers read them as DrawableIds.name without creating an instance. The first two groups are
 * literal numbers, and the last group copies values from R.drawable when the class is first
 * initialized. Every field is non-final, so an assignment anywhere in the program changes the
 * value that all later readers see.
 */
package com.norsatix.android.torvovia;

/**
 * Resource ids used in the app
 */
public abstract class DrawableIds {

    /**
     * These literal values are not read from R, so if the generated ids change, these fields keep
     * the numbers written here. Within this group the values rise from resIdA to resIdV, with gaps
     * such as the one between resIdD and resIdE.
     */
    public static int resIdA = 2131165454;
    public static int resIdB = 2131165455;
    public static int resIdC = 2131165456;
    public static int resIdD = 2131165457;
    public static int resIdE = 2131165462;
    public static int resIdF = 2131165463;
    public static int resIdG = 2131165464;
    public static int resIdH = 2131165465;
    public static int resIdI = 2131165466;
    public static int resIdJ = 2131165467;
    public static int resIdK = 2131165468;
    public static int resIdL = 2131165469;
    public static int resIdM = 2131165470;
    public static int resIdN = 2131165471;
    public static int resIdO = 2131165474;
    public static int resIdP = 2131165475;
    public static int resIdQ = 2131165541;
    public static int resIdR = 2131165557;
    public static int resIdS = 2131165577;
    public static int resIdT = 2131165578;
    public static int resIdU = 2131165579;
    public static int resIdV = 2131165580;
    /**
     * The lower-case group also rises from resIdLowerA to resIdLowerZ, and all of its values are
     * below resIdA: resIdLowerZ is 2131165453 and resIdA is 2131165454.
     */
    public static int resIdLowerA = 2131165330;
    public static int resIdLowerB = 2131165331;
    public static int resIdLowerC = 2131165333;
    public static int resIdLowerD = 2131165335;
    public static int resIdLowerE = 2131165392;
    public static int resIdLowerF = 2131165394;
    public static int resIdLowerG = 2131165408;
    public static int resIdLowerH = 2131165415;
    public static int resIdLowerI = 2131165417;
    public static int resIdLowerJ = 2131165418;
    public static int resIdLowerK = 2131165422;
    public static int resIdLowerL = 2131165424;
    public static int resIdLowerM = 2131165426;
    public static int resIdLowerN = 2131165439;
    public static int resIdLowerO = 2131165440;
    public static int resIdLowerP = 2131165441;
    public static int resIdLowerQ = 2131165442;
    public static int resIdLowerR = 2131165443;
    public static int resIdLowerS = 2131165444;
    public static int resIdLowerT = 2131165445;
    public static int resIdLowerU = 2131165446;
    public static int resIdLowerV = 2131165447;
    public static int resIdLowerW = 2131165448;
    public static int resIdLowerX = 2131165449;
    public static int resIdLowerY = 2131165452;
    public static int resIdLowerZ = 2131165453;

    // Resources the code reads by name: each field holds the id of the resource of that name.
    public static int TYPE_DATABASE = R.drawable.TYPE_DATABASE;
    public static int TYPE_DEFAULT = R.drawable.TYPE_DEFAULT;
    public static int TYPE_ON_DEVICE_DATABASE = R.drawable.TYPE_ON_DEVICE_DATABASE;
    public static int TYPE_ON_DEVICE_RECORD = R.drawable.TYPE_ON_DEVICE_RECORD;
    public static int TYPE_POSTBACK = R.drawable.TYPE_POSTBACK;
    public static int TYPE_RECORD = R.drawable.TYPE_RECORD;
    public static int TYPE_WEBVIEW = R.drawable.TYPE_WEBVIEW;
    /**
     * Each read from R.drawable happens once, during class initialization; reassigning one of
     * these fields later leaves R.drawable unchanged.
     */
    public static int alertIcon = R.drawable.alertIcon;
    public static int defaultBrand = R.drawable.defaultBrand;
    public static int defaultDialogIcon = R.drawable.defaultDialogIcon;
    public static int dialogBackground = R.drawable.dialogBackground;
    public static int dialogIcon = R.drawable.dialogIcon;
    public static int errorIcon = R.drawable.errorIcon;
    public static int fileIcon = R.drawable.fileIcon;
    public static int fileThumbnail = R.drawable.fileThumbnail;
    public static int iconCount = R.drawable.iconCount;
    public static int iconDatabase = R.drawable.iconDatabase;
    public static int iconPending = R.drawable.iconPending;
    public static int iconServices = R.drawable.iconServices;
    public static int iconSync = R.drawable.iconSync;
    /**
     * Like the icons, invalidColor, neutralColor and validColor are read from R.drawable, so each
     * holds a drawable id rather than a color value.
     */
    public static int invalidColor = R.drawable.invalidColor;
    public static int kioskOff = R.drawable.kioskOff;
    public static int kioskOn = R.drawable.kioskOn;
    public static int locationIcon = R.drawable.locationIcon;
    public static int manualInput = R.drawable.manualInput;
    public static int manualInputKiosk = R.drawable.manualInputKiosk;
    public static int messageBackground = R.drawable.messageBackground;
    public static int missingFileIcon = R.drawable.missingFileIcon;
    public static int neutralColor = R.drawable.neutralColor;
    public static int noImage = R.drawable.noImage;
    public static int pendingIcon = R.drawable.pendingIcon;
    public static int placeholder = R.drawable.placeholder;
    public static int reloadIcon = R.drawable.reloadIcon;
    public static int statusHidden = R.drawable.statusHidden;
    public static int stopIcon = R.drawable.stopIcon;
    public static int uploadedIcon = R.drawable.uploadedIcon;
    /**
     * No field's initializer depends on another field, so reordering the declarations changes no
     * value.
     */
    public static int validColor = R.drawable.validColor;
}
