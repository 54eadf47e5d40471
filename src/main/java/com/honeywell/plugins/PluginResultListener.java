package com.honeywell.plugins;

/**
 * Marker for the listeners a SwiftPlugin hands its results to. Each plugin casts its listeners to
 * the result interface it reports through (DecodeResultListener, PanoramicDecodeResultListener).
 */
public interface PluginResultListener {
}
