/*
 * Wraps a JSONObject as a JsonObjectSource and hands each interface method to a static helper that
 * receives this wrapper. toJson returns the stored object after TemplateFactory.asScanJson, not
 * the object itself.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import org.json.JSONObject;

public final class JsonDocument implements JsonObjectSource {
    public final JSONObject json;

    public JsonDocument(JSONObject jsonObject) {
        json = jsonObject;
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public final JSONObject toJson() {
        return TemplateFactory.asScanJson(this.json);
    }

    @Override
    public ScanTransform findEntry(String name) {
        return JsonHelper.getChildObject(this, name);
    }

    @Override
    public String getValue(String name) {
        return JsonHelper.getStringValue(this, name);
    }

    @Override
    public String getName() {
        // The name is whatever WebhookJson.toJsonString makes of this wrapper; no key of json is
        // read here.
        return WebhookJson.toJsonString(this);
    }

    @Override
    public String[] getKeys() {
        return JsonHelper.keysOf(this);
    }
}
