package com.norsatix.android.torvovia;

import org.json.JSONException;

/**
 * One rule of a webhook's response template: transforms for the response's status code (source)
 * and body (target), and the conversion of a response by them.
 */
public interface SettingsSource extends ServiceDescriptor {
    ScanTransform getSourceSettings();

    ScanTransform getTargetSettings();

    /**
     * @return the converted response, or null when this rule does not match it
     */
    Message2 convertSettings(Message2 source) throws JSONException;
}
