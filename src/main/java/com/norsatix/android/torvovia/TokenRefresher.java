/*
 * Gets a new access token by POSTing a JSON body with the session's API token and the account's
 * external id to the account's refresh URL, then reports the outcome through a TokenCallback.
 * refreshToken supplies a callback that saves a returned token on the account, then calls
 * requestToken. requestToken uses buildTokenBody to make the body and readStream to read the
 * reply. The request runs on the calling thread and blocks while it connects and reads, for up to
 * 15 seconds each.
 */
package com.norsatix.android.torvovia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to refresh access tokens through a token API.
 */
public abstract class TokenRefresher {

    public interface TokenCallback {
        void onSuccess(String token);
        void onFailure(String exceptionMessage);
    }

    /**
     * Joins the lines with their line breaks dropped, so a multi-line body becomes one string;
     * closing the reader also closes the given stream.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = r.readLine()) != null) {
            sb.append(line);
        }
        r.close();
        return sb.toString();
    }

    public static void refreshToken(final ScannerSettings account) {
        TokenRefresher.TokenCallback callback = new TokenRefresher.TokenCallback() {
            public void onSuccess(String token) {
                account.setTokenAlias(token);
            }

            // Failures are ignored here, so the account keeps whatever token alias it already had.
            public void onFailure(String exceptionMessage) {
            }
        };

        // With no session or no current services this is null, so buildTokenBody returns null and
        // the request ends in a failure that this callback ignores.
        String apiRequestToken = TorvoVia.session != null && TorvoVia.session.currentServices != null ? TorvoVia.session.currentServices.token : null;
        TokenRefresher.requestToken(account.getExternalAccountId(), account.getRefreshTokenApi(), apiRequestToken, callback);
    }

    public static void requestToken(String externalAccountId, String url, String apiRequestToken,
                                     TokenRefresher.TokenCallback callback) {
        HttpURLConnection connection = null;
        try {
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("POST");
            // the request carries a JSON body
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-length", "0");
            // allow 15 seconds to connect
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            //{
            //   "externalAccountId" : "string",
            //   "token"             : "string"
            //}
            String data = buildTokenBody(apiRequestToken, externalAccountId);

            // A null body means the API token or the account id was missing; the exception thrown
            // below is caught further down and sent to onFailure with its message.
            if (data != null) {
                // The length is counted in UTF-8 bytes, not characters, so that it matches what
                // the writer sends when the body holds non-ASCII text.
                connection.setFixedLengthStreamingMode(data.getBytes(Charset.forName("UTF-8")).length);
                //Send the JSON with the request
                OutputStream out = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(out, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                out.close();
            } else {
                throw new RuntimeException("apiRequestToken and/or externalAccountId are null");
            }

            connection.connect();

            // Only status 200 counts as success; any other code, even another 2xx, passes the
            // server's reason phrase to onFailure.
            int statusCode = connection.getResponseCode();
            if(statusCode == 200) {
                JSONObject tokenResponse = new JSONObject(readStream(connection.getInputStream()));
                JSONObject token = tokenResponse.optJSONObject("token");
                // A missing token object or access_token field gives an empty string, which is
                // reported as a failure.
                String accessToken = token == null ? "" : token.optString("access_token");
                if(!accessToken.isEmpty()) {
                    callback.onSuccess(accessToken);
                } else {
                    callback.onFailure("A refreshed token was not returned by the server.");
                }
            } else {
                callback.onFailure(connection.getResponseMessage());
            }
        } catch (Exception e) {
            TorvoVia.logException("file_collect_token_api_exception", e);
            callback.onFailure(e.getMessage());
        } finally {
            // Runs on every path, including after an exception has been caught.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Returns null when either argument is null or the JSON cannot be built, and requestToken
     * treats a null body as an error.
     */
    public static String buildTokenBody(String apiRequestToken, String externalAccountId) {

        String data = null;
        try {
            if (apiRequestToken != null && externalAccountId != null) {
                JSONObject request = new JSONObject();
                request.put("token", apiRequestToken);
                request.put("externalAccountId", externalAccountId);
                data = request.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
