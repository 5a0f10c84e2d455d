/*
 * Fetches one JSON object and parses it: read() checks the URL, sets its limits, sends the GET by
 * asking for the status, copies the body into memory while counting bytes, then parses it as
 * UTF-8, disconnecting on every way out.
 */
package ir.garmevio.browser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reads a small JSON document with a GET for the orientation fetch and origin discovery: no
 * redirects, short timeouts, only 200 and at most 4096 bytes.
 */
final class GarmevioRemoteJson {
    private GarmevioRemoteJson() {}

    static JSONObject read(String url, boolean httpsOnly) throws Exception {
        URL target = new URL(url);
        if (httpsOnly && (!"https".equals(target.getProtocol()) || target.getUserInfo() != null)) {
            throw new Exception("HTTPS URL required");
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            // These settings must come before getResponseCode, which sends the request; a 3xx then
            // comes back unfollowed and fails the 200 check.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(4_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("Unexpected response");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int bytes;
                while ((bytes = input.read(buffer)) != -1) {
                    // The size is checked before writing, so exactly 4096 bytes pass, while 4000
                    // held plus a 100-byte read gives 4100 and fails.
                    if (body.size() + bytes > 4_096) throw new Exception("Response too large");
                    body.write(buffer, 0, bytes);
                }
            }
            // An empty body or one that is not a JSON object makes the JSONObject constructor
            // throw.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
