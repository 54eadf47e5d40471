/*
 * Adapts a RequestParams.ReadParams to RequestParams. Name and schema come from WebhookJson and
 * values from ParamMaps, each given this wrapper. toJson returns the wrapped payload's getJson
 * result directly, with no WebhookConfig step.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import java.util.Map;

import org.json.JSONObject;

public final class RequestPayloadWrapper implements RequestParams {
    public final RequestParams.ReadParams payload;

    public RequestPayloadWrapper(RequestParams.ReadParams payload) {
        this.payload = payload;
    }

    @Override
    public String getName() {
        return WebhookJson.toJsonString(this);
    }

    @Override
    public Map getValues() {
        return ParamMaps.buildParamMap(this);
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public final JSONObject toJson() {
        return payload.getJson();
    }
}
