package com.norsatix.android.torvovia;

import com.dropbox.core.DbxException;

import java.io.IOException;

/**
 * A {@link Runnable} handler to perform an OAuth action against a storage service.
 * With access to the {@link ScannerSettings} config, and automatic unauthorized/token refresh.
 */
public abstract class CRCollectFileTokenAction implements Runnable {
	public Object returnValue;
	/**
	 * Null after a successful action. Otherwise it holds the last failure, since run() never
	 * throws.
	 */
	public Exception exception;

	private String refreshToken(ScannerSettings account) {

		// Refresh the access token.
		String priorToken = account.getAccessToken();
		TokenRefresher.refreshToken(account);

		// Test for a different and valid access token
		String token = account.resolveAccessToken();
		// Returns a token only when refreshing produced a non-null token that differs from the
		// prior one. An unchanged token means no retry.
		if (token != null && !token.equals(priorToken)) {
			return token;
		}

		// No change
		return null;
	}

	/**
	 * The action is retried at most once, and only after an authentication failure with a changed
	 * token.
	 */
	@Override
	public void run() {

		// Try and perform the action
		try {
			// Perform the action
			doAction();

			// No error
			this.exception = null;

		} catch (Exception ex) {

			// Store the exception
			this.exception = ex;

			// Check for the expiry status message
			boolean isUnauthorised = isAuthenticationFailure(ex);
			if (isUnauthorised) {

				// Check the source of the account config
				ScannerSettings account = getConfig();

				// Try and refresh the token
				String revised = refreshToken(account);
				boolean isRefreshed = (revised != null);
				// accessTokenUpdated runs before the retry, so the new token is handled even if
				// the retry fails.
				if (isRefreshed) {
					try {

						// Re-action the success update
						accessTokenUpdated();

						// Try the action again
						doAction();

						// Clear error
						this.exception = null;

					} catch (Exception ex2) {
						// A second failure replaces the first, and no further refresh is tried.
						this.exception = ex2;
					}
				}
			}
		}
	}

	/**
	 * Called when an authentication error occurs and the ScannerSettings object has been freshly updated.
	 * Use to perform required background operations such as saving to a local DB.
	 */
	public abstract void accessTokenUpdated();

	/**
	 * The action to perform.
	 *
	 * @throws DbxException from the Dropbox actions; the Drive actions throw IOException
	 */
	public abstract void doAction() throws DbxException, IOException;

	/**
	 * Examine the semantic error message of an exception to determine if the error
	 * is due to a required authentication refresh.
	 *
	 * @param ex The raised exception.
	 * @return TRUE if the error indicates authentication is requires or has expired.
	 */
	public abstract boolean isAuthenticationFailure(Exception ex);

	/**
	 * The account config whose token is refreshed after an authentication failure.
	 */
	public abstract ScannerSettings getConfig();
}
