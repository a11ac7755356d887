/*
 * Sends one HTTP request per call on a new HttpURLConnection and returns the answer body as UTF-8
 * text.
 */
package y9;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Carries the SDK's HTTP requests; an answer of 400 or above is an IOException. */
public class Engine {

    public String request(String method, String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Waits at most 5 s to connect and 10 s for each read; a timeout comes out as an
        // IOException.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // headers must be non-null, even when empty, because it is iterated directly.
        for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
        // Only a non-null body is written, and it is always labeled as JSON; this Content-Type is
        // set after the caller's headers, so it replaces any caller value.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // getErrorStream may give null, which becomes an empty response; disconnect runs whether
        // the method returns or throws.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String response = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code >= 400) throw new IOException("HTTP " + code + " " + response);
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
