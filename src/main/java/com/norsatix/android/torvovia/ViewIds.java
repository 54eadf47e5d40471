/*
 * Holds generated R.id resource ids in static int fields of an abstract class that is never
 * instantiated. Each field gets its value in the class's static initializer, which runs the first
 * time any of these fields is read. Callers then read the field rather than the R.id constant.
 */
package com.norsatix.android.torvovia;

/**
 * View and message ids read with findViewById and as Message.arg1 codes.
 * The fields are not final, so they are not inlined into the classes that read them.
 */
public abstract class ViewIds {
    /**
     * Each field has the same name as its R.id entry, except callbackSourceLabel. No field is
     * final, so any class can assign a new value, and every read after that sees the new value.
     */
    public static int accountNameText = R.id.accountNameText;
    public static int allowDuplicatesToggle = R.id.allowDuplicatesToggle;
    public static int autoNextText = R.id.autoNextText;
    public static int autoNextValueText = R.id.autoNextValueText;
    public static int bluetoothSection = R.id.bluetoothSection;
    public static int bluetoothStatusText = R.id.bluetoothStatusText;
    public static int bluetoothSwitch = R.id.bluetoothSwitch;
    public static int boostCameraScanRow = R.id.boostCameraScanRow;
    public static int boostCameraScanToggle = R.id.boostCameraScanToggle;
    // XCallbackActivity reacts to this label code only as ResourceIds.callbackLabel
    public static int callbackSourceLabel = R.id.callbackLabel;
    public static int cameraTypeRow = R.id.cameraTypeRow;
    public static int cameraTypeText = R.id.cameraTypeText;
    public static int clearOfflineData = R.id.clearOfflineData;
    public static int closeButton = R.id.closeButton;
    public static int continuousFocusToggle = R.id.continuousFocusToggle;
    public static int dataHeader = R.id.dataHeader;
    public static int dateText = R.id.dateText;
    public static int descriptionText = R.id.descriptionText;
    public static int disableCameraScanToggle = R.id.disableCameraScanToggle;
    public static int disableHardwareAccelToggle = R.id.disableHardwareAccelToggle;
    public static int flashlightToggle = R.id.flashlightToggle;
    public static int focusModeRow = R.id.focusModeRow;
    public static int focusModeText = R.id.focusModeText;
    public static int frontCameraToggle = R.id.frontCameraToggle;
    public static int invertScanToggle = R.id.invertScanToggle;
    public static int keepScreenOnToggle = R.id.keepScreenOnToggle;
    public static int languageText = R.id.languageText;
    public static int loadingView = R.id.loadingView;
    public static int localScansRow = R.id.localScansRow;
    public static int nfcSection = R.id.nfcSection;
    public static int nfcStatusText = R.id.nfcStatusText;
    public static int nfcSwitch = R.id.nfcSwitch;
    public static int offlineDataDownload = R.id.offlineDataDownload;
    public static int offlineDataText = R.id.offlineDataText;
    public static int onlineScanToggle = R.id.onlineScanToggle;
    public static int pendingScanText = R.id.pendingScanText;
    public static int pendingUploadSection = R.id.pendingUploadSection;
    public static int previewContainer = R.id.previewContainer;
    public static int previewImage = R.id.previewImage;
    public static int questionArea = R.id.questionArea;
    public static int questionList = R.id.questionList;
    public static int questionScroll = R.id.questionScroll;
    public static int rotationLock = R.id.rotationLock;
    public static int saveLocationToggle = R.id.saveLocationToggle;
    public static int scannerModeRow = R.id.scannerModeRow;
    public static int scannerModeText = R.id.scannerModeText;
    public static int scannerModeValueText = R.id.scannerModeValueText;
    public static int serviceSections = R.id.serviceSections;
    public static int sharedQaSection = R.id.sharedQaSection;
    public static int sharedQaText = R.id.sharedQaText;
    public static int soundToggle = R.id.soundToggle;
    public static int statusImage = R.id.statusImage;
    public static int statusText = R.id.statusText;
    public static int symbologyPickerRow = R.id.symbologyPickerRow;
    public static int thumbnailImage = R.id.thumbnailImage;
    public static int triggerTypeRow = R.id.triggerTypeRow;
    public static int triggerTypeText = R.id.triggerTypeText;
    public static int triggerTypeValueText = R.id.triggerTypeValueText;
    public static int updateButton = R.id.updateButton;
    public static int uploadingMarker = R.id.uploadingMarker;
    public static int vibrateToggle = R.id.vibrateToggle;
    /**
     * Adding an id takes two steps: add the view id to a layout so that the build generates R.id,
     * then add a field here with the same name.
     */
    public static int zoomToggle = R.id.zoomToggle;
}
