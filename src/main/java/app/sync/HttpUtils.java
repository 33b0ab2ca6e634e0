/*
 * Builds HttpURLConnection requests for a JSON data service and reads what comes back. The open
 * methods set the HTTP method, JSON headers, an optional ID header carrying the auth token, and
 * timeouts. The GET variants also connect and turn unexpected status codes into WCFioException,
 * while the POST, PUT, MERGE and batch variants return unconnected connections for callers to
 * write to, for example through postBody. Responses are read as UTF-8 text and unwrapped from a
 * top-level d member, and a static gzipEncoded flag records the response encoding across all
 * calls.
 */
package app.sync;

import android.util.Log;

import de.bravonor.baumobil.R;
import de.bravonor.wcfclient.WCFioException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import state.AppState;

public class HttpUtils {
    private static final String logTag = HttpUtils.class.getSimpleName() + ", ";

    /**
     * Quotes the configured locale and URL-encodes it; for a locale of de the result is
     * lng=%27de%27, because URLEncoder turns each apostrophe into %27.
     */
    public static String languageQuery() {
        final String lng = AppState.getSettings().getLocale();
        String result = "lng=" + HttpUtils.urlEncode(String.format("'%s'", lng));
        return result;
    }

    /**
     * Ignores null and only logs failures from disconnect, so it can sit on error paths that are
     * about to throw their own exception.
     */
    public static void disconnectQuietly(HttpURLConnection connection) {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ex) {
                Log.e("bau-mobil", logTag + ex.getMessage());
            }
        }
    }

    /**
     * Shared by every connection; readResponseBody only updates it while it is false, so once true
     * this class never clears it.
     */
    public static boolean gzipEncoded = false;

    /**
     * Null and empty input come back unchanged; if encoding throws, the error is logged and the
     * raw value is returned.
     */
    public static String urlEncode(String value) {
        if (value != null && !value.isEmpty())
            try {
                return URLEncoder.encode(value, "UTF8"); // URLEncoder for query string
            } catch (Exception e) {
                Log.e("bau-mobil", logTag + "Encode:" + e.toString());
                return value;
            }
        return value;
    }

    public static int postStringer(HttpURLConnection connection, JSONStringer json) throws IOException {
        return postBody(connection, json.toString());
    }

    public static int postJsonObject(HttpURLConnection connection, JSONObject json) throws IOException {
        return postBody(connection, json.toString());
    }

    /**
     * Content-Length counts UTF-8 bytes, not characters, so a character like ä counts as two. A
     * status of 400 or above is only logged with the response message and returned, never thrown;
     * the connection stays open for the caller.
     */
    public static int postBody(HttpURLConnection connection, String body) throws IOException {
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(-1);

        byte[] postData = body.getBytes("utf-8");
        connection.setRequestProperty("Content-Length", String.valueOf(postData.length));

        OutputStream os = connection.getOutputStream();
        os.write(postData);
        // getResponseCode flushes the written body and waits for the answer, so it must come after
        // the write.
        int result = connection.getResponseCode();
        if (result >= 400) {
            String message = connection.getResponseMessage();
            Log.e("bau-mobil", logTag + "unexpected Post Response:" + message);
        }
        return result;
    }

    /**
     * The quotes around the date end up encoded as %27, ready to place in a query string.
     */
    public static String encodedDate(Date date) {
        final String dateString = formatDate(date);
        return urlEncode(dateString);
    }

    /**
     * Creates a new formatter on each call, because SimpleDateFormat is not thread-safe; only the
     * calendar day is kept.
     */
    public static String formatDate(Date date) {
        return "datetime'" + new SimpleDateFormat("yyyy-MM-dd").format(date) + "'";
    }

    /**
     * The T and the trailing Z are literal text in the pattern, not derived from a time zone.
     */
    public static String formatDateTimeUtc(Date date) {
        return "datetime'" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.GERMANY).format(date) + "'";
    }

    /**
     * Same day as formatDate, with a fixed T00:00:00 inside the quotes.
     */
    public static String formatDateAtMidnight(Date date) {
        return "datetime'" + new SimpleDateFormat("yyyy-MM-dd").format(date) + "T00:00:00'";
    }

    /**
     * A newline follows every line, so CR LF endings become LF and the text always ends with a
     * newline. The encoding check uses Content-Encoding when present, otherwise a response header
     * named Accept-Encoding; with neither, the flag keeps its value.
     */
    public static String readResponseBody(HttpURLConnection connection) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line).append("\n");
        }
        reader.close();
        // Remember whether the server answers gzip encoded
        if (!gzipEncoded) {
            String encoding = connection.getContentEncoding();
            if (encoding != null)
                gzipEncoded = encoding.equalsIgnoreCase("gzip");
            else {
                encoding = connection.getHeaderField("Accept-Encoding");
                if (encoding != null) {
                    gzipEncoded = encoding.equalsIgnoreCase("gzip");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Lines are joined without separators, and a failure to close is logged rather than thrown.
     * With a null stream the body is empty, so status 500 gives Errorcode:500 ,.
     */
    public static String readErrorBody(int statusCode, InputStream errorStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        if (errorStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
        }

        if (errorStream != null) {
            try {
                errorStream.close();
            } catch (Exception ex) {
                Log.e("bau-mobil", logTag + "Http get ErrorString ex:" + ex.getMessage());
            }
        }

        return "Errorcode:" + String.valueOf(statusCode) + " ," + builder.toString();
    }

    public static String readErrorResponse(int statusCode, HttpURLConnection connection) throws IOException {
        return readErrorBody(statusCode, connection.getErrorStream());
    }

    /**
     * The timeout is in seconds and applies to both connect and read, so 45 becomes 45000 ms.
     * Before throwing WCFioException with the status, a localized message, the error body and the
     * URL, the connection is disconnected.
     */
    public static HttpURLConnection openGetWithHeaders(String query, int timeoutSeconds, String authToken, boolean errorOn404) throws IOException {
        final int timeout = timeoutSeconds * 1000;
        URL url = new URL(query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Content-Length", "0");
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        if (authToken != null && !authToken.isEmpty())
            connection.setRequestProperty("ID", authToken);

        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        connection.connect();
        int statusCode = connection.getResponseCode();
        // Throws for any code outside 200 to 204, except a 404 when errorOn404 is false. So 500
        // and 205 always throw, and a 404 throws only when errorOn404 is true.
        if ((statusCode < 200 || statusCode > 204) && (errorOn404 && statusCode == HttpURLConnection.HTTP_NOT_FOUND || statusCode != HttpURLConnection.HTTP_NOT_FOUND)) {
            String body = HttpUtils.readErrorBody(statusCode, connection.getErrorStream());
            disconnectQuietly(connection);
            throw new WCFioException(statusCode, AppState.getDatabase().getContext().getString(R.string.error_Dataserver) + body + "\n" + query);
        }
        return connection;
    }

    /**
     * Uses 45-second timeouts and treats a 404 as an error.
     */
    public static HttpURLConnection openGet(String query, String id) throws IOException {
        return openGetWithHeaders(query, 45, id, true);
    }

    public static HttpURLConnection openGetWithTimeout(String query, String id, int timeout) throws IOException {
        return openGetWithHeaders(query, timeout, id, true);
    }

    /**
     * Has the same status handling as openGetWithHeaders but sends no Content-Type, Accept or
     * Accept-Charset headers; the photo download uses it for a $value stream.
     */
    public static HttpURLConnection openGetRequest(String query, int timeoutSeconds, String authToken, boolean errorOn404) throws IOException {
        final int timeout = timeoutSeconds * 1000;
        URL url = new URL(query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        if (authToken != null && !authToken.isEmpty())
            connection.setRequestProperty("ID", authToken);

        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        connection.connect();
        int statusCode = connection.getResponseCode();
        if ((statusCode < 200 || statusCode > 204) && (errorOn404 && statusCode == HttpURLConnection.HTTP_NOT_FOUND || statusCode != HttpURLConnection.HTTP_NOT_FOUND)) {
            String body = HttpUtils.readErrorBody(statusCode, connection.getErrorStream());
            disconnectQuietly(connection);
            throw new WCFioException(statusCode, AppState.getDatabase().getContext().getString(R.string.error_Dataserver) + body + "\n" + query);
        }
        return connection;
    }

    /**
     * The POST carries MERGE in both override headers so the server treats it as a MERGE. Only the
     * connect timeout follows timeoutSeconds, the read timeout is fixed at 45 seconds, and output
     * is enabled later by postBody.
     */
    public static HttpURLConnection openMergeConnection(String url, int timeoutSeconds, String authToken) throws IOException {
        URL tourl = new URL(url);
        HttpURLConnection con = (HttpURLConnection) tourl.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("X-HTTP-Method-Override", "MERGE");
        con.setRequestProperty("X-HTTP-Method", "MERGE");
        con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        con.setRequestProperty("Accept-Charset", "UTF-8");
        con.setRequestProperty("Accept", "application/json");
        if (authToken != null && !authToken.isEmpty())
            con.setRequestProperty("ID", authToken);

        con.setUseCaches(false);
        con.setAllowUserInteraction(false);
        con.setConnectTimeout(timeoutSeconds * 1000);
        con.setReadTimeout(45 * 1000);
        return con;
    }

    public static HttpURLConnection openMerge(String url, String id) throws IOException {
        return openMergeConnection(url, 45, id);
    }

    /**
     * The caller must separate the written parts with the same boundary string, or the server
     * cannot split them. Both timeouts follow timeoutSeconds.
     */
    public static HttpURLConnection openBatchConnection(String url, int timeoutSeconds, String boundary, String authToken) throws IOException {
        URL tourl = new URL(url);
        HttpURLConnection con = (HttpURLConnection) tourl.openConnection();

        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "multipart/mixed;boundary=" + boundary);
        con.setRequestProperty("Accept-Charset", "UTF-8");
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("DataServiceVersion", "1.0");
        if (authToken != null && !authToken.isEmpty())
            con.setRequestProperty("ID", authToken);

        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setAllowUserInteraction(false);
        final int timeout = timeoutSeconds * 1000;
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        return con;
    }

    public static HttpURLConnection openBatch(String url, String boundary, String id) throws IOException {
        return openBatchConnection(url, 45, boundary, id);
    }

    /**
     * Returns an unconnected JSON POST with output enabled; the read timeout is fixed at 45
     * seconds.
     */
    public static HttpURLConnection openPostConnection(String url, int timeoutSeconds, String id) throws IOException {
        URL tourl = new URL(url);
        HttpURLConnection con = (HttpURLConnection) tourl.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        con.setRequestProperty("Accept-Charset", "UTF-8");
        con.setRequestProperty("Accept", "application/json");
        if (id != null && !id.isEmpty())
            con.setRequestProperty("ID", id);
        con.setUseCaches(false);
        con.setDoOutput(true);
        con.setAllowUserInteraction(false);
        con.setConnectTimeout(timeoutSeconds * 1000);
        con.setReadTimeout(45 * 1000);
        return con;
    }

    public static HttpURLConnection openPost(String url, String id) throws IOException {
        return openPostConnection(url, 45, id);
    }

    /**
     * Returns an unconnected JSON PUT with the same timeouts as openPostConnection; output is
     * enabled only when the body goes through postBody.
     */
    public static HttpURLConnection openPutConnection(String url, int timeoutSeconds, String id) throws IOException {
        URL tourl = new URL(url);
        HttpURLConnection con = (HttpURLConnection) tourl.openConnection();
        con.setRequestMethod("PUT");
        con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        con.setRequestProperty("Accept-Charset", "UTF-8");
        con.setRequestProperty("Accept", "application/json");
        if (id != null && !id.isEmpty())
            con.setRequestProperty("ID", id);

        con.setUseCaches(false);
        con.setAllowUserInteraction(false);
        con.setConnectTimeout(timeoutSeconds * 1000);
        con.setReadTimeout(45 * 1000);
        return con;
    }

    public static HttpURLConnection openPut(String url, String id) throws IOException {
        return openPutConnection(url, 45, id);
    }

    /**
     * If the raw text contains "results": anywhere, the array is taken from d.results; otherwise d
     * itself must be the array. Both {"d":{"results":[...]}} and {"d":[...]} yield the inner
     * array, and any other shape throws JSONException.
     */
    public static JSONArray readResultsArray(HttpURLConnection connection) throws IOException, JSONException {
        String body = HttpUtils.readResponseBody(connection);
        JSONObject baseObject = new JSONObject(body);
        JSONArray result = null;
        if (body.contains('"' + "results" + '"' + ":")) {
            JSONObject obj = baseObject.getJSONObject("d");
            result = obj.getJSONArray("results");
        } else {
            result = baseObject.getJSONArray("d");
        }
        return result;
    }

    /**
     * Returns the whole body without unwrapping d; a body that is not a JSON object throws
     * JSONException.
     */
    public static JSONObject readJsonObject(HttpURLConnection connection) throws IOException, JSONException {
        String body = HttpUtils.readResponseBody(connection);
        JSONObject baseObject = new JSONObject(body);


        return baseObject;
    }

}
