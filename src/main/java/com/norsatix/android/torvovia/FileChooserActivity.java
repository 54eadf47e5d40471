/*
 * Lets a caller pick a file for a waiting callback, either by capturing a photo or video into a
 * fresh cache file or by choosing a document. The caller stores a callback in one of the static
 * fields and starts the activity with extras for file type, source and camera facing. onCreate
 * builds the matching camera and document intents and launches one chooser. onActivityResult picks
 * the returned Uri or the capture file, hands it to the callbacks on a worker thread through
 * deliverResult, and then finishes. The static helpers create temp file Uris, read EXIF rotation
 * and prune the chooser cache folder.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileChooserActivity extends BaseActivity {
    /**
     * Request code for the single chooser launch; onActivityResult delivers a result only when it
     * carries this code.
     */
    private static final int REQUEST_CODE = 99873;
    /**
     * Provider Uri of the temp file the camera writes into. It is the result whenever the returned
     * intent has no usable data Uri, and it is saved across recreation under the key file_uri.
     */
    public Uri photoUri;
    /**
     * Set by the caller before launch and shared by all instances. onCreate finishes at once when
     * both this and pendingLegacyCallback are null, and deliverResult clears both.
     */
    public static ValueCallback pendingCallback;
    /**
     * Receives a ChooserResult that holds the raw result intent as well as the Uri, rather than
     * the Uri alone.
     */
    public static ValueCallback pendingLegacyCallback;

    public enum FileSource {
        CAMERA,
        DOCUMENTS,
        ALL
    }

    public enum FileType {
        IMAGE,
        VIDEO,
        ALL
    }

    /**
     * Delivers one result to whichever callbacks are set and then nulls both, so a later call
     * finds nothing to notify. onActivityResult runs this on a background thread, so the callbacks
     * are invoked off the UI thread.
     */
    public final void deliverResult(Intent intent, Uri uri) {
        if (pendingCallback != null) {
            pendingCallback.onReceiveValue(uri);
        }
        if (pendingLegacyCallback != null) {
            pendingLegacyCallback.onReceiveValue(new ChooserResult(intent, uri));
        }
        pendingCallback = null;
        pendingLegacyCallback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((pendingCallback == null) && (pendingLegacyCallback == null)) {
            // Just a sanity check.
            ToastUtils.showToastRes(this, StringIds.fileChooserNoCallback, Toast.LENGTH_LONG);
            finish();
            return;
        }
        setContentView(LayoutIds.activityFileChooser);
        if (savedInstanceState != null) {
            // The chooser was already launched before recreation; onRestoreInstanceState restores
            // photoUri, and its result arrives in onActivityResult.
            return;
        }
        Intent inIntent = getIntent();
        Serializable fileType = inIntent.getSerializableExtra("cr_file_type_extra");

        String photoName;
        String[] captureActions;
        String docsMimeTypes;
        // A missing or unknown type extra gives null here and falls to the last branch. That
        // branch offers both capture actions, any MIME type and a suffix with no extension.
        if (FileType.IMAGE.equals(fileType)) {
            photoName = "creadr.jpg";
            captureActions = new String[]{MediaStore.ACTION_IMAGE_CAPTURE};
            docsMimeTypes = "image/*";
        } else if (FileType.VIDEO.equals(fileType)) {
            photoName = "creadr.mp4";
            captureActions = new String[]{MediaStore.ACTION_VIDEO_CAPTURE};
            docsMimeTypes = "video/*";
        } else {
            photoName = "creadr";
            captureActions = new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE};
            docsMimeTypes = "*/*";
        }
        boolean useFrontCamera = inIntent.getBooleanExtra("cr_file_front_camera_extra", false);
        // When the temp file cannot be created this is null and no camera intents are built, so
        // only the document picker remains.
        photoUri = createTempFileUri(photoName, this, StringIds.fileChooserTempFileError);

        List<Intent> cameraIntents = new ArrayList<>();
        if (photoUri != null) {
            // One explicit intent is built for each capture action and each activity that handles
            // it. For example, type ALL with two camera apps that each handle both actions yields
            // four intents.
            for (String action: captureActions) {
                Intent capture = new Intent(action);
                PackageManager pm = getPackageManager();
                List<ResolveInfo> list = pm.queryIntentActivities(capture, 0);
                for (ResolveInfo res : list) {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(capture);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // Lets the chosen camera app write into the provider Uri passed as
                    // EXTRA_OUTPUT.
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Each branch puts three extras that name the same camera facing under
                    // different keys.
                    if (useFrontCamera) {
                        intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
                        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                    } else {
                        intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);
                        intent.putExtra("android.intent.extras.LENS_FACING_BACK", 1);
                        intent.putExtra("android.intent.extra.USE_BACK_CAMERA", true);
                    }
                    cameraIntents.add(intent);
                }
            }
        }

        // The document intent uses the MIME pattern chosen above; CATEGORY_OPENABLE limits results
        // to Uris that can be opened as streams.
        Intent docsIntent = new Intent(Intent.ACTION_GET_CONTENT);
        docsIntent.addCategory(Intent.CATEGORY_OPENABLE);
        docsIntent.setType(docsMimeTypes);
        String title = getString(StringIds.fileChooserTitle);

        Serializable fileSource = inIntent.getSerializableExtra("cr_file_source_extra");

        Intent chooserIntent;
        // For camera only, zero intents show a toast and finish, and one intent is launched
        // directly. With more, the first becomes the chooser target and the rest are added as
        // initial intents, so three intents give a chooser of the first plus two extras.
        if (FileSource.CAMERA.equals(fileSource)) {
            if (cameraIntents.isEmpty()) {
                ToastUtils.showToastRes(this, StringIds.fileChooserNoCameraApp, Toast.LENGTH_SHORT);
                finish();
                return;
            } else if (cameraIntents.size() == 1) {
                chooserIntent = cameraIntents.remove(0);
            } else {
                chooserIntent = Intent.createChooser(cameraIntents.remove(0), title);
            }
            // After a single intent is removed the list is empty, so a direct launch gets no
            // initial intents.
            if (!cameraIntents.isEmpty()) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
            }
        } else if (FileSource.DOCUMENTS.equals(fileSource)) {
            // Documents only: the camera intents built above are not offered.
            chooserIntent = Intent.createChooser(docsIntent, title);
        } else {
            // For ALL or any other source value, the document picker is shown with every camera
            // intent offered alongside it.
            chooserIntent = Intent.createChooser(docsIntent, title);
            if (!cameraIntents.isEmpty()) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
            }
        }

        // Pruning runs before launch; the temp file just created is newer than one hour, so it is
        // kept.
        deleteOldFiles(this);
        startActivityForResult(chooserIntent, REQUEST_CODE);
    }

    /**
     * The first argument is the temp file suffix, so creadr.jpg yields a name that starts with tmp
     * and ends with creadr.jpg. The Uri comes from the FileProvider at the package name plus
     * .fileprovider. Any exception is logged and gives null, with a toast unless errorText is -1.
     */
    public static Uri createTempFileUri(String ext, Context context, int errorText) {
        Uri uri = null;
        try {
            File storageDir = getChooserCacheDir(context);
            File file;
            file = File.createTempFile("tmp", ext, storageDir);
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            Log.e("readr", "Failed to create temp file with suffix = " + ext, e);
            if (errorText != -1) {
                ToastUtils.showToastRes(context, errorText, Toast.LENGTH_LONG);
            }
        }

        return uri;
    }

    /**
     * Maps the EXIF orientation to degrees: normal gives 0, and the three rotations give 90, 180
     * or 270. A missing tag reads as 0 and falls to the default, as mirrored orientations do. That
     * case, an unreadable Uri and any exception all return -1.
     */
    public static float readExifRotation(Context context, Uri photoUri) {
        try {
            ExifInterface exif = openExifInterface(context, photoUri);
            if (exif == null) {
                return -1;
            }
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return 0.0f;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90.0f;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180.0f;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270.0f;
            default:
                return -1f;
            }
        } catch (Exception e) {
            Log.e("readr", "getExifAngle error", e);
            return -1f;
        }
    }

    /**
     * Returns null for a null Uri, a null stream from the resolver, or any exception. The
     * try-with-resources closes the stream after the ExifInterface constructor has parsed it.
     */
    public static ExifInterface openExifInterface(Context context, Uri uri) {
        if (uri == null) {
            Log.e("readr", "getExifInterface error: URI is null.");
            return null;
        }
    
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                Log.e("readr", "getExifInterface error: ContentResolver returned null InputStream for Uri: " + uri.toString());
                return null;
            }
            return new ExifInterface(inputStream);
        } catch (Exception e) {
            Log.e("readr", "getExifInterface error processing URI: " + uri.toString(), e);
            return null;
        }
    }

    /**
     * Prefers the external cache and falls back to the internal one, returning null only if both
     * are null. The mkdirs result is not checked, so an existing folder is returned as it is.
     */
    public static File getChooserCacheDir(Context context) {
        // Look for the cache folder.
        File cacheFolder = context.getExternalCacheDir();
        if (cacheFolder == null) {
            cacheFolder = context.getCacheDir();
        }
        // A separate subfolder ensures that we don't delete other files in the cache.
        if (cacheFolder != null) {
            cacheFolder = new File(cacheFolder, context.getString(StringIds.fileChooserFolderName));
            cacheFolder.mkdirs();
        }
        return cacheFolder;
    }

    public static void deleteOldFiles(Context context) {
        // Deletes up to 10 files older than one hour from the chooser cache folder.
        try {
            File cacheFolder = getChooserCacheDir(context);
            // fileCount and totalSizeBefore cover every listed file. totalSizeAfter sums only the
            // files picked for deletion, and count counts successful deletes.
            long fileCount = 0;
            long totalSizeBefore = 0;
            long totalSizeAfter = 0;
            long count = 0;
            if (cacheFolder != null) {
                File[] files = cacheFolder.listFiles();
                if (files == null) {
                    files = new File[0]; // listFiles() returns null when the folder can't be read.
                }
                fileCount = files.length;
                for (File file : files) {
                    totalSizeBefore += file.length();
                    // The cutoff is now minus 1000*60*60 = 3,600,000 ms, so a file last modified
                    // 90 minutes ago qualifies and one modified 30 minutes ago does not. count
                    // grows only on a successful delete, so a failed delete does not use up the
                    // ten-file limit. Old files beyond the limit wait for the next call.
                    if ((new Date(file.lastModified()).before(new Date(System.currentTimeMillis() - 1000 * 60 * 60)) // 1h
                            && count < 10)) {
                        totalSizeAfter += file.length();
                        if (file.delete()) {
                            count++;
                        }
                    }
                }
            }
            // The After line is the listed size minus the size picked for deletion.
            Log.d("readr", "Filechooser garbage collection:\n"
                    + " -> Before:  " + Formatter.formatShortFileSize(context, totalSizeBefore) + " (" + fileCount + " files)\n"
                    + " -> Deleted: " + Formatter.formatShortFileSize(context, totalSizeAfter) + " (" + count + " files)\n"
                    + " -> After:   " + Formatter.formatShortFileSize(context, totalSizeBefore - totalSizeAfter));
        } catch (Exception e) {
            Log.e("readr", "Trouble cleaning file chooser cache folder", e);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Delivers only for this request code and while a callback is pending; otherwise it just
        // finishes.
        if ((REQUEST_CODE == requestCode) && ((pendingCallback != null) || (pendingLegacyCallback != null))) {
            Uri uri = photoUri;
            // The returned data Uri wins only when the intent carries one and is not tagged with a
            // capture action, as with a picked document. Camera results fall back to photoUri.
            if ((data != null) && (data.getData() != null)
                    && !MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction())
                    && !MediaStore.ACTION_VIDEO_CAPTURE.equals(data.getAction())) {
                uri = data.getData();
            }
            // Any result other than RESULT_OK, such as a cancel, delivers null so the callbacks
            // still get a value.
            final Uri intentResultUri = (resultCode == Activity.RESULT_OK) ? uri : null;
            // Delivery runs on a new thread, and finish is posted back to the UI thread after it
            // returns, so the activity stays open until the callbacks have run.
            Thread thread = new Thread(() -> {
                deliverResult(data, intentResultUri);
                runOnUiThread(() -> finish());
            });
            thread.start();
        } else {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate skips the launch on recreation, but the pending result still needs the capture
        // target, so it is saved here. onRestoreInstanceState reads it back from the same key.
        savedInstanceState.putParcelable("file_uri", photoUri);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoUri = savedInstanceState.getParcelable("file_uri");
    }

    /**
     * Value handed to pendingLegacyCallback: the raw result intent, which may be null, and the
     * resolved Uri, which is null unless the result was RESULT_OK.
     */
    public static class ChooserResult {
        public final Intent intent;
        public final Uri uri;

        public ChooserResult(Intent intent, Uri uri) {
            this.intent = intent;
            this.uri = uri;
        }
    }
}
