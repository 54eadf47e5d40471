/*
 * Adapts a JSONObject to the ScanTransform interface. Each method passes this wrapper to a static
 * helper in RegexRules or WebhookJson, and those helpers reach the data through toJson.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import org.json.JSONObject;

public final class JsonNodeWrapper implements ScanTransform
{
  /**
   * toJson returns this same object through JsonHelper.unwrap, which returns its argument
   * unchanged, so callers that modify it modify this wrapper's data.
   */
  public final JSONObject json;

  public JsonNodeWrapper(JSONObject json)
  {
    this.json = json;
  }

  @Override
  public String apply()
  {
    return RegexRules.applyRegexToSource(this);
  }

  @Override
  public String getFormat()
  {
    return RegexRules.readReplacement(this);
  }

  @Override
  public String getLabel()
  {
    return RegexRules.readRegex(this);
  }

  @Override
  public String getName()
  {
    return WebhookJson.toJsonString(this);
  }

  @Override
  public final JSONObject toJson()
  {
    return JsonHelper.unwrap(json);
  }

  @Override
  public Mustache getSchema()
  {
    return WebhookJson.parseWebhook(this);
  }

  @Override
  public String getSource()
  {
    return RegexRules.readSource(this);
  }

  @Override
  public String transform(String token)
  {
    return RegexRules.applyRule(this, token);
  }
}
