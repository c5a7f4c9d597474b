// Stand-in for the maker's widget library: a loopj response handler that reads the body as a
// fastjson JSONObject.
package com.library.android.widget.forward.http.asynchttp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;

import java.io.UnsupportedEncodingException;

/**
 * A 2xx answer whose body is a JSON object goes to onAsyncSuccess. Anything else (another status,
 * a transport error, a body that is not a JSON object) goes to onAsyncFailure, with the body when
 * it is a JSON object and null otherwise.
 */
public abstract class AsyncHttpResponseJsonHandler extends AsyncHttpResponseHandler {

    private volatile RequestHandle requestHandle;

    public abstract void onAsyncSuccess(int statusCode, Header[] headers, JSONObject response);

    public abstract void onAsyncFailure(int statusCode, Header[] headers, JSONObject errorResponse, Throwable throwable);

    /** Upload or download progress in bytes; nothing by default. */
    public void onAsyncProgress(int written, int total) {
    }

    /** Cancels the request this handler was sent with; false if there is none or it is over. */
    public boolean cancelRequest(boolean mayInterruptIfRunning) {
        RequestHandle h = requestHandle;
        return h != null && h.cancel(mayInterruptIfRunning);
    }

    void setRequestHandle(RequestHandle handle) {
        requestHandle = handle;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
        JSONObject json;
        try {
            json = parse(body);
        } catch (RuntimeException | UnsupportedEncodingException e) {
            onAsyncFailure(statusCode, headers, null, e);
            return;
        }
        if (json == null) {
            onAsyncFailure(statusCode, headers, null, new JSONException("response is not a JSON object"));
        } else {
            onAsyncSuccess(statusCode, headers, json);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
        JSONObject json;
        try {
            json = parse(body);
        } catch (RuntimeException | UnsupportedEncodingException e) {
            json = null;
        }
        onAsyncFailure(statusCode, headers, json, error);
    }

    @Override
    public void onProgress(int bytesWritten, int totalSize) {
        onAsyncProgress(bytesWritten, totalSize);
    }

    /** The body as a JSON object, or null when it is empty or another JSON value. */
    private JSONObject parse(byte[] body) throws UnsupportedEncodingException {
        if (body == null || body.length == 0) {
            return null;
        }
        Object value = JSON.parse(new String(body, getCharset()));
        return value instanceof JSONObject ? (JSONObject) value : null;
    }
}
