package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import org.json.JSONObject;

/**
 * Scan result backed by a JSON object. Every accessor delegates to WebhookJson or HttpResponses
 * and passes this object.
 */
public final class JsonScanResult implements Message2 {

    public final JSONObject json;

    public JsonScanResult(JSONObject json) {
        this.json = json;
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public final JSONObject toJson() {
        return HttpResponses.wrapJson(this.json);
    }

    @Override
    public final String getTitle() {
        // The title is whatever body file path HttpResponses reports for this result.
        return HttpResponses.getBodyFilePath(this);
    }

    @Override
    public final int getStatusCode() {
        return HttpResponses.getStatusCode(this);
    }

    @Override
    public final String getBody() {
        return HttpResponses.getBody(this);
    }

    @Override
    public final String getName() {
        // The name is the JSON string WebhookJson produces for this result.
        return WebhookJson.toJsonString(this);
    }
}
