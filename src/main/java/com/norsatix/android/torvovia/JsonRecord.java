/*
 * Wraps a JSONObject as a JsonObjectSource, passing this record to WebhookJson, TemplateFactory or
 * JsonHelper for every interface call, so those helpers hold the actual logic.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import org.json.JSONObject;

/**
 * A data record of JSON typed content.
 */
public final class JsonRecord implements JsonObjectSource {

	/**
	 * toJson returns what TemplateFactory.asBodyJson builds from this field, not the field itself.
	 */
	public final JSONObject json;

	public JsonRecord(JSONObject json) {
		this.json = json;
	}

	@Override
	public Mustache getSchema() {
		return WebhookJson.parseWebhook(this);
	}

	@Override
	public final JSONObject toJson() {
		return TemplateFactory.asBodyJson(json);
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
		return WebhookJson.toJsonString(this);
	}

	@Override
	public String[] getKeys() {
		return JsonHelper.keysOf(this);
	}
}
