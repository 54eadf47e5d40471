/*
 * Adapts a JSON object to SettingsSource by passing itself to helper classes. ResponseJsonUtil
 * builds the source and target matchers and converts messages, WebhookJson supplies the schema and
 * the name, and toJson returns the result of JsonNodes.copyOf on the wrapped object.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSON object as a {@link SettingsSource}.
 */
public final class JsonNode implements SettingsSource {

    public final JSONObject json;

    public JsonNode(JSONObject json) {
        this.json = json;
    }

    @Override
    public ScanTransform getSourceSettings() {
        return ResponseJsonUtil.statusMatcher(this);
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public final JSONObject toJson() {
        return JsonNodes.copyOf(json);
    }

    @Override
    public ScanTransform getTargetSettings() {
        return ResponseJsonUtil.bodyMatcher(this);
    }

    @Override
    public String getName() {
        return WebhookJson.toJsonString(this);
    }

    @Override
    public Message2 convertSettings(Message2 source) throws JSONException {
        return ResponseJsonUtil.buildResponse(this, source);
    }
}
