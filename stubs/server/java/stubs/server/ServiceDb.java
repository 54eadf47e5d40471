/*
 * Part of the stand-in for the app's own back-end server (see StandInServer): the service
 * database it holds for each service and the scans files the app uploads, as SQLite files.
 *
 * A service's rows are its values (data/values/<id>.csv) with, as scancount, the number of scans
 * of that value the server holds. The rows' hash is the data version (versionId); each version
 * seen is kept in the store (versions/<id>/<versionId>.csv, its file time the versionTimestamp) so
 * that a sync-down from an older version gets just the changes. The SQLite file the app downloads
 * (db/<id>-<versionId>.db) has the table the app itself creates for a service database
 * (ScanSender.onSyncDetails).
 *
 * SQLite is read and written through JDBC (java.sql): the driver org.xerial:sqlite-jdbc must be
 * on the class path at run time.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class ServiceDb implements Data.Versions {

    static final class Row {
        String value;
        String message;
        int validity;
        int scanCount;
    }

    private final Data data;
    private final ScanStore store;
    private final Path dir;

    ServiceDb(Data data, ScanStore store, Path storeDir) {
        this.data = data;
        this.store = store;
        this.dir = storeDir;
    }

    List<Row> rows(Data.Service service) throws IOException {
        Map<String, Integer> counts = new HashMap<>();
        for (ScanStore.Scan scan : store.list(service.id)) {
            counts.merge(key(service, scan.value), 1, Integer::sum);
        }
        List<Row> rows = new ArrayList<>();
        for (Data.Value value : data.values(service.id)) {
            Row row = new Row();
            row.value = value.value;
            row.message = value.message;
            row.validity = value.validity;
            row.scanCount = counts.getOrDefault(key(service, value.value), 0);
            rows.add(row);
        }
        return rows;
    }

    /** Values compare as the service database's tid column does: without case unless case_sensitive. */
    static String key(Data.Service service, String value) {
        return value == null ? "" : service.caseSensitive ? value : value.toLowerCase(Locale.ROOT);
    }

    @Override
    public String[] current(Data.Service service) {
        try {
            return version(service, rows(service));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {versionId, versionTimestamp} of these rows; a version seen first is kept. */
    synchronized String[] version(Data.Service service, List<Row> rows) throws IOException {
        String text = toCsv(rows);
        String id = Data.hash("SHA-1", text.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        Path file = dir.resolve("versions").resolve(service.id).resolve(id + ".csv");
        if (!Files.isRegularFile(file)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text, StandardCharsets.UTF_8);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new String[] { id, format.format(new Date(Files.getLastModifiedTime(file).toMillis())) };
    }

    /** The rows of a version the server has seen, or null for an unknown one. */
    List<Row> snapshot(String serviceId, String versionId) throws IOException {
        if (versionId == null || !versionId.matches("[0-9a-f]+")) {
            return null;
        }
        Path file = dir.resolve("versions").resolve(serviceId).resolve(versionId + ".csv");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        List<Row> rows = new ArrayList<>();
        for (String[] cells : Data.readCsv(Files.readString(file, StandardCharsets.UTF_8))) {
            Row row = new Row();
            row.value = cells[0];
            row.validity = Integer.parseInt(cells[1]);
            row.scanCount = Integer.parseInt(cells[2]);
            row.message = cells.length > 3 ? cells[3] : "";
            rows.add(row);
        }
        return rows;
    }

    /** The service database file of the current version, built on first request. */
    synchronized byte[] database(Data.Service service) throws IOException, SQLException {
        List<Row> rows = rows(service);
        String versionId = version(service, rows)[0];
        Path file = dir.resolve("db").resolve(service.id + "-" + versionId + ".db");
        if (!Files.isRegularFile(file)) {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.deleteIfExists(temp);
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + temp)) {
                db.setAutoCommit(false);
                try (Statement create = db.createStatement()) {
                    // The app's own statements for a service database (ScanSender.onSyncDetails).
                    create.execute(service.caseSensitive
                            ? "CREATE TABLE serviceData ('tid' TEXT UNIQUE, 'message' TEXT, 'scancount' INTEGER, 'validity' INTEGER)"
                            : "CREATE TABLE serviceData ('tid' TEXT UNIQUE COLLATE NOCASE, 'message' TEXT, 'scancount' INTEGER, 'validity' INTEGER)");
                }
                try (PreparedStatement insert = db.prepareStatement(
                        "INSERT OR REPLACE INTO serviceData (tid, message, scancount, validity) VALUES (?, ?, ?, ?)")) {
                    for (Row row : rows) {
                        insert.setString(1, row.value);
                        insert.setString(2, row.message);
                        insert.setInt(3, row.scanCount);
                        insert.setInt(4, row.validity);
                        insert.addBatch();
                    }
                    insert.executeBatch();
                }
                db.commit();
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return Files.readAllBytes(file);
    }

    /**
     * The rows of an uploaded scans file: the scanData table of an SQLite database, or a CSV
     * export of it (first row the column names). Null when the file can't be read.
     */
    List<Map<String, String>> readScans(byte[] file) {
        try {
            if (isSqlite(file)) {
                return readSqlite(file);
            }
            List<String[]> csv = Data.readCsv(new String(file, StandardCharsets.UTF_8));
            if (csv.isEmpty()) {
                return null;
            }
            String[] names = csv.get(0);
            if (!Arrays.asList(names).contains("tid")) {
                return null;
            }
            List<Map<String, String>> rows = new ArrayList<>();
            for (String[] cells : csv.subList(1, csv.size())) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < names.length && i < cells.length; i++) {
                    row.put(names[i], cells[i]);
                }
                rows.add(row);
            }
            return rows;
        } catch (Exception e) {
            System.err.println("stand-in server: cannot read uploaded scans: " + e);
            return null;
        }
    }

    private List<Map<String, String>> readSqlite(byte[] file) throws IOException, SQLException {
        Path temp = Files.createTempFile(Files.createDirectories(dir.resolve("tmp")), "upload", ".db");
        try {
            Files.write(temp, file);
            List<Map<String, String>> rows = new ArrayList<>();
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + temp);
                 Statement query = db.createStatement();
                 ResultSet result = query.executeQuery("SELECT * FROM scanData")) {
                ResultSetMetaData meta = result.getMetaData();
                while (result.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnName(i), result.getString(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    static boolean isSqlite(byte[] file) {
        byte[] magic = "SQLite format 3\0".getBytes(StandardCharsets.ISO_8859_1);
        if (file.length < magic.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            if (file[i] != magic[i]) {
                return false;
            }
        }
        return true;
    }

    private static String toCsv(List<Row> rows) {
        StringBuilder sb = new StringBuilder();
        for (Row row : rows) {
            sb.append(quote(row.value)).append(',').append(row.validity).append(',')
                    .append(row.scanCount).append(',').append(quote(row.message)).append('\n');
        }
        return sb.toString();
    }

    private static String quote(String s) {
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\"\"")) + "\"";
    }
}
