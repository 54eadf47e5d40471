package com.norsatix.android.torvovia;

import android.view.View;

/**
 * Runnable that forwards its captured arguments to ScanController.submitScanData.
 */
public final class DeferredCall implements Runnable  {
    public final ScanController host;
    public final boolean animate;
    public final View anchorView;
    public final boolean highlight;
    public final ScanValidator.ValidationEvent scanType;
    public final String code;
    public final String format;
    public final String extra;
    public final Runnable callback;
    public final boolean silent;

    /**
     * All arguments are fixed at construction and passed unchanged, in the same order, when run
     * executes.
     */
    public DeferredCall(ScanController host, boolean animate, View anchorView, boolean highlight, ScanValidator.ValidationEvent scanType, String code, String format, String extra, Runnable callback, boolean silent) {
        this.host = host;
        this.animate = animate;
        this.anchorView = anchorView;
        this.highlight = highlight;
        this.scanType = scanType;
        this.code = code;
        this.format = format;
        this.extra = extra;
        this.callback = callback;
        this.silent = silent;
    }

    @Override
    public final void run() {
        // host goes in as the first argument because submitScanData is static.
        ScanController.submitScanData(host, animate, anchorView, highlight, scanType, code, format, extra, callback, silent);
    }
}
