/*
 * An interceptor produces a Response from a chain, which exposes the request, call and proceed.
 */
package app.intercept;

public interface Interceptor {
    Response intercept(Chain chain);
    interface Chain {
        Request request();
        Response proceed(Request request);
        Call call();
    }
}
