/*
 * Finds file-transfer entries inside stored form answers, prepares local copies of picked images
 * or files for upload, and runs or counts pending transfers. Answer text is parsed into
 * CollectFileInfo objects, and the local copy goes into a crcfiles folder under app storage, named
 * by an id from formatFileId. findTransferRecord and listTransferFiles later pick that id apart by
 * its s/q/u/d/t letters. Image scaling runs calculateInSampleSize and then decodeScaledBitmap, and
 * each one consumes its stream, so decodeScaledBitmapFromUri opens the URI twice.
 * transferPendingFiles writes updated transfer text back into the answers map it is given.
 */
package com.norsatix.android.torvovia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CrcFileUtils {
    /**
     * SQL LIKE argument whose % wildcards match the quoted status marker anywhere in the answers
     * column, used by countCloudReadyAnswersWith.
     */
    public static final String[] answerStatusLikeArgs =
            new String[] { "%\"__crc_file_transfer_status__\"%" };

    public static CollectFileInfo parseFileTransfer(String answer)
    {
        // A cheap substring check skips the JSON parse for answers that cannot hold a transfer;
        // any parse exception is swallowed and yields null.
        if (answer != null && answer.contains("crc_file_id")) {
            try {
                CollectFileInfo transfer = new CollectFileInfo(answer);
                // An answer that parses but has no crc file id is not treated as a transfer.
                if (transfer.getCrcFileId() != null)
                    return transfer;
            } catch (Exception e) { }
        }
        return null;
    }

    public static CollectFileInfo[] parseFileTransfers(LinkedHashMap<Object, Object> answers)
    {
        LinkedList<CollectFileInfo> transfers = new LinkedList<>();
        // Results keep the map's iteration order, and answers that are not transfers are dropped,
        // so the array can be shorter than the map.
        for (Map.Entry<Object, Object> entry : answers.entrySet()) {
            CollectFileInfo transfer = parseFileTransfer(entry.getValue().toString());
            if (transfer != null)
                transfers.add(transfer);
        }
        return transfers.toArray(new CollectFileInfo[transfers.size()]);
    }

    public static CollectFileInfo[] parseFileTransfersFromJson(String answersJson)
    {
        // Starts as an empty array so callers get no null when the JSON is null or has no transfer
        // id.
        CollectFileInfo[] transfers = new CollectFileInfo[0];
        if (answersJson != null && answersJson.contains("crc_file_id"))
            transfers
                    = parseFileTransfers(QnaFormBuilder.parseAnswersMap(answersJson, false));
        return transfers;
    }

    public static boolean saveBitmapToUri(Bitmap bitmap, Uri file) {
        boolean result = false;
        FileOutputStream outStream = null;
        try {
            // Only the URI's path is used, so this writes a plain file and overwrites any existing
            // content.
            outStream = new FileOutputStream(file.getPath(), false);
            // PNG is lossless, so the quality value 100 has no effect on size; the result is false
            // when compress fails or on an IOException.
            result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        } catch (IOException e) {
            Log.e("readr", "Trouble saving Bitmap to Uri", e);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e2) { }
            }
        }
        return result;
    }

    public static File getTransferFile(Context context, CollectFileInfo transfer)
    {
        if (context != null && transfer != null) {
            File parent = getCacheCrcDir(context);
            // mkdirs returns false when the folder already exists, so isDirectory covers that
            // case; the file lives in the cache folder, unlike getCrcFile.
            if (parent.mkdirs() || parent.isDirectory())
                return new File(parent, transfer.getCrcFileId());
        }
        return null;
    }

    public static File copyUriToFile(Context context, Uri uri, File file)
    {
        if (uri == null) return null;
        BufferedInputStream inStream = null;
        BufferedOutputStream outStream = null;
        File resultFile = null;
        try {
            inStream = new BufferedInputStream(
                    context.getContentResolver().openInputStream(uri));
            outStream = new BufferedOutputStream(
                    new FileOutputStream(file, false));
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at end of stream, which ends the loop; data goes over in 1 KB
            // chunks.
            while ((count = inStream.read(buffer)) > 0)
                outStream.write(buffer, 0, count);
            resultFile = file;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                try { inStream.close(); }
                catch (IOException e) { e.printStackTrace(); }
            }
            if (outStream != null) {
                try { outStream.close(); }
                catch (IOException e) { e.printStackTrace(); resultFile = null; }
            }
        }
        // Returns null on any read or write error, or if the target file does not exist
        // afterwards.
        return resultFile != null && resultFile.exists() ? resultFile : null;
    }

    public static File prepareImageFile(Context context, Uri imageUri, String transferId,
                                 JSONObject configJson, String suggestedMime)
    {
        if (imageUri == null) return null;
        AdapterSettings config = null;
        // AdapterSettings rethrows a JSONException undeclared, so only a catch-all can catch it.
        try { config = new AdapterSettings(configJson); }
        catch (Exception e) { }
        // Only a positive rotation triggers rotation below; zero or a negative value leaves the
        // image as read.
        float rotation = FileChooserActivity.readExifRotation(context, imageUri);
        int resize = 0;
        int compress = 100; // compression level ranges from 0 (high) to 100 (low)
        if (config != null) {
            resize = config.getImageResize();
            compress = config.getCompressQuality();
        }
        // With no resize, full quality and no rotation, the image is copied byte for byte at the
        // end instead of being decoded.
        if (resize > 0 || compress < 100 || rotation > 0) {
            boolean finalImage = false;
            Bitmap sourceBM = null;
            File tempFile = getCrcFile(context, transferId);
            OutputStream outStream = null;
            try {
                Bitmap resizedImage = null;
                if (resize > 0)
                    resizedImage = decodeScaledBitmapFromUri(context, imageUri, resize, true);
                if (resizedImage != null || (compress < 100 || rotation > 0)) {
                    // When no resized bitmap exists, compression or rotation still needs pixels,
                    // so the full image is decoded.
                    sourceBM = resizedImage != null
                            ? resizedImage : loadFullBitmap(context, imageUri);
                }
                if (sourceBM != null) {
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                    // Output is JPEG unless the suggested MIME type names PNG.
                    if (suggestedMime != null && suggestedMime.toLowerCase().contains("png"))
                        format = Bitmap.CompressFormat.PNG;
                    if (rotation > 0)
                        sourceBM = rotateBitmap(sourceBM, rotation, true);
                    outStream = new BufferedOutputStream(new FileOutputStream(tempFile, false));
                    finalImage = sourceBM.compress(format, compress, outStream);
                }
            } catch (Exception e) {
                Log.e("readr", "Trouble resizing image.", e);
            } finally {
                // The source bitmap is recycled after writing, both on success and on failure.
                if (sourceBM != null)
                    sourceBM.recycle();
                if (outStream != null) {
                    try { outStream.close(); }
                    catch (IOException e) { }
                }
            }
            // Re-encoding succeeded only if compress returned true; otherwise control falls
            // through to a raw copy into the same target file.
            if (finalImage)
                return tempFile.exists() ? tempFile : null;
        }
        return copyUriToFile(context, imageUri, getCrcFile(context, transferId));
    }

    public static File getCrcFile(Context context, String fileId)
    {
        if (context != null && fileId != null) {
            File parent = getFilesCrcDir(context);
            // Same folder check as getTransferFile, but under the persistent files folder.
            if (parent.mkdirs() || parent.isDirectory())
                return new File(parent, fileId);
        }
        return null;
    }

    public static Question findTransferRecord(CollectFileInfo fileTransfer)
    {
        if (fileTransfer != null && MainActivities.instance != null
                && MainActivities.instance.service != null)
        {
            String recordName = null;
            String crcFileId = fileTransfer.getCrcFileId();
            if (crcFileId != null) {
                // The id follows formatFileId's layout, so the question name lies between the
                // first 'q' and the next 'u'; for example "s7q12u3d9t100" gives "12". A 'q' in the
                // first position gives no name.
                int index = crcFileId.indexOf("q");
                if (index > 0) {
                    int end = crcFileId.indexOf("u", index);
                    if (end > 0)
                        recordName = crcFileId.substring(index + 1, end);
                }
            }
            if (recordName != null)
                return MainActivities.instance.service.findQuestionByName(recordName);
        }
        return null;
    }

    public static String buildFileId(String question)
    {
        // Each missing part falls back to "_" so the id keeps its letter layout.
        String service = MainActivities.instance != null
                && MainActivities.instance.service != null
                ? MainActivities.instance.service.serviceId : "_";
        String user = TorvoVia.session != null
                && TorvoVia.session.currentServices != null
                ? TorvoVia.session.currentServices.userId : "_";
        String device = TorvoVia.session != null
                && TorvoVia.session.currentServices != null
                ? TorvoVia.session.currentServices.deviceId : "_";
        return formatFileId(service, question, user, device);
    }

    public static String formatFileId(String service, String q, String user, String device)
    {
        // The millisecond timestamp at the end keeps ids for the same service, question, user and
        // device apart across calls.
        return String.format(Locale.ENGLISH,
                "s%sq%su%sd%st%d", service, q, user, device, System.currentTimeMillis());
    }

    public static Bitmap loadFullBitmap(Context context, Uri imageUri)
    {
        // With Integer.MAX_VALUE the sample size loop never runs and decodeScaledBitmap keeps the
        // decoded size, so the image is read at full resolution.
        return decodeScaledBitmapFromUri(context, imageUri, Integer.MAX_VALUE, false);
    }

    public static int calculateInSampleSize(int maxSize, boolean mixDimension, InputStream data)
    {
        // First decode with inJustDecodeBounds = true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the bounds are read, but the stream is still consumed, so the caller must open a
        // new one to decode pixels.
        BitmapFactory.decodeStream(data, null, options);

        // Calculate inSampleSize
        int height = options.outWidth;
        int width = options.outHeight;
        int inSampleSize = 1;

        // Halving is driven by the smaller side. Without mixDimension the sample doubles only when
        // the halved side is still too big, so the decode stays above maxSize: a 4000 px side with
        // maxSize 1000 halves to 2000 (sample 2), then to 1000 (no doubling), giving 2. With
        // mixDimension it doubles on every halving, giving 4.
        while (Math.min(width, height) > maxSize) {
            height /= 2;
            width /= 2;
            if (mixDimension || Math.min(width, height) > maxSize)
                inSampleSize *= 2;
        }

        return inSampleSize;
    }

    public static Bitmap decodeScaledBitmap(int inSampleSize, int maxSize, InputStream data, boolean accurate)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        Bitmap resizedBitmap = BitmapFactory.decodeStream(data, null, options);
        int newW = resizedBitmap.getWidth();
        int newH = resizedBitmap.getHeight();

        // A missing or unbounded size becomes the current longer side, so no extra scaling
        // happens.
        if (maxSize == Integer.MAX_VALUE || maxSize <= 0)
            maxSize = Math.max(newW, newH);

        // Scales so the longer side equals maxSize: 2000x3000 with maxSize 1000 uses factor 0.333
        // and gives 666x1000. With accurate set, a smaller bitmap is also scaled up; without it,
        // only larger ones shrink.
        if (Math.max(newW, newH) != maxSize && (accurate || Math.max(newW, newH) >= maxSize))
        {
            float scaleFactor = (float)maxSize / Math.max(newW, newH);
            Bitmap extraSmallBM = Bitmap.createScaledBitmap(resizedBitmap,
                    (int)(newW * scaleFactor), (int)(newH * scaleFactor), true);
            resizedBitmap.recycle();
            resizedBitmap = extraSmallBM;
        }

        return resizedBitmap;
    }

    // Decodes the image scaled down to the given maximum size.
    public static Bitmap loadScaledBitmap(Context context, Uri imageUri, int maxSize) {
        return decodeScaledBitmapFromUri(context, imageUri, maxSize, false);
    }

    public static Bitmap decodeScaledBitmapFromUri(Context context, Uri imageUri, int maxSize, boolean skipIfNoSample)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        InputStream data = null;
        Bitmap resizedBitmap = null;
        try {
            // Open stream to read data from.
            data = context.getContentResolver().openInputStream(imageUri);

            // Decode just the bounds.
            int inSampleSize = calculateInSampleSize(maxSize, false, data);

            if (data != null)
                data.close();

            // Sample size 1 means the image already fits, so callers that asked to skip get null
            // and no pixels are decoded.
            if (inSampleSize == 1 && skipIfNoSample)
                return null;

            // Open stream again. Can't reuse after bounds call.
            data = context.getContentResolver().openInputStream(imageUri);

            // Decode sampled version, which will be about the right size.
            resizedBitmap = decodeScaledBitmap(inSampleSize, maxSize, data, true);

            if (data != null)
                data.close();
        }
        catch (Exception e) {
            // Errors are logged and the stream is closed; the result stays null unless decoding
            // had already finished.
            if (data != null) {
                try { data.close(); }
                catch (Exception e2) { e2.printStackTrace(); }
            }
            Log.e("readr", "Failed to get scaled bitmap from URI.", e);
        }

        return resizedBitmap;
    }

    public static Bitmap rotateBitmap(Bitmap original, float degrees, boolean recycle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotatedBitmap = Bitmap.createBitmap(original, 0, 0,
                original.getWidth(), original.getHeight(), matrix, true);
        // createBitmap may hand back the original instance, which must not be recycled while it is
        // being returned.
        if (recycle && original != rotatedBitmap)
            original.recycle();
        return rotatedBitmap;
    }

    public static Bitmap getThumbnail(Context context, int maxSize, Uri filePath, String mimeType)
    {
        Bitmap result = null;
        // Images are scaled to maxSize, and videos get a MINI_KIND frame read from the URI's file
        // path.
        if (mimeType != null && mimeType.contains("image")) {
            result = loadScaledBitmap(context, filePath, maxSize);
        } else if (mimeType != null && mimeType.contains("video")) {
            result = ThumbnailUtils.createVideoThumbnail(filePath.getPath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);
        }
        if (result != null)
            return result;
        else if (filePath != null && new File(filePath.getPath()).exists())
            return BitmapFactory.decodeResource(context.getResources(), DrawableIds.fileIcon);
        else
            return BitmapFactory.decodeResource(context.getResources(), DrawableIds.missingFileIcon);
    }

    public static long getAvailableBytes(Context context)
    {
        File path = context.getFilesDir();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Free space is the count of blocks available to the app times the block size, for the
        // volume holding the files folder.
        return availableBlocks * blockSize;
    }

    public static String getMimeType(Context context, Uri uri) {
        String mimeType;
        // Content URIs ask the resolver; other URIs go by lowercased file extension, then by
        // reading the image header, and the result can still be null.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
            if (mimeType == null) {
                mimeType = getImageMimeTypeFromFile(uri.getPath());
            }
        }
        return mimeType;
    }

    public static String getImageMimeTypeFromFile(String filename)
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, opts);
        // Only the header is decoded, so this gives null for files BitmapFactory cannot read,
        // without loading pixels.
        return opts.outMimeType;
    }

    public static File getCacheCrcDir(Context context)
    {
        return new File(context.getCacheDir(), "crcfiles");
    }

    public static File getFilesCrcDir(Context context)
    {
        return new File(context.getFilesDir(), "crcfiles");
    }

    public static File[] listTransferFiles(Context context, final String userId, final String serviceId)
    {
        File crcFilesDir = getFilesCrcDir(context);
        if (crcFilesDir.exists() && crcFilesDir.isDirectory()) {
            // Ids built by formatFileId hold "u<user>d" and "s<service>q", so substring checks on
            // the path select one user's or service's files; a null filter matches all.
            return crcFilesDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String name = file.getPath();
                    return (userId == null || name.contains("u" + userId + "d"))
                            && (serviceId == null || name.contains("s" + serviceId + "q"));
                }
            });
        }
        else {
            // An absent folder yields an empty array rather than null.
            return new File[0];
        }
    }

    public static boolean isFileTransferDone(String answer, boolean pendingFile)
    {
        // Blank answers count as done, and the locked marker counts as not done.
        if (answer == null || answer.trim().length() <= 0)
            return true; // treat empty responses as done
        else if ("__crc_file_transfer_locked__".equalsIgnoreCase(answer))
            return false;

        CollectFileInfo transfer = null;
        try {
            transfer = new CollectFileInfo(answer);
            // With pendingFile set, the result is whether the transfer is still untransferred;
            // otherwise it is whether an id exists.
            return pendingFile ? transfer.isUntransferred() : transfer.hasCrcFileId();
        } catch (Exception e) {
            e.printStackTrace();
            // If parsing itself failed, transfer is still null and the answer counts as done; a
            // failure after parsing counts as not done.
            return transfer == null;
        }
    }

    public static boolean isTransferStatus(String answer)
    {
        // Decided by parsing for a crc file id, not by the status marker that
        // containsTransferStatus looks for.
        return parseFileTransfer(answer) != null;
    }

    public static int countCloudReadyAnswers(SQLiteDatabase database, Context context)
    {
        return countCloudReadyAnswersWith(database, null, context);
    }

    public static int countCloudReadyAnswersWith(final SQLiteDatabase database, ImageLoadListener progress, Context context)
    {
        // -1 signals failure: it is kept if the query throws and replaces a zero count on error.
        int count = -1;
        Cursor rows = null;
        try {
            rows = database.rawQuery(
                    "SELECT answers, timestamp, tid FROM scanData WHERE answers LIKE ?",
                    answerStatusLikeArgs);
            count = rows.getCount();
            // One record object is reused for every row, reading from the database given here; its
            // values are cleared per row so fields from earlier rows do not leak.
            ScanRecord answers = new ScanRecord(new ContentValues(), context, false) {
                @Override
                public SQLiteDatabase getDatabase() {
                    return database;
                }
            };
            answers.lookup = progress;
            while (rows.moveToNext()) {
                answers.values.clear();
                DatabaseUtils.cursorRowToContentValues(rows, answers.values);
                // The count starts at all matching rows and drops one for each row whose
                // resolveCount is zero.
                if (answers.resolveCount() == 0)
                    count--;
            }
            rows.close();
            return count;
        } catch (Exception e) {
            Log.e("readr", "Trouble making answers cloud ready.", e);
            if (count == 0)
                count = -1;
            if (rows != null)
                rows.close();
            return count;
        }
    }

    public static int transferPendingFiles(LinkedHashMap<Object, Object> answers, ImageLoadListener display, Context context)
    {
        int transferred = 0;
        for (Map.Entry<Object, Object> entry : answers.entrySet()) {
            String recordName = entry.getKey().toString();
            String answer = entry.getValue().toString();
            boolean containsStatus = containsTransferStatus(answer);
            // Only answers carrying the status marker and not yet marked done are transferred.
            if (containsStatus && !isFileTransferDone(answer, true)) {
                CollectFileInfo transfer = null;
                try {
                    transfer = new CollectFileInfo(answer);
                    // The question's config JSON, looked up by the answer's key, selects and sets
                    // up the transfer, which then runs with the display listener.
                    BaseFileTransfer.newFileTransfer(context, QnaFormBuilder.findQuestion(recordName).configJson, transfer)
                            .transfer(display);
                    // A transfer that is still pending has its updated state written back under
                    // the same key and is not counted.
                    if (transfer.isUntransferred()) {
                        answers.put(recordName, transfer.toString());
                        continue;
                    }
                    transferred++;
                } catch (Exception e) {
                    TorvoVia.logException("file_collect_fix", e);
                    Log.e("readr", "File collect error.", e);
                    // A failure after parsing is still counted as processed, but a parse failure
                    // is not.
                    if (transfer != null)
                        transferred++;
                }
            }
        }
        return transferred;
    }

    public static boolean containsTransferStatus(String rawAnswerText)
    {
        // A plain substring test on the raw text; the text is not parsed.
        return rawAnswerText != null && rawAnswerText.contains("__crc_file_transfer_status__");
    }
}
