/*
 * Shows a list of four auto-next scan options and reports the picked one to a subclass. The item
 * labels come from getValueLabel for 0 to 3. When an item is tapped, the dialog is dismissed and
 * parseValue maps the label back to its number. onAnimationSelected is not involved;
 * onAutoNextSelected then receives that number, the label and the matching summary from
 * getDisplayLabel.
 */
package com.norsatix.android.torvovia;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

public abstract class AutoNextDialog {
    public void showAutoNextDialog(final Context context) {
        String[] autoNextValues = {
                getValueLabel(0, context),
                getValueLabel(1, context),
                getValueLabel(2, context),
                getValueLabel(3, context)
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringIds.autoNextScanTitle);
        final AutoNextDialog dialog = this;
        // which is the index of the tapped item, and the range check keeps any other value from
        // indexing the array.
        builder.setItems(autoNextValues, (dlg, which) -> {
            AppUtils.dismissDialog(context, dlg);
            if (which >= 0 && which < autoNextValues.length) {
                try {
                    // The number is recovered by comparing label text, so a tap on index 2 yields
                    // 2 only while its label differs from the labels for options 0 and 1.
                    int value = parseValue(autoNextValues[which], context);
                    dialog.onAutoNextSelected(value, autoNextValues[which], getDisplayLabel(value, context));
                } catch (Exception e) {
                    Log.e("readr", "Unknown Auto-Next Scan value '" + autoNextValues[which] +"'", e);
                }
            }
        });
        builder.show();
    }

    /**
     * Called once for each valid selection, after the dialog has already been dismissed.
     */
    public abstract void onAutoNextSelected(int autoNextValue, String label, String displayLabel);

    /**
     * Any string that matches none of the four options, including null, falls back to 0.
     */
    public static int parseValue(String value, Context context) {
        if (context.getString(StringIds.autoNextScanOption0).equals(value)) return 0;
        if (context.getString(StringIds.autoNextScanOption1).equals(value)) return 1;
        if (context.getString(StringIds.autoNextScanOption2).equals(value)) return 2;
        if (context.getString(StringIds.autoNextScanOption3).equals(value)) return 3;
        return 0;
    }

    /**
     * Values outside 0 to 3 get the same label as 0. With distinct labels,
     * parseValue(getValueLabel(v)) gives v for 0 to 3 and 0 for anything else.
     */
    public static String getValueLabel(int value, Context context) {
        switch (value) {
            case 0:
                return context.getString(StringIds.autoNextScanOption0);
            case 2:
                return context.getString(StringIds.autoNextScanOption2);
            case 3:
                return context.getString(StringIds.autoNextScanOption3);
            case 1:
                return context.getString(StringIds.autoNextScanOption1);
            default:
                return context.getString(StringIds.autoNextScanOption0);
        }
    }

    /**
     * Any value other than 1, 2 or 3 shows the summary for 0.
     */
    public static String getDisplayLabel(int value, Context context) {
        switch (value) {
            case 2:
                return context.getString(StringIds.autoNextScanSummary2);
            case 3:
                return context.getString(StringIds.autoNextScanSummary3);
            case 1:
                return context.getString(StringIds.autoNextScanSummary1);
            default:
                return context.getString(StringIds.autoNextScanSummary0);
        }
    }
};
