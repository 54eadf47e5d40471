package com.norsatix.android.torvovia;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class JsonNodes {

    /**
     * Each object value of the response template is one rule, tried in the template's key order.
     * Values that are not objects are skipped.
     */
    public static SettingsSource[] childrenOf(NodeContainer container) {
        ArrayList<SettingsSource> children = new ArrayList<>();
        JSONObject json = container.toJson();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            JSONObject child = json.optJSONObject(keys.next());
            if (child != null) {
                children.add(new JsonNode(child));
            }
        }
        return children.toArray(new SettingsSource[children.size()]);
    }

    public static JSONObject copyOf(JSONObject json) {
        return JsonUtils.copy(json);
    }
}
