/*
 * Receives the outcome of a network request made on behalf of a ScanController. On success it
 * stores the request's future on the owner, then shows a progress dialog on the UI thread; the
 * dialog's listener calls ScanController.cancelAndFallbackFor with the value and params held here.
 * On error it only records the message for the caller to read, and responses are passed on to
 * ResponseHelper.deliverResponse.
 */
package com.norsatix.android.torvovia;

import java.util.LinkedHashMap;

public class LoginCallback implements NetworkRequest.ResultCallback {

    public final ScanController owner;
    /**
     * One-element array shared with whoever created this callback; onError writes the message into
     * slot 0 so that code can read it after the request.
     */
    public final Message2[] errorHolder;
    public final MainActivities activities;
    public final String value;
    public final LinkedHashMap params;

    public LoginCallback(ScanController owner, Message2[] errorHolder, MainActivities
            activities, String value, LinkedHashMap params) {
        this.owner = owner;
        this.errorHolder = errorHolder;
        this.activities = activities;
        this.value = value;
        this.params = params;
    }

    @Override
    public void onResponse(Message2 message) {
        ResponseHelper.deliverResponse(this, message);
    }

    @Override
    public void onSuccess(Object result) {
        // The result must be a RequestHolder; any other type throws ClassCastException before the
        // future is stored on the owner.
        NetworkRequest.RequestHolder holder = (NetworkRequest.RequestHolder) result;
        // The pending request is stored before the dialog appears, so cancelling the dialog can
        // cancel it and fall back using the same value and params.
        ScanController.storeResponse(owner, holder.future);
        // Android views may only be built on the UI thread, so the dialog is posted there and
        // onSuccess returns without waiting for it.
        activities.runOnUiThread(() -> {
            AppUtils.showProgressDialog(activities,
                    activities.getString(StringIds.pleaseWait),
                    activities.getString(StringIds.savingScan), false,
                    (di, i) -> ScanController.cancelAndFallbackFor(owner, value, params));
        });
    }

    @Override
    public void onError(Message2 message, Exception exception) {
        errorHolder[0] = message;
    }

    @Override
    public void onDone(Object result) {
        // do nothing
    }
}
