// Stand-in for the maker's widget library: one static loopj AsyncHttpClient for every server call
// of the app. Relative paths go to the setting "app.server".
package com.library.android.widget.forward.http.asynchttp;

import android.content.Context;

import com.library.android.widget.basic.applicattion.WidgetApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.zennotec.android.upgrade.zennotec.ZennotecPropertiesUtils;

import org.apache.http.HttpEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Headers set here go with every later request until removed or reset. A path that does not start
 * with "http" gets the base URL, read from "app.server" at each call, put in front of it.
 * Requests are tracked under the application context so that cancelAllRequests reaches them.
 * Connections are not reused: cancelling aborts finished requests too, and with reuse that would
 * shut down a pooled connection that a later request then fails on.
 */
public final class AsyncHttpHelper {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    static {
        ((DefaultHttpClient) client.getHttpClient()).setReuseStrategy(new NoConnectionReuseStrategy());
    }

    private static String token = "";

    private AsyncHttpHelper() {
    }

    /** Drops every header set so far, and the remembered token. */
    public static synchronized void resetHeaders() {
        client.removeAllHeaders();
        token = "";
    }

    /** Sets a header for all later requests, replacing one of the same name. */
    public static synchronized void addHeader(String name, String value) {
        client.addHeader(name, value);
    }

    /** Removes the header of that name (the name keeps the library's spelling). */
    public static synchronized void remvoeHeader(String name) {
        client.removeHeader(name);
    }

    /** Remembers the access token; the caller puts the Authorization header itself. */
    public static synchronized void setAuthorization(String accessToken) {
        token = accessToken == null ? "" : accessToken;
    }

    /** The access token given to setAuthorization, or "" when there is none. */
    public static synchronized String getToken() {
        return token;
    }

    public static RequestHandle get(String url, RequestParams params, ResponseHandlerInterface handler) {
        return bind(handler, client.get(appContext(), fullUrl(url), params, handler));
    }

    public static RequestHandle getNoParams(String url, ResponseHandlerInterface handler) {
        return get(url, null, handler);
    }

    public static RequestHandle post(String url, RequestParams params, ResponseHandlerInterface handler) {
        return bind(handler, client.post(appContext(), fullUrl(url), params, handler));
    }

    /** Posts the entity as it is; its own content type applies unless a Content-Type header is set. */
    public static RequestHandle post(Context context, String url, HttpEntity entity, ResponseHandlerInterface handler) {
        return bind(handler, client.post(context(context), fullUrl(url), entity, null, handler));
    }

    /** A POST with an empty body (parameters, if any, are already in the URL). */
    public static RequestHandle postNoParams(String url, ResponseHandlerInterface handler) {
        return post(url, null, handler);
    }

    public static RequestHandle put(Context context, String url, HttpEntity entity, ResponseHandlerInterface handler) {
        return bind(handler, client.put(context(context), fullUrl(url), entity, null, handler));
    }

    /** Cancels every request still running. */
    public static void cancelAllRequests() {
        client.cancelAllRequests(true);
    }

    private static String fullUrl(String url) {
        if (url == null || url.startsWith("http")) {
            return url;
        }
        String base = ZennotecPropertiesUtils.getProperty("app.server");
        if (base == null) {
            return url;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return url.startsWith("/") ? base + url : base + "/" + url;
    }

    private static Context appContext() {
        return WidgetApplication.getBasicApplication();
    }

    private static Context context(Context given) {
        return given != null ? given : appContext();
    }

    private static RequestHandle bind(ResponseHandlerInterface handler, RequestHandle handle) {
        if (handler instanceof AsyncHttpResponseJsonHandler) {
            ((AsyncHttpResponseJsonHandler) handler).setRequestHandle(handle);
        }
        return handle;
    }
}
