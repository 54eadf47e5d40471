package com.honeywell.barcode;

import android.content.Context;

/**
 * Finds the engine's own resources (layout/hsm_preview, raw/hsm_beep) by name, so that they
 * come from whichever app package the engine is built into.
 */
public class GlobalState {

    /**
     * @return the resource id, or 0 when the app has no resource of that type and name
     */
    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
