package com.norsatix.android.torvovia;

import java.util.Map;

/**
 * A request template that also takes the data to send: store merges it into one JSON section
 * ("formData" or "queryParams"), submit into the sections that the include flags select.
 */
public interface ResultSink extends NetworkRequest {

    public void store(Map outputParams, String section);

    public void submit(Map outputParams);

    public Boolean includeDataInQuery();

    public Boolean includeDataInForm();
}
