/*
 * Builds and drives a progress dialog for a transfer that the back key cannot close. The
 * constructor inflates the layout and wires the OK, retry and cancel buttons. show() displays the
 * dialog and only then binds the progress bar and text views. After that, setProgress, showError
 * and showFinished update the bar, the counter, the title and which buttons are visible. The inner
 * listener receives image transfer status changes, moves onto the UI thread, and turns a
 * transferring status into a message and a pending or failed status into the error state. The view
 * fields stay null until show() has run, so any call that touches them must come after it.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialogHelper {
    public final Context context;
    public AlertDialog dialog;

    public ProgressBar progressBar = null;
    public TextView statusText = null;
    public TextView countText = null;

    /**
     * Starts true and only the cancel button sets it false; nothing here sets it back, so callers
     * can poll isActive to stop work after a cancel.
     */
    public boolean active = true;

    public int completedCount = 0;
    /**
     * Stays -1 until setResultIndex is called; within this class only the getter reads it.
     */
    public int resultIndex = -1;

    public ImageLoadListener callback = null;

    public ProgressDialogHelper(final Context context, DialogInterface.OnClickListener submitListener) {
        this.context = context;
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(LayoutIds.progressDialog, new LinearLayout(context));

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(layout).setTitle("Validation");
        if(dialog == null) {
            dialog = builder.create();
        }

        // The dialog cannot be cancelled by back or outside taps, so the user leaves through one
        // of the three buttons.
        dialog.setCancelable(false);
        dialog.setTitle("...");
        // OK resets the bar and dismisses; resetAndDismiss reads progressBar, so show() must
        // already have bound it.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(StringIds.okButton), (d, w) -> ProgressDialogHelper.this.resetAndDismiss(context));
        // Retry goes to the caller's listener; setNeutralClickListener can later replace the shown
        // button's own click handler instead.
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(StringIds.retryButton), submitListener);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(StringIds.cancelButton), (d, w) -> {
            active = false;
            resetAndDismiss(context);
        });

        callback = new ProgressDialogHelper.ProgressDialogListener(context);
    }

    public void resetAndDismiss(Context context) {
        // The bar is cleared before dismissing, so the next showing starts at zero.
        progressBar.setProgress(0);
        AppUtils.dismissDialog(context, dialog);
    }

    public ImageLoadListener getCallback() {
        return callback;
    }

    public int getResultIndex() {
        return resultIndex;
    }

    public int getProgress() {
        return progressBar.getProgress();
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public void bindViews() {
        // Runs from show(), because the dialog's content views can be found only once the dialog
        // has been shown.
        progressBar = (ProgressBar) dialog.findViewById(ResourceIds.progressBar);
        statusText = (TextView) dialog.findViewById(ResourceIds.progressStatusText);
        countText = (TextView) dialog.findViewById(ResourceIds.progressCountText);
        updateTitle();
    }

    public void updateTitle() {
        dialog.setTitle(context.getString(StringIds.progressTitle));
        statusText.setText(context.getString(StringIds.progressMessage));
    }

    public boolean isActive() {
        return active;
    }

    public void showError(String message) {
        dialog.setTitle(context.getString(StringIds.progressErrorTitle));
        // A null or blank message falls back to a fixed English text. OK is hidden and retry and
        // cancel stay, so the user can only retry or give up.
        statusText.setText(AppUtils.isNotBlank(message) ? message : "Something went wrong. Please try again.");
        setPositiveVisible(false);
        setNeutralVisible(true);
        setNegativeVisible(true);
        updateCounter();
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public void setResultIndex(int resultIndex) {
        this.resultIndex = resultIndex;
    }

    public void setNegativeVisible(boolean b) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public void setNeutralVisible(boolean b) {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public void setNeutralClickListener(View.OnClickListener listener) {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(listener);
    }

    public void setPositiveVisible(boolean b) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        updateCounter();
    }

    public void showFinished(String message) {
        dialog.setTitle(context.getString(StringIds.finishedTitle));
        // The success state shows only OK, which resets the bar and dismisses.
        statusText.setText(AppUtils.isNotBlank(message) ? message : context.getString(StringIds.finishedMessage));
        setPositiveVisible(true);
        setNeutralVisible(false);
        setNegativeVisible(false);
        updateCounter();
    }

    public void show() {
        dialog.show();
        bindViews();
    }

    public final void updateCounter() {
        // Shows progress over max; for example, setMax(10) then setProgress(3) displays (3/10).
        countText.setText("(" + this.progressBar.getProgress() + "/" + this.progressBar.getMax() + ")");
    }

    public void incrementCount() {
        // Only counts; it neither moves the bar nor refreshes the counter text.
        completedCount++;
    }

    public class ProgressDialogListener implements ImageLoadListener {
        public final Context context;

        public ProgressDialogListener(Context context) {
            this.context = context;
        }

        @Override
        public void onImageProgress(long bytesTransferred, long bytesTotal, CollectFileInfo info) {
        }

        @Override
        public void onStatusChanged(final ImageStatus status, CollectFileInfo info) {
            // Views are touched only inside runOnUiThread, so status may arrive on any thread; the
            // context must be an Activity for the cast to succeed.
            final Context uiContext = context;
            ((Activity)context).runOnUiThread(() -> {
                // statusText is null until show() binds it, so status updates that arrive earlier
                // are dropped.
                if(statusText != null) {
                    if(status == ImageStatus.TRANSFERRING) {
                        statusText.setText(uiContext.getString(StringIds.transferringMessage));
                    } else if(status == ImageStatus.PENDING || status == ImageStatus.FAILED) {
                        // Pending is handled like failed, switching to the error state with retry
                        // and cancel; any other status is ignored.
                        ProgressDialogHelper.this.showError(context.getString(StringIds.transferFailedMessage));
                    }
                }
            });
        }

        @Override
        public void onImageLoaded(Bitmap bitmap, CollectFileInfo info) { }
    }
}
