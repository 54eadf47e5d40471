/*
 * Copies a request's parameter map into a ResultSink. includeDataParams stores the map under
 * "formData" and/or "queryParams" according to the sink's own flags. mergeDataIntoSection writes
 * each entry into a JSON object already held in the sink's JSON under a given key. The two
 * should-helpers read the inclusion flags straight from that JSON.
 */
package com.norsatix.android.torvovia;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements form/query methods.
 */
public abstract class RequestDataUtils {
    public static void includeDataParams(ResultSink result, Map params) {
        if (result.includeDataInForm()) {
            result.store(params, "formData");
        }

        if (result.includeDataInQuery()) {
            result.store(params, "queryParams");
        }
    }

    /**
     * Does nothing when jsonKey is null or the sink's JSON has no object under it. A failed put is
     * logged and the remaining entries are still merged, then the updated object is stored back
     * under the same key.
     */
    public static void mergeDataIntoSection(ResultSink result, Map params, String jsonKey) {
        JSONObject dataObj = (jsonKey == null) ? null : result.toJson().optJSONObject(jsonKey);

        if (dataObj != null) {
            WebhookJson.logDebug("req", "includeDataIfApplicable-BEFORE:\n" + dataObj + "\nData=" + params);

            for (Map.Entry<String, Object> entry : ((Set<Map.Entry<String, Object>>)params.entrySet())) {
                try {
                    dataObj.put(entry.getKey(), entry.getValue());
                } catch (JSONException ex) {
                    WebhookJson.logError("readr", "includeDataIfApplicable[1-" + jsonKey + "]", ex);
                }
            }

            try {
                result.toJson().put(jsonKey, dataObj);
            } catch (JSONException ex) {
                WebhookJson.logError("readr", "includeDataIfApplicable[2-" + jsonKey + "]", ex);
            }

            WebhookJson.logDebug("req", "includeDataIfApplicable-AFTER:\n" + result.toJson().optJSONObject(jsonKey));
        }
    }

    /**
     * Reads false when the flag is absent or not a boolean.
     */
    public static Boolean shouldIncludeInForm(ResultSink result) {
        return result.toJson().optBoolean("includeDataInForm", false);
    }

    public static Boolean shouldIncludeInQuery(ResultSink result) {
        return result.toJson().optBoolean("includeDataInQuery", false);
    }

}
