/*
 * Shows a list of trigger modes, applies the chosen one to the shared scanner, and reports it to
 * the subclass through onTriggerSelected with the list entry and a display name. The list holds a
 * literal DISABLED entry plus the hold and toggle keys from string resources. parseTriggerType
 * maps those keys back and gives null for anything else, and the scanner receives that null as its
 * trigger mode.
 */
package com.norsatix.android.torvovia;

import app.scan.ScanEngineManager;
import app.scan.TriggerScanningType;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

public abstract class TriggerModeDialog {

    public abstract void onTriggerSelected(TriggerScanningType triggerType, String key, String label);

    public void showTriggerDialog(final Context context) {
        final String[] items = new String[]{"DISABLED",
                getTriggerKey(TriggerScanningType.HOLD, context),
                getTriggerKey(TriggerScanningType.TOGGLE, context)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringIds.triggerDialogTitle);
        builder.setItems(items, (dialog, which) -> {
            AppUtils.dismissDialog(context, dialog);
            ScanEngineManager scanner = ScanController.initSharedScanner(context);
            // A tap outside the list range, or a missing shared scanner, does nothing beyond
            // closing the dialog.
            if (scanner != null && which >= 0 && which < items.length) {
                try {
                    // The DISABLED entry parses to null, so the scanner gets no trigger mode and
                    // the reported name is the disabled one, while the reported key stays the
                    // literal DISABLED.
                    TriggerScanningType triggerScanningType = parseTriggerType(items[which], context);
                    scanner.setTriggerMode(triggerScanningType);
                    onTriggerSelected(triggerScanningType, items[which], getTriggerName(triggerScanningType, context));
                } catch (Exception ex) {
                    Log.e("readr", "Unknown SETriggerScanningType value '" + items[which] + "'", ex);
                }
            }
        });
        builder.show();
    }

    public static TriggerScanningType parseTriggerType(String type, Context context) {
        if (context.getString(StringIds.triggerHoldKey).equals(type)) {
            return TriggerScanningType.HOLD;
        } else if (context.getString(StringIds.triggerToggleKey).equals(type)) {
            return TriggerScanningType.TOGGLE;
        }

        return null;
    }

    public static String getTriggerName(TriggerScanningType triggerType, Context context) {
        if (triggerType != null) {
            switch (triggerType) {
                case TOGGLE:
                    return context.getString(StringIds.triggerToggleName);
                case HOLD:
                    return context.getString(StringIds.triggerHoldName);
            }
        }
        // Null, or any type other than toggle or hold, gives the disabled name; getTriggerKey
        // follows the same rule for keys.
        return context.getString(StringIds.triggerDisabledName);
    }

    public static String getTriggerKey(TriggerScanningType triggerType, Context context) {
        if (triggerType != null) {
            switch (triggerType) {
                case TOGGLE:
                    return context.getString(StringIds.triggerToggleKey);
                case HOLD:
                    return context.getString(StringIds.triggerHoldKey);
            }
        }
        return context.getString(StringIds.triggerDisabledKey);
    }
}
