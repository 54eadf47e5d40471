/*
 * Describes a service by its Mustache schema, its name and its JSON form.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import org.json.JSONObject;

public interface ServiceDescriptor {
    Mustache getSchema();

    String getName();

    JSONObject toJson();
}
