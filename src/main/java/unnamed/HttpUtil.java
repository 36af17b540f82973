/*
 * Sends one form-encoded POST with 15-second connect and read timeouts and returns the whole reply
 * as a UTF-8 string. Callers cannot tell a failure from an empty reply, since both give "".
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

    /**
     * Posts data as a form and returns the reply body, or "" when the request fails in any way.
     */
    public static String post(String url, String data) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including redirects and other 2xx codes, ends the call
            // with "".
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                // Reads in 4 KB chunks until end of stream, so replies of any length are
                // collected.
                while ((n = in.read(buf)) != -1) {
                    body.write(buf, 0, n);
                }
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            // The connection is released on every path, including the early return and caught
            // exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
