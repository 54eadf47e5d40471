/*
 * Reads the "ui" and "scan_value" strings from a JSON config once, at construction, and maps them
 * to enum values that the getters return.
 */
package com.norsatix.android.torvovia;

import org.json.JSONObject;

public class ScanConfig {
    public JSONObject config;

    public enum UiMode {
        DISABLED, TAP, LONG_PRESS, DOUBLE_TAP,
    }
    public UiMode uiMode;

    public enum ScanValue {
        NDEF, UID, NDEF_ALL
    }
    public ScanValue scanValue;

    /**
     * The enums are set only here, so changing the config object afterwards does not change uiMode
     * or scanValue.
     */
    public ScanConfig(JSONObject config) {
        this.config = config;
        // The match ignores case, and any other value falls through to TAP. For example,
        // "Long_Press" gives LONG_PRESS, while "tap", an empty string or an unknown word gives
        // TAP.
        String uiStr = config.optString("ui");
        if ("disabled".equalsIgnoreCase(uiStr)) {
            uiMode = UiMode.DISABLED;
        } else if ("long_press".equalsIgnoreCase(uiStr)) {
            uiMode = UiMode.LONG_PRESS;
        } else if ("double_tap".equalsIgnoreCase(uiStr)) {
            uiMode = UiMode.DOUBLE_TAP;
        } else {
            uiMode = UiMode.TAP;
        }
        // As with ui, an absent or unrecognised value gives NDEF.
        String scanValueStr = config.optString("scan_value");
        if ("uid".equalsIgnoreCase(scanValueStr)) {
            scanValue = ScanValue.UID;
        } else if ("ndef_all".equalsIgnoreCase(scanValueStr)) {
            scanValue = ScanValue.NDEF_ALL;
        } else {
            scanValue = ScanValue.NDEF;
        }
    }

    public ScanValue getScanValue() {
        return scanValue;
    }

    public UiMode getUiMode() {
        return uiMode;
    }
}
