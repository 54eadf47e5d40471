/*
 * Holds scanner configuration in a single JSONObject, profile, addressed by string field names,
 * with typed put, get and has helpers that log and return false or a default instead of throwing.
 * Setters write one field each, and a null value passed through put removes the field, so readers
 * then fall back to their defaults. Several batch and frame getters derive a value from the
 * current scanner mode whenever their own field is absent or not readable as the expected type.
 * setScannerMode stores the mode string and then calls applyMode, which removes smart_scan_config
 * and writes that mode's preset fields, so explicit values meant to override a preset must be set
 * after the mode. fromJson wraps parsed text without applying presets, and toJsonString serializes
 * the profile back.
 */
package app.scan;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerSettings {

    public static final String LOG_TAG = "r";

    /**
     * Returns null for null or empty text and for text that does not parse as a JSON object. A
     * parsed profile gets no mode presets, so batch and frame fields it lacks are derived by the
     * getters from its scanner_mode.
     */
    public static ScannerSettings fromJson(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                ScannerSettings result = new ScannerSettings();
                result.profile = new JSONObject(json);
                return result;
            } catch (Exception exception) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The mode's defaults with the mode itself stored, so getScannerMode() on the result gives
     * the mode (BarcodeScanner.setScanMode builds the mode's plugin from it).
     */
    public static ScannerSettings forMode(ScannerMode mode) {
        ScannerSettings result = new ScannerSettings();
        result.setScannerMode(mode);
        return result;
    }

    /**
     * Appends the separator after each element and then strips one trailing copy: ["a","b"] with
     * "," builds "a,b," and returns "a,b". An empty list returns "", and an empty separator leaves
     * the text unchanged.
     */
    public static String join(List<String> list, String separator) {
        StringBuilder result = new StringBuilder();
        for (String elem : list) {
            result.append(elem).append(separator);
        }
        String data = result.toString();
        int separatorLength = separator.length();
        if (data.endsWith(separator)) {
            data = data.substring(0, data.length() - separatorLength);
        }
        return data;
    }

    /**
     * Like {@link Boolean#parseBoolean(String)}, but trims the text
     * and accepts "1" as true, too.
     */
    public static boolean parseBoolean(String text) {
        // Null, "0", "yes" and any other text give false, while " True " and "1" give true.
        return text != null && (text.trim().equals("1") || text.trim().equalsIgnoreCase("true"));
    }

    public static String toHexColor(int rgb24bit) {
        // Keeps only the low 24 bits, so alpha is dropped: 0x80FF0000 becomes "#FF0000". The color
        // getters read this back through Color.parseColor, which treats six hex digits as fully
        // opaque, so a translucent color comes back opaque.
        return String.format("#%06X", 0xffffff & rgb24bit);
    }

    /**
     * Field names used in the profile. The accessors below read and write their keys through
     * string literals, not through this array, and some of them, such as gs1_config and
     * focus_mode, use keys it does not list.
     */
    public String[] profileKeys = {
            "accent_color",
            "aimer",
            "aimer_color",
            "overlay_text",
            "trigger_scanning",
            "overlay_text_color",
            "vibrate",
            "sound",
            "batch_sound",
            "symbologies",
            "front_camera",
            "scanner_mode",
            "flash",
            "lock_orientation",
            "flashlight_hidden",
            "enable_shiftjis",
            "batch_confirm_required",
            "batch_glue",
            "batch_less_than_allowed",
            "batch_default_selection",
            "batch_count",
            "clear_enabled",
            "fusion_batch_enabled",
            "fusion_framing_enabled",
            "fusion_targeting_enabled",
            "frame",
            "frame_percentage",
            "frame_resizable",
            "smart_scan_config",
            "ocr_scanning",
            "ocr_preview",
            "zoom_visible",
            "zoom_level",
    };

    /**
     * The json object which stores all scanner settings.
     */
    public JSONObject profile = new JSONObject();

    /**
     * Returns false and logs when the JSONObject rejects the put, for example for a null field
     * name; the setters in this class ignore the result.
     */
    public final boolean putBoolean(String field, boolean value) {
        try {
            profile.put(field, value);
            return true;
        } catch (JSONException exception) {
            Log.e(LOG_TAG, "Failed to put profile field '"
                    + field
                    + "' to value '"
                    + value + "'",
                    exception);
            return false;
        }
    }

    /**
     * Passing a null value removes the field from profile rather than storing null, so has checks
     * then fail and getters return their defaults; setTriggerScanning(null) and
     * setScannerMode(null) depend on this.
     */
    public final boolean putString(String field, String value) {
        try {
            profile.put(field, value);
            return true;
        } catch (Exception exception) {
            Log.e(LOG_TAG, "Failed to put profile field '" + field + "' to value '" + value + "'", exception);
            return false;
        }
    }

    public final boolean putInt(String field, int value) {
        try {
            profile.put(field, value);
            return true;
        } catch (Exception exception) {
            Log.e(LOG_TAG, "Failed to put profile field '" + field + "' to value '" + value + "'", exception);
            return false;
        }
    }

    /**
     * A null array removes the field, which is how applyMode clears smart_scan_config.
     */
    public final boolean putJsonArray(String field, JSONArray value) {
        try {
            profile.put(field, value);
            return true;
        } catch (Exception exception) {
            Log.e(LOG_TAG, "Failed to put profile field '" + field + "' to value '" + value + "'", exception);
            return false;
        }
    }

    /**
     * As with putString, a null value removes the field; clearFrame uses this to delete both frame
     * keys.
     */
    public final boolean putObject(String field, Object value) {
        try {
            profile.put(field, value);
            return true;
        } catch (Exception exception) {
            Log.e(LOG_TAG, "Failed to put profile field '" + field + "' to value '" + value + "'", exception);
            return false;
        }
    }

    /**
     * Writes one of two separate keys, frame for the absolute rectangle or frame_percentage when
     * percentage is true; the other key is left untouched.
     */
    public final boolean putFrame(JSONObject value, boolean percentage) {
        return putObject(
                percentage ? "frame_percentage" : "frame",
                value
        );
    }

    /**
     * org.json getString turns a stored number or boolean into text, so a stored true reads as
     * "true". The default is returned only when the field is absent or the read throws.
     */
    public final String getString(String field, String default_) {
        try {
            if (profile.has(field)) {
                return profile.getString(field);
            } else {
                return default_;
            }
        } catch (Exception exception) {
            Log.e(LOG_TAG, "Failed to parse profile field '" + field + "'", exception);
            return default_;
        }
    }

    /**
     * Only an absent field yields the default. Any present value is turned into text and passed to
     * parseBoolean, so true, "1", " TRUE " and the number 1 read as true, while "yes" or 0 read as
     * false.
     */
    public final boolean getBoolean(String field, boolean default_) {
        try {
            if (profile.has(field) && profile.get(field) != null) {
                return parseBoolean(String.valueOf(profile.get(field)));
            } else {
                return default_;
            }
        } catch (Exception exception) {
            Log.e(LOG_TAG, "Failed to parse profile field '" + field + "'", exception);
            return default_;
        }
    }

    /**
     * org.json getInt also accepts numeric text and truncates fractions, so "5" and 5.9 both read
     * as 5; non-numeric values are logged and give the default.
     */
    public final int getInt(String field, int default_) {
        try {
            if (profile.has(field)) {
                return profile.getInt(field);
            } else {
                return default_;
            }
        } catch (Exception exception) {
            Log.e(LOG_TAG, "Failed to parse profile field '" + field + "'", exception);
            return default_;
        }
    }

    /**
     * Answers whether the field reads as an int, not merely whether it exists: "7" counts, while
     * "seven" or an absent field does not.
     */
    public final boolean hasInt(String field) {
        try {
            profile.getInt(field);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public final boolean hasString(String field) {
        try {
            profile.getString(field);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * org.json getBoolean accepts only booleans and the text "true" or "false" in any case. A
     * stored 1 or "1" therefore reports false here even though getBoolean reads it as true, and
     * the mode-derived getters then ignore that value.
     */
    public final boolean hasBoolean(String field) {
        try {
            profile.getBoolean(field);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * True only when the value is an actual JSONArray; text holding array syntax is not converted.
     */
    public final boolean hasJsonArray(String field) {
        try {
            profile.getJSONArray(field);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public final JSONArray getJsonArray(String field, JSONArray default_) {
        try {
            if (profile.has(field)) {
                return profile.getJSONArray(field);
            } else {
                return default_;
            }
        } catch (Exception exception) {
            Log.e(LOG_TAG, "Failed to parse profile field '" + field + "'", exception);
            return default_;
        }
    }

    /**
     * Converts edge coordinates to origin and size: Rect(10, 20, 110, 70) becomes x 10, y 20,
     * width 100, height 50. A null rect gives null, which setFrame passes on so that the frame key
     * is removed.
     */
    public final JSONObject rectToJson(Rect rect) {
        if (rect == null) {
            return null;
        }

        try {
            JSONObject result = new JSONObject();
            int x = rect.left;
            int y = rect.top;
            int w = rect.right - rect.left;
            int h = rect.bottom - rect.top;
            result.put("x", x);
            result.put("y", y);
            result.put("width", w);
            result.put("height", h);
            return result;
        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * Rebuilds edges from origin and size, the inverse of rectToJson: x 10, y 20, width 100,
     * height 50 gives Rect(10, 20, 110, 70). Returns null when the key is absent, is not an
     * object, or lacks any of the four numbers.
     */
    public final Rect getFrameRect(boolean percentage) {
        String field = percentage
                ? "frame_percentage"
                : "frame";
        if (!profile.has(field)) {
            return null;
        }
        try {
            JSONObject data = profile.getJSONObject(field);

            int x = data.getInt("x");
            int y = data.getInt("y");
            int w = data.getInt("width");
            int h = data.getInt("height");

            return new Rect(x, y, x + w, y + h);
        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * Returns -1 when the key is absent or the stored object has no readable width; the height
     * variant below follows the same rule.
     */
    public final int getFrameWidthFor(boolean percentage) {
        String field = percentage
                ? "frame_percentage"
                : "frame";
        if (profile.has(field)) {
            try {
                JSONObject rectSettings = profile.getJSONObject(field);
                return rectSettings.getInt("width");
            } catch (JSONException exception) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public final int getFrameHeightFor(boolean percentage) {
        String field = percentage
                ? "frame_percentage"
                : "frame";
        if (profile.has(field)) {
            try {
                JSONObject rectSettings = profile.getJSONObject(field);
                return rectSettings.getInt("height");
            } catch (JSONException exception) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Removes both frame keys through null puts, so getFrame and getPercentageFrame return null
     * and the size getters return -1 afterwards.
     */
    public void clearFrame() {
        putObject("frame", null);
        putObject("frame_percentage", null);
    }

    public void setVibrate(boolean vibrate) {
        putBoolean("vibrate", vibrate);
    }

    public boolean isVibrate() {
        return getBoolean("vibrate", false);
    }

    public void setSound(boolean sound) {
        putBoolean("sound", sound);
    }

    public boolean isSound() {
        return getBoolean("sound", false);
    }

    public void setAccentColor(int accentColor) {
        putString("accent_color", toHexColor(accentColor));
    }

    /**
     * Any failure ends in the catch. An absent field hands null to Color.parseColor, which throws,
     * so the color falls back to Color.YELLOW; the aimer and overlay text colors follow the same
     * rule.
     */
    public int getAccentColor() {
        try {
            return Color.parseColor(getString("accent_color", null));
        } catch (Exception exception) {
            return Color.YELLOW;
        }
    }

    public void setAimerColor(int aimerColor) {
        putString("aimer_color", toHexColor(aimerColor));
    }

    public int getAimerColor() {
        try {
            return Color.parseColor(getString("aimer_color", null));
        } catch (Exception exception) {
            return Color.YELLOW;
        }
    }

    public void setOverlayText(String text) {
        putString("overlay_text", text);
    }

    /**
     * Absent text reads as the empty string, not null.
     */
    public String getOverlayText() {
        return getString("overlay_text", "");
    }

    public void setOverlayTextColor(int textColor) {
        putString("overlay_text_color", ScannerSettings.toHexColor(textColor));
    }

    public int getOverlayTextColor() {
        try {
            return Color.parseColor(getString("overlay_text_color", null));
        } catch (Exception exception) {
            return Color.YELLOW;
        }
    }


    public void setTriggerScanning(String scanningType) {
        putString("trigger_scanning", scanningType);
    }

    public String getTriggerScanningString() {
        return getString("trigger_scanning", null);
    }

    /**
     * Stores the enum constant's name, and a null type removes the field.
     */
    public void setTriggerScanningType(TriggerScanningType type) {
        setTriggerScanning(type != null ? type.name() : null);
    }

    /**
     * Decoding is left to TriggerScanningType.getTriggerScanningType, which receives null when the
     * field is absent.
     */
    public TriggerScanningType getTriggerScanningType() {
        return TriggerScanningType.getTriggerScanningType(getTriggerScanningString());
    }

    /**
     * Writes the mode string first, removing it for null, and then applies the presets of the
     * mode, using DEFAULT for null because applyMode switches on the value. The presets overwrite
     * any batch, frame or fusion fields set earlier.
     */
    public void setScannerMode(ScannerMode mode) {
        putString("scanner_mode", mode != null ? mode.getScannerModeString() : null);
        applyMode(mode != null ? mode : ScannerMode.DEFAULT);
    }

    public String getScannerModeString() {
        return getString("scanner_mode", null);
    }

    /**
     * A null from ScannerMode.getScannerMode, for an absent or unmatched string, is replaced by
     * DEFAULT, so the mode checks below never see null.
     */
    public ScannerMode getScannerMode() {
        ScannerMode mode = ScannerMode.getScannerMode(getString("scanner_mode", null));
        return mode != null ? mode : ScannerMode.DEFAULT;
    }

    /**
     * Stores the symbology strings as one comma-separated text. An empty array stores "", which
     * getSymbologies treats the same as an absent field.
     */
    public void setSymbologies(Symbology2[] symbologies) {
        List<String> symbologyList = new ArrayList<>();
        for (Symbology2 symbology : symbologies) {
            symbologyList.add(symbology.getSymbologyString());
        }
        putString("symbologies", join(symbologyList, ","));
    }

    public String getSymbologiesString() {
        return getString("symbologies", null);
    }

    /**
     * Names that Symbology2.getSymbology maps to null are skipped, so text whose names are all
     * unmatched yields an empty array rather than the defaults. Only an absent or empty field
     * gives Symbology2.getDefaultSymbologies().
     */
    public Symbology2[] getSymbologies() {
        String symbologiesString = getString("symbologies", "");
        if (!symbologiesString.isEmpty()) {
            String[] symbologies = symbologiesString.split(",");
            List<Symbology2> result = new ArrayList<>();
            for (int i = 0; i < symbologies.length; i++) {
                Symbology2 symbology = Symbology2.getSymbology(symbologies[i]);
                if (symbology != null) {
                    result.add(symbology);
                }
            }
            return result.toArray(new Symbology2[result.size()]);
        } else {
            return Symbology2.getDefaultSymbologies();
        }
    }

    public void setFrontCamera(boolean frontCamera) {
        putBoolean("front_camera", frontCamera);
    }

    public boolean isFrontCamera() {
        return getBoolean("front_camera", false);
    }

    public void setFlash(boolean flash) {
        putBoolean("flash", flash);
    }

    public boolean isFlash() {
        return getBoolean("flash", false);
    }

    public void setLockOrientation(boolean lockOrientation) {
        putBoolean("lock_orientation", lockOrientation);
    }

    public boolean hasLockOrientation() {
        return hasBoolean("lock_orientation");
    }

    /**
     * Unlike the other flags, an absent lock_orientation reads as true.
     */
    public boolean isLockOrientation() {
        return getBoolean("lock_orientation", true);
    }

    public void setFlashlightHidden(boolean flashlightHidden) {
        putBoolean("flashlight_hidden", flashlightHidden);
    }

    public boolean isFlashlightHidden() {
        return getBoolean("flashlight_hidden", false);
    }

    public boolean isEnableShiftjis() {
        return getBoolean("enable_shiftjis", false);
    }

    public void setFrameResizable(boolean senderFrameResizable) {
        putBoolean("frame_resizable", senderFrameResizable);
    }

    public boolean hasFrameResizable() {
        return hasBoolean("frame_resizable");
    }

    /**
     * A value readable as a boolean wins. Otherwise targeting gives false, and fusion gives true
     * when fusion framing is on, false when only fusion targeting is on, and true when neither is;
     * every other mode gives true. Framing is checked first, so fusion with both sub-flags on is
     * resizable.
     */
    public boolean isFrameResizable() {
        if (hasFrameResizable()) {
            return getBoolean(
                    "frame_resizable",
                    true
            );
        } else {
            if (isTargeting()) {
                return false;
            } else if (isFusion()) {
                if (isFusionFramingEnabled()) {
                    return true;
                } else if (isFusionTargetingEnabled()) {
                    return false;
                }
            }
            return true;
        }
    }

    public void setBatchConfirmRequired(boolean batchConfirmRequired) {
        putBoolean("batch_confirm_required", batchConfirmRequired);
    }

    public boolean hasBatchConfirmRequired() {
        return hasBoolean("batch_confirm_required");
    }

    /**
     * Without a stored value, fusion without batch and selecting give false. Every other mode,
     * including fusion with batch enabled, gives true, matching what setFusionMode,
     * setSelectingMode and setBatchMode write.
     */
    public boolean isBatchConfirmRequired() {
        if (hasBatchConfirmRequired()) {
            return getBoolean(
                    "batch_confirm_required",
                    false
            );
        } else {
            if (isFusionWithoutBatch()) {
                return false;
            } else {
                return !isSelectingMode();
            }
        }
    }

    public void setBatchGlue(String batchGlue) {
        putString("batch_glue", batchGlue);
    }

    /**
     * An explicit glue wins. Otherwise fusion without batch gives FusionModeHandler.UNUSED_TAG,
     * selecting gives SelectingSettingsApplier.tag and any other mode gives BatchSettings.TAG.
     * These are the same values the mode setters write.
     */
    public String getBatchGlue() {
        // hasBatchGlue relies on getString, which turns any present value into text, so a stored
        // number also counts as an explicit glue.
        if (hasBatchGlue()) {
            return getString(
                    "batch_glue",
                    null
            );
        } else {
            if (isFusionWithoutBatch()) {
                return FusionModeHandler.UNUSED_TAG;
            } else {
                if (isSelectingMode()) {
                    return SelectingSettingsApplier.tag;
                } else {
                    return BatchSettings.TAG;
                }
            }
        }
    }

    public boolean hasBatchGlue() {
        return hasString("batch_glue");
    }

    public void setBatchLessThanAllowed(boolean batchLessThanAllowed) {
        putBoolean("batch_less_than_allowed", batchLessThanAllowed);
    }

    public boolean hasBatchLessThanAllowed() {
        return hasBoolean("batch_less_than_allowed");
    }

    /**
     * Without a stored value only fusion without batch gives false; selecting and all other modes
     * give true, as setSelectingMode and setBatchMode store.
     */
    public boolean isBatchLessThanAllowed() {
        if (hasBatchLessThanAllowed()) {
            return getBoolean(
                    "batch_less_than_allowed",
                    false
            );
        } else {
            if (isFusionWithoutBatch()) {
                return false;
            } else {
                // Allowed in both selecting and other modes
                isSelectingMode();
                return true;
            }
        }
    }

    public void setBatchDefaultSelection(boolean batchDefaultSelection) {
        putBoolean("batch_default_selection", batchDefaultSelection);
    }

    public boolean hasBatchDefaultSelection() {
        return hasBoolean("batch_default_selection");
    }

    /**
     * Without a stored value only selecting mode gives false; fusion without batch and all other
     * modes give true.
     */
    public boolean isBatchDefaultSelection() {
        if (hasBatchDefaultSelection()) {
            return getBoolean(
                    "batch_default_selection",
                    true
            );
        } else {
            if (isFusionWithoutBatch()) {
                return true;
            } else {
                return !isSelectingMode();
            }
        }
    }

    public void setBatchCount(int batchCount) {
        putInt("batch_count", batchCount);
    }

    public boolean hasBatchCount() {
        return hasInt("batch_count");
    }

    /**
     * Without a readable int, selecting gives 1 and every other mode gives 0. A stored numeric
     * string such as "3" counts as readable.
     */
    public int getBatchCount() {
        if (hasBatchCount()) {
            return getInt(
                    "batch_count",
                    0
            );
        } else {
            if (isFusionWithoutBatch()) {
                return 0;
            } else if (isSelectingMode()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public boolean isBatchSound() {
        return getBoolean("batch_sound", false);
    }

    public boolean isClearEnabled() {
        return getBoolean("clear_enabled", false);
    }

    public void setFusionBatchEnabled(boolean fusionBatchEnabled) {
        putBoolean("fusion_batch_enabled", fusionBatchEnabled);
    }

    public boolean isFusionBatchEnabled() {
        return getBoolean("fusion_batch_enabled", false);
    }

    public void setFusionFramingEnabled(boolean fusionFramingEnabled) {
        putBoolean("fusion_framing_enabled", fusionFramingEnabled);
    }

    public boolean isFusionFramingEnabled() {
        return getBoolean("fusion_framing_enabled", false);
    }

    public void setFusionTargetingEnabled(boolean fusionTargetingEnabled) {
        putBoolean("fusion_targeting_enabled", fusionTargetingEnabled);
    }

    public boolean isFusionTargetingEnabled() {
        return getBoolean("fusion_targeting_enabled", false);
    }

    public void setFrame(Rect frame) {
        putFrame(
                rectToJson(frame),
                false
        );
    }

    public Rect getFrame() {
        return getFrameRect(false);
    }

    public int getFrameWidth() {
        return getFrameWidthFor(false);
    }

    public int getFrameHeight() {
        return getFrameHeightFor(false);
    }

    public Rect getPercentageFrame() {
        return getFrameRect(true);
    }

    public int getPercentageWidth() {
        return getFrameWidthFor(true);
    }

    public int getPercentageHeight() {
        return getFrameHeightFor(true);
    }

    public void setSmartScanConfig(JSONArray arg) {
        putJsonArray(
                "smart_scan_config",
                arg
        );
    }

    public JSONArray getSmartScanConfig() {
        return getJsonArray(
                "smart_scan_config",
                null
        );
    }

    public void setGs1Config(JSONArray arg) {
        putJsonArray(
                "gs1_config",
                arg
        );
    }

    public boolean hasGs1Config() {
        return hasJsonArray("gs1_config");
    }

    public JSONArray getGs1Config() {
        return getJsonArray(
                "gs1_config",
                null
        );
    }

    /**
     * Checks only presence, unlike the other has methods, which test the value's type.
     */
    public boolean hasCameraType() {
        return profile.has("camera_type");
    }

    public String getCameraType() {
        return getString(
                "camera_type",
                null
        );
    }

    public void setScreenAwakeEnabled(boolean screenAwakeEnabled) {
        putBoolean("screen_awake_enabled", screenAwakeEnabled);
    }

    public boolean hasScreenAwakeEnabled() {
        return hasBoolean("screen_awake_enabled");
    }

    public boolean isScreenAwakeEnabled() {
        return getBoolean("screen_awake_enabled", false);
    }

    public boolean isShowNonPrintableChars() {
        return getBoolean("show_non_printable_chars", false);
    }

    public void setFocusMode(String focusMode) {
        putString("focus_mode", focusMode);
    }

    public boolean hasFocusMode() {
        return hasString("focus_mode");
    }

    public String getFocusMode() {
        return getString("focus_mode", null);
    }

    public void setOcrScanning(boolean ocrScanning) {
        putBoolean("ocr_scanning", ocrScanning);
    }

    public boolean isOcrScanning() {
        return getBoolean("ocr_scanning", false);
    }

    public void setOcrPreview(OcrPreviewMode ocrPreviewMode) {
        setOcrPreviewString(ocrPreviewMode != null ? ocrPreviewMode.name() : null);
    }

    public void setOcrPreviewString(String ocrPreviewMode) {
        putString("ocr_preview", ocrPreviewMode);
    }

    public String getOcrPreviewString() {
        return getString("ocr_preview", null);
    }

    public OcrPreviewMode getOcrPreview() {
        return OcrPreviewMode.getOcrPreview(getOcrPreviewString());
    }

    public void setAimer(boolean aimer) {
        putBoolean("aimer", aimer);
    }

    /**
     * An absent aimer field reads as enabled.
     */
    public boolean isAimerEnabled() {
        return getBoolean("aimer", true);
    }

    public void setZoomVisible(boolean zoomVisible) {
        putBoolean("zoom_visible", zoomVisible);
    }

    public boolean hasZoomVisible() {
        return hasBoolean("zoom_visible");
    }

    public boolean isZoomVisible() {
        return getBoolean("zoom_visible", false);
    }

    public void setZoomLevel(int zoomLevel) {
        putInt("zoom_level", zoomLevel);
    }

    public boolean hasZoomLevel() {
        return hasInt("zoom_level");
    }

    public int getZoomLevel() {
        return getInt("zoom_level", 0);
    }

    public final boolean isSelectingMode() {
        return getScannerMode() == ScannerMode.SELECTING;
    }

    public final boolean isFusion() {
        return getScannerMode() == ScannerMode.FUSION;
    }

    /**
     * True in fusion mode while fusion_batch_enabled is absent or false. setFusionMode writes
     * false, so this holds right after FUSION is applied until setFusionBatchEnabled(true).
     */
    public final boolean isFusionWithoutBatch() {
        return (!isFusionBatchEnabled()
                && getScannerMode() == ScannerMode.FUSION);
    }

    public final boolean isTargeting() {
        return getScannerMode() == ScannerMode.TARGETING;
    }

    /**
     * Removes smart_scan_config first for every mode, then writes only the named mode's presets
     * and clears nothing else. Switching from BATCH to TARGETING, for example, keeps the batch
     * fields BATCH wrote. A null mode would fail in the switch, which setScannerMode avoids by
     * passing DEFAULT.
     */
    public final void applyMode(ScannerMode mode) {
        setSmartScanConfig(null);
        switch (mode) {
            case DEFAULT:
                setDefaultMode();
                break;
            case BATCH:
                setBatchMode();
                break;
            case SELECTING:
                setSelectingMode();
                break;
            case FRAMING:
                setFramingMode();
                break;
            case TARGETING:
                setTargetingMode();
                break;
            case FUSION:
                setFusionMode();
                break;
            default:
                break;
        }
    }


    /**
     * Writes nothing, so applying DEFAULT changes only smart_scan_config. The derived getters then
     * depend on fields left over from earlier modes.
     */
    public final void setDefaultMode() {

    }

    /**
     * Confirmation required, fewer items allowed, count 0, the batch glue, and items selected by
     * default.
     */
    public final void setBatchMode() {
        setBatchConfirmRequired(true);
        setBatchLessThanAllowed(true);
        setBatchCount(0);
        setBatchGlue(BatchSettings.TAG);
        setBatchDefaultSelection(true);
    }

    /**
     * Count 1 with no confirmation and nothing preselected. These are the same values the batch
     * getters derive for selecting mode when the fields are absent.
     */
    public final void setSelectingMode() {
        setBatchConfirmRequired(false);
        setBatchLessThanAllowed(true);
        setBatchCount(1);
        setBatchGlue(SelectingSettingsApplier.tag);
        setBatchDefaultSelection(false);
    }

    /**
     * Removes both frame keys and marks the frame resizable; setTargetingMode does the same but
     * marks it not resizable.
     */
    public final void setFramingMode() {
        clearFrame();
        setFrameResizable(true);
    }

    public final void setTargetingMode() {
        clearFrame();
        setFrameResizable(false);
    }

    /**
     * Besides the batch presets, resets all three fusion sub-flags to false, so
     * isFusionWithoutBatch becomes true until batch is enabled again.
     */
    public final void setFusionMode() {
        setBatchConfirmRequired(false);
        setBatchLessThanAllowed(false);
        setBatchCount(0);
        setBatchGlue(FusionModeHandler.UNUSED_TAG);
        setBatchDefaultSelection(true);
        setFusionBatchEnabled(false);
        setFusionFramingEnabled(false);
        setFusionTargetingEnabled(false);
    }

    /**
     * Keys removed by null puts are absent from the output, and feeding the text to fromJson
     * restores the same fields.
     */
    public String toJsonString() {
        return profile.toString();
    }

}
