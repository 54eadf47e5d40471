package com.norsatix.android.torvovia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Forwards the incoming intent, with its data and extras, to the screen already open or to
 * TorvoVia, then finishes itself.
 */
public class RedirectActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// These flags are set on every path; the else branch sets the same value again.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Class<?> newActivity = TorvoVia.class;
		Uri data = intent.getData();
		// SSO URIs, or a missing session or activity, always go to TorvoVia.
		if(!TorvoVia.isSsoUri(data) && TorvoVia.session != null && TorvoVia.session.activity != null) {
			newActivity = TorvoVia.session.activity.getClass();
			// Exact class comparison, so subclasses of these screens still get the warning.
			boolean allowWarning = newActivity.equals(MainActivities.class) || newActivity.equals(SearchActivity.class);

			// Warn about NFC intents unless the main or search screen is open
			if (NfcUtils.isNfcIntent(this.getIntent()) && !allowWarning) {
				ToastUtils.showToastRes(this, StringIds.nfcRedirectMessage, Toast.LENGTH_LONG);
			}
		} else {
			// Redirect to TorvoVia
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		intent.setClass(getBaseContext(), newActivity);
		startActivity(intent);
		finish();
	}

}
