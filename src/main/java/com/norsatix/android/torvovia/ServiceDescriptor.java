package com.norsatix.android.torvovia;

import org.json.JSONObject;

public interface ServiceDescriptor {
    Templates.JsonSchema getSchema();

    String getName();

    JSONObject toJson();
}
