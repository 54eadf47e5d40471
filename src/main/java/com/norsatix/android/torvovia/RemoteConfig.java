/*
 * Serves app settings through a singleton. The singleton reads Firebase Remote Config when Play
 * Services is available and a Firebase app exists; otherwise it reads a LocalConfig parsed from
 * the same firebase_defaults XML. The static getString, getFlag and getInt create the instance
 * lazily and choose a source by the static useRemoteConfig flag. Named accessors call these with
 * fixed keys. In remote mode the constructor sets the defaults and starts a fetch, and a real-time
 * update listener starts another fetch whenever keys change.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class RemoteConfig
{
	public static RemoteConfig instance;
	/**
	 * Written by every constructor and read by all getters, so the most recently built instance
	 * decides the mode for everyone.
	 */
	public static boolean useRemoteConfig;

	public FirebaseRemoteConfig remoteConfig;

	public LocalConfig localConfig;

	/**
	 * Checks availability again on each call and builds a new instance when none exists or
	 * availability has changed since the last build. For example, Play Services becoming available
	 * switches the singleton from local to remote.
	 */
	synchronized public static RemoteConfig getInstance()
	{
		Context context = AppContextHolder.getContext();
		boolean canUseRemoteConfig = AppUtils.isPlayServicesAvailable(context) &&
				!FirebaseApp.getApps(context).isEmpty();

		if (instance == null || RemoteConfig.useRemoteConfig != canUseRemoteConfig)
		{
			instance = new RemoteConfig();
		}
		return instance;
	}

	public static void reload()
	{
		// Creates a new instance only under the same conditions as getInstance.
		instance = getInstance();
	}

	public static void triggerFetch(RemoteConfig instance)
	{
		instance.fetchAndActivate();
	}

	public RemoteConfig()
	{
		final Context context = AppContextHolder.getContext();
		// Only one of remoteConfig and localConfig gets set; the other stays null.
		useRemoteConfig = AppUtils.isPlayServicesAvailable(context) &&
						  !FirebaseApp.getApps(context).isEmpty();
		if (useRemoteConfig)
		{
			initRemoteConfig();
		}
		else
		{
			localConfig = new LocalConfig();
		}
	}

	public final void initRemoteConfig()
	{
		remoteConfig = FirebaseRemoteConfig.getInstance();
		// The defaults come from the same XML resource that LocalConfig parses, so both modes
		// share default values.
		remoteConfig.setDefaultsAsync(R.xml.firebase_defaults);
		fetchAndActivate();

		// Each update pushed by the service triggers fetchAndActivate so the changed keys take
		// effect. Listener errors are only logged.
		remoteConfig.addOnConfigUpdateListener(
			new ConfigUpdateListener()
			{
				@Override public void onUpdate(ConfigUpdate configUpdate)
				{
					Log.d("readr", "Config params updated: " + configUpdate.getUpdatedKeys());

					RemoteConfig.triggerFetch(RemoteConfig.this);
				}

				@Override public void onError(FirebaseRemoteConfigException error)
				{
					Log.e("readr", "Error listening for remote config updates: " + Log.getStackTraceString(error));
				}
			});
	}

	public final void fetchAndActivate()
	{
		// The result arrives asynchronously. Success logs the Boolean task result and failure logs
		// the exception; nothing retries.
		remoteConfig.fetchAndActivate().addOnCompleteListener(
			new OnCompleteListener<Boolean>()
			{
				@Override public void onComplete(Task<Boolean> task)
				{
					if (task.isSuccessful())
					{
						Boolean updated = task.getResult();
						Log.d("readr", "Remote config fetch and activate successful: " + updated);
					}
					else
					{
						Log.e("readr", "Remote config fetch and activate failed: " + task.getException());
					}
				}
			});
	}

	public static String getString(String key)
	{
		// The static getters create the instance only when it is null. A later change in
		// availability is picked up only through getInstance or reload.
		if (instance == null)
		{
			instance = getInstance();
		}
		if (useRemoteConfig)
		{
			return instance.readString(key);
		}

		return LocalConfig.readString(instance.localConfig, key);
	}

	public static boolean getFlag(String key)
	{
		if (instance == null)
		{
			instance = getInstance();
		}
		if (useRemoteConfig)
		{
			return instance.readBoolean(key);
		}

		return LocalConfig.readBoolean(instance.localConfig, key);
	}

	public static int getInt(String key)
	{
		if (instance == null)
		{
			instance = getInstance();
		}
		if (useRemoteConfig)
		{
			return instance.readInt(key);
		}

		return LocalConfig.readInt(instance.localConfig, key);
	}

	/**
	 * The instance read methods check the static flag again before choosing a source.
	 */
	public final boolean readBoolean(String key)
	{
		if (useRemoteConfig)
		{
			return remoteConfig.getBoolean(key);
		}

		return LocalConfig.readBoolean(localConfig, key);
	}

	public final String readString(String key)
	{
		if (useRemoteConfig)
		{
			return remoteConfig.getString(key);
		}

		return LocalConfig.readString(localConfig, key);
	}

	public final int readInt(String key)
	{
		int ret = 0;

		// Reads the remote value without checking the mode flag. A blank or non-numeric string
		// gives 0: "30" gives 30, while "abc" is logged and gives 0.
		String value = remoteConfig.getString(key);
		if (AppUtils.isNotBlank(value))
		{
			try
			{
				ret = Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				Log.e("readr", "Error parsing int remote config for key: " + key + ", value: '" + value + "'", e);
			}
		}

		return ret;
	}

	public static int getServiceCountForSearch()
	{
		// The named accessors each read one fixed key; the int ones give 0 when a value is missing
		// or invalid.
		return RemoteConfig.getInt("serviceCountForSearch");
	}

	public static String getRegistrationUrl()
	{
		return RemoteConfig.getString("registrationUrl");
	}

	public static boolean shouldShowSdProDemo()
	{
		return RemoteConfig.getFlag("shouldShowSDProDemo");
	}

	public static int getSignInTimeout()
	{
		return RemoteConfig.getInt("signInTimeout");
	}

	public static int getLookupTimeout()
	{
		return RemoteConfig.getInt("lookupTimeout");
	}

	public static int getSecureScanTimeout()
	{
		return RemoteConfig.getInt("secureScanTimeout");
	}

	public static int getSearchScanTimeout()
	{
		return RemoteConfig.getInt("searchScanTimeout");
	}

	public static int getHybridValidationTimeout()
	{
		return RemoteConfig.getInt("hybridValidationTimeout");
	}

	public static String getContactUrl()
	{
		return RemoteConfig.getString("contactUrl");
	}
	
	public static boolean isFullDownloadRequired()
	{
		return RemoteConfig.getFlag("isFullDownloadRequired");
	}

	public static boolean isWebRegistration()
	{
		return RemoteConfig.getFlag("isWebRegistration");
	}

	public static int getCrSyncUpTimeout()
	{
		return RemoteConfig.getInt("crSyncUpTimeout");
	}

	public static int getCrSyncDownTimeout()
	{
		return RemoteConfig.getInt("crSyncDownTimeout");
	}

	public static int getCrSyncUpLegacyTimeout()
	{
		return RemoteConfig.getInt("crSyncUpLegacyTimeout");
	}

	public static int getCrSyncDownLegacyTimeout()
	{
		return RemoteConfig.getInt("crSyncDownLegacyTimeout");
	}

	public static String getHelpUrl()
	{
		return RemoteConfig.getString("helpUrl");
	}

	/**
	 * Returns the URL for the forgot password page
	 */
	public static String getForgotPasswordUrl()
	{
		return RemoteConfig.getString("forgotPasswordUrl");
	}

	/**
	 * Returns the timeout for engine activation requests
	 */
	public static int getEngineActivationTimeout()
	{
		return RemoteConfig.getInt("engineActivationTimeout");
	}

	public static class LocalConfig
	{
		/**
		 * Maps each key to its raw text value from the defaults resource.
		 */
		public final Map<String, String> values = new HashMap<>();

		public LocalConfig()
		{
			Context context = AppContextHolder.getContext();
			try (final XmlResourceParser xml = context.getResources().getXml(R.xml.firebase_defaults))
			{
				String key = null;
				String value = null;
				// Stores a key and value when an entry end tag is reached after both were seen,
				// then clears the pair so entries cannot mix. An entry missing either part is
				// dropped. Any exception is logged and leaves whatever was read so far.
				while (xml.getEventType() != XmlPullParser.END_DOCUMENT)
				{
					if (xml.getEventType() == XmlPullParser.START_TAG && "key".equals(xml.getName()))
					{
						key = xml.nextText();
					}
					else if (xml.getEventType() == XmlPullParser.START_TAG && "value".equals(xml.getName()))
					{
						value = xml.nextText();
					}
					else if (xml.getEventType() == XmlPullParser.END_TAG && "entry".equals(xml.getName()) && key != null && value != null)
					{
						values.put(key, value);
						key = null;
						value = null;
					}

					xml.next();
				}
			}
			catch (Exception e)
			{
				Log.e("readr", "Error reading local config", e);
			}
		}

		public static boolean readBoolean(LocalConfig localConfig, String key)
		{
			return localConfig.readBoolean(key);
		}

		public static String readString(LocalConfig localConfig, String key)
		{
			return localConfig.readString(key);
		}

		public static int readInt(LocalConfig localConfig, String key)
		{
			return localConfig.readInt(key);
		}

		public final boolean readBoolean(String key)
		{
			// Boolean.parseBoolean gives true only for "true" in any case; a missing key gives
			// false.
			return Boolean.parseBoolean(values.get(key));
		}

		public final String readString(String key)
		{
			String value = values.get(key);
			// A missing key gives an empty string rather than null.
			return value != null ? value : "";
		}

		public final int readInt(String key)
		{
			// Uses the same parsing rules as the remote readInt.
			int ret = 0;

			String value = values.get(key);
			if (AppUtils.isNotBlank(value))
			{
				try
				{
					ret = Integer.parseInt(value);
				}
				catch (NumberFormatException e)
				{
					Log.e("readr", "Error parsing int local config for key: " + key + ", value: '" + value + "'", e);
				}
			}

			return ret;
		}
	}
}
