package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP download and upload helpers, plus transfer tasks that report their
 * progress to a dialog and are kept by key.
 */
public abstract class UploadTaskManager {

    /**
     * Keyed by the string passed to getOrCreateTask. Entries stay until TransferTask.release
     * removes them, so a key keeps returning the same task until then.
     */
    public static HashMap tasks = new HashMap();

    // Disable HTTP keep-alive for all connections.
    static {
        // This runs once, when the class loads, and sets a process-wide property. It turns off
        // keep-alive for every HttpURLConnection in the app, not just the ones opened here.
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Shared buffer; its length sets the chunk size of a transfer.
     */
    public static byte[] buffer = new byte[1024 * 10];

    /**
     * Closes the given InputStream, ignoring the exception and null values.
     */
    public static void closeInputStream(InputStream stream) {
        closeInputQuietly(stream);
    }

    /**
     * Closes the given OutputStream, ignoring the exception and null values.
     */
    public static void closeOutputStream(OutputStream stream) {
        closeOutputQuietly(stream);
    }

    /**
     * Fetch the map of transfer tasks by key.
     *
     * @return the transfer task map.
     */
    public static HashMap getTasks() {
        return tasks;
    }

    /**
     * Only the length (10240 bytes) is read in this file. Each transfer allocates its own array of
     * that size, so concurrent tasks never write into the same bytes.
     */
    public static byte[] getBuffer() {
        return buffer;
    }

    /**
     * Downloads the given web file into the app's private file storage.
     *
     * @return the file name, or null if the download was incomplete or failed.
     */
    public static String downloadToFile(Context context, String uri,
                                        String fname) throws IOException {

        // A missing Content-Length makes parseInt throw NumberFormatException to the caller, and
        // so does a body longer than Integer.MAX_VALUE. getHeaderField opens the connection
        // itself, ahead of the explicit connect.
        URL url = new URL(uri);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        long collectedCount = 0;
        int expectedCount =
                Integer.parseInt(conn.getHeaderField("Content-Length"));

        conn.connect();

        InputStream in = new BufferedInputStream(conn.getInputStream());
        OutputStream out = null;
        File dat;
        boolean isSoap;
        try {
            out = context.openFileOutput(fname, Context.MODE_PRIVATE);
            dat = context.getFileStreamPath(fname);
            out = new BufferedOutputStream(out);

            int read;
            byte data[] = new byte[1024 * 10];
            while ((read = in.read(data)) > 0) {
                out.write(data, 0, read);
                collectedCount += read;
                out.flush();
            }

            // Read any errors from the attempted connection
            InputStream sin = conn.getErrorStream();
            // A non-null error stream counts as failure even when the byte count matches.
            isSoap = sin != null;
        } finally {
            closeOutputStream(out);
            closeInputStream(in);
        }

        // Delete the file if contents wrong
        if (expectedCount != collectedCount || isSoap) {
            dat.delete();
            return null;
        }
        return fname;

    }

    /**
     * Saves the given file url to the specified file on the system.
     *
     * @param uri
     *            the web location to read data from.
     * @param dest
     *            the destination file.
     * @return true if transfer completed, false if error.
     * @throws IOException
     *             if a connection-level error occurs.
     */
    public static boolean downloadFile(String uri, File dest)
            throws IOException {

        URL url = new URL(uri);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.connect();
        InputStream in = new BufferedInputStream(conn.getInputStream());
        OutputStream out = null;
        boolean good;
        try {
            out = new FileOutputStream(dest);
            out = new BufferedOutputStream(out);

            int read;
            byte data[] = new byte[1024 * 10];
            while ((read = in.read(data)) > 0) {
                out.write(data, 0, read);

                out.flush();
            }

            // Read any errors from the attempted connection
            InputStream sin = conn.getErrorStream();
            good = sin == null;
        } finally {
            closeOutputStream(out);
            closeInputStream(in);
        }

        return good;
    }

    /**
     * Posts the given name/value form pairs to the server, returning any raw
     * byte content in the response, byte-for-byte.
     */
    public static byte[] postFormForBytes(String uri, LinkedHashMap form)
            throws IOException {

        // The body is only posted when form has entries; otherwise this is a plain GET. Returns
        // null if the stream can't be read, or if Content-Length parses and differs from the
        // number of bytes read.
        URL url = new URL(uri);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        String length;
        int expectedLength = -1;
        byte[] ret = null;
        int timeout;

        // Apply the configured timeout
        timeout =
                AppUtils.toTimeoutMillis(RemoteConfig
                        .getEngineActivationTimeout());
        conn.setReadTimeout(timeout);
        conn.setConnectTimeout(timeout);

        // Write the form body, if any.
        writeFormBody(conn, form);

        // Now pull the data back out.
        length = conn.getHeaderField("Content-Length");
        try {
            expectedLength = Integer.parseInt(length);
        } catch (Exception e) {
            // With no usable Content-Length, the length check below is skipped and whatever was
            // read is returned.
            Log.e("readr", "Bad Content-Length '" + length + "'");
            length = null;
        }

        // Open the stream for reading
        BufferedInputStream readr =
                new BufferedInputStream(conn.getInputStream());

        // Read in the byte[], then close the stream
        ret = readStreamBytes(readr);
        closeInputStream(readr);

        // If we have a length, and it's bad, fail
        if (length != null && ret != null && expectedLength != ret.length) {
            // Fail
            ret = null;
        }

        return ret;
    }

    /**
     * Only a missing key creates a task. Calling this again with the same key returns the existing
     * task, whatever state it is in.
     */
    public static TransferTask getOrCreateTask(String key) {
        TransferTask task = (TransferTask) tasks.get(key);
        if (task == null) {
            task = new TransferTask(key);
            tasks.put(key, task);
        }
        return task;
    }

    /**
     * A null or empty form leaves the connection untouched, so the request method stays at its
     * default. Checked exceptions from the connection escape through rethrow even though none is
     * declared.
     */
    public static void writeFormBody(HttpURLConnection conn, LinkedHashMap form) {
        try {
            // Only post when there are form fields.
            if (form != null && !form.isEmpty()) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);

                // Configure the outputstream
                DataOutputStream output =
                        new DataOutputStream(conn.getOutputStream());

                // Collect the pairs for URLEncodedUtils.
                Iterator it = form.entrySet().iterator();
                ArrayList pairs = new ArrayList(2);
                Map.Entry entry;
                String encStr;
                while (it.hasNext()) {
                    entry = (Map.Entry) it.next();
                    pairs.add(new BasicNameValuePair((String) entry.getKey(),
                            (String) entry.getValue()));
                }

                // Convert 'em to bytes, and be done with it.
                encStr = URLEncodedUtils.format(pairs, "utf-8");
                // A whitespace-only encoding is never written. The headers and the output stream
                // are still set up by then.
                if (encStr != null && !encStr.trim().equals("")) {
                    output.write(encStr.getBytes("utf-8"));
                    output.flush();
                }
            }
        } catch (Throwable t) {
            // Rethrows checked exceptions without declaring them
            throw rethrow(t);
        }
    }

    public static void closeInputQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception ex) {
                Log.e("readr", "Quietly Closing Stream", ex);
            }
        }
    }

    public static void closeOutputQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception ex) {
                Log.e("readr", "Quietly Closing Stream", ex);
            }
        }
    }

    /**
     * Returns null if the file can't be opened or read. An empty file gives an empty array.
     */
    public static byte[] readFileBytes(File input) {
        byte[] ret = null;
        try {
            BufferedInputStream in =
                    new BufferedInputStream(new FileInputStream(input));
            ret = readStreamBytes(in);

            // Close the reader
            closeInputStream(in);
        } catch (Exception ex) {
            Log.e("readr", "Failed to read byte[] from file", ex);
            ret = null;
        }

        return ret;
    }

    /**
     * Reads until end of stream. Returns null on IOException and an empty array for an empty
     * stream. The caller still owns the input stream and must close it.
     */
    public static byte[] readStreamBytes(InputStream in) {
        byte[] data = new byte[1024 * 10];
        byte[] ret;
        int count;
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 8);
        try {
            while ((count = in.read(data)) > 0) {
                out.write(data, 0, count);
            }
            // Write to the byte[]
            out.flush();
            ret = out.toByteArray();
        } catch (IOException ex) {
            Log.e("readr", "Failed to read byte[] from stream", ex);
            ret = null;
        }
        // Close the byte[] to release resources
        closeOutputStream(out);
        // Returns the data, or null if bad
        return ret;
    }

    public static boolean hasTask(String key) {
        return tasks.containsKey(key);
    }

    public static boolean writeFileBytes(byte[] data, File dest) {
        BufferedOutputStream out = null;
        try {
            out =
                    new BufferedOutputStream(new FileOutputStream(dest));
            out.write(data);
            out.flush();
            return true;
        } catch (IOException ex) {
            Log.e("readr", "Failed to write byte[] to file", ex);
            return false;
        } finally {
            closeOutputStream(out);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so any Throwable passes the compiler's
     * checked-exception rules. The return type only lets callers write "throw rethrow(t)", so the
     * compiler sees the branch end; the method itself never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Runs one Transfer in the background and mirrors its state into a bound dialog. The third
     * progress value is a state code: 1–4 for download and 5–8 for upload, meaning start,
     * progress, done and incomplete, and 9 means show transfer.message.
     */
    public static class TransferTask extends AsyncTask {
        public TransferTask(String key) {
            this.key = key;
        }

        /**
         * started doubles as the released flag, so only the first call does anything. Later calls,
         * from cancel, onCancelled or completion, are no-ops.
         */
        public void release() {
            boolean released = started;
            if (!released) {
                started = true;
                final InputStream in = input;
                final OutputStream out = output;
                final InputStream resp = responseStream;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        closeInputStream(in);
                        closeOutputStream(out);
                        closeInputStream(resp);
                    }
                }).start();
                input = null;
                output = null;
                responseStream = null;
                if (tempFile != null) {
                    try {
                        tempFile.delete();
                    } catch (Exception e) {
                        Log.e("readr", "Delete Failed: File - "
                                + tempFile, e);
                    }
                }
                // After this, getOrCreateTask with the same key builds a fresh task.
                UploadTaskManager.getTasks().remove(key);
            }
        }

        public String key;

        public Transfer transfer = null;

        public BufferedInputStream input = null;

        public BufferedOutputStream output = null;

        public InputStream responseStream = null;

        /**
         * The temporary File object, if download (and thus buffered in).
         */
        public File tempFile = null;

        public Activity activity = null;

        public AlertDialog dialog = null;

        public ProgressBar progressBar = null;
        public TextView status = null;
        public TextView percent = null;

        public boolean running = false;
        public boolean started = false;
        public boolean detached = false;

        /**
         * Shows a status message and changes the dialog's button state.
         *
         * @param stringId
         *            the string id of the status message.
         * @param success
         *            true if the positive button should be displayed.
         * @param pause
         *            true if the neutral button should be displayed.
         * @param cancel
         *            true if cancel button should be displayed.
         */
        public final void setButtons(int stringId, boolean success, boolean pause,
                boolean cancel) {

            showMessage(stringId);

            // Showing the 'ok' button
            dialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(
                    (success ? View.VISIBLE : View.GONE));
            // Showing the neutral button
            dialog.getButton(Dialog.BUTTON_NEUTRAL).setVisibility(
                    (pause ? View.VISIBLE : View.GONE));
            // Showing the cancel button
            dialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(
                    (cancel ? View.VISIBLE : View.GONE));
        }

        /**
         * Sets the detached flag of the given task; a detached task no longer
         * reports completion to its dialog.
         *
         * @return the new value of the flag.
         */
        public static boolean setDetached(TransferTask task, boolean detach) {
            task.detached = detach;
            return detach;
        }

        /**
         * Sets the dialog box reference for use throughout the transfer.
         */
        public void bindDialog(AlertDialog dialg) {
            dialog = dialg;

            // Fetch the views once
            progressBar =
                    (ProgressBar) dialg
                            .findViewById(ResourceIds.transferProgress);
            status =
                    (TextView) dialg
                            .findViewById(ResourceIds.transferStatus);
            // Lets links in HTML status text, rendered by showStatus, respond to taps.
            status.setMovementMethod(LinkMovementMethod.getInstance());
            percent =
                    (TextView) dialg
                            .findViewById(ResourceIds.transferPercent);
        }

        /**
         * Sets the dialog box's enclosing activity context.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Runs the given transfer, then posts the result to the UI thread.
         *
         * @param args
         *            the transfer, must only be the first element.
         */
        public Long runTransfer(Transfer... args) {
            // ret is never changed, so the result passed on is always 0. Outcome is carried by
            // transfer.failure, bytesDone and totalBytes.
            Long ret = Long.valueOf(0);

            running = true;

            transfer = args[0];
            try {
                int messageId = transfer.getMessageId();
                if (messageId != -1)
                {
                    showMessage(messageId);
                }
            transfer.prepare();
                if (transfer.upload) {
                    upload(transfer);
                } else {
                    download(transfer);
                }
            } catch (Exception ex) {
                Log.e("readr", "Trouble doing transfer in the "
                        + "background.", ex);
                // The state is 8 for an upload and 4 for a download, the incomplete state. The
                // total of 0 makes the bar show in bytes with a maximum of 0.
                postProgress(Long.valueOf(-1), Long.valueOf(0),
                        Long.valueOf(transfer.upload ? 8 : 4));
                transfer.failure = ex;
            }

            running = false;

            // Once in progress, provide the finalized results
            postComplete(ret);

            return ret;
        }

        /**
         * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
         */
        @Override
        public Object doInBackground(Object[] transfers) {
            return runTransfer((Transfer) transfers[0]);
        }

        /**
         * Downloads the transfer's URL into a temp file, then moves it to the
         * transfer's file.
         *
         * @return the fraction of the expected bytes that was received.
         */
        public double download(Transfer transfer) throws IOException {

            String uri = transfer.url;
            File dest = transfer.file;
            int lastPercent = 0;
            int cur = 0;
            int read;
            String len;
            Exception fail = null;

            // Placeholder total so the progress division below can't divide by zero before
            // Content-Length is known.
            transfer.totalBytes = 1;
            postProgress(Long.valueOf(0), Long.valueOf(0), Long.valueOf(1));

            URL url = new URL(uri);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            writeFormBody(conn, transfer.formFields);

            len = conn.getHeaderField("Content-Length");

            try {
                transfer.totalBytes = Long.parseLong(len);
            } catch (NumberFormatException nfe) {
                // Without a parseable Content-Length, no temp file is made and totalBytes stays 1.
                return 0.00d;
            }

            // Temp dir in the app's private data dir
            File tmpDir = activity.getDir("webloader", 0);

            // Create the temp file
            tempFile = new File(tmpDir, "tmp" + System.currentTimeMillis());

            // Copy bytes from the connection to the temp file
            input = new BufferedInputStream(conn.getInputStream());
            output = new BufferedOutputStream(new FileOutputStream(tempFile));

            byte[] data = new byte[getBuffer().length];
            transfer.bytesDone = 0;

            // Clearing running or cancelling stops the copy at the next chunk boundary. The
            // partial temp file then fails isSuccessful and is deleted.
            while (running && !isCancelled()) {
                read = input.read(data);
                if (read <= 0) {
                    break;
                }

                // Write to file sequentially in chunks
                output.write(data, 0, read);
                transfer.bytesDone += read;

                // Only show updates when it makes sense
                cur = (int) ((float) transfer.bytesDone / transfer.totalBytes *
                        100);
                if (cur > lastPercent)
                {
                    // Show new percentage
                    postProgress(
                            Long.valueOf(transfer.bytesDone),
                            Long.valueOf(transfer.totalBytes),
                            Long.valueOf(2));
                    lastPercent = cur;
                }
                // Flush the logical buffer.
                output.flush();
            }

            // Quietly close the I/O streams
            closeInputStream(input);
            closeOutputStream(output);

            double downloadProgress = transfer.totalBytes == 0 ? 0 :
                    (double)transfer.bytesDone / transfer.totalBytes;

            if (transfer.isSuccessful(tempFile)) {
                try {
                    if (!AppUtils.renameWithRetries(tempFile, dest, 2)) {
                        throw new RuntimeException("Failed to rename database.");
                    }
                } catch (Exception ex) {
                    transfer.bytesDone = 0;
                    fail = ex;
                }
                // Cleared so release doesn't delete the file it now points at.
                tempFile = null;
            } else {
                if (transfer.failure == null) {
                    fail = new Exception("The transferred data is not valid.");
                }
                // Resetting bytesDone keeps a failed transfer from showing a full bar at
                // completion.
                if (transfer.bytesDone == transfer.totalBytes) {
                    transfer.bytesDone = 0;
                }
                if (tempFile != null) {
                    tempFile.delete();
                }
            }
            // An earlier failure, such as one set by the transfer itself, is kept in preference to
            // this one.
            if (fail != null && transfer.failure == null) {
                transfer.failure = fail;
            }
            if (transfer.failure != null) {
                Log.e("readr", "Trouble completing download!",
                        transfer.failure);
            }
            return downloadProgress;
        }

        /**
         * Calls upon the async. task to stop. The task may not actually cancel
         * immediately, but soon enough.
         */
        public void cancelTransfer() {
            // running is cleared as well, because the copy loops test it on each chunk alongside
            // isCancelled.
            cancel(true);
            // Set flag to false for breaking the upload loop
            running = false;
            release();
        }

        /**
         * Called when the execution is completed.
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        public void onTransferComplete(Long result) {

            // detached is set after the first completion, so a repeat call here goes straight to
            // release.
            if (transfer != null && !detached) {
                try {
                    transfer.onComplete();
                } catch (Exception ex) {
                    Log.e("readr", "Error executing "
                            + "Transfer.onComplete", ex);
                }

                // paused is the success flag that the transfer's onComplete sets: a paused transfer
                // is shown with the done state (3 or 7), and any other with the incomplete state
                // (4 or 8).
                if (transfer.paused) {
                    postProgress(Long.valueOf(transfer.bytesDone),
                            Long.valueOf(transfer.totalBytes),
                            Long.valueOf(transfer.upload ? 7 : 3));
                } else {
                    postProgress(Long.valueOf(transfer.bytesDone),
                            Long.valueOf(transfer.totalBytes),
                            Long.valueOf(transfer.upload ? 8 : 4));
                }

                // If there is a message to show substitute the status view
                if (transfer.message != null && dialog != null) {
                    // Upload stores the server's response text in message. State 9 replaces the
                    // status view with it.
                    postProgress(Long.valueOf(-1), Long.valueOf(-1), Long.valueOf(9));
                }
            }
            release();
        }

        /**
         * Does nothing unless a dialog is bound and showing. Any exception is logged, not thrown,
         * because this runs on the UI thread.
         */
        public void updateProgress(Long... values) {
            try {
                // Make sure it is possible to update progress
                if (dialog != null && dialog.isShowing() && transfer != null) {
                    boolean upload = transfer.upload;

                    // Update the title and buttons as needed
                    if (values.length > 2) {
                        switch (values[2].intValue()) {
                            case 1:
                            case 5:
                                progressBar.setIndeterminate(true);
                                progressBar.setMax(100);
                                progressBar.setProgress(0);
                                dialog
                                        .setTitle(activity
                                                .getString(upload ? StringResources.
                                                uploadTitle
                                                        : StringResources.
                                                        downloadTitle));
                                setButtons(StringResources.transferStarting,
                                        false,
                                        false,
                                        true);
                                // Returns early because the start state carries no real counts.
                                return;
                            case 2:
                            case 6:
                                progressBar.setIndeterminate(false);
                                break;
                            case 8:
                                setButtons((upload ? StringResources.
                                        uploadIncomplete
                                        : StringResources.downloadIncomplete), false, true, true);
                                break;
                            case 4:
                                setButtons((upload ? StringResources.
                                        uploadIncomplete
                                        : StringResources.downloadIncomplete), false, true, true);
                                break;
                            case 3:
                            case 7:
                                dialog.setTitle(StringResources.doneTitle);
                                setButtons((upload ? StringResources.uploadDone
                                        : StringResources.downloadDone), true, false, false);
                                break;
                            case 9:
                                showStatus(transfer.message);
                                // Returns early because the -1 values posted with this state
                                // aren't counts.
                                return;
                        }
                    }

                    // Update the progress/count info as needed
                    if (values.length > 1) {
                        // Totals under 1024 are shown in bytes, and larger ones in whole KB. For
                        // example, 5,000,000 bytes sets a max of 4882 with progress as bytes /
                        // 1024.
                        boolean useBytes = values[1].longValue() < 1024;
                        progressBar.setMax((int) (useBytes ?
                                values[1].longValue() : values[1] / 1024));
                        progressBar.setProgress((int) (useBytes ?
                                values[0].longValue() : values[0] / 1024));
                        int percentage =
                                (int) ((float) progressBar.getProgress() /
                                        progressBar.getMax() * 100);
                        percent.setText(percentage
                                + "%"
                                + "   ("
                                + progressBar.getProgress()
                                + "/"
                                + progressBar.getMax()
                                + (useBytes ? " Bytes)" : " KB)")
                        );
                    }
                }
            } catch (Exception e) {
                Log.e("readr",
                        "Trouble during progress update of an "
                                + "IO Task!", e);
            }
        }

        /**
         * Posts to the view's thread, so it can be called from the background task. A null message
         * hides the status view.
         */
        public final void showStatus(final String message) {
            if (status != null)
            {
                status.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message == null) {
                            status.setVisibility(View.GONE);
                        } else {
                            status.setVisibility(View.VISIBLE);
                            status.setText(CustomWebView.toSpanned(message));
                        }
                    }
                });
            }
        }

        public final void showMessage(int messageId) {
            if (activity != null) {
                showStatus(activity.getString(messageId));
            }
        }

        /**
         * Silently drops the update when no activity is set.
         */
        public void postProgress(final Long... values) {
            if (activity != null) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(values);
                    }
                };
                activity.runOnUiThread(runnable);
            }
        }

        /**
         * Runs the completion handling on the activity's UI thread, then marks
         * the task as detached.
         *
         * @param result
         */
        public void postComplete(final Long result) {
            if (activity != null) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        onTransferComplete(result);
                        setDetached(TransferTask.this, true);
                    }
                };
                activity.runOnUiThread(runnable);
            }
        }

        /**
         * Called upon progress on the async task.
         *
         * @see android.os.AsyncTask#onProgressUpdate(java.lang.Object[])
         */
        @Override
        public void onProgressUpdate(Object[] values) {
            updateProgress((Long[]) values);
        }

        @Override
        public void onCancelled() {
            running = false;
            super.onCancelled();
            release();
        }

        @Override
        public void onPostExecute(Object result) {
            onTransferComplete((Long) result);
        }

        /**
         * Sends the file as multipart/form-data. Each form field goes first as its own part, then
         * the file as part "dbfile" whose filename is the File's full path string. The server's
         * response text ends up in transfer.message.
         */
        public double upload(Transfer transfer) throws IOException {

            File file = transfer.file;
            String uri = transfer.url;
            int cur = 0;
            int lastPercent = 0;
            final String br = "\r\n";
            final String newline = "----7d021a37605f0\r\n";
            int dl = 0;

            postProgress(Long.valueOf(0), Long.valueOf(0), Long.valueOf(5));

            // Ensure there is something to send
            if (!file.exists()) {
                // A missing file returns after the start state is posted, without opening a
                // connection.
                return 0.00d;
            }

            transfer.totalBytes = file.length();

            /** Open a URL connection */
            URL url = new URL(uri);
            System.setProperty("http.keepAlive", "false");
            /** Open a HTTP connection to the URL */
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            /** Allow Outputs */
            conn.setDoOutput(true);
            /** Allow Inputs */
            conn.setDoInput(true);
            /** Don't use a cached copy */
            conn.setUseCaches(false);
            /** Don't use cached copies by default */
            conn.setDefaultUseCaches(false);

            // Streaming in 1024-byte chunks sends the body without a Content-Length and without
            // buffering the whole file in memory.
            conn.setChunkedStreamingMode(1024);

            conn.setRequestMethod("POST");
            /** set the header property "Connection" to "Keep-Alive" */
            conn.setRequestProperty("Connection", "Keep-Alive");
            /** sets the "Content-Type" property of the HTTP header */
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=--7d021a37605f0");
            /** set the data out put stream to dos */
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            output =
                    new BufferedOutputStream(dos, getBuffer().length);

            // Write the form fields, then the header of the file part.
            StringBuffer sb = new StringBuffer();
            if (transfer.formFields != null) {
                Iterator it = transfer.formFields.entrySet().iterator();
                Map.Entry entry;
                while (it.hasNext()) {
                    entry = (Map.Entry) it.next();
                    sb.append(newline);
                    sb
                            .append("Content-Disposition: form-data;"
                                    + " ");
                    sb.append("name=\"" + (String) entry.getKey() + "\"");
                    sb.append(br);
                    sb.append(br);
                    sb.append((String) entry.getValue());
                    sb.append(br);
                }
            }
            sb.append(newline);
            sb.append("Content-Disposition: form-data;"
                    + " name=\"dbfile\";"
                    + " filename=\""
                    + file
                    + "\"" + br);
            sb.append("Content-Type: "
                    + "application/octet-stream"
                    + br
                    + br);
            output.write(sb.toString().getBytes());
            output.flush();

            input = new BufferedInputStream(new FileInputStream(file));

            byte[] sdata = new byte[getBuffer().length];

            // Write data to the wire (output.write(...))
            while (running && !isCancelled() && input.available() > 0) {
                dl = input.available() < sdata.length ?
                        input.available() : sdata.length;

                input.read(sdata, 0, dl);

                // Has the side effect of dumping the file contents to the wire
                output.write(sdata, 0, dl);

                // Update the count for the reader thread
                transfer.bytesDone += dl;

                // Only show updates when it makes sense
                cur = (int) ((float) transfer.bytesDone / transfer.totalBytes *
                        100);
                if (cur > lastPercent) {
                    postProgress(Long.valueOf(transfer.bytesDone),
                            Long.valueOf(transfer.totalBytes),
                            Long.valueOf(6));
                    lastPercent = cur;
                }

                output.flush();
            }

            output.write(br.getBytes());
            output.write((newline.trim() + "--" + br).getBytes());
            output.flush();

            // Quietly close the I/O streams
            closeOutputStream(output);
            closeInputStream(input);

            // Read the server's response
            responseStream = conn.getInputStream();

            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            long l = 0;
            while ((l = responseStream.read(sdata)) >= 0) {
                // The bytes are collected and decoded once with the platform default charset.
                buff.write(sdata, 0, (int) l);
            }

            transfer.message = buff.toString();

            // Quietly close the I/O streams
            closeInputStream(responseStream);

            double downloadProgress = transfer.totalBytes == 0 ? 0 :
                    (double)transfer.bytesDone / transfer.totalBytes;
            int viewResult = (int) transfer.bytesDone;

            return downloadProgress;
        }
    }

    /**
     * Plain state shared between the background task and the UI thread. Subclasses hook in through
     * prepare, getMessageId, isSuccessful and onComplete.
     */
    public static abstract class Transfer {

        public String url;

        public File file;

        public LinkedHashMap formFields;

        public boolean upload;

        public long totalBytes;

        public long bytesDone;

        public String message;

        public boolean paused;

        public Exception failure;

        /**
         * Creates an upload of the file to the url.
         */
        public Transfer(File file, String url, LinkedHashMap formFields) {
            // These two constructors differ only in argument order: (File, String, …) makes an
            // upload, (String, File, …) makes a download.
            this(file, url, formFields, true);
        }

        /**
         * Creates a download of the url to the file.
         */
        public Transfer(String url, File file, LinkedHashMap formFields) {
            this(file, url, formFields, false);
        }

        /**
         * Sets the url and file, and whether this will be an upload or download.
         */
        public Transfer(File file, String url,
                LinkedHashMap formFields, boolean upload) {
            this.file = file;
            this.url = url;
            this.upload = upload;
            this.formFields = formFields;
            reset();
        }

        public void onComplete() {
            // Sub class override point
        }

        /**
         * The file argument is ignored here. A download whose received bytes differ from
         * totalBytes fails, including one where Content-Length was never read.
         */
        public boolean isSuccessful(File file) {
            // Successful if no failure, and total == done.
            return failure == null && totalBytes == bytesDone;
        }

        /**
         * Resets the state of this transfer to starting conditions.
         */
        public void reset() {
            bytesDone = 0;
            // -1 means the total is not known yet.
            totalBytes = -1;
            message = null;
            paused = false;
            failure = null;
        }

        public void prepare() throws MainActivities.DatabaseValidationException {
            // Sub class override point
        }

        /**
         * -1 means no start message is shown before prepare runs.
         */
        public int getMessageId() {
            // Sub class override point
            return -1;
        }

        @Override
        public String toString() {
            return "Transfer["
                    + (upload ? "Upload" + " File=" + file + " to URL=" + url
                    : "Download" + " URL=" + url + " to File=" + file) + "]";
        }
    }

}
