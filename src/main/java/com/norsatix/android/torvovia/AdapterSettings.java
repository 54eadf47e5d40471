/*
 * Reads an adapter's configuration out of a JSON object: the constructor keeps a private copy as
 * root plus its nested "adapter_details" object. The instance getters read image settings from
 * root and file naming and upload settings from adapterDetails. Every lookup goes through
 * optString or optBoolean, which turn a missing key into null or a given default instead of an
 * exception. The static helpers apply the same lookups to any adapter JSON passed in.
 */
package com.norsatix.android.torvovia;

import android.util.Log;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterSettings  {

    public JSONObject root = null;
    public JSONObject adapterDetails = null;

    public AdapterSettings(JSONObject json) {
        // Reparsing the text of json gives root its own copy, so later edits to the caller's
        // object do not reach these settings. A missing "adapter_details" makes getJSONObject
        // throw JSONException; propagate rethrows it unchanged although the constructor declares
        // nothing.
        try {
            this.root = new JSONObject(json.toString());
            this.adapterDetails = root.getJSONObject("adapter_details");
        } catch (Throwable t) {
            throw propagate(t);
        }
    }

    public static boolean isFrontCamera(JSONObject adapter) {
        return optBoolean(adapter, "front_camera", false);
    }

    public static String getAdapterType(JSONObject adapter) {
        return optString(adapter, "adapter_type");
    }

    public static String getCapture(JSONObject adapter) {
        return optString(adapter, "capture");
    }

    /**
     * getString throws JSONException for a missing key, and that case comes back as null, so
     * callers must check for null.
     */
    public static String optString(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Boolean optBoolean(JSONObject json, String key, Boolean defaultVal) {
        try {
            return json.getBoolean(key);
        } catch (JSONException e) {
            return defaultVal;
        }
    }

    public String getFileName() {
        return optString(adapterDetails, "file_name");
    }

    /**
     * Example: mimeType "image/jpeg" gives ".jpg". With file_name " scan " the result is
     * "scan.jpg"; with a blank or absent file_name, prefix "img_", uuid "42" and no suffix give
     * "img_42.jpg". A type with no mapping adds no extension.
     */
    public String buildFileName(String fileUuid, String mimeType) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extension = mime.getExtensionFromMimeType(mimeType+"");
        if (extension==null) { extension = ""; } else { extension = "."+extension; }
        String fileNameFull = getFileName();
        if (fileNameFull!=null && fileNameFull.trim().length()>0) {
            fileNameFull=fileNameFull.trim()+extension; // was a filename present already? if so, use that filename exactly as it was given
        } else {
            String fileNamePrefix = getFileNamePrefix();
            if (fileNamePrefix==null) { fileNamePrefix=""; }
            String fileNameSuffix = getFileNameSuffix();
            if (fileNameSuffix==null) { fileNameSuffix = ""; }
            fileNameFull = fileNamePrefix+fileUuid+fileNameSuffix+extension;
        }
        return fileNameFull;
    }

    public final String getFileNamePrefix() {
        return optString(adapterDetails, "file_name_prefix");
    }
    public final String getFileNameSuffix() {
        return optString(adapterDetails, "file_name_suffix");
    }

    /**
     * Only an integer string from 0 to 100 is returned: "85" gives 85, while a missing key, "150"
     * or "-1" gives 100, and non-numeric text is logged before the same fallback.
     */
    public int getCompressQuality() {
        String value = optString(root, "image_compress_quality");
        try {
            if (value!=null) {
                int out = Integer.parseInt(value);
                if (out>=0 && out<=100) { return out; }
            }

        } catch (Exception ex) {
            Log.e("readr", "getCompressQuality error", ex);
        }
        return 100;
    }

    /**
     * There is no range check here, so "-5" comes back as -5; a missing or unparsable value gives
     * 0.
     */
    public int getImageResize() {
        String value = optString(root, "image_resize");
        try {
            if (value!=null) {
                return Integer.parseInt(value);
            }
        } catch (Exception ex) {
            Log.e("readr", "getImageResize error", ex);
        }
        return 0;
    }

    public String getUploadPath() {
        return optString(adapterDetails, "upload_path");
    }

    @Override
    public String toString() {
        return root.toString();
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException propagate(Throwable t) throws T {
        throw (T) t;
    }
}
