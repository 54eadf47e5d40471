package com.norsatix.android.torvovia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.InputStream;
import java.util.Locale;

/**
 * Answer view of a Dropbox question (legacy Sync API). It shows the file that an answer's
 * {@code <dropbox ... />} tag points at, and, while editable, lets the user pick or capture a file
 * that is stored in the linked Dropbox under {@link #buildSavePath(String)}. The answer is the tag
 * of that file ({@link #answerData}).
 */
public class DropboxAttachmentView extends LinearLayout implements Answerable, View.OnClickListener {

    /**
     * The answer while a picked file is still being stored; DropboxLink.shouldLoad never counts
     * it as loaded.
     */
    public static final String LOADING_ANSWER = "kj4b5k34_CRDropboxAnswer.LOADING_8956nbir";

    /** Largest side, in pixels, of the image decoded for display. */
    public static final int PREVIEW_SIZE = 720;

    public final Activity activity;
    /** The scan or question the stored files are named after. */
    public final String scanId;
    public final String questionType;

    public DropboxLink answerData = new DropboxLink();
    public Bitmap fileBitmap;
    public boolean editable = true;
    public boolean resizable = true;
    public boolean fullImage;
    public boolean loading;

    public ImageView imageView;
    public ProgressBar progressBar;
    public TextView fileLabel;
    public View pickButton;

    public DropboxAttachmentView(Activity activity, String scanId) {
        this(activity, scanId, null);
    }

    public DropboxAttachmentView(Activity activity, String scanId, String questionType) {
        super(activity);
        this.activity = activity;
        this.scanId = scanId;
        this.questionType = questionType;

        setOrientation(VERTICAL);
        LayoutInflater.from(activity).inflate(R.layout.dropbox_attachment, this, true);
        imageView = findViewById(R.id.dropboxAttachmentImage);
        imageView.setOnClickListener(this);
        progressBar = findViewById(R.id.dropboxAttachmentProgress);
        fileLabel = findViewById(R.id.dropboxAttachmentLabel);
        pickButton = findViewById(R.id.dropboxAttachmentPick);
        pickButton.setOnClickListener(this);

        setResizable(true);
        refreshView();
    }

    /**
     * Dropbox question types are the ones named "dropbox..." (for example "dropboximage").
     */
    public static boolean isDropboxSource(String questionType) {
        return questionType != null && questionType.toLowerCase(Locale.US).startsWith("dropbox");
    }

    @Override
    public String getAnswer() {
        return loading ? LOADING_ANSWER : answerData.toString();
    }

    public void setEditable(boolean isEditable) {
        this.editable = isEditable;
        refreshView();
    }

    /**
     * A resizable view shows a small image that a tap enlarges; the others always show the full
     * image.
     */
    public void setResizable(boolean isResizable) {
        this.resizable = isResizable;
        imageView.setClickable(isResizable);
        fullImage = !isResizable;
        refreshView();
    }

    /**
     * Drops the shown file and its answer. Runs on the UI thread.
     */
    public void clear() {
        answerData = new DropboxLink();
        fileBitmap = null;
        loading = false;
        progressBar.setVisibility(GONE);
        refreshView();
    }

    /**
     * Shows a stored answer. The file is only looked up, never created.
     */
    public void setSourcePath(String answer) {
        final DropboxLink data = new DropboxLink();
        if (answer == null || !data.parse(answer)) {
            return;
        }
        answerData = data;
        refreshView();
        new Thread() {
            @Override
            public void run() {
                Bitmap bmp = null;
                DbxFileSystem fs = DropboxHelper.getFileSystem(activity);
                try {
                    if (fs != null && data.isImage() && fs.exists(new DbxPath("" + data.file))) {
                        bmp = loadBitmap(DropboxHelper.openFile(activity, new DbxPath(data.file)));
                    }
                } catch (Exception e) {
                    Log.e("readr", "Trouble loading Dropbox answer file", e);
                }
                final Bitmap shown = bmp;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (answerData == data) {
                            fileBitmap = shown;
                            refreshView();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Shows the file at a path of the linked Dropbox. Opening may wait for the file, so callers
     * run this off the UI thread; the view is then cleared and filled on the UI thread.
     */
    public void setDropboxPath(String path) {
        final DropboxLink data = new DropboxLink();
        Bitmap bmp = null;
        try {
            DbxFile file = DropboxHelper.openFile(activity, new DbxPath(path));
            data.updateFrom(activity, file, true);
            if (file != null && data.isImage()) {
                bmp = loadBitmap(file);
            }
        } catch (Exception e) {
            Log.e("readr", "Trouble opening Dropbox file " + path, e);
        }
        final Bitmap shown = bmp;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clear();
                answerData = data;
                fileBitmap = shown;
                refreshView();
            }
        });
    }

    /**
     * The Dropbox path a picked file is stored under, from its extension.
     */
    public String buildSavePath(String ext) {
        return DropboxHelper.buildUploadName(ext, scanId);
    }

    /**
     * Storing progress in percent; 100 when the file is stored and its tag is complete. Called on
     * the UI thread.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        progressBar.setVisibility(progress < 100 ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == pickButton) {
            pickFile();
        } else if (v == imageView && resizable) {
            fullImage = !fullImage;
            refreshView();
        }
    }

    public final void pickFile() {
        FileChooserActivity.FileType type = FileChooserActivity.FileType.ALL;
        if (questionType != null && questionType.toLowerCase(Locale.US).contains("image")) {
            type = FileChooserActivity.FileType.IMAGE;
        } else if (questionType != null && questionType.toLowerCase(Locale.US).contains("video")) {
            type = FileChooserActivity.FileType.VIDEO;
        }
        FileChooserActivity.pendingLegacyCallback = new ValueCallback<FileChooserActivity.ChooserResult>() {
            @Override
            public void onReceiveValue(FileChooserActivity.ChooserResult result) {
                // delivered on the chooser's worker thread
                if (result != null && result.uri != null) {
                    storeFile(result.uri);
                }
            }
        };
        android.content.Intent intent = new android.content.Intent(activity, FileChooserActivity.class);
        intent.putExtra("cr_file_type_extra", type);
        intent.putExtra("cr_file_source_extra", FileChooserActivity.FileSource.ALL);
        activity.startActivity(intent);
    }

    /**
     * Copies a picked file into the linked Dropbox and makes it the answer. Runs off the UI thread.
     */
    public final void storeFile(Uri uri) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = true;
                setProgress(0);
                refreshView();
            }
        });

        DropboxLink data = null;
        Bitmap bmp = null;
        try {
            String mime = CrcFileUtils.getMimeType(activity, uri);
            String ext = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext == null || ext.isEmpty()) {
                ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            }
            DbxFile file = DropboxHelper.openFile(activity, new DbxPath(buildSavePath(ext)));
            if (file == null) {
                throw new IllegalStateException("Dropbox is not linked");
            }
            InputStream in = activity.getContentResolver().openInputStream(uri);
            IoUtils.StreamCopier.copy(in, file.getWriteStream());

            data = new DropboxLink();
            data.updateFrom(activity, file, true);
            if (data.isImage()) {
                bmp = loadBitmap(file);
            }
        } catch (Exception e) {
            Log.e("readr", "Trouble storing file in Dropbox", e);
            data = null;
        }

        final DropboxLink stored = data;
        final Bitmap shown = bmp;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (stored != null) {
                    answerData = stored;
                    fileBitmap = shown;
                    refreshView();
                    setProgress(100);
                } else {
                    progressBar.setVisibility(GONE);
                    refreshView();
                    ToastUtils.showToastRes(activity, R.string.fileLoadError, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Decodes the file scaled down to PREVIEW_SIZE; null when it is not an image.
     */
    public final Bitmap loadBitmap(DbxFile file) {
        InputStream in = null;
        try {
            in = file.getReadStream();
            int sample = CrcFileUtils.calculateInSampleSize(PREVIEW_SIZE, false, in);
            in.close();
            in = file.getReadStream();
            return CrcFileUtils.decodeScaledBitmap(sample, PREVIEW_SIZE, in, false);
        } catch (Exception e) {
            Log.e("readr", "Trouble decoding Dropbox file " + file, e);
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Brings the views in line with the fields. Runs on the UI thread.
     */
    public final void refreshView() {
        pickButton.setVisibility(editable && !loading ? VISIBLE : GONE);

        imageView.setImageBitmap(fileBitmap);
        imageView.setVisibility(fileBitmap != null ? VISIBLE : GONE);
        // a small image until tapped, unless the view is not resizable
        imageView.setMaxHeight(fullImage ? Integer.MAX_VALUE
                : (int) (120 * getResources().getDisplayMetrics().density));

        String name = answerData.file;
        if (name != null && name.startsWith("/")) {
            name = name.substring(1);
        }
        fileLabel.setText(name == null ? "" : name);
        fileLabel.setVisibility(name == null || name.isEmpty() ? GONE : VISIBLE);
    }
}
