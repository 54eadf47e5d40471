/*
 * Lazily creates one shared holder whose single DefaultHttpClient is passed to every WebRequest
 * built by newRequest, so all those requests use that client.
 */
package com.norsatix.android.torvovia;

import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientHolder {
    public static HttpClientHolder instance;
    public DefaultHttpClient httpClient = new DefaultHttpClient();

    public static HttpClientHolder getInstance() {
        if (instance == null) {
            instance = new HttpClientHolder();
        }
        return HttpClientHolder.instance;
    }

    public WebRequest newRequest() {
        return new WebRequest(this.httpClient);
    }
}
