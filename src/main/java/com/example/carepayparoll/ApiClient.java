/*
 * Runs JSON HTTP calls for the app on a shared background pool and reports each outcome back on
 * the activity's UI thread. The verb helpers all pass into request, which builds the URL from the
 * configured base, adds a bearer token when the session has one, sends an optional JSON body, then
 * reads and parses the reply. parse turns the body into a JSONObject, a JSONArray or the leftover
 * raw string. A 2xx reply with JSON goes to onSuccess; any other outcome, including a non-JSON 2xx
 * body or a thrown exception, becomes an onError message built by errorMessage or nonJsonMessage.
 */
package com.example.carepayparoll;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    /**
     * Called on the UI thread; statusCode is 0 when an exception was thrown instead of a response
     * being handled.
     */
    public interface Callback {
        void onSuccess(Object response, int statusCode);
        void onError(String message, int statusCode);
    }

    /**
     * Static, so every ApiClient shares these four threads; a fifth concurrent request waits in
     * the pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);

    /**
     * Used to post callbacks onto its UI thread.
     */
    private final Activity activity;
    private final SecureSession session;

    public ApiClient(Activity activity) {
        this.activity = activity;
        this.session = new SecureSession(activity);
    }

    public void get(String path, Callback callback) {
        request("GET", path, null, callback);
    }

    public void post(String path, JSONObject body, Callback callback) {
        request("POST", path, body, callback);
    }

    public void put(String path, JSONObject body, Callback callback) {
        request("PUT", path, body, callback);
    }

    public void delete(String path, Callback callback) {
        request("DELETE", path, null, callback);
    }

    /**
     * Returns at once while the work runs on EXECUTOR; method is passed unchanged to
     * HttpURLConnection, so it must be a verb that class accepts.
     */
    public void request(String method, String path, JSONObject body, Callback callback) {
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // A leading slash is dropped so the path appends to the base URL, e.g. "/shifts"
                // becomes the base followed by "shifts"; this relies on the base ending in "/".
                URL url = new URL(AppConfig.API_BASE_URL + (path.startsWith("/") ? path.substring(1) : path));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(90_000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("User-Agent", "CarePayroll-Android/1.0");

                String token = session.token();
                // A request without a token is still sent, just without an Authorization header.
                if (!token.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }

                if (body != null) {
                    connection.setDoOutput(true);
                    byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                    // The fixed length is the UTF-8 byte count rather than the character count, so
                    // multi-byte text is sized correctly.
                    connection.setFixedLengthStreamingMode(payload.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(payload);
                    }
                }

                int status = connection.getResponseCode();
                // Statuses 200 to 399 read the normal stream and all others the error stream,
                // which may be null and then reads as an empty string.
                String raw = read(status >= 200 && status < 400
                        ? connection.getInputStream()
                        : connection.getErrorStream());
                Object parsed = parse(raw);
                // A 3xx reply is read but lands in the error branch; a 2xx body that is neither an
                // object nor an array counts as an error, while an empty 2xx body becomes an empty
                // JSONObject success.
                if (status >= 200 && status < 300) {
                    if (parsed instanceof String) {
                        deliverError(callback, nonJsonMessage((String) parsed, status), status);
                    } else {
                        deliverSuccess(callback, parsed, status);
                    }
                } else {
                    deliverError(callback, errorMessage(parsed, status), status);
                }
            } catch (Exception ex) {
                // Status 0 marks a failure with no handled response, such as a timeout or a
                // malformed URL; the exception's class name stands in when it has no message.
                deliverError(callback, ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage(), 0);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    private void deliverSuccess(Callback callback, Object response, int statusCode) {
        activity.runOnUiThread(() -> callback.onSuccess(response, statusCode));
    }

    private void deliverError(Callback callback, String message, int statusCode) {
        activity.runOnUiThread(() -> callback.onError(message, statusCode));
    }

    /**
     * Line breaks are dropped while joining, which leaves JSON intact but flattens plain-text or
     * HTML bodies.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) result.append(line);
        }
        return result.toString();
    }

    /**
     * Object is tried first, then array; anything else comes back as the original string.
     */
    private static Object parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) return new JSONObject();
        try {
            return new JSONObject(raw);
        } catch (JSONException ignored) {
        }
        try {
            return new JSONArray(raw);
        } catch (JSONException ignored) {
        }
        return raw;
    }

    /**
     * The first non-blank key wins, in this order; with none, a modelState object is returned as
     * its JSON text, and otherwise a generic message with the status.
     */
    private static String errorMessage(Object parsed, int status) {
        if (parsed instanceof JSONObject) {
            JSONObject object = (JSONObject) parsed;
            String[] fields = {"message", "Message", "exceptionMessage", "error_description", "error"};
            for (String field : fields) {
                String value = object.optString(field, "").trim();
                if (!value.isEmpty()) return value;
            }
            JSONObject modelState = object.optJSONObject("modelState");
            if (modelState != null) return modelState.toString();
        }
        if (parsed instanceof String && !((String) parsed).trim().isEmpty()) {
            return nonJsonMessage((String) parsed, status);
        }
        return "Request failed (HTTP " + status + ")";
    }

    /**
     * HTML bodies get a fixed explanation; other text is trimmed and cut to 240 characters plus an
     * ellipsis, so a 300-character body yields 241 characters.
     */
    private static String nonJsonMessage(String raw, int status) {
        String value = raw == null ? "" : raw.trim();
        String lowerCase = value.toLowerCase(Locale.ROOT);
        if (lowerCase.startsWith("<!doctype html") || lowerCase.startsWith("<html") || lowerCase.contains("<body")) {
            return "The server returned an HTML error page instead of JSON (HTTP " + status
                    + "). Update the API deployment and IIS configuration.";
        }
        if (value.length() > 240) value = value.substring(0, 240) + "…";
        return value.isEmpty()
                ? "The server returned an invalid API response (HTTP " + status + ")."
                : value;
    }
}
