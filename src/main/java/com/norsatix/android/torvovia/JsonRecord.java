package com.norsatix.android.torvovia;

import org.json.JSONObject;

/**
 * A data record of JSON typed content.
 */
public final class JsonRecord implements JsonObjectSource {

	public final JSONObject json;

	public JsonRecord(JSONObject json) {
		// Stored as given; null is not rejected here.
		this.json = json;
	}

	@Override
	public SchemaApi.JsonSchema toDataSource() {
		return RecordSupport.parseWebhook(this);
	}

	@Override
	public final JSONObject getJson() {
		// Returns the helper's result rather than the stored field itself.
		return JsonHelper.asBodyJson(json);
	}
	
	@Override
	public ScanTransform getField(String name) {
		return JsonObjectSources.getChildObject(this, name);
	}
	
	@Override
	public String getValue(String name) {
		return JsonObjectSources.getStringValue(this, name);
	}

	@Override
	public String getDisplayText() {
		return RecordSupport.toJsonString(this);
	}

	@Override
	public String[] getFieldNames() {
		return JsonObjectSources.keysOf(this);
	}
}
