/*
 * Wraps one JSONObject as a NodeContainer and hands each interface method to a static helper: the
 * schema and the name come from WebhookJson given this record, the JSON form comes from
 * TemplateFactory given the wrapped object, and the children come from JsonNodes.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import org.json.JSONObject;

public final class JsonRecord2 implements NodeContainer {

    public final JSONObject json;

    public JsonRecord2(JSONObject json) {
        this.json = json;
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public final JSONObject toJson() {
        return TemplateFactory.asResponseJson(this.json);
    }

    @Override
    public String getName() {
        return WebhookJson.toJsonString(this);
    }

    @Override
    public SettingsSource[] getChildren() {
        return JsonNodes.childrenOf(this);
    }
}
