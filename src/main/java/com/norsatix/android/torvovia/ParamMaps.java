package com.norsatix.android.torvovia;

import java.util.Map;

public abstract class ParamMaps {
    /**
     * Scan data is flattened like other webhook data, except that its "answers" are expanded into
     * qid_ID_question and qid_ID_answer values for the templates.
     */
    public static Map buildParamMap(RequestParams params) {
        return WebhookJson.flattenJson(params.toJson(), null, null, true);
    }
}
