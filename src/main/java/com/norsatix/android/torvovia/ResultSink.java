package com.norsatix.android.torvovia;

import java.util.Map;

/**
 * A network request that also stores and submits output parameters. store takes size specs as
 * well.
 */
public interface ResultSink extends NetworkRequest {

    public void store(Map outputParams, String sizeSpecs);

    public void submit(Map outputParams);

    public Boolean isComplete();

    public Boolean getFlag();
}
