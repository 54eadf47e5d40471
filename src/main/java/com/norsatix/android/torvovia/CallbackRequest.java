/*
 * Turns an incoming x-callback URI into credentials, callback URLs and pass-through parameters,
 * then logs in to obtain a services document and picks one service from it. The constructor runs
 * parseUri. attemptLogin then tries a cached session through loadServicesFromCache or a POST
 * through loginOnline, both ending in parseServices, and finishes with selectService. buildUri
 * later turns the collected parameters into an outgoing URI. Every instance shares two statics:
 * the lazily built device parameters, and a CachedCredentials that keeps the last verified login
 * for thirty minutes so that a URI carrying only a username can reuse its password.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallbackRequest {
    /**
     * Filled by defaultParams only while empty, so the first caller's Context decides its
     * contents.
     */
    public static final LinkedHashMap DEFAULT_PARAMS = new LinkedHashMap();
    /**
     * attemptLogin writes this after every attempt, and setCredentials reads it to supply a
     * missing password.
     */
    public static final CachedCredentials credentialCache = new CachedCredentials();
    public Uri uri;
    public String sourceParam;
    public String successUrl;
    public String errorUrl;
    public String cancelUrl;
    public String username;
    public String password;
    public String serviceId;
    public UserServices serviceDoc;
    public ServiceConfig selectedService;
    public String errorMessage;
    public Context context;
    public String tag;
    /**
     * Holds the cr_* credentials plus unrecognised URI parameters; each value is either a single
     * object or a List of values.
     */
    public LinkedHashMap queryParams;
    /**
     * Maps a parameter name to the name buildUri renames it to; only CALLBACK_KEYS entries with a
     * non-null value are stored here.
     */
    public LinkedHashMap extraParams;

    public CallbackRequest(Uri uri, String tag, Context context) {
        this.context = context;
        this.tag = tag;
        queryParams = new LinkedHashMap();
        extraParams = new LinkedHashMap();
        try {
            // A failure is logged and swallowed, so the instance keeps whatever fields were set
            // before the exception.
            parseUri(uri);
        } catch (Exception e) {
            Log.e("readr", "Trouble processing x-callback source URI " + uri, e);
        }

    }

    public static boolean performOnlineLogin(CallbackRequest request) {
        return request.loginOnline();
    }

    /** Renames each key of the target that appears in the source to the name the source maps it to. */
    public static void copyParams(LinkedHashMap source, LinkedHashMap target) {
        for (Map.Entry<String, String> entry : (Set<Map.Entry>)source.entrySet()) {
            renameKey(target, entry.getKey(), entry.getValue());
        }
    }

    public static LinkedHashMap defaultParams(Context context) {
        // Callers get the shared map itself; nfc_device appears only when NFC hardware is found.
        if (DEFAULT_PARAMS.isEmpty()) {
            DEFAULT_PARAMS.put("udid", TorvoVia.getUdid(context));
            DEFAULT_PARAMS.put("appversion", TorvoVia.getAppVersion(context));
            DEFAULT_PARAMS.put("os", "android-" + Build.VERSION.RELEASE);
            DEFAULT_PARAMS.put("make", Build.PRODUCT);
            DEFAULT_PARAMS.put("brand", Build.BRAND);
            DEFAULT_PARAMS.put("android_api", "" + Build.VERSION.SDK_INT);
            if (NfcUtils.hasNfcHardware(context)) {
                DEFAULT_PARAMS.put("nfc_device", "1");
            }
        }
        return DEFAULT_PARAMS;
    }

    public static void renameKey(LinkedHashMap params, String name, String newName) {
        if (name != null && newName != null) {
            // A null stored value counts as absent. The new key is put before the old one is
            // removed, so a fresh name moves to the end of the order: for example, {a=1, b=2} with
            // a renamed to c gives {b=2, c=1}.
            Object temp = params.get(name);
            if (temp != null) {
                params.put(newName, temp);
                params.remove(name);
            }
        }
    }

    /**
     * Repeated keys merge instead of overwriting. A new key stores the value as given, and an
     * existing List is copied and extended, flattening a List argument. An existing single value
     * becomes a two-element list: adding x=1 and then x=2 yields x=[1, 2].
     */
    public void addParam(String key, Object value) {
        Object temp = this.queryParams.get(key);
        if (temp == null) {
            this.queryParams.put(key, value);
        } else if (temp instanceof List) {
            List<Object> values = new LinkedList((List)temp);
            if (value instanceof List) {
                values.addAll((List<Object>)value);
            } else {
                values.add(value);
            }

            this.queryParams.put(key, values);
        } else {
            LinkedList<Object> values = new LinkedList<>();
            values.add(temp);
            values.add(value);
            this.queryParams.put(key, values);
        }
    }

    public void addAllParams(LinkedHashMap params) {
        for (Map.Entry<String,Object> e : (Set<Map.Entry>)params.entrySet()) {
            addParam(e.getKey(), e.getValue());
        }
    }

    public boolean attemptLogin() {
        boolean success = false;
        // Without a non-blank username and password, no login is tried and the cache is reset
        // below.
        if (this.hasCredentials()) {
            // On offline success the method returns from the cached services without waiting,
            // while a separate thread repeats the login online.
            if (this.loadServicesFromCache()) {
                new Thread(new Runnable() {
                    public void run() {
                        performOnlineLogin(CallbackRequest.this);
                    }
                }).start();
                success = this.selectService();
            } else if (this.loginOnline() && this.selectService()) {
                success = true;
            }
        }

        // A failed attempt stores nulls, so setCredentials can no longer reuse the earlier user.
        String verifiedUser = success ? this.username : null;
        String verifiedPassword = success ? this.password : null;
        CallbackRequest.credentialCache.store(verifiedUser, verifiedPassword);
        return success;
    }

    public Uri buildUri(String baseUri) {
        Uri uri = Uri.parse(baseUri);
        Uri.Builder builder = uri.buildUpon();
        // Works on a copy so that renaming leaves queryParams untouched.
        LinkedHashMap params = new LinkedHashMap(this.queryParams);
        CallbackRequest.copyParams(this.extraParams, params);
        for (Map.Entry<String, Object> entry : (Set<Map.Entry>)params.entrySet()) {
            Object obj = entry.getValue();
            // A List becomes one repeated parameter per element, so x=[1,2] gives x=1&x=2; null
            // values are dropped, so a null cr_username is not emitted.
            if (obj instanceof List) {
                for (Object oo : (List<Object>)obj) {
                    builder.appendQueryParameter(entry.getKey(), oo.toString());
                }
            } else if (obj != null) {
                builder.appendQueryParameter(entry.getKey(), obj.toString());
            }
        }
        return builder.build();
    }

    public String getPassword() {
        return this.password;
    }

    public String getUsername() {
        return this.username;
    }

    public boolean hasCredentials() {
        return this.hasUsername() && this.hasPassword();
    }

    public final boolean hasPassword() {
        return this.password != null && this.password.trim().length() > 0;
    }

    public final boolean hasUsername() {
        return this.username != null && this.username.trim().length() > 0;
    }

    public final boolean parseServices(String xml, boolean saveSession) {
        // Only a trimmed body that starts with the XML declaration prefix and ends with "</xml>"
        // is parsed; anything else, including null, sets the invalid-response message.
        if (xml != null && xml.trim().startsWith("<?xml version") && xml.trim().endsWith("</xml>")) {
            try {
                UserServices user = new UserServices(xml, this.username, this.password, context);
                // The session is saved before the status check, so a response with a non-OK status
                // is saved too.
                if (saveSession) {
                    boolean session = TorvoVia.saveSession(context, user);
                    XCallbackActivity.logTiming(String.format("SAVED=%s FOR u=%s, p=%s", "" + session, this.username, "***"));
                }

                if (user.isStatusOk()) {
                    this.serviceDoc = user;
                    return true;
                }

                this.errorMessage = user.message;
            } catch (Exception e) {
                Log.e("readr", "Failed to parse services XML", e);
            }
        } else {
            this.errorMessage = context.getString(StringIds.invalidServicesResponse);
        }

        return false;
    }

    /**
     * Attempts to populate services from locally cached credentials.
     */
    public final boolean loadServicesFromCache() {
        // Uses the credentials already in the fields, so parseUri or setCredentials must run
        // first.
        String xml = TorvoVia.offlineLogin(context, username, password);
        return parseServices(xml, false);
    }

    /**
     * Attempts to populate services from server using remote authentication.
     */
    public final boolean loginOnline() {
        // Element 0 is the username sent to the server, and element 1 is the services API URL.
        final String[] ssoUrls = TorvoVia.resolveSsoUrl(username, context.getString(StringIds.servicesApiUrl));
        final String apiUrl = ssoUrls[1];

        final LinkedHashMap params = new LinkedHashMap();

        params.putAll(CallbackRequest.defaultParams(context));
        // Only the scheme, host and path are sent; the incoming query is left out.
        params.put("x-callback-url", uri.getScheme() + "://" + uri.getHost() + uri.getPath());
        params.put("username", ssoUrls[0]);
        params.put("password", password);
        TorvoVia.populateSessionParams(context);

        WebRequest request = HttpClientHolder.getInstance().newRequest();
        request.setUrl(apiUrl);
        int timeoutMillis = AppUtils.toTimeoutMillis(RemoteConfig.getSignInTimeout());
        request.connectTimeout = timeoutMillis;
        request.readTimeout = timeoutMillis;
        request.setMethod("POST");
        request.addParams(params);
        TorvoVia.addUdidParams(request, context);

        XCallbackActivity.logTiming(String.format("LOGIN ONLINE FOR u=%s, p=%s", ssoUrls[0], "***"));
        request.sendRequest();

        String response = request.getResponse();
        return parseServices(response, true);
    }

    public final void parseUri(Uri uri) {
        this.uri = uri;
        if (this.uri == null) {
            return;
        }

        // Credential and service-id keys go to both the fields and queryParams, while the four x-
        // keys go only to fields. Listed callback keys go to extraParams, and the rest go to
        // queryParams with every repeated value.
        Set<String> params = uri.getQueryParameterNames();
        for (String key : params) {
            if ("cr_username".equals(key)) {
                this.username = uri.getQueryParameter(key);
                this.queryParams.put(key, this.username);
            } else if ("cr_password".equals(key)) {
                this.password = uri.getQueryParameter(key);
                this.queryParams.put(key, this.password);
            } else if ("cr_service_id".equals(key)) {
                this.serviceId = uri.getQueryParameter(key);
                this.queryParams.put(key, this.serviceId);
            } else if ("x-success".equals(key)) {
                this.successUrl = uri.getQueryParameter(key);
            } else if ("x-source".equals(key)) {
                this.sourceParam = uri.getQueryParameter(key);
            } else if ("x-error".equals(key)) {
                this.errorUrl = uri.getQueryParameter(key);
            } else if ("x-cancel".equals(key)) {
                this.cancelUrl = uri.getQueryParameter(key);
            } else if (!this.storeExtraParam(key, uri.getQueryParameter(key))) {
                addParam(key, uri.getQueryParameters(key));
            }
        }

        // Runs after the loop so that a missing password can be filled from the cache once the
        // username is known.
        CallbackRequest.this.setCredentials(username, password);
    }

    public final boolean storeExtraParam(String paramName, String paramValue) {
        boolean success = false;
        if (paramValue != null && XCallbackHandler.CALLBACK_KEYS.contains(paramName)) {
            extraParams.put(paramName, paramValue);
            success = true;
        }

        return success;
    }

    public final boolean selectService() {
        if (this.serviceDoc != null) {
            for (ServiceConfig service : (LinkedList<ServiceConfig>)serviceDoc.services) {
                // A null serviceId accepts the first service; otherwise the first exact id match
                // wins.
                if (this.serviceId == null || this.serviceId.equals(service.serviceId)) {
                    this.selectedService = service;
                    return true;
                }
            }
        }

        this.errorMessage = context.getString(StringIds.noMatchingService);
        return false;
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
        this.queryParams.put("cr_username", this.username);
        // The password is filled from the cache only when the username is present, the password is
        // blank, the cache is unexpired and the cached username is equal. The cached value goes
        // into the field but not into queryParams.
        if (hasUsername() && !hasPassword()) {
            CachedCredentials cachedCredentials = credentialCache;
            if (cachedCredentials != null && !cachedCredentials.isExpired() && this.username.equals(cachedCredentials.username)) {
                this.password = cachedCredentials.password;
            }
        }
    }

    public static class CachedCredentials {
        public String username;
        public String password;
        public long timestamp;

        public CachedCredentials() {}

        /** Cached credentials are valid for 30 minutes after being stored. */
        public boolean isExpired() {
            // For example, 30.5 minutes counts as expired and exactly 30 does not; an instance
            // that was never stored has timestamp 0, so it counts as expired.
            return (System.currentTimeMillis() - timestamp) / 60000.0 > 30.0;
        }

        public void store(String username, String password) {
            this.username = username;
            this.password = password;
            timestamp = System.currentTimeMillis();
        }
    }
}
