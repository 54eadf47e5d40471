/*
 * Wraps a JSONObject as a JsonConfigProvider. Name and schema come from WebhookJson and values
 * from RequestMapUtils, each given this wrapper, while toJson passes the stored object through
 * WebhookConfig.toErrorJson.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import java.util.Map;

import org.json.JSONObject;

public final class JsonErrorPayload implements JsonConfigProvider {
    public final JSONObject json;

    public JsonErrorPayload(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getName() {
        return WebhookJson.toJsonString(this);
    }

    @Override
    public Map getValues() {
        return RequestMapUtils.toRequestMap(this);
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public final JSONObject toJson() {
        return WebhookConfig.toErrorJson(json);
    }
}
