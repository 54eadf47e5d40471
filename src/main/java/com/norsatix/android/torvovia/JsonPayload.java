/*
 * Adapts a JSONObject to the ScanTransform interface by holding it and passing each call to static
 * helpers in RegexRules, WebhookJson or ResponseJsonUtil, handing over either this wrapper or the
 * held object.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import org.json.JSONObject;

/**
 * Wraps a webhook JSON object as a {@link ScanTransform}.
 */
public final class JsonPayload implements ScanTransform {

    /**
     * Stored as the reference passed in; toJson does not return it as is but sends it through
     * ResponseJsonUtil.unwrapJsonBody first.
     */
    public final JSONObject json;

    public JsonPayload(JSONObject payload) {
        this.json = payload;
    }

    @Override
    public final JSONObject toJson() {
        return ResponseJsonUtil.unwrapJsonBody(json);
    }

    @Override
    public String getLabel() {
        return RegexRules.readRegex(this);
    }

    @Override
    public String getFormat() {
        return RegexRules.readReplacement(this);
    }

    @Override
    public String getSource() {
        return RegexRules.readSource(this);
    }

    @Override
    public String apply() {
        return RegexRules.applyRegexToSource(this);
    }

    @Override
    public String getName() {
        return WebhookJson.toJsonString(this);
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public String transform(String value) {
        return RegexRules.applyRule(this, value);
    }
}
