package com.norsatix.android.torvovia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers of the webhook templates (not com.box's JsonUtils).
 */
public abstract class JsonUtils {

    /**
     * A deep copy, so that callers may change the result without changing the template they read
     * it from. Null gives null.
     */
    public static JSONObject copy(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            // A JSONObject always reads back its own text; keep the original if it ever does not.
            WebhookJson.logError("readr", "JsonUtils.copy", e);
            return json;
        }
    }
}
