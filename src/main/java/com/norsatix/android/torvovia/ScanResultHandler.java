/*
 * Bridges a barcode scan engine to a Messenger-based reply channel. prepareScan activates the
 * engine if needed, and initScanner installs this object as the scanner's result callback on the
 * main thread while the caller blocks. onResults packs the first barcode, or a no-result message,
 * into a map, returns the scanner's callback to ScanController.instance and sends the map.
 * openDecoderWith applies settings and formats from a Uri before starting the decoder.
 */
package com.norsatix.android.torvovia;

import app.scan.BarcodeResult;
import app.scan.ResultCallback;
import app.scan.ScanEngineManager;
import app.scan.ScannerSettings;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.LinkedHashMap;

public class ScanResultHandler implements ResultCallback {
    public Context context;

    public ScanEngineManager scanner;
    /**
     * Shared with the main thread, hence volatile. It is 2 while a posted task is pending, 1 once
     * initScanner has set up the scanner, and 0 after a posted task ends without setting another
     * state.
     */
    public volatile int scanState;
    public ServiceConfig config;
    public Messenger messenger;

    public ScanResultHandler(ServiceConfig config, Context context, Messenger messenger) {
        this.config = config;
        this.context = context;
        this.messenger = messenger;
    }

    public boolean prepareScan() {
        if (!ScanEngineManager.isActivated(context)) {
            CRDecoderActivity.activate(context, config, false, null);
            if (!ScanEngineManager.isActivated(context)) {
                return false;
            }
        }
        return initScanner();
    }

    public final boolean initScanner() {
        runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                scanner = ScanController.initSharedScanner(context);
                if (scanner != null) {
                    scanner.setResultCallback(ScanResultHandler.this);
                    scanState = 1;
                }
            }
        });

        // A wait that timed out leaves scanState at 2, so this returns false unless the task had
        // already set state 1.
        return scanner != null && scanState == 1;
    }

    public void sendResult(LinkedHashMap map) {
        Message m = Message.obtain();
        m.obj = map;
        m.what = XCallbackHandler.MessageType.ACTIVITY_RESULT.ordinal();
        m.arg1 = 10262;
        XCallbackHandler.sendMessage(messenger, m);
    }

    private static final int SYNC_TIMEOUT = 5000;

    /**
     * Posts the runnable to the main looper and polls scanState every 25 ms until the task clears
     * state 2 or 5000 ms pass, which is at most 200 sleeps. An interrupt ends the wait early. If
     * called on the main thread, the posted task cannot run until this loop gives up.
     */
    public final void runOnMainAndWait(Runnable runnable) {
        Handler main = new Handler(Looper.getMainLooper());
        final Runnable merge = runnable;
        Runnable post = new Runnable() {
            @Override
            public void run() {
                try {
                    merge.run();
                } catch (Exception e) {
                    Log.d("readr", "postAndWait Trouble", e);
                }
                // Only state 2 is reset, so a state of 1 written by the runnable survives and
                // tells initScanner that it succeeded.
                if (scanState == 2) {
                    scanState = 0;
                }
            }
        };

        int spinCount = 0;
        XCallbackActivity.logTiming("POST_LOCK");
        scanState = 2;
        main.post(post);
        while (scanState == 2 && spinCount < SYNC_TIMEOUT) {
            try {
                Thread.sleep(25);
                spinCount += 25;
            } catch (InterruptedException e) {
                break;
            }
        }
        XCallbackActivity.logTiming("POST_RELEASE");
    }

    @Override
    public void onResults(BarcodeResult[] results) {
        final LinkedHashMap params = new LinkedHashMap();
        // Only the first result is used. If its data is null, the map is sent empty, with neither
        // a value nor a message.
        if (results != null && results.length > 0) {
            final String result = results[0].getData();
            if (result != null) {
                final String format = results[0].getSymbologyName();
                params.put("cr_scan_value", result);
                params.put("cr_scan_format", format);
            }
        } else {
            params.put("cr_callback_message", context.getString((StringIds.scanNoResultsMessage)));
        }
        // Hands the scanner's result callback back to ScanController.instance on the main thread,
        // so later scans no longer reach this handler.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    public void run() {
                        if (ScanController.instance != null) {
                            scanner.setResultCallback(ScanController.instance);
                        }
                    }
                });

        sendResult(params);
    }

    public void openDecoderWith(final Uri uri) {
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    public void run() {
                        routeUri(uri);
                        CRDecoderActivity.startDecoder(context, scanner);
                    }
                });
    }

    public final void routeUri(Uri uri) {
        // A null config falls back to default ScannerSettings. The cr_barcode_formats query
        // parameter, when present, then sets the barcode types.
        ScannerSettings settings = (config == null) ? new ScannerSettings() : config.decoderConfig;
        scanner.applySettings(settings);
        String types = uri.getQueryParameter("cr_barcode_formats");
        if (types != null) {
            BarcodeTypes.applyTypes(scanner, types);
        }
    }
}
