/*
 * Converts between ScannerMode values and their label and key strings from Strings resources, and
 * shows a list dialog that sets the shared scanner's mode. showModePicker lists mode keys and
 * turns the tapped key back into a mode with parseMode. It then applies that mode through
 * ScanEngineManager and reports it, with key and label, to the subclass's onModeSelected. Keys are
 * the round-trip form, since modeKey and parseMode map the six modes in opposite directions, while
 * modeLabel gives display text only.
 */
package com.norsatix.android.torvovia;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import app.scan.ScanEngineManager;
import app.scan.ScannerMode;

public abstract class ScannerModeDialog {
   /**
    * A null mode, or any value outside the six cases, gets the modeNone string.
    */
   public static String modeLabel(ScannerMode mode, Context context) {
      if (mode == null) {
         return context.getString(Strings.modeNone);
      }
      switch (mode) {
         case DEFAULT:
            return context.getString(Strings.modeLabelDefault);
         case FRAMING:
            return context.getString(Strings.modeLabelFraming);
         case TARGETING:
            return context.getString(Strings.modeLabelTargeting);
         case SELECTING:
            return context.getString(Strings.modeLabelSelecting);
         case BATCH:
            return context.getString(Strings.modeLabelBatch);
         case FUSION:
            return context.getString(Strings.modeLabelFusion);
         default:
            return context.getString(Strings.modeNone);
      }
   }

   public static ScannerMode parseMode(String key, Context context) {
      // Each key is compared with the resource strings in turn; a null or unmatched key falls
      // through to null, since equals(null) is false.
      if (context.getString(Strings.modeKeyDefault).equals(key)) {
         return ScannerMode.DEFAULT;
      }
      if (context.getString(Strings.modeKeyFraming).equals(key)) {
         return ScannerMode.FRAMING;
      }
      if (context.getString(Strings.modeKeyTargeting).equals(key)) {
         return ScannerMode.TARGETING;
      }
      if (context.getString(Strings.modeKeySelecting).equals(key)) {
         return ScannerMode.SELECTING;
      }
      if (context.getString(Strings.modeKeyBatch).equals(key)) {
         return ScannerMode.BATCH;
      }
      if (context.getString(Strings.modeKeyFusion).equals(key)) {
         return ScannerMode.FUSION;
      }
      return null;
   }

   public static String modeKey(ScannerMode mode, Context context) {
      // Null gives the modeNone string, which parseMode maps back to a mode only if it equals one
      // of the six keys.
      if (mode == null) {
         return context.getString(Strings.modeNone);
      }
      switch (mode) {
         case DEFAULT:
            return context.getString(Strings.modeKeyDefault);
         case FRAMING:
            return context.getString(Strings.modeKeyFraming);
         case TARGETING:
            return context.getString(Strings.modeKeyTargeting);
         case SELECTING:
            return context.getString(Strings.modeKeySelecting);
         case BATCH:
            return context.getString(Strings.modeKeyBatch);
         case FUSION:
            return context.getString(Strings.modeKeyFusion);
         default:
            return context.getString(Strings.modeNone);
      }
   }

   public abstract void onModeSelected(ScannerMode mode, String key, String label);

   public void showModePicker(Context context, boolean compact) {
      String defaultKey = modeKey(ScannerMode.DEFAULT, context);
      String framingKey = modeKey(ScannerMode.FRAMING, context);
      // The list shows keys rather than labels and leaves out FUSION even though the mappings
      // handle it; compact mode cuts it to DEFAULT and FRAMING.
      String[] modes = new String[]{defaultKey, framingKey, modeKey(ScannerMode.TARGETING, context), modeKey(ScannerMode.SELECTING, context), modeKey(ScannerMode.BATCH, context)};
      String[] compactModes = new String[]{defaultKey, framingKey};
      if (compact) {
         modes = compactModes;
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(Strings.scannerModeTitle);
      // Copied to a separate local because modes is reassigned, and the click lambda needs an
      // effectively final array to capture.
      String[] shown = modes;
      builder.setItems(shown, (dialog, which) -> {
         // The dialog is dismissed first, so it closes even when no mode is applied.
         AppUtils.dismissDialog(context, dialog);
         ScanEngineManager config = ScanController.initSharedScanner(context);
         // With no shared scanner or an unmatched key, nothing changes and onModeSelected is not
         // called.
         if (config != null && which >= 0 && which < shown.length) {
            try {
               ScannerMode mode = parseMode(shown[which], context);
               if (mode != null) {
                  // The scanner is updated before the callback, so the listener already sees the
                  // new mode.
                  config.setMode(mode);
                  onModeSelected(mode, shown[which], modeLabel(mode, context));
                  return;
               }
            } catch (Exception e) {
               // Any exception from parsing, setMode or the callback is logged with the tapped key
               // and then swallowed.
               Log.e("readr", "Unknown SEScannerMode value '" + shown[which] + "'", e);
            }
         }
      });
      builder.show();
   }
}
