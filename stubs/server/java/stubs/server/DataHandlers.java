/*
 * Part of the stand-in for the app's own back-end server (see StandInServer): data going out -
 * the service database and its sync down, remote lookup and scan history, the scan-simulation
 * file and static pages.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

final class DataHandlers {

    /** Rows per page of a remote lookup or history search. */
    static final int PAGE_SIZE = 25;

    private static final String NO_MATCH = "No entries match your search criteria.";

    private final StandInServer server;

    DataHandlers(StandInServer server) {
        this.server = server;
    }

    // ------------------------------------------------------------------------------ database

    /**
     * POST databaseurl (MainActivities.downloadDatabase through UploadTaskManager.download, and
     * DatabaseDownloadTask.postDownload for a full download): the service fields of
     * ServiceConfig.buildParams. Answer: the SQLite service database with its Content-Length, the
     * file ScanSender.isDatabaseAccessible opens; a refused request gets an error status.
     */
    void database(Request r, String sid) throws Exception {
        Data.Account account = server.authorize(r);
        Data.Service service = server.serviceOf(account, sid);
        if (service == null) {
            r.send(403, "text/xml; charset=utf-8", Request.message(account == null ? "-1" : "0",
                    account == null ? StandInServer.INVALID_TOKEN : StandInServer.NOT_AUTHORIZED, null)
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] file;
        try {
            file = server.db.database(service);
        } catch (SQLException e) {
            r.text(500, "The service database can't be built: " + e.getMessage()
                    + " (the SQLite JDBC driver org.xerial:sqlite-jdbc must be on the class path)");
            return;
        }
        r.send(200, "application/x-sqlite3", file);
    }

    /**
     * POST db_info_url (ServiceConfig.fetchDbInfo): the service fields. Answer
     * (ResponseParser.parseValues): status 1 and databaseurl with the name and mod (version)
     * attributes.
     */
    void dbInfo(Request r, String sid) throws Exception {
        Data.Account account = server.accountFor(r, sid);
        if (account == null) {
            return;
        }
        Data.Service service = server.service(sid);
        String[] version = server.db.current(service);
        r.xml(Request.message("1", "", "    <databaseurl name=\"" + Request.esc(service.name) + "\" mod=\""
                + version[0] + "\">" + Request.esc(server.url() + "/database/" + sid) + "</databaseurl>\n"));
    }

    /**
     * POST auto_sync_down_url (DatabaseDownloadTask.startSync): the service fields with
     * current_version_id and current_version_timestamp when the device has a version, and
     * download_type. Answer: the sync JSON SyncDownJsonParser reads (see syncJson).
     */
    void syncDown(Request r, String sid) throws Exception {
        Data.Account account = server.authorize(r);
        Data.Service service = server.serviceOf(account, sid);
        if (service == null) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("status", "error");
            answer.put("message", account == null ? StandInServer.INVALID_TOKEN : StandInServer.NOT_AUTHORIZED);
            r.json(200, answer);
            return;
        }
        r.json(200, syncJson(service, r.param("current_version_id")));
    }

    /**
     * POST downloadDataWebhookConfig's requestUrl (DatabaseDownloadTask.sendWebhookRequest):
     * {currentVersionId, currentVersionTimestamp, serviceId, context}. Answer: the sync JSON; an
     * error status carries {message} (DatabaseDownloadTask.parseErrorMessage).
     */
    void webhookDownload(Request r, String sid) throws Exception {
        Data.Service service = server.service(sid);
        if (service == null) {
            r.json(404, ScanHandlers.message("Unknown service."));
            return;
        }
        r.json(200, syncJson(service, r.json == null ? null : Json.str(r.json, "currentVersionId")));
    }

    /**
     * {status: success, data: {syncDetails, changes}}: from a version the server has seen, the
     * values added, changed (message, validity or scan count) and deleted since; from none or an
     * unknown one, a full download of the database URL.
     */
    private Map<String, Object> syncJson(Data.Service service, String currentVersion) throws Exception {
        List<ServiceDb.Row> rows = server.db.rows(service);
        String[] version = server.db.version(service, rows);
        List<ServiceDb.Row> before = server.db.snapshot(service.id, currentVersion);
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("name", service.name);
        details.put("versionId", version[0]);
        details.put("versionTimestamp", version[1]);
        details.put("isCaseSensitive", service.caseSensitive);
        Map<String, Object> dataPart = new LinkedHashMap<>();
        dataPart.put("syncDetails", details);
        if (before == null) {
            details.put("isFullDownload", true);
            details.put("downloadUrl", server.url() + "/database/" + service.id);
            details.put("totalChanges", 0);
        } else {
            List<Object> changes = changes(service, before, rows);
            details.put("isFullDownload", false);
            details.put("totalChanges", changes.size());
            dataPart.put("changes", changes);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "success");
        answer.put("message", "");
        answer.put("data", dataPart);
        return answer;
    }

    private static List<Object> changes(Data.Service service, List<ServiceDb.Row> before, List<ServiceDb.Row> now) {
        Map<String, ServiceDb.Row> old = new LinkedHashMap<>();
        for (ServiceDb.Row row : before) {
            old.put(ServiceDb.key(service, row.value), row);
        }
        List<Object> changes = new ArrayList<>();
        for (ServiceDb.Row row : now) {
            ServiceDb.Row was = old.remove(ServiceDb.key(service, row.value));
            if (was == null || !was.value.equals(row.value) || !was.message.equals(row.message)
                    || was.validity != row.validity || was.scanCount != row.scanCount) {
                Map<String, Object> change = new LinkedHashMap<>();
                change.put("value", row.value);
                change.put("message", row.message);
                change.put("validity", row.validity);
                change.put("scanCount", row.scanCount);
                change.put("deleted", false);
                changes.add(change);
            }
        }
        for (ServiceDb.Row gone : old.values()) {
            Map<String, Object> change = new LinkedHashMap<>();
            change.put("value", gone.value);
            change.put("deleted", true);
            changes.add(change);
        }
        return changes;
    }


    // ------------------------------------------------------------------------------ search

    /**
     * POST searchurl (SearchRequest.prepareRequest/loadPage): session fields, sid, query,
     * search_ver, page (from 0), search_type (value/response, else both), duplicate_type
     * (scanned/unscanned, else all). Searches the service's values. Answer
     * (ResponseParser.parseScanList): results with total, page, showFrom, showTo, and an item per
     * value; no match is status 0 with the text the app localizes.
     */
    void lookup(Request r, String sid) throws Exception {
        Data.Account account = server.accountFor(r, sid);
        if (account == null) {
            return;
        }
        Data.Service service = server.service(sid);
        String query = r.param("query");
        List<ServiceDb.Row> hits = findValues(service, query, r.param("search_type"), r.param("duplicate_type"));
        if (hits.isEmpty()) {
            r.xml(Request.message("0", NO_MATCH, null));
            return;
        }
        int[] page = page(r.param("page"), hits.size());
        StringBuilder items = new StringBuilder(results(hits.size(), query, page, ""));
        for (ServiceDb.Row row : hits.subList(page[1], page[2])) {
            items.append("  <item validity=\"").append(row.validity).append("\">\n    <code>")
                    .append(Request.esc(row.value)).append("</code>\n    <response>")
                    .append(Request.esc(row.message)).append("</response>\n  </item>\n");
        }
        r.xml(document(items.toString()));
    }

    /**
     * POST lookupWebhook's requestUrl (SearchRequest.sendWithContext): {serviceId, query, page,
     * searchType, duplicateType, context}. Answer (SearchRequest.parseItemsResponse): details and
     * items; no match is a 404 with the message.
     */
    void webhookLookup(Request r, String sid) throws Exception {
        Data.Service service = server.service(sid);
        if (service == null || r.json == null) {
            r.json(404, ScanHandlers.message("Unknown service."));
            return;
        }
        String query = Json.str(r.json, "query");
        List<ServiceDb.Row> hits = findValues(service, query, Json.str(r.json, "searchType"),
                Json.str(r.json, "duplicateType"));
        if (hits.isEmpty()) {
            r.json(404, ScanHandlers.message(NO_MATCH));
            return;
        }
        int[] page = page(Json.str(r.json, "page"), hits.size());
        List<Object> items = new ArrayList<>();
        for (ServiceDb.Row row : hits.subList(page[1], page[2])) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("scanValue", row.value);
            item.put("scanResponse", row.message);
            item.put("validity", String.valueOf(row.validity));
            item.put("scanCount", String.valueOf(row.scanCount));
            items.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("details", details(hits.size(), query, page));
        answer.put("items", items);
        r.json(200, answer);
    }

    /**
     * POST searchscansurl (ScanRecords, the cloud tab of the scan history): as lookup, with
     * search_ver 3. Searches the user's scans the server holds for the service, newest first.
     * Answer (ResponseParser.parseScanList): results with the valid/invalid/error totals and a
     * scan element per scan (id, status, user, time, utc; code, response, answers as the JSON
     * array QnaFormBuilder.jsonToAnswers reads).
     */
    void history(Request r, String sid) throws Exception {
        Data.Account account = server.accountFor(r, sid);
        if (account == null) {
            return;
        }
        Data.Service service = server.service(sid);
        String query = r.param("query");
        List<ScanStore.Scan> hits = findScans(service, account.userId(), query, null);
        if (hits.isEmpty()) {
            r.xml(Request.message("0", NO_MATCH, null));
            return;
        }
        int[] page = page(r.param("page"), hits.size());
        int[] totals = totals(hits);
        StringBuilder body = new StringBuilder(results(hits.size(), query, page, " totalValid=\"" + totals[0]
                + "\" totalInvalid=\"" + totals[1] + "\" totalError=\"" + totals[2] + "\""));
        for (ScanStore.Scan scan : hits.subList(page[1], page[2])) {
            body.append("  <scan id=\"").append(Request.esc(scan.id)).append("\" status=\"")
                    .append(Request.esc(scan.status)).append("\" user=\"").append(Request.esc(scan.username))
                    .append("\" time=\"").append(Request.esc(localTime(scan.time))).append("\" utc=\"")
                    .append(Request.esc(scan.time)).append("\">\n    <code>").append(Request.esc(scan.value))
                    .append("</code>\n    <response>").append(Request.esc(scan.response)).append("</response>\n");
            List<Object> answers = answersJson(service, scan);
            if (!answers.isEmpty()) {
                body.append("    <answers>").append(Request.esc(Json.write(answers))).append("</answers>\n");
            }
            body.append("  </scan>\n");
        }
        r.xml(document(body.toString()));
    }

    /**
     * POST searchScansWebhook's requestUrl (ScanRecords through SearchRequest.sendWithContext):
     * {serviceId, query, page, scanStatus, context}. Answer (SearchRequest.parseScansResponse):
     * details with the totals, and scans with scanId, scanValue, scanResponse, scanStatus,
     * createdBy, answers and properties.
     */
    void webhookSearch(Request r, String sid) throws Exception {
        Data.Service service = server.service(sid);
        if (service == null || r.json == null) {
            r.json(404, ScanHandlers.message("Unknown service."));
            return;
        }
        String query = Json.str(r.json, "query");
        List<ScanStore.Scan> hits = findScans(service, Json.str(Json.obj(r.json, "context"), "userId"), query,
                Json.str(r.json, "scanStatus"));
        if (hits.isEmpty()) {
            r.json(404, ScanHandlers.message(NO_MATCH));
            return;
        }
        int[] page = page(Json.str(r.json, "page"), hits.size());
        int[] totals = totals(hits);
        Map<String, Object> details = details(hits.size(), query, page);
        details.put("totalValid", String.valueOf(totals[0]));
        details.put("totalInvalid", String.valueOf(totals[1]));
        details.put("totalError", String.valueOf(totals[2]));
        List<Object> scans = new ArrayList<>();
        for (ScanStore.Scan scan : hits.subList(page[1], page[2])) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("scanId", scan.id);
            item.put("scanValue", scan.value);
            item.put("scanResponse", scan.response == null ? "" : scan.response);
            item.put("scanStatus", scan.status);
            item.put("createdBy", scan.username);
            item.put("answers", answersJson(service, scan));
            item.put("properties", scan.properties);
            scans.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("details", details);
        answer.put("scans", scans);
        r.json(200, answer);
    }

    private List<ServiceDb.Row> findValues(Data.Service service, String query, String searchType,
                                           String duplicateType) throws Exception {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<ServiceDb.Row> hits = new ArrayList<>();
        for (ServiceDb.Row row : server.db.rows(service)) {
            boolean inValue = row.value.toLowerCase(Locale.ROOT).contains(q);
            boolean inResponse = row.message.toLowerCase(Locale.ROOT).contains(q);
            boolean match = "value".equals(searchType) ? inValue
                    : "response".equals(searchType) ? inResponse : inValue || inResponse;
            if ("scanned".equals(duplicateType)) {
                match &= row.scanCount > 0;
            } else if ("unscanned".equals(duplicateType)) {
                match &= row.scanCount == 0;
            }
            if (match) {
                hits.add(row);
            }
        }
        return hits;
    }

    private List<ScanStore.Scan> findScans(Data.Service service, String userId, String query, String status)
            throws Exception {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<ScanStore.Scan> hits = new ArrayList<>();
        for (ScanStore.Scan scan : server.store.list(service.id)) {
            boolean match = (userId == null || userId.equals(scan.userId))
                    && (status == null || status.equals(scan.status))
                    && (String.valueOf(scan.value).toLowerCase(Locale.ROOT).contains(q)
                        || String.valueOf(scan.response).toLowerCase(Locale.ROOT).contains(q));
            if (match) {
                hits.add(scan);
            }
        }
        Collections.reverse(hits);
        return hits;
    }

    /** {valid, invalid, other} counts. */
    private static int[] totals(List<ScanStore.Scan> scans) {
        int[] totals = new int[3];
        for (ScanStore.Scan scan : scans) {
            totals["1".equals(scan.status) ? 0 : "0".equals(scan.status) ? 1 : 2]++;
        }
        return totals;
    }

    /** {page, from, to} of a zero-based page; a page past the end shows the last one. */
    private static int[] page(String pageParam, int total) {
        int page;
        try {
            page = Math.max(0, Integer.parseInt(pageParam == null ? "0" : pageParam.trim()));
        } catch (NumberFormatException e) {
            page = 0;
        }
        page = Math.min(page, (total - 1) / PAGE_SIZE);
        int from = page * PAGE_SIZE;
        return new int[] { page, from, Math.min(total, from + PAGE_SIZE) };
    }

    /** showFrom/showTo count from 1; showTo equals total on the last page (hasNextPage). */
    private static String results(int total, String query, int[] page, String extra) {
        return "  <results total=\"" + total + "\" query=\"" + Request.esc(query) + "\" page=\"" + page[0]
                + "\" showFrom=\"" + (page[1] + 1) + "\" showTo=\"" + page[2] + "\"" + extra + "/>\n";
    }

    private static Map<String, Object> details(int total, String query, int[] page) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("total", String.valueOf(total));
        details.put("query", query == null ? "" : query);
        details.put("page", String.valueOf(page[0]));
        details.put("showFrom", String.valueOf(page[1] + 1));
        details.put("showTo", String.valueOf(page[2]));
        return details;
    }

    /** An OK answer with more elements after the message, under the xml root. */
    private static String document(String body) {
        String doc = Request.message("1", "", null);
        return doc.substring(0, doc.lastIndexOf("</xml>")) + body + "</xml>\n";
    }

    /** The scan's answers as [{qid, qtext, qtype, value: [...]}], in the order of the questions. */
    private static List<Object> answersJson(Data.Service service, ScanStore.Scan scan) {
        List<Object> list = new ArrayList<>();
        Map<String, String> left = new LinkedHashMap<>(scan.answers);
        for (Data.Question question : service.questions) {
            String value = left.remove(question.id);
            if (value != null && !value.isEmpty()) {
                list.add(answer(question.id, question.text, question.type, value));
            }
        }
        for (Map.Entry<String, String> e : left.entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                list.add(answer(e.getKey(), e.getKey(), "manual", e.getValue()));
            }
        }
        return list;
    }

    private static Map<String, Object> answer(String id, String text, String type, String value) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("qid", id);
        answer.put("qtext", text == null ? "" : text);
        answer.put("qtype", type == null ? "" : type);
        List<Object> values = new ArrayList<>();
        Collections.addAll(values, (Object[]) value.split(Pattern.quote("|^|")));
        answer.put("value", values);
        return answer;
    }

    private static String localTime(String utc) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(in.parse(utc));
        } catch (ParseException | NullPointerException e) {
            return utc == null ? "" : utc;
        }
    }

    // ------------------------------------------------------------------------------ files

    /**
     * GET scan_simulation_mode's URL (SimulationThread.refreshSimFile through
     * UploadTaskManager.downloadToFile, which needs the Content-Length): a CSV of the service's
     * values, one per row (SimulationThread.loadSimCodes takes the first column).
     */
    void simulation(Request r, String file) throws Exception {
        String sid = file == null ? null : file.replaceFirst("\\.csv$", "");
        Data.Service service = server.service(sid);
        if (service == null || !server.data.hasValues(sid)) {
            r.text(404, "Not found");
            return;
        }
        StringBuilder csv = new StringBuilder();
        for (Data.Value value : server.data.values(sid)) {
            csv.append('"').append(value.value.replace("\"", "\"\"")).append("\"\n");
        }
        r.send(200, "text/csv; charset=utf-8", csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET a file of data/pages: the pages of web-view services, help, contact, sign-up. */
    void page(Request r, String name) throws Exception {
        Path file = server.data.page(name);
        if (file == null) {
            return;
        }
        String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".css") ? "text/css" : "application/octet-stream";
        r.send(200, type, Files.readAllBytes(file));
    }
}
