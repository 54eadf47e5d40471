/*
 * Wraps a JSONObject as a NetworkRequest. Each request part (URL, method, headers, query and form
 * parameters, body, redirect flag, timeout) is read by a WebhookRequests helper given this
 * wrapper. The template and name come from WebhookJson, and toJson goes through
 * TemplateFactory.asContextJson.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import java.util.Map;

import org.json.JSONObject;

public final class JsonRequest implements NetworkRequest {
    public final JSONObject json;

    public JsonRequest(JSONObject jsonObject) {
        json = jsonObject;
    }

    @Override
    public Boolean isRetryable() {
        // The Boolean returned here is the follow-redirects value from
        // WebhookRequests.getFollowRedirects.
        return WebhookRequests.getFollowRedirects(this);
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public final JSONObject toJson() {
        return TemplateFactory.asContextJson(this.json);
    }

    @Override
    public Map getParams() {
        return WebhookRequests.getFormData(this);
    }

    @Override
    public Integer getStatusCode() {
        // The Integer returned here is the request timeout from WebhookRequests.getRequestTimeout.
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
    public Map getQueryParams() {
        return WebhookRequests.getQueryParams(this);
    }
}
