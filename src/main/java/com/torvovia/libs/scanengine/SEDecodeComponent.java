/*
 * A decode view that, besides turning scanning on and off through its parent class, sets the host
 * activity's keep-screen-on flag while scanning is enabled and the scanner's screen-awake setting
 * is on, and clears the flag in every other case.
 */
package com.torvovia.libs.scanengine;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;

import app.scan.BarcodeScanner;

import com.honeywell.barcode.HSMDecodeComponent;

public class SEDecodeComponent extends HSMDecodeComponent {
    public SEDecodeComponent(Context context) {
        super(context);
    }

    public SEDecodeComponent(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Walks the chain of ContextWrapper base contexts until it reaches an Activity, and returns
     * null if the chain ends first, for example when the view was built with an application
     * context.
     */
    private Activity getActivity() {
        Context context;
        for(context = this.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper)context).getBaseContext()) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
        }

        return null;
    }

    @Override
    public void enableScanning(Boolean enableScanning) {
        super.enableScanning(enableScanning);
        Activity activity = this.getActivity();
        // Without a host activity or window, the flag is left as it is.
        if (activity != null) {
            BarcodeScanner barcodeScanner = BarcodeScanner.getInstance(activity);
            Window window = activity.getWindow();
            if (window != null) {
                // Disabling scanning always clears the flag, even when the screen-awake setting is
                // on.
                if (enableScanning && barcodeScanner.isScreenAwakeEnabled()) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

        }
    }
}
