package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to handle language selection.
 */
public class LanguageManager {
	
	public final SharedPreferences prefs;
	/**
	 * Static, so the unsupported-language event is logged at most once per process.
	 */
	public static boolean unsupportedWarned;
	/**
	 * Held in memory only. It is null after a process restart until setLanguage runs again.
	 */
	public static String selectedLanguageKey;

	public LanguageManager(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public boolean isRemoteLanguage() {
		return prefs.getBoolean("isRemoteLanguage", false);
	}

	public static void logLanguageChange(String resolvedLanguageKey, String languageStatus) {
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("language", resolvedLanguageKey);
		data.put("source", languageStatus);
		TorvoVia.logEventWithMap("language_change", data);
	}

	/**
	 * Gets the available languages
	 */
	public static HashMap<String, String> getLanguageMap(Context context) {
		// Because this is a HashMap, the order of names in the chooser is unspecified. The
		// "system" entry's name comes from resources, so its text follows the current language.
		HashMap<String, String> languages = new HashMap<>();
		languages.put("English", "en");
		languages.put("Español", "es");
		languages.put("Français", "fr");
		languages.put(context.getString(StringIds.systemLanguage), "system");
		return languages;
	}

	public static ArrayList<String> getLanguageNames(Context context) {
		ArrayList<String> list = new ArrayList<>();
		HashMap<String, String> languageMap = getLanguageMap(context);
		Set<Map.Entry<String, String>> set = languageMap.entrySet();
		for (Map.Entry<String, String> entry : set) {
			list.add(entry.getKey());
		}
		return list;
	}

	/**
	 * Gets the language code for the language name
	 */
	public static String getLanguageCode(Context context, String language) {
		HashMap<String, String> languageMap = getLanguageMap(context);
		Set<Map.Entry<String, String>> set = languageMap.entrySet();
		for (Map.Entry<String, String> entry : set) {
			String languageName = entry.getKey();
			// A blank name never matches, and unknown names give null.
			if ((AppUtils.isNotBlank(language) && (language.equalsIgnoreCase(languageName)))) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Gets the language name for the language code
	 */
	public static String getLanguageName(Context context, String languageCode) {
		String languageName = null;
		HashMap<String, String> languageMap = getLanguageMap(context);
		if (AppUtils.isMapNotEmpty(languageMap)) {
			Set<Map.Entry<String, String>> set = languageMap.entrySet();
			for (Map.Entry<String, String> entry : set) {
				String code = entry.getValue();
				languageName = entry.getKey();
				if ((AppUtils.isNotBlank(languageCode) && AppUtils.isNotBlank(code) && (languageCode.equalsIgnoreCase(code)))) {
					return languageName;
				}
			}
		}
		// An unknown, blank or null code falls back to the display name of the system language.
		return context.getString(StringIds.systemLanguage);
	}

	/**
	 * Web Service used to return error messages in English.
	 * The following method converts / localizes the english web service message into user preferred selected language
	 */
	public static String localizeError(Context context, String error) {

		// Only exact whole-text matches, ignoring case and including the final period, are
		// translated. Any other text, and null or blank input, comes back unchanged.
		if (AppUtils.isNotBlank(error)) {

			// "Username or password cannot be empty." error message conversion
			if ("Username or password cannot be empty.".equalsIgnoreCase(error)) {
				return context.getString(StringIds.emptyCredentialsError);
			}
			// "Incorrect username/password" error message conversion
			else if ("Incorrect username or password.".equalsIgnoreCase(error)) {
				return context.getString(StringIds.incorrectCredentialsError);
			}
			// "No entries match your search criteria"
			else if ("No entries match your search criteria.".equalsIgnoreCase(error)) {
				return context.getString(StringIds.noMatchingEntriesError);
			}
			// "Please enter a valid email address"
			else if ("Please enter a valid email address.".equalsIgnoreCase(error)) {
				return context.getString(StringIds.invalidEmailError);
			}
			// "Please enter a valid company name"
			else if ("Please enter a valid Company Name.".equalsIgnoreCase(error)) {
				return context.getString(StringIds.invalidCompanyNameError);
			}
			// "The email address you entered has already been registered."
			// "Please enter a different email address."
			else if ("The email address you entered has already been registered. Please enter a different email address."
					.equalsIgnoreCase(error)) {
				return context.getString(StringIds.emailRegisteredError);
			}
			// "Sorry! This username does not have any assigned services.
			// Account administrators must assign each user at least one service through the web."
			else if ("Sorry! This username does not have any assigned services. Account administrators must assign each user at least one service through the web."
					.equalsIgnoreCase(error)) {
				return context.getString(StringIds.noAssignedServicesError);
			}
			// "Password does not meet requirement."
			else if ("Entered password does not meet the requirements: 1. Contains mixed case letters, numbers and special characters (at least 1 of each: a-z, A-Z, 0-9, #?!@$&*-) 2. Eight or more characters shall be used."
					.equalsIgnoreCase(error)) {
				return context.getString(StringIds.passwordRequirementsError);
			}
			// "We couldn’t find an account linked to this email."
			else if ("We couldn\u2019t find an account linked to this email.".equalsIgnoreCase(error)) {
				return context.getString(StringIds.accountNotFoundError);
			}
			// "Sign in with Google is not enabled for this account."
			else if ("Sign in with Google is not enabled for this account.".equalsIgnoreCase(error)) {
				return context.getString(StringIds.googleSignInDisabledError);
			}
			// "You have reached your device maximum. Please contact your account administrator."
			else if ("You have reached your device maximum. Please contact your account administrator.".equalsIgnoreCase(error)) {
				return context.getString(StringIds.deviceMaximumError);
			}
			// "Sorry. Access is not authorized. Please contact your account administrator."
			else if ("Sorry. Access is not authorized. Please contact your account administrator.".equalsIgnoreCase(error)) {
				return context.getString(StringIds.accessNotAuthorizedError);
			}
		}
		return error;
	}

	public static List<String> getRemoteLanguageKeys() {
		List<String> keys = new ArrayList<>();
		keys.add("isRemoteLanguage");
		return keys;
	}

	public final String getCurrentLanguageKey() {
		return this.prefs.getString("currentLanguageKey", null);
	}

	/**
	 * Returns device language if supported.
	 */
	public static String getDeviceLanguage(Context context) {
		// Reads the device configuration rather than the app context, so an in-app language choice
		// does not affect this. Only the first device locale is checked.
		Locale current = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
		if (current != null) {
			String deviceLanguage = current.getLanguage();
			// For example, a device set to "de" gets "en", and the unsupported event is logged.
			if (isSupportedLanguage(context, deviceLanguage)) {
				return deviceLanguage;
			}

			if (!unsupportedWarned) {
				Map<String, String> logParams = new LinkedHashMap<String, String>();
				logParams.put("language", deviceLanguage);
				TorvoVia.logEventWithMap("unsupported_language", logParams);
				unsupportedWarned = true;
			}
		}

		return "en";
	}

	/**
	 * Returns the currently selected language
	 */
	public static String getSelectedLanguage() {
		String locale = selectedLanguageKey;
		if (locale != null) {
			return locale;
		}
		return null;
	}

	/**
	 * Apply the selected language and persist the choice.
	 * Returns the localized context for the provided parent.
	 * Returns as is if the language is not changed
	 */
	public Context setLanguage(Context context, String languageKey) {
		// Set current language key
		selectedLanguageKey = languageKey;

		// Persist the selected language, unless it is a remote language without Remember-Me.
		saveLanguageKey((!TorvoVia.isRememberMe(context) && isRemoteLanguage()) ? null : languageKey);

		// Localize the context unless the system language is selected
		if (AppUtils.isNotBlank(languageKey) && !"system".equalsIgnoreCase(languageKey)) {
			return createLocalizedContext(context, languageKey);
		}
		// The device locale goes back as the process default that a chosen language replaced
		Locale systemLocale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
		if (systemLocale != null) {
			Locale.setDefault(systemLocale);
		}
		return context;
	}

	/**
	 * Determines if the Android API caller is at least the given value.
	 */
	public static boolean isSdkAtLeast(int versionCode) {
		return Build.VERSION.SDK_INT >= versionCode;
	}

	/**
	 * Checks the requested language is supported by TorvoVia or not.
	 */
	public static  boolean isSupportedLanguage(Context context, String language) {
		HashMap<String, String> languageMap = getLanguageMap(context);
		boolean result = false;
		if (AppUtils.isMapNotEmpty(languageMap)) {
			Set<Map.Entry<String, String>> set = languageMap.entrySet();
			for (Map.Entry<String, String> entry : set) {
				String code = entry.getValue();
				result = (AppUtils.isNotBlank(language) && AppUtils.isNotBlank(code) && language.equalsIgnoreCase(code));
				if (result) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Checks the requested language is same as current configured language or not.
	 */
	public static boolean isLanguageChanged(String requestedLanguage) {
		String configuredLanguage = getSelectedLanguage();
		// No selection counts as "system", so asking for "system" then is not a change. A null
		// request always counts as a change.
		if (configuredLanguage == null) configuredLanguage = "system";
		return !(configuredLanguage.equalsIgnoreCase(requestedLanguage));
	}

	public static boolean applyLanguage(Context context, final String languageKey, boolean confirmRequest) {
		boolean languageChanged = isLanguageChanged(languageKey);
		if (languageChanged) {
			// Null or "system" is resolved to the device language only for the log entry;
			// setLanguage still receives the raw key.
			final String resolvedLanguageKey = (languageKey == null || "system".equalsIgnoreCase(languageKey)) ? getDeviceLanguage(context) : languageKey;
			String languageStatus = confirmRequest ? "Remote" : "Manual";

			if (confirmRequest) {
				final Context dialogContext = context;
				final String loggedLanguage = resolvedLanguageKey;
				final String loggedSource = languageStatus;
				// Ask user before applying remote language
				AlertDialog dialog = new AlertDialog.Builder(context).setTitle(StringIds.alertTitle)
						.setMessage(context.getString(StringIds.remoteLanguageMessage))
						.setNegativeButton(StringIds.confirmButton, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The remote flag is set only when the user confirms. The dialog
								// has no other button, so dismissing it leaves the language
								// unchanged.
								TorvoViaApp.environment.setRemoteLanguage(true);
								TorvoViaApp.environment.setLanguage(dialogContext, languageKey);
								logLanguageChange(loggedLanguage, loggedSource);
								AppUtils.navigateToMain(dialogContext);
							}
						}).create();
				dialog.show();
			} else {
				// Apply language without confirmation
				TorvoViaApp.environment.setLanguage(context, languageKey);
				logLanguageChange(resolvedLanguageKey, languageStatus);
				AppUtils.navigateToMain(context);
			}
			// True means a change was started, even while the confirmation dialog is still
			// waiting.
			return true;
		}
		return false;
	}

	//**
	// Remove LanguageManager related preferences from the system.
	// *//
	public static void clearRemoteLanguagePrefs(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		List<String> keys = getRemoteLanguageKeys();
		SharedPreferences.Editor editor = pref.edit();
		if (AppUtils.isNotEmpty(keys)) {
			for (String key : keys) {
				// Only keys that are present are removed. apply() writes asynchronously.
				if (pref.contains(key)) {
					editor.remove(key);
				}
			}
		}
		editor.apply();
	}

	/**
	 * Store the current locale
	 */
	public final void saveLanguageKey(String languageKey) {
		// commit() writes before returning. A null key removes the entry, which is how remote
		// languages are kept from persisting.
		this.prefs.edit().putString("currentLanguageKey", languageKey).commit();
	}
	
	public void setRemoteLanguage(boolean value) {
		this.prefs.edit().putBoolean("isRemoteLanguage", value).commit();
	}
	
	public Context getLocalizedContext(Context context) {
		// With Remember-Me the persisted key wins; otherwise the in-memory selection is used. A
		// null or blank key leaves the context unlocalized and clears the stored key.
		return setLanguage(context, TorvoVia.isRememberMe(context) ? getCurrentLanguageKey() : selectedLanguageKey);
	}

	/**
	 * Create a localized context for the given language code.
	 */
	public final Context createLocalizedContext(Context context, String languageKey) {
		// Locale.setDefault is process-wide, so it also changes formatting outside this context.
		Locale locale = new Locale(languageKey);
		// Set new default locale
		Locale.setDefault(locale);

		// Add locale to current context
		Resources res = context.getResources();
		// Works on a copy, so on the newer paths the original Resources configuration is
		// untouched.
		Configuration conf = new Configuration(res.getConfiguration());
		// API 24+ sets a locale list, and API 17+ sets a single locale; both return a new context.
		// Older versions change the shared Resources in place and return the same context.
		if (isSdkAtLeast(Build.VERSION_CODES.N)) {
			addLocales(conf, locale);
			context = context.createConfigurationContext(conf);
		} else if (isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			conf.setLocale(locale);
			context = context.createConfigurationContext(conf);
		} else {
			conf.locale = locale;
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}

		// Return the new context
		return context;
	}

	/**
	 * Sets the given locale first, followed by the system locales.
	 */
	public final void addLocales(Configuration conf, Locale locale) {
		// The LinkedHashSet keeps the chosen locale first and drops a repeat of it. For example,
		// fr with system [en_US, fr] gives [fr, en_US].
		Set<Locale> locales = new LinkedHashSet<>();
		locales.add(locale);
		LocaleList ll = LocaleList.getDefault();
		for (int i = 0; i < ll.size(); i++) {
			locales.add(ll.get(i));
		}
		conf.setLocales(new LocaleList(locales.toArray(new Locale[0])));
	}

	/**
	 * Shows an AlertDialog with the list of available languages
	 */
	public static void showLanguageChooser(final Activity activity) {
		final LanguageManager languageManager = new LanguageManager(activity);
		languageManager.showLanguageDialog(activity);
	}

	public final void showLanguageDialog(final Context context) {
		ArrayList<String> listLanguage = getLanguageNames(context);
		// The array keeps the list order, so "which" in the click handler indexes the same names.
		final String[] items = new String[listLanguage.size()];

		int index = 0;
		for (String item : listLanguage) {
			items[index] = item;
			index++;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(StringIds.selectLanguageTitle);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (items != null && which >= 0 && which < items.length) {
					try {
						String language = items[which];
						if (language != null) {
							String code = getLanguageCode(context, language);
							// No confirmation here: the change applies at once, is logged as
							// "Manual" and goes to the main screen.
							applyLanguage(context, code, false);
							AppUtils.dismissDialog(context, dialog);
						}
					} catch (Exception e) {
						Log.e("readr", "Unknown Language value ", e);
					}
				}
			}
		});
		builder.show();
	}
}
