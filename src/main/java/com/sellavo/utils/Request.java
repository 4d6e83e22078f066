package com.sellavo.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP request at a time on its own thread. The listeners hear of it on the main thread:
 * onRequest, then onSuccess or onError, then onComplete; after cancel() onCancel and onComplete
 * instead. Every callback gets the URL that was sent.
 */
public abstract class Request<T> {

    public interface IEventListener<T> {
        void onRequest(String url);
        void onSuccess(String url, T response);
        void onError(String url, String errorCode, String errorMessage);
        void onCancel(String url);
        void onComplete(String url);
    }

    public static abstract class EventListener<T> implements IEventListener<T> {
        @Override public void onRequest(String url) {}
        @Override public void onSuccess(String url, T response) {}
        @Override public void onError(String url, String errorCode, String errorMessage) {}
        @Override public void onCancel(String url) {}
        @Override public void onComplete(String url) {}
    }

    private static final int TIMEOUT_MS = 30000;

    private final List<IEventListener<T>> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String requestBody;
    private String url;
    private volatile String rawResponse;
    private volatile HttpURLConnection connection;
    private volatile int status;
    private volatile String statusMessage;
    private volatile boolean cancelled;
    /** A request was sent and its end is not reported yet. Main thread only. */
    private boolean pending;
    /** Counts the calls of send(). Main thread only. */
    private int sendCount;

    public Request<T> addEventListener(IEventListener<T> listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * A body makes the request a POST; null makes it a GET.
     */
    public Request<T> setRequestBody(String body) {
        requestBody = body;
        return this;
    }

    /**
     * The text of the last reply, as received.
     */
    public String getRawResponse() {
        return rawResponse;
    }

    protected abstract T parse(String text) throws Exception;

    /**
     * The error code a parsed reply reports, or null when it reports none.
     */
    protected String getErrorCode(T response) {
        return null;
    }

    protected String getErrorMessage(T response) {
        return null;
    }

    public void send(final String url) {
        this.url = url;
        final String body = requestBody;
        final List<IEventListener<T>> ls = new ArrayList<>(listeners);
        final int id = ++sendCount;
        cancelled = false;
        pending = true;
        status = 0;
        mainHandler.post(() -> {
            for (IEventListener<T> l : ls) l.onRequest(url);
        });
        new Thread(() -> {
            T result = null;
            String code = null, message = null;
            try {
                String text = execute(url, null, body == null ? "GET" : "POST", body, this);
                rawResponse = text;
                try {
                    result = parse(text);
                    code = getErrorCode(result);
                    message = getErrorMessage(result);
                } catch (Exception e) {
                    code = "unknown_error";
                    message = e.toString();
                }
                // An HTTP failure whose reply names no error of its own reports the status.
                if (status >= 400 && (code == null || result == null)) {
                    code = String.valueOf(status);
                    message = statusMessage;
                }
            } catch (IOException e) {
                code = "connection_error";
                message = String.valueOf(e.getMessage());
            }
            final T fResult = result;
            final String fCode = code, fMessage = message;
            mainHandler.post(() -> {
                // cancel() already reported the end, or a later send() replaced this request.
                if (cancelled || id != sendCount) return;
                pending = false;
                for (IEventListener<T> l : ls) {
                    if (fCode == null) l.onSuccess(url, fResult);
                    else l.onError(url, fCode, fMessage);
                }
                for (IEventListener<T> l : ls) l.onComplete(url);
            });
        }, "Request").start();
    }

    /**
     * Stops a request still under way; its reply, if any, is dropped.
     */
    public void cancel() {
        if (!pending) return;
        pending = false;
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
        final String u = url;
        final List<IEventListener<T>> ls = new ArrayList<>(listeners);
        mainHandler.post(() -> {
            for (IEventListener<T> l : ls) l.onCancel(u);
            for (IEventListener<T> l : ls) l.onComplete(u);
        });
    }

    /**
     * Blocks the calling thread: never call it on the main thread. params go into the query;
     * a non-null body (its toString()) is sent as JSON. Returns the reply text, also of an HTTP
     * error status.
     */
    public static String requestStringSync(String url, Map<String, String> params, String method, Object body) throws IOException {
        return execute(url, params, method, body, null);
    }

    private static String execute(String url, Map<String, String> params, String method, Object body, Request<?> request) throws IOException {
        if (params != null) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (p.getValue() != null) builder.appendQueryParameter(p.getKey(), p.getValue());
            }
            url = builder.toString();
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        if (request != null) request.connection = con;
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setRequestMethod(method);
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = con.getResponseCode();
            if (request != null) {
                request.status = code;
                request.statusMessage = con.getResponseMessage();
            }
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            if (in == null) return "";
            try (InputStream is = in) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = is.read(chunk)) != -1) buffer.write(chunk, 0, read);
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            con.disconnect();
        }
    }

    /**
     * A request whose reply is a JSON object. A reply with a text "error" reaches onError with
     * that code and its "message"; any other reply, also one with a numeric "error", reaches
     * onSuccess.
     */
    public static class JSON extends Request<JSONObject> {

        @Override
        public JSON addEventListener(IEventListener<JSONObject> listener) {
            super.addEventListener(listener);
            return this;
        }

        @Override
        public JSON setRequestBody(String body) {
            super.setRequestBody(body);
            return this;
        }

        public JSON setRequestBody(JSONObject body) {
            return setRequestBody(body == null ? null : body.toString());
        }

        @Override
        protected JSONObject parse(String text) throws JSONException {
            return new JSONObject(text);
        }

        @Override
        protected String getErrorCode(JSONObject response) {
            Object error = response.opt("error");
            return error instanceof String && !((String) error).isEmpty() ? (String) error : null;
        }

        @Override
        protected String getErrorMessage(JSONObject response) {
            return response.optString("message");
        }

        public static JSONObject requestJSONObjectSync(String url, Map<String, String> params, String method, String body) throws IOException, JSONException {
            return new JSONObject(requestStringSync(url, params, method, body));
        }
    }
}
