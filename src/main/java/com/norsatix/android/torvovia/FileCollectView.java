/*
 * Builds a panel for one file or image question and manages the file behind it. Buttons open the
 * file chooser, the camera, the gallery or the signature screen, and the chosen Uri comes back
 * through fileChooserCallback or a SignatureCallback into loadFromUri. loadFromAnswer and
 * loadFromUri each replace the current FileThumbnailLoader, lock the view through beginLoading and
 * run startCollectThread. That background thread uploads the file or only makes a thumbnail, then
 * calls finishCollect. The loader reports back through the ImageLoadListener callbacks, which
 * ignore reports for any other loader and post UI work through runOnUi, which drops it while
 * detached; updateViewState then rebuilds the label, buttons, spinner and progress from locked,
 * transfer and fileBitmap.
 */
package com.norsatix.android.torvovia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norsatix.android.torvovia.FileChooserActivity.FileSource;
import com.norsatix.android.torvovia.FileChooserActivity.FileType;

import java.io.File;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * UI container for selecting, capturing and managing the file of a file collect question.
 */
public class FileCollectView extends LinearLayout implements View.OnClickListener, Answerable, ImageLoadListener {

    /**
     * Set by beginLoading and cleared by the UI runnable in finishCollect; while set, getAnswer
     * returns a placeholder instead of an empty string and the busy spinner can show.
     */
    public boolean locked;
    /**
     * Maintained by the window attach and detach callbacks; while true, runOnUi drops its
     * runnables, so no view updates happen.
     */
    public boolean detached;
    /**
     * When true the bitmap shows in fullImageView, otherwise in thumbnailImageView; setResizable
     * starts it as the inverse of resizability.
     */
    public boolean thumbnail;

    /**
     * In this mode startCollectThread only generates a thumbnail instead of starting the transfer,
     * and the remove button stays hidden.
     */
    public boolean downloadOnly;
    public boolean editable;

    public String outputName;
    public CaptureSource captureSource;

    /**
     * Built lazily by getFileName from the question name and reused afterwards.
     */
    public String cachedFileName;

    public Activity activity;

    public Bitmap fileBitmap;
    public String questionName;
    public JSONObject transferConfig;
    public QuestionType questionType;

    public ImageView fullImageView;
    public ImageView thumbnailImageView;
    public ProgressBar progressBar;
    public ProgressBar busySpinner;
    public View emptyView;
    public TextView fileNameLabel;

    public View cameraButton;
    public View galleryButton;
    public View fileButton;
    public View removeButton;
    public View cancelButton;
    public View signatureButton;
    /**
     * The current loader, replaced on each new load; listener callbacks whose file info is not
     * this loader's getFileInfo are ignored.
     */
    public FileThumbnailLoader transfer;


    public FileCollectView(Activity activity, String questionName, String questionType,
                           JSONObject transferConfig, String defaultFileName) {

        super(activity.getApplicationContext());
        this.activity = activity;
        this.questionName = questionName;
        this.transferConfig = transferConfig;
        this.outputName = defaultFileName;


        // If the type name is invalid, valueOf throws before the capture source is read, so both
        // stay unset and finally maps the type to unknown_qtype; a bad capture source or null
        // config leaves captureSource null, which hides every capture button of an image question
        // in setEditable.
        try {
            this.questionType = QuestionType.valueOf(questionType);
            if (transferConfig == null) {
                throw new NullPointerException("transferConfig cannot be null!");
            }
            this.captureSource = CaptureSource.valueOf(AdapterSettings.getCapture(transferConfig));

        } catch (Exception e) {
            Log.e("readr", "Invalid collect file view question type or source.", e);
        } finally {
            if (this.questionType == null) {
                this.questionType = QuestionType.unknown_qtype;
            }
        }


        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layout);
        LayoutInflater li = LayoutInflater.from(activity);
        // With a non-null root and no attach flag, inflate attaches the layout to the new
        // LinearLayout and returns that wrapper, which is what gets added to this view.
        View itemView = li.inflate(LayoutIds.fileCollectView, new LinearLayout(activity));
        addView(itemView);

        cameraButton = findViewById(ResourceIds.cameraButton);
        cameraButton.setOnClickListener(this);
        galleryButton = findViewById(ResourceIds.galleryButton);
        galleryButton.setOnClickListener(this);
        signatureButton = findViewById(ResourceIds.signatureButton);
        signatureButton.setOnClickListener(this);
        fileButton = findViewById(ResourceIds.fileButton);
        fileButton.setOnClickListener(this);
        removeButton = findViewById(ResourceIds.removeButton);
        removeButton.setOnClickListener(this);
        cancelButton = findViewById(ResourceIds.cancelButton);
        cancelButton.setOnClickListener(this);

        busySpinner = findViewById(ResourceIds.busySpinner);
        progressBar = findViewById(ResourceIds.progressBar);
        fileNameLabel = findViewById(ResourceIds.fileNameLabel);
        fileNameLabel.setOnClickListener(this);
        emptyView = findViewById(ResourceIds.emptyView);

        fullImageView = findViewById(ResourceIds.fullImage);
        fullImageView.setOnClickListener(this);
        thumbnailImageView = findViewById(ResourceIds.thumbnailImage);
        thumbnailImageView.setOnClickListener(this);

        transfer = null;

        // The range 0 to 100 matches the percentages computed in onImageProgress.
        progressBar.setMax(100);
        // No image is shown at first; setResizable(true) makes both images clickable and sets
        // thumbnail to false, so a later bitmap first appears in thumbnailImageView.
        setFileImage(null);
        setResizable(true);
    }


    /**
     * Swaps which of the two image views shows the current bitmap, on a tap on either image.
     */
    private void toggleThumbnail() {
        thumbnail = !thumbnail;
        setFileImage(this.fileBitmap);
    }

    /**
     * With a bitmap, one of the two image views shows it and the other is cleared; with null both
     * are hidden. The label is hidden when empty and limited to three lines only while
     * fullImageView shows a bitmap.
     */
    private void setFileImage(Bitmap bitmap) {
        if (bitmap == null) {
            fullImageView.setVisibility(GONE);
            thumbnailImageView.setVisibility(GONE);
        } else {
            if (thumbnail) {
                fullImageView.setImageBitmap(bitmap);
                fullImageView.setVisibility(VISIBLE);
                thumbnailImageView.setImageBitmap(null);
                thumbnailImageView.setVisibility(GONE);
            } else {
                fullImageView.setImageBitmap(null);
                fullImageView.setVisibility(GONE);
                thumbnailImageView.setImageBitmap(bitmap);
                thumbnailImageView.setVisibility(VISIBLE);
            }
        }
        fileNameLabel.setVisibility(fileNameLabel.length() > 0 ? VISIBLE : GONE);
        fileNameLabel.setMaxLines(thumbnail && bitmap != null ? 3 : Integer.MAX_VALUE); //changes whether text is truncated
        postInvalidate();
    }

    private void setProgress(int progress) {
        // The bar is touched only when the value changes.
        if (progressBar.getProgress() != progress) {
            // zero out the progress bar before setting the new value
            progressBar.setMax(0);
            progressBar.setProgress(0);
            progressBar.setMax(100);

            progressBar.setProgress(progress);
        }

        // The bar hides at 100 or when no loader exists; for example setProgress(0) from
        // updateViewState with transfer null hides it, while 40 during an active load shows it.
        final boolean fullyLoaded = (progress == progressBar.getMax()) || (transfer == null);
        progressBar.setVisibility(fullyLoaded ? GONE : VISIBLE);
        if (fullyLoaded) {
            postInvalidate();
        }
    }


    /**
     * Cancelling and dropping the loader empties getAnswer; thumbnail mode is reset only when the
     * images are resizable, then finishCollect unlocks and refreshes.
     */
    private void clearFile() {
        if (transfer != null) {
            transfer.cancelTransfer(true);
            transfer = null;
        }
        fileBitmap = null;
        if (isResizable()) {
            thumbnail = false;
        }
        finishCollect();
        postRefresh();
    }

    public final void retry() {
        retryCollect();
    }

    /**
     * Relocks and reruns the background step on the existing loader; the thread catches its own
     * exceptions, so the catch here only covers starting it.
     */
    public final void retryCollect() {
        beginLoading();
        try {
            startCollectThread();
        } catch (Exception e) {
            Log.e("readr", "Manually triggered file collect error.", e);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
    }

    /**
     * Dispatches on the clicked view's id; the camera is used only when checkOrRequestPermission
     * returns true for the camera permission.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.cameraButton) {
            if (TorvoViaApp.checkOrRequestPermission(Manifest.permission.CAMERA, activity, true)) {
                pickFile(FileType.IMAGE, FileSource.CAMERA);
            }
        }
        else if (v.getId() == ResourceIds.galleryButton) {
            pickFile(FileType.IMAGE, FileSource.DOCUMENTS);
        }
        else if (v.getId() == ResourceIds.signatureButton) {
            captureSignature();
        }
        else if (v.getId() == ResourceIds.fileButton) {
            pickFile(FileType.ALL, FileSource.ALL);
        }
        else if (v.getId() == ResourceIds.cancelButton) {
            // The cancel button reruns the collect step on the current loader.
            retry();
        }
        else if (v.getId() == ResourceIds.removeButton) {
            clearFile();
        }
        else if (v.getId() == ResourceIds.fullImage || v.getId() == ResourceIds.thumbnailImage) {
            toggleThumbnail();
        }
        else if (v.getId() == ResourceIds.fileNameLabel) {
            viewFile();
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }


    public void setAnswer(String value) {
        loadFromAnswer(value);
    }

    /**
     * Resizability is stored as the clickability of fullImageView, set in setResizable.
     */
    public boolean isResizable() {
        return fullImageView.isClickable();
    }

    public void setDownloadOnlyMode(boolean downloadOnly) {
        this.downloadOnly = downloadOnly;
    }

    /**
     * Image questions show the camera, gallery or signature button according to captureSource,
     * e.g. camera_and_gallery shows camera and gallery but not signature; file questions show only
     * the file button, and unknown types show none. All of them are hidden when not editable.
     */
    public void setEditable(boolean isEditable) {
        this.editable = isEditable;
        if (!editable) {
            removeButton.setVisibility(GONE);
        }
        if (questionType == QuestionType.imagecollect) {
            fileButton.setVisibility(View.GONE);

            boolean hasCamera = CaptureSource.camera == captureSource || CaptureSource.camera_and_gallery == captureSource;
            cameraButton.setVisibility(editable && hasCamera ? VISIBLE : GONE);

            boolean hasGallery = CaptureSource.gallery == captureSource || CaptureSource.camera_and_gallery == captureSource;
            galleryButton.setVisibility(editable && hasGallery ? VISIBLE : GONE);

            boolean canCaptureSignature = (CaptureSource.signature == captureSource);
            signatureButton.setVisibility(editable && canCaptureSignature ? VISIBLE : GONE);

        } else {
            fileButton.setVisibility(editable && questionType == QuestionType.filecollect ? VISIBLE : GONE);
            cameraButton.setVisibility(GONE);
            galleryButton.setVisibility(GONE);
            signatureButton.setVisibility(GONE);
        }
    }

    /**
     * thumbnail is the inverse, so a resizable view starts with the bitmap in thumbnailImageView
     * and a fixed one in fullImageView.
     */
    public void setResizable(boolean isResizable) {
        fullImageView.setClickable(isResizable);
        thumbnailImageView.setClickable(isResizable);

        thumbnail = !isResizable;
    }


    /**
     * A blank answer only clears the bitmap and refreshes with no loader, leaving locked
     * unchanged. Otherwise a new loader parses the JSON answer, with the flag true unless
     * downloadOnly, and the collect thread starts; a failure drops the loader and unlocks through
     * finishCollect.
     */
    public final void loadFromAnswer(String answer) {
        if (transfer != null) {
            transfer.cancelTransfer(true);
            transfer = null;
        }
        if (answer == null || answer.trim().isEmpty()) {
            fileBitmap = null;
            postRefresh();
            return;
        }

        beginLoading();
        transfer = new FileThumbnailLoader(activity, this, transferConfig);

        try {
            transfer.loadFromJson(answer, !downloadOnly);
            startCollectThread();
        } catch (Exception e) {
            Log.e("readr", "Failed to fill in file answer.", e);
            if (transfer != null) {
                transfer.cancelTransfer(true);
                transfer = null;
            }
            finishCollect();
        }
    }

    /**
     * A null Uri only shows an error toast. Otherwise the new loader reads the Uri under this
     * question's file id, with outputName as the output name, before the collect thread starts.
     */
    public final void loadFromUri(Uri uri) {
        if (uri == null){
            ToastUtils.showToastRes(activity, StringIds.fileLoadError, Toast.LENGTH_SHORT);
            return;
        }
        if (transfer != null) {
            transfer.cancelTransfer(true);
        }

        beginLoading();
        transfer = new FileThumbnailLoader(activity, this, transferConfig);

        try {
            transfer.loadFromUri(uri, getFileName(), true, outputName);
            startCollectThread();
        } catch (Exception e) {
            Log.e("readr", "Failed to load new collect file.", e);
            transfer.cancelTransfer(true);
            transfer = null;
            finishCollect();
        }
    }

    /**
     * Locking makes getAnswer non-empty and shows the spinner until finishCollect runs.
     */
    public final void beginLoading() {
        locked = true;
        postRefresh();
    }

    /**
     * Captures the current loader, so a later replacement does not change what this thread works
     * on. In download-only mode a thumbnail is generated only when no bitmap exists yet;
     * finishCollect runs whether the work failed or not.
     */
    public void startCollectThread() {
        final FileThumbnailLoader loader = transfer;
        new Thread(() -> {
            try {
                if (!downloadOnly) {
                    loader.startTransfer();
                } else {
                    if (fileBitmap == null) {
                        loader.generateThumbnail();
                    }
                }
            } catch (Exception e) {
                Log.e("readr", "File collect error.", e);
            }
            finishCollect();
        }).start();
    }

    /**
     * Unlocking and the refresh happen together on the UI thread, and a toast appears if the
     * loader reports the file as not downloaded. If the view is detached the runnable is dropped
     * and locked stays set.
     */
    public final void finishCollect() {
        if (locked) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    locked = false;
                    if (transfer != null && !transfer.isDownloaded()) {
                        ToastUtils.showStyledToastRes(activity, StringIds.fileNotDownloaded, Toast.LENGTH_SHORT);
                    }

                    refreshView(FileCollectView.this);
                }
            });
        } else {
            postRefresh();
        }
    }

    /**
     * Runnables are posted to the activity's UI thread only while the view is attached and are
     * silently dropped otherwise.
     */
    public final void runOnUi(Runnable runnable) {
        if (!detached) {
            activity.runOnUiThread(runnable);
        }
    }

    public void postRefresh() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                refreshView(FileCollectView.this);
            }
        });
    }

    /**
     * An empty answer, meaning no info text and no lock, hides the label, buttons and spinner,
     * shows the empty label and resets the progress. Otherwise the label shows the loader's string
     * form with clickable links, cancel shows only when unlocked and not downloaded, and the
     * spinner only when locked and not downloaded.
     */
    public final void updateViewState() {
        setFileImage(this.fileBitmap);

        if (getAnswer().trim().length() == 0) {
            fileNameLabel.setText("");
            removeButton.setVisibility(GONE);
            cancelButton.setVisibility(GONE);
            busySpinner.setVisibility(GONE);
            findViewById(ResourceIds.emptyLabel).setVisibility(VISIBLE);
            setProgress(0);
        } else {

            String name = transfer != null ? transfer.toString() : "";
            fileNameLabel.setText(name);
            fileNameLabel.setMovementMethod(LinkMovementMethod.getInstance());

            removeButton.setVisibility(!downloadOnly && editable ? VISIBLE : GONE);

            cancelButton.setVisibility(locked || transfer != null && transfer.isDownloaded() ? GONE : VISIBLE);
            busySpinner.setVisibility(!locked || transfer != null && transfer.isDownloaded() ? GONE : VISIBLE);

            findViewById(ResourceIds.emptyLabel).setVisibility(GONE);
        }

        // An unknown question type replaces the label text whatever the answer state.
        if (questionType == QuestionType.unknown_qtype) {
            fileNameLabel.setText(StringIds.unknownQuestionType);
            fileNameLabel.setVisibility(VISIBLE);
        }
    }

    /**
     * The answer is the loader's info text; while locked with no info text, a fixed placeholder is
     * returned so updateViewState treats the view as holding a file during loading.
     */
    @Override
    public String getAnswer() {
        String infoText = transfer == null ? "" : transfer.getInfoText();
        if (locked && "".equals(infoText)) {
            infoText = "__crc_file_transfer_locked__";
        }
        return infoText;
    }

    public final void pickFile(FileType type, FileSource source) {

        // releases the shared scanner before picking a file
        ScanController.releaseSharedScanner();

        // The chosen file arrives through fileChooserCallback, which passes it to loadFromUri.
        launchChooser(fileChooserCallback, type, source);
    }


    // launches the file chooser activity
    public final void launchChooser(ValueCallback callback, FileType type, FileSource source) {
        // The callback is passed through a static field, not the intent, so a second launch
        // replaces the first caller's callback.
        FileChooserActivity.pendingLegacyCallback = callback;
        Intent intent = new Intent(activity, FileChooserActivity.class);
        if (type != null) {
            intent.putExtra("cr_file_type_extra", type);
        }
        if (source != null) {
            intent.putExtra("cr_file_source_extra", source);
        }
        // The front camera extra is added only when the config asks for it.
        if (AdapterSettings.isFrontCamera(transferConfig))
        {
            intent.putExtra("cr_file_front_camera_extra", true);
        }
        activity.startActivity(intent);
    }


    /**
     * Clears old chooser files, then targets a temp PNG in the chooser cache directory named from
     * this question's file id, crsig-<id>-tmp.png. The callback registers this view in
     * pendingCallbacks, so the signature screen's result is routed back here.
     */
    public final void captureSignature() {
        FileChooserActivity.deleteOldFiles(activity);
        File tempSignatureFile = createTempFile("crsig-" + getFileName() + "-tmp.png", StringIds.signatureFileError);

        if (tempSignatureFile != null) {
            Uri signaturePath = Uri.fromFile(tempSignatureFile);
            Intent intent = new Intent(activity, CRCollectSignatureActivity.class);
            intent.putExtra("CRSIG_EXTRA_OUTPUT_URI", signaturePath);
            intent.putExtra("CRCSIG_EXTRA_CALLBACK", new SignatureCallback(FileCollectView.this));
            activity.startActivity(intent);
        }
    }

    /**
     * Only builds a File path and writes nothing. On failure it logs, shows errorMsgId unless that
     * is -1, and returns null, which makes captureSignature do nothing.
     */
    public final File createTempFile(String tempFilename, int errorMsgId) {
        try {
            File dataDir = FileChooserActivity.getChooserCacheDir(activity);
            return new File(dataDir, tempFilename);
        } catch (Exception e) {
            Log.e("readr", "Failed to create capture signature temp file", e);

            if (errorMsgId != -1) {
                ToastUtils.showToastRes(activity, errorMsgId, Toast.LENGTH_LONG);
            }
        }
        return null;
    }


    public final String getFileName() {
        if (cachedFileName == null) {
            cachedFileName = CrcFileUtils.buildFileId(questionName);
        }
        return cachedFileName;
    }


    /**
     * Reports for any other loader's file info are ignored, compared by reference. VERIFIED forces
     * the progress to 100, which hides the bar.
     */
    @Override
    public void onStatusChanged(ImageStatus statusCode, CollectFileInfo info) {
        if (transfer != null && transfer.getFileInfo() == info) {
            if (ImageStatus.VERIFIED.equals(statusCode)) {
                this.onImageProgress(100, 100, info);
            }
            postRefresh();
        }
    }


    @Override
    public void onImageProgress(long totalWritten, long contentLength, CollectFileInfo info) {
        if (transfer != null && transfer.getFileInfo() == info) {
            // Percentage of bytes written, e.g. 512 of 2048 gives 25; a zero content length gives
            // 0 rather than dividing by zero.
            float progress = contentLength == 0 ? 0 : 100 * (totalWritten/(float)contentLength);
            this.runOnUi(new Runnable() {
                @Override
                public void run() {
                    setProgress((int)progress);
                }
            });
        }
    }

    /**
     * The bitmap is kept only when it belongs to the current loader and is shown on the next
     * refresh.
     */
    @Override
    public void onImageLoaded(Bitmap image, CollectFileInfo info) {
        if (transfer != null && transfer.getFileInfo() == info) {
            fileBitmap = image;
            postRefresh();
        }
    }




    public ValueCallback fileChooserCallback = new ValueCallback<FileChooserActivity.ChooserResult>() {
        @Override
        public void onReceiveValue(FileChooserActivity.ChooserResult result) {
            deliverUri(FileCollectView.this, result.uri);
        }
    };

    public static void deliverUri(FileCollectView view, Uri uri) {
        view.loadFromUri(uri);
    }

    public static void refreshView(FileCollectView view) {
        view.updateViewState();
    }



    /**
     * Views awaiting a signature, keyed by their toString; the map is created on first
     * registration.
     */
    public static LinkedHashMap pendingCallbacks;

    /**
     * Holds only the key, not the view, and removes the entry when the signature arrives, so each
     * registration delivers at most once.
     */
    public static class SignatureCallback implements CRCollectSignatureActivity.SignatureCallback {

        public String viewKey;

        public SignatureCallback(FileCollectView collectView) {
            if (pendingCallbacks == null) {
                pendingCallbacks = new LinkedHashMap();
            }
            viewKey = collectView.toString();
            pendingCallbacks.put(viewKey, collectView);
        }

        @Override
        public void onSignatureCaptured(Bitmap signature, Uri signaturePath) {
            FileCollectView collectView = pendingCallbacks == null
                    ? null
                    : (FileCollectView) pendingCallbacks.remove(viewKey);
            if (collectView != null) {
                deliverUri(collectView, signaturePath);
            }
        }
    }


    /**
     * Sets the lock directly, without a refresh, and returns the value given.
     */
    public static boolean setLockedFlag(FileCollectView view, boolean lockState) {
        view.locked = lockState;
        return lockState;
    }

    public static FileThumbnailLoader getTransfer(FileCollectView view) {
        return view.transfer;
    }


    /**
     * Opens the loader's Uri; if opening throws, the Uri is shown in a toast instead.
     */
    public final void viewFile() {
        if (transfer != null && transfer.getUri() != null) {
            try {
                AppUtils.openUrl(activity, transfer.getUri());
            } catch (Exception e) {
                ToastUtils.showToast(activity, "" + transfer.getUri(), Toast.LENGTH_SHORT);
            }
        }
    }

    public static Activity getActivity(FileCollectView view) {
        return view.activity;
    }

    public static void setProgressFrom(FileCollectView view, int progress) {
        view.setProgress(progress);
    }

    /**
     * valueOf throws for unknown or null names, which gives false here.
     */
    public static boolean isValidQuestionType(String questionType) {
        boolean valid = false;
        try {
            QuestionType.valueOf(questionType);
            valid = true;
        } catch (Exception e) {
            // not a known question type
        }
        return valid;
    }

    /**
     * unknown_qtype is the fallback for invalid type names and leaves no capture buttons visible.
     */
    public enum QuestionType { unknown_qtype, filecollect, imagecollect };

    public enum CaptureSource { camera_and_gallery, camera, gallery, signature };


}
