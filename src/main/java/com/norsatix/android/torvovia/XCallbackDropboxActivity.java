/*
 * Lets the user link or unlink a Dropbox account and pick or upload an attachment through an
 * embedded DropboxAttachmentView. updateLinkState runs on resume, after the link flow returns, and
 * from the account listener. That listener is registered only between onResume and onPause. When
 * the attachment view reports progress 100, the activity finishes. finish then hands back the
 * link, file, type and user of the chosen attachment as the result.
 */
package com.norsatix.android.torvovia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;

public class XCallbackDropboxActivity extends BaseActivity implements DbxAccountManager.AccountListener {

	public DbxAccountManager accountManager;
	public DropboxAttachmentView dropboxSyncView;
	public TextView accountText;
	public Button linkButton;

	@Override
	public void finish() {
		DropboxLink answerData = dropboxSyncView.answerData;
		// Without a link no result is set, so the caller receives RESULT_CANCELED.
		if(answerData != null && answerData.hasLink()) {
			Intent dropboxIntent = new Intent();
			dropboxIntent.setData(Uri.parse(answerData.link));
			dropboxIntent.putExtra("cr_dropbox_file", answerData.file);
			dropboxIntent.putExtra("cr_dropbox_type", answerData.type);
			dropboxIntent.putExtra("cr_dropbox_user", answerData.user);
			setResult(RESULT_OK, dropboxIntent);
		}

		super.finish();
	}

	public final void showUnlinkConfirm() {
		new AlertDialog.Builder(this)
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.setTitle(StringIds.unlinkDropbox)
		.setMessage(StringIds.unlinkDropboxConfirm)
		.setNegativeButton(StringIds.cancel, null)
		.setPositiveButton(StringIds.unlink, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cached file handles are closed before the account is unlinked; the listener then
				// updates the screen.
				DropboxHelper.closeAllFiles();
				accountManager.unlink();
			}
		}).show();
	}

	public final void updateLinkState(final DbxAccount account) {
		if (account != null && account.isLinked()) {
			linkButton.setText(StringIds.unlinkDropbox);
			// Account info may not be loaded yet, so a generic label is shown and the name is
			// checked once more after 2250 ms.
			if(account.getAccountInfo() != null && account.getAccountInfo().displayName != null) {
				accountText.setText(getString(StringIds.linkedAs) + " " + account.getAccountInfo().displayName);
			} else  {
				accountText.setText(getString(StringIds.linkedAs) + " user");
				accountText.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(account.getAccountInfo() != null && account.getAccountInfo().displayName != null) {
							accountText.setText(getString(StringIds.linkedAs) + " " + account.getAccountInfo().displayName);
						}

					}
				}, 2250);
			}

			dropboxSyncView.setVisibility(View.VISIBLE);

		} else {
			linkButton.setText(StringIds.linkDropbox);
			accountText.setText(getString(StringIds.dropboxNotLinked));

			dropboxSyncView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 23 is the request code passed to startLink in onToggleLinkState.
		if (requestCode == 23) {
			updateLinkState(accountManager.getLinkedAccount());

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(LayoutIds.xcallbackDropboxActivity);

		accountText = (TextView) findViewById(ResourceIds.dropboxAccountText);
		linkButton = (Button) findViewById(ResourceIds.dropboxLinkButton);

		final String serviceId = getIntent().getStringExtra("cr_service_id");
		final String rootDir = "0";
		final String username = getIntent().getStringExtra("cr_username");

		// Uploads are named with formatFileName, using the intent's service id and username and
		// the view's scan id.
		dropboxSyncView = new DropboxAttachmentView(this, rootDir) {
			@Override
			public String buildSavePath(String ext) {
				return DropboxHelper.formatFileName(ext, serviceId, scanId, username);
			}

			@Override
			public void setProgress(int progress) {
				super.setProgress(progress);

				// A finished upload closes the screen, which returns the result built in finish.
				if(progress == 100) {
					XCallbackDropboxActivity.this.finish();
				}
			}
		};

		((ViewGroup) this.findViewById(ResourceIds.dropboxSyncContainer)).addView(dropboxSyncView, 0);

		accountManager = DropboxHelper.getAccountManager(this);

		XCallbackActivity.logTiming("DBX ON_CREATE[sid=" + serviceId + "]: " + getIntent());
	}

	@Override
	public void onPause() {
		// Paired with addListener in onResume, so account changes are only handled while the
		// screen is in front.
		accountManager.removeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateLinkState(accountManager.getLinkedAccount());
		accountManager.addListener(this);
	}

	public void onToggleLinkState(View view) {

		DbxAccount account = accountManager.getLinkedAccount();
		if( account != null && account.isLinked() ) {
			showUnlinkConfirm();
		} else {
			// Starts the link flow; its return is handled under request code 23.
			accountManager.startLink(this, 23);
		}
	}

	@Override
	public void onLinkedAccountChange(DbxAccountManager dbxAccountManager, DbxAccount dbxAccount) {
		updateLinkState(dbxAccount);
	}
}
