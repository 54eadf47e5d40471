/*
 * Adapts a JSONObject to the NetworkRequest interface. Each accessor except toJson passes this
 * wrapper to a static helper in WebhookRequests or WebhookJson and returns that helper's answer,
 * while toJson hands the wrapped object itself to WebhookConfig.normalizeJson.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import java.util.Map;

import org.json.JSONObject;

/**
 * A NetworkRequest backed by a JSON object.
 */
public final class JsonResponseWrapper implements NetworkRequest {
    /**
     * Stored by reference, not copied, so changes the caller makes to the payload after
     * construction are seen by anything that reads this field.
     */
    public final JSONObject wrappedJson;

    public JsonResponseWrapper(JSONObject payload) {
        wrappedJson = payload;
    }

    @Override
    public Boolean isRetryable() {
        return WebhookRequests.getFollowRedirects(this);
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public final JSONObject toJson() {
        // The only accessor that hands over the wrapped object rather than this wrapper.
        return WebhookConfig.normalizeJson(wrappedJson);
    }

    @Override
    public Map getQueryParams() {
        return WebhookRequests.getQueryParams(this);
    }

    @Override
    public Integer getStatusCode() {
        return WebhookRequests.getRequestTimeout(this);
    }

    @Override
    public String getUrl() {
        return WebhookRequests.getRequestUrl(this);
    }

    @Override
    public Map getRequestHeaders() {
        return WebhookRequests.getRequestHeaders(this);
    }

    @Override
    public String getName() {
        return WebhookJson.toJsonString(this);
    }

    @Override
    public String getMethod() {
        return WebhookRequests.getRequestMethod(this);
    }

    @Override
    public String getBody() {
        return WebhookRequests.getRequestBody(this);
    }

    @Override
    public Map getParams() {
        return WebhookRequests.getFormData(this);
    }
}
