/*
 * Adapts a JSONObject to TemplateHolder by passing this wrapper to static helpers in
 * TemplateFactory, WebhookJson and JsonUtils, so all template parsing, rendering and checks live
 * in those helpers. The wrapped object sits in a public final field and is not modified here.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import java.util.Map;

import org.json.JSONObject;

public final class JsonObjectWrapper implements TemplateHolder {
    public final JSONObject json;

    public JsonObjectWrapper(JSONObject json) {
        this.json = json;
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public final JSONObject toJson() {
        // Returns whatever JsonUtils.copy gives for the wrapped object, not the field itself.
        return JsonUtils.copy(json);
    }

    @Override
    public boolean isReusable() {
        return TemplateFactory.isScriptingAllowed(this);
    }

    @Override
    public NetworkRequest renderRequest(Object context) {
        return TemplateFactory.renderRequestTemplate(this, context);
    }

    @Override
    public Message2 renderResponse(Message2 response) {
        return TemplateFactory.renderResponseTemplate(this, response);
    }

    @Override
    public NodeContainer getResponseTemplate() {
        return TemplateFactory.getRequestResponseTemplate(this);
    }

    @Override
    public Map renderScan(RequestParams context, Mustache schema) {
        return TemplateFactory.renderScanTemplate(this, context, schema);
    }

    @Override
    public String getName() {
        // The name is the JSON string that WebhookJson produces for this wrapper.
        return WebhookJson.toJsonString(this);
    }

    @Override
    public boolean isContentTypeRequired(JSONObject json) {
        // The argument is passed through together with this wrapper.
        return TemplateFactory.hasContentTypeHeader(this, json);
    }

    @Override
    public ResultSink getRequestTemplate() {
        return TemplateFactory.getRequestTemplate(this);
    }

    @Override
    public boolean isScriptingDefault() {
        return TemplateFactory.isDirect(this);
    }

    @Override
    public JsonObjectSource getScanTemplate() {
        return TemplateFactory.getScanTemplate(this);
    }
}
