package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvovia.libs.scanengine.SEDecodeComponent;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

import app.scan.BarcodeResult;
import app.scan.ResultCallback;
import app.scan.ScanEngineManager;
import app.scan.ScannerMode;

/**
 * The scan pipeline. A value comes from the camera decoder (onResults), from a broadcast
 * REMOTE_SCAN_ACTION (keyboard wedge, DataWedge, NFC, Bluetooth, scan links, Famoco, simulation),
 * from manual entry or from the search screen. The service's regex and scan masks are applied, the
 * value is validated (the service database on the device, a POST to the service URL or the
 * postback webhook; the service's custom JavaScript runs after a result made on the device, and
 * before a scan is sent), the service's questions are asked, and
 * the scan is stored in the scans database or submitted, with sound/vibrate feedback and auto-next.
 *
 * Dialogs are managed dialogs of the host activity: showDialog(id) comes back through the host's
 * onCreateDialog/onPrepareDialog to createDialog/prepareDialog.
 */
public class ScanController implements ResultCallback {

    public static final String REMOTE_SCAN_ACTION = "com.norsatix.android.torvovia.REMOTE_SCAN_ACTION";
    public static final String BROADCAST_ANSWER_ACTION = "com.norsatix.android.torvovia.BROADCAST_ANSWER_ACTION";

    /** Scan status values as the server, the scans table and ScanValidator use them. */
    public static final String STATUS_VALID = "1";
    public static final String STATUS_INVALID = "0";
    public static final String STATUS_RECORDED = "-1";

    /** Responses made on the device name a string resource, so they show in the current language. */
    public static final String STRING_REF = "@string/";

    /**
     * The controller whose screen is in front. Decoder results, the x-callback scanner and the
     * shared scanner callbacks go to it.
     */
    public static ScanController instance = null;

    public Activity activity;
    /** The scan tab's controller; a search screen makes a secondary one. */
    public boolean primaryScanner;
    /** The shared camera scanner, once initSharedScanner found it activated and permitted. */
    public ScanEngineManager activeScanner;
    /** Set by the scan tab while the search screen is open; cleared on resume. */
    public boolean scanBlocked = false;
    public boolean paused = false;
    /** Value of the scan being processed; the scan tab clears it after an activity result. */
    public String currentTid = null;
    /** Capture type given to values this controller takes through processScanValue. */
    public CaptureMode captureMode = CaptureMode.CAMERA_SCAN;

    public QnaFormBuilder questionHelper = new QnaFormBuilder();
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    public HandlerThread scanThread = null;
    public Handler scanHandler = null;
    public BroadcastReceiver remoteScanReceiver = null;
    public BroadcastReceiver answerReceiver = null;
    /** A value broadcast while this controller's screen was paused or behind another; onResume takes it. */
    public Intent heldScan = null;

    /** The inline camera decoder of the scan tab ("boost camera scan"), or null. */
    public SEDecodeComponent inlineDecoder = null;
    /** True while a value is being validated, stored or submitted. */
    public boolean busy = false;
    /** The last onScanDone call came with kiosk mode on, which scans continuously. */
    public boolean kioskMode = false;
    /** The shared questions dialog was opened on the way to a camera scan. */
    public boolean cameraAfterShared = false;

    /** A value waiting for the shared or pre-submit answers. */
    public PendingScan pendingScan = null;
    /** The scan shown in the result dialog. */
    public ScanOutcome lastOutcome = null;
    public Dialog shownDialog = null;
    public int shownDialogId = 0;

    /** The webhook request in flight (LoginCallback stores it), and whether the user cancelled it. */
    public Future pendingRequest = null;
    public boolean requestCancelled = false;
    public Runnable autoNextTask = null;
    /** Feedback sounds used when the brand has none of its own. */
    public SoundPlayer validSound = null;
    public SoundPlayer invalidSound = null;

    public ScanController(Activity activity, boolean primaryScanner) {
        this.activity = activity;
        this.primaryScanner = primaryScanner;
        instance = this;
    }

    public enum ScanEngine {
        BASIC, SWIFT, FAMOCO
    }

    /**
     * How a value was captured; the name travels in EXTRA_SCAN_TYPE and, lower-cased, in the scan's
     * capture_type property.
     */
    public enum CaptureMode {
        CAMERA_SCAN, MANUAL_ENTRY, KEYBOARD_WEDGE, BLUETOOTH_SCAN, NFC_READ, SCAN_LINK, SIMULATION_SCAN, SEARCH_SUBMIT
    }

    /**
     * A scan's validation result: status "1" valid, "0" invalid, anything else an error or a scan
     * only recorded. ResponseParser fills it from the server's XML, the JSON constructor from a
     * webhook response or a custom validation result.
     */
    public static class ScanResponse {
        public String status;
        public String text;
        public String scanId;
        public JSONObject displayConfig;
        /** Questions the response asks after the scan, in place of the service's own. */
        public LinkedList questions = null;

        public ScanResponse(String status, String text, String scanId) {
            this.status = status;
            this.text = text;
            this.scanId = scanId;
        }

        /**
         * Reads the keys ScanValidator uses for a scan record: scanStatus, scanResponse, scanId.
         */
        public ScanResponse(JSONObject json) {
            this(json.optString("scanStatus", STATUS_RECORDED).trim(), json.optString("scanResponse", ""),
                    json.optString("scanId", null));
            this.displayConfig = json.optJSONObject("scan_display_config");
        }

        public void addQuestion(Question question) {
            if (questions == null) {
                questions = new LinkedList();
            }
            questions.add(question);
        }
    }

    /**
     * Dialog for a scan's details and questions: as wide as the screen, and resized rather than
     * covered by the keyboard.
     */
    public static class DetailDialog extends Dialog {
        public DetailDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void onStart() {
            super.onStart();
            if (getWindow() != null) {
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
    }

    /** A captured value on its way through the shared and pre-submit questions. */
    public static class PendingScan {
        public String value;
        public String format;
        public CaptureMode mode;
        public LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
        /** Pre-submit answers keyed "answers[id]", or null while not asked yet. */
        public LinkedHashMap answers = null;

        public PendingScan(String value, String format, CaptureMode mode, Map properties) {
            this.value = value;
            this.format = format;
            this.mode = mode;
            if (properties != null) {
                for (Object key : properties.keySet()) {
                    Object v = properties.get(key);
                    this.properties.put(String.valueOf(key), v == null ? "" : String.valueOf(v));
                }
            }
        }
    }

    /** A validated scan, as stored or sent. */
    public static class ScanOutcome {
        public String value;
        public String format;
        public String status;
        public String text;
        public String scanId;
        public String answers;
        public String properties;
        /** Row key in the scans table; null when the scan went to the server instead. */
        public String timestamp;
        public boolean sentOnline;
        /** How the value was captured; auto-next follows camera scans only. */
        public CaptureMode mode;
        /** The result dialog's status bar takes the status colour. */
        public boolean highlight = true;
        public ScanResponse response;
    }

    // ---------------------------------------------------------------------------------------------
    // The shared camera scanner

    /**
     * Returns the shared camera scanner, or null until the decoder licence is activated and the
     * camera permission granted (ScanEngineManager.getInstance checks both on every call).
     */
    public static ScanEngineManager initSharedScanner(Context context) {
        ScanEngineManager scanner = ScanEngineManager.getInstance(context);
        if (instance != null) {
            instance.activeScanner = scanner;
        }
        return scanner;
    }

    /**
     * Keeps the camera of an initialised shared scanner open between scans, so the next one
     * starts at once.
     */
    public static void connectSharedScanner() {
        ScanEngineManager scanner = ScanEngineManager.instance;
        if (scanner != null) {
            scanner.setKeepCameraInitialized(true);
        }
    }

    /**
     * Stops the shared scanner and lets the camera go, for other apps, the file chooser or the
     * screen turning off.
     */
    public static void releaseSharedScanner() {
        ScanEngineManager scanner = ScanEngineManager.instance;
        if (scanner != null) {
            try {
                scanner.stop();
                scanner.setKeepCameraInitialized(false);
            } catch (Exception e) {
                Log.e("readr", "Trouble releasing the shared scanner", e);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Statics other screens use

    /**
     * True when the device runs an Android version below minSdk; the caller then takes the older
     * path. feature names it in the log.
     */
    public static boolean checkMinVersion(int minSdk, String feature) {
        boolean below = Build.VERSION.SDK_INT < minSdk;
        if (below && feature != null) {
            Log.i("readr", feature + " needs API " + minSdk + ", device has " + Build.VERSION.SDK_INT);
        }
        return below;
    }

    /**
     * Response text for display: null gives "", and a response made on the device ("@string/name")
     * is read from the current language's resources. Anything else is shown as it is.
     */
    public static String localizeLabel(String label) {
        if (label == null) {
            return "";
        }
        if (label.startsWith(STRING_REF)) {
            Context context = AppContextHolder.getContext();
            if (context != null) {
                int id = context.getResources().getIdentifier(label.substring(STRING_REF.length()), "string",
                        context.getPackageName());
                if (id != 0) {
                    return context.getString(id);
                }
            }
        }
        return label;
    }

    /**
     * Makes the value clickable when it is a web address.
     */
    public static void linkifyIfUrl(String value, TextView view) {
        if (view != null && value != null && Patterns.WEB_URL.matcher(value.trim()).matches()) {
            Linkify.addLinks(view, Linkify.WEB_URLS);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Applies the service's display setting settingName ("value_label", "response_label") to a
     * label: a text replaces the label's own, and an empty text hides it. Without the setting the
     * label stays as the layout has it.
     */
    public static void configureLabel(String settingName, View label, ServiceConfig service) {
        if (label == null || service == null) {
            return;
        }
        String setting = service.getSetting(settingName);
        if (setting != null) {
            if (setting.trim().length() == 0) {
                label.setVisibility(View.GONE);
            } else {
                if (label instanceof TextView) {
                    ((TextView) label).setText(setting);
                }
                label.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The camera decoder runs in its default mode: the service has no licensed decoder (no scanner
     * mode was loaded for it) or the mode is ScannerMode.DEFAULT, where each scan is a single tap.
     * The scan tab starts the camera by itself in kiosk mode only in the other modes.
     */
    public static boolean isDefaultMode() {
        ScannerMode mode = MainActivities.instance == null ? null : MainActivities.instance.savedDevice;
        return mode == null || mode == ScannerMode.DEFAULT;
    }

    /**
     * The device's current offset from GMT, e.g. "GMT+02:00" or "GMT-05:30".
     */
    public static String getGmtOffset() {
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        int hours = Math.abs(offset / 3600000);
        int minutes = Math.abs(offset / 60000 % 60);
        return String.format(java.util.Locale.US, "GMT%s%02d:%02d", offset >= 0 ? "+" : "-", hours, minutes);
    }

    /**
     * The session's request params (user, device, token, app); callers run
     * TorvoVia.populateSessionParams first. A copy, so callers may add their own.
     */
    public static LinkedHashMap<String, String> buildBaseParams() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        if (TorvoVia.session != null && TorvoVia.session.sessionParams != null) {
            params.putAll(TorvoVia.session.sessionParams);
        }
        return params;
    }

    /**
     * Encodes a map in one of the two forms ScanValidator.jsonToQuery reads: "[a]=1,[b]=2" when
     * bracketed, else "a=^=1&^&b=^=2", the form of the scans table's properties. Null values are
     * written as "". An empty or null map gives "".
     */
    public static String serializeMap(Map map, boolean bracketed) {
        StringBuilder builder = new StringBuilder();
        if (map != null) {
            for (Object o : map.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
                if (builder.length() > 0) {
                    builder.append(bracketed ? "," : QnaFormBuilder.pairSeparator);
                }
                if (bracketed) {
                    builder.append("[").append(entry.getKey()).append("]=").append(value);
                } else {
                    builder.append(entry.getKey()).append(QnaFormBuilder.keyValueSeparator).append(value);
                }
            }
        }
        return builder.toString();
    }

    /**
     * One less scan of this value in the service database, when a stored scan is deleted.
     */
    public static void decrementScanCount(String tid) {
        MainActivities main = MainActivities.instance;
        if (main != null && main.service != null && main.secondaryDatabase != null && tid != null) {
            main.service.dbHelper.updateScanCount(main.secondaryDatabase, tid, false);
        }
    }

    /**
     * Binds a detail dialog's close button: dismiss, or cancel so the cancel listener runs.
     */
    public static void bindCancelButton(final Dialog dialog, final boolean dismiss) {
        View close = dialog.findViewById(R.id.form_close);
        if (close != null) {
            close.setOnClickListener(v -> {
                if (dismiss) {
                    AppUtils.dismissDialog(dialog.getContext(), dialog);
                } else {
                    dialog.cancel();
                }
            });
        }
    }

    /**
     * Sends changed answers of a scan the server holds (POST to the service URL with its scan id).
     * Runs off the UI thread. Returns null when the server accepted them (status "1" or "0"),
     * otherwise the message to show.
     */
    public static String saveAnswersToServer(Activity activity, QnaFormBuilder questionHelper, ServiceConfig service,
            String scanId, String scanValue, LinkedHashMap answers, LinkedHashMap properties) {
        if (service == null || scanValue == null) {
            return activity.getString(R.string.save_answers_failed);
        }
        // Files and links in the answers must be ready before the server sees them.
        if (questionHelper != null) {
            int error = questionHelper.validateAnswers(true, activity);
            if (error != -1) {
                return activity.getString(error);
            }
        }
        TorvoVia.populateSessionParams(activity);
        LinkedHashMap params = buildBaseParams();
        params.put("sid", service.serviceId);
        params.put("tid", scanValue);
        if (scanId != null) {
            params.put("scanid", scanId);
        }
        if (answers != null) {
            params.putAll(answers);
        }
        if (properties != null) {
            params.putAll(properties);
        }
        params.put("scan_updated", MainActivities.formatTimestamp(System.currentTimeMillis()));

        WebRequest request = HttpClientHolder.getInstance().newRequest();
        request.setUrl(CustomWebView.replaceScanValue(service, scanValue, service.baseUrl));
        request.setMethod("POST");
        request.addParams(params);
        TorvoVia.addUdidParams(request, activity);
        request.setSslManagers(service.getKeyManagers(), service.getTrustManagers());
        request.sendRequest();

        ScanResponse response = ResponseParser.parseQuickResponse(request.getResponse(), service.useRawResponseOnError);
        if (STATUS_VALID.equals(response.status) || STATUS_INVALID.equals(response.status)) {
            return null;
        }
        return AppUtils.isNotBlank(response.text) ? response.text : activity.getString(R.string.save_answers_failed);
    }

    /**
     * Sends the answers of a scan the postback webhook holds: its scan record again, with the scan
     * id and the answers, as SearchScansActivity sends an edited scan. Runs off the UI thread.
     * Returns null when the webhook accepted them (scan status "1" or "0"), otherwise the message
     * to show.
     */
    public static String saveAnswersToWebhook(Activity activity, ServiceConfig service, ScanOutcome outcome,
            String answers) {
        JSONObject record = ScanValidator.makeScanRecordSafe(outcome.value, outcome.status, outcome.text, answers,
                outcome.properties, service, true, service.questions, outcome.scanId,
                service.postbackWebhook.isSensitiveVarsAllowed(), true);
        if (record == null) {
            return activity.getString(R.string.save_answers_failed);
        }
        final Message2[] result = new Message2[1];
        final CountDownLatch latch = new CountDownLatch(1);
        service.postbackWebhook.submit(new RequestParams.ReadParams(record), message -> {
            result[0] = message;
            latch.countDown();
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Message2 answer = result[0];
        String body = answer == null ? null : answer.getBody();
        try {
            JSONObject json = new JSONObject(body);
            if (answer.getStatusCode() >= 200 && answer.getStatusCode() < 400) {
                ScanResponse response = new ScanResponse(json);
                if (STATUS_VALID.equals(response.status) || STATUS_INVALID.equals(response.status)) {
                    return null;
                }
                return response.text;
            }
            String message = json.optString("message");
            return service.useRawResponseOnError || !AppUtils.isNotBlank(message) ? body : message;
        } catch (Exception e) {
            Log.e("readr", "Bad webhook answers response:\n" + body, e);
            return service.useRawResponseOnError && body != null ? body : ResponseParser.errorMessage;
        }
    }

    /**
     * Keeps the webhook request in flight so that the progress dialog can cancel it.
     */
    public static void storeResponse(ScanController owner, Object pendingRequest) {
        if (owner != null) {
            owner.pendingRequest = (pendingRequest instanceof Future) ? (Future) pendingRequest : null;
        }
    }

    /**
     * The user cancelled the webhook request: it is cancelled, and the scan is kept on the device
     * instead, with the answers and properties it was sent with (params "answers", "properties",
     * "barcode_format").
     */
    public static void cancelAndFallbackFor(final ScanController owner, final String value, final LinkedHashMap params) {
        if (owner == null) {
            return;
        }
        owner.requestCancelled = true;
        if (owner.pendingRequest != null) {
            owner.pendingRequest.cancel(true);
            owner.pendingRequest = null;
        }
        TorvoVia.logEventWithMap("scan_webhook_cancelled", null);
        owner.postToScanThread(() -> {
            ServiceConfig service = currentService();
            if (service == null) {
                owner.finishProcessing();
                return;
            }
            ScanOutcome outcome = new ScanOutcome();
            outcome.value = value;
            outcome.mode = owner.pendingScan == null ? null : owner.pendingScan.mode;
            outcome.format = params == null ? null : (String) params.get("barcode_format");
            outcome.answers = params == null ? "" : (String) params.get("answers");
            outcome.properties = params == null ? "" : (String) params.get("properties");
            outcome.response = new ScanResponse(STATUS_RECORDED, STRING_REF + "pipe_scan_saved", null);
            outcome.status = outcome.response.status;
            outcome.text = outcome.response.text;
            outcome.timestamp = storeScan(service, outcome);
            owner.uiHandler.post(() -> owner.showOutcome(outcome, true, false));
        });
    }

    /**
     * Validates a captured value and stores or submits it. Runs on the scan thread (a custom
     * validation script must not run on the UI thread). scanType is the custom validation event;
     * extra holds the scan's properties as serializeMap writes them. When silent, no sound and no
     * result dialog follow. The anchor view, when given, stays disabled while the scan is
     * processed; highlight colours the result dialog by the scan's status; animate shows a progress
     * dialog while the server is asked. callback runs on the UI thread at the end.
     */
    public static void submitScanData(final ScanController host, final boolean animate, final View anchorView,
            final boolean highlight, ScanValidator.ValidationEvent scanType, String code, String format, String extra,
            final Runnable callback, final boolean silent) {
        ServiceConfig service = currentService();
        if (host == null || service == null || code == null) {
            if (host != null) {
                host.finishProcessing();
            }
            return;
        }
        if (anchorView != null) {
            host.uiHandler.post(() -> anchorView.setEnabled(false));
        }
        host.requestCancelled = false;

        LinkedHashMap<String, String> props = QnaFormBuilder.parseProperties(extra == null ? "" : extra);
        LinkedHashMap preAnswers = host.pendingScan == null ? null : host.pendingScan.answers;
        ScanOutcome outcome = new ScanOutcome();
        outcome.format = format;
        outcome.mode = host.pendingScan == null ? null : host.pendingScan.mode;

        // The service's regex may rewrite the value; the original travels as code_replaced.
        String replaced = service.getRegexScan(code);
        if (replaced != null && !replaced.equals(code)) {
            props.put("code_replaced", code);
            code = replaced;
        }
        outcome.value = code;
        host.currentTid = code;

        // Answers: the shared ones, then the pre-submit ones.
        LinkedHashMap answerMap = new LinkedHashMap();
        AnswerStore shared = AnswerStore.fromFormState(service);
        if (shared != null) {
            answerMap.putAll(shared.answers);
        }
        if (preAnswers != null) {
            answerMap.putAll(preAnswers);
        }
        outcome.answers = QnaFormBuilder.toAnswerString(answerMap);

        ScanMaskRule mask = service.findScanMask(code);
        if (mask != null) {
            props.put("mask_matched", mask.rule);
        }

        if (service.gpsPropEnabled && MainActivities.locationHelper != null) {
            Location location = MainActivities.locationHelper.getLocation();
            if (location != null) {
                props.put("gps_location", LocationHelper.formatGeoUri(location));
            }
        }

        ScanResponse response;
        if (mask != null && mask.priority) {
            response = maskResponse(mask);
        } else if (service.isOnDeviceDatabaseType()) {
            response = validateOnDevice(service, code, mask, props);
        } else if (service.isOnDeviceType()) {
            response = mask != null ? maskResponse(mask) : new ScanResponse(STATUS_RECORDED, STRING_REF + "pipe_scan_recorded", null);
        } else if (service.isOnlineScan()) {
            // The custom validation runs before the scan is sent, so that the server gets what it
            // changed (SearchScansActivity runs it before sending an update the same way).
            outcome.properties = serializeMap(props, false);
            outcome.status = STATUS_RECORDED;
            outcome.text = "";
            applyCustomValidation(service, scanType, outcome);
            code = outcome.value;
            props = QnaFormBuilder.parseProperties(outcome.properties);
            answerMap = QnaFormBuilder.parseAnswersMap(outcome.answers, false);
            // The webhook path shows LoginCallback's cancellable dialog instead.
            if (animate && !service.hasPostbackWebhook()) {
                host.uiHandler.post(() -> AppUtils.showProgressDialog(host.activity, host.activity.getString(StringIds.pleaseWait),
                        host.activity.getString(StringIds.savingScan), false, null));
            }
            response = service.hasPostbackWebhook() ? submitToWebhook(host, service, outcome) : submitToServer(host, service, outcome, answerMap);
            host.uiHandler.post(() -> AppUtils.dismissProgressDialog(host.activity));
            if (host.requestCancelled) {
                // cancelAndFallbackFor keeps the scan on the device and shows it.
                return;
            }
            if (response != null) {
                outcome.sentOnline = true;
            } else {
                // No answer from the server: the scan is kept for the next upload.
                response = new ScanResponse(STATUS_RECORDED, STRING_REF + "pipe_scan_saved", null);
            }
        } else {
            response = mask != null ? maskResponse(mask) : new ScanResponse(STATUS_RECORDED, STRING_REF + "pipe_scan_saved", null);
        }

        outcome.response = response;
        outcome.status = response.status;
        outcome.text = response.text;
        outcome.scanId = response.scanId;
        outcome.properties = serializeMap(props, false);

        // A scan on the device is validated after its primary result.
        if (!service.isOnlineScan()) {
            applyCustomValidation(service, scanType, outcome);
        }

        String rewritten = service.getRegexResponse(outcome.text);
        if (rewritten != null) {
            outcome.text = rewritten;
        }

        if (outcome.sentOnline) {
            if (service.session != null) {
                service.session.addScans(0, 1);
            }
        } else {
            outcome.timestamp = storeScan(service, outcome);
        }

        host.uiHandler.post(() -> {
            if (anchorView != null) {
                anchorView.setEnabled(true);
            }
            host.showOutcome(outcome, highlight, silent);
            if (callback != null) {
                callback.run();
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Validation steps (scan thread)

    public static ScanResponse maskResponse(ScanMaskRule mask) {
        return new ScanResponse(mask.validity, mask.message, null);
    }

    /**
     * Looks the value up in the service database. A value scanned before counts as a duplicate
     * when the service checks duplicates. A value not found falls back to the matching scan mask,
     * which may add it to the database.
     */
    public static ScanResponse validateOnDevice(ServiceConfig service, String code, ScanMaskRule mask,
            LinkedHashMap<String, String> props) {
        JSONArray rows = ScanQueries.queryValidations(code, true, null, false, null, "1", false);
        MainActivities main = MainActivities.instance;
        if (rows.length() > 0) {
            JSONObject row = rows.optJSONObject(0);
            int scanCount = 0;
            try {
                scanCount = Integer.parseInt(row.optString("scanCount", "0").trim());
            } catch (NumberFormatException e) {
                scanCount = 0;
            }
            if (main != null && main.secondaryDatabase != null) {
                service.dbHelper.updateScanCount(main.secondaryDatabase, code, true);
            }
            if (service.isDuplicateCheckEnabled() && scanCount > 0) {
                return new ScanResponse(STATUS_INVALID, STRING_REF + "pipe_scan_duplicate", null);
            }
            return new ScanResponse(row.optString("isValid", STATUS_RECORDED), row.optString("response", ""), null);
        }
        if (mask != null) {
            if (mask.addValue && ScanQueries.insertValidation(code, mask.message, mask.validity, "1")) {
                props.put("mask_inserted", "1");
            }
            return maskResponse(mask);
        }
        return new ScanResponse(STATUS_INVALID, STRING_REF + "pipe_scan_not_found", null);
    }

    /**
     * POSTs the scan to the service URL, the way ScanSubmitter does for the x-callback API. Returns
     * null when no answer came back.
     */
    public static ScanResponse submitToServer(ScanController host, ServiceConfig service, ScanOutcome outcome,
            LinkedHashMap answerMap) {
        Context context = host.activity;
        TorvoVia.populateSessionParams(context);
        LinkedHashMap params = buildBaseParams();
        params.putAll(QnaFormBuilder.parseProperties(outcome.properties));
        params.putAll(answerMap);
        params.put("sid", service.serviceId);
        params.put("tid", outcome.value);

        WebRequest request = HttpClientHolder.getInstance().newRequest();
        request.setUrl(CustomWebView.replaceScanValue(service, outcome.value, service.baseUrl));
        request.setMethod("POST");
        request.addParams(params);
        TorvoVia.addUdidParams(request, context);
        request.setSslManagers(service.getKeyManagers(), service.getTrustManagers());
        request.sendRequest();

        String body = request.getResponse();
        if (body == null) {
            return null;
        }
        return ResponseParser.parseQuickResponse(body, service.useRawResponseOnError);
    }

    /**
     * Sends the scan record to the service's postback webhook and waits for the answer. The
     * progress dialog LoginCallback shows can cancel it (cancelAndFallbackFor). Returns null when
     * no answer came back.
     */
    public static ScanResponse submitToWebhook(ScanController host, ServiceConfig service, ScanOutcome outcome) {
        JSONObject record = ScanValidator.makeScanRecordSafe(outcome.value, STATUS_RECORDED, "", outcome.answers,
                outcome.properties, service, true, service.questions, null, true, true);
        if (record == null) {
            return null;
        }
        LinkedHashMap params = new LinkedHashMap();
        params.put("answers", outcome.answers);
        params.put("properties", outcome.properties);
        params.put("barcode_format", outcome.format);
        Message2[] holder = new Message2[1];
        service.postbackWebhook.submit(new RequestParams.ReadParams(record),
                new LoginCallback(host, holder, MainActivities.instance, outcome.value, params));

        // The callbacks run on a worker thread; wait for the answer, the user's cancel or the
        // webhook's timeout.
        long waited = 0;
        long limit = Math.max(service.postbackWebhook.getRequestTimeout(), 1000) + 5000;
        while (holder[0] == null && !host.requestCancelled && waited < limit) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
            waited += 100;
        }
        host.pendingRequest = null;
        Message2 answer = holder[0];
        if (answer == null || host.requestCancelled) {
            return null;
        }
        int code = answer.getStatusCode();
        String body = answer.getBody();
        try {
            JSONObject json = new JSONObject(body);
            if (code >= 200 && code < 400) {
                return new ScanResponse(json);
            }
            String message = json.optString("message");
            return new ScanResponse(STATUS_RECORDED, service.useRawResponseOnError || !AppUtils.isNotBlank(message) ? body : message, null);
        } catch (Exception e) {
            Log.e("readr", "Bad webhook scan response:\n" + body, e);
            return new ScanResponse(STATUS_RECORDED, service.useRawResponseOnError ? body : ResponseParser.errorMessage, null);
        }
    }

    /**
     * Runs the service's custom validation script for the event; it may change the value, status,
     * response, answers and properties (not the ones ScanValidator protects).
     */
    public static void applyCustomValidation(ServiceConfig service, ScanValidator.ValidationEvent event, ScanOutcome outcome) {
        if (!service.hasCustomValidation() || event == null) {
            return;
        }
        // An online scan is validated before it is sent: it is a cloud scan all the same.
        JSONObject record = ScanValidator.makeScanRecordWithFlag(outcome.value, outcome.status, outcome.text,
                outcome.answers, outcome.properties, service, service.isOnlineScan());
        if (record == null) {
            return;
        }
        JSONObject copy;
        try {
            copy = new JSONObject(record.toString());
        } catch (Exception e) {
            return;
        }
        JSONObject result = service.runCustomValidation(record, event);
        // The same object back means there was no script function for the event.
        if (result == null || result == record) {
            return;
        }
        outcome.value = ScanValidator.getScanValue(result, outcome.value);
        if (result.has("scanStatus")) {
            outcome.status = ScanValidator.getScanStatus(result);
        }
        outcome.text = ScanValidator.getScanResponse(result, outcome.text);
        outcome.answers = ScanValidator.resolveAnswers(outcome.answers, copy, result, event);
        JSONObject props = ScanValidator.mergeProperties(copy, result);
        if (props != null) {
            try {
                outcome.properties = serializeMap(AppUtils.jsonToMap(props), false);
            } catch (Exception e) {
                Log.e("readr", "Bad properties from custom validation", e);
            }
        }
    }

    /**
     * Adds the scan to the scans table and returns its timestamp, the row's key with the value.
     */
    public static String storeScan(ServiceConfig service, ScanOutcome outcome) {
        MainActivities main = MainActivities.instance;
        if (main == null) {
            return null;
        }
        try {
            if (main.scanDatabase == null || !main.scanDatabase.isOpen()) {
                main.scanDatabase = TorvoVia.openLoginDatabase(main, service.getScansDbFileName(main),
                        R.string._18_scans_table_name, main.scanDatabase);
            }
            String timestamp = MainActivities.formatTimestamp(System.currentTimeMillis());
            ContentValues row = new ContentValues();
            row.put("tid", outcome.value);
            row.put("ScanStatus", outcome.status);
            row.put("ResultText", outcome.text);
            row.put("timestamp", timestamp);
            row.put("answers", outcome.answers == null ? "" : outcome.answers);
            row.put("properties", outcome.properties == null ? "" : outcome.properties);
            if (main.scanDatabase.insert("scanData", null, row) == -1) {
                return null;
            }
            if (service.session != null) {
                service.session.addScans(1, 0);
            }
            return timestamp;
        } catch (Exception e) {
            Log.e("db", "Trouble storing a scan", e);
            TorvoVia.logException("scan_store_failed", e);
            return null;
        }
    }

    /**
     * Writes the answers given after the scan into its stored row.
     */
    public static boolean updateStoredAnswers(ScanOutcome outcome, String answers) {
        MainActivities main = MainActivities.instance;
        if (main == null || main.scanDatabase == null || outcome.timestamp == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("answers", answers);
        return main.scanDatabase.update("scanData", values, "tid=? AND timestamp=?",
                new String[] {outcome.value, outcome.timestamp}) > 0;
    }

    public static ServiceConfig currentService() {
        return MainActivities.instance == null ? null : MainActivities.instance.service;
    }

    // ---------------------------------------------------------------------------------------------
    // Taking values

    public void setCaptureMode(CaptureMode mode) {
        this.captureMode = mode;
    }

    /**
     * Values entered on this controller's screen (the search screen's re-scan).
     */
    public void processScanValue(String value) {
        processScan(value, null, captureMode, null);
    }

    public void submitManualEntry(String value) {
        processScan(value, null, CaptureMode.MANUAL_ENTRY, null);
    }

    /**
     * Results of the camera decoder; only the first is taken.
     */
    @Override
    public void onResults(BarcodeResult[] results) {
        if (results == null || results.length == 0 || results[0].getData() == null) {
            uiHandler.post(() -> onScanDone(kioskMode));
            return;
        }
        final String value = results[0].getData();
        final String format = results[0].getSymbologyName();
        uiHandler.post(() -> processScan(value, format, CaptureMode.CAMERA_SCAN, null));
    }

    /**
     * Starts a value on its way: the scan limit is checked, the shared and pre-submit questions
     * are asked when due, then the scan thread validates and stores or submits it.
     */
    public void processScan(String value, String format, CaptureMode mode, Map properties) {
        ServiceConfig service = currentService();
        if (service == null) {
            if (MainActivities.instance != null) {
                MainActivities.instance.switchTab("services");
            }
            return;
        }
        if (value == null || value.length() == 0) {
            ToastUtils.showToastRes(activity, R.string.scanNoResultsMessage, Toast.LENGTH_SHORT);
            return;
        }
        // A result without questions makes way for the next scan; open questions keep it out.
        if (isDialogShowing() && shownDialogId == R.layout.pipe_scan_dialog && lastOutcome != null
                && !hasResultQuestions(lastOutcome)) {
            endResult(false);
        }
        if (busy || isDialogShowing()) {
            ToastUtils.showToastRes(activity, R.string.msgScanRejected, Toast.LENGTH_SHORT);
            return;
        }
        // The account's scan limit stays in force for every capture.
        if (service.session != null && service.session.isOverScanLimit()) {
            AppUtils.showMessage(activity, activity.getString(R.string.alertTitle),
                    activity.getString(R.string.pipe_scan_limit_reached), false, true);
            return;
        }
        cancelAutoNext();
        pendingScan = new PendingScan(value, format, mode, properties);
        continueScan();
    }

    /**
     * The next step of the pending scan: shared answers, pre-submit answers, then submission.
     */
    public void continueScan() {
        ServiceConfig service = currentService();
        PendingScan scan = pendingScan;
        if (service == null || scan == null) {
            return;
        }
        AnswerStore shared = AnswerStore.fromFormState(service);
        if (shared != null && shared.getErrorCode() != -1) {
            activity.showDialog(StringIds.sharedQuestions);
            return;
        }
        if (service.hasPreSubmitQuestion && scan.answers == null) {
            activity.showDialog(StringIds.statusPreSubmit);
            return;
        }

        busy = true;
        currentTid = scan.value;
        LinkedHashMap<String, String> props = new LinkedHashMap<String, String>(scan.properties);
        props.putAll(captureProperties(service, scan));
        final String extra = serializeMap(props, false);
        postToScanThread(new DeferredCall(this, true, null, true, ScanValidator.ValidationEvent.CREATE,
                scan.value, scan.format, extra, null, false));
    }

    /**
     * The properties every scan carries, as ScanSubmitter sends them for the x-callback API, plus
     * the service's pass-through scan properties.
     */
    public LinkedHashMap<String, String> captureProperties(ServiceConfig service, PendingScan scan) {
        LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
        if (service.scanProperties != null) {
            for (Iterator<String> keys = service.scanProperties.keys(); keys.hasNext();) {
                String key = keys.next();
                props.put(key, service.scanProperties.optString(key));
            }
        }
        if (scan.format != null) {
            props.put("barcode_format", scan.format);
        }
        if (scan.mode == CaptureMode.CAMERA_SCAN && service.usesSwiftDecoder()) {
            props.put("scan_engine", BarcodeTypes.getFirmwareVersion(service.isBasicEngine() ? ScanEngine.BASIC : ScanEngine.SWIFT));
        }
        props.put("capture_type", (scan.mode == null ? CaptureMode.CAMERA_SCAN : scan.mode).name().toLowerCase(java.util.Locale.US));
        props.put("time_zone", getGmtOffset());
        props.put("app_used", TorvoVia.getAppVersion(activity) + " for android-" + Build.VERSION.RELEASE);
        long now = System.currentTimeMillis();
        if (service.hasWebhook()) {
            props.put("created_at_utc", MainActivities.formatUtcIso(now));
            props.put("created_at", MainActivities.formatLocalIso(now));
        } else {
            props.put("scanned_at_utc", MainActivities.formatUtcIso(now));
        }
        return props;
    }

    public void postToScanThread(Runnable task) {
        if (scanThread == null || !scanThread.isAlive()) {
            scanThread = new HandlerThread("ScanController");
            scanThread.start();
            scanHandler = new Handler(scanThread.getLooper());
        }
        scanHandler.post(task);
    }

    /**
     * The pipeline is free again without a result to show.
     */
    public void finishProcessing() {
        uiHandler.post(() -> {
            busy = false;
            pendingScan = null;
            onScanDone(kioskMode);
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Results, feedback, auto-next

    /**
     * Plays the feedback and shows the result dialog with the questions asked after the scan.
     */
    public void showOutcome(ScanOutcome outcome, boolean highlight, boolean silent) {
        busy = false;
        pendingScan = null;
        outcome.highlight = highlight;
        lastOutcome = outcome;
        ServiceConfig service = currentService();
        if (service == null) {
            return;
        }
        boolean valid = STATUS_VALID.equals(outcome.status);
        if (!silent) {
            playFeedback(service, valid);
        }
        service.setOverrideConfig(outcome.response == null ? null : outcome.response.displayConfig);
        questionHelper.setQuestions(outcome.response == null ? null : outcome.response.questions);
        refreshScanTab();
        if (silent) {
            onScanDone(kioskMode);
            return;
        }
        activity.showDialog(R.layout.pipe_scan_dialog);
        if (!hasResultQuestions(outcome)) {
            scheduleAutoNext(outcome);
        }
    }

    public boolean hasResultQuestions(ScanOutcome outcome) {
        ServiceConfig service = currentService();
        if (outcome.response != null && outcome.response.questions != null) {
            return true;
        }
        return service != null && service.matchesResponse(outcome.status);
    }

    /**
     * Sound when the sound setting is on (the brand's own sounds when it has them), vibration when
     * the vibrate setting is on.
     */
    public void playFeedback(ServiceConfig service, boolean valid) {
        boolean sound = MainActivities.instance == null || MainActivities.instance.soundEnabled;
        if (sound) {
            SoundPlayer player = null;
            UserServices user = service.session;
            if (user != null) {
                player = valid ? user.brandValidSound : user.brandInvalidSound;
            }
            if (player == null) {
                if (valid && validSound == null) {
                    validSound = new SoundPlayer(activity, R.raw.pipe_valid);
                } else if (!valid && invalidSound == null) {
                    invalidSound = new SoundPlayer(activity, R.raw.pipe_invalid);
                }
                player = valid ? validSound : invalidSound;
            }
            player.play();
        }
        if (OptionsActivity.getBoolPref("vibrate", false)) {
            AppUtils.vibrate(activity);
        }
    }

    /**
     * Auto-next (the service's auto_next_scan, else the user's setting; kiosk mode scans on unless
     * it stops auto-next): 1 after every scan, 2 after valid scans, 3 after invalid ones. After the
     * service's delay the result closes and the camera opens again. Only camera scans go on.
     */
    public void scheduleAutoNext(ScanOutcome outcome) {
        ServiceConfig service = currentService();
        if (service == null || !primaryScanner || outcome.mode != CaptureMode.CAMERA_SCAN) {
            return;
        }
        boolean valid = STATUS_VALID.equals(outcome.status);
        int mode = MainActivities.instance == null ? 0 : MainActivities.instance.autoNextPref;
        if (service.autoNextType > 0) {
            mode = service.autoNextType;
        }
        boolean kioskStops = isKioskStopAutoNext();
        if (kioskMode && !kioskStops && mode == 0) {
            mode = 1;
        }
        boolean next = (mode == 1) || (mode == 2 && valid) || (mode == 3 && !valid);
        if (!next || kioskStops) {
            return;
        }
        long delay = service.autoNextDelay >= 0 ? service.autoNextDelay : 1500;
        autoNextTask = () -> {
            autoNextTask = null;
            dismissShownDialog();
            onScanDone(kioskMode);
            startCameraScan();
        };
        uiHandler.postDelayed(autoNextTask, delay);
    }

    public boolean isKioskStopAutoNext() {
        MainActivities main = MainActivities.instance;
        if (main != null) {
            Activity current = main.getLocalActivityManager().getCurrentActivity();
            if (current instanceof ScanActivity && ((ScanActivity) current).scanSession != null) {
                return ((ScanActivity) current).scanSession.isStopAutoNext();
            }
        }
        return false;
    }

    public void cancelAutoNext() {
        if (autoNextTask != null) {
            uiHandler.removeCallbacks(autoNextTask);
            autoNextTask = null;
        }
    }

    public void refreshScanTab() {
        MainActivities main = MainActivities.instance;
        if (main != null) {
            Activity current = main.getLocalActivityManager().getCurrentActivity();
            if (current instanceof ScanActivity) {
                ((ScanActivity) current).refreshStatus();
            }
        }
    }

    /**
     * A scan run has ended (result handled, decoder closed, screen off). The inline decoder is
     * hidden and the scan tab's counts refreshed; kioskMode tells whether kiosk mode is on, which
     * makes auto-next continuous.
     */
    public void onScanDone(boolean kioskMode) {
        this.kioskMode = kioskMode;
        stopDecoder();
        refreshScanTab();
    }

    // ---------------------------------------------------------------------------------------------
    // Camera

    /**
     * The service scans with the licensed camera decoder, and the licence is active.
     */
    public boolean isScannerAvailable() {
        ServiceConfig service = currentService();
        return service != null && service.usesSwiftDecoder() && activity != null
                && ScanEngineManager.isActivated(activity);
    }

    /**
     * A tap captures at once without the camera (scan simulation).
     */
    public boolean isInstantCapture() {
        ServiceConfig service = currentService();
        return service != null && service.scanSimulationMode;
    }

    public boolean isDialogShowing() {
        return shownDialog != null && shownDialog.isShowing();
    }

    /**
     * The scan tab hands over its inline camera decoder (or null when it removed it).
     */
    public void attachScanner(Activity host, SEDecodeComponent decoder) {
        if (inlineDecoder != null && inlineDecoder != decoder) {
            stopDecoder();
        }
        this.inlineDecoder = decoder;
    }

    /**
     * Opens the camera decoder: the inline one when the scan tab has it, else the full-screen
     * decoder. An inactive licence is activated first (off the UI thread, as the download needs).
     */
    public void startCameraScan() {
        final ServiceConfig service = currentService();
        if (service == null) {
            if (MainActivities.instance != null) {
                MainActivities.instance.switchTab("services");
            }
            return;
        }
        if (service.blockCameraScan || OptionsActivity.isCameraScanDisabled()) {
            ToastUtils.showToastRes(activity, R.string.msgScanRejected, Toast.LENGTH_SHORT);
            return;
        }
        if (!service.usesSwiftDecoder()) {
            AppUtils.showMessage(activity, activity.getString(R.string.alertTitle),
                    activity.getString(R.string.noScanEngineMessage), false, true);
            return;
        }
        final Context context = activity;
        new Thread(() -> {
            if (!ScanEngineManager.isActivated(context)) {
                CRDecoderActivity.activate(context, service, true, "scan_activate_decoder");
            }
            uiHandler.post(this::openDecoder);
        }).start();
    }

    public void openDecoder() {
        ScanEngineManager scanner = initSharedScanner(activity);
        activeScanner = scanner;
        if (currentService() == null || scanner == null) {
            ToastUtils.showToastRes(activity, R.string.noScannerMessage, Toast.LENGTH_SHORT);
            return;
        }
        openDecoder(scanner);
    }

    /** Opens the camera decoder with the service's settings, once the scanner passed the licence check. */
    public void openDecoder(ScanEngineManager scanner) {
        try {
            CRDecoderActivity.applySettings(currentService().decoderConfig, true, scanner);
            scanner.setResultCallback(this);
            if (inlineDecoder != null) {
                CRDecoderActivity.startDecoderView(activity, scanner, inlineDecoder);
            } else {
                CRDecoderActivity.startDecoder(activity, scanner);
            }
            TorvoVia.logEventWithMap("scanview_camera_scan", TorvoVia.getSessionParams());
        } catch (Exception e) {
            Log.e("readr", "Trouble starting the camera scan", e);
            ToastUtils.showToastRes(activity, R.string.noScannerMessage, Toast.LENGTH_SHORT);
        }
    }

    public void stopDecoder() {
        if (inlineDecoder != null) {
            CRDecoderActivity.hideDecoderView(activeScanner, inlineDecoder);
        }
    }

    /**
     * Opens the shared questions (the database banner, Settings' shared Q&A).
     */
    public void startScanner() {
        cameraAfterShared = false;
        activity.showDialog(StringIds.sharedQuestions);
    }

    /**
     * A camera scan that first makes sure the shared answers are complete and confirmed; with
     * cameraAfter the camera opens once they are.
     */
    public void startScannerWith(boolean cameraAfter) {
        AnswerStore shared = AnswerStore.fromFormState(currentService());
        if (shared != null && shared.getErrorCode() != -1) {
            cameraAfterShared = cameraAfter;
            activity.showDialog(StringIds.sharedQuestions);
        } else if (cameraAfter) {
            startCameraScan();
        }
    }

    /**
     * A small dialog to type a value (the kiosk's manual input); numeric when manual entry is in
     * numeric mode, the mode the manual tab keeps under OptionsActivity.getEntryModeKey().
     */
    public void openManualEntry() {
        ServiceConfig service = currentService();
        if (service != null && service.blockManualScan) {
            ToastUtils.showToastRes(activity, R.string.msgScanRejected, Toast.LENGTH_SHORT);
            return;
        }
        final EditText input = new EditText(activity);
        input.setSingleLine();
        input.setInputType(AppUtils.getPrefBoolean(OptionsActivity.getEntryModeKey(), false)
                ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.pipe_manual_entry_title)
                .setPositiveButton(R.string.okButton, (dialog, which) -> {
                    String value = input.getText().toString();
                    AppUtils.dismissDialog(activity, dialog);
                    submitManualEntry(value);
                })
                .setNegativeButton(R.string.dialog_cancel, null);
        AppUtils.setEditTextView(builder, input);
        AlertDialog dialog = builder.create();
        dialog.show();
        AppUtils.showKeyboard(activity, input);
    }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle

    public void onResume() {
        paused = false;
        scanBlocked = false;
        instance = this;
        if (activeScanner != null) {
            activeScanner.setResultCallback(this);
        }
        registerReceivers();
        Intent held = heldScan;
        heldScan = null;
        if (held != null) {
            onRemoteScan(held);
        }
    }

    /**
     * The receivers stay registered until stopScanThread: the system pauses the screen before it
     * hands it a scan link, and while the app's barcode or Bluetooth screen is in front.
     */
    public void onPause() {
        paused = true;
        cancelAutoNext();
        stopDecoder();
    }

    /**
     * The screen is going away: receivers, the scan thread and the static reference are let go.
     */
    public void stopScanThread() {
        onPause();
        unregisterReceivers();
        dismissShownDialog();
        if (scanThread != null) {
            scanThread.quitSafely();
            scanThread = null;
            scanHandler = null;
        }
        if (instance == this) {
            instance = null;
        }
    }

    public void registerReceivers() {
        Context context = activity.getApplicationContext();
        if (remoteScanReceiver == null) {
            remoteScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    onRemoteScan(intent);
                }
            };
            AppUtils.registerReceiverSafely(context, remoteScanReceiver, new IntentFilter(REMOTE_SCAN_ACTION));
        }
        if (answerReceiver == null) {
            answerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    onAnswerScanned(intent);
                }
            };
            AppUtils.registerReceiverSafely(context, answerReceiver, new IntentFilter(BROADCAST_ANSWER_ACTION));
        }
    }

    public void unregisterReceivers() {
        Context context = activity.getApplicationContext();
        if (remoteScanReceiver != null) {
            AppUtils.unregisterReceiverSafely(context, remoteScanReceiver);
            remoteScanReceiver = null;
        }
        if (answerReceiver != null) {
            AppUtils.unregisterReceiverSafely(context, answerReceiver);
            answerReceiver = null;
        }
    }

    /**
     * A value broadcast by another input (ScanActivity.broadcastScan, BluetoothActivity).
     */
    public void onRemoteScan(Intent intent) {
        if (paused) {
            // Kept for onResume, unless another controller's screen (search) is in front and takes it.
            if (instance == this) {
                heldScan = intent;
            }
            return;
        }
        String value = intent.getStringExtra("EXTRA_SCAN_VALUE");
        CaptureMode mode = CaptureMode.KEYBOARD_WEDGE;
        String type = intent.getStringExtra("EXTRA_SCAN_TYPE");
        if (type != null) {
            try {
                mode = CaptureMode.valueOf(type);
            } catch (IllegalArgumentException e) {
                Log.e("readr", "Unknown scan type " + type);
            }
        }
        Serializable extra = intent.getSerializableExtra("EXTRA_SCAN_PROPERTIES");
        Map properties = (extra instanceof Map) ? (Map) extra : null;
        processScan(value, null, mode, properties);
    }

    /**
     * A barcode scanned for a question (BroadcastScanActivity): it goes into the answer view with
     * that id in the open dialog.
     */
    public void onAnswerScanned(Intent intent) {
        String value = intent.getStringExtra("ANSWER_EXTRA_VALUE");
        int viewId = intent.getIntExtra("ANSWER_EXTRA_VIEW_ID", 0);
        if (value == null || viewId == 0 || shownDialog == null) {
            return;
        }
        View view = shownDialog.findViewById(viewId);
        if (view instanceof CRWebCollectView) {
            try {
                ((CRWebCollectView) view).sendActionResult(new JSONObject().put("value", value).toString());
            } catch (Exception e) {
                Log.e("readr", "Trouble passing a scanned answer", e);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setText(value);
        }
        if (intent.getBooleanExtra("ANSWER_EXTRA_VIEW_VIBRATE", false)) {
            AppUtils.vibrate(activity);
        }
    }

    /**
     * Nothing in the pipeline is started for a result: decoder results come through onResults and
     * question answers through BROADCAST_ANSWER_ACTION. The scan tab ends the scan run after it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("readr", "ScanController.onActivityResult " + requestCode + "/" + resultCode);
    }

    // ---------------------------------------------------------------------------------------------
    // Dialogs

    public boolean isOwnDialog(int id) {
        return id == StringIds.sharedQuestions || id == StringIds.statusPreSubmit || id == R.layout.pipe_scan_dialog;
    }

    public Dialog createDialog(int id) {
        if (!isOwnDialog(id)) {
            return null;
        }
        final Dialog dialog = new DetailDialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setContentView(R.layout.pipe_scan_dialog);
        // QnaFormBuilder makes barcode, file and Dropbox answer views only for a dialog with an owner.
        dialog.setOwnerActivity(activity);
        // Back closes the result like Done, without saving answers, and drops a pending scan.
        dialog.setOnCancelListener(d -> {
            if (shownDialogId == R.layout.pipe_scan_dialog) {
                cancelAutoNext();
                endResult(false);
            } else {
                pendingScan = null;
                cameraAfterShared = false;
            }
        });
        dialog.setOnDismissListener(d -> {
            if (shownDialog == d) {
                shownDialog = null;
                shownDialogId = 0;
            }
        });
        return dialog;
    }

    /**
     * Fills a dialog each time it is shown: the shared questions, the pre-submit questions, or the
     * scan's result with the questions asked after it.
     */
    public void prepareDialog(final int id, final Dialog dialog) {
        if (!isOwnDialog(id)) {
            return;
        }
        shownDialog = dialog;
        shownDialogId = id;
        ServiceConfig service = currentService();
        if (service == null) {
            dialog.dismiss();
            return;
        }
        TextView serviceName = (TextView) dialog.findViewById(R.id.dialogServiceName);
        serviceName.setText(service.serviceName);
        Button update = (Button) dialog.findViewById(R.id.updateButton);
        Button close = (Button) dialog.findViewById(R.id.closeButton);
        View.OnClickListener handler = v -> onDialogButton(id, dialog, v.getId() == R.id.updateButton);

        View resultArea = dialog.findViewById(R.id.scanDialogRoot);
        if (id == R.layout.pipe_scan_dialog && lastOutcome != null) {
            final ScanOutcome outcome = lastOutcome;
            resultArea.setVisibility(View.VISIBLE);
            int code = statusCode(outcome.status);
            setStatus(dialog, service.getStatusTitle(code, activity), outcome.highlight ? service.getStatusColor(code, activity) : 0);
            TextView value = (TextView) dialog.findViewById(R.id.dialogScanValue);
            value.setText(outcome.value);
            linkifyIfUrl(outcome.value, value);
            value.setVisibility(service.isValueHidden() ? View.GONE : View.VISIBLE);
            configureLabel("value_label", dialog.findViewById(R.id.dialogValueLabel), service);
            CustomWebView response = (CustomWebView) dialog.findViewById(R.id.dialogResponseView);
            response.loadContentFull(localizeLabel(outcome.text), service, outcome.value, outcome.status, outcome.text,
                    outcome.scanId);
            response.setVisibility(service.isResponseHidden() ? View.GONE : View.VISIBLE);
            configureLabel("response_label", dialog.findViewById(R.id.dialogResponseLabel), service);
            update.setText(R.string.pipe_scan_next);
            close.setText(R.string.pipe_done);
            // Web-collect questions take the scan's value, status, response and id as their page tokens.
            questionHelper.inflateScanned(dialog, handler, outcome.value, outcome.status, outcome.text, outcome.scanId,
                    activity);
            dialog.setCancelable(!hasResultQuestions(outcome));
        } else {
            resultArea.setVisibility(View.GONE);
            boolean sharedDialog = (id == StringIds.sharedQuestions);
            int code = sharedDialog ? StringIds.statusSharedQa : StringIds.statusPreSubmit;
            setStatus(dialog, service.getStatusTitle(code, activity), service.getStatusColor(code, activity));
            update.setText(R.string.pipe_submit);
            close.setText(R.string.dialog_cancel);
            if (sharedDialog) {
                AnswerStore shared = AnswerStore.fromFormState(service);
                LinkedHashMap answers = shared == null ? null : QnaFormBuilder.reparseAnswers(shared.answers);
                questionHelper.setQuestions(null);
                questionHelper.inflateSharedSubmit(dialog, handler, answers, activity);
            } else {
                questionHelper.setQuestions(null);
                questionHelper.inflatePreSubmit(dialog, handler, pendingScan == null ? null : pendingScan.value, activity);
            }
        }
        // inflateQuestions binds the buttons only when it finds them; bind them again in any case.
        update.setOnClickListener(handler);
        close.setOnClickListener(handler);
    }

    public static int statusCode(String status) {
        if (STATUS_VALID.equals(status)) {
            return 1;
        }
        if (STATUS_INVALID.equals(status)) {
            return 0;
        }
        return -1;
    }

    public void setStatus(Dialog dialog, String title, int color) {
        TextView status = (TextView) dialog.findViewById(R.id.pipe_status_title);
        if (status != null) {
            status.setText(title);
            // 0 keeps the layout's own background.
            if (color != 0) {
                status.setBackgroundColor(color);
            }
        }
    }

    public void onDialogButton(int id, Dialog dialog, boolean update) {
        ServiceConfig service = currentService();
        if (service == null) {
            dismissShownDialog();
            return;
        }
        if (id == StringIds.sharedQuestions) {
            if (!update) {
                pendingScan = null;
                cameraAfterShared = false;
                dismissShownDialog();
                return;
            }
            int error = questionHelper.validateAnswers(true, activity);
            if (error != -1) {
                ToastUtils.showToastRes(activity, error, Toast.LENGTH_LONG);
                return;
            }
            AnswerStore.saveAnswers(questionHelper.collectAnswers(), service);
            service.sharedAnswersConfirmed = true;
            dismissShownDialog();
            refreshScanTab();
            if (pendingScan != null) {
                continueScan();
            } else if (cameraAfterShared) {
                cameraAfterShared = false;
                startCameraScan();
            }
        } else if (id == StringIds.statusPreSubmit) {
            if (!update) {
                pendingScan = null;
                dismissShownDialog();
                onScanDone(kioskMode);
                return;
            }
            int error = questionHelper.validateAnswers(true, activity);
            if (error != -1) {
                ToastUtils.showToastRes(activity, error, Toast.LENGTH_LONG);
                return;
            }
            if (pendingScan != null) {
                pendingScan.answers = questionHelper.collectAnswers();
            }
            dismissShownDialog();
            continueScan();
        } else {
            finishResult(update);
        }
    }

    /**
     * The result dialog's buttons: answers given after the scan are saved with it (on the device,
     * or on the server that holds it), then the dialog closes; update also opens the camera for the
     * next scan.
     */
    public void finishResult(final boolean scanNext) {
        cancelAutoNext();
        final ScanOutcome outcome = lastOutcome;
        final ServiceConfig service = currentService();
        if (outcome == null || service == null || questionHelper.viewsByQuestion.isEmpty()) {
            endResult(scanNext);
            return;
        }
        int error = questionHelper.validateAnswers(false, activity);
        if (error != -1) {
            ToastUtils.showToastRes(activity, error, Toast.LENGTH_LONG);
            return;
        }
        final LinkedHashMap answers = questionHelper.collectAnswers();
        postToScanThread(() -> {
            String message = null;
            LinkedHashMap all = QnaFormBuilder.parseAnswersMap(outcome.answers == null ? "" : outcome.answers, false);
            all.putAll(answers);
            String encoded = QnaFormBuilder.toAnswerString(all);
            if (outcome.sentOnline && service.hasPostbackWebhook()) {
                message = saveAnswersToWebhook(activity, service, outcome, encoded);
            } else if (outcome.sentOnline) {
                message = saveAnswersToServer(activity, questionHelper, service, outcome.scanId, outcome.value, answers,
                        QnaFormBuilder.parseProperties(outcome.properties == null ? "" : outcome.properties));
            } else if (!updateStoredAnswers(outcome, encoded)) {
                message = activity.getString(R.string.save_answers_failed);
            }
            if (message == null) {
                outcome.answers = encoded;
            }
            final String shown = message;
            uiHandler.post(() -> {
                if (shown != null) {
                    AppUtils.showMessage(activity, activity.getString(R.string.alertTitle), shown, false, true);
                    return;
                }
                endResult(scanNext);
            });
        });
    }

    public void endResult(boolean scanNext) {
        dismissShownDialog();
        ServiceConfig service = currentService();
        if (service != null) {
            service.setOverrideConfig(null);
        }
        questionHelper.setQuestions(null);
        onScanDone(kioskMode);
        if (scanNext) {
            startCameraScan();
        }
    }

    public void dismissShownDialog() {
        if (shownDialog != null) {
            Dialog dialog = shownDialog;
            shownDialog = null;
            shownDialogId = 0;
            AppUtils.dismissDialog(activity, dialog);
        }
    }
}
