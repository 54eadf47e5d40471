/*
 * Feeds simulated scan values to the scanner for a named source. refreshSimFile downloads that
 * source's CSV file on a background thread, or deletes it, and loadSimCodes reads its first
 * column. run takes those codes and, as long as checkRunning holds, broadcasts one value per 1250
 * ms pass whenever the scanner is free. If the first code is "sequential" the rest are sent in
 * order; otherwise one is picked at random each time. The volatile running flag is shared with
 * other threads: stopRunning, or turning off simulation mode on the service, ends the loop.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Locale;

public class SimulationThread extends Thread {
    public Context appContext = null;
    public ScanController scanner = null;
    public String source = "";
    public volatile boolean running = false;
    public boolean sequential = false;

    public SimulationThread(Context context, ScanController scanner, String source) {
        this.appContext = context.getApplicationContext();
        this.scanner = scanner;
        this.source = source;
        this.running = false;
        this.sequential = false;
    }

    /**
     * Example: source "demo" gives "sim-mode-demo.csv" in the app's private file storage.
     */
    public static String simFileName(String simulationSource) {
        String simFileName = "sim-mode-" + simulationSource + ".csv";
        return simFileName;
    }

    // Downloads the simulation file in the background when an http(s) url is given, otherwise deletes the stored file.
    public static void refreshSimFile(final Context context, final String url, final String source) {
        final String fileName = simFileName(source);
        // The test is case-insensitive and checks only the prefix, so http and https both qualify.
        // Any other url, null included, deletes the stored file, after which run gets no codes and
        // sends timestamps.
        if (url!=null && url.toLowerCase(Locale.ENGLISH).startsWith("http")) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Each refresh starts a new thread, so Looper.prepare never runs twice on one
                    // thread, which would throw.
                    Looper.prepare();

                    try {
                        UploadTaskManager.downloadToFile(context, url, fileName);
                    } catch (Exception ex) {
                        // A failed download is only logged; the caller is not told.
                        Log.e("readr", "Trouble downloading Simulation File: " + url, ex);
                    }
                }
            };
            Thread refreshThread = new Thread(runnable);
            refreshThread.start();
        } else {
            context.deleteFile(fileName);
        }
    }

    // Reads the first column of each row of the stored simulation file.
    public static LinkedList loadSimCodes(Context context, String source) {
        LinkedList codes = new LinkedList();
        // A null source yields an empty list without touching storage.
        if (source==null) { return codes; }
        String fileName = simFileName(source);
        InputStreamReader streamReader = null;
        try {
            streamReader = new InputStreamReader(context.openFileInput(fileName));
            CsvReader reader = new CsvReader(streamReader);
            while (true) {
                String[] temp = reader.readNext();
                if (temp!=null) {
                    // Rows with no columns are skipped and any further columns are ignored.
                    if (temp.length>0) {
                        codes.add(temp[0]);
                    }
                } else {
                    break;
                }
            }

        } catch (Exception ex) {
            // A missing file lands here and is only logged at debug level; codes read before an
            // error are still returned.
            Log.d("readr", "Troubling loading Simulation File: "+fileName);
        } finally {
            if (streamReader!=null) {
                try {
                    streamReader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return codes;
    }

    public boolean checkRunning() {
        // Because running is ANDed with itself, once any condition fails the flag stays false even
        // if the conditions hold again later.
        running = running && MainActivities.instance!=null && MainActivities.instance.service!=null && MainActivities.instance.service.scanSimulationMode && scanner!=null;
        return running;
    }

    public void stopRunning() {
        running = false;
    }

    public void run() {

        // A thread that already finds running true does nothing.
        if (!running) {
            running = true;
            LinkedList codes = loadSimCodes(appContext, source);
            // Example: rows "sequential", "A", "B" give codeList [A, B], sent as A, B, A, B and so
            // on.
            sequential = codes.size()>0 && ((String)codes.getFirst()).trim().equalsIgnoreCase("sequential");
            if (sequential) {
                codes.removeFirst();
            }
            String[] codeList = (String[])codes.toArray(new String[codes.size()]);
            int counter = 0;
            while (checkRunning()) {
                try {
                    // A value is sent only while the scanner is free: not paused, blocked, busy
                    // with a value or showing a dialog.
                    if(this.scanner != null && !this.scanner.paused && !this.scanner.scanBlocked && !this.scanner.busy && !this.scanner.isDialogShowing()) {
                        String code = "";
                        if (!sequential) {
                            // Math.random() is below 1, so the index is always below
                            // codeList.length; with an empty list the index is 0 and is not used.
                            int randomIndex = (int) (Math.random() * codeList.length);
                            if (codeList.length > 0) {
                                code = codeList[randomIndex];
                            } else {
                                // generate a unique code based on the current time
                                code = MainActivities.formatTimestamp(System.currentTimeMillis());
                            }
                        } else {
                            // Sequential mode with zero or one code after the header ignores the
                            // file and sends "value-0", "value-1" and so on.
                            if (codeList.length > 1) {
                                code = codeList[counter % codeList.length];
                                counter++;
                            } else {
                                code = "value-"+(counter++);
                            }
                        }
                        ScanActivity.broadcastScan(this.appContext, code, ScanController.CaptureMode.SIMULATION_SCAN, null);
                    }
                    // Also after a value: the broadcast reaches the scanner later, on the main
                    // thread, and the next value must wait until the scanner has taken this one.
                    Thread.sleep(1250);
                } catch (Exception ex) {
                    // Every exception, InterruptedException from the sleep included, is logged and
                    // the loop goes on, so interrupting the thread does not stop it; only
                    // checkRunning turning false does.
                    Log.e("readr", "Trouble in simulation mode.", ex);
                }
            }
        }
    }
}
