/*
 * Adapts a JSONObject to Message2. The JSON form, status code, body and title come from
 * HttpResponses helpers, and the schema and name come from WebhookJson.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import org.json.JSONObject;

public final class ServiceItemWrapper implements Message2 {
    public final JSONObject json;

    public ServiceItemWrapper(JSONObject json) {
        this.json = json;
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public final JSONObject toJson() {
        return HttpResponses.toJsonObject(json);
    }

    @Override
    public String getTitle() {
        // The title is the body file path that HttpResponses reports for this wrapper.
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
