/*
 * Static helpers over a JsonObjectSource. getChildObject wraps a nested object in JsonNodeWrapper,
 * and getStringValue lets a matching ScanTransform entry compute the value in place of the raw
 * string.
 */
package com.norsatix.android.torvovia;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class JsonHelper
{
  public static ScanTransform getChildObject(JsonObjectSource json, String key)
  {
    JSONObject obj = json.toJson().optJSONObject(key);
    return (obj == null) ? null : new JsonNodeWrapper(obj);
  }

  public static String getStringValue(JsonObjectSource json, String key)
  {
    // An absent key gives null. A present key with no entry from findEntry falls back to the raw
    // optString value.
    if (json.toJson().has(key))
    {
      ScanTransform rule = json.findEntry(key);
      return (rule == null) ? json.toJson().optString(key) : rule.apply();
    }
    else
      return null;
  }

  public static String[] keysOf(JsonObjectSource jsonObjectSource)
  {
    ArrayList<String> list = new ArrayList<>();
    Iterator<String> keys = jsonObjectSource.toJson().keys();
    while (keys.hasNext())
      list.add(keys.next());
    return list.toArray(new String[list.size()]);
  }

  public static JSONObject unwrap(JSONObject websource)
  {
    return websource;
  }
}
