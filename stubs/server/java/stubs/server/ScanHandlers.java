/*
 * Part of the stand-in for the app's own back-end server (see StandInServer): scans coming in -
 * validated online (form or webhook), uploaded as a file or a webhook batch, or sent one by one
 * by the background sync.
 */
package stubs.server;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class ScanHandlers {

    /** Request fields that carry the session and the device, not the scan. */
    private static final Set<String> SESSION_FIELDS = new HashSet<>(Arrays.asList(
            "udid", "udid_type", "userid", "deviceid", "token", "auth_token", "sid", "tid", "os", "appversion",
            "app_id", "make", "model", "username", "password", "signInWithType", "signInWithCode", "scanid",
            "status", "text", "timestamp", "auto_sync_scan", "scan_updated", "device_timestamp"));

    private final StandInServer server;

    ScanHandlers(StandInServer server) {
        this.server = server;
    }

    /**
     * POST a service's baseurl. Three requests come here:
     * - a scan to validate (ScanController.submitToServer, ScanSubmitter.submitToServer for the
     *   x-callback API): session fields, sid, tid, answers[<question id>] and the scan
     *   properties. Answer (ResponseParser.parseQuickResponse): status (1 valid, 0 invalid) and
     *   text from the service's values - a value it doesn't know is invalid, a known one scanned
     *   before is invalid when the service allows no duplicates, and a service without values
     *   records every scan as valid - and the scanid the server gave the scan, which it keeps.
     * - changed answers of a scan the server holds (ScanController.saveAnswersToServer): the same
     *   with scanid; the held scan's answers are replaced.
     * - the emergency-mode check (EmodeManager.checkEmodeStatus): a Bearer header and no tid.
     */
    void scan(Request r, String sid) throws Exception {
        String bearer = r.header("Authorization");
        if (bearer != null && bearer.startsWith("Bearer ") && AccountHandlers.blank(r.param("tid"))) {
            server.accounts.emodeStatus(r, bearer.substring("Bearer ".length()));
            return;
        }
        Data.Account account = server.accountFor(r, sid);
        if (account == null) {
            return;
        }
        Data.Service service = server.service(sid);
        String scanId = r.param("scanid");
        ScanStore.Scan held = scanId == null ? null : server.store.find(sid, scanId);
        if (held != null && account.userId().equals(held.userId)) {
            ScanStore.Scan sent = fromForm(r, service, account, held.source);
            held.answers.putAll(sent.answers);
            held.properties.putAll(sent.properties);
            if (r.param("scan_updated") != null) {
                held.properties.put("scan_updated", r.param("scan_updated"));
            }
            server.store.update(held);
            r.xml(Request.message("1", "Answers saved.", "    <scanid>" + Request.esc(held.id) + "</scanid>\n"));
            return;
        }
        if (AccountHandlers.blank(r.param("tid"))) {
            r.xml(Request.message("0", "No scan value was sent.", null));
            return;
        }
        ScanStore.Scan scan = fromForm(r, service, account, "scan");
        validate(service, scan);
        scan = server.store.add(scan);
        r.xml(Request.message(scan.status, scan.response, "    <scanid>" + Request.esc(scan.id) + "</scanid>\n"));
    }

    /**
     * POST auto_sync_up_url (SyncUpController.sendSingleScan): one stored scan of the device -
     * session fields, sid, scanid (the device's id of the scan), tid, status, text, timestamp,
     * answers[...] and the properties. The scan is kept once even when sent again. Answer
     * (parseQuickResponse): status 1 once held.
     */
    void syncUp(Request r, String sid) throws Exception {
        Data.Account account = server.accountFor(r, sid);
        if (account == null) {
            return;
        }
        Data.Service service = server.service(sid);
        ScanStore.Scan scan = fromForm(r, service, account, "syncup");
        scan.status = r.param("status");
        scan.response = r.param("text");
        scan.key = r.param("scanid");
        if (r.param("timestamp") != null) {
            scan.properties.put("device_timestamp", r.param("timestamp"));
        }
        scan = server.store.add(scan);
        r.xml(Request.message("1", "Scan received.", "    <scanid>" + Request.esc(scan.id) + "</scanid>\n"));
    }

    /**
     * POST uploadscansurl (MainActivities.uploadScans through UploadTaskManager.upload):
     * multipart, the service fields (ServiceConfig.buildParams) and upload details as form parts,
     * and the scans file as part "dbfile" - the SQLite scans database, or its CSV export
     * (DatabaseFileUtils.exportTable). The file is kept as it came and its scanData rows become
     * scans the server holds. Answer (ResponseParser.parseStatusAndText): status 1, or status 0
     * with the k1408 error the app answers by sending the scans as CSV.
     */
    void upload(Request r, String sid) throws Exception {
        Data.Account account = server.accountFor(r, sid);
        if (account == null) {
            return;
        }
        Data.Service service = server.service(sid);
        Request.Part file = r.files.get("dbfile");
        if (file == null) {
            r.xml(Request.message("0", "No scans file was received.", null));
            return;
        }
        Path kept = server.store.saveUpload(sid, file.fileName, file.data);
        List<Map<String, String>> rows = server.db.readScans(file.data);
        if (rows == null) {
            r.xml(Request.message("0", "Unexpected error k1408: the scans file " + kept.getFileName()
                    + " could not be read.", null));
            return;
        }
        int count = 0;
        for (Map<String, String> row : rows) {
            ScanStore.Scan scan = newScan(service, account, "upload");
            scan.value = row.get("tid");
            scan.status = row.get("ScanStatus");
            scan.response = row.get("ResultText");
            scan.key = row.get("tid") + "|" + row.get("timestamp");
            scan.answers.putAll(parseAnswers(row.get("answers")));
            scan.properties.putAll(parsePairs(row.get("properties")));
            if (row.get("timestamp") != null) {
                scan.properties.put("device_timestamp", row.get("timestamp"));
            }
            if ("1".equals(r.param("emergency_mode"))) {
                scan.properties.put("emergency_mode", "1");
            }
            server.store.add(scan);
            count++;
        }
        r.xml(Request.message("1", count + (count == 1 ? " scan" : " scans") + " uploaded.", null));
    }

    /**
     * POST postbackWebhookConfig's requestUrl (ScanController.submitToWebhook): the scan record of
     * ScanValidator.buildScanRecord as JSON (scanValue, answers, properties, context). Validated
     * as a form scan is; answer (ScanController.ScanResponse(JSONObject)): scanStatus,
     * scanResponse, scanId. A record with the scanId of a held scan (the answers given after the
     * scan, ScanController.saveAnswersToWebhook; an edited scan, SearchScansActivity) replaces
     * that scan's answers and properties.
     */
    void webhookScan(Request r, String sid) throws Exception {
        Data.Service service = server.service(sid);
        if (service == null || r.json == null || Json.str(r.json, "scanValue") == null) {
            r.json(service == null ? 404 : 400, message(service == null ? "Unknown service." : "No scan record was sent."));
            return;
        }
        ScanStore.Scan scan = fromRecord(r.json, service, Json.obj(r.json, "context"));
        ScanStore.Scan held = scan.key == null ? null : server.store.find(sid, scan.key);
        if (held != null) {
            held.answers.putAll(scan.answers);
            held.properties.putAll(scan.properties);
            server.store.update(held);
            scan = held;
        } else {
            validate(service, scan);
            scan = server.store.add(scan);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("scanStatus", scan.status);
        answer.put("scanResponse", scan.response);
        answer.put("scanId", scan.id);
        r.json(200, answer);
    }

    /**
     * POST uploadScansWebhookConfig's requestUrl (MainActivities.sendScanBatches,
     * SyncUpController.sendBatch): {scans: [scan records], context}. Every scan is kept; answer:
     * scansAccepted and a message.
     */
    void webhookUpload(Request r, String sid) throws Exception {
        Data.Service service = server.service(sid);
        List<Object> records = r.json == null ? null : Json.list(r.json, "scans");
        if (service == null || records == null) {
            Map<String, Object> answer = message(service == null ? "Unknown service." : "No scans were sent.");
            answer.put("scansAccepted", false);
            r.json(service == null ? 404 : 400, answer);
            return;
        }
        Map<String, Object> context = Json.obj(r.json, "context");
        int count = 0;
        for (Object record : records) {
            if (record instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> fields = (Map<String, Object>) record;
                ScanStore.Scan scan = fromRecord(fields, service, context);
                scan.status = Json.str(fields, "scanStatus");
                scan.response = Json.str(fields, "scanResponse");
                scan.source = "webhook";
                server.store.add(scan);
                count++;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("scansAccepted", true);
        answer.put("message", count + (count == 1 ? " scan" : " scans") + " received.");
        r.json(200, answer);
    }

    // ------------------------------------------------------------------------------ helpers

    /** Status and response from the service's values (see scan). */
    private void validate(Data.Service service, ScanStore.Scan scan) throws Exception {
        if (!server.data.hasValues(service.id)) {
            scan.status = "1";
            scan.response = "Scan recorded.";
            return;
        }
        Data.Value known = null;
        for (Data.Value value : server.data.values(service.id)) {
            if (service.caseSensitive ? value.value.equals(scan.value) : value.value.equalsIgnoreCase(scan.value)) {
                known = value;
                break;
            }
        }
        if (known == null) {
            scan.status = "0";
            scan.response = "Value not found.";
        } else if (service.duplicatesOff && server.store.count(service.id, scan.value, service.caseSensitive) > 0) {
            scan.status = "0";
            scan.response = "Already scanned.";
        } else {
            scan.status = String.valueOf(known.validity);
            scan.response = known.message;
        }
    }

    private static ScanStore.Scan newScan(Data.Service service, Data.Account account, String source) {
        ScanStore.Scan scan = new ScanStore.Scan();
        scan.serviceId = service.id;
        scan.source = source;
        if (account != null) {
            scan.userId = account.userId();
            scan.username = account.username;
        }
        return scan;
    }

    /** A form scan: answers[<id>] fields are the answers, the other non-session fields properties. */
    private static ScanStore.Scan fromForm(Request r, Data.Service service, Data.Account account, String source) {
        ScanStore.Scan scan = newScan(service, account, source);
        scan.value = r.param("tid");
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String name = e.getKey();
            if (name.startsWith("answers[") && name.endsWith("]")) {
                scan.answers.put(name.substring(8, name.length() - 1), e.getValue());
            } else if (!SESSION_FIELDS.contains(name)) {
                scan.properties.put(name, e.getValue());
            }
        }
        return scan;
    }

    /** A scan record of ScanValidator.buildScanRecord: answers [{qid, value: [...]}], properties {}. */
    private ScanStore.Scan fromRecord(Map<String, Object> record, Data.Service service, Map<String, Object> context) {
        Data.Account account = server.data.findById(Json.str(context, "userId"));
        ScanStore.Scan scan = newScan(service, account, "webhook");
        if (account == null && context != null) {
            scan.userId = Json.str(context, "userId");
            scan.username = Json.str(context, "username");
        }
        scan.value = Json.str(record, "scanValue");
        scan.key = Json.str(record, "scanId");
        List<Object> answers = Json.list(record, "answers");
        if (answers != null) {
            for (Object item : answers) {
                if (item instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> answer = (Map<String, Object>) item;
                    List<Object> values = Json.list(answer, "value");
                    StringBuilder text = new StringBuilder();
                    if (values != null) {
                        for (Object v : values) {
                            text.append(text.length() > 0 ? "|^|" : "").append(v == null ? "" : v);
                        }
                    }
                    scan.answers.put(Json.str(answer, "qid"), text.toString());
                }
            }
        }
        ScanStore.copyStrings(Json.obj(record, "properties"), scan.properties);
        return scan;
    }

    /** "answers[7]=^=yes&^&answers[9]=^=no" (QnaFormBuilder.toAnswerString) as {7: yes, 9: no}. */
    static Map<String, String> parseAnswers(String text) {
        Map<String, String> answers = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : parsePairs(text).entrySet()) {
            String key = e.getKey();
            if (key.startsWith("answers[") && key.endsWith("]")) {
                key = key.substring(8, key.length() - 1);
            }
            answers.put(key, e.getValue());
        }
        return answers;
    }

    /** "a=^=1&^&b=^=2", the app's properties form (QnaFormBuilder.parseProperties). */
    static Map<String, String> parsePairs(String text) {
        Map<String, String> pairs = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split(Pattern.quote("&^&"))) {
                String[] kv = pair.split(Pattern.quote("=^="), 2);
                if (kv.length == 2) {
                    pairs.put(kv[0], kv[1]);
                }
            }
        }
        return pairs;
    }

    static Map<String, Object> message(String text) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("message", text);
        return map;
    }
}
