/*
 * Sends one HTTP request through HttpURLConnection, writing the collected parameters as a
 * URL-encoded body with optional headers, timeouts and SSL managers, and keeps the response text.
 * Callers set url, method, params and headers, then call execute or executeAsync, which run
 * sendRequest on a new thread and then the callback, on the UI thread when an Activity is given,
 * where getResponse reads the result. The running and cancelled flags are shared between that
 * thread and the progress dialog's cancel listener.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WebRequest {
	static {
		// keep-alive is turned off for all URL connections
		System.setProperty("http.keepAlive", "false");
	}

	public ProgressDialog progressDialog = null;
	public DefaultHttpClient httpClient;
	public String url;
	public HashMap headers;
	public String method;
	public List params;
	public String response;
	public boolean running = false;
	public boolean cancelled;
	/**
	 * Zero or less leaves the connection's own timeout in place.
	 */
	public int connectTimeout = -1;
	public int readTimeout = -1;
	public KeyManager[] keyManagers = null;
	public TrustManager[] trustManagers = null;

	/**
	 * Appends "\n" after every line, so "abc" becomes "abc\n" and \r\n endings become \n; on a
	 * read error the text read so far is returned.
	 */
	public static String readStream(InputStream stream)  {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			Log.e("readr","Trouble in convertStreamToString", e);
		} finally {
			try {
				stream.close();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public static String escapeHash(String m) {
		if (m != null) {
			int i = m.indexOf('?');
			if (i != -1) {
				String p1 = m.substring(0, i);
				String p2 = m.substring(i).replace("#", "%23");
				m = p1 + p2;
			}
		}
		return m;
	}

	/** The "user:password" part of the URL that the calling thread is sending, or null. */
	public static final ThreadLocal<String> userInfo = new ThreadLocal<>();

	// installs a default Authenticator that answers from the "user:password" part of the URL that
	// the calling thread sends, or clears that part for the thread
	public static void applyUserInfoAuth(URL url) {
		String m = url == null ? null : url.getUserInfo();
		userInfo.set(m);
		// The default Authenticator is process-wide but reads the calling thread's value, so each
		// thread answers with its own URL's credentials.
		if (m != null) {
			Authenticator.setDefault(new Authenticator() {
				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					String info = userInfo.get();
					if (info == null) {
						return null;
					}
					// "bob:pw" gives user bob and password pw; a value without a colon gives an
					// empty user and password.
					String[] x = info.split(":");
					String a = x != null && x.length > 1 ? x[0] : "";
					String b = x != null && x.length > 1 ? x[1] : "";
					return new PasswordAuthentication(a, b.toCharArray());
				}
			});
		}
	}

	public WebRequest(DefaultHttpClient client) {
		httpClient = client;
		params = new ArrayList(2);
	}

	public void addParam(String pName, String qString) {
		params.add(new BasicNameValuePair(pName, qString));
	}

	/**
	 * Keeps the map's insertion order; addParam appends, so a name added twice is sent twice.
	 */
	public void addParams(LinkedHashMap qParams) {
		for (Map.Entry<String, String> e : ((LinkedHashMap<String, String>) qParams).entrySet()) {
			addParam(e.getKey(), e.getValue());
		}
	}

	/**
	 * After a cancel the dialog is left alone, since cancelling already closed it; the field is
	 * cleared either way.
	 */
	public void dismissDialog(Context context) {
		if (progressDialog != null) {
			progressDialog.getWindow();
		}
		if (progressDialog != null && !cancelled) {
			AppUtils.dismissDialog(context, progressDialog);
		}
		progressDialog = null;
	}

	public void setHeaders(HashMap h) {
		headers = h;
	}

	/**
	 * Blocks until the exchange ends and leaves the outcome in response: the error stream's text
	 * for an error status, else the input stream's; null after an exception, or the message for
	 * ClientProtocolException.
	 */
	public void sendRequest() {
		running = true;

		long start = System.currentTimeMillis();
		HttpURLConnection connection = null;
		try {
			URL url = new URL(escapeHash(getUrl()));

			// Precedes openConnection so the thread's user info is set if the server asks for
			// credentials.
			applyUserInfoAuth(url);
			connection = (HttpURLConnection) url.openConnection();
			KeyChainTrustSupport.applySslContext(connection, keyManagers, trustManagers);

			if (AppUtils.isMapNotEmpty(headers)) {
				for (Map.Entry<String, String> e : ((HashMap<String, String>) headers).entrySet()) {
					connection.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			if (connectTimeout > 0) {
				connection.setConnectTimeout(connectTimeout);
			}
			if (readTimeout > 0) {
				connection.setReadTimeout(readTimeout);
			}
			connection.setRequestMethod(method);
			connection.setDoInput(true);
			// Output is enabled and the parameter body written whatever the method.
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);

			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(URLEncodedUtils.format(params, "utf-8"));
			writer.flush();
			writer.close();
			
			// getErrorStream is null unless the server answered with an error status, so it is
			// checked first.
			InputStream eStream = connection.getErrorStream();
			eStream = eStream != null ? eStream : connection.getInputStream();
			this.response = readStream(eStream);
			os.close();
			writer.close();
			connection.disconnect();
		} catch (ClientProtocolException e) {
			response = e.getMessage();
			Log.e("readr","Connection Trouble",e);
		} catch (Exception e) {
			response = null;
			Log.e("readr","Connection Trouble",e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Clears this thread's credentials so its later connections don't reuse them.
		applyUserInfoAuth(null);

		running = false;
	}

	public void executeWithDialog(final Activity context, final Runnable callback, final int msgId) {
		executeAsync(context, callback, R.string.please_wait, msgId, true);
	}

	/**
	 * running is set before the thread starts; the worker sends only if no cancel came in
	 * meanwhile, and a cancel also suppresses the callback.
	 */
	public void executeAsync(final Activity context, final Runnable callback, final int titleId,
			final int msgId, final boolean cancelable) {
		try {
			this.running = true;
			showDialog(context, titleId, msgId, cancelable);
			cancelled = false;
			Runnable r = new Runnable() {
				public void run() {
					try {
						if (running && !cancelled) {
							sendRequest();
							running = true;
						}
						dismissDialog(context);
						if (!cancelled && callback != null) {
							if (context != null) {
								context.runOnUiThread(callback);
							} else {
								callback.run();
							}
						}
					} catch (Exception e) {
						Log.e("readr","Trouble Executing WebRequest Dialog",e);
					}
					running = false;
				}
			};
			new Thread(r).start();
		} catch (Exception e) {
			Log.e("readr","Trouble showing WebRequest Dialog",e);
		}
	}

	/**
	 * With no Activity no dialog is shown and the callback runs on the worker thread.
	 */
	public void execute(final Runnable callback) {
		executeAsync(null, callback, 0, 0, true);
	}

	public String getResponse() {
		return response;
	}

	public String getUrl() {
		return url;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setSslManagers(KeyManager[] keyManagers, TrustManager[] trustManagers) {
		this.keyManagers = keyManagers;
		this.trustManagers = trustManagers;
	}

	/**
	 * Replaces any earlier dialog; an id of 0 means no title or message, and a non-null context
	 * must be an Activity that is visible for the dialog to appear.
	 */
	public void showDialog(final Context context, int titleInt, int messageInt, final boolean cancelable) {
		dismissDialog(context);
		if (context == null) {
			this.progressDialog = null;
			return;
		}
		CharSequence title = titleInt != 0 ? context.getText(titleInt) : null;
		CharSequence message = messageInt != 0 ? context.getString(messageInt)
				: null;
		boolean indeterminate = true;
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
			}
		};

		if (AppUtils.isActivityVisible((Activity)context)) {
			this.progressDialog = ProgressDialog.show(context, title, message,
					indeterminate, cancelable, cancelListener);
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Iterates a copy so removing from params doesn't disturb the loop; every pair with that name
	 * is removed.
	 */
	public void removeParam(String pName) {
		NameValuePair[] p = (NameValuePair[])this.params.toArray(new NameValuePair[]{});
		for (NameValuePair n : p) {
			if (pName.equals(n.getName())) {
				this.params.remove(n);
			}
		}
	}

}
