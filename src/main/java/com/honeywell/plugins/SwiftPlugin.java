package com.honeywell.plugins;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.FrameLayout;

import com.honeywell.barcode.HSMDecodeResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link SwiftPlugin} is an extension based point in the SwiftDecoder system.
 *
 * <p>
 * A {@link SwiftPlugin} allows a developer to specify custom actions for the
 * camera frames and control the final sequence of the application.
 * </p>
 *
 * @see PluginManager
 * @see PluginResultListener
 */
public abstract class SwiftPlugin extends FrameLayout
{
	/**
	 * The AsyncTask implementation that is executed to signal a found result
	 * after a delay.
	 *
	 */
	public class AsyncFinish extends AsyncTask<Integer, Void, Void>
	{
		/**
		 * Private, so only signalResultFound creates these. As an inner class, it finishes the
		 * plugin that created it.
		 */
		private AsyncFinish()
		{
		}

		/**
		 * Waits for the given delay, then signals the found result
		 */
		@Override
		public Void doInBackground(Integer... delay)
		{
			try
			{
				// Runs on a background thread, so finish() and the listeners' onPluginResultFound
				// run off the main thread. An interrupt skips finish entirely.
				Thread.sleep(delay[0].intValue());

				// Notify the plugin monitor listeners
				finish();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}
    
    /**
     * The plugin result listeners that contribute to the plugin system. The
     * result listeners are notified of the results and the events occurred on
     * the {@link SwiftPlugin}.
     */
    private List<PluginResultListener> resultListeners;

    /**
     * Instantiates a new {@link SwiftPlugin}.
     *
     * @param context
     *            The Activity that this new {@link SwiftPlugin} will be running
     *            from
     */
    public SwiftPlugin(Context context)
    {
        super(context);

        resultListeners = new ArrayList<>();
        // FrameLayout skips onDraw by default; without this line, subclasses' drawing never
        // happens.
        setWillNotDraw(false);
    }

    /**
     * Adds a {@link PluginResultListener} to the {@link SwiftPlugin}.
     *
     * @param listener
     *            The listener to add
     */
    public final void addResultListener(PluginResultListener listener)
    {
        // If the listener isn't loaded already, add it to the result listeners list
        if (!resultListeners.contains(listener))
        {
            // Duplicates are ignored; equality follows the listener's equals.
            resultListeners.add(listener); 
        }
    }

	/**
	 * Calls the {@link SwiftPlugin#onDestroy()} method, destroying the
	 * {@link SwiftPlugin}.
	 */
	public final void dispose()
	{
		// Subclasses that override onDestroy must call super, or the listeners are not cleared.
		onDestroy();
	}

    /**
     * Tells the {@link PluginManager} that this {@link SwiftPlugin} has
     * found a result.
     */
    public final void finish()
    {
        PluginManager.onPluginResultFound();
    }

	/**
	 * Gets all active {@link PluginResultListener} objects
	 */
	public final List<PluginResultListener> getResultListeners()
	{
		// Returns the live list, not a copy, so changes made through it affect this plugin.
		return resultListeners;
	}

	/**
	 * Tells the {@link SwiftPlugin} objects that a {@link HSMDecodeResult} was
	 * successfully obtained.
	 *
	 * @param decodeResults
	 *            The decode result(s)
	 */
	public void onDecode(HSMDecodeResult[] decodeResults)
	{

	}

	/**
	 * Tells the {@link SwiftPlugin} objects that an attempt to decode a set of
	 * images failed.
	 */
	public void onDecodeFailed()
	{

	}

	/**
	 * Clears the result listeners of this {@link SwiftPlugin}.
	 */
	public void onDestroy()
	{
		// Clear the resultListeners list
		resultListeners.clear();
	}

	/**
	 * Tells the {@link SwiftPlugin} objects that a camera frame is available.
	 *
	 * @param imgBuffer
	 *            The frame buffer
	 * @param width
	 *            The frame width
	 * @param height
	 *            The frame height
	 */
	public void onImage(byte[] imgBuffer, int width, int height)
	{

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
	public void onStart()
	{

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
	public void onStop()
	{

	}

	/**
	 * Removes a {@link PluginResultListener} from the list of result listeners.
	 *
	 * @param listener
	 *            The plugin result listener to remove
	 */
	public final void removeResultListener(PluginResultListener listener)
	{
		resultListeners.remove(listener);
	}

	/**
	 * Signals that the result has been found, after the given delay,
	 * in the same way as the {@link SwiftPlugin#finish()} method.
	 *
	 * @param delay
	 *            The delay in milliseconds before the signal
	 */
	public final void signalResultFound(int delay)
	{
		// Create an AsyncFinish instance and execute it to run asynchronously
		AsyncFinish asyncFinish = new AsyncFinish();
		// execute() uses AsyncTask's shared serial executor, so a long delay here holds back other
		// tasks queued the same way. A delay of 500 signals about half a second later.
		asyncFinish.execute(delay);
	}
}
