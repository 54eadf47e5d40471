/*
 * Runs x-callback requests on a worker thread with its own Looper and talks to the UI side only
 * through Messenger messages whose what codes are MessageType ordinals. startWorker starts
 * WorkerThread, which builds the handler and sends READY_TO_WORK carrying the handler's own
 * Messenger. handleCallbackUri trims the path, asks for credentials or logs in, and dispatches to
 * scanning, the Dropbox picker or a web view. Results come back as ACTIVITY_RESULT, are merged
 * into the shared callbackData, and are forwarded by openNextScreen as START_ACTIVITY or
 * FINISH_ACTIVITY.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class XCallbackHandler extends Handler
{
	public Context  context;
	/**
	 * Every outgoing request and result is sent here; WorkerThread sets it before the loop starts.
	 */
	public Messenger replyMessenger;
	/**
	 * Created on the first handleCallbackUri and kept afterwards, so a LOGIN_INFO retry reuses the
	 * same request.
	 */
	public CallbackRequest callbackData;




	// Message Passing Utils


	public static enum MessageType
	{
		/**
		 * Only the ordinals travel in messages, so reordering these constants changes the codes
		 * both sides compare.
		 */
		READY_TO_WORK, CANCEL_CALLBACK, LOGIN_INFO_REQUEST, LOGIN_INFO, QUIT_LOOP,
		START_ACTIVITY, START_ACTIVITY_FOR_RESULT, ACTIVITY_RESULT, FINISH_ACTIVITY, UPDATE_LABEL, X_CALLBACK_ACTION
	}

	public static class WorkerThread extends Thread
	{
		public Messenger replyTo;
		public XCallbackHandler handler;
		public Context appContext;

		public WorkerThread(Messenger parent, Context appContext)
		{
			this.replyTo = parent;
			this.appContext = appContext;
		}

		@Override
		public void run()
		{
			// prepare must come before the handler is created, because the handler binds to this
			// thread's Looper.
			Looper.prepare();
			this.handler = new XCallbackHandler(appContext);
			setReplyMessenger(this.handler, replyTo);

			//
			// Send message to parent thread that we are ready to work
			//

			if (replyTo != null)
			{
				Message reply = Message.obtain();
				// The reply carries a Messenger for this thread's handler so the parent can post
				// work to it. replyTo is then cleared because the handler keeps its own copy.
				Messenger parentMessenger = new Messenger(this.handler);

				reply.what = MessageType.READY_TO_WORK.ordinal();
				reply.replyTo = parentMessenger;

				sendMessage(replyTo, reply);
				replyTo = null;
			}

			// Processes messages until QUIT_LOOP stops the Looper.
			Looper.loop();
		}
	}

	/**
	 * Returns false instead of throwing when sending fails. A null recipient also ends up here, as
	 * a NullPointerException. No caller in this class checks the result.
	 */
	public static boolean sendMessage(Messenger recipient, Message msg)
	{
		try
		{
			recipient.send(msg);
			return true;
		}
		catch (Exception ex)
		{
			Log.e("readr", "Target Handler no longer exists: " + msg, ex);
			return false;
		}
	}


	public static void startWorker(Messenger parent, Context app)
	{
		Thread t = new WorkerThread(parent, app);
		t.start();
	}

	public XCallbackHandler(Context context)
	{
		this.context = context;
	}

	public static Messenger setReplyMessenger(XCallbackHandler h, Messenger m)
	{
		h.replyMessenger = m;
		return m;
	}

	public final void launchScanCamera()
	{
		// When no service is selected or the service does not use this decoder, nothing is sent.
		if (callbackData.selectedService != null && callbackData.selectedService.usesSwiftDecoder())
		{
			ScanResultHandler barcodeDecoder = new ScanResultHandler(callbackData.selectedService, this.context, new Messenger(this));
			if (barcodeDecoder.prepareScan())
			{
				barcodeDecoder.openDecoderWith(callbackData.uri);
			}
			else
			{
				// When the scanner cannot be prepared, only an error message is passed back as the
				// result.
				LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
				fields.put("cr_callback_message", context.getString(StringIds.scanNotAvailable));
				barcodeDecoder.sendResult(fields);
			}
		}
	}

	public final void launchDropbox()
	{
		Message msg = Message.obtain();
		Intent target = new Intent(context, XCallbackDropboxActivity.class);
		target.putExtra("cr_service_id", callbackData.selectedService.serviceId);
		target.putExtra("cr_username", callbackData.serviceDoc.userId);
		XCallbackActivity.logTiming("DBX_INTENT: " + target);
		msg.what = MessageType.START_ACTIVITY_FOR_RESULT.ordinal();
		// request code of the Dropbox picker
		msg.arg1 = 10263;
		msg.obj = target;
		// The parent starts this intent for a result and returns it as ACTIVITY_RESULT with arg1
		// 10263, which handleActivityResult matches.
		sendMessage(replyMessenger, msg);
	}

	public final void handleCallbackUri(Uri uri)
	{
		String path;
		if (uri == null)
			path = null;
		else
			path = uri.getPath();
		// Example: the path "/scan-camera" becomes "scan-camera" for the comparisons below. A null
		// uri gives a null path, which matches no action.
		if (path != null && path.startsWith("/"))
			path = path.substring(1);

		if (this.callbackData == null)
			this.callbackData = new CallbackRequest(uri, path, this.context);
		sendLabelUpdate(ViewIds.callbackSourceLabel, this.callbackData.sourceParam);

		// Without credentials, the current username and password go to the parent in
		// LOGIN_INFO_REQUEST. The parent's LOGIN_INFO reply re-enters this method through
		// handleMessage.
		if (!this.callbackData.hasCredentials())
		{
			Message m = Message.obtain();
			m.what = MessageType.LOGIN_INFO_REQUEST.ordinal();
			m.obj = new String[] { this.callbackData.getUsername(), this.callbackData.getPassword() };
			sendMessage(replyMessenger, m);
		}
		else
		{
			// A failed login skips every action and sends the error text to the cancel
			// destination.
			if (!callbackData.attemptLogin())
			{
				String login = callbackData.errorMessage;
				if (login == null)
					login = context.getString(StringIds.loginFailed);
				callbackData.addParam("cr_callback_message", login);
				openNextScreen(false);
				return;
			}
			else if ("scan-camera".equals(path))
			{
				launchScanCamera();
			}
			else if ("dropbox-collect".equals(path))
			{
				launchDropbox();
			}
			else if ("web-view".equals(path))
			{
				callbackData.addParam("cr_open_in_app", "true");
				openNextScreen(true);
			}
			else
			{
				String login = callbackData.errorMessage;
				if (login == null)
					login = context.getString(StringIds.unsupportedAction);
				callbackData.addParam("cr_callback_message", login);
				openNextScreen(false);
			}
		}
	}
	
	public final boolean hasTrueParam(Uri uri, String key)
	{
		String value = uri.getQueryParameter(key);
		return (value != null && (value.equalsIgnoreCase("true") || value.equals("1")));
	}
	
	public final void sendCallbackResult(LinkedHashMap<String, String> resultKeyValues, String successField)
	{
		boolean sendCallback;
		// Success means the key is present, even with an empty value. For example, a Dropbox
		// result whose link is "" still counts as success.
		sendCallback = resultKeyValues.containsKey(successField);

		callbackData.addAllParams(resultKeyValues);

		openNextScreen(sendCallback);
	}

	public final void openNextScreen(boolean success)
	{
		Message message = Message.obtain();
		// On failure, cancelUrl is used if set. On success, or when cancelUrl is null, successUrl
		// is used. If successUrl is also null, the activity is simply finished.
		String destination = (!success ? callbackData.cancelUrl : null);
		if (destination == null)
		{
			destination = callbackData.successUrl;
		}
		if (destination == null)
		{
			message.what = MessageType.FINISH_ACTIVITY.ordinal();
			sendMessage(replyMessenger, message);
			return;
		}
		
		Uri paramUri = callbackData.buildUri(destination);
		// When the built URI carries cr_open_in_app, the web-view action opens it inside the app;
		// otherwise any ACTION_VIEW handler opens it.
		if (hasTrueParam(paramUri, "cr_open_in_app"))
		{
			Intent nextScreenIntent = XCallbackWebViewActivity.buildIntentFromUri(this.context, paramUri, callbackData.selectedService, null);
			XCallbackActivity.logTiming("IN_APP_INTENT: " + nextScreenIntent);
			message.what = MessageType.START_ACTIVITY.ordinal();
			message.obj = nextScreenIntent;
			sendMessage(replyMessenger, message);
		}
		else
		{
			Intent nextScreenIntent = new Intent(Intent.ACTION_VIEW);
			nextScreenIntent.setData(paramUri);
			message.what = MessageType.START_ACTIVITY.ordinal();
			message.obj = nextScreenIntent;
			sendMessage(replyMessenger, message);
		}
	}

	@Override
	public void handleMessage(Message msg)
	{
		// Stopping this worker's Looper ends the thread's loop.
		if (msg.what == MessageType.QUIT_LOOP.ordinal())
		{
			if (ScanController.checkMinVersion(18, null))
				Looper.myLooper().quit();
			else
				Looper.myLooper().quitSafely();
			XCallbackActivity.logTiming("QUIT_LOOP: " + msg);
		}
		else if (msg.what == MessageType.CANCEL_CALLBACK.ordinal())
		{
			// A cancel that arrives before any request exists just finishes the activity.
			if (this.callbackData != null)
			{
				callbackData.addParam("cr_callback_message", context.getString(StringIds.callbackCancelled));
				openNextScreen(false);
			}
			else
			{
				Message finish = Message.obtain();
				finish.what = MessageType.FINISH_ACTIVITY.ordinal();
				sendMessage(replyMessenger, finish);
			}
			XCallbackActivity.logTiming("CANCEL_CALLBACK: " + msg);
		}
		else if (msg.what == MessageType.X_CALLBACK_ACTION.ordinal())
		{
			handleCallbackUri((Uri) msg.obj);
			XCallbackActivity.logTiming("X_CALLBACK_ACTION: " + msg);
		}
		else if (msg.what == MessageType.LOGIN_INFO.ordinal())
		{
			if (this.callbackData != null)
			{
				// Index 0 holds the username and index 1 the password, matching the array sent in
				// LOGIN_INFO_REQUEST.
				String[] loginParams = (String[]) msg.obj;
				callbackData.setCredentials(loginParams[0], loginParams[1]);
				handleCallbackUri(callbackData.uri);
			}
			else
			{
				handleCallbackUri(null);
			}
			XCallbackActivity.logTiming("LOGIN_INFO: " + msg);
		}
		else if (msg.what == MessageType.ACTIVITY_RESULT.ordinal())
		{
			handleActivityResult(msg.arg1, msg.arg2, msg.obj);
			XCallbackActivity.logTiming("ACTIVITY_RESULT: " + msg);
		}
	}

	@SuppressWarnings("unchecked")
	public final void handleActivityResult(int requestCode, int resultCode, Object data)
	{
		String successField = null;
		LinkedHashMap<String, String> resultKeyValues = null;
		// scan request
		if (requestCode == 10262)
		{
			successField = "cr_scan_value";
			// For scans, the message object already holds the result map.
			resultKeyValues = (LinkedHashMap<String, String>) data;
		}
		// Dropbox request
		else if (requestCode == 10263)
		{
			successField = "cr_dropbox_link";

			resultKeyValues = new LinkedHashMap<String, String>();
			Intent resultIntent = (Intent) data;
			// A null intent means the picker returned nothing. It is recorded as a cancellation
			// message with no cr_dropbox_link, so sendCallbackResult reports failure.
			if (resultIntent != null)
			{
				Uri fileLink = resultIntent.getData();
				resultKeyValues.put("cr_dropbox_link", fileLink == null ? "" : fileLink.toString());
				// String concatenation turns a missing extra into the text "null".
				resultKeyValues.put("cr_dropbox_file", "" + resultIntent.getStringExtra("cr_dropbox_file"));
				resultKeyValues.put("cr_dropbox_type", "" + resultIntent.getStringExtra("cr_dropbox_type"));
				resultKeyValues.put("cr_dropbox_user", "" + resultIntent.getStringExtra("cr_dropbox_user"));
			}
			else
			{
				resultKeyValues.put("cr_callback_message", context.getString(StringIds.callbackCancelled));
			}
			XCallbackActivity.logTiming("REQUEST_CODE_DROPBOX: " + data + "\n\t" + resultKeyValues);
		}

		// When the original request has cr_scan_to_server set, the success value is also
		// submitted, and the submitter's status, response and id are added to the result when
		// present.
		if (hasTrueParam(this.callbackData.uri, "cr_scan_to_server"))
		{
			String scanValue = resultKeyValues.get(successField);
			if (scanValue != null)
			{
				ScanSubmitter submitter = new ScanSubmitter(this.callbackData);
				submitter.submitScan(scanValue, resultKeyValues.get("cr_scan_format"));
				if (submitter.resultMessage != null)
				{
					resultKeyValues.put("cr_scan_status", submitter.resultMessage);
				}
				if (submitter.statusMessage != null)
				{
					resultKeyValues.put("cr_scan_response", submitter.statusMessage);
				}
				if (submitter.resultCode != null)
				{
					resultKeyValues.put("cr_scan_id", submitter.resultCode);
				}
			}
		}

		sendCallbackResult(resultKeyValues, successField);
	}

	public final void sendLabelUpdate(int resId, String label)
	{
		if (label != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageType.UPDATE_LABEL.ordinal();
			msg.arg1 = ViewIds.callbackSourceLabel;
			msg.obj = label;
			sendMessage(replyMessenger, msg);
		}
	}

	public static final List<String> CALLBACK_KEYS = Arrays.asList("cr_scan_value", "cr_scan_format", "cr_dropbox_link", "cr_dropbox_file", "cr_dropbox_type", "cr_dropbox_user", "cr_callback_message", "cr_scan_status", "cr_scan_response", "cr_scan_id");
}
