/*
 * Shows the upload and download sync state of the active service and lets the user pause either
 * direction or start a transfer by hand. On resume it takes the running CRSync and the current
 * ServiceConfig from MainActivities.instance, closes when either is missing, and listens to both
 * controllers until onPause. Every callback ends in updateViews, which shows only the sections the
 * service config supports. Last-sync date and row count are read on a Refresher thread and cached
 * in statusValues until a download error clears them.
 */
package com.norsatix.android.torvovia;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;

public class CRSyncActivity extends BaseActivity implements SyncUpController.SyncUpListener, DatabaseDownloadTask.SyncDownListener {

    /** Optional extra to show a message on close */
    public static final String SHOW_MESSAGE_ON_COMPLETE = "CRSyncActivity.SHOW_MESSAGE_ON_COMPLETE";

    public final Handler handler = new Handler();
    public CRSync syncService = null;
    public ServiceConfig syncItem = null;
    public String completionMessage = null;
    /**
     * Upload count seen on first bind, -1 until then; it sets the progress bar maximum and only
     * grows when the count rises.
     */
    public long peakCount = -1;
    /**
     * Byte counts from the last download progress callback; an error resets them to zero.
     */
    public long progressDone = 0L;
    public long progressTotal = 0L;
    /**
     * Date text and downloaded-item count for the status line; null until loaded or after a
     * download error, which makes updateStatusViews start a Refresher.
     */
    public String[] statusValues = null;
    /**
     * Cleared by a progress update or by toggling down sync.
     */
    public Exception lastError = null;
    public View countPanel;
    public ToggleButton syncUpToggle;
    public View emptyView;
    public ProgressBar countProgress;
    public TextView progressLabel;
    public TextView statusText;
    public ProgressBar downProgress;
    public TextView downProgressText;
    public TextView statusDetailText;
    public ToggleButton syncDownToggle;
    public View downloadPanel;
    public View uploadPanel;

    public final void loadLastSyncInfo() {
        // Runs on the Refresher thread. A missing database file or a directory leaves statusValues
        // null.
        File dbFile = getDatabasePath(syncItem.getDbFileName(this));
        if (dbFile.exists() && !dbFile.isDirectory()) {
            statusValues = new String[] {"?", "?"};

            /* Use the known modification date if there is one */
            if (syncItem.dbModTime != null) {
                // A known modification date gets GMT appended; otherwise the stored value is
                // cached on the item, and the file's own modification time is used only when
                // nothing is stored.
                statusValues[0] = syncItem.dbModTime + " GMT";
            }
            else {
                /* Otherwise store the file modified value locally */
                syncItem.dbModTime = syncItem.getStoredDbModTime();
                statusValues[0] = (syncItem.dbModTime == null)? MainActivities.formatDateMillis( dbFile.lastModified() ) : syncItem.dbModTime;
            }

            // The count is -1 when it cannot be taken.
            statusValues[1] = countDownloadedItems(dbFile.getAbsolutePath()) + "";
        }
        else {
            statusValues = null;
        }
    }

    public final long countDownloadedItems(String fullPath) {
        long countD = -1L;
        try {
            if (!syncItem.isOnDeviceDatabaseType()) {
                /* Only on-device database services are counted */
                countD = -1L;
            } else {
                // Opened read-only to count rows of the downloaded table; any failure, such as a
                // missing table, leaves -1 after logging.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(fullPath, null, SQLiteDatabase.OPEN_READONLY);
                countD = DatabaseUtils.queryNumEntries(db, getString(R.string.downloadedTableName));
                db.close();
            }
        } catch (Exception e) {
            // Ignore, database might not be there.
            Log.e("db", "Trouble Counting Downloaded Items!", e);
        }
        return countD;
    }

    /** Opens the completion message, if any, and closes this view */
    public final void openCompletionMessage() {
        // Without the optional extra the screen stays open.
        if (completionMessage != null) {
            Intent intent = XCallbackWebViewActivity.buildIntent(this, completionMessage, syncItem, null);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Passed as the callback to uploadScans; it repeats the onResume setup but adds listeners only
     * while the screen is not finishing.
     */
    public final void connectToService() {
        bindSyncService();
        if (syncService == null || syncItem == null) {
            finish();
            return;
        }

        /* Lock progress bar to a max size */
        if (peakCount == -1L) {
            peakCount = syncService.getUpCount();
        }

        /* Auto-close the view if no more scans exist */
        if (peakCount<1) {
            // No scans when first seen, peakCount 0, leaves nothing to watch, so the completion
            // message, if given, replaces this screen.
            openCompletionMessage();
        }

        /* Update the active view */
        updateViews();

        /* Re-add listeners, unless the upload that calls back has finished this screen */
        if (!isFinishing()) {
            syncService.addUpListener(this);
            syncService.addDownListener(this);
        }
    }

    public void onClickDownload(View view) {
        MainActivities mainActivity = MainActivities.instance;
        if (mainActivity != null) {
            finish();
            mainActivity.startSync();
        }
    }

    public void onClickSyncDownToggle(View view) {
        if (syncService != null) {
            lastError = null;
            // A checked toggle means running, so the paused value is its inverse; the error is
            // cleared so the status line shows the last sync again.
            syncService.setSyncDownPaused( !syncDownToggle.isChecked() );
            updateViews();
        }
    }

    public void onClickSyncUpToggle(View view) {
        if (syncService != null) {
            syncService.setSyncUpPaused( !syncUpToggle.isChecked() );
            updateViews();
        }
    }

    public void onClickUpload(View view) {
        if (syncService == null || syncService.getUpCount()<1) {
            ToastUtils.showToast(CRSyncActivity.this, getString(R.string.noScansMessage),   Toast.LENGTH_SHORT);
            return;
        }

        /* Shut off and redirect to main */
        MainActivities mainActivity = MainActivities.instance;
        if (mainActivity != null) {
            // The main activity runs the upload with connectToService as its callback, and this
            // screen finishes straight after.
            mainActivity.uploadScans(mainActivity, this::connectToService, false);
            finish();
        }
    }

    // Called when the activity is first created and also after a screen rotation. @UI
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //apply app style to dialog
        TorvoVia.setCustomTitle(this, R.layout.sync_activity, R.string.syncActivityTitle, null);

        syncUpToggle = findViewById(R.id.syncUpToggle);
        emptyView = findViewById(R.id.syncByCount);
        countProgress = findViewById(R.id.countProgress);
        progressLabel = findViewById(R.id.progressLabel);
        statusText = findViewById(R.id.statusText);

        syncDownToggle = findViewById(R.id.statusToggle);
        uploadPanel = findViewById(R.id.uploadPanel);
        downProgress = findViewById(R.id.downProgress);
        downProgressText = findViewById(R.id.downProgressText);
        statusDetailText = findViewById(R.id.statusDetailText);
        countPanel = findViewById(R.id.countPanel);
        downloadPanel = findViewById(R.id.downloadPanel);

        // Read once here; openCompletionMessage opens it when no scans remain.
        completionMessage = getIntent().getStringExtra(SHOW_MESSAGE_ON_COMPLETE);
    }

    @Override
    public void onPause() {
        // Listeners are removed while paused so the service stops calling into a hidden screen;
        // onResume adds them again.
        if (syncService != null) {
            syncService.removeUpListener(this);
            syncService.removeDownListener(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // bindSyncService may already have shown a toast and called finish for a missing service.
        bindSyncService();
        if (syncService == null || syncItem == null) {
            finish();
        }
        else {
            /* Lock progress bar to a max size */
            if (peakCount == -1L) {
                // Captured once per instance, so later resumes keep the first maximum.
                peakCount = syncService.getUpCount();
            }

            /* Auto-close the view if no more scans exist */
            if (peakCount<1) {
                openCompletionMessage();
            }

            /* Listen to sync events */
            updateViews();
            syncService.addUpListener(this);
            syncService.addDownListener(this);
        }
        super.onResume();
    }

    @Override
    public void onError(final String responseText) {
        updateViews();
        // updateViews runs first because it can reset statusText; the response and current time
        // are written over it afterwards.
        statusText.setText( responseText+"  \n\n"+ MainActivities.formatDateMillis(System.currentTimeMillis()) );
    }

    @Override
    public void onError(final Exception e) {
        lastError = e;
        // Clearing progress and statusValues makes the next status rebuild start a Refresher, so
        // the last-sync info is loaded again.
        progressTotal = 0;
        progressDone = 0;
        statusValues = null;
        updateViews();
    }

    @Override
    public void onScanSent(Scan scan, long countRemaining) {
        updateViews();
    }

    @Override
    public void onProgressUpdate(long bytesWritten, long totalSize) {
        lastError = null;
        progressDone = bytesWritten;
        progressTotal = totalSize;
        updateViews();
    }

    /**
     * Reads the database off the main thread, then, when its file was found, posts updateViews to
     * the main handler 50 ms later. A missing file posts nothing; the next download's onError loads
     * again.
     */
    public static class Refresher extends Thread {
        private final CRSyncActivity activity;

        public Refresher(CRSyncActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run(){
            activity.loadLastSyncInfo();

            if (activity.statusValues != null) {
                activity.handler.postDelayed(() -> activity.updateViews(),50);
            }
        }
    }

    public final void updateViews() {
        // Expects syncItem and syncService to be non-null.
        boolean hasUpload = syncItem.hasUploadUrl();

        if (!hasUpload) {
            findViewById(R.id.uploadSection).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.uploadSection).setVisibility(View.VISIBLE);

            // Update the upload toggle
            boolean upPaused = syncService.isUpSyncPaused();
            // The count panel shows only while up sync is paused and the upload scans URL is not
            // the text "0"; otherwise the empty view takes its place.
            syncUpToggle.setChecked(!upPaused);

            // Count panel updates
            updateCountView( upPaused && !"0".equals(syncItem.uploadScansUrl) );
        }

        // Download section
        if (!syncItem.hasAutoSyncDown()) {
            findViewById(R.id.downloadSection).setVisibility(View.GONE);
        }
        else {
            // Online mode needs down sync paused and a database URL starting with "http". It shows
            // the download button instead of the progress.
            boolean downPaused = syncService.isSyncDownPaused();
            syncDownToggle.setChecked( !downPaused );

            // Download setup
            final boolean onlineMode = downPaused &&
                    (syncItem.databaseUrl != null) && syncItem.databaseUrl.startsWith("http");
            updateStatusViews(onlineMode);
        }
    }

    public final void updateCountView(boolean isVisible) {
        // The panel and the empty view are always shown opposite to each other.
        countPanel.setVisibility( isVisible ? View.VISIBLE : View.GONE );
        emptyView.setVisibility( isVisible ? View.GONE : View.VISIBLE );

        /* Update text */
        long currentCount = syncService.getUpCount();

        // Update text
        if (isVisible) {
            // In the visible case only the count text is set and the method returns, leaving the
            // progress bar as it was.
            if (currentCount>0)
                statusText.setText(getString(R.string.uploadedCountLabel) + ": "+currentCount);
            else
                statusText.setText(getString(R.string.noScansMessage));
            return;
        }
        else {
            statusText.setText( R.string.syncStatusText );
        }

        /* Update progress bar */
        if (currentCount>peakCount) peakCount = currentCount;
        // Progress counts scans sent since opening: peakCount 10 with 4 left shows 6 of 10 and the
        // label "6 / 10". A count above the peak raises the peak first.
        long progress = peakCount - currentCount;
        // Both zero means nothing was ever queued, so the bar is hidden.
        boolean noCount = (currentCount==0 && peakCount==0);
        countProgress.setVisibility( (noCount)? View.GONE : View.VISIBLE );
        if (noCount) {
            progressLabel.setText( R.string.noSyncProgress );
        }
        else {
            countProgress.setMax( (int) peakCount );
            countProgress.setProgress( (int) progress );
            progressLabel.setText( progress +" / "+peakCount );
        }
        statusText.setText( R.string.syncStatusText );
    }

    public static void updateProgress(ProgressBar progressBar, TextView progressText, long doneSize, long totalSize, boolean inKb) {
        // A total below 1 makes the bar indeterminate, and exactly 0 hides it; -1 shows the
        // unknown text, other values the calculating text.
        progressBar.setIndeterminate(totalSize<1);
        progressBar.setVisibility( (totalSize==0)? View.GONE : View.VISIBLE );

        if (totalSize<1) {
            progressText.setText(
                    (totalSize == -1)?  R.string.unknownProgress : R.string.calculatingProgress);
        }
        else {
            progressBar.setMax( (int) totalSize);
            progressBar.setProgress( (int) doneSize);

            // For example 512000 of 1024000 bytes gives "50% (500/1000 KB)" when inKb is set.
            int progress = (int)(doneSize / (float) totalSize * 100);
            progressText.setText(progress+"% " +((inKb)? ("("+((int) doneSize/1024) + "/"+((int) totalSize/1024))+" KB)" : ""));
        }
    }

    public final void updateStatusViews(boolean isOnline) {
        // Show a download button instead of the progress
        downloadPanel.setVisibility( (isOnline)? View.VISIBLE : View.GONE );

        // Show other fields
        uploadPanel.setVisibility( isOnline? View.GONE : View.VISIBLE );
        // Forced visible because this runs only when down sync is supported.
        findViewById(R.id.downloadSection).setVisibility(View.VISIBLE);

        // Load the last sync info in the background
        if (statusValues == null) {
            // Loaded off the main thread; this pass shows "?" placeholders until the Refresher
            // posts another update.
            new Refresher(this).start();
        }

        // Generate status message
        if (lastError != null) {
            String errorText = lastError.getMessage();

            // An exception without a message shows its class name.
            if (!AppUtils.isNotBlank(errorText)) {
                errorText = lastError.getClass().getSimpleName();
            }
            statusDetailText.setText(getString(R.string.lastErrorPrefix) +" "+ MainActivities.formatDateMillis(System.currentTimeMillis())+".\n"+ errorText );
        }
        else {
            // Last update should be <server>modified value OR <download>  last time <datetime> GMT. <count>
            String[] options = statusValues==null? new String[] {"?", "?"} : statusValues;
            statusDetailText.setText( getString(R.string.lastSyncPrefix) +" "+ options[0]+". "+ getString(R.string.countLabel)
                    +": "+ options[1]+".");
        }

        if (!isOnline) {
            // Byte progress is shown only in the offline layout.
            updateProgress(downProgress, downProgressText, progressDone, progressTotal, true);
        }
    }

    public final void bindSyncService() {

        // The manager and service are read from the main activity after resumeSync; when no main
        // activity exists, the previous values stay.
        MainActivities.resumeSync();
        if (MainActivities.instance != null) {
            syncService = MainActivities.instance.getSyncManager();
            syncItem = MainActivities.instance.service;
        }

        /* Check that it is running */
        if (syncService == null || !syncService.hasActiveItem()) {
            ToastUtils.showToastRes(this, R.string.syncTitle, Toast.LENGTH_SHORT);
            finish();
        }
    }
}
