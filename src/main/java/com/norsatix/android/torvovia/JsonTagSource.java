/*
 * Wraps a JSONObject and meets the ScanTransform contract by passing itself, or for toJson the
 * held object, to static helpers in ResponseJsonUtil, WebhookJson and RegexRules. It keeps no
 * other state, so every result comes from the json field and those helpers.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import org.json.JSONObject;

public final class JsonTagSource implements ScanTransform {

    /**
     * The constructor stores the given reference without copying it, so later changes to that
     * object show up in every call.
     */
    public final JSONObject json;

    public JsonTagSource(JSONObject json) {
        this.json = json;
    }

    @Override
    public final JSONObject toJson() {
        return ResponseJsonUtil.unwrapJsonStatus(this.json);
    }

    @Override
    public Mustache getSchema() {
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public String getName() {
        return WebhookJson.toJsonString(this);
    }

    @Override
    public String getLabel() {
        return RegexRules.readRegex(this);
    }

    @Override
    public String apply() {
        return RegexRules.applyRegexToSource(this);
    }

    @Override
    public String getSource() {
        return RegexRules.readSource(this);
    }

    @Override
    public String getFormat() {
        return RegexRules.readReplacement(this);
    }

    @Override
    public String transform(String str) {
        return RegexRules.applyRule(this, str);
    }
}
