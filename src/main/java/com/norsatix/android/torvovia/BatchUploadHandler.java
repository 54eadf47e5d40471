/*
 * Receives the progress callbacks of one webhook batch upload started by
 * MainActivities.uploadScans and drives the next step on the UI thread. Each accepted batch moves
 * the progress dialog on by one and, until the dialog's maximum is reached, asks sendScanBatches
 * for the next batch; errors show a message and, depending on the counts, the retry button.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.util.Log;

public class BatchUploadHandler implements MainActivities.BatchUploadListener {

    public final Activity activity;
    public final ProgressDialogHelper progressDialog;
    public final Runnable onComplete;
    public final boolean emergencyMode;
    /**
     * Rows per request, passed back to sendScanBatches for every following batch; uploadScans
     * fills it with the value setupPages returns.
     */
    public final int batchSize;
    public final MainActivities activities;

    public BatchUploadHandler(MainActivities activities, Activity activity, ProgressDialogHelper progressDialog, int batchSize, boolean emergencyMode, Runnable onComplete) {

        this.activities = activities;
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.batchSize = batchSize;
        this.emergencyMode = emergencyMode;
        this.onComplete = onComplete;
    }

    @Override
    public void onStart() {
        // Clears the flag that a failed scan delete sets, so retryScanBatch reuses this batch size
        // unless this batch fails again.
        MainActivities.setUploadAllScans(activities, false);
        activity.runOnUiThread(progressDialog::updateTitle);
    }

    @Override
    public void onSuccess(final MainActivities.BatchUploadListener controller, final String message) {

        activity.runOnUiThread(() -> {
            progressDialog.setProgress(progressDialog.getProgress() + 1);
            if (progressDialog.getProgress() == progressDialog.progressBar.getMax()) {
                progressDialog.showFinished(message);
            } else {
                MainActivities.sendScans(activities, activity, batchSize, emergencyMode, progressDialog, controller);
            }
        });
    }

    @Override
    public void onError(Exception ex, String message) {
        activity.runOnUiThread(() -> {
            progressDialog.showError(message);
            // With the resultIndex of -1 that setupPages sets, the else branch runs, so each error
            // bumps the count and shows the retry button.
            if ((progressDialog.getResultIndex() > 0) && (progressDialog.getCompletedCount() >= progressDialog.getResultIndex())) {
                progressDialog.setNeutralVisible(false);
            } else {
                progressDialog.incrementCount();
                progressDialog.setNeutralVisible(true);
            }
        });

        if (ex != null) {
            Log.e("readr", "Failed to parse batch upload response", ex);
            TorvoVia.logException("UploadScanWebhookResponseHandling", ex);
        }
    }

    @Override
    public void onFinished() {
        activity.runOnUiThread(() -> {
            MainActivities.refreshCurrentTab(activities);

            if (onComplete != null) {
                MainActivities.postDelayedOnTabs(activities, onComplete, 5);
            }
        });
    }
}
