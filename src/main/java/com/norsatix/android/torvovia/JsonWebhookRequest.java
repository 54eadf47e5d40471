/*
 * Wraps a webhook's JSON description as a NetworkRequest and delegates each method to
 * WebhookRequests or WebhookJson. The JSON object is kept by reference and toJson hands back that
 * same object. Changes made to it elsewhere, such as WebhookRequests.withRedirectUrl writing a new
 * requestUrl, therefore show up in this request too.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import java.util.Map;

import org.json.JSONObject;

public final class JsonWebhookRequest implements NetworkRequest {

    public final JSONObject json;

    public JsonWebhookRequest(JSONObject json) {
        this.json = json;
    }

    @Override
    public Boolean isRetryable() {
        // Answered by the followRedirects field (default true), which decides whether a 301, 302,
        // 303 or 307 response is re-sent to its location.
        return WebhookRequests.getFollowRedirects(this);
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public final JSONObject toJson() {
        return WebhookRequests.getJsonObject(this.json);
    }

    @Override
    public Map getParams() {
        return WebhookRequests.getFormData(this);
    }

    @Override
    public Integer getStatusCode() {
        // Returns the request timeout in seconds (default 0), which buildRequest passes through
        // toMillis.
        return WebhookRequests.getRequestTimeout(this);
    }

    @Override
    public String getMethod() {
        return WebhookRequests.getRequestMethod(this);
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
    public String getUrl() {
        return WebhookRequests.getRequestUrl(this);
    }

    @Override
    public String getBody() {
        return WebhookRequests.getRequestBody(this);
    }

    @Override
    public Map getQueryParams() {
        return WebhookRequests.getQueryParams(this);
    }
}
