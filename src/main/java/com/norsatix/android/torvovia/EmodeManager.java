/*
 * Groups static helpers for the Emode build: a remote check that can lock the current user out,
 * loading of encrypted assets, activation with a typed code, and a few dialogs and database
 * queries. checkEmodeStatus derives a token from the session credentials, ends the activity at
 * once when that token was cached as disabled, and otherwise asks the first service's base URL,
 * caching the token when the server reports the mode disabled. Both blocking paths go through
 * finishBlocked. The activation dialog is kept in a static field so only one instance exists at a
 * time.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.DatabaseUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.InputStream;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Centralized class for specifics of the Emode version of TorvoVia.
 */
public abstract class EmodeManager {
    /**
     * Current activation dialog, or null when none is built; both button handlers reset it to null
     * after dismissing.
     */
    public static AlertDialog activationDialog;

    /**
     * Logs the event with the session parameters, shows the blocked message, then navigates to
     * main and finishes the calling activity.
     */
    public static void finishBlocked(final Activity activity) {
        LinkedHashMap<String, String> paramMap = TorvoVia.getSessionParams();
        TorvoVia.logEventWithMap("emode_blocked", paramMap);
        ToastUtils.showToastRes(activity, StringIds.emode_blocked, Toast.LENGTH_LONG);
        AppUtils.navigateToMain(activity);
        activity.finish();
    }

    public static void checkEmodeStatus(final Activity activity) {
        String username = null;
        String password = null;
        String baseUrl = null;

        if (TorvoVia.session != null && TorvoVia.session.sessionParams != null) {
            username = TorvoVia.session.sessionParams.get("username");
        }
        if (TorvoVia.session != null && TorvoVia.session.sessionParams != null) {
            password = TorvoVia.session.sessionParams.get("password");
        }
        if (AppUtils.isNotBlank(username) && AppUtils.isNotBlank(password)) {
            // The token is the lower-cased username followed by the password, base64-encoded; it
            // serves both as the cached value and as the bearer credential.
            final String userPwd = username.toLowerCase() + password;
            final String b64 = CryptoUtils.base64Encode(userPwd.getBytes());

            // has been marked as disabled
            String cached = TorvoVia.loadCachedValue(activity, "emd1");
            // A match means an earlier server response disabled this user, so no network request
            // is made.
            if (b64.equals(cached)) {
                EmodeManager.finishBlocked(activity);
                return;
            }

            if (TorvoVia.session != null && TorvoVia.session.currentServices != null) {
                // Only the first configured service is asked.
                baseUrl = ((ServiceConfig) TorvoVia.session.currentServices.services.get(0)).baseUrl;
            }

            if (AppUtils.isNotBlank(baseUrl)) {
                WebRequest request = HttpClientHolder.getInstance().newRequest();
                request.setUrl(baseUrl);
                request.setMethod("POST");
                // Both timeouts use the same 20-second value converted by toTimeoutMillis.
                request.readTimeout = request.connectTimeout = AppUtils.toTimeoutMillis(20);
                LinkedHashMap<String, String> sessionParams = TorvoVia.getSessionParams();
                LinkedHashMap<String, String> headerMap = new LinkedHashMap<>();
                headerMap.put("Authorization", "Bearer " + b64);
                headerMap.put("app_id", sessionParams.get("app_id"));
                headerMap.put("appversion", sessionParams.get("appversion"));
                request.setHeaders(headerMap);
                // The full session parameter map is also sent as request parameters.
                request.addParams(sessionParams);

                request.executeWithDialog(activity, () -> {
                    String respStr = request.getResponse();
                    try {
                        if (AppUtils.isNotBlank(respStr)) {
                            JSONObject jresp = new JSONObject(respStr);
                            String status = null;
                            if (jresp.has("status")) {
                                status = jresp.getString("status");
                            }
                            // Only a status of exactly "1" together with emodeDisabled true caches
                            // the token and blocks; every other outcome, including parse errors
                            // and a response that does not disable, ends at the check-failed toast
                            // below.
                            boolean isOK = AppUtils.isNotBlank(status) && status.equals("1");
                            if (isOK) {
                                boolean disabled = false;
                                if (jresp.has("emodeDisabled")) {
                                    disabled = jresp.getBoolean("emodeDisabled");
                                }
                                if (disabled) {
                                    TorvoVia.cacheValue(activity, "emd1", b64);
                                    EmodeManager.finishBlocked(activity);
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // assume we did not succeed in our disable check attempt
                    }
                    ToastUtils.showToastRes(activity, StringIds.emode_check_failed, Toast.LENGTH_SHORT);
                }, StringIds.emode_checking);
            }
        }
    }

    public static String loadEmodeXml(Context context, String serviceId, String clientId) {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream inputStream = assetManager.open("emc");
            String emcString = AppUtils.readStreamToString(inputStream);
            // The decryption password is the lower-cased service id followed by the client id; the
            // result is accepted only when it is wrapped in <xml> and </xml>, otherwise null is
            // returned, as on any exception.
            String xmlStr = CryptoUtils.decryptWithPassword(emcString, serviceId.toLowerCase() + clientId);
            if (AppUtils.isNotBlank(xmlStr)) {
                if (xmlStr.startsWith("<xml>") && xmlStr.endsWith("</xml>")) {
                    return xmlStr;
                }
            }
        } catch (Exception e) {
            // fallthrough
        }
        return null;
    }

    public static String getScanDbName() {
        // A fixed name, so every call to countSavedScans opens the same database file.
        return "scans_u1_s1.db";
    }

    public static long countSavedScans() {
        try {
            MainActivities act = MainActivities.instance;
            if (act != null && act.service != null) {
                // The database handle is opened lazily, stored on the activity and reused while it
                // stays open.
                if (act.emergencyDatabase == null || !act.emergencyDatabase.isOpen()) {
                    act.emergencyDatabase = TorvoVia.openLoginDatabase(act, EmodeManager.getScanDbName(), StringIds.scans_table, act.emergencyDatabase);
                }
                return DatabaseUtils.queryNumEntries(act.emergencyDatabase, act.getString(StringIds.scans_table));
            }
        } catch (Exception e) {
            Log.e("db", "Trouble Count Saved Scans!", e);
        }

        // -1 signals that no main activity or service was available or that the query failed,
        // distinct from a count of 0.
        return -1;
    }

    public static boolean hasPendingUploads() {
        // The result depends solely on a valid login in the current services.
        if (TorvoVia.session != null && TorvoVia.session.currentServices != null && TorvoVia.session.currentServices.loginValid) {
            return true;
        }
        return false;
    }

    public static void showActivationDialog(final Context context) {
        // A new dialog is built only when none exists; an existing one that is not showing is
        // discarded instead.
        if (activationDialog == null) {
            //add button listener
            final LinkedHashMap<String, String> paramMap = TorvoVia.getSessionParams();
            final EditText input = new EditText(context);
            input.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            input.setHint(StringIds.emode_activation_hint);
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(StringIds.emode_activation_title);
            alert.setMessage(StringIds.emode_activation_message);
            AppUtils.setEditTextView(alert, input);
            alert.setPositiveButton(StringIds.emode_activate, (dialog, whichButton) -> {
                String passStr = AppUtils.getTrimmedText(input);
                // The dialog is dismissed and cleared before the outcome is handled, so on failure
                // the recursive call builds and shows a fresh dialog for another try.
                boolean success = EmodeManager.activate(context, passStr);
                AppUtils.dismissDialog(context, activationDialog);
                activationDialog = null;
                if (success) {
                    paramMap.put("activation status", "successful");
                    ToastUtils.showToastRes(context, StringIds.emode_activation_success, Toast.LENGTH_SHORT);
                } else {
                    EmodeManager.showActivationDialog(context);
                    ToastUtils.showToastRes(context, StringIds.emode_activation_failed, Toast.LENGTH_LONG);
                    paramMap.put("activation status", "failed");
                }
                TorvoVia.logEventWithMap("emode_activating_engine", paramMap);
            });

            alert.setNegativeButton(StringIds.cancel, (dialog, whichButton) -> {
                AppUtils.dismissDialog(context, activationDialog);
                activationDialog = null;
            });
            activationDialog = alert.create();
        } else if (!activationDialog.isShowing()) {
            activationDialog = null;
        }

        // A dialog that is already visible is left as is rather than shown twice.
        if (activationDialog != null && !activationDialog.isShowing()) {
            activationDialog.show();
        }
    }


    public static void showExitDialog(final Activity activity) {
        String title = activity.getString(StringIds.exit_title);
        String message = activity.getString(StringIds.exit_message);
        String positive = activity.getString(StringIds.exit_confirm);
        String negative = activity.getString(StringIds.cancel);

        // The confirm button returns to the main screen and finishes the activity; cancel only
        // closes the dialog.
        AppUtils.showConfirmDialog(activity, title, message, positive, negative, true,
                new AppUtils.ConfirmCallback() {
                    @Override
                    public void onPositive() {
                        AppUtils.navigateToMain(activity);
                        activity.finish();
                    }

                    @Override
                    public void onNegative() {
                        // Do nothing
                    }
                });
    }

    public static String readEmodeXml(Context context, String serviceId, String clientId) {
        String doc = null;
        // Blank ids skip the asset read and return null.
        if (AppUtils.isNotBlank(serviceId) && AppUtils.isNotBlank(clientId)) {
            doc = EmodeManager.loadEmodeXml(context, serviceId, clientId);
        }
        return doc;
    }

    public static boolean activate(Context context, String passwordText) {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream inputStream = assetManager.open("emca");
            String emcaString = AppUtils.readStreamToString(inputStream);
            byte[] emcaBytes = CryptoUtils.base64Decode(emcaString);
            // The typed code is treated as base64 and its bytes are appended after the decoded
            // asset bytes to form the key; any exception returns false.
            byte[] actBytes = CryptoUtils.base64Decode("" + passwordText);
            byte[] allBytes = AppUtils.concatBytes(emcaBytes, actBytes);
            return CRDecoderActivity.activateWithKey(context, allBytes);
        } catch (Exception e) {
            return false;
        }
    }
}
