package com.norsatix.android.torvovia;

import java.util.Map;

import org.json.JSONObject;

public final class JsonObjectWrapper implements TemplateHolder {
    public final JSONObject json;

    public JsonObjectWrapper(JSONObject json) {
        this.json = json;
    }

    @Override
    public Templates.JsonSchema getSchema() {
        return ServiceDescriptors.getSchema(this);
    }

    @Override
    public final JSONObject toJson() {
        return JsonConverters.toTemplateJson(json);
    }

    @Override
    public boolean isReusable() {
        return TemplateHolders.isReusable(this);
    }

    @Override
    public NetworkRequest renderRequest(Object context) {
        return TemplateHolders.renderRequest(this, context);
    }

    @Override
    public Message2 renderResponse(Message2 response) {
        return TemplateHolders.renderResponse(this, response);
    }

    @Override
    public NodeContainer getResponseTemplate() {
        return TemplateHolders.getResponseTemplate(this);
    }

    @Override
    public Map renderScan(RequestParams context, Templates.JsonSchema schema) {
        return TemplateHolders.renderScan(this, context, schema);
    }

    @Override
    public String getName() {
        return ServiceDescriptors.getName(this);
    }

    @Override
    public boolean isContentTypeRequired(JSONObject json) {
        return TemplateHolders.isContentTypeRequired(this, json);
    }

    @Override
    public ResultSink getRequestTemplate() {
        return TemplateHolders.getRequestTemplate(this);
    }

    @Override
    public boolean isScriptingDefault() {
        return TemplateHolders.isScriptingDefault(this);
    }

    @Override
    public JsonObjectSource getScanTemplate() {
        return TemplateHolders.getScanTemplate(this);
    }
}
