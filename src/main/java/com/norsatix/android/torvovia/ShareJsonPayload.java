package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import java.util.Map;

import org.json.JSONObject;

/**
 * Wraps sync-down JSON as a JsonConfigProvider. toJson returns the same object that was passed in.
 */
public final class ShareJsonPayload implements JsonConfigProvider {
	public final JSONObject json;

	public ShareJsonPayload(JSONObject json) {
		this.json = json;
	}

	@Override public Mustache getSchema() {
		return WebhookJson.parseWebhook(this);
	}

	@Override public final JSONObject toJson() {
		return WebhookConfig.identityJsonG(this.json);
	}

	@Override public Map getValues() {
		return RequestMapUtils.toRequestMap(this);
	}

	@Override public String getName() {
		return WebhookJson.toJsonString(this);
	}
}
