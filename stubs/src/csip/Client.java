/*
 * Stand-in for the CSIP client library's csip.Client (not served by any registry).
 * Only the members this project calls: plain GET and JSON POST over HTTP and HTTPS.
 */
package csip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class Client {

    private final Logger clientLog;

    public Client() {
        this(Logger.getLogger(Client.class.getName()));
    }

    public Client(Logger log) {
        clientLog = log;
    }

    /**
     * @return the response body.
     */
    public String doGET(String url) throws IOException {
        HttpURLConnection conn = open(url, "GET");
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Saves the response body in out, making its folder first.
     */
    public void doGET(String url, File out) throws IOException {
        HttpURLConnection conn = open(url, "GET");
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (InputStream in = conn.getInputStream()) {
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Posts req as JSON. File attachments are not supported by this stand-in.
     *
     * @return the JSON response.
     */
    public JSONObject doPOST(String url, JSONObject req, File[] files) throws IOException, JSONException {
        if (files != null && files.length > 0) {
            throw new IOException("File attachments are not supported by the csip.Client stand-in");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        clientLog.log(Level.FINE, "POST " + url + " " + req);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(req.toString().getBytes(StandardCharsets.UTF_8));
        }
        check(conn, url);
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private HttpURLConnection open(String url, String method) throws IOException {
        clientLog.log(Level.FINE, method + " " + url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        check(conn, url);
        return conn;
    }

    private static void check(HttpURLConnection conn, String url) throws IOException {
        int code = conn.getResponseCode();
        if (code >= 400) {
            throw new IOException("HTTP " + code + " from " + url);
        }
    }
}
