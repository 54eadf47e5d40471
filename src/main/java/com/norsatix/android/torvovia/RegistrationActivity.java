/*
 * Registration screen. onCreate lays out the form and a terms notice with tappable links, and
 * onSignUpClick checks the fields. registerAccount fills the shared session parameters and posts
 * them with company, country and device identifiers. handleServicesResponse then shows the
 * server's result. On success, OK returns the raw response to the caller under the extra
 * servicesXML with result code registrationResult and closes the screen; on error the dialog can
 * simply be dismissed and the form stays open. The session parameter map is cleared and refilled
 * on each attempt, so it is state shared with the rest of the app.
 */
package com.norsatix.android.torvovia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Account registration form.
 */
public class RegistrationActivity extends BaseActivity
{

	/**
	 * parsedData[1] is the text shown for both outcomes, while success is decided from the parsed
	 * status alone.
	 */
	public final void handleServicesResponse(final String servicesResponse) {
		String[] parsedData = ResponseParser.parseStatusAndText(servicesResponse);
		final boolean success = ResponseParser.isStatusOk(parsedData);
		String errorMsg = parsedData[1];

		// Only the success path gets a listener; with null the dialog is cancelable and OK just
		// closes it, leaving the user on the form.
		DialogInterface.OnClickListener clickListener = (success ? ((dialog, which) -> {
            Intent data = new Intent();
            data.putExtra("servicesXML", servicesResponse);
            setResult(ResourceIds.registrationResult, data);
            finish();
        }) : null);

		showMessageDialog(LanguageManager.localizeError(this, errorMsg), !success, clickListener);
	}

	public final void registerAccount(String username, String password, String companyName) {
		// Parameters from any earlier session or attempt are dropped before this request is built.
		TorvoVia.session.sessionParams.clear();
		TorvoVia.lastUsername = username;

		// resolveSsoUrl returns a pair built from the typed name and the registration URL
		// resource: index 0 is the user name to send and index 1 the URL to post to.
		final String[] resolvedUrls = TorvoVia.resolveSsoUrl(username, getString(StringIds.registrationUrl));
		final String sessionUser = resolvedUrls[0];
		final String requestUrl = resolvedUrls[1];
		TorvoVia.session.sessionParams.put("username", sessionUser);
		TorvoVia.session.sessionParams.put("password", password);
		TorvoVia.populateSessionParams(this);
		final WebRequest webRequest = HttpClientHolder.getInstance().newRequest();
		webRequest.setUrl(requestUrl);
		webRequest.setMethod("POST");
		// Session parameters go in first, then company and country, then the device identifiers.
		webRequest.addParams(TorvoVia.session.sessionParams);
		webRequest.addParam("company", companyName);
		// If reading the display country fails, the failure is logged and the request goes out
		// without a country.
		try {
			webRequest.addParam("country", getResources().getConfiguration().locale.getDisplayCountry());
		} catch (Exception e) {
			Log.e("readr", "Failed to get country for registration", e);
		}
		TorvoVia.addUdidParams(webRequest, this);
		// The response is handled in the callback once the request finishes, with a registering
		// message shown meanwhile.
		webRequest.executeWithDialog(this, () -> handleServicesResponse(webRequest.getResponse()), StringIds.registeringMessage);
	}

	/**
	 * Creates and displays dialog using given message as content.
	 * 
	 * @param msg
	 *            Message to display.
	 * @param state
	 *            Whether the dialog reports an error (sets title and icon).
	 * @param clickEvent
	 *            Listener for the positive button; the dialog is cancelable only when it is null.
	 */
	public final void showMessageDialog(String msg, boolean state, DialogInterface.OnClickListener clickEvent) {
		// Cancelable only when there is no listener, so a success dialog must be closed through
		// OK, which runs the listener.
		AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(clickEvent == null).create();
		// The message is converted to styled text so links in server or error messages render as
		// links.
		alertDialog.setMessage(CustomWebView.toSpanned(msg));
		alertDialog.setTitle(state ? StringIds.errorDialogTitle : StringIds.successDialogTitle);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(StringIds.okButton), clickEvent);
		// Zero clears the icon for non-error dialogs.
		alertDialog.setIconAttribute(state ? android.R.attr.alertDialogIcon : 0);
		alertDialog.show();

		// Make the message TextView cause click events on various links.
		final TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		// The message view exists only after show(), so link handling is set after showing.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(LayoutIds.registration);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, LayoutIds.customTitle);

		TorvoVia.setupTitleBar(this);

		final TextView terms = (TextView) findViewById(ResourceIds.termsText);

		// Each link is wrapped in a black span and substituted for its placeholder in the
		// agreement text.
		String termsLink = "<span style=\"color:black\"><a href=\"https://www.scanapp.example/terms/\">" + getString(StringIds.termsLinkText) + "</a></span>";
		String privacyLink = "<span style=\"color:black\"><a href=\"https://www.scanapp.example/privacy/\">" + getString(StringIds.privacyLinkText) + "</a></span>";
		String termsText = getString(StringIds.termsAgreementText)
				.replace("__TERMS_URL__", termsLink)
				.replace("__PRIVACY_URL__", privacyLink);
		String fullText = "<i>" + getString(StringIds.termsIntroText) + "</i>\n<b>" + termsText + "</b>";
		terms.setText(Html.fromHtml(fullText));
		// Without a movement method the links would render but not respond to taps.
		terms.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Handles taps to sign up button.
	 * 
	 * @param v
	 *            View that triggered submission.
	 */
	public void onSignUpClick(View v) {
		// Extract form data.
		String username = ((EditText) findViewById(ResourceIds.usernameInput)).getText().toString();
		// Values are read untrimmed, so a field holding only spaces passes the empty checks below.
		String password = ((EditText) findViewById(ResourceIds.passwordInput)).getText().toString();
		String verifiedPassword = ((EditText) findViewById(ResourceIds.verifyPasswordInput)).getText().toString();
		String company = ((EditText) findViewById(ResourceIds.companyInput)).getText().toString();

		// Check for blank fields.
		if (username.isEmpty()) {
			// Checks run in order and return at the first problem, so one error dialog shows per
			// tap; a filled password with an empty confirmation reports the missing confirmation
			// rather than a mismatch.
			showMessageDialog(getString(StringIds.missingUsername), true, null);
			return;
		} else if (password.isEmpty()) {
			showMessageDialog(getString(StringIds.missingPassword), true, null);
			return;
		} else if (verifiedPassword.isEmpty()) {
			showMessageDialog(getString(StringIds.missingPasswordConfirmation), true, null);
			return;
		} else if (!password.equals(verifiedPassword)) {
			// Verify that passwords match.
			showMessageDialog(getString(StringIds.passwordMismatch), true, null);
			return;
		} else if (company.isEmpty()) {
			// Company is checked last, after the passwords are known to match.
			showMessageDialog(getString(StringIds.missingCompany), true, null);
			return;
		}

		// Perform the registration.
		registerAccount(username, password, company);
	}

}
