/*
 * Shows web content in a dialog over an otherwise empty activity. buildIntent puts the body, with
 * service variables or the scan value substituted, and a title into extras. onCreate and
 * onNewIntent read them and open the dialog, and closing the dialog finishes the activity.
 */
package com.norsatix.android.torvovia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class XCallbackWebViewActivity extends BaseActivity {
	public Dialog currentDialog;

	public static Intent buildIntentFromUri(final Context ctx, Uri uri, ServiceConfig serviceConfig, String scanValue) {
		// The URI is decoded and wrapped in curl tags before being passed on as body data.
		return buildIntent(ctx,"<curl>" + Uri.decode(uri +"") + "</curl>",serviceConfig, scanValue);
	}

	public static Intent buildIntent(final Context ctx, String data, ServiceConfig serviceConfig, String scanValue) {
		Intent xCallbackWebifyIntent = new Intent(ctx, XCallbackWebViewActivity.class);

		String zData = data;
		if (serviceConfig != null) {
			xCallbackWebifyIntent.putExtra("xwv_default_title", serviceConfig.serviceName);

			// With a scan value, replaceScanValue is used; otherwise only context variables are
			// replaced. A null config leaves the data unchanged and adds no title.
			if(scanValue != null) {
				zData = CustomWebView.replaceScanValue(serviceConfig, scanValue, zData);
			} else {
				zData = CustomWebView.replaceContextVariables(serviceConfig, zData);
			}
		}

		xCallbackWebifyIntent.putExtra("xwv_webify_data", zData);
		return xCallbackWebifyIntent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.xcallbackWebViewActivity);

		onNewIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		if (currentDialog != null) {
			// The listener is cleared so dismissing here does not call finish again during
			// destruction.
			currentDialog.setOnDismissListener(null);
			currentDialog.dismiss();
			currentDialog = null;
		}
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		XCallbackActivity.logTiming("XCallbackWebViewActivity.onNewIntent: " + intent);

		String data = intent != null ? intent.getStringExtra("xwv_webify_data") : null;
		String actTitle = intent != null ? intent.getStringExtra("xwv_default_title") : null;

		// An intent without body data just closes the activity.
		if (data == null) {
			finish();

		} else {
			setIntent(intent);
			showWebDialog(data,actTitle);
		}
	}

	public final void showWebDialog(String actBody, String customTitle) {
		Dialog dialog = CustomWebView.createContentDialog(this,customTitle,null,actBody,DrawableIds.dialogIcon,null,true);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});

		if(currentDialog != null) {
			// The old dialog's dismiss listener is cleared first, so replacing it does not finish
			// the activity.
			currentDialog.setOnDismissListener(null);
			AppUtils.dismissDialog(this, currentDialog);
		}
		currentDialog = dialog;
		// Attach the dialog to this activity.
		dialog.setOwnerActivity(this);
		dialog.show();

		XCallbackActivity.logTiming("START_ACTIVITY_WEB_VEW:\n ->DATA: " + actBody);
	}
}
