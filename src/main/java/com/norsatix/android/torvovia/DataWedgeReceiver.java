/*
 * Connects an external scanning service to the app's scan pipeline through Android broadcasts.
 * enable() registers this receiver for scan broadcasts and then tells the service to turn on, and
 * disable() does the reverse. Each scan that arrives in onReceive is passed to onBarcodeScanned,
 * which forwards it to ScanActivity.broadcastScan as a keyboard-wedge capture. All on/off commands
 * go through sendDataWedgeCommand, which uses one static timestamp to delay commands that follow
 * each other within a second.
 */
package com.norsatix.android.torvovia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.LinkedHashMap;

// Receives DataWedge scan broadcasts and switches DataWedge on and off
// through its intent API.
public class DataWedgeReceiver extends BroadcastReceiver
{
    /**
     * Used to register, unregister and send broadcasts; onReceive gets its own Context parameter,
     * which shadows this field there.
     */
    public Context context;

    public DataWedgeReceiver(Context context)
    {
        this.context = context;
    }

    /**
     * Static, so the one-second spacing applies to commands from every instance, not per receiver.
     */
    public static long lastBroadcastTime = 0;

    /**
     * Same as sendDataWedgeCommand; the delayed retry calls it with fromDelay true so the retry is
     * sent even if another command arrived in the meantime.
     */
    public static void sendEnableCommand(final boolean enable, Context context,
                                          boolean fromDelay)
    {
        sendDataWedgeCommand(enable, context, fromDelay);
    }

    public static void sendDataWedgeEnable(final boolean enable, Context context)
    {
        sendDataWedgeCommand(enable, context, false);
    }

    public static void sendDataWedgeCommand(final boolean enable, Context context, boolean fromDelay)
    {
        // The timestamp is updated even when the command is deferred, so a burst of calls keeps
        // deferring each non-delayed one. Example: a disable 400 ms after an enable gives dt = 400
        // < 1000, so it is posted to run 1010 ms later with fromDelay true and then broadcast
        // without the check.
        long dt = System.currentTimeMillis() - lastBroadcastTime;
        lastBroadcastTime = System.currentTimeMillis();

        if(dt < 1000 && !fromDelay)
        {
            // Commands less than a second apart are sent again after a delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    sendEnableCommand(enable, context, true);
                }
            }, 1010);
            return;
        }

        Intent i = new Intent();
        i.setAction(API_TEXT);
        i.putExtra(ENABLE_DATAWEDGE_TEXT, enable);
        i.putExtra(RESULT_TYPE, "true");
        // The identifier differs for enable and disable, so each command carries which state it
        // asked for.
        String commandIdentifier =
                (enable ? "ZEBRA_MY_CMD_ID_ENABLE" : "ZEBRA_MY_CMD_ID_DISABLE");
        i.putExtra(COMMAND_IDENTIFIER_TYPE, commandIdentifier);
        context.sendBroadcast(i);
    }

    public static boolean isGeneralOutputEnabled()
    {
        return false;
    }

    /**
     * Unregistering a receiver that was never registered throws, and that is ignored here so the
     * disable command is still sent.
     */
    public void disable()
    {
        try
        {
            unregisterReceiver();
        }
        catch(Exception e){}

        sendDataWedgeEnable(false, context);
    }

    /**
     * Registers before sending enable, so scans produced right after enabling are not missed.
     */
    public void enable()
    {
        registerReceiver();
        sendDataWedgeEnable(true, context);
    }

    public void onBarcodeScanned(String barcode, String symbology)
    {
        // LinkedHashMap keeps the extras in insertion order for broadcastScan.
        LinkedHashMap<String, String> extras = new LinkedHashMap<String, String>();
        extras.put("barcode_format", symbology);
        extras.put("is_primary_scan", "true");
        ScanActivity.broadcastScan(context, barcode, ScanController.CaptureMode.KEYBOARD_WEDGE, extras);
    }

    // Registers the receiver for scan data
    public final void registerReceiver()
    {
        // Both actions are registered, but onReceive only acts on CR_API_ACTION, so result-action
        // broadcasts arrive and are dropped.
        IntentFilter filter = new IntentFilter();
        filter.addAction(CR_API_ACTION);
        filter.addAction(SCAN_RESULT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AppUtils.registerReceiverSafely(context, this, filter);
    }

    public final void unregisterReceiver()
    {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if( CR_API_ACTION.equalsIgnoreCase(intent.getAction()) )
        {
            // Scan result (DataWedge)
            intent.getStringExtra(SCAN_RESULT_SOURCE);
            // Missing extras come back as null and are passed on unchanged.
            String barcode     = intent.getStringExtra(SCAN_RESULT_DATA);
            String symbology   = intent.getStringExtra(SCAN_RESULT_LABEL);

            onBarcodeScanned(barcode, symbology);
        }
    }

    // COMMON DATAWEDGE STRINGS
    private static final String API_TEXT                         = "com.symbol.datawedge.api.ACTION";
    private static final String COMMAND_IDENTIFIER_TYPE          = "COMMAND_IDENTIFIER";
    private static final String RESULT_TYPE                      = "SEND_RESULT";
    private static final String ENABLE_DATAWEDGE_TEXT            = "com.symbol.datawedge.api.ENABLE_DATAWEDGE";

    //ZEBRA DECODER
    private static final String CR_API_ACTION = "com.mydw.intent.ACTION";
    private static final String SCAN_RESULT = "com.symbol.datawedge.api.RESULT_ACTION";
    private static final String SCAN_RESULT_SOURCE = "com.symbol.datawedge.source";
    private static final String SCAN_RESULT_DATA = "com.symbol.datawedge.data_string";
    private static final String SCAN_RESULT_LABEL = "com.symbol.datawedge.label_type";
}
