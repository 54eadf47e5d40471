/*
 * Holds a collected file's metadata as string fields in a JSONObject, built either from explicit
 * values or from stored JSON text, and serialises it back with toString. Setters and getters all
 * pass through putField and getField, so a missing key reads as null and writing null removes the
 * key. The scan value is sanitised and substituted into filenames and upload paths, and
 * markBlocked clears the transfer status and freezes it against later setTransferStatus calls.
 */
package com.norsatix.android.torvovia;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collect file info
 */
public class CollectFileInfo {
    /**
     * Characters kept by sanitize besides letters and digits; the static block sorts the array
     * because sanitize looks them up with Arrays.binarySearch.
     */
    public static char[] sSafeChars = new char[]{'_', '-', '.', ' '};
    public static int sMaxLength = 200;

    static {
    	Arrays.sort(sSafeChars);
    }

    public final JSONObject fields;
    /**
     * Once true, setTransferStatus ignores every call; only markBlocked sets it.
     */
    public boolean pendingUpload;

    public CollectFileInfo(String crcFileId, long size, String mimeType, String scanValue) {
        // initialize fields
        fields = new JSONObject();

        // set initial fields
        setCrcFileId(crcFileId);
        setSize(size + "");
        setMimeType(mimeType);
        setScanValue(scanValue);
        // New entries start in the LOADING transfer status, so isUntransferred is false until the
        // status key is removed.
        setTransferStatus(ImageLoadListener.ImageStatus.LOADING.toString());
    }

    public static String safeToString(JSONObject json)
	{
		// Serialisation holds the object's monitor, so other code that synchronises on the same
		// JSONObject cannot change it mid-write.
		synchronized (json)
		{
			try
			{
				return json.toString();
			}
			catch (Exception e)
			{
				Log.e("readr", "CRCollectFileInfo.toString() Failed", e);
				TorvoVia.logException("file_collect_to_string_sync_exception", e);

				try
				{
					// rebuild the object from its own keys and try again
					JSONArray names = json.names();
					if (names == null)
						return null;
					String[] keys = new String[names.length()];
					for (int i = 0; i < keys.length; i++)
						keys[i] = names.getString(i);

					// The copy constructor takes only the listed keys, giving a fresh object to
					// serialise; null is returned if the object has no keys or this attempt also
					// fails.
					return new JSONObject(json, keys).toString();
				}
				catch (Exception e1)
				{
					Log.e("readr", "CRCollectFileInfo.toString() Failed[2]", e1);
					TorvoVia.logException("file_collect_to_string_sync_exception", e1);
				}
			}
		}

		return null;
	}

	public void setSha1(String v)
	{
		putField("sha1", v);
	}

	public void setScanValue(String v)
	{
		putField("scan_value", v);
	}

	public void setSize(String v)
	{
		putField("size", v);
	}

	public void setStorageFileId(String v)
	{
		putField("storage_file_id", v);
	}

	public void setTransferStatus(String v)
	{
		// Blocked entries keep their cleared status; a null value is logged and otherwise ignored,
		// so this setter never removes the key.
		if (pendingUpload)
			return;
		if (v == null)
		{
			TorvoVia.logEventWithMap("file_collect_blocked", null);
			return;
		}
		putField("__crc_file_transfer_status__", v);
	}

	public void setTransferType(String v)
	{
		putField("__crc_file_transfer_type__", v);
	}

	public void setUploadPath(String v)
	{
		// safe upload path
		v = applyScanValue(v);

		putField("upload_path", v);
    }

    public ImageLoadListener.ImageStatus getStatus() {
        String statusStr = getTransferStatusName();
        // An absent status is reported as VERIFIED; a status text that matches no ImageStatus
        // constant after upper-casing is logged and reported as UNKNOWN_STATUS, while for example
        // "loading" maps to LOADING.
        if (statusStr == null) {
            return ImageLoadListener.ImageStatus.VERIFIED;
        }

        try {
            return ImageLoadListener.ImageStatus.valueOf(statusStr.toUpperCase());
        } catch (Exception e) {
            HashMap<String, String> map = new HashMap<>();
            map.put("Status", statusStr);
            TorvoVia.logEventWithMap("file_collect_unknown", map);
            return ImageLoadListener.ImageStatus.UNKNOWN_STATUS;
        }
    }

    public String getCrcFileId() {
        return getField("crc_file_id");
    }

    public String getDbxHash() {
        return getField("dbx_hash");
    }

    public final String getField(String fieldName) {
        try {
            return fields.getString(fieldName);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getFilename() {
        return getField("filename");
    }

    public String getLink() {
        return getField("link");
    }

    public String getMd5() {
        return getField("md5");
    }

    public String getMimeType() {
        return getField("mime_type");
    }

    public String getSha1() {
        return getField("sha1");
    }

    public String getScanValue() {
        return getField("scan_value");
    }

    public String getSize() {
        return getField("size");
    }

	public String getStorageFileId()
	{
		return getField("storage_file_id");
	}

	public String getTransferStatusName()
	{
		return getField("__crc_file_transfer_status__");
	}

	public String getUploadPath()
	{
		return getField("upload_path");
	}

	/**
	 * replace the scan value placeholders with the sanitized scan value
	 */
	public final String applyScanValue(String filename)
	{
		// replace scan value and enforce limitations
		String scanValue = getScanValue();
		if (scanValue != null && filename != null)
		{
			// Only the scan value is sanitised; the rest of the filename is kept as given. For
			// scan value "a/b" and filename "$(SCAN_VALUE).jpg" the result is "a_b.jpg".
			scanValue = sanitize(scanValue);

			// tokenized form
			filename = filename.replace("$(SCAN_VALUE)", scanValue);
			// legacy form
			filename = filename.replace("__SCAN_VALUE__", scanValue);
		}

		return filename;
	}

	public boolean hasCrcFileId()
	{
		return getCrcFileId() != null;
	}

	public boolean isUntransferred()
	{
		return getTransferStatusName() == null;
	}

	public void markBlocked()
    {
        // Setting the flag blocks later setTransferStatus calls; the null written next through
        // putField removes the status key, which setTransferStatus refuses to do, so
        // isUntransferred becomes true and getState reports UPLOADED.
        pendingUpload = true;

		// remove all storage info
		putField("__crc_file_transfer_status__", null);
		setScanValue(null);
	}

	public void setCrcFileId(String v)
	{
		putField("crc_file_id", v);
	}

	@Override
	public String toString()
	{
		return safeToString(fields);
	}

    public void setDbxHash(String v) {
        putField("dbx_hash", v);
    }

    public final void putField(String fieldName, String value) {
        try {
            // NOTE: all fields are strings at the moment
            fields.put(fieldName, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFilename(String v) {
        // apply scan value if present
        v = applyScanValue(v);

        putField("filename", v);
    }

    public void setLink(String v) {
        putField("link", v);
    }

    public void setMd5(String v) {
        putField("md5", v);
    }

    public void setMimeType(String v) {
        putField("mime_type", v);
    }

    public final String sanitize(String name) {
        // enforce max length
        if (name.length() > sMaxLength)
            name = name.substring(0, sMaxLength);

        // By here the value has been cut to sMaxLength, so a 250-character value yields 200
        // characters before any replacement.
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Any character that is neither a letter or digit nor one of the sorted safe
            // characters becomes an underscore, e.g. "a:b/c" becomes "a_b_c".
            if (!Character.isLetterOrDigit(chars[i]) && Arrays.binarySearch(sSafeChars, chars[i]) < 0) {
                chars[i] = '_';
            }
        }
        return new String(chars);
    }

    public CollectFileInfo(String v) throws JSONException {
        this.fields = new JSONObject(v);

        // an entry with a file id but no transfer status is marked blocked
        if (getCrcFileId() != null) {
            String trnStatus = getTransferStatusName();
            if (trnStatus == null) {
                // markBlocked also sets pendingUpload and drops the scan value, so a reloaded
                // entry like this can no longer change its status through setTransferStatus.
                markBlocked();
            }
        }
    }

}
