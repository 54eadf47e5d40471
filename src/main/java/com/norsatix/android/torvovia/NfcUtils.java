/*
 * Turns NFC tag discoveries into scan values. onCreate prepares a PendingIntent that routes tag
 * intents back to the same activity, and enableDispatch and disableDispatch switch foreground
 * dispatch on and off with it. handleIntent filters incoming intents and starts processTag on a
 * background thread for scan or search screens. processTag reads the tag's NDEF message (from the
 * cache, by reconnecting, or from the intent extras) and turns each record into text via
 * parseRecord. parseRecord tries the well-known text, URI, MIME text and Smart Poster parsers in
 * turn before falling back to the raw payload. The value to broadcast is then chosen by the shared
 * service configuration.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

import com.norsatix.android.torvovia.ScanConfig.ScanValue;
import com.norsatix.android.torvovia.ScanController.CaptureMode;

/**
 * NFC helpers: reads NDEF records from discovered tags and hands the result
 * to the scanner.
 */
public class NfcUtils {
    public Activity activity;
    /**
     * Null when the device has no NFC hardware; the dispatch methods then do nothing.
     */
    public NfcAdapter nfcAdapter;
    public NdefMessage ndefMessage = null;
    /**
     * onCreate leaves both of these null, which makes foreground dispatch deliver every tag to the
     * activity as ACTION_TAG_DISCOVERED.
     */
    public IntentFilter[] intentFilters;
    public String[][] techLists;
    /**
     * Built in onCreate and passed to the adapter by enableDispatch, so onCreate must run first.
     */
    public PendingIntent pendingIntent;

    public NfcUtils(Activity activity) {
        this.activity = activity;
    }

    // URI identifier codes of NFC URI records
    public static final LinkedHashMap<Byte, String> URI_PREFIXES = new LinkedHashMap<Byte, String>();
    static {
        URI_PREFIXES.put((byte) 0x00, ""); // no prefix.
        URI_PREFIXES.put((byte) 0x01, "http://www.");
        URI_PREFIXES.put((byte) 0x02, "https://www.");
        URI_PREFIXES.put((byte) 0x03, "http://");
        URI_PREFIXES.put((byte) 0x04, "https://");
        URI_PREFIXES.put((byte) 0x05, "tel:");
        URI_PREFIXES.put((byte) 0x06, "mailto:");
        URI_PREFIXES.put((byte) 0x07, "ftp://anonymous:anonymous@");
        URI_PREFIXES.put((byte) 0x08, "ftp://ftp.");
        URI_PREFIXES.put((byte) 0x09, "ftps://");
        URI_PREFIXES.put((byte) 0x0A, "sftp://");
        URI_PREFIXES.put((byte) 0x0B, "smb://");
        URI_PREFIXES.put((byte) 0x0C, "nfs://");
        URI_PREFIXES.put((byte) 0x0D, "ftp://");
        URI_PREFIXES.put((byte) 0x0E, "dav://");
        URI_PREFIXES.put((byte) 0x0F, "news:");
        URI_PREFIXES.put((byte) 0x10, "telnet://");
        URI_PREFIXES.put((byte) 0x11, "imap:");
        URI_PREFIXES.put((byte) 0x12, "rtsp://");
        URI_PREFIXES.put((byte) 0x13, "urn:");
        URI_PREFIXES.put((byte) 0x14, "pop:");
        URI_PREFIXES.put((byte) 0x15, "sip:");
        URI_PREFIXES.put((byte) 0x16, "sips:");
        URI_PREFIXES.put((byte) 0x17, "tftp:");
        URI_PREFIXES.put((byte) 0x18, "btspp://");
        URI_PREFIXES.put((byte) 0x19, "btl2cap://");
        URI_PREFIXES.put((byte) 0x1A, "btgoep://");
        URI_PREFIXES.put((byte) 0x1B, "tcpobex://");
        URI_PREFIXES.put((byte) 0x1C, "irdaobex://");
        URI_PREFIXES.put((byte) 0x1D, "file://");
        URI_PREFIXES.put((byte) 0x1E, "urn:epc:id:");
        URI_PREFIXES.put((byte) 0x1F, "urn:epc:tag:");
        URI_PREFIXES.put((byte) 0x20, "urn:epc:pat:");
        URI_PREFIXES.put((byte) 0x21, "urn:epc:raw:");
        URI_PREFIXES.put((byte) 0x22, "urn:epc:");
        URI_PREFIXES.put((byte) 0x23, "urn:nfc:");
    }

    public static final byte[] EMPTY_BYTES = new byte[] {};

    public static String RESET_MARKER = "$reset$";

    public static String DEFAULT_LIMIT = "100";

    public static String TAG_UPDATE_PREFIX = "NFC Tag Update: ";

    /**
     * Holds a parsed URI record. prefix is the string expanded from the identifier code, or null
     * for absolute-URI records. toString gives the full URI text that parseRecord returns.
     */
    public static class UriRecord {
        public final String prefix;
        public final Uri uri;

        public UriRecord(String prefix, Uri uri) {
            this.uri = uri;
            this.prefix = prefix;
        }

        public String toString() {
            return uri.toString();
        }
    }

    /**
     * Wrapper for Smart Poster NDEF content; each nested record is kept as a
     * single-record NdefMessage.
     */
    public static class SmartPosterRecord {
        public String text = "";
        public LinkedList<NdefMessage> messages;

        /**
         * Joins the display text of the first record of each message with newlines. A record that
         * fails to render is logged and left out. Rendering goes back through parseRecord, so a
         * nested Smart Poster is parsed recursively.
         */
        public SmartPosterRecord(LinkedList<NdefMessage> messages) {
            this.messages = messages;

            for (int x = 0; x < messages.size(); x++) {
                try {
                    text = text
                            + (x > 0 ? "\n" : "")
                            + NfcUtils
                                    .toDisplayString(messages.get(x)
                                            .getRecords()[0]);
                } catch (Exception e) {
                    Log.e("nfc", "SmartPosterRecord Constructor Trouble", e);
                }
            }
        }

        public String toString() {
            return text;
        }
    }

    /**
     * toString returns only the decoded text, which is what parseRecord reports.
     */
    public static class TextRecord {
        public String encoding;
        public String languageCode;
        public String text;

        public TextRecord(String encoding, String languageCode, String text) {
            this.encoding = encoding;
            this.languageCode = languageCode;
            this.text = text;
        }

        public String toString() {
            return text;
        }
    }

    /**
     * Returns a readable name for a record type: the RTD constant name for
     * well-known types, otherwise the type bytes as text.
     */
    public static String typeName(byte[] type) {
        if (Arrays.equals(type, NdefRecord.RTD_ALTERNATIVE_CARRIER))
            return "RTD_ALTERNATIVE_CARRIER";
        if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_CARRIER))
            return "RTD_HANDOVER_CARRIER";
        if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_REQUEST))
            return "RTD_HANDOVER_REQUEST";
        if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_SELECT))
            return "RTD_HANDOVER_SELECT";
        if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER))
            return "RTD_SMART_POSTER";
        if (Arrays.equals(type, NdefRecord.RTD_TEXT))
            return "RTD_TEXT";
        if (Arrays.equals(type, NdefRecord.RTD_URI))
            return "RTD_URI";

        // Any other type is decoded with the platform default charset, so MIME types such as
        // text/plain come back as their own text.
        return new String(type);
    }

    /**
     * Gives the same text as parseRecord; SmartPosterRecord uses it for nested records.
     */
    public static String toDisplayString(NdefRecord record) {
        return parseRecord(record);
    }

    /**
     * Check to see if an Intent carries an NFC tag.
     * 
     * @param intent
     *            Candidate intent
     * @return True if the tag extra is present.
     */
    public static boolean hasTagExtra(Intent intent) {
        boolean nfc = false;
        if (intent != null) {
            Object tagExtra = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            nfc = tagExtra != null;
        }
        return nfc;
    }

    public static boolean isNfcIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            return NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action);
        }
        return false;
    }

    /**
     * Returns true if the device has an NFC adapter and it is switched on.
     */
    public static boolean isNfcEnabled(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean hasNfcHardware(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null;
    }

    /**
     * Returns the record content as text, trying the known record formats
     * first and falling back to the raw payload.
     * 
     * @param record
     *            Provide contents and payload
     * @return Text of the record, or null for a null record
     */
    public static String parseRecord(NdefRecord record) {
        String text = null;
        if (record != null) {
            Object obj = null;
            byte[] payload = record.getPayload();

            if ((obj = parseWellKnownText(record)) == null)
                if ((obj = parseUriByTnf(record)) == null)
                    if ((obj = parseTextRecord(record)) == null)
                        obj = parseSmartPoster(record);

            if (obj == null) {
                try {
                    text = new String(payload, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    text = new String(payload);
                }
            } else {
                text = obj.toString();
            }
        }

        return text;
    }

    /**
     * Shows a toast telling whether NFC is missing, switched off or ready.
     */
    public static void showNfcStatus(Context context) {
        if (context != null) {
            int resId;

            // Hardware is checked before the enabled state, since isNfcEnabled is also false when
            // there is no adapter.
            if (!hasNfcHardware(context))
                resId = R.string.noTag;
            else if (!isNfcEnabled(context))
                resId = R.string.nfcOff;
            else
                resId = R.string.readyTag;

            ToastUtils.showStyledToastRes(context, resId, Toast.LENGTH_SHORT);
        }
    }

    public static void openNfcSettings(Activity activity) {
        // startActivity throws when no activity handles the settings action; the error is reported
        // with a toast instead.
        try {
            Intent i = new Intent(Settings.ACTION_NFC_SETTINGS);
            activity.startActivity(i);
        } catch (Exception e) {
            ToastUtils.showStyledToastRes(activity, R.string.nfcSettingsUnavailable, Toast.LENGTH_LONG);
        }
    }

    public static UriRecord parseAbsoluteUri(NdefRecord record) {
        byte[] payload = record.getPayload();
        String str = new String(payload, Charset.forName("UTF-8"));
        Uri uri = Uri.parse(str);
        // Absolute-URI records carry the whole URI as UTF-8 payload, so no prefix applies.
        return new UriRecord(null, uri);
    }

    public static TextRecord parseTextRecord(NdefRecord record) {
        // Accepts only MIME records whose type starts with text/ in any letter case; the payload
        // is decoded with the platform default charset.
        if (record == null || record.getTnf() != NdefRecord.TNF_MIME_MEDIA
                || !typeName(record.getType()).toLowerCase()
                        .startsWith("text/"))
            return null;
        try {
            byte[] payload = record.getPayload();

            TextRecord textRecord = new TextRecord("textEncoding",
                    "languageCode", new String(payload));
            return textRecord;
        } catch (Exception e) {
            Log.e("nfc", "TextRecord Parsing Failure!!", e);
        }
        return null; // something went wrong
    }

    public static SmartPosterRecord parseSmartPoster(NdefRecord record) {

        if (record == null || record.getTnf() != NdefRecord.TNF_WELL_KNOWN
                || !Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER))
            return null;

        try {
            SmartPosterRecord sp = null;

            byte[] payload = record.getPayload();

            LinkedList<NdefMessage> messages = new LinkedList<NdefMessage>();
            NdefRecord curRecord = null;
            // curOffset tracks where the next nested record starts in payload, and nextBytes holds
            // the bytes from there to the end.
            int curOffset =
                    0;
            int curIndex =
                    0;
            byte[] nextBytes = payload;
            while (curOffset < payload.length) {
                try {
                    curRecord = new NdefRecord(nextBytes);
                    NdefMessage msg = new NdefMessage(new NdefRecord[] { curRecord });
                    messages.add(msg);
                    curIndex++;
                    // Advances by three header bytes plus the type and payload lengths. For
                    // example, a nested record with a 1-byte type and a 10-byte payload moves the
                    // offset by 14.
                    curOffset += 3 + curRecord.getType().length + curRecord.getPayload().length;
                    nextBytes = new byte[payload.length - curOffset];
                    System.arraycopy(payload, curOffset, nextBytes, 0, nextBytes.length);
                } catch (Exception e) {
                    Log.e("nfc", "SmartPoster curRecord Fail!", e);
                    // A failure on the very first nested record returns null, so parseRecord falls
                    // back to the raw payload; a later failure keeps the records already parsed.
                    if (curIndex == 0 && curRecord == null)
                        return null;
                    break;
                }
            }

            sp = new SmartPosterRecord(messages);
            return sp;
        } catch (Exception e) {
            Log.e("nfc", "SmartPosterRecord Parsing Failure!!", e);
        }
        return null; // something went wrong
    }

    public static TextRecord parseWellKnownText(NdefRecord record) {

        if (record == null || record.getTnf() != NdefRecord.TNF_WELL_KNOWN
                || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT))
            return null;

        try {
            String str = null;
            byte[] payload = record.getPayload();

            // status byte: bit 7 selects the encoding, bits 0-5 the language code length
            String textEncoding = (payload[0] & 0200) == 0 ? "UTF-8" : "UTF-16";
            // The low six bits give the language code length, read as ASCII from offset 1, and the
            // text starts right after the code. For a status byte of 2 followed by enHi, the
            // encoding is UTF-8, the language en and the text Hi.
            String languageCode = new String(
                    payload,
                    1,
                    payload[0] & 0077,
                    "US-ASCII");

            str = new String(payload, languageCode.length() + 1,
                    payload.length - languageCode.length() - 1, textEncoding);

            TextRecord textRecord = new TextRecord(
                    textEncoding,
                    languageCode,
                    str);
            return textRecord;
        } catch (Exception e) {
            Log.e("nfc", "TextRecord Parsing Failure!!", e);
        }
        return null; // something went wrong
    }

    public static UriRecord parseUriByTnf(NdefRecord record) {
        // record must be non-null; parseRecord checks this before calling. Other TNFs, such as
        // MIME records, return null here.
        short tnf = record.getTnf();
        switch (tnf) {
        case NdefRecord.TNF_WELL_KNOWN:
            return parseWellKnownUri(record);

        case NdefRecord.TNF_ABSOLUTE_URI:
            return parseAbsoluteUri(record);
        }

        return null;
    }

    public static UriRecord parseWellKnownUri(NdefRecord record) {
        if (!Arrays.equals(record.getType(), NdefRecord.RTD_URI))
            return null;

        // first payload byte is the URI identifier code
        byte[] payload = record.getPayload();
        // Requires a non-empty payload whose first byte is a key of URI_PREFIXES. The prefix bytes
        // and the rest of the payload are joined before decoding, so the URI is decoded in one
        // UTF-8 pass.
        String prefix = URI_PREFIXES.get(payload[0]);
        byte[] prefixBytes = prefix.getBytes(Charset.forName("UTF-8"));
        byte[] fullUri = Arrays.copyOfRange(payload, 1, payload.length);
        byte[] combined = new byte[prefixBytes.length + fullUri.length];
        System.arraycopy(prefixBytes, 0, combined, 0, prefixBytes.length);
        System.arraycopy(fullUri, 0, combined, prefixBytes.length,
                fullUri.length);
        String str = new String(combined, Charset.forName("UTF-8"));
        Uri uri = Uri.parse(str);
        return new UriRecord(prefix, uri);
    }

    public static String findPassWalletBarcode(NdefRecord[] items) {
        String barcode = null;
        if (items != null) {
            // Stops at the first record with this MIME type, compared ignoring case; its payload
            // is decoded with the platform default charset.
            for (NdefRecord item : items) {
                if ("application/vnd.com.attidomobile.passwallet.barcode"
                        .equalsIgnoreCase(typeName(item.getType()))) {
                    barcode = new String(item.getPayload());
                    break;
                }
            }
        }
        return barcode;
    }

    public void onCreate(Bundle savedInstanceState) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // From Android 12 on, a PendingIntent must declare its mutability. It is mutable here so
        // the system can add the tag extras when it fires.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // The intent targets the activity's own class with SINGLE_TOP, so a tag seen while the
        // activity is on top goes to that instance instead of starting a new one.
        pendingIntent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, activity.getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                flags);

        intentFilters = null;
        techLists = null;
    }

    public boolean handleIntent(final Intent intent) {
        // Every NFC intent returns true, even when the tag is rejected, so the caller treats it as
        // handled.
        if (!isNfcIntent(intent))
            return false;

        Activity currentActivity = activity;
        // Inside an ActivityGroup the check applies to the child activity currently shown.
        if (currentActivity instanceof ActivityGroup)
            currentActivity = ((ActivityGroup) currentActivity)
                    .getLocalActivityManager()
                    .getCurrentActivity();
        int resId = R.string.toast;
        boolean enabled = currentActivity instanceof ScanActivity
                || currentActivity instanceof SearchActivity;
        ServiceConfig service = MainActivities.instance.service;
        // The shared service configuration can block NFC scans even on a scan or search screen;
        // the toast then names the block instead of the default message.
        if (service != null && service.blockNfcScan) {
            enabled = false;
            resId = R.string.nfcScanBlocked;
        }
        if (enabled) {
            final Activity owner = currentActivity;
            // Tag I/O in processTag can block on connect and read, so it runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processTag(owner, intent);
                }
            }).start();
        } else
            ToastUtils.showStyledToastRes(currentActivity, resId, Toast.LENGTH_LONG);
        return true;
    }

    public void disableDispatch() {
        if (nfcAdapter != null) {
            // Both dispatch methods skip a finishing or destroyed activity. They log, rather than
            // propagate, the IllegalStateException the adapter throws when the activity is not in
            // the foreground.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            try {
                nfcAdapter.disableForegroundDispatch(activity);
            } catch (IllegalStateException e) {
                Log.e("nfc", "Failed to disable NFC foreground dispatch", e);
            }
        }
    }

    public void enableDispatch() {
        if (nfcAdapter != null) {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            try {
                nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
            } catch (IllegalStateException e) {
                Log.e("nfc", "Failed to enable NFC foreground dispatch", e);
            }
        }
    }

    public final List<String> readTagNdef(Tag tag, LinkedHashMap<String, String> props) {
        // get NDEF tag details
        Ndef ndef = Ndef.get(tag);
        // Null means the tag does not support NDEF, which makes processTag try the intent extras
        // next.
        if (ndef == null) {
            return null;
        }
        NdefMessage msg = null;
        try {
            msg = ndef.getCachedNdefMessage();
            // The cached message is whatever was read when the tag was discovered; without it the
            // tag must be connected again. close runs in finally, so the connection is released
            // even when the read throws.
            if (msg == null) {
                props.put("nfc_ndef_no_cache", "Reconnect required.");

                // no cached message: connect, read the message, then close.
                try {
                    if (!ndef.isConnected()) {
                        ndef.connect();
                    }
                    msg = ndef.getNdefMessage();
                    props.put("nfc_ndef_no_cache", "Msgs read on reconnect.");
                } finally {
                    ndef.close();
                }
            }

            if (msg == null) {
                return null;
            }

            NdefRecord[] recs = msg.getRecords();
            try {
                String barcode = findPassWalletBarcode(recs);
                // A PassWallet barcode record wins over all other records and becomes the only
                // value.
                if (barcode != null) {
                    props.put("nfc_ndef_type", "passwallet.barcode");
                    return Collections.singletonList(barcode);
                }
                props.put("nfc_ndef_type", ndef.getType());
            } catch (Exception e) {
                Log.e("nfc", "ERROR collecting NFC props",
                        e);
                props.put("nfc_error", "readAsNdef: "
                        + e.toString().replace(',', '_'));
            }

            // Reached even if collecting props failed; parseRecords returns a list that may be
            // empty but is never null.
            return parseRecords(recs);
        } catch (Exception e) {
            Log.e("nfc", "NFC Trouble", e);
            props.put("nfc_ndef_error2", e.toString().replace(',', '_'));
        }
        return null;
    }

    public final List<String> readTag(Tag tag, LinkedHashMap<String, String> props) {

        List<String> ndefList = readTagNdef(tag, props);
        return ndefList;
    }

    public final LinkedList<String> readNdefFromIntent(
            Intent intent,
            LinkedHashMap<String, String> props) {
        // Parse the intent
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            NdefMessage[] msgs = null;
            // The extra comes back as Parcelable[], so each element is cast to NdefMessage
            // rather than casting the array itself.
            Parcelable[] rawMsgs = intent
                    .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++)
                    msgs[i] = (NdefMessage) rawMsgs[i];
            }

            if (msgs != null && msgs.length >= 1) {
                // Returns the records of the first message that has any; later messages are
                // ignored.
                for (NdefMessage msg : msgs) {
                    NdefRecord[] recs = msg.getRecords();
                    if (recs != null && recs.length > 0)
                        return parseRecords(recs);
                }
            }
        }

        return null;

    }

    public final String chooseTagValue(
            ServiceConfig service,
            String uid,
            String tagData,
            LinkedHashMap<String, String> props) {

        // For example, with tagData hello and uid 04A1, no service config gives hello. nfcUidOnly
        // gives 04A1. nfcUidWithContent also gives 04A1 but stores hello as nfc_tag_data.
        // nfcUidOnly is checked first, so it wins when both flags are set.
        String primaryValue = tagData != null ? tagData : uid;

        if (service != null) {
            props.put("nfc_tag_uid", uid);
            if (service.nfcUidOnly) {
                primaryValue = uid;
            } else if (service.nfcUidWithContent) {
                props.put("nfc_tag_data", tagData);
                primaryValue = uid;
            }
        }
        return primaryValue;
    }

    public void processTag(Activity currentActivity, Intent intent) {

        // Get the Tag from the intent
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            if (currentActivity != null)
                ToastUtils.showToastRes(currentActivity,
                        R.string.noContent, Toast.LENGTH_LONG);
            return;
        }

        LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();

        // The tag id as hex is both the fallback value and, in UID mode, the scanned value.
        String uid = CryptoUtils.toHex(tag.getId());
        String techs = "";
        for (String tech : tag.getTechList()) {
            techs = techs + " " + tech;
        }
        props.put("nfc_tech_list", techs.trim());

        CaptureMode mode = CaptureMode.NFC_READ;

        ServiceConfig service = MainActivities.instance.service;
        ScanValue scanValue = ScanValue.UID;
        ScanValue uidValue = scanValue;
        // A configured nfcConfig decides first; otherwise nfcUidOnly selects UID and anything else
        // reads NDEF content.
        if (service != null && service.nfcConfig != null)
            scanValue = service.nfcConfig.getScanValue();
        else if (service != null && service.nfcUidOnly)
            scanValue = ScanValue.UID;
        else
            scanValue = ScanValue.NDEF;

        String tagData = uid;
        List<String> ids = null;

        // Tag content is read only when the mode is not UID. readTag returns null only for
        // non-NDEF tags or failed reads, and an empty list leaves tagData as the uid. With
        // NDEF_ALL and records A and B the value is the JSON text ["A","B"]; other modes take the
        // first string.
        if (scanValue != uidValue) {
            // tag content first, then messages delivered with the intent
            ids = readTag(tag, props);
            if (ids == null)
                ids = readNdefFromIntent(intent, props);
            if (ids != null && ids.size() > 0) {
                if (scanValue == ScanValue.NDEF_ALL)
                    tagData = new JSONArray(ids).toString();
                else
                    tagData = ids.get(0);
            }
        }

        // tagData starts as the uid, so taggedValue is null only if the uid is null.
        String taggedValue = chooseTagValue(service, uid, tagData, props);
        if (taggedValue != null)
            ScanActivity.broadcastScan(currentActivity, taggedValue, mode, props);
        else
            ToastUtils.showToastRes(currentActivity, R.string.noContent, Toast.LENGTH_LONG);
    }

    public final LinkedList<String> parseRecords(NdefRecord[] records) {
        LinkedList<String> ids = new LinkedList<String>();

        if (records != null) {
            for (NdefRecord rec : records) {
                // Records that parse to null are dropped, so the list may be shorter than records.
                String id = parseRecord(rec);
                if (id != null)
                    ids.add(id);
            }
        }

        return ids;
    }
}
