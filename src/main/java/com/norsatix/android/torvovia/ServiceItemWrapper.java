package com.norsatix.android.torvovia;

import org.json.JSONObject;

public final class ServiceItemWrapper implements Message2 {
    public final JSONObject json;

    public ServiceItemWrapper(JSONObject json) {
        this.json = json;
    }

    @Override
    public Templates.JsonSchema getSchema() {
        return ServiceDescriptors.getSchema(this);
    }

    @Override
    public final JSONObject toJson() {
        return JsonConverters.toMessageJson(json);
    }

    @Override
    public String getTitle() {
        return Messages.getTitle(this);
    }

    @Override
    public int getStatusCode() {
        return Messages.getStatusCode(this);
    }

    @Override
    public String getBody() {
        return Messages.getBody(this);
    }

    @Override
    public String getName() {
        return ServiceDescriptors.getName(this);
    }
}
