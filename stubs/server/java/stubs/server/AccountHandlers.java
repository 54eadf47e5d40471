/*
 * Part of the stand-in for the app's own back-end server (see StandInServer): sign-in and the
 * services refresh, registration, decoder licence activation and the emergency-mode check.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AccountHandlers {

    private final StandInServer server;

    AccountHandlers(StandInServer server) {
        this.server = server;
    }

    /**
     * POST services_url: sign-in (TorvoVia.startSignIn through LoginTask.sendLoginRequest), the
     * services refresh (ServicesActivity.ServicesRefreshTask), the kiosk re-login
     * (KioskPinCheckTask) and the x-callback sign-in (CallbackRequest.loginOnline, servicesApiUrl).
     * Form: username with password, or with auth_token (the token of an earlier sign-in, which a
     * refresh after a third-party sign-in sends), plus udid and the device fields. Answer: the
     * services XML that UserServices parses; a refusal is status 0 with a text that
     * LanguageManager.localizeError knows.
     */
    void signIn(Request r) throws Exception {
        String username = r.param("username");
        String password = r.param("password");
        String authToken = r.param("auth_token");
        if (blank(username) || (blank(password) && blank(authToken))) {
            r.xml(Request.message("0", "Username or password cannot be empty.", null));
            return;
        }
        Data.Account account = server.data.findByName(username);
        boolean good = account != null && (account.get("password").equals(password)
                || (!blank(authToken) && account.token().equals(authToken)));
        if (!good) {
            r.xml(Request.message("0", "Incorrect username or password.", null));
            return;
        }
        r.xml(servicesXml(account, r.param("udid")));
    }

    /**
     * POST registrationUrl (RegistrationActivity.registerAccount): username (an e-mail address),
     * password, company, country. Answer: on success the services XML of the new account, which
     * the activity hands back as servicesXML; else status 0 with the server text the app
     * localizes.
     */
    void register(Request r) throws Exception {
        String username = r.param("username");
        String password = r.param("password");
        String company = r.param("company");
        String error = null;
        if (blank(username) || blank(password)) {
            error = "Username or password cannot be empty.";
        } else if (!username.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            error = "Please enter a valid email address.";
        } else if (!password.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[#?!@$&*-]).{8,}")) {
            error = "Entered password does not meet the requirements: 1. Contains mixed case letters, numbers and"
                    + " special characters (at least 1 of each: a-z, A-Z, 0-9, #?!@$&*-) 2. Eight or more characters"
                    + " shall be used.";
        } else if (blank(company)) {
            error = "Please enter a valid Company Name.";
        } else if (server.data.findByName(username) != null) {
            error = "The email address you entered has already been registered. Please enter a different email"
                    + " address.";
        }
        if (error != null) {
            r.xml(Request.message("0", error, null));
            return;
        }
        Data.Account account = server.data.register(username, password, company.trim(), r.param("country"));
        account.fields.putIfAbsent("message", "Your account has been created.");
        r.xml(servicesXml(account, r.param("udid")));
    }

    /**
     * POST activationUrl or a service's swift_decoder_url (CRDecoderActivity.requestKey through
     * UploadTaskManager.postFormForBytes): the decoder licence. Always refused: no key is ever
     * made; the error status makes the app's read fail, so requestKey returns null.
     */
    void activate(Request r) throws Exception {
        r.send(403, "text/xml; charset=utf-8", Request.message("0",
                "Decoder activation is refused: this server issues no licence keys.", null)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * POST to the first service's baseurl with "Authorization: Bearer base64(lower-case username +
     * password)" and the session fields (EmodeManager.checkEmodeStatus). Answer: JSON status "1"
     * with emodeDisabled from the account's data, or status "0" when no account matches.
     */
    void emodeStatus(Request r, String bearer) throws Exception {
        String credentials;
        try {
            credentials = new String(Base64.getMimeDecoder().decode(bearer.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            credentials = "";
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        for (Data.Account account : server.data.accounts()) {
            if ((account.username.toLowerCase() + account.get("password")).equals(credentials)) {
                answer.put("status", "1");
                answer.put("emodeDisabled", Boolean.parseBoolean(account.get("emodeDisabled")));
                r.json(200, answer);
                return;
            }
        }
        answer.put("status", "0");
        answer.put("message", "Incorrect username or password.");
        r.json(200, answer);
    }

    /** The document UserServices reads: xml with message, the user's fields and the services. */
    private String servicesXml(Data.Account account, String udid) {
        List<Data.Service> services = server.data.servicesOf(account, server.url(), server.db);
        if (services.isEmpty()) {
            return Request.message("0", "Sorry! This username does not have any assigned services. Account"
                    + " administrators must assign each user at least one service through the web.", null);
        }
        String[] lifespan = (account.get("lifespan") == null ? "5 day" : account.get("lifespan")).trim().split("\\s+");
        StringBuilder xml = new StringBuilder();
        // CallbackRequest.parseServices requires the declaration.
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xml>\n");
        xml.append("  <message>\n    <status>1</status>\n    <text>")
                .append(Request.esc(account.get("message"))).append("</text>\n  </message>\n");
        xml.append("  <userid>").append(Request.esc(account.userId())).append("</userid>\n");
        xml.append("  <deviceid>").append(deviceId(udid)).append("</deviceid>\n");
        xml.append("  <accountid>").append(Request.esc(account.get("accountid"))).append("</accountid>\n");
        xml.append("  <token>").append(account.token()).append("</token>\n");
        xml.append("  <timestamp>").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .append("</timestamp>\n");
        xml.append("  <lifespan metric=\"").append(Request.esc(lifespan.length > 1 ? lifespan[1] : "day"))
                .append("\">").append(Request.esc(lifespan[0])).append("</lifespan>\n");
        if (!blank(account.get("language"))) {
            xml.append("  <languageCode>").append(Request.esc(account.get("language"))).append("</languageCode>\n");
        }
        for (Data.Service service : services) {
            xml.append("  ").append(service.xml).append('\n');
        }
        xml.append("</xml>\n");
        return xml.toString();
    }

    /** A device number of the udid: the same device always gets the same one. */
    static String deviceId(String udid) {
        String hash = Data.sha256(udid == null ? "" : udid);
        return String.valueOf(100000 + Long.parseLong(hash.substring(0, 8), 16) % 900000);
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
