/*
 * Wraps a response JSONObject as a Message2, with status code, body and title read back from it by
 * the static helpers in HttpResponses, and schema and name supplied by WebhookJson.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import org.json.JSONObject;

public final class HttpResponse implements Message2 {
    public final JSONObject json;

    public HttpResponse(JSONObject json) {
        this.json = json;
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
	public final JSONObject toJson() {
		return HttpResponses.toJsonObject(json);
	}

	@Override
	public String getTitle() {
		// The title is the stored bodyFilePath value.
		return HttpResponses.getBodyFilePath(this);
	}

    @Override
    public int getStatusCode() {
        return HttpResponses.getStatusCode(this);
    }

    @Override
	public String getBody() {
		return HttpResponses.getBody(this);
	}

	@Override
    public String getName() {
		return WebhookJson.toJsonString(this);
	}
}
