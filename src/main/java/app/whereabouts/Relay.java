/*
 * Posts one JSON body per action to the relay at Cfg.relay() + "/" + action and hands back the
 * status with the parsed answer. An HTTP error is a Reply like any other; only a failed or timed
 * out exchange, or an empty address, is an IOException. cancel disconnects the request in flight
 * from another thread, so a long wait ends at once; the next post opens a new connection.
 */
package app.whereabouts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The client side of the relay server. */
class Relay {
    /** The status and the answer body; json is empty when the body is not a JSON object. */
    static final class Reply {
        final int status;
        final JSONObject json;
        Reply(int status, JSONObject json) { this.status = status; this.json = json; }
    }

    private volatile HttpURLConnection current;

    Reply post(String action, JSONObject body, int timeoutMs) throws IOException {
        String base = Cfg.relay();
        if (base.isEmpty()) throw new IOException("no relay address is set");
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/" + action).openConnection();
        current = c;
        try {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            String text = read(status < 400 ? c.getInputStream() : c.getErrorStream());
            JSONObject json;
            try { json = new JSONObject(text); } catch (JSONException e) { json = new JSONObject(); }
            return new Reply(status, json);
        } finally {
            current = null;
            c.disconnect();
        }
    }

    /** Reads a whole stream as UTF-8; a missing stream reads as empty. */
    static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = i.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Aborts the request in flight, if any; its post ends with an IOException. */
    void cancel() {
        HttpURLConnection c = current;
        if (c != null) c.disconnect();
    }
}
