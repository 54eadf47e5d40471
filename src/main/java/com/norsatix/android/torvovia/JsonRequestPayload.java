/*
 * Wraps a JSONObject as RequestParams. Name and schema come from WebhookJson and values from
 * ParamMaps, each given this wrapper, while toJson passes the stored object through
 * WebhookConfig.toRequestJson.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import java.util.Map;

import org.json.JSONObject;

public final class JsonRequestPayload implements RequestParams {
    public final JSONObject json;

    public JsonRequestPayload(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getName() {
        return WebhookJson.toJsonString(this);
    }

    @Override
    public Map getValues() {
        return ParamMaps.buildParamMap(this);
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public final JSONObject toJson() {
        return WebhookConfig.toRequestJson(json);
    }
}
