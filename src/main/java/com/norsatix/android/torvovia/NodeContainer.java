/*
 * Service descriptor that also exposes its child settings sources.
 */
package com.norsatix.android.torvovia;

public interface NodeContainer extends ServiceDescriptor {

    SettingsSource[] getChildren();

}
