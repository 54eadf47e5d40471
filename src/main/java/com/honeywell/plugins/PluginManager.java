package com.honeywell.plugins;

import android.os.Handler;
import android.os.Looper;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for managing the lifecycle of
 * {@link SwiftPlugin} objects.
 *
 */
public class PluginManager
{
	/** The loaded active plugins */
	private static List<SwiftPlugin> loadedPlugins = Collections.synchronizedList(new ArrayList<>());

	/** The plugin monitor event listeners */
	private static List<PluginMonitorEventListener> monitorEventListeners = Collections
			.synchronizedList(new ArrayList<>());

    /** If the plugins are running */
    private static boolean isRunning = false;

    /**
     * Adds a plugin to the list of currently active plugins.
     *
     * @param plugin
     *            The plugin to add to the list of active plugins
     */
    public static void addPlugin(SwiftPlugin plugin)
    {
        try
		{
			// Duplicates are ignored, so listeners hear about a plugin only once.
			if (!loadedPlugins.contains(plugin))
			{
				// A plugin added while the manager is running is started at once, so it matches
				// the plugins started earlier.
				loadedPlugins.add(plugin); // add the plugin to the loaded
											// plugins list

				// if the plugin manager is "running", start the currently added
				// plugin
				if (isRunning)
					plugin.onStart();

				// Iterating a synchronized list requires holding its lock. The same applies to
				// every loop over either list here.
				synchronized (monitorEventListeners)
				{
					for (PluginMonitorEventListener listener : monitorEventListeners)
					{
						listener.onPluginAdded(plugin);
					}
				}
			}
		} catch (Exception e)
		{
			HSMLog.e(e);
		}
    }

    /**
     * Adds a plugin event listener to the {@link PluginManager} to watch for
     * when new {@link SwiftPlugin} objects are loaded and when plugins request
     * termination
     *
     * @param listener
     *            The listener to add
     */
    public static void addPluginMonitorEventListener(PluginMonitorEventListener listener)
    {
        try
		{
			// Nothing prevents adding a listener twice; it is then kept twice and gets each event
			// twice.
			monitorEventListeners.add(listener);

			synchronized (loadedPlugins)
			{
				for (SwiftPlugin plugin : loadedPlugins)
				{
					// Notify the listener about the plugins that are
					// already loaded when the listener was added.

					// Example:
					// Scenario - Plugin A and B have been loaded into
					// the PluginManager and PluginMonitorEventListener C is
					// added. In order for C to receive this info, it must be
					// notified that Plugin A and B exist. This prevents the
					// problem of sync losses - in this case, C would not know
					// about A and B unless it is notified about them,
					// since the PluginManager was unable to notify C about
					// A and B, as C wasn't around at the time.

					listener.onPluginAdded(plugin);
				}
			}
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
    }

    /**
     * Tells the {@link SwiftPlugin} objects that a {@link HSMDecodeResult} was
     * successfully obtained. Calls {@link SwiftPlugin#onDecode(HSMDecodeResult[])}
     * with the decode results on the main thread.
     *
     * @param decodeResults
     *            The decode result(s)
     */
    public static void onDecode(final HSMDecodeResult[] decodeResults)
    {
		try
		{
			synchronized (loadedPlugins)
			{
				for (final SwiftPlugin plugin : loadedPlugins)
				{
					// isRunning is checked when posting, not when the callback runs, so a plugin
					// can still get onDecode just after stopPlugins. Each plugin gets its own
					// message, and all of them share the same results array.
					if (isRunning)
						new Handler(Looper.getMainLooper()).post(() -> plugin.onDecode(decodeResults));
				}
			} 
		} catch (Exception e1)
		{
			HSMLog.e(e1);
		}
    }

    /**
     * Tells the {@link SwiftPlugin} objects that an attempt to decode a set of
     * images failed. Calls {@link SwiftPlugin#onDecodeFailed()}
     */
    public static void onDecodeFailed()
    {
		try
		{
			synchronized (loadedPlugins)
			{
				// Unlike onDecode, these calls run synchronously on the caller's thread while the
				// lock is held.
				for (final SwiftPlugin plugin : loadedPlugins)
				{
					// Only notify the plugins while running
					if (isRunning)
						plugin.onDecodeFailed();
				}
			}
		} catch (Exception e)
		{
			HSMLog.e(e);
		}
    }

    /**
     * Tells the {@link SwiftPlugin} objects that a camera frame is available.
     * Calls {@link SwiftPlugin#onImage(byte[], int, int)} with the image
     * buffer, width and height.
     *
     * @param imgBuffer
     *            The frame buffer
     * @param width
     *            The frame width
     * @param height
     *            The frame height
     */
    public static void onImage(byte[] imgBuffer, int width, int height)
    {
		try
		{
			synchronized (loadedPlugins)
			{
				// Runs on the caller's thread with the lock held, so a slow plugin delays every
				// later plugin and the caller. All plugins receive the same buffer.
				for (SwiftPlugin plugin : loadedPlugins)
				{
					// Only notify the plugins while running
					if (isRunning)
						plugin.onImage(imgBuffer, width, height);
				}
			}
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
    }

	/**
	 * Called when the {@link SwiftPlugin} signals that it has a result
	 */
	public static void onPluginResultFound()
	{
		try
		{
			synchronized (monitorEventListeners)
			{
				for (PluginMonitorEventListener listener : monitorEventListeners)
					listener.onPluginResultFound();
			}
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
	}

    /**
     * Removes all loaded plugins.
     */
    public static void removeAllPlugins()
    {
		try
		{
			// The lock is reentrant, so removePlugin can take it again from inside this loop.
			synchronized (loadedPlugins)
			{
				// iterate over a copy, since removePlugin modifies the list
				for (SwiftPlugin plugin : new ArrayList<>(loadedPlugins))
					removePlugin(plugin);
			}
		} catch (Exception e)
		{
			HSMLog.e(e);
		}
    }

    /**
     * Removes an active {@link SwiftPlugin} from the {@link PluginManager}. The
     * plugin will be stopped before removal.
     *
     * @param plugin
     *            The plugin to remove
     */
    public static void removePlugin(SwiftPlugin plugin)
    {
		try
		{
			// The plugin is stopped first and listeners are told afterwards. This happens even if
			// the plugin was never added or the manager is not running.
			plugin.onStop();
			loadedPlugins.remove(plugin);

			synchronized (monitorEventListeners)
			{
				for (PluginMonitorEventListener listener : monitorEventListeners)
					listener.onPluginRemoved(plugin);
			}
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
    }

    /**
     * Removes a listener that was monitoring the actions of the
     * {@link PluginManager}.
     *
     * @param listener
     *            The listener to remove
     */
    public static void removePluginMonitorEventListener(PluginMonitorEventListener listener)
    {
		try
		{
			// If the listener was added more than once, only its first occurrence is removed.
			monitorEventListeners.remove(listener);

			synchronized (loadedPlugins)
			{
				for (SwiftPlugin plugin : loadedPlugins)
				{
					// Notify the removed listener that the currently loaded
					// plugins are removed, so it does not keep stale entries

					listener.onPluginRemoved(plugin);
				}
			}
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
    }

    /**
     * Tells the {@link SwiftPlugin} objects that the hosting Activity
     * has started using this plugin.
     *
     * <p>
     * All {@link SwiftPlugin} objects should use {@link SwiftPlugin#onStart()}
     * to initialize their object by getting/sending data to the decoder/camera.
     * </p>
     */
    public static void startPlugins()
    {
		try
		{
			// Nothing guards against a second call, which calls onStart again on every plugin.
			isRunning = true;

			// notify the plugin that the plugin is now started
			synchronized (loadedPlugins)
			{
				for (SwiftPlugin plugin : loadedPlugins)
				{
					plugin.onStart();
				}
			}
		} catch (Exception e)
		{
			HSMLog.e(e);
		}
    }

    /**
     * Tells the {@link SwiftPlugin} objects that the hosting Activity
     * has stopped using this plugin.
     *
     * <p>
     * All {@link SwiftPlugin} objects should use {@link SwiftPlugin#onStop()}
     * to clean, restore or delete any relevant changes done to the
     * camera/decoder system.
     * </p>
     */
    public static void stopPlugins()
    {
        try
		{
			// Cleared first, so plugins added after this point are not started.
			isRunning = false;

			// notify the plugin that it's stopped
			synchronized (loadedPlugins)
			{
				for (SwiftPlugin plugin : loadedPlugins)
				{
					plugin.onStop();
				}
			}
		} catch (Exception e)
		{
			HSMLog.e(e);
		}
    }
}
