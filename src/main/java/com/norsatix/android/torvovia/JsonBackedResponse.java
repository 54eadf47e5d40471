/*
 * Wraps a JSONObject as a Message2. Each accessor passes this instance or its json field to a
 * static helper in WebhookJson, HttpResponses or ResponseJsonUtil and returns that helper's
 * result.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import org.json.JSONObject;

public final class JsonBackedResponse implements Message2 {
    public final JSONObject json;

    public JsonBackedResponse(JSONObject json) {
        this.json = json;
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public final JSONObject toJson() {
        // The stored object is passed through ResponseJsonUtil.unwrapJson rather than returned as
        // is.
        return ResponseJsonUtil.unwrapJson(json);
    }

    @Override
    public String getTitle() {
        return HttpResponses.getBodyFilePath(this);
    }

    @Override
    public int getStatusCode() {
        return HttpResponses.getStatusCode(this);
    }

    @Override
    public String getBody() {
        return HttpResponses.getBody(this);
    }

    @Override
    public String getName() {
        return WebhookJson.toJsonString(this);
    }
}
