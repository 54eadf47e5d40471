package com.honeywell.license;

/**
 * Told the result of ActivationManager.activateAsync, on the activation's worker thread.
 */
public interface ActivationResponseListener {
    void onActivationComplete(ActivationResult result);
}
