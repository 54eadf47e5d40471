package com.norsatix.android.torvovia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;

import com.honeywell.camera.CameraManager;

import java.util.List;

/**
 * Focus mode picker of the settings tab. Subclasses receive the mode the user picked through
 * applyFocusMode; the modes offered are the ones the current camera reports.
 */
public abstract class FocusModePicker {

    public abstract void applyFocusMode(String mode);

    /**
     * Nothing is shown when the camera reports no focus modes.
     */
    public void showFocusModeDialog(final Context context) {
        final String[] modes = getSupportedFocusModes(context);
        if (!AppUtils.isArrayNotEmpty(modes)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringIds.focusMode);
        builder.setItems(modes, (dialog, which) -> {
            AppUtils.dismissDialog(context, dialog);
            if (which >= 0 && which < modes.length) {
                applyFocusMode(modes[which]);
            }
        });
        builder.show();
    }

    /**
     * The camera may be used: CAMERA is granted. When it is not, a request is started and false is
     * returned, as for the other camera pickers.
     */
    public static boolean isCameraReady(Context context) {
        return TorvoViaApp.checkOrRequestPermission(Manifest.permission.CAMERA, context, true);
    }

    public static String getCurrentFocusMode(Context context) {
        return CameraManager.getInstance(context).getFocusMode();
    }

    /**
     * The focus modes of the current camera, as the camera manager names them; null when it lists
     * none.
     */
    public static String[] getSupportedFocusModes(Context context) {
        List<String> modes = CameraManager.getInstance(context).getSupportedFocusModes();
        return modes == null ? null : modes.toArray(new String[0]);
    }

    /**
     * Puts the camera back on the app's default focus mode.
     */
    public static void setAutofocusMode(Context context) {
        CameraManager.getInstance(context).setAutofocus(context.getString(StringIds.defaultFocusMode).toUpperCase());
    }
}
