/*
 * Sends form POST and plain GET requests and returns the body as one string. Both public methods
 * share one path: open sets the timeouts, and read collects the answer line by line, then always
 * disconnects. Any IOException is logged under the URL and turned into "".
 */
package com.lib.customtools;

import android.content.Context;

import com.lib.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP(S) requests to the server. The answer comes back as text; "" on a failure.
 */
public class HttpTools {

    private static final String Tag = "HttpTools";
    /**
     * Milliseconds. The connect wait and the read wait are each limited to 30 seconds.
     */
    private static final int TIMEOUT = 30000;

    /**
     * POST of the parameters as an url-encoded form.
     */
    public static String get_https_post_response(Context context, String url, Map<String, String> parameters) {
        // Pairs are joined with '&' in the map's iteration order, and URLEncoder turns a space
        // into '+'. For example, {"a": "x y", "b": "1"} becomes "a=x+y&b=1".
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> p : parameters.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = open(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // try-with-resources closes the body stream. If the write fails, the connection is
            // dropped before rethrowing, so the outer catch logs it and returns "".
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
            return read(connection);
        } catch (IOException e) {
            Logger.e(Tag, "POST " + url, e, true);
            return "";
        }
    }

    public static String HttpsGetRequest(String url) {
        try {
            return read(open(url));
        } catch (IOException e) {
            Logger.e(Tag, "GET " + url, e, true);
            return "";
        }
    }

    /**
     * Opening does not contact the server. The connection is made by the first getOutputStream or
     * getInputStream.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder answer = new StringBuilder();
        try {
            // getInputStream throws for HTTP error statuses, so an error answer also ends as "".
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, and lines are joined back with '\n'. CRLF becomes
                // LF, and a final line break is lost.
                if (answer.length() > 0) answer.append('\n');
                answer.append(line);
            }
            reader.close();
        } finally {
            // Runs on success and on failure, so every request started through read is
            // disconnected.
            connection.disconnect();
        }
        return answer.toString();
    }
}
