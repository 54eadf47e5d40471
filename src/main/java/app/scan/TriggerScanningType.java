/*
 * Lists the trigger behaviours and parses one by name, ignoring case: "hold" gives HOLD, and null
 * or unknown text gives null.
 */
package app.scan;

public enum TriggerScanningType {
    HOLD,
    TOGGLE;

    public static TriggerScanningType getTriggerScanningType(String scanningType) {
        TriggerScanningType[] scanningTypes = TriggerScanningType.values();

        for (TriggerScanningType type : scanningTypes) {
            if (type.name().equalsIgnoreCase(scanningType)) {
                return type;
            }
        }

        return null;
    }
}
