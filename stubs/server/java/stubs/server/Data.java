/*
 * Part of the stand-in for the app's own back-end server (see StandInServer): its accounts,
 * services and service values, read from the data folder on every use so that an edit (a new
 * service, a changed value) shows at the app's next request.
 *
 *   accounts.properties   <user>.<field> = value; fields: password, userid, accountid, services
 *                         (service ids, comma-separated), and optionally language, lifespan
 *                         ("5 day"), message (shown after sign-in), emodeDisabled (true/false);
 *                         register.services = the services an account made by registration gets
 *   services/<id>.xml     one <service> element as the app reads it (ServiceConfig); ${server},
 *                         ${versionId} and ${versionTimestamp} are filled in when it is sent
 *   values/<id>.csv       value,validity,message: the values the service knows (its database)
 *   pages/<name>          static pages (web-view services, help, contact, sign-up)
 *
 * Accounts made by registration are kept in the store folder (registered.properties), not here.
 */
package stubs.server;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

final class Data {

    static final class Account {
        String username;
        final Map<String, String> fields = new TreeMap<>();

        String get(String field) {
            return fields.get(field);
        }

        String userId() {
            return get("userid");
        }

        List<String> services() {
            return splitList(get("services"));
        }

        /** Stable for as long as the password is: a changed password ends the old sessions. */
        String token() {
            return sha256(userId() + ":" + get("password")).substring(0, 32);
        }
    }

    static final class Question {
        String id;
        String type;
        String text;
    }

    static final class Service {
        String id;
        String name;
        String type;
        /** The element text with the placeholders filled in, as the app gets it. */
        String xml;
        boolean caseSensitive;
        /** duplicatescans "0": a value may be scanned once. */
        boolean duplicatesOff;
        final List<Question> questions = new ArrayList<>();
    }

    static final class Value {
        String value;
        int validity;
        String message;
    }

    /** Volatile: a test may point a running server at a copy of the data (StandInServer.setDataDir). */
    volatile Path dir;
    final Path registered;

    Data(Path dir, Path store) {
        this.dir = dir;
        this.registered = store.resolve("registered.properties");
    }

    // ------------------------------------------------------------------------------ accounts

    List<Account> accounts() {
        List<Account> list = new ArrayList<>();
        readAccounts(dir.resolve("accounts.properties"), list);
        readAccounts(registered, list);
        return list;
    }

    Account findByName(String username) {
        if (username == null) {
            return null;
        }
        for (Account account : accounts()) {
            if (account.username.equalsIgnoreCase(username.trim())) {
                return account;
            }
        }
        return null;
    }

    Account findById(String userId) {
        if (userId == null) {
            return null;
        }
        for (Account account : accounts()) {
            if (userId.equals(account.userId())) {
                return account;
            }
        }
        return null;
    }

    /** The account the request's userid and token belong to, or null. */
    Account authorize(String userId, String token) {
        Account account = findById(userId);
        return account != null && account.token().equals(token) ? account : null;
    }

    /** Adds an account made by registration, with the services the data gives new accounts. */
    synchronized Account register(String username, String password, String company, String country)
            throws IOException {
        int next = 1000;
        for (Account account : accounts()) {
            try {
                next = Math.max(next, Integer.parseInt(account.userId()) + 1);
            } catch (NumberFormatException ignored) {
                // user ids of the data need not be numbers
            }
        }
        Properties stored = load(registered);
        String key = username.trim().toLowerCase();
        stored.setProperty(key + ".password", password);
        stored.setProperty(key + ".userid", String.valueOf(next));
        stored.setProperty(key + ".accountid", String.valueOf(next));
        stored.setProperty(key + ".company", company);
        stored.setProperty(key + ".country", country == null ? "" : country);
        stored.setProperty(key + ".services", String.join(",", registerServices()));
        Files.createDirectories(registered.getParent());
        try (OutputStream out = Files.newOutputStream(registered)) {
            stored.store(out, "Accounts made by registration at the back-end stand-in");
        }
        return findByName(key);
    }

    List<String> registerServices() {
        return splitList(load(dir.resolve("accounts.properties")).getProperty("register.services"));
    }

    private static void readAccounts(Path file, List<Account> list) {
        Properties props = load(file);
        Map<String, Account> byName = new LinkedHashMap<>();
        for (String key : new TreeMap<>(toMap(props)).keySet()) {
            int dot = key.lastIndexOf('.');
            if (dot <= 0 || key.startsWith("register.")) {
                continue;
            }
            String name = key.substring(0, dot);
            Account account = byName.computeIfAbsent(name, n -> {
                Account a = new Account();
                a.username = n;
                return a;
            });
            account.fields.put(key.substring(dot + 1), props.getProperty(key).trim());
        }
        for (Account account : byName.values()) {
            if (account.get("password") != null && account.userId() != null) {
                list.add(account);
            }
        }
    }

    private static Map<String, String> toMap(Properties props) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String name : props.stringPropertyNames()) {
            map.put(name, props.getProperty(name));
        }
        return map;
    }

    private static Properties load(Path file) {
        Properties props = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return props;
    }

    // ------------------------------------------------------------------------------ services

    /**
     * The service with its placeholders filled in; versions gives ${versionId} and
     * ${versionTimestamp} and is asked only when the text holds them. Null when there is no
     * such file.
     */
    Service service(String id, String serverUrl, Versions versions) {
        if (id == null || !id.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        Path file = dir.resolve("services").resolve(id + ".xml");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        Service service = new Service();
        service.id = id;
        text = text.replace("${server}", serverUrl);
        Element root = parseXml(text.replace("${versionId}", "").replace("${versionTimestamp}", ""));
        service.name = childText(root, "name");
        service.type = childText(root, "type");
        service.caseSensitive = root.getElementsByTagName("case_sensitive").getLength() > 0;
        service.duplicatesOff = "0".equals(childText(root, "duplicatescans"));
        NodeList questions = root.getElementsByTagName("question");
        for (int i = 0; i < questions.getLength(); i++) {
            Element q = (Element) questions.item(i);
            Question question = new Question();
            question.id = q.getAttribute("id");
            question.type = q.getAttribute("type");
            question.text = childText(q, "text");
            service.questions.add(question);
        }
        if (text.contains("${versionId}") || text.contains("${versionTimestamp}")) {
            String[] version = versions.current(service);
            text = text.replace("${versionId}", version[0]).replace("${versionTimestamp}", version[1]);
        }
        service.xml = text;
        return service;
    }

    /** Gives a service's current data version: {id, timestamp}. */
    interface Versions {
        String[] current(Service service);
    }

    /** The account's services that exist, in the account's order. */
    List<Service> servicesOf(Account account, String serverUrl, Versions versions) {
        List<Service> list = new ArrayList<>();
        for (String id : account.services()) {
            Service service = service(id, serverUrl, versions);
            if (service != null) {
                list.add(service);
            }
        }
        return list;
    }

    /** The service's values; none when it has no values file. */
    List<Value> values(String serviceId) {
        List<Value> list = new ArrayList<>();
        Path file = dir.resolve("values").resolve(serviceId + ".csv");
        if (!Files.isRegularFile(file)) {
            return list;
        }
        try {
            List<String[]> rows = readCsv(Files.readString(file, StandardCharsets.UTF_8));
            for (String[] row : rows) {
                if (row.length == 0 || row[0].isEmpty() || row[0].startsWith("#")
                        || (list.isEmpty() && "value".equalsIgnoreCase(row[0]))) {
                    continue;
                }
                Value value = new Value();
                value.value = row[0];
                value.validity = row.length > 1 && !row[1].isEmpty() ? Integer.parseInt(row[1].trim()) : 1;
                value.message = row.length > 2 ? row[2] : "";
                list.add(value);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return list;
    }

    boolean hasValues(String serviceId) {
        return Files.isRegularFile(dir.resolve("values").resolve(serviceId + ".csv"));
    }

    /** A file under pages/, or null; names with a path in them are refused. */
    Path page(String name) {
        if (name == null || name.contains("..") || name.contains("/") || name.contains("\\")) {
            return null;
        }
        Path file = dir.resolve("pages").resolve(name);
        return Files.isRegularFile(file) ? file : null;
    }

    // ------------------------------------------------------------------------------ helpers

    static List<String> splitList(String text) {
        List<String> list = new ArrayList<>();
        if (text != null) {
            for (String piece : text.split(",")) {
                if (!piece.trim().isEmpty()) {
                    list.add(piece.trim());
                }
            }
        }
        return list;
    }

    /**
     * RFC 4180 rows (quoted fields, "" for a quote); a backslash escapes the next character, as
     * DatabaseFileUtils.quoteCsv writes them.
     */
    static List<String[]> readCsv(String text) {
        List<String[]> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '\\' && i + 1 < text.length()) {
                    field.append(text.charAt(++i));
                } else if (c == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                any = true;
            } else if (c == ',') {
                row.add(field.toString());
                field.setLength(0);
                any = true;
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                if (any || field.length() > 0) {
                    row.add(field.toString());
                    rows.add(row.toArray(new String[0]));
                }
                row = new ArrayList<>();
                field.setLength(0);
                any = false;
            } else {
                field.append(c);
                any = true;
            }
        }
        if (any || field.length() > 0) {
            row.add(field.toString());
            rows.add(row.toArray(new String[0]));
        }
        return rows;
    }

    static Element parseXml(String text) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("Bad service XML: " + e.getMessage(), e);
        }
    }

    /** The text of the first direct child element of that name, or null. */
    static String childText(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }

    static String sha256(String text) {
        return hash("SHA-256", text.getBytes(StandardCharsets.UTF_8));
    }

    static String hash(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
