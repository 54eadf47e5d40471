/*
 * Holds a JSONObject and answers each TemplateHolder call by handing itself to a static helper in
 * TemplateFactory or WebhookJson, so template, schema and rendering logic lives there and reads
 * the public json field. The wrapper adds no other state, and toJson returns whatever
 * JsonUtils.copy makes of the held object.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import java.util.Map;

import org.json.JSONObject;

public final class JsonObjectWrapper2 implements TemplateHolder {
   public final JSONObject json;

   public JsonObjectWrapper2(JSONObject json) {
      this.json = json;
   }

   @Override
   public NodeContainer getResponseTemplate() {
      return TemplateFactory.getRequestResponseTemplate(this);
   }

   @Override
   public boolean isContentTypeRequired(JSONObject object) {
      return TemplateFactory.hasContentTypeHeader(this, object);
   }

   @Override
   public boolean isReusable() {
      // isReusable reports TemplateFactory.isScriptingAllowed and isScriptingDefault reports
      // isDirect, so callers get those helpers' answers under these names.
      return TemplateFactory.isScriptingAllowed(this);
   }

   @Override
   public boolean isScriptingDefault() {
      return TemplateFactory.isDirect(this);
   }

   @Override
   public String getName() {
      // The name is the JSON string that WebhookJson builds from this wrapper.
      return WebhookJson.toJsonString(this);
   }

   @Override
   public ResultSink getRequestTemplate() {
      return TemplateFactory.getRequestTemplate(this);
   }

   @Override
   public Map renderScan(RequestParams params, Mustache schema) {
      return TemplateFactory.renderScanTemplate(this, params, schema);
   }

   @Override
   public NetworkRequest renderRequest(Object value) {
      return TemplateFactory.renderRequestTemplate(this, value);
   }

   @Override
   public Message2 renderResponse(Message2 message) {
      return TemplateFactory.renderResponseTemplate(this, message);
   }

   @Override
   public JsonObjectSource getScanTemplate() {
      return TemplateFactory.getScanTemplate(this);
   }

   @Override
   public Mustache getSchema() {
      return WebhookJson.parseWebhook(this);
   }

   @Override
   public final JSONObject toJson() {
      return JsonUtils.copy(this.json);
   }
}
