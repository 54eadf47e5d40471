package com.norsatix.android.torvovia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.koushikdutta.async.future.Future;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends newly added scans to the configured upload service, either one scan at
 * a time or as a batch.
 *
 * It schedules each send and deletes a scan record after the transfer succeeds.
 */
public class SyncUpController {

    /**
     * Observers get UI-level feedback after a scan has been sent or a failure
     * has been shown to the operator.
     */
    public interface SyncUpListener {
        void onScanSent(Scan scan, long pendingCount);
        void onError(String message);
    }

    // State and dependencies
    public final HashSet<SyncUpController.SyncUpListener> listeners = new HashSet<>();
    /**
     * A negative offset disables sync-up: isDisabled() reports it, and getNextScans() skips the
     * query.
     */
    public int scanOffset = 0;
    public long lastRunTime;

    public Context context=null;
    public ServiceConfig syncConfig=null;
    public SQLiteDatabase database=null;

    public WebRequest request=null;
    public Future pendingFuture;

    public long retryDelayMs = 2000;
    public boolean paused=false, ready=true;
    public int errorCount = 0;
    public ScanSender batchHelper=null;
    public String currentSyncId=null; //identifier used to ensure synchronous operations are never nested

    /**
     * For example, with a 2000 ms delay and the last run 500 ms ago, this returns 1500.
     */
    public long getRemainingDelay() {
        long elapsed = System.currentTimeMillis() - lastRunTime;
        if (elapsed < retryDelayMs) {
            return retryDelayMs - elapsed;
        }
        return 0;
    }

    public boolean isDisabled() {
        return paused || scanOffset < 0;
    }

    public void addListener(SyncUpController.SyncUpListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SyncUpController.SyncUpListener listener) {
        listeners.remove(listener);
    }

    public final void savePaused(boolean isPaused) {
        if(TorvoVia.session == null || TorvoVia.session.prefsEditor == null || syncConfig == null)
            return;
        // The key is per user and per service and must stay identical to the one built in
        // isSyncUpPaused().
        String key = syncConfig.session.userId +"_u_"+ syncConfig.serviceId +"_sync_up_paused";
        TorvoVia.session.prefsEditor.putBoolean(key, isPaused);
        // commit() writes synchronously, so the flag is stored before this returns.
        TorvoVia.session.prefsEditor.commit();
    }

    /**
     * Fetches whether sync up is suppressed for this service.
     * @param configuration
     * @param defaultIsPaused
     * @return
     */
    public static boolean isSyncUpPaused(ServiceConfig configuration, boolean defaultIsPaused) {
        if(TorvoVia.session == null || TorvoVia.session.prefs == null || configuration == null)
            return defaultIsPaused;
        String key = configuration.session.userId +"_u_"+ configuration.serviceId +"_sync_up_paused";
        return TorvoVia.session.prefs.getBoolean(key, defaultIsPaused);
    }

    /**
     * Saves the paused state of the sync-up service and persists it.
     * @param paused
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        savePaused(paused);
    }

    /**
     * Applies the service configuration needed to start sending scans.
     * @param configuration
     */
    public void configure(ServiceConfig configuration, Context appContext) {
        context = appContext;
        syncConfig = configuration;
        // Reconfiguring resets the offset and reloads the persisted pause flag, which defaults to
        // not paused.
        scanOffset = 0;
        retryDelayMs = syncConfig != null && syncConfig.autoSyncUpDelay > 0 ? syncConfig.autoSyncUpDelay : 2000;
        paused = isSyncUpPaused(syncConfig, false);
    }

    /**
     * Starts the scheduled sync-up
     */
    public synchronized void start() {
        // An overlap is only logged; it does not stop this start.
        if(currentSyncId != null) //if there is already a sync in progress
            TorvoVia.logEventWithMap("crsync_up_overlap", null);
        ServiceConfig configuration = syncConfig;
        if(!paused && configuration != null && configuration.hasUploadUrl() && !isBusy()) {
            // This early return skips the lastRunTime update, so the delay window is not pushed
            // forward. Paused or busy calls still update it.
            if(getRemainingDelay() > 0)
                return;
            //Build an id for the new sync up: for overlap detection
            currentSyncId = System.currentTimeMillis()+"";
            //Upload scans as batches when the service has a configured upload webhook.
            WebhookConfig updater = configuration.uploadScansWebhook;
            if(updater != null) {
                Scan[] next = getNextScans(updater.getMaxRecordsPerRequest(), configuration);
                // Both send paths wait in waitForTransfer(), so start() blocks the calling thread
                // while holding the lock, for up to the getBatchSize() budget.
                sendBatch(withoutNulls(next), configuration);
            } else {
                Scan next = getNextScan(configuration);
                sendSingleScan(next, configuration);
            }
        }
        lastRunTime = System.currentTimeMillis();
    }

    /**
     * Stops any pending upload and closes resources held by the current
     * controller instance.
     */
    public void cancel() {
        if(pendingFuture != null) {
            // The future is set only by a batch submit, so cancel() aborts batch transfers only.
            pendingFuture.cancel(true);
            pendingFuture = null;
        }
        clearCurrentSyncId();
        closeDatabase();
    }

    public final void closeDatabase() {
        if(database != null) {
            database.close();
            database = null;
        }
    }

    public void clearCurrentSyncId() { this.currentSyncId = null;}

    private static Scan[] withoutNulls(Scan[] scans) {
        if (scans == null)
            return null;
        ArrayList<Scan> list = new ArrayList<>();
        for (Scan s : scans) {
            if (s != null)
                list.add(s);
        }
        return list.toArray(new Scan[0]);
    }

    /**
     * Opens the service-level local database used for reading pending scans.
     * @param configuration
     * @return
     */
    public final SQLiteDatabase openDatabase(ServiceConfig configuration) {
        // Every call replaces batchHelper, including the ones made from getScanCount() and
        // notifyScanSent(). Deletes go through the latest helper.
        batchHelper = new ScanSender(configuration);
        return batchHelper.openServiceDb(context, configuration);
    }

    /**
     * Returns the timeout envelope for a send, accounting for handler timeouts.
     * @return
     */
    public final int getBatchSize() {
        // This returns a timeout in milliseconds, not a record count. Ten units are added to the
        // configured timeout before conversion.
        WebhookConfig updater = syncConfig.uploadScansWebhook;
        if(updater != null)
            return AppUtils.toTimeoutMillis(updater.getRequestTimeout() + 10);
        else
            return AppUtils.toTimeoutMillis(RemoteConfig.getCrSyncUpLegacyTimeout() + 10);
    }

    /**
     * Returns the next pending scan, if any.
     * @param configuration
     * @return
     */
    public final Scan getNextScan(ServiceConfig configuration) {
        Scan[] next = getNextScans(1, configuration);
        // An empty or missing result gives null, and sendSingleScan() treats null as nothing to
        // send.
        if(AppUtils.isArrayNotEmpty(next) && next.length == 1)
            return next[0];
        else
            return null;
    }

    /**
     * Loads up to the requested number of stored scans for the next upload pass.
     * @param batchSize
     * @param configuration
     * @return Stops at the first scan that is not usable, so the batch may be short or empty.
     */
    public final Scan[] getNextScans(int batchSize, ServiceConfig configuration) {
        Scan[] output = null;
        SQLiteDatabase database = openDatabase(configuration);
        if(database != null && scanOffset > -1) {
            // The LIMIT includes the offset, so enough rows are fetched to cover the skipped ones
            // plus a full batch.
            try(Cursor cursor = database.query("scanData", null, null, null, null,
                    null, /*Earliest first*/"timestamp ASC", String.valueOf(scanOffset + batchSize))) {

                int count = cursor.getCount();
                if (scanOffset > -1 && count > scanOffset) {
                    // For example, offset 0, batch 5 and 3 stored rows give an array of 3.
                    int limit = Math.min(count - scanOffset, batchSize);
                    output = new Scan[limit];
                    for (int i = 0; i < limit; i++) {
                        cursor.moveToPosition(i);
                        ContentValues data = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, data);
                        Scan nextScan = new Scan(context, configuration, data);
                        // The first scan that fails to prepare ends the loop. Its slot and every
                        // later slot stay null.
                        if(nextScan.processAnswers(null))
                            output[i] = nextScan;
                        else {
                            notifyError(context.getString(R.string.scan_prepare_failed));
                            break;
                        }
                    }
                }
            } catch (Exception x) {
                Log.e("readr", "Failure in CRSyncUp.getNext", x);
                notifyError(context.getString(R.string.scan_load_failed));
            }
        }
        return output;
    }

    /**
     * Returns the number of scans waiting in the service database.
     * @return
     */
    public long getScanCount() {
        return MainActivities.countScansInDatabase(openDatabase(syncConfig));
    }

    /**
     * Fetches whether a send is still in progress.
     * @return
     */
    public final boolean isBusy() { return (request != null && request.running && !ready)  || (currentSyncId != null && !ready); }

    /**
     * Tells everyone that a scan was sent.
     * @param completed
     */
    public final void notifyScanSent(final Scan completed, final ServiceConfig config) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Listeners are copied so that one may add or remove listeners while being notified.
            SyncUpListener[] array = listeners.toArray(new SyncUpListener[0]);
            // The database is opened and counted on the main thread when the post runs, not at the
            // call.
            SQLiteDatabase database = openDatabase(config);
            long count = MainActivities.countScansInDatabase(database);
            for (SyncUpListener listener : array) {
                listener.onScanSent(completed, count);
            }
        });
    }

    /**
     * Passes an error message to the listeners.
     * @param message
     */
    public final void notifyError(final String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            SyncUpListener[] array = listeners.toArray(new SyncUpListener[0]);
            for (SyncUpListener listener : array) {
                listener.onError(message);
            }
        });
    }

    /**
     * Processes the response from a multi-scan upload.
     * @param updateResult
     * @param configuration
     * @param scanBatch The scan objects that were sent.
     */
    public final void handleBatchResponse(Message2 updateResult, Scan[] scanBatch, ServiceConfig configuration) {
        // This default message is used when the body is blank, cannot be parsed, or gives no
        // usable message.
        String error = ResponseParser.errorMessage;
        String body = updateResult != null ? updateResult.getBody() : null;

        if (AppUtils.isNotBlank(body)) {
            WebhookJson.logDebug("syncUp", "postNextBatch response: " + body);
            try {
                JSONObject json = new JSONObject(body);
                int httpCode = updateResult.getStatusCode();
                // Success needs both a 2xx/3xx status and an accepted flag in the body. A 200
                // status alone is not enough.
                boolean didSuccess = httpCode >= 200 && httpCode < 400 && ServiceConfig.parseFlag(json.optString("scansAccepted"));
                if (didSuccess) {
                    //Delete all scans from the batch, and issue the normal sent events
                    for(Scan s : scanBatch) {
                        // A failed delete reports an error for that scan and the loop goes on with
                        // the rest. The scan stays stored and is sent again later.
                        if (batchHelper == null || !batchHelper.deleteSyncedScan(s, context, configuration))
                            notifyError(context.getString(R.string.scan_delete_failed));
                    }
                    // Batch uploads report a null scan, so listeners must accept null.
                    notifyScanSent(null, configuration);
                    CollectFileListMap.cleanOrphans(false);
                    return;
                }
                String message = json.optString("message");
                //Without a message, show the raw body if the service asks for it
                if(AppUtils.isNotBlank(message))
                    error = message;
                else if(configuration.useRawResponseOnError)
                    error = body;
            } catch (Exception x) {
                Log.e("readr", "Failed to parse batch sync response", x);
                //We'll be sending the default error message.
            }
        }
        // A limit error may pause sync-up here before the failure message is shown.
        handleErrorMessage(error);
        notifyError(context.getString(R.string.sync_up_failed) + "\n\n" + error);
    }

    /**
     * Processes the response from a single-scan upload.
     * @param request
     * @param syncedScan
     * @param configuration
     */
    public final void handleSingleResponse(WebRequest request, Scan syncedScan, ServiceConfig configuration) {
        ScanController.ScanResponse result = ResponseParser.parseQuickResponse(request.getResponse(),
                configuration.useRawResponseOnError);
        // Both "1" and "0" count as accepted. Any other status, including null, is treated as an
        // error.
        if(!"1".equals(result.status) && ! "0".equals(result.status)) {
            handleErrorMessage(result.text);
            notifyError(context.getString(R.string.sync_up_failed) + "\n\n" + result.text);
        } else {
            // The scan is reported as sent only after it is deleted. A failed delete reports
            // nothing.
            if (batchHelper != null && batchHelper.deleteSyncedScan(syncedScan, context, configuration)) {
                notifyScanSent(syncedScan, configuration);
                CollectFileListMap.cleanOrphans(false);
            }
        }
    }

    /**
     * Sends the next single scan
     * @param toSend
     * @param configuration
     */
    public final void sendSingleScan(Scan toSend, ServiceConfig configuration) {
        if(toSend == null) {
            // The id is cleared so that the next start() is not counted as busy or as an overlap.
            clearCurrentSyncId();
            return;
        }
        request = HttpClientHolder.getInstance().newRequest();
        String tid = toSend.getString("tid");
        String postUrl = CustomWebView.replaceScanValue(configuration, tid, configuration.autoSyncUpUrl);
        request.setUrl(postUrl);
        request.setMethod("POST");
        // The legacy timeout is used for both connecting and reading.
        int timeoutEnvelope = AppUtils.toTimeoutMillis(RemoteConfig.getCrSyncUpLegacyTimeout());
        request.connectTimeout = timeoutEnvelope;
        request.readTimeout = timeoutEnvelope;

        TorvoVia.populateSessionParams(context);
        final LinkedHashMap<String,String> params = ScanController.buildBaseParams();
        params.put("sid", configuration.serviceId);
        // Scan id derived from the tid and the capture time
        params.put("scanid", CryptoUtils.md5Hex(tid+toSend.getString("timestamp")));
        params.put("auto_sync_scan", "true");
        // This is the time of sending, while device_timestamp below is the time of capture.
        params.put("scan_updated", MainActivities.formatTimestamp(System.currentTimeMillis()));
        // Original capture time of the scan
        params.put("device_timestamp", toSend.getString("timestamp"));
        toSend.fillMap(params);
        request.addParams(params);
        TorvoVia.addUdidParams(request, context);

        // The request is captured because waitForTransfer() can null the field, and a later send
        // replaces it.
        final WebRequest pending = request;
        // ready is cleared before the request starts so that isBusy() holds during the wait.
        ready = false;
        String sender = this.currentSyncId;

        // No dialog for the background sync.
        request.executeWithDialog(null, () -> {
            // A response that arrives after its sync-up has been cleared or replaced is dropped.
            // That scan stays stored and is sent again.
            if (sender != null && !sender.equals(currentSyncId)) //if this response was not called from the most recent sync-up
                return;
            handleSingleResponse(pending, toSend, configuration);
            clearCurrentSyncId();
            ready = true;
        }, -1);
        waitForTransfer(sender);
    }

    /**
     * Waits for a scan to be sent.
     * @param sender
     */
    public final void waitForTransfer(String sender) {
        //Waits until the transfer is done, a newer sync-up starts, or the timeout runs out.
        int timeout = getBatchSize();
        // The wait ends when the transfer finishes, when a newer sync-up replaces the id, or when
        // the id is cleared.
        while(isBusy() && sender != null && sender.equals(currentSyncId)) { //if still in the currentSync
            if (timeout > 0) {
                // The budget is spent in 200 ms steps; for example, 20000 ms allows 100 polls.
                timeout -= 200;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException x) {
                    Log.e("readr", "CRSyncUp transfer sleep interrupted", x);
                }
            } else {
                TorvoVia.logEventWithMap("crsync_long_sync_up_cancelled", null);
                //The request itself is not cancelled; this only releases the wait
                // so that sync-up can resume next time.
                if(request != null)
                    request = null;
                // Clearing the id makes the late response fail the sender check, so it is ignored.
                ready = true;
                clearCurrentSyncId();
                break;
            }
        }
    }

    /**
     * Sends a batch of new scans and handles the response.
     * @param batch
     * @param configuration
     */
    public final void sendBatch(final Scan[] batch, final ServiceConfig configuration) {
        if(batch == null || !(batch.length > 0)) {
            clearCurrentSyncId();
            return;
        }
        //Build the JSON payload for the batch
        JSONObject payload = buildBatchJson(batch, configuration);
        // buildBatchJson() has already logged the failure; only the sync id needs releasing.
        if (payload == null) {
            clearCurrentSyncId();
            return;
        }
        RequestParams.WriteParams req = new RequestParams.WriteParams(payload);
        ready = false;
        final String sender = this.currentSyncId;
        configuration.uploadScansWebhook.submit(req, new NetworkRequest.ResultCallback() {
            @Override
            public void onResponse(Message2 response) {
                ResponseHelper.deliverResponse(this, response);
            }

            @Override
            public void onSuccess(Object result) {
                // The future is kept so that cancel() can abort this transfer.
                pendingFuture = ((NetworkRequest.RequestHolder) result).future;
            }

            @Override
            public void onError(Message2 error, Exception x) {
                if (sender != null && !sender.equals(currentSyncId)) //if this response was not called from the most recent sync-up
                    return;
                // The message passed to onError goes through the same parsing, so a body
                // reporting accepted scans still deletes the batch.
                handleBatchResponse(error, batch, configuration);
                clearCurrentSyncId();
                ready = true;
            }

            @Override
            public void onDone(Object responseArgs) {}
        });
        waitForTransfer(sender);
    }

    /**
     * Builds the JSON payload for a batch upload.
     * @param batch
     * @param configuration
     * @return the payload, or null if it could not be built
     */
    public final JSONObject buildBatchJson(final Scan[] batch, final ServiceConfig configuration) {
        try {
            // The same sensitivity flag controls both the per-scan JSON and the context JSON.
            boolean isSensitiveApproved = configuration.uploadScansWebhook.isSensitiveVarsAllowed();
            JSONArray allScans = new JSONArray();
            for (Scan s : batch)
                allScans.put(s.buildUploadJson(isSensitiveApproved));
            //Build the JSON payload for the batch
            JSONObject payload = new JSONObject();
            payload.put("scans", allScans);
            payload.put("context", configuration.buildRequestJson(isSensitiveApproved));
            return payload;
        } catch (JSONException e) {
            AbstractMap<String,String> m = new LinkedHashMap<>();
            m.put("webhook_type", "SyncUp");
            m.put("webhook_screen", SyncUpController.class.getSimpleName());
            TorvoVia.logEventWithMap("exception_json", m);
            return null;
        }
    }

    /**
     * Handles error messages returned from the upload service, pausing
     * sync-up for known limit errors.
     * @param msg
     */
    public final void handleErrorMessage(String msg) {
        // Matching is by substring, so these codes are found anywhere in the message text.
        boolean overUpdate = msg != null && msg.contains("[cr_error_2066]");
        boolean tooMany = msg != null && msg.contains("[cr_error_2003]");
        if(overUpdate || tooMany) {
            if (tooMany) {
                // The counter is never reset by a success. After the third 2003 error, every later
                // 2003 error pauses at once.
                errorCount++;
                //Do not disable on 1st & 2nd occurrence
                if (errorCount < 3)
                    return;
            } else {
                // Error 2066 pauses immediately and resets the 2003 counter.
                errorCount = 0;
            }
            // The pause is persisted, so configure() restores it.
            setPaused(true);
            if(overUpdate) {
                TorvoVia.logEventWithMap("known_issue_over_scan_limit", null);
            }
            //Show the message on the UI thread
            new Handler(context.getMainLooper()).post(() -> ToastUtils.showToast(context, msg, Toast.LENGTH_LONG));
        }
    }
}
