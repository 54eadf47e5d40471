package com.norsatix.android.torvovia;

import java.util.Map;

import org.json.JSONObject;

/**
 * Scan data sent to a webhook, with its values flattened for template rendering. ReadParams and
 * WriteParams are the two payloads that WebhookConfig.submit takes for scans: one scan (a scan
 * request) and a batch of scans under "scans" with a "context" (an upload).
 */
public interface RequestParams extends ServiceDescriptor {
    Map getValues();

    /**
     * One scan request. WebhookConfig wraps it in a RequestPayloadWrapper.
     */
    class ReadParams {
        public final JSONObject json;

        public ReadParams(JSONObject json) {
            this.json = json;
        }

        public JSONObject getJson() {
            return json;
        }
    }

    /**
     * A batch upload {scans, context}. WebhookConfig turns each element of "scans" into a
     * JsonRequestPayload, and TemplateFactory writes the rendered scans back into json.
     */
    class WriteParams {
        public final JSONObject json;

        public WriteParams(JSONObject json) {
            this.json = json;
        }
    }
}
