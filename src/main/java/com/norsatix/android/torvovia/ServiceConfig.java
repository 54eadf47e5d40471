/*
 * Holds one scanning service's configuration, built by the constructor from a service element that
 * the session's XML pull parser is positioned on. The constructor walks the parser's events, maps
 * each recognised child tag onto public fields, and then turns single regex pattern/replacement
 * pairs into rule lists. The other methods derive answers from those fields, such as the service
 * type, whether sync or lookups are available, status colors and titles, and request parameters.
 * Database version tracking reads and writes shared preferences through TorvoVia.session, keyed by
 * user and service id.
 */
package com.norsatix.android.torvovia;

import app.scan.ScannerSettings;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fields are public and mutated directly by other classes; many flags are set only by the
 * constructor's tag loop, while databaseMod, cachedDbMod and dbModTime also change later through
 * fetchDbInfo and saveDbMod.
 */
public class ServiceConfig {

    public UserServices session = null;

    public String serviceId = null;
    public String serviceName = null;
    public String serviceDescription = null;
    public String baseUrl = null;
    public String searchUrl = null;
    public String searchScansUrl = null;
    public String authorizedFlag = null;
    public String authorizedNote = null;
    public String serviceType = null;
    public String databaseUrl = null;
    public String databaseName = null;
    public String databaseMod = null;
    public String cachedDbMod = null;
    public String dbModTime = null;
    public String duplicateScans = null;
    public String duplicateScansValue = null;
    public String uploadScansUrl = null;
    public String uploadScansCsvUrl = null;
    public String extraText = null;
    public boolean hasGpsQuestion = false;
    public boolean gpsPropEnabled = false;
    public boolean gpsRequired = false;
    public boolean duplicateScansDevice = false;
    public boolean hasVerifiedQuestion = false;
    public boolean hasLabelQuestion = false;
    public String locationSource = null;
    /**
     * Connection timeout in milliseconds, 5 * 1000 = 5000; the constructor never changes it.
     */
    public int connectTimeout = 5 * 1000;
    /**
     * Milliseconds before the next scan starts automatically; -1 is kept when the tag is absent or
     * its text fails to parse.
     */
    public int autoNextDelay = -1;
    /**
     * Always within 0..3 after parsing, because the constructor clamps out-of-range values.
     */
    public int autoNextType = 0;
    public String autoOpenFlag = null;
    /**
     * Cache for getTypeCode; 0 means the code has not been computed yet.
     */
    public int typeCode = 0;
    public boolean enabledFlag = true;

    public boolean blocked = false;
    public boolean rePromptSharedQuestions = true;
    /**
     * Set once the user confirms the shared-submit answers; AnswerStore.clearSubmitFlag clears it
     * again when the service re-prompts them.
     */
    public boolean sharedAnswersConfirmed = false;
    public boolean blockCameraScan = false;
    public boolean blockManualScan = false;
    public boolean blockHistory = false;
    public boolean blockSettings = false;
    public boolean blockNfcScan = false;
    public boolean blockDbSearch = false;
    public boolean blockLinkScan = false;
    public boolean canEditDelete = false;
    public boolean canEditAnswers = false;
    public boolean closeAfterScan = false;
    public boolean showScanResponseChanges = false;
    public boolean editOnlineScan = false;
    public int nativeCloudHistory = 0;
    public String scanActionLabel = null;
    public String swiftDecoderUrl = null;
    public String basicEngineUrl = null;
    public String symbologies = null;
    public boolean invertedBarcode = false;
    public boolean scanSimulationMode = false;
    public boolean hasSwiftDecoder = false;
    public boolean hasBasicEngine = false;

    /**
     * Set from the duplicate-scan tags and returned by isDuplicateCheckEnabled; it becomes true
     * when duplicatescans (or deviceduplicatescans) is exactly "0".
     */
    public boolean caseSensitive = false;
    /**
     * Set by the presence of a case_sensitive tag and returned by isCaseSensitive;
     * checkDbCaseMatch compares it with the schema of the downloaded database.
     */
    public boolean caseSensitiveFlag = false;
    public boolean onlineOnly = false;

    public boolean nfcUidOnly = false;
    public boolean nfcUidWithContent = false;
    public boolean hasDirectHistory = false;
    public boolean hasDirectLookup = false;
    public String directHistoryUrl = null;
    public String directLookupUrl = null;
    public String regexScanPattern = null;
    public String regexScanReplacement = null;
    public String regexResponsePattern = null;
    public String regexResponseReplacement = null;
    public String dbInfoUrl = null;
    public String autoSyncUpUrl = null;
    public String autoSyncDownUrl = null;
    public String scansBarLabel = null;
    public String scansBarAction = null;
    public String autoOpenValue = null;
    public String mapViewUrl = null;

    /**
     * Raw list of Question objects in document order; it is always non-null after construction,
     * even with no question tags.
     */
    public LinkedList questions;
    /**
     * Stays null until the first scanmask tag, so readers such as findScanMask must handle null.
     */
    public LinkedList scanMasks = null;
    /**
     * Always non-null after construction; it holds at most one RegexReplacer, built from
     * regexScanPattern and regexScanReplacement.
     */
    public LinkedList regexScanRules = null;
    public LinkedList regexResponseRules = null;
    /**
     * getSetting falls back to this object only when overrideConfig is null.
     */
    public JSONObject scanDisplayConfig = null;
    public JSONObject overrideConfig = null;
    public JSONObject kioskModeConfig = null;
    public JSONObject scanProperties = null;

    public WebhookConfig postbackWebhook = null; // Secure Scan Webhook Config
    public WebhookConfig uploadScansWebhook = null; // AutoSync Upload Webhook Config
    public WebhookConfig downloadDataWebhook = null; // AutoSync Download Webhook Config
    public WebhookConfig hybridValidationWebhook = null; // Hybrid Validation Webhook Config
    public WebhookConfig searchScansWebhook = null;
    public WebhookConfig lookupWebhook = null;
    public SmartScanConfig smartScanConfig = null;
    public ScanConfig nfcConfig = null;
    public ScannerSettings decoderConfig = null;
    public WebView printWebView = null;
    public String mobiprintScript = null;
    public String customValidationScript = null;

    /**
     * Created on first use by runCustomValidation and reused for later calls.
     */
    public ScanValidator customValidator = null;

    public String mutualAuthCert = null;
    /**
     * The constructor never fills these; hasMissingCert reports a configured certificate whose
     * managers have not been set through the setters.
     */
    public KeyManager[] keyManagers = null;
    public String selfSignedCert = null;
    public TrustManager[] trustManagers = null;

    public JSONObject covErrorResponse = null;
    /**
     * Built during field initialisation, before the constructor body parses the XML, so
     * ScanSender's constructor receives this object with every other field still at its default.
     */
    public ScanSender dbHelper = new ScanSender(this);
    /**
     * getLastSyncTime returns -1 for webview services and replaces -2 with a loaded value on first
     * call.
     */
    public long lastSyncTime = -2;
    public long basicEngineDelay;
    public boolean useRawResponseOnError = false;

    public boolean hasSharedSubmitQuestion = false;
    public boolean hasPreSubmitQuestion = false;
    public boolean hasInvalidScanQuestion = false;
    public boolean hasScanQuestion = false;
    public boolean hasValidScanQuestion = false;
    
    /**
     * Parsed from seconds in the XML; for example "2.5" becomes 2500.
     */
    public long autoSyncUpDelay = 0; // in milliseconds
    public long autoSyncDownDelay = 0; // in milliseconds

    public boolean autoFocusInput;

    /**
     * Consumes parser events until the END_TAG named by header or END_DOCUMENT, so the parser must
     * already be positioned at or inside that element, and on return it sits on the closing tag.
     * The newSession parser and context are used throughout, and SimulationThread is refreshed
     * last with the final serviceId and any simulation path.
     */
    public ServiceConfig( String header, UserServices newSession ) throws IOException, XmlPullParserException {

        this.session = newSession;

        this.questions = new LinkedList();

        String simPath = null;

        // Reading the current event first lets the loop inspect the START_TAG the caller is
        // already on before advancing.
        int eventType = session.parser.getEventType();
        // When this check is true, each webhook is seeded from a static WebhookConfig default; a
        // matching webhook tag later in the XML replaces the seeded instance.
        if (WebhookJson.isLoggingEnabled()) {
            if (WebhookConfig.postbackConfig != null)
                this.postbackWebhook = new WebhookConfig(WebhookConfig.postbackConfig, RemoteConfig.getSecureScanTimeout());
            if (WebhookConfig.uploadScansConfig != null)
                this.uploadScansWebhook = new WebhookConfig(WebhookConfig.uploadScansConfig, RemoteConfig.getCrSyncUpTimeout());
            if (WebhookConfig.downloadDataConfig != null)
                this.downloadDataWebhook = new WebhookConfig(WebhookConfig.downloadDataConfig, RemoteConfig.getCrSyncDownTimeout());
            if (WebhookConfig.hybridValidationConfig != null)
                this.hybridValidationWebhook = new WebhookConfig(WebhookConfig.hybridValidationConfig, RemoteConfig.getHybridValidationTimeout());
            if (WebhookConfig.searchScansConfig != null)
                this.searchScansWebhook = new WebhookConfig(WebhookConfig.searchScansConfig, RemoteConfig.getSearchScanTimeout());
            if (WebhookConfig.lookupConfig != null)
                this.lookupWebhook = new WebhookConfig(WebhookConfig.lookupConfig, RemoteConfig.getLookupTimeout());
        }

        // Both conditions are needed: the header END_TAG ends this service's block, and
        // END_DOCUMENT stops a truncated document from looping forever.
        while (!(eventType == XmlPullParser.END_TAG && header.equals(session.parser.getName()))) {

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            // Each branch that calls nextText leaves the parser on that element's END_TAG, so the
            // next() at the bottom of the loop moves past it; branches that read nothing leave it
            // on the START_TAG.
            if (eventType == XmlPullParser.START_TAG && "id".equals(session.parser.getName())) {
                this.serviceId = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "name".equals(session.parser.getName())) {
                this.serviceName = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "description".equals(session.parser.getName())) {
                this.serviceDescription = session.parser.nextText();
                // nextText returns an empty string rather than null for an empty element, so the
                // trim always runs in practice; the null check only guards against other parser
                // implementations.
                if (this.serviceDescription != null) {
                    this.serviceDescription = this.serviceDescription.trim();
                }
            } else if (eventType == XmlPullParser.START_TAG && "baseurl".equals(session.parser.getName())) {
                this.baseUrl = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "searchurl".equals(session.parser.getName())) {
                this.searchUrl = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "searchscansurl".equals(session.parser.getName())) {
                this.searchScansUrl = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "directLookupURL".equals(session.parser.getName())) {
                this.directLookupUrl = session.parser.nextText();
                // The flag is set even when the element is empty, so hasDbSearch treats an empty
                // directLookupURL tag as a direct lookup.
                hasDirectLookup = true;
            } else if (eventType == XmlPullParser.START_TAG && "directHistoryURL".equals(session.parser.getName())) {
                this.directHistoryUrl = session.parser.nextText();
                hasDirectHistory = true;
            } else if (eventType == XmlPullParser.START_TAG && "kiosk_mode_config".equals(session.parser.getName())) {
                String jsonConfig = session.parser.nextText();
                // A malformed JSON body is logged and the field stays null, so one bad block does
                // not abort parsing of the rest of the service.
                try {
                    kioskModeConfig = new JSONObject(jsonConfig);
                } catch (Exception e) {
                    Log.e("readr", "Bad kioskModeConfig", e);
                }
            } else if (eventType == XmlPullParser.START_TAG && "smart_scan_config".equals(session.parser.getName())) {
                String jsonConfig = session.parser.nextText();
                try {
                    JSONArray jsonArray = new JSONArray(jsonConfig);
                    smartScanConfig = SmartScanConfig.fromJson(jsonArray);
                } catch (Exception e) {
                    Log.e("readr", "Bad smartScanConfig", e);
                }
            } else if (eventType == XmlPullParser.START_TAG && "nfc_config".equals(session.parser.getName())) {
                String jsonConfig = session.parser.nextText();
                try {
                    JSONObject jsonObject = new JSONObject(jsonConfig);
                    nfcConfig = new ScanConfig(jsonObject);
                    // Derives blockNfcScan from the UI mode; because this assignment can also
                    // write false, a block_nfc_scan tag placed before nfc_config can be
                    // overridden, while one placed after always wins.
                    blockNfcScan = nfcConfig.getUiMode() == ScanConfig.UiMode.DISABLED;
                } catch (Exception e) {
                    Log.e("readr", "Bad NFC Config", e);
                }
            } else if (eventType == XmlPullParser.START_TAG && "decoder_config".equals(session.parser.getName())) {
                String jsonConfig = session.parser.nextText();
                try {
                    decoderConfig = ScannerSettings.fromJson(jsonConfig);
                } catch (Exception e) {
                    Log.e("readr", "Bad decoder config", e);
                }
            } else if (eventType == XmlPullParser.START_TAG && "scan_properties".equals(session.parser.getName())) {
                String jsonConfig = session.parser.nextText();
                try {
                    scanProperties = new JSONObject(jsonConfig);
                } catch (Exception e) {
                    Log.e("readr", "Bad passthruScanProperties", e);
                }
            } else if (eventType == XmlPullParser.START_TAG && "scan_display_config".equals(session.parser.getName())) {
                String jsonConfig = session.parser.nextText();
                try {
                    scanDisplayConfig = new JSONObject(jsonConfig);
                } catch (Exception e) {
                    Log.e("readr", "Bad scanDisplayConfig", e);
                }
            } else if (eventType == XmlPullParser.START_TAG && "postbackWebhookConfig".equals(session.parser.getName())) {
                String jsonConfig = session.parser.nextText();
                // Unlike the JSON blocks above, these webhook constructors are not wrapped in
                // try/catch, so any exception they throw propagates out of the whole service
                // constructor.
                this.postbackWebhook = new WebhookConfig(jsonConfig, RemoteConfig.getSecureScanTimeout());
            } else if (eventType == XmlPullParser.START_TAG && "uploadScansWebhookConfig".equals(session.parser.getName())) {
                String jsonConfig = session.parser.nextText();
                this.uploadScansWebhook = new WebhookConfig(jsonConfig, RemoteConfig.getCrSyncUpTimeout());
            } else if (eventType == XmlPullParser.START_TAG && "downloadDataWebhookConfig".equals(session.parser.getName())) {
                String jsonConfig = session.parser.nextText();
                this.downloadDataWebhook = new WebhookConfig(jsonConfig, RemoteConfig.getCrSyncDownTimeout());
            } else if (eventType == XmlPullParser.START_TAG && "hybridValidationConfig".equals(session.parser.getName())) {
                String jsonConfig = session.parser.nextText();
                this.hybridValidationWebhook = new WebhookConfig(jsonConfig, RemoteConfig.getHybridValidationTimeout());
            } else if (eventType == XmlPullParser.START_TAG && "scan_action_label".equals(session.parser.getName())) {
                this.scanActionLabel = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "swift_decoder_url".equals(session.parser.getName())) {
                this.swiftDecoderUrl = session.parser.nextText();
                hasSwiftDecoder = true;
            } else if (eventType == XmlPullParser.START_TAG && "basicEngineUrl".equals(session.parser.getName())) {
                String enteredValue = session.parser.nextText().trim();
                if (enteredValue.toLowerCase().startsWith("http")) {
                    basicEngineUrl = enteredValue;
                    hasBasicEngine = true;
                }
            } else if (eventType == XmlPullParser.START_TAG && "basicEngineDelay".equals(session.parser.getName())) {
                try {
                    String delaySeconds = session.parser.nextText();
                    // Seconds become milliseconds, for example "0.75" gives 750; a non-numeric
                    // value logs and leaves the field at its default of 0.
                    basicEngineDelay = (long) (1000 * Double.parseDouble(delaySeconds));
                } catch (Exception e) {
                    Log.e("readr", "basicEngineDelay issue", e);
                }
            } else if (eventType == XmlPullParser.START_TAG && "symbologies".equals(session.parser.getName())) {
                // Locale.US keeps upper-casing independent of the device language, so letters like
                // 'i' map the same way on every device.
                this.symbologies = session.parser.nextText().toUpperCase(Locale.US);
            } else if (eventType == XmlPullParser.START_TAG && "authorized".equals(session.parser.getName())) {
                this.authorizedFlag = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "authorized_note".equals(session.parser.getName())) {
                this.authorizedNote = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "gps_prop_enabled".equals(session.parser.getName())) {
                // Only the presence of the tag matters and its text is never read, so even a body
                // of "0" enables both GPS flags; the same holds for the flag tags below that do
                // not call parseFlag.
                gpsRequired = gpsPropEnabled = true;
            } else if (eventType == XmlPullParser.START_TAG && "case_sensitive".equals(session.parser.getName())) {
                this.caseSensitiveFlag = true;
            } else if (eventType == XmlPullParser.START_TAG && "online_only".equals(session.parser.getName())) {
                this.onlineOnly = true;
            } else if (eventType == XmlPullParser.START_TAG && "nfc_scan_control".equals(session.parser.getName())) {
                String internalScanControl = session.parser.nextText();
                // Matching ignores case, and any other value leaves both NFC UID flags false.
                if ("uid_only".equalsIgnoreCase(internalScanControl)) {
                    this.nfcUidOnly = true;
                } else if ("uid_with_content_in_response".equalsIgnoreCase(internalScanControl)) {
                    this.nfcUidWithContent = true;
                }
            } else if (eventType == XmlPullParser.START_TAG && "scan_simulation_mode".equals(session.parser.getName())) {
                this.scanSimulationMode = true;
                // Kept in a local variable until the loop ends, so the simulation file refresh
                // runs once with the final serviceId.
                simPath = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "inverted_barcode".equals(session.parser.getName())) {
                this.invertedBarcode = true;
            } else if (eventType == XmlPullParser.START_TAG && "block_camera_scan".equals(session.parser.getName())) {
                this.blockCameraScan = true;
            } else if (eventType == XmlPullParser.START_TAG && "block_nfc_scan".equals(session.parser.getName())) {
                this.blockNfcScan = true;
            } else if (eventType == XmlPullParser.START_TAG && "block_link_scan".equals(session.parser.getName())) {
                this.blockLinkScan = true;
            } else if (eventType == XmlPullParser.START_TAG && "block_manual_scan".equals(session.parser.getName())) {
                this.blockManualScan = true;
            } else if (eventType == XmlPullParser.START_TAG && "block_db_search".equals(session.parser.getName())) {
                this.blockDbSearch = true;
            } else if (eventType == XmlPullParser.START_TAG && "block_history".equals(session.parser.getName())) {
                // parseFlag accepts only "1" or "true" in any case after trimming; any other text,
                // including "yes", yields false.
                this.blockHistory = parseFlag(session.parser.nextText());
            } else if (eventType == XmlPullParser.START_TAG && "block_settings".equals(session.parser.getName())) {
                this.blockSettings = parseFlag(session.parser.nextText());
            } else if (eventType == XmlPullParser.START_TAG && "rePromptSharedQuestions".equals(session.parser.getName())) {
                this.rePromptSharedQuestions = parseFlag(session.parser.nextText());
            } else if (eventType == XmlPullParser.START_TAG && "useRawResponseOnError".equals(session.parser.getName())) {
                this.useRawResponseOnError = parseFlag(session.parser.nextText());
            } else if (eventType == XmlPullParser.START_TAG && "editlevel".equals(session.parser.getName())) {
                String editLevel = session.parser.nextText();
                // "full" grants both permissions, "answers" only answer editing, "delete" only
                // deletion, and any other value grants neither; the comparison is case-sensitive.
                this.canEditAnswers = "full".equals(editLevel) || "answers".equals(editLevel);
                this.canEditDelete = "full".equals(editLevel) || "delete".equals(editLevel);
            } else if (eventType == XmlPullParser.START_TAG && "edit_online_scan".equals(session.parser.getName())) {
                this.editOnlineScan = parseFlag(session.parser.nextText());
            } else if (eventType == XmlPullParser.START_TAG && "autoOpenFlag".equals(session.parser.getName())) {
                this.autoOpenValue = session.parser.nextText().trim().toLowerCase();
            } else if (eventType == XmlPullParser.START_TAG && "nativeCloudHistory".equals(session.parser.getName())) {
                try {
                    // A non-integer body resets the value to 0 instead of keeping an earlier one.
                    this.nativeCloudHistory = Integer.parseInt(session.parser.nextText());
                } catch (NumberFormatException e) {
                    this.nativeCloudHistory = 0;
                }
            } else if (eventType == XmlPullParser.START_TAG && "question".equals(session.parser.getName())) {
                // Question parses its own subtree from the shared parser; the flags below
                // summarise which prompts the service will need so callers do not have to rescan
                // the list.
                Question question = new Question(session.parser, "question");
                if (!hasVerifiedQuestion && DropboxAttachmentView.isDropboxSource(question.type)) {
                    hasVerifiedQuestion = true;
                }
                if (!hasLabelQuestion && FileCollectView.isValidQuestionType(question.type)) {
                    hasLabelQuestion = true;
                }
                questions.add(question);
                if (QnaFormBuilder.shouldShow(question, "shared_submit")) {
                    hasSharedSubmitQuestion = true;
                }
                if (QnaFormBuilder.shouldShow(question, "pre_submit")) {
                    hasPreSubmitQuestion = true;
                }
                // hasScanQuestion is the union of the invalid-scan and valid-scan flags and is set
                // by either branch.
                if (QnaFormBuilder.shouldShow(question, "invalid_scan")) {
                    hasInvalidScanQuestion = true;
                    hasScanQuestion = true;
                }
                if (QnaFormBuilder.shouldShow(question, "valid_scan")) {
                    hasValidScanQuestion = true;
                    hasScanQuestion = true;
                }
                if ("gps".equalsIgnoreCase(question.type)) {
                    hasGpsQuestion = true;
                }
            } else if (eventType == XmlPullParser.START_TAG && "scanmask".equals(session.parser.getName())) {
                ScanMaskRule scanMask = new ScanMaskRule(session.parser, "scanmask");
                // The list is created lazily, so a service with no masks keeps scanMasks null.
                if (scanMasks == null) {
                    scanMasks = new LinkedList();
                }
                scanMasks.add(scanMask);
            } else if (eventType == XmlPullParser.START_TAG && "regex_scan_pattern".equals(session.parser.getName())) {
                this.regexScanPattern = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "regex_scan_replacement".equals(session.parser.getName())) {
                this.regexScanReplacement = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "regex_response_pattern".equals(session.parser.getName())) {
                this.regexResponsePattern = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "regex_response_replacement".equals(session.parser.getName())) {
                this.regexResponseReplacement = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "mobiprint_script".equals(session.parser.getName())) {
                this.mobiprintScript = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "custom_validation_script".equals(session.parser.getName())) {
                this.customValidationScript = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "covErrorResponse".equals(session.parser.getName())) {
                String covErrorResponse = session.parser.nextText();
                try {
                    this.covErrorResponse = new JSONObject(covErrorResponse);
                } catch (Exception e) {
                    Log.e("readr", "Bad covErrorResponse", e);
                }
            } else if (eventType == XmlPullParser.START_TAG && "type".equals(session.parser.getName())) {
                this.serviceType = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "scans_bar_label".equals(session.parser.getName())) {
                this.scansBarLabel = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "scans_bar_action".equals(session.parser.getName())) {
                this.scansBarAction = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "db_info_url".equals(session.parser.getName())) {
                this.dbInfoUrl = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "auto_sync_up_url".equals(session.parser.getName())) {
                this.autoSyncUpUrl = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "auto_sync_down_url".equals(session.parser.getName())) {
                this.autoSyncDownUrl = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "auto_sync_up_delay".equals(session.parser.getName())) {
                try {
                    String delaySeconds = session.parser.nextText();
                    autoSyncUpDelay = (long)(1000 * Double.parseDouble(delaySeconds));
                } catch (Exception e) {
                    Log.e("readr", "autoSyncUpDelay issue", e);
                }
            } else if (eventType == XmlPullParser.START_TAG && "auto_sync_down_delay".equals(session.parser.getName())) {
                try {
                    String delaySeconds = session.parser.nextText();
                    autoSyncDownDelay = (long)(1000 * Double.parseDouble(delaySeconds));
                } catch (Exception e) {
                    Log.e("readr", "autoSyncDownDelay issue", e);
                }
            } else if (eventType == XmlPullParser.START_TAG && "auto_focus_input".equals(session.parser.getName())) {
                autoFocusInput = parseFlag(session.parser.nextText());
            } else if (eventType == XmlPullParser.START_TAG && "auto_next_scan_delay".equals(session.parser.getName())) {
                try {
                    String delaySeconds = session.parser.nextText();
                    autoNextDelay = (int)(1000 * Double.parseDouble(delaySeconds));
                } catch (Exception e) {
                    autoNextDelay = -1;
                    Log.e("readr", "Failed to load auto-next delay.", e);
                }
            } else if (eventType == XmlPullParser.START_TAG && "auto_next_scan".equals(session.parser.getName())) {
                try {
                    String duration = session.parser.nextText();
                    // Non-numeric text gives 0; if parseInt throws on numeric-looking text, the
                    // exception is logged and the earlier value is kept before the clamp below.
                    autoNextType = AppUtils.isNumeric(duration) ? Integer.parseInt(duration) : 0;
                } catch (Exception e) {
                    Log.e("readr", "Failed to load auto-next type.", e);
                }
                // Negative types become 0 and types above 3 become 1; for example "7" yields 1 and
                // "-2" yields 0.
                if (autoNextType < 0) {
                    autoNextType = 0;
                } else if (autoNextType > 3) {
                    autoNextType = 1;
                }
            } else if (eventType == XmlPullParser.START_TAG && "showScanResponseChanges".equals(session.parser.getName())) {
                this.showScanResponseChanges = parseFlag(session.parser.nextText());
            } else if (eventType == XmlPullParser.START_TAG && "closeAfterScan".equals(session.parser.getName())) {
                this.closeAfterScan = parseFlag(session.parser.nextText());
            } else if (eventType == XmlPullParser.START_TAG && "mapViewUrl".equals(session.parser.getName())) {
                this.mapViewUrl = session.parser.nextText().trim();
            } else if (eventType == XmlPullParser.START_TAG && "databaseurl".equals(session.parser.getName())) {
                // Attributes are read before nextText because XmlPullParser exposes attributes
                // only while positioned on the START_TAG.
                this.databaseName = session.parser.getAttributeValue(session.parser.getNamespace(), "name");
                String newMod = session.parser.getAttributeValue(session.parser.getNamespace(), "mod");
                this.databaseUrl = session.parser.nextText();
                this.databaseMod = newMod;
                // getStoredDbMod returns cachedDbMod when it is already non-null, so only the
                // first databaseurl tag loads the stored value from preferences.
                this.cachedDbMod = getStoredDbMod();
            } else if (eventType == XmlPullParser.START_TAG && "duplicatescans".equals(session.parser.getName())) {

                // Both fields start from this value; deviceduplicatescans below may later replace
                // duplicateScansValue but not duplicateScans.
                this.duplicateScans = session.parser.nextText().trim();
                this.duplicateScansValue = duplicateScans;
                // With duplicatescans "0", caseSensitive and duplicateScansDevice both become true
                // and any later deviceduplicatescans tag is skipped.
                this.caseSensitive = isDuplicateScansOff();
                this.duplicateScansDevice = isDuplicateScansOff();
            } else if (eventType == XmlPullParser.START_TAG && "deviceduplicatescans".equals(session.parser.getName())) {
                // The device-level value is read only when the service-level setting is not "0"
                // and the device flag is not already set; when skipped, nextText is not called and
                // the loop simply advances through the element's text and end tag.
                if (!isDuplicateScansOff() && !duplicateScansDevice) {
                    this.duplicateScansValue = session.parser.nextText().trim();
                    this.caseSensitive = "0".equals(duplicateScansValue);
                    this.duplicateScansDevice = "0".equals(duplicateScansValue);
                }
            } else if (eventType == XmlPullParser.START_TAG && "uploadscansurl".equals(session.parser.getName())) {
                this.uploadScansUrl = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "uploadscanscsvurl".equals(session.parser.getName())) {
                this.uploadScansCsvUrl = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "mutualAuthCert".equals(session.parser.getName())) {
                this.mutualAuthCert = session.parser.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "selfSignedCert".equals(session.parser.getName())) {
                this.selfSignedCert = session.parser.nextText();
            }

            eventType = session.parser.next();
        }

        // Rules are built after the loop because the pattern and replacement may arrive in either
        // order; both must be present, otherwise the list stays empty.
        if (this.regexScanRules == null) {
            this.regexScanRules = new LinkedList();
        }
        if (this.regexScanPattern != null && this.regexScanReplacement != null) {
            this.regexScanRules.add(new RegexReplacer(this.regexScanPattern, this.regexScanReplacement));
        }
        if (this.regexResponseRules == null) {
            this.regexResponseRules = new LinkedList();
        }
        if (this.regexResponsePattern != null && this.regexResponseReplacement != null) {
            this.regexResponseRules.add(new RegexReplacer(this.regexResponsePattern, this.regexResponseReplacement));
        }

        // Runs even when no scan_simulation_mode tag appeared, in which case simPath is null.
        SimulationThread.refreshSimFile(newSession.context, simPath, this.serviceId);
    }

    public String getUserId() {
        return this.session.userId;
    }

    /**
     * Returns the part before the first "::::" separator, for example "user1::::extra" gives
     * "user1"; a null session or blank username returns null.
     */
    public String getUsername() {
        String username = null;
        if (this.session != null && AppUtils.isNotBlank(this.session.username)) {
            username = this.session.username;
        }
        if (AppUtils.isNotBlank(username) && username.contains("::::")) {
            String[] usernameParts = username.split("::::");
            if (usernameParts.length > 0) {
                username = usernameParts[0];
            }
        }
        return username;
    }

    /**
     * Builds the preference key for the stored database mod, for example userId "7" and serviceId
     * "42" give "7_u_42_dbmod", plus "_time" for the timestamp key.
     */
    public final String getDbModKey(boolean isDateField) {
        return this.session.userId + "_u_" + this.serviceId + "_dbmod" + (isDateField ? "_time" : "");
    }

    /**
     * Only the exact text "1" counts; "true" or " 1" do not.
     */
    public boolean isAuthorized() {
        return ("1".equals(authorizedFlag));
    }

    /**
     * True when a download URL or enabled download webhook exists, or when autoSyncDownUrl holds
     * the literal "1" on an on-device database service with a dbInfoUrl.
     */
    public boolean hasAutoSyncDown() {
        return hasDownloadUrl() || isAutoSyncDownEnabled();
    }

    public boolean isAutoSyncDownEnabled() {
        // The URL field doubles as an on/off switch here: only a trimmed value of "1" enables it,
        // and hasOnDeviceDbUrl must also hold.
        return ((this.autoSyncDownUrl != null && this.autoSyncDownUrl.trim().equals("1")) && hasOnDeviceDbUrl());
    }

    public boolean hasDownloadUrl() {
        return isWebUrl(autoSyncDownUrl) || (downloadDataWebhook != null && downloadDataWebhook.isAutoSyncEnabled());
    }

    public boolean hasAnyUpload() {
        // Returns true when an upload URL or webhook exists, and also whenever hasAutoSyncDown is
        // true.
        return hasUploadUrl() || hasAutoSyncDown();
    }

    public boolean hasUploadUrl() {
        return isWebUrl(autoSyncUpUrl) || (uploadScansWebhook != null && uploadScansWebhook.isAutoSyncEnabled());
    }

    public boolean isBasicEngine() {
        // Requires no swift decoder, an accepted basicEngineUrl, and a session engine version
        // starting with "1."; for example "1.4" qualifies and "2.0" does not.
        return (!hasSwiftDecoder && hasBasicEngine && session.basicEngineVersion != null && session.basicEngineVersion.startsWith("1."));
    }

    public boolean isDuplicateCheckEnabled() {
        // Returns caseSensitive, which the tag loop sets from the duplicate-scan settings rather
        // than from case_sensitive.
        return (caseSensitive);
    }

    public boolean isCaseSensitive() {
        return (caseSensitiveFlag);
    }

    public boolean hasCustomValidation() {
        return this.customValidationScript != null;
    }

    /**
     * A label question short-circuits to true; otherwise the transfer files for this user and
     * service are listed on every call.
     */
    public boolean hasLocalScans() {
        if (this.hasLabelQuestion) {
            return true;
        } else {
            if (CrcFileUtils.listTransferFiles(session.context, getUserId(), this.serviceId).length > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isDuplicateScansOff() {
        return ("0".equals(duplicateScans));
    }

    public boolean hasGps() {
        return (hasGpsQuestion || gpsPropEnabled);
    }

    public boolean isGpsSource() {
        return (locationSource != null && locationSource.equalsIgnoreCase("gps"));
    }

    public boolean isNetworkSource() {
        return (locationSource != null && locationSource.equalsIgnoreCase("network"));
    }

    public boolean hasDbSearch() {
        // Search is offered for database, on-device database and direct-lookup services unless a
        // block_db_search tag was present.
        return ((isOnDeviceDatabaseType() || isDatabaseType() || hasDirectLookup) && !blockDbSearch);
    }

    public boolean isCurrentService() {
        MainActivities rpa = MainActivities.instance;
        // equals is identity here, so this is true only when the activity holds this exact
        // instance, not another instance with the same serviceId.
        return (rpa != null && this.equals(rpa.service));
    }

    public boolean hasOnDeviceDbUrl() {
        // A dbInfoUrl that is null, empty or only whitespace disables the on-device database URL.
        return (isOnDeviceDatabaseType() && (this.dbInfoUrl != null && !this.dbInfoUrl.trim().equals("")));
    }

    public boolean isOnDeviceType() {
        return "ondevicedatabase".equals(this.serviceType) || "ondevicerecord".equals(this.serviceType);
    }

    public boolean isOnDeviceDatabaseType() {
        return "ondevicedatabase".equals(this.serviceType);
    }

    public boolean isOnDeviceRecordType() {
        return "ondevicerecord".equals(this.serviceType);
    }

    public boolean isDatabaseType() {
        return "database".equals(this.serviceType);
    }

    public final boolean hasPostbackWebhook() {
        return (postbackWebhook != null);
    }

    public boolean hasPrintFormat() {
        return this.mobiprintScript != null;
    }

    /**
     * Applies only the first response rule; with no regex_response_pattern/replacement pair it
     * returns null.
     */
    public String getRegexResponse(String input) {
        return firstRuleMatch(input, this.regexResponseRules);
    }

    public boolean isOnlineScan() {
        // On-device services are never online; otherwise online_only forces it, and without it the
        // "scanonline" option decides, defaulting to 1 (online).
        return !this.isOnDeviceType() && (this.onlineOnly || OptionsActivity.readIntSetting("scanonline", 1) == 1);
    }

    public String getRegexScan(String input) {
        return firstRuleMatch(input, this.regexScanRules);
    }

    public boolean usesSwiftDecoder() {
        return (hasSwiftDecoder || isBasicEngine());
    }

    /**
     * Returns the validator's result, or rpaResult unchanged when there is no script or validation
     * throws. If building the ScanValidator throws, customValidator stays null and the next call
     * tries again.
     */
    public JSONObject runCustomValidation( JSONObject rpaResult, ScanValidator.ValidationEvent event ) {
        if ( hasCustomValidation() ) {
            try {
                if ( null == customValidator ) {
                    customValidator = new ScanValidator( this.customValidationScript, this );
                }
                return customValidator.runCustomValidation( rpaResult, event );
            } catch ( Exception e ) {
                Log.e("readr", "Trouble during ScanService.customValidate(...)", e);
                TorvoVia.logException( "cov_err_pre_result_"+ AppUtils.getErrorMessage(TorvoViaApp.getCurrentActivity(), e), e );
                TorvoVia.logEventWithMap( "cov_err_pre_result_"+ event.toString().toLowerCase(), null );
                return rpaResult;
            }
        }
        return rpaResult;
    }

    /**
     * Persists the current database mod, reopens the secondary database when this is the active
     * service, and logs an analytics event if the service's case_sensitive flag disagrees with the
     * database schema; a mismatch is only reported, nothing is changed.
     */
    public void checkDbCaseMatch() {
        // The removals are only staged on TorvoVia.session.prefsEditor here; saveDbMod below
        // commits that editor.
        if (TorvoVia.session.prefs.contains("local-" + this.serviceId + "-mod")) {
            TorvoVia.session.prefsEditor.remove("local-" + this.serviceId + "-mod");
            TorvoVia.session.prefsEditor.remove("local-" + this.serviceId + "-modurl");
        }
        saveDbMod(this.databaseMod, this.dbModTime);

        MainActivities rpa = MainActivities.instance;
        if (rpa != null && rpa.service != null && rpa.service.serviceId.equals(this.serviceId)) {
            // When a database is already open, reopening is done while holding its monitor so
            // other code synchronised on the same object does not use it mid-swap.
            if (rpa.secondaryDatabase == null) {
                rpa.secondaryDatabase = TorvoVia.openLoginDatabase(rpa, getDbFileName(rpa), StringIds.secondaryDbId, rpa.secondaryDatabase);
            } else {
                synchronized (rpa.secondaryDatabase) {
                    rpa.secondaryDatabase = TorvoVia.openLoginDatabase(rpa, getDbFileName(rpa), StringIds.secondaryDbId, rpa.secondaryDatabase);
                }
            }
            try {
                // hasNoCase is the negation of hasNocaseSchema, so a match means caseSensitiveFlag
                // equals "schema lacks NOCASE"; any exception during the check is logged and
                // ignored.
                boolean hasNoCase = !ScanSender.hasNocaseSchema(rpa.secondaryDatabase);
                if (this.caseSensitiveFlag != hasNoCase) {
                    TorvoVia.logEventWithMap("crsync_db_case_mismatch", null);
                }
            } catch (Exception e) {
                Log.e("readr", "DB case check went wrong.", e);
            }
        }
    }

    public final boolean hasUploadWebhook() {
        return (uploadScansWebhook != null);
    }

    @Override
    public boolean equals(Object other) {
        // Object identity; isCurrentService relies on this when it compares against the active
        // service.
        return super.equals(other);
    }

    /**
     * For the first return with the webhook, this object's own download webhook is checked.
     */
    public int getDbStatus(Context context) {
        // The download webhook path is taken only when MainActivities has an active service;
        // otherwise the stored mod is compared with databaseMod. The stored default is "-1", so a
        // file that exists with no saved mod and databaseMod "5" reports 2, and a null databaseMod
        // always reports 2.
        int status = 0; // 0 = Missing, 1 = Available, 2 = Outdated
        if (context.getDatabasePath(getDbFileName(context)).exists()) {
            status = 1;
            MainActivities mainActivities = MainActivities.instance;
            if (mainActivities != null && mainActivities.service != null) {
                if (this.downloadDataWebhook != null) {
                    if (ScanSender.needsReplacement(this)) {
                        status = 2;
                    }
                    return status;
                }
            }
            if (!this.getStoredDbMod().equals(this.databaseMod)) {
                status = 2;
            }
        }
        return status;
    }

    /**
     * Builds the JSON body for webhook-style requests. org.json drops a key when put receives
     * null, so a missing username or device field leaves that key out rather than sending null.
     */
    public JSONObject buildRequestJson(boolean isIdentifiersEnabled) throws JSONException {
        Context context = AppContextHolder.getContext();
        final JSONObject params = new JSONObject();
        params.put("username", getUsername());
        params.put("userId", getUserId());
        params.put("deviceId", getDeviceId());
        params.put("serviceId", this.serviceId);
        params.put("serviceName", this.serviceName);
        params.put("appId", TorvoVia.session.deviceInfo.get("app_id"));
        params.put("appVersion", TorvoVia.getAppVersion(context));
        params.put("deviceOs", TorvoVia.session.deviceInfo.get("os"));
        params.put("deviceMake", TorvoVia.session.deviceInfo.get("make"));
        params.put("deviceModel", TorvoVia.session.deviceInfo.get("model"));

        // Device identifiers and the token are added only on request; each extra UDID parameter
        // key is converted to camelCase and can overwrite an earlier key of the same name.
        if (isIdentifiersEnabled) {
            params.put("isCompromised", TorvoVia.session.deviceInfo.get("is_compromised"));
            params.put("token", getToken());
            params.put("udid", TorvoVia.getUdid(context));
            for (Map.Entry entry : (Set<Map.Entry>) TorvoVia.getUdidParams(context).entrySet()) {
                String fieldKey = (String) entry.getKey();
                String fieldValue = (String) entry.getValue();
                fieldKey = AppUtils.toCamelCase(fieldKey);
                params.put(fieldKey, fieldValue);
            }
        }

        // Put last, so the timestamp always wins over any identifier parameter that maps to the
        // same key.
        params.put("timestampUtc", MainActivities.formatUtcIso(System.currentTimeMillis()));
        return params;
    }

    public boolean isWebviewType() {
        return "webview".equals(this.serviceType);
    }

    public String getDeviceId() {
        return this.session.deviceId;
    }

    /**
     * Masks are tested in document order and the first match wins; null is returned when there are
     * no masks or none match.
     */
    public ScanMaskRule findScanMask(String input) {
        if (this.scanMasks != null) {
            Iterator i = this.scanMasks.iterator();
            while (i.hasNext()) {
                ScanMaskRule scanMask = (ScanMaskRule) i.next();
                if (scanMask.matches(input)) {
                    return scanMask;
                }
            }
        }
        return null;
    }

    /**
     * For userId "7" and serviceId "42" the expected name is "data_u7_s42.db"; the older
     * username-based name from getDownloadDbName is passed too, and whatever renameDatabase
     * returns is used as the file name.
     */
    public String getDbFileName(Context context) {
        String expectedName = "data_u" + session.userId + "_s" + serviceId + ".db";
        return DbMigrations.renameDatabase(context, getDownloadDbName(), expectedName);
    }

    /**
     * Needs two calls: the first only creates the WebView, loads mobiprintScript as HTML and shows
     * a loading toast without printing; later calls run the page's getPrintCallback with the scan
     * response and open the URL it returns.
     */
    public void printWebView(final Context context, JSONObject scanResponse) {
        if (null == printWebView) {
            printWebView = new WebView(context);
            AppUtils.configureSecureWebSettings(printWebView.getSettings());
            printWebView.loadDataWithBaseURL(CustomWebView.getBaseDirUrlForWww(), this.mobiprintScript, "text/html", "utf-8", null);
            ToastUtils.showToast(context, "Loading print format for this service.", Toast.LENGTH_LONG);
        } else {
            if (scanResponse == null) {
                scanResponse = new JSONObject();
            }
            // The response is injected as a JSON literal, so a null response is replaced by an
            // empty object to keep the script valid.
            String script = "(function() { return getPrintCallback(" + scanResponse.toString() + "); })();";
            printWebView.evaluateJavascript(script, resultIn -> {
                try {
                    // evaluateJavascript delivers the result JSON-encoded, so an object result
                    // parses directly; any other result, or a failure opening the URL, ends in the
                    // catch and an error toast.
                    JSONObject data = new JSONObject(resultIn);
                    String printUrl = data.optString("url");
                    // The success parameter is appended with "&", so the callback URL is expected
                    // to carry a query already; a missing "url" key gives just "&x-success=" plus
                    // the package name.
                    printUrl = printUrl + "&x-success=" + context.getPackageName();
                    AppUtils.openUrl(context, Uri.parse(printUrl));
                } catch (Exception e) {
                    Log.e("readr", "Trouble trying to print!", e);
                    ToastUtils.showToast(context, "Printing Error: " + AppUtils.getErrorMessage(context, e), Toast.LENGTH_LONG);
                }
            });
        }
    }

    public String getDownloadDbName() {
        return ("dwnld_" + session.username + "_sid" + serviceId + ".db");
    }

    /**
     * Posts the session parameters to dbInfoUrl and reads the response right after sendRequest.
     * The fields change only when status is "1" and both URL and mod are present, with the name
     * optional. Nothing is saved to preferences here, and true means the fields were updated.
     */
    public boolean fetchDbInfo(Context context) {
        if (dbInfoUrl != null) {
            WebRequest dbInfoRequest = HttpClientHolder.getInstance().newRequest();
            TorvoVia.populateSessionParams(context);
            TorvoVia.addUdidParams(dbInfoRequest, context);
            dbInfoRequest.setUrl(dbInfoUrl);
            dbInfoRequest.setMethod("POST");
            dbInfoRequest.addParams(buildParams(context));
            dbInfoRequest.sendRequest();

            if (dbInfoRequest.response != null) {
                try {
                    String xmlResponse = dbInfoRequest.response;
                    ContentValues response = ResponseParser.parseValues(xmlResponse);
                    if ("1".equals(response.getAsString("status"))) {
                        String newDbUrl = response.getAsString("databaseurl");
                        String newDbName = response.getAsString("databaseurl_name_d3");
                        String newDbMod = response.getAsString("databaseurl_mod_d3");
                        if (newDbMod != null && newDbUrl != null) {
                            this.databaseUrl = newDbUrl;
                            this.databaseMod = newDbMod;
                            if (newDbName != null) {
                                this.databaseName = newDbName;
                            }
                            return true;
                        }
                    }
                } catch (Exception e) {
                    Log.e("xml", "Failed to parse response", e);
                }
            }
        }
        return false;
    }

    /**
     * All values are URL-encoded. If any encode call throws, for example on a null field, the
     * exception is logged and the keys after it are missing from the returned map.
     */
    public LinkedHashMap buildParams(Context context) {
        LinkedHashMap params = new LinkedHashMap();

        String udid = TorvoVia.getUdid(context);
        try {
            params.put("udid", URLEncoder.encode(udid, "UTF-8"));
            params.put("userid", URLEncoder.encode(this.session.userId, "UTF-8"));
            params.put("deviceid", URLEncoder.encode(this.session.deviceId, "UTF-8"));
            params.put("token", URLEncoder.encode(this.session.token, "UTF-8"));
            params.put("sid", URLEncoder.encode(this.serviceId, "UTF-8"));
            String appVersion = TorvoVia.getAppVersion(context);
            params.put("appversion", URLEncoder.encode(appVersion, "UTF-8"));
            String osVersion = "android-" + Build.VERSION.RELEASE;
            params.put("os", URLEncoder.encode(osVersion, "UTF-8"));
            params.put("make", URLEncoder.encode(TorvoVia.session.deviceInfo.get("make"), "UTF-8"));
            params.put("model", URLEncoder.encode(TorvoVia.session.deviceInfo.get("model"), "UTF-8"));
            params.put("app_id", URLEncoder.encode(TorvoVia.session.deviceInfo.get("app_id"), "UTF-8"));
        } catch (Exception e) {
            Log.e("readr", "Trouble encoding to UTF-8", e);
        }

        return params;
    }

    public String getToken() {
        return this.session.token;
    }

    /**
     * Loads the stored mod once and caches it; "-1" is returned when nothing was ever saved, so it
     * never equals a real server mod.
     */
    public String getStoredDbMod() {
        TorvoVia.initSession(this.session.context);
        if (null == this.cachedDbMod) {
            this.cachedDbMod = TorvoVia.session.prefs.getString(getDbModKey(false), "-1");
        }
        return this.cachedDbMod;
    }

    /**
     * The in-memory mod, cache and time are updated only if the preferences commit succeeds, so
     * memory and disk stay in step on failure.
     */
    public void saveDbMod(String newDbMod, String serverTimestamp) {
        TorvoVia.initSession(session.context);
        TorvoVia.session.prefsEditor.putString(getDbModKey(false), newDbMod);
        TorvoVia.session.prefsEditor.putString(getDbModKey(true), serverTimestamp);

        if (TorvoVia.session.prefsEditor.commit()) {
            this.databaseMod = newDbMod;
            this.cachedDbMod = newDbMod;
            this.dbModTime = serverTimestamp;
        }
    }

    /**
     * The result is cached in typeCode; an unrecognised or null serviceType maps to TYPE_DEFAULT.
     */
    public int getTypeCode() {
        if (0 != this.typeCode) {
            return this.typeCode;
        } else if ("record".equals(this.serviceType)) {
            this.typeCode = DrawableIds.TYPE_RECORD;
        } else if ("ondevicerecord".equals(this.serviceType)) {
            this.typeCode = DrawableIds.TYPE_ON_DEVICE_RECORD;
        } else if ("postback".equals(this.serviceType)) {
            this.typeCode = DrawableIds.TYPE_POSTBACK;
        } else if ("database".equals(this.serviceType)) {
            this.typeCode = DrawableIds.TYPE_DATABASE;
        } else if ("ondevicedatabase".equals(this.serviceType)) {
            this.typeCode = DrawableIds.TYPE_ON_DEVICE_DATABASE;
        } else if ("webview".equals(this.serviceType)) {
            this.typeCode = DrawableIds.TYPE_WEBVIEW;
        } else {
            this.typeCode = DrawableIds.TYPE_DEFAULT;
        }
        return this.typeCode;
    }

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    public void setTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    public KeyManager[] getKeyManagers() {
        return keyManagers;
    }

    public void setKeyManagers(KeyManager[] keyManagers) {
        this.keyManagers = keyManagers;
    }

    /**
     * Older username-based scans file name; getScansDbFileName passes it with the id-based name to
     * DbMigrations.renameDatabase.
     */
    public final String getScansDbPrefix() {
        return "scans_" + session.username + "_sid" + serviceId + ".db";
    }

    public String getScansDbFileName(Context context) {
        String expectedName = "scans_u" + session.userId + "_s" + serviceId + ".db";
        return DbMigrations.renameDatabase(context, getScansDbPrefix(), expectedName);
    }

    public String getStoredDbModTime() {
        TorvoVia.initSession(session.context);
        return TorvoVia.session.prefs.getString(getDbModKey(true), null);
    }

    /**
     * Uses the cachedDbMod field as it is, without going through getStoredDbMod, so "mod" is null
     * if the cache was never loaded.
     */
    public LinkedHashMap buildSyncParams(Context context) {
        LinkedHashMap params = buildParams(context);
        params.put("mod", this.cachedDbMod);
        params.put("timestamp", MainActivities.formatTimestamp(System.currentTimeMillis()));

        return params;
    }

    public static boolean parseFlag(String flagValue) {
        // For example " TRUE " and "1" give true, while "yes", "0" and null give false.
        return (flagValue != null && (flagValue.trim().equals("1") || flagValue.trim().equalsIgnoreCase("true")));
    }

    public static boolean isWebUrl(String urlValue) {
        // Requires the whole string to match Android's web URL pattern, not just a prefix.
        return (urlValue != null && Patterns.WEB_URL.matcher(urlValue).matches());
    }

    /**
     * Compares questionId against the given value with equals and returns the first match in list
     * order, or null.
     */
    public static Question findQuestion(LinkedList questions, String questionId) {
        for (Question question : (Question[]) questions.toArray(new Question[0])) {
            if (question.questionId.equals(questionId)) {
                return question;
            }
        }
        return null;
    }

    /**
     * Only the first rule in the list is applied, and its replaceMatches result is returned even
     * if it made no change; an empty or null list gives null.
     */
    public final String firstRuleMatch(String input, LinkedList rules) {
        String output = null;
        if (rules != null) {
            Iterator i = rules.iterator();
            if (i.hasNext()) {
                RegexReplacer rule = (RegexReplacer) i.next();
                output = rule.replaceMatches(input);
            }
        }
        return output;
    }

    /**
     * Returns the service description after context variables are substituted and the markup is
     * reduced to plain text; blank results become null.
     */
    public String getPrintScript() {
        String serviceDescription = this.serviceDescription;
        serviceDescription = CustomWebView.replaceContextVariables(this, serviceDescription);
        CustomWebView.PageContent printableContent = new CustomWebView.PageContent(serviceDescription);
        serviceDescription = printableContent.plainText;
        if (serviceDescription != null && !serviceDescription.trim().isEmpty()) {
            return serviceDescription;
        }
        return null;
    }

    /**
     * The setting is a comma-separated label list matched exactly after trimming, for example
     * "Notes, Photo" hides "Photo"; a value of "true" or "1" hides every question.
     */
    public boolean isQuestionHidden(String questionLabel) {
        boolean hideQuestion = false;
        String hideLabelsSetting = getSetting("question_labels_hidden");
        if (questionLabel != null && hideLabelsSetting != null) {
            String[] labelsArray = hideLabelsSetting.split(",");
            for (String label : labelsArray) {
                if (questionLabel.equals(label.trim())) {
                    hideQuestion = true;
                    break;
                }
            }
        }
        if (hideLabelsSetting != null) {
            boolean areAllQuestionsHidden = (hideLabelsSetting.equalsIgnoreCase("true") || hideLabelsSetting.equalsIgnoreCase("1"));
            if (areAllQuestionsHidden) {
                hideQuestion = areAllQuestionsHidden;
            }
        }
        return hideQuestion;
    }

    public Question findQuestionByName(String name) {
        return findQuestion(this.questions, name);
    }

    public boolean isResponseHidden() {
        String hideResponseSetting = getSetting("response_hidden");
        return (hideResponseSetting != null && (hideResponseSetting.equalsIgnoreCase("true") || hideResponseSetting.equalsIgnoreCase("1")));
    }

    public boolean isStatusIconHidden() {
        String hideStatusSetting = getSetting("status_icon_hidden");
        return (hideStatusSetting != null && (hideStatusSetting.equalsIgnoreCase("true") || hideStatusSetting.equalsIgnoreCase("1")));
    }

    public long getLastSyncTime() {
        if (isWebviewType()) {
            return -1;
        }
        // -2 marks a value that has not been loaded yet
        if (isCurrentService() || this.lastSyncTime == -2) {
            this.lastSyncTime = MainActivities.countScansForService(this);
        }
        return this.lastSyncTime;
    }

    public boolean isValueHidden() {
        String hideValueSetting = getSetting("value_hidden");
        return (hideValueSetting != null && (hideValueSetting.equalsIgnoreCase("true") || hideValueSetting.equalsIgnoreCase("1")));
    }

    /**
     * Each known status checks its own color setting, then status_color_default, then a built-in
     * resource color. Codes -1 and statusWarning share the warning colors, and unknown codes fall
     * back to the default setting or a fixed literal color.
     */
    public int getStatusColor(int statusCode, Context context) {
        int defaultColor = getColorSetting("status_color_default");
        Resources res = context.getResources();
        if (statusCode != -1 && statusCode != StringIds.statusWarning) {
            if (statusCode == 0) {
                int settingsColor = getColorSetting("status_color_invalid");
                if (settingsColor != Integer.MIN_VALUE) {
                    return settingsColor;
                }
                if (defaultColor == Integer.MIN_VALUE) {
                    return res.getColor(ColorIds.statusInvalid);
                }
            } else if (statusCode == 1) {
                int settingsColor = getColorSetting("status_color_valid");
                if (settingsColor != Integer.MIN_VALUE) {
                    return settingsColor;
                }
                if (defaultColor == Integer.MIN_VALUE) {
                    return res.getColor(ColorIds.statusValid);
                }
            } else if (statusCode == StringIds.statusPreSubmit) {
                int settingsColor = getColorSetting("status_color_presubmit");
                if (settingsColor != Integer.MIN_VALUE) {
                    return settingsColor;
                }
                if (defaultColor == Integer.MIN_VALUE) {
                    return res.getColor(ColorIds.statusPreSubmit);
                }
            } else if (statusCode == StringIds.statusSharedQa) {
                int settingsColor = getColorSetting("status_color_shared_qa");
                if (settingsColor != Integer.MIN_VALUE) {
                    return settingsColor;
                }
                if (defaultColor == Integer.MIN_VALUE) {
                    return res.getColor(ColorIds.statusSharedQa);
                }
            } else if (defaultColor == Integer.MIN_VALUE) {
                return Color.parseColor("#B2ABC1");
            }
        } else {
            int settingsColor = getColorSetting("status_color_warning");
            if (settingsColor != Integer.MIN_VALUE) {
                return settingsColor;
            }
            if (defaultColor == Integer.MIN_VALUE) {
                return res.getColor(ColorIds.statusWarning);
            }
        }
        // Reached when the status-specific setting is missing but status_color_default parsed, so
        // the default setting overrides the built-in colors.
        return defaultColor;
    }

    /**
     * Tries to parse the setting as a color
     *
     * @param settingName -- the name of the setting to parse
     * @return an integer represented AARRGGBB, or Integer.MIN_VALUE if parsing fails.
     */
    public final int getColorSetting(String settingName) {
        // Integer.MIN_VALUE serves as the "not set" marker for callers such as getStatusColor.
        String settingValue = getSetting(settingName);
        int colorValue = Integer.MIN_VALUE;
        try {
            colorValue = Color.parseColor(settingValue);
        } catch (Exception e) {
            // Value must be inappropriately formatted or null.
        }
        return colorValue;
    }

    /**
     * Same lookup order as getStatusColor: status-specific title, then status_title_default, then
     * a string resource. Codes -1 and statusWarning both read status_title_warning but fall back
     * to different resources; unknown codes return the default title or an empty string.
     */
    public String getStatusTitle(int statusCode, Context context) {
        String defaultTitle = getSetting("status_title_default");
        if (statusCode == -1) {
            String title = getSetting("status_title_warning");
            if (title != null) {
                return title;
            }
            if (defaultTitle != null) {
                return defaultTitle;
            }
            return context.getString(StringIds.titleWarning);
        }
        if (statusCode == 0) {
            String title = getSetting("status_title_invalid");
            if (title != null) {
                return title;
            }
            if (defaultTitle != null) {
                return defaultTitle;
            }
            return context.getString(StringIds.titleInvalid);
        }
        if (statusCode == 1) {
            String title = getSetting("status_title_valid");
            if (title != null) {
                return title;
            }
            if (defaultTitle != null) {
                return defaultTitle;
            }
            return context.getString(StringIds.titleValid);
        }
        if (statusCode == StringIds.statusPreSubmit) {
            String title = getSetting("status_title_presubmit");
            if (title != null) {
                return title;
            }
            if (defaultTitle != null) {
                return defaultTitle;
            }
            return context.getString(StringIds.statusPreSubmit);
        }
        if (statusCode == StringIds.statusSharedQa) {
            String title = getSetting("status_title_shared_qa");
            if (title != null) {
                return title;
            }
            if (defaultTitle != null) {
                return defaultTitle;
            }
            return context.getString(StringIds.statusSharedQa);
        }
        if (statusCode == StringIds.statusWarning) {
            String title = getSetting("status_title_warning");
            if (title != null) {
                return title;
            }
            if (defaultTitle != null) {
                return defaultTitle;
            }
            return context.getString(StringIds.statusWarning);
        }
        if (defaultTitle != null) {
            return defaultTitle;
        }
        return "";
    }

    public void setOverrideConfig(JSONObject overrideConfig) {
        this.overrideConfig = overrideConfig;
    }

    /**
     * overrideConfig takes over completely once set: a key missing from it returns null without
     * consulting scanDisplayConfig. A missing key makes getString throw, which becomes null, while
     * org.json coerces non-string values, so {"response_hidden":1} reads as "1".
     */
    public String getSetting(String name) {
        JSONObject trySetting = this.overrideConfig;
        if (trySetting == null) {
            trySetting = this.scanDisplayConfig;
        }

        if (trySetting != null) {
            String valueStr = null;
            try {
                valueStr = trySetting.getString(name);
            } catch (Exception e) {
                return null;
            }
            return valueStr;
        }
        return null;
    }

    @Override
    public String toString() {
        return serviceName;
    }

    public boolean matchesResponse(String flag) {
        // A flag of "1" checks for valid-scan questions; any other value, including null, checks
        // for invalid-scan questions.
        return ("1".equals(flag) && hasValidScanQuestion) || (!"1".equals(flag) && hasInvalidScanQuestion);
    }

    public boolean hasMissingCert() {
        // A certificate counts as missing when its text came from the XML but the matching
        // managers were never set through the setters.
        boolean missingMutualAuthCert = mutualAuthCert != null && getKeyManagers() == null;
        boolean missingSelfSignedCert = selfSignedCert != null && getTrustManagers() == null;
        return (missingMutualAuthCert || missingSelfSignedCert);
    }

    public boolean hasWebhook() {
        // Only the postback and upload webhooks count; download, hybrid, search and lookup
        // webhooks are ignored here.
        return (hasPostbackWebhook() || hasUploadWebhook());
    }
}
