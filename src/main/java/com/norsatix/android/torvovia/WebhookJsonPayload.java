/*
 * Wraps a JSON object as a JsonConfigProvider: schema, value map and name are produced by helpers
 * that receive this wrapper, and toJson returns the object unchanged through an identity helper.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import java.util.Map;

import org.json.JSONObject;

public final class WebhookJsonPayload implements JsonConfigProvider {
	public final JSONObject json;

	public WebhookJsonPayload(JSONObject json) {
		this.json = json;
	}

	@Override public Mustache getSchema() {
		return WebhookJson.parseWebhook(this);
	}

	@Override public final JSONObject toJson() {
		return WebhookConfig.identityJsonE(this.json);
	}

	@Override public Map getValues() {
		return RequestMapUtils.toRequestMap(this);
	}

	@Override public String getName() {
		return WebhookJson.toJsonString(this);
	}
}
