/*
 * Confirmation callback for the server-error alert in ServicesActivity.fetchServices: the positive
 * choice signs out of Google and finishes that activity, while the negative one does nothing.
 */
package com.norsatix.android.torvovia;

public class ServicesFinishCallback implements AppUtils.ConfirmCallback {
    public final ServicesActivity activity;

    public ServicesFinishCallback(ServicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositive() {
        TorvoVia.signOutGoogle();
        activity.finish();
    }

    @Override
    public void onNegative() {
        // do nothing
    }
}
