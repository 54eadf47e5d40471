/*
 * STAND-IN for the app's own back-end server, which can't be had here: sign-in and services,
 * registration, decoder licence activation (always refused), scan validation, uploads of stored
 * scans, the service database download and sync down, sync up, remote search, the emergency-mode
 * check, the scan-simulation file and the static pages the app opens. Every request and answer
 * has the form the app's own code sends and parses (the handler classes name the code).
 *
 * Plain Java 17 on the JDK's HTTP server, listening on the loopback address. Its accounts and
 * services come from the data folder (stubs/server/data, see Data); what it receives is kept in
 * the store folder (default target/stub-server, see ScanStore). SQLite files go through JDBC with
 * the driver org.xerial:sqlite-jdbc on the class path.
 *
 * Command line:  java -cp <classes>:<sqlite-jdbc.jar> stubs.server.StandInServer
 *                     [--port 8765] [--data stubs/server/data] [--store target/stub-server]
 * or the system properties stubs.server.port, stubs.server.data, stubs.server.store.
 * In tests:      StandInServer server = new StandInServer(dataDir, storeDir); server.start(8765);
 *                ... server.stop();   or StandInServer.shared() for one server per test JVM.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** The port the app's resources name (R.string.services_url and the other *Url strings). */
    public static final int DEFAULT_PORT = 8765;

    final Data data;
    final ScanStore store;
    final ServiceDb db;
    private final Path storeDir;
    final AccountHandlers accounts = new AccountHandlers(this);
    private final ScanHandlers scans = new ScanHandlers(this);
    private final DataHandlers lookups = new DataHandlers(this);
    private HttpServer server;
    private ExecutorService executor;
    private boolean logRequests;

    /** With the data and store folders of the system properties, or the defaults. */
    public StandInServer() {
        this(Path.of(System.getProperty("stubs.server.data", "stubs/server/data")),
                Path.of(System.getProperty("stubs.server.store", "target/stub-server")));
    }

    public StandInServer(Path dataDir, Path storeDir) {
        this.storeDir = storeDir.toAbsolutePath();
        this.data = new Data(dataDir.toAbsolutePath(), this.storeDir);
        this.store = new ScanStore(this.storeDir);
        this.db = new ServiceDb(data, store, this.storeDir);
    }

    public synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /**
     * The address the URLs inside the services point back at: http://127.0.0.1:PORT, the address
     * the server listens on. Not "localhost": ServiceConfig.isWebUrl (Patterns.WEB_URL) takes a
     * host name only with a dot in it, so the sync URLs of a service would not count as URLs.
     */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public Path dataDir() {
        return data.dir;
    }

    /**
     * Reads accounts and services from another folder from the next request on, e.g. a test's
     * copy of the data with a service added.
     */
    public void setDataDir(Path dir) {
        data.dir = dir.toAbsolutePath();
    }

    private static StandInServer shared;

    /**
     * One server for all tests of a JVM, on the port of stubs.server.port (default 8765) with a
     * fresh store in a temporary folder; started on first use, stopped when the JVM ends.
     */
    public static synchronized StandInServer shared() throws IOException {
        if (shared == null) {
            StandInServer server = new StandInServer(
                    Path.of(System.getProperty("stubs.server.data", "stubs/server/data")),
                    java.nio.file.Files.createTempDirectory("stub-server-store"));
            server.start(Integer.getInteger("stubs.server.port", DEFAULT_PORT));
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            shared = server;
        }
        return shared;
    }

    public Path storeDir() {
        return storeDir;
    }

    /** The scans the server holds for a service, each as the map kept in the store. */
    public List<Map<String, Object>> storedScans(String serviceId) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ScanStore.Scan scan : store.list(serviceId)) {
            list.add(scan.toMap());
        }
        return list;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("stubs.server.port", DEFAULT_PORT);
        String dataDir = System.getProperty("stubs.server.data", "stubs/server/data");
        String storeDir = System.getProperty("stubs.server.store", "target/stub-server");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--data": dataDir = args[i + 1]; break;
                case "--store": storeDir = args[i + 1]; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        StandInServer server = new StandInServer(Path.of(dataDir), Path.of(storeDir));
        server.logRequests = true;
        server.start(port);
        System.out.println("Back-end stand-in on " + server.url() + " (data " + server.dataDir()
                + ", store " + server.storeDir + ")");
    }

    // ------------------------------------------------------------------------------ routing

    private void handle(HttpExchange exchange) throws IOException {
        Request r = null;
        try {
            r = new Request(exchange);
            route(r);
            if (!r.isAnswered()) {
                r.text(404, "Not found");
            }
        } catch (Exception e) {
            System.err.println("stand-in server: " + exchange.getRequestURI() + ": " + e);
            e.printStackTrace();
            if (r != null && !r.isAnswered()) {
                r.text(500, "Server error: " + e.getMessage());
            }
        } finally {
            if (logRequests) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
                        + exchange.getResponseCode());
            }
            exchange.close();
        }
    }

    private void route(Request r) throws Exception {
        String first = r.segment(0);
        String sid = r.segment(1);
        if (first == null) {
            return;
        }
        switch (first) {
            case "services": accounts.signIn(r); break;          // services_url, servicesApiUrl
            case "register": accounts.register(r); break;        // registrationUrl
            case "activate": accounts.activate(r); break;        // activationUrl, swift_decoder_url
            case "scan": scans.scan(r, sid); break;              // service baseurl
            case "upload": scans.upload(r, sid); break;          // uploadscansurl
            case "syncup": scans.syncUp(r, sid); break;          // auto_sync_up_url
            case "database": lookups.database(r, sid); break;    // databaseurl
            case "dbinfo": lookups.dbInfo(r, sid); break;        // db_info_url
            case "syncdown": lookups.syncDown(r, sid); break;    // auto_sync_down_url
            case "search": lookups.lookup(r, sid); break;        // searchurl
            case "history": lookups.history(r, sid); break;      // searchscansurl
            case "sim": lookups.simulation(r, sid); break;       // scan_simulation_mode
            case "webhook": webhook(r, sid, r.segment(2)); break;
            case "pages": lookups.page(r, sid); break;
            default: lookups.page(r, first + ".html");           // help, contact, signup ...
        }
    }

    /** The webhook configs of a service point at /webhook/<service>/<kind>. */
    private void webhook(Request r, String sid, String kind) throws Exception {
        if (kind == null) {
            return;
        }
        switch (kind) {
            case "scan": scans.webhookScan(r, sid); break;           // postbackWebhookConfig
            case "upload": scans.webhookUpload(r, sid); break;       // uploadScansWebhookConfig
            case "download": lookups.webhookDownload(r, sid); break; // downloadDataWebhookConfig
            case "lookup": lookups.webhookLookup(r, sid); break;     // lookupWebhook
            case "search": lookups.webhookSearch(r, sid); break;     // searchScansWebhook
            default: break;
        }
    }

    // ------------------------------------------------------------------------------ helpers

    /** The service with its URLs pointing at this server. */
    Data.Service service(String id) {
        return data.service(id, url(), db);
    }

    /** The account of the request's userid and token, when they match. */
    Data.Account authorize(Request r) {
        return data.authorize(r.param("userid"), r.param("token"));
    }

    /** The service, when the account has it. */
    Data.Service serviceOf(Data.Account account, String sid) {
        return account != null && account.services().contains(sid) ? service(sid) : null;
    }

    /**
     * The account of a request with the session fields, when it has the service; otherwise null,
     * once the XML answer the app reads (invalid token, or not authorized) has been sent.
     */
    Data.Account accountFor(Request r, String sid) throws IOException {
        Data.Account account = authorize(r);
        if (account == null) {
            r.xml(Request.message("-1", INVALID_TOKEN, null));
        } else if (serviceOf(account, sid) == null) {
            r.xml(Request.message("0", NOT_AUTHORIZED, null));
            return null;
        }
        return account;
    }

    /**
     * The answer to a request whose token is not (or no longer) valid: the marker makes the app
     * sign in again (ResponseParser.handleInvalidToken).
     */
    static final String INVALID_TOKEN = "[cr_error_2003] Your session is no longer valid. Please sign in again.";

    /** One of the server texts LanguageManager.localizeError translates. */
    static final String NOT_AUTHORIZED = "Sorry. Access is not authorized. Please contact your account administrator.";
}
