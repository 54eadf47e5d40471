/*
 * Runs one sign-in round trip to the services endpoint and applies the result to the shared
 * TorvoVia.session. run sends the request built by sendLoginRequest, turns the reply into a
 * UserServices with buildServices, and only on status "1" moves on to updateSessionIfValid. That
 * method either restarts the app when needsServicesSwitch says so, or saves the session and swaps
 * the new services in through activateServices. Both the success path and the failure path report
 * through onResult, which subclasses override. The static isKioskExpired and isTimeExpired compare
 * the stored login time of the current user against a lifespan and treat any missing data as
 * expired.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public abstract class LoginTask implements Runnable {

    /**
     * Set by run when the reply could not be turned into services or carried a status other than
     * "1" or "0"; reset to false at the start of each run.
     */
    public boolean needsReconfigure;
    public WebRequest request;
    /**
     * Copy of the session parameters taken in the constructor; it becomes the request body in
     * sendLoginRequest and supplies the password to buildServices.
     */
    public LinkedHashMap params;
    public Context context;
    public UserServices currentServices;
    /**
     * Reset to false at the start of run and checked once, after the request is sent; if it is
     * true by then, the reply is not parsed and the failure path runs.
     */
    public boolean cancelled;

    public LoginTask(Context ctx) {
        context = ctx;
        // This requires TorvoVia.session to be non-null. The parameters are copied once, so later
        // session changes are not seen. The token is removed here; for non-SSO sign-in it is
        // re-added as auth_token in sendLoginRequest.
        params = new LinkedHashMap(TorvoVia.session.sessionParams);
        params.remove("token");
    }

    /**
     * Returns true when there is no session or no current services; otherwise it asks
     * isTimeExpired using the current services' own lifespan.
     */
    public static boolean isKioskExpired(Context ctx) {
        if (TorvoVia.session != null) {
            if (TorvoVia.session.currentServices != null) {
                return isTimeExpired(ctx, TorvoVia.session.currentServices.lifespanMillis);
            }
        }
        return true;
    }

    /**
     * Any missing piece counts as expired and returns true: no session, no current services, no
     * stored login time for the current username, or a timestamp that fails to parse.
     */
    public static boolean isTimeExpired(Context ctx, long sessionLifeMillis) {
        if (TorvoVia.session != null && TorvoVia.session.currentServices != null) {
            String lastLoginTimestamp = TorvoVia
                    .getLoginTime(ctx, TorvoVia.session.currentServices.username);
            if (lastLoginTimestamp != null) {
                try {
                    // The stored timestamp must match this pattern, and it is parsed with
                    // Locale.US in the device's default time zone.
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Date loginDate = fmt.parse(lastLoginTimestamp);
                    Date expiration = new Date(loginDate.getTime() + sessionLifeMillis);
                    Date now = new Date(System.currentTimeMillis());
                    // before is strict. For example, a login at 10:00:00 with a lifespan of
                    // 3,600,000 ms gives an expiry of 11:00:00; the session is still valid at
                    // exactly 11:00:00 and counts as expired one millisecond later.
                    return expiration.before(now);
                } catch (Exception e) {
                    Log.e("readr", "Failed to parse timestamp from login for kiosk mode. time='" + lastLoginTimestamp + "'");
                    return true;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * run calls this with true and the services message on success, or with false and null
     * otherwise; the default body is empty.
     */
    public void onResult(boolean success, String message) {}

    /**
     * Returns true only when no services switch is needed and saveSession succeeds; when a switch
     * is needed, the app is restarted and false is returned.
     */
    public final boolean updateSessionIfValid(UserServices services) {
        if (needsServicesSwitch(services)) {
            TorvoViaApp.restartApp();
            return false;
        } else {
            // Brand files are loaded and the services activated only after the save succeeds, so a
            // failed save skips both steps and returns false.
            if (TorvoVia.saveSession(context, services)) {
                services.loadBrandFiles();
                activateServices(services);
                return true;
            } else {
                Log.e("readr", "Failed to apply new services.");
                return false;
            }
        }
    }

    /**
     * Returns the service config of the live MainActivities instance, or null when there is none;
     * needsServicesSwitch and activateServices both rely on this.
     */
    public final ServiceConfig getMainActivity() {
        MainActivities i = MainActivities.instance;
        return (i == null) ? null : i.service;
    }

    public final void sendLoginRequest() {
        // Cleared first, so if building or sending the request throws, currentServices is left
        // null rather than holding an earlier result.
        currentServices = null;
        // resolveSsoUrl receives the last username and the servicesUrl string and returns an
        // array; element 1 of that array is the URL posted to.
        String url = TorvoVia
                .resolveSsoUrl(TorvoVia.lastUsername, context.getString(StringIds.servicesUrl))[1];
        // This refreshes the session's parameters after the constructor took its copy, so the
        // request body below uses the older copy while signInWithType and token are read fresh
        // from the session.
        TorvoVia.populateSessionParams(context);
        request = HttpClientHolder.getInstance().newRequest();
        request.setUrl(url);
        request.setMethod("POST");
        // A single sign-in timeout from RemoteConfig, converted by AppUtils.toTimeoutMillis, is
        // applied to both connecting and reading.
        int signInTimeoutMillis = AppUtils.toTimeoutMillis(RemoteConfig.getSignInTimeout());
        request.connectTimeout = signInTimeoutMillis;
        request.readTimeout = signInTimeoutMillis;
        request.addParams(params);
        String signInWithType = TorvoVia.session.sessionParams.get("signInWithType");
        // For any non-blank sign-in type other than "sso" (in any letter case), the type and code
        // parameters are dropped and the session token is sent as auth_token. A blank type or
        // "sso" sends the copied parameters unchanged.
        if (AppUtils.isNotBlank(signInWithType) && !"sso".equalsIgnoreCase(signInWithType)) {
            request.removeParam("signInWithType");
            request.removeParam("signInWithCode");
            request.addParam("auth_token", TorvoVia.session.sessionParams.get("token"));
        }
        TorvoVia.addUdidParams(request, context);
        request.sendRequest();
    }

    /**
     * Returns null, after logging, when the reply is not an XML payload or the UserServices
     * constructor throws.
     */
    public final UserServices buildServices(String s) {
        try {
            if (TorvoVia.isXmlPayload(s)) {
                return new UserServices(s, TorvoVia.lastUsername,
                        (String) params.get("password"), context);
            }
        } catch (Exception e) {
            Log.e("readr", "Services update failed", e);
        }
        return null;
    }

    public final boolean needsServicesSwitch(UserServices services) {
        UserServices si = (TorvoVia.session == null) ? null : TorvoVia.session.currentServices;
        boolean serverIsOk =
                services != null && services.isStatusOk() && services != null;
        // A usable reply needs a switch when there is no live main screen config, or when the new
        // services do not contain that config's serviceId. Otherwise, including the null that run
        // passes, a switch is needed only when the current session services have outlived their
        // lifespan.
        if (serverIsOk) {
            ServiceConfig mainConfig = getMainActivity();
            if (mainConfig == null) {
                return true;
            } else {
                return services.findService(mainConfig.serviceId) == null;
            }
        } else {
            return si != null && isTimeExpired(context, si.lifespanMillis);
        }
    }

    public final void activateServices(UserServices services) {
        // The services are parked as pending and swapped in only when a main screen config exists;
        // with no MainActivities service they stay pending and nothing else changes.
        TorvoVia.session.pendingServices = services;
        ServiceConfig service = getMainActivity();
        UserServices pending = TorvoVia.session.pendingServices;
        if (pending != null && service != null) {
            TorvoVia.session.currentServices = pending;
            TorvoVia.session.pendingServices = null;
            // userid, deviceid and token in the session parameters are overwritten from the new
            // services, so the next LoginTask constructor copies these values.
            TorvoVia.session.sessionParams.put("userid", pending.userId);
            TorvoVia.session.sessionParams.put("deviceid", TorvoVia.session.currentServices.deviceId);
            TorvoVia.session.sessionParams.put("token", TorvoVia.session.currentServices.token);
            // When this is reached from updateSessionIfValid, needsServicesSwitch has just checked
            // that the new services contain this serviceId.
            ServiceConfig newConfig = TorvoVia.session.currentServices
                    .findService(service.serviceId);
            MainActivities acc = MainActivities.instance;
            if (acc != null) {
                acc.service = newConfig;
                acc.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TorvoVia.setupTitleBar(MainActivities.instance);
                    }
                });
            }
            CRSync.start(MainActivities.instance, TorvoVia.session.currentServices, newConfig.serviceId);
        }
    }

    @Override
    public void run() {
        needsReconfigure = false;
        cancelled = false;
        sendLoginRequest();
        if (!cancelled) {
            currentServices = buildServices(request.getResponse());
            // Only statuses "1" and "0" are accepted; for example, a null result or a status of
            // "2" sets needsReconfigure.
            needsReconfigure = currentServices == null ||
                    (!"1".equals(currentServices.status) && !"0".equals(currentServices.status));
            if (!needsReconfigure) {
                // The session is saved for both accepted statuses, and on status "1"
                // updateSessionIfValid saves it again before activating. Status "0" therefore
                // stores the services but still reports failure.
                TorvoVia.saveSession(context, currentServices);
                if ("1".equals(currentServices.status)) {
                    if (updateSessionIfValid(currentServices)) {
                        onResult(true, currentServices.message);
                        return;
                    }
                }
            }
        }
        // The call is guarded so that an exception thrown by a subclass override cannot skip the
        // expiry check below.
        try {
            onResult(false, null);
        } catch (Exception e) {
            Log.d("readr", "onComplete trouble", e);
        }
        // Passing null forces the expiry branch of needsServicesSwitch, so the Google sign-out and
        // the app restart happen only when the current session services are past their lifespan.
        if (needsServicesSwitch(null)) {
            TorvoVia.signOutGoogle();
            TorvoViaApp.restartApp();
        }
    }
}
