/*
 * Shows the root folder of a linked Dropbox account with a link button, an account label and a
 * status line. The status line gives the file count, total size and sync state, and warns when
 * device storage runs low. startRefresh runs on resume, on an account change and after a
 * successful link. It runs loadFileList on a worker thread, which syncs first if needed, fills the
 * adapter and registers for sync changes only while resumed. Sync changes relist the folder
 * through onSyncStatusChange. The refreshing and syncInProgress flags let only one worker of each
 * kind start at a time, and resumed is guarded by this object's lock. Tapping a file loads it into
 * a read-only attachment view, with progress shown until that view is cleared.
 */
package com.norsatix.android.torvovia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxSyncStatus;

import java.util.ArrayList;
import java.util.List;

public class CRDropboxActivity extends BaseListActivity implements DbxAccountManager.AccountListener, DbxFileSystem.SyncStatusListener {
    public DropboxFileAdapter adapter = null;
    public Button linkButton;
    public ViewGroup progressView;
    public ViewGroup editorContainer;
    public DropboxAttachmentView pathEditor;
    public TextView statusText;
    /**
     * Set when a relist thread starts and cleared by it when done, so status changes arriving
     * meanwhile are dropped rather than queued.
     */
    public boolean syncInProgress;
    public boolean refreshing;
    public TextView accountText;
    public DbxAccountManager accountManager;
    /**
     * Written in onResume and onPause and read in loadFileList, all under this object's lock, so a
     * refresh in flight cannot register a listener after a pause.
     */
    private boolean resumed;

    public CRDropboxActivity() {
    }

    /**
     * Needs the content view to be set already, since both containers are looked up by id. The
     * overridden clear hides the progress view that openFile shows.
     */
    public final void setupEditor() {
        this.progressView = (ViewGroup)this.findViewById(ResourceIds.progressView);
        this.editorContainer = (ViewGroup)this.findViewById(ResourceIds.editorContainer);
        this.pathEditor = new DropboxAttachmentView(this, "0") {
            @Override
            public void clear() {
                super.clear();
                CRDropboxActivity.getProgressView(CRDropboxActivity.this).setVisibility(View.GONE);
            }
        };
        this.pathEditor.setEditable(false);
        this.pathEditor.setResizable(false);
        this.editorContainer.addView(this.pathEditor);
    }

    /**
     * Runs on a refresh thread. With no linked account the list is cleared and fileSystem stays
     * null, so the status shows no sync state. The first load waits for a full sync before
     * listing.
     */
    public final void loadFileList() throws DbxException {
        DbxFileSystem fileSystem = null;
        DbxAccount account = this.accountManager.getLinkedAccount();
        if (account == null) {
            this.adapter.clearItems();
        } else {
            fileSystem = DropboxHelper.getFileSystem(this);
            if (!account.isLinked()) {
                this.adapter.clearItems();
            } else {
                if (!fileSystem.hasSynced()) {
                    fileSystem.syncNowAndWait();
                }

                List files = fileSystem.listFolder(new DbxPath("/"));
                this.adapter.replaceFiles(files);
            }

            synchronized (this) {
                // Removing before adding keeps a single registration when refreshes repeat.
                fileSystem.removeSyncStatusListener(this);
                if (this.resumed) {
                    fileSystem.addSyncStatusListener(this);
                }
            }
        }

        this.updateStatus(fileSystem, this.adapter.stats);
    }

    public static void loadFilesNow(CRDropboxActivity activity) throws DbxException {
        activity.loadFileList();
    }

    /**
     * The path is set on a new thread; the progress view made visible here stays until the
     * editor's clear hides it.
     */
    public final void openFile(View view, final DbxFileInfo info) {
        this.progressView.setVisibility(View.VISIBLE);
        (new Thread() {
            public void run() {
                CRDropboxActivity.this.pathEditor.setDropboxPath(info.path.toString());
            }
        }).start();
    }

    public static DropboxFileAdapter getAdapter(CRDropboxActivity activity) {
        return activity.adapter;
    }

    public static void handleFileClick(CRDropboxActivity activity, View view, DbxFileInfo info) {
        activity.openFile(view, info);
    }

    public static TextView getStatusText(CRDropboxActivity activity) {
        return activity.statusText;
    }

    public static ViewGroup getProgressView(CRDropboxActivity activity) {
        return activity.progressView;
    }

    public static DropboxAttachmentView getPathEditor(CRDropboxActivity activity) {
        return activity.pathEditor;
    }

    public final void unregisterSyncListener() {
        DbxFileSystem fileSystem = DropboxHelper.getFileSystem(this);
        if (fileSystem != null) {
            fileSystem.removeSyncStatusListener(this);
        }

    }

    /**
     * Each tap looks up the file at the tapped position in the adapter and opens it.
     */
    public final void setupList() {
        this.adapter = new DropboxFileAdapter(this, android.R.layout.simple_list_item_single_choice, new ArrayList());
        this.setListAdapter(this.adapter);
        ListView listView = this.getListView();
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                DbxFileInfo info = (DbxFileInfo)getAdapter(CRDropboxActivity.this).getItem(position);
                handleFileClick(CRDropboxActivity.this, view, info);
            }
        });
        listView.setFastScrollEnabled(true);
    }

    /**
     * On confirmation, open files are closed, the account is unlinked and the list cleared.
     * onLinkedAccountChange is then called directly with the now-current account, so the label and
     * list update at once.
     */
    private void showUnlinkDialog() {
        (new AlertDialog.Builder(this)).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(StringIds.dropboxUnlink).setMessage(StringIds.dropboxUnlinkConfirm).setNegativeButton(StringIds.cancel, (DialogInterface.OnClickListener)null).setPositiveButton(StringIds.unlink, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DropboxHelper.closeAllFiles();
                getAccountManager(CRDropboxActivity.this).unlink();
                getAdapter(CRDropboxActivity.this).clearItems();
                CRDropboxActivity.this.onLinkedAccountChange(getAccountManager(CRDropboxActivity.this), getAccountManager(CRDropboxActivity.this).getLinkedAccount());
            }
        }).show();
    }

    /**
     * When the display name is missing, the generic label stays unless a name has arrived by the
     * single delayed check.
     */
    private void updateAccountLabel(final DbxAccount account) {
        if (account != null && account.isLinked()) {
            this.linkButton.setText(StringIds.dropboxUnlink);
            if (account.getAccountInfo() == null || account.getAccountInfo().displayName == null) {
                this.accountText.setText(this.getString(StringIds.dropboxLinkedAs) + " user");
                // The account info may arrive later; try once more after a delay.
                this.accountText.postDelayed(new Runnable() {
                    public void run() {
                        if (account.getAccountInfo() != null && account.getAccountInfo().displayName != null) {
                            getAccountText(CRDropboxActivity.this).setText(CRDropboxActivity.this.getString(StringIds.dropboxLinkedAs) + " " + account.getAccountInfo().displayName);
                        }

                    }
                }, 2250L);
            } else {
                this.accountText.setText(this.getString(StringIds.dropboxLinkedAs) + " " + account.getAccountInfo().displayName);
            }
        } else {
            this.linkButton.setText(StringIds.dropboxLink);
            this.accountText.setText(this.getString(StringIds.dropboxNotLinked));
        }

    }

    /**
     * Sizes are in MB of 1048576 bytes, so a totalSize of 5242880 shows as 5.00 MB. Free space of
     * 50 MB or less adds a red warning with whole megabytes, so 30.7 MB free shows as 30 MB. The
     * text is set on the UI thread because callers are worker threads.
     */
    public final void updateStatus(final DbxFileSystem fileSystem, final DropboxFileAdapter.FileStats stats) {
        final double totalMegabytes = (double)stats.totalSize / 1048576.0;
        final int fileCount = stats.count;
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // The long cast makes the product 64-bit, so large free space does not overflow int.
        final double freeMegabytes = (long)statFs.getFreeBlocks() * statFs.getBlockSize() / 1048576.0;
        DbxSyncStatus syncStatus = null;
        if (fileSystem != null) {
            try {
                syncStatus = fileSystem.getSyncStatus();
            } catch (DbxException e) {
                // The status line is shown without the sync state.
            }
        }

        final String syncing;
        // The syncing suffix appears only when the status could be read and a transfer is in
        // progress.
        if (syncStatus != null && syncStatus.anyInProgress()) {
            syncing = ",  Syncing";
        } else {
            syncing = "";
        }

        this.runOnUiThread(new Runnable() {
            public void run() {
                if (freeMegabytes > 50.0) {
                    getStatusText(CRDropboxActivity.this).setText(String.format("Dropbox: %d Files,  %.2f MB%s", fileCount, totalMegabytes, syncing));
                } else {
                    CharSequence text = Html.fromHtml(String.format("Dropbox: %d Files,  %.2f MB%s<br/><font color='red'><b>Device Storage: %d MB available</b></font>", fileCount, totalMegabytes, syncing, (int)freeMegabytes));
                    getStatusText(CRDropboxActivity.this).setText(text);
                }

            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 23 is the request code that onToggleLinkState passes to startLink. The list refreshes
        // only on success, but the label is updated either way.
        if (requestCode == 23) {
            if (resultCode == RESULT_OK) {
                this.startRefresh();
            }

            this.updateAccountLabel(this.accountManager.getLinkedAccount());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * The views are looked up after setCustomTitle, which is given the activity's layout.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TorvoVia.setCustomTitle(this, LayoutIds.dropboxActivity, StringIds.dropboxTitle, null);
        this.accountText = (TextView)this.findViewById(ResourceIds.accountText);
        this.statusText = (TextView)this.findViewById(ResourceIds.statusText);
        this.linkButton = (Button)this.findViewById(ResourceIds.linkButton);
        this.accountManager = DropboxHelper.getAccountManager(this);
        this.setupList();
        this.setupEditor();
    }

    public void onLinkedAccountChange(DbxAccountManager manager, DbxAccount account) {
        this.updateAccountLabel(account);
        this.startRefresh();
    }

    /**
     * resumed is cleared and the sync listener dropped under the same lock loadFileList uses. Open
     * files are closed only when the activity is finishing.
     */
    public void onPause() {
        this.accountManager.removeListener(this);
        synchronized (this) {
            this.resumed = false;
            this.unregisterSyncListener();
        }
        if (this.isFinishing()) {
            DropboxHelper.closeAllFiles();
        }

        super.onPause();
    }

    /**
     * resumed is set before startRefresh, so the load it starts registers the sync listener.
     */
    public void onResume() {
        super.onResume();
        this.updateAccountLabel(this.accountManager.getLinkedAccount());
        this.accountManager.addListener(this);
        synchronized (this) {
            this.resumed = true;
        }
        this.startRefresh();
    }

    /**
     * Calls arriving while a relist thread runs are skipped. The flag is cleared even after an
     * exception.
     */
    public void onSyncStatusChange(final DbxFileSystem fileSystem) {
        if (!this.syncInProgress) {
            this.syncInProgress = true;
            (new Thread() {
                public void run() {
                    try {
                        List files = fileSystem.listFolder(new DbxPath("/"));
                        getAdapter(CRDropboxActivity.this).replaceFiles(files);
                        refreshStatus(CRDropboxActivity.this, fileSystem, getAdapter(CRDropboxActivity.this).stats);
                        fileSystem.getSyncStatus();
                    } catch (Exception e) {
                        Log.e("readr", "Trouble observing Dropbox files", e);
                    }

                    setSyncInProgress(CRDropboxActivity.this, false);
                }
            }).start();
        }
    }

    public void onToggleLinkState(View view) {
        DbxAccount account = this.accountManager.getLinkedAccount();
        if (account != null && account.isLinked()) {
            this.showUnlinkDialog();
        } else {
            // Starts linking with request code 23, which onActivityResult handles.
            this.accountManager.startLink(this, 23);
        }
    }

    /**
     * Later calls do nothing while a refresh thread runs, and the flag is cleared even if the load
     * throws.
     */
    public final void startRefresh() {
        if (!this.refreshing) {
            this.refreshing = true;
            (new Thread() {
                public void run() {
                    try {
                        loadFilesNow(CRDropboxActivity.this);
                    } catch (Exception e) {
                        Log.e("readr", "Trouble observing Dropbox files", e);
                    }

                    CRDropboxActivity.setRefreshing(CRDropboxActivity.this, false);
                }
            }).start();
        }
    }

    public static void refreshStatus(CRDropboxActivity activity, DbxFileSystem fileSystem, DropboxFileAdapter.FileStats stats) {
        activity.updateStatus(fileSystem, stats);
    }

    public static boolean setSyncInProgress(CRDropboxActivity activity, boolean value) {
        activity.syncInProgress = value;
        return value;
    }

    public static DbxAccountManager getAccountManager(CRDropboxActivity activity) {
        return activity.accountManager;
    }

    public static TextView getAccountText(CRDropboxActivity activity) {
        return activity.accountText;
    }

    public static boolean setRefreshing(CRDropboxActivity activity, boolean value) {
        activity.refreshing = value;
        return value;
    }
}
