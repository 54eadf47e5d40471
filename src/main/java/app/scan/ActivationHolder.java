/*
 * Wraps an ActivationResult in a public field that is set at construction and can be reassigned
 * later.
 */
package app.scan;

import com.honeywell.license.ActivationResult;

public class ActivationHolder {
    public ActivationResult activationResult;

    public ActivationHolder(ActivationResult activationResult) {
        this.activationResult = activationResult;
    }
}
