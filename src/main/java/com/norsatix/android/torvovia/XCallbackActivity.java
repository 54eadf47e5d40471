/*
 * Acts as the screen side of a background callback worker started by XCallbackHandler.startWorker.
 * The worker posts messages to CallbackHandler, which passes them to dispatch; each message type
 * is the ordinal of a MessageType. The first READY_TO_WORK message supplies the replyTo messenger.
 * Every later reply goes back through it, such as login data, activity results, and cancel or quit
 * notices. A reply sent before that point fails, is logged, and finishes the activity.
 */
package com.norsatix.android.torvovia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.norsatix.android.torvovia.XCallbackHandler.MessageType;

import java.lang.ref.WeakReference;

public class XCallbackActivity extends BaseActivity {

	/** Set this to true to enable the timing logs */
	public static boolean debugTiming = false;

	/**
	 *  Uses a debugTiming to log timing information including the time since the last request
	 *  and the message argument.
	 */
	public static void logTiming(String msg) {
		if(!debugTiming) {
			return;
		}

		long now = System.currentTimeMillis();

		// The first logged call shows 0.00 seconds; after that, calls at 1000 ms and 2500 ms log T
		// = 1.50.
		if(lastTimeMillis == 0) {
			lastTimeMillis = now;
		}


		Log.d("T", String.format("T = %.02f\t:%s", (now - lastTimeMillis) / 1000., msg));
		lastTimeMillis = now;
	}

	public static long lastTimeMillis = 0;

	public View loadingView;
	public TextView statusText;
	public TextView labelText;

	public Handler handler;
	public Messenger replyMessenger;

	public View formView;
	public TextView usernameField;
	public TextView passwordField;

	public void dispatch(Message message) {
		// Once finishing, any incoming message only sends QUIT_LOOP again and finishes.
		if(isFinishing()) {
			quit(message);
			logTiming("IS_FINISH_ACTIVITY: " + message);

		} else if(message.what == MessageType.READY_TO_WORK.ordinal() ) {
			handleReady(message);
			logTiming("READY_TO_WORK: " + message);

		} else if(message.what == MessageType.UPDATE_LABEL.ordinal() ) {
			// arg1 names which text view to fill, by its resource id; other ids are ignored.
			if(message.arg1 == ResourceIds.callbackLabel) {
				labelText.setText(message.obj + "");

			} else if(message.arg1 == ResourceIds.callbackStatus) {
				statusText.setText(message.obj + "");
			}

		} else if(message.what == MessageType.LOGIN_INFO_REQUEST.ordinal() ) {
			showLoginRequest(message);

		} else if(message.what == MessageType.START_ACTIVITY.ordinal() ) {
			// If the cast or start throws, the error is logged and the activity stays open; on
			// success it quits so the worker's loop ends.
			try {
				Intent intent = (Intent) message.obj;
				if(intent.getStringExtra("com.android.browser.application_id") == null) {
					// Tag the intent with our package name.
					intent.putExtra("com.android.browser.application_id", getPackageName());
				}
				startActivity(intent);
				logTiming("START_ACTIVITY: " + message);
				quit(message);
			} catch (Exception opFailed) {
				Log.e("readr", "Failed to start callback activity!", opFailed);
			}

		} else if(message.what == MessageType.START_ACTIVITY_FOR_RESULT.ordinal() ) {
			// The result returns through onActivityResult, which forwards the request and result
			// codes to the worker.
			startActivityForResult((Intent) message.obj, message.arg1);
			logTiming("START_ACTIVITY_FOR_RESULT: " + message);

		} else if(message.what == MessageType.FINISH_ACTIVITY.ordinal() ) {
			quit(message);
			logTiming("FINISH_ACTIVITY: " + message);
		}
	}

	public final void quit(Message msg) {
		// Tells the worker to leave its loop before finishing.
		sendReply(buildMessage(MessageType.QUIT_LOOP,0,0, null));
		this.finish();
	}

	public void handleReady(Message message) {
		// Must run before any other reply, since sendReply uses this messenger; the worker then
		// gets the launching intent's data URI.
		replyMessenger = message.replyTo;
		Intent intent = this.getIntent();
		Uri dataUri = intent.getData();

		sendReply(buildMessage(MessageType.X_CALLBACK_ACTION,0,0, dataUri));
	}

	public final Message buildMessage(MessageType msgType, int arg1, int arg2, Object obj) {
		// Taken from the platform message pool rather than newly allocated.
		Message msg = Message.obtain();
		msg.what = msgType.ordinal();
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		return msg;
	}

	public final void sendReply(Message message) {
		try {
			replyMessenger.send(message);

		} catch (Exception sendFailed) {
			Log.e("readr",
					String.format("Failed to send message [type=%d, arg1=%d, arg2=%d, obj=%s]", message.what, message.arg1, message.arg2, message.obj),
					sendFailed);
			// A failed send ends the activity, so the screen does not wait on a worker it cannot
			// reach.
			finish();
		}
	}

	public final void showLoginRequest(Message message) {
		// show prompt for username and password
		loadingView.setVisibility(View.GONE);
		formView.setVisibility(View.VISIBLE);
		statusText.setText(StringIds.loginRequestStatus);

		// obj must be a String array with the username at 0 and the password at 1, used to prefill
		// the form.
		String login[] = (String[]) message.obj;
		usernameField.setText(login[0]);
		passwordField.setText(login[1]);
		logTiming("LOGIN_INFO_REQUEST: " + message);
	}

	/**
	 * Hook up to the login form.
	 */
	public void handleLoginInfoSubmit(View login) {
		// submit login info to handler
		loadingView.setVisibility(View.VISIBLE);
		formView.setVisibility(View.GONE);
		statusText.setText(StringIds.loginSubmitStatus);

		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();

		// Sends the fields back in the same username, password order.
		sendReply(buildMessage(MessageType.LOGIN_INFO,0,0, new String[]{username, password}));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		sendReply(buildMessage(MessageType.ACTIVITY_RESULT,requestCode,resultCode, data));
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back only sends the cancel notice; the screen stays until a
		// later message or a failed send finishes it.
		sendReply(buildMessage(MessageType.CANCEL_CALLBACK,0,0, null));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TorvoVia.initSession(this);

		setContentView(LayoutIds.xcallbackActivity);

		this.loadingView = findViewById(ResourceIds.callbackLoading);

		this.statusText = (TextView) findViewById(ResourceIds.callbackStatus);
		this.labelText = (TextView) findViewById(ResourceIds.callbackLabel);


		this.formView = findViewById(ResourceIds.callbackLoginForm);
		this.usernameField = (TextView) findViewById(ResourceIds.callbackUsername);
		this.passwordField = (TextView) findViewById(ResourceIds.callbackPassword);

		// Views are bound before the worker starts, so dispatch can use them for the first
		// messages.
		handler = new CallbackHandler(this);

		XCallbackHandler.startWorker(new Messenger(handler), getApplicationContext());
	}

	public static class CallbackHandler extends Handler {

		/**
		 * Weak, so a queued message cannot keep a finished activity in memory; once the activity
		 * is collected, messages are dropped.
		 */
		public final WeakReference activityRef;

		public CallbackHandler(XCallbackActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			XCallbackActivity activity = (XCallbackActivity) activityRef.get();

			if(activity != null) {
				activity.dispatch(msg);
			}
		}
	}
}
