package com.honeywell.plugins;

/**
 * Told by PluginManager when plugins are added or removed and when a plugin reports a result.
 */
public interface PluginMonitorEventListener {
    void onPluginAdded(SwiftPlugin plugin);

    void onPluginRemoved(SwiftPlugin plugin);

    void onPluginResultFound();
}
