/*
 * Stand-in for the CSIP WEPS data-handler service (a server that no registry serves).
 * It serves the packages of a folder: one subfolder per package, the data version in version.txt
 * beside them. Package ids are the folder name plus "ID".
 *   GET  /csip-weps-dataHandler                        the service list
 *   GET  /csip-weps-dataHandler/d/dataHandler/1.1      {"metainfo":{"version":"... data version:X.Y.Z"}}
 *   POST /csip-weps-dataHandler/d/dataHandler/1.1      listAllPackages, listPackageFiles, getPackageFile
 *   GET  /csip-weps-dataHandler/q/<packageId>/<file>   the file's bytes
 */
package weps.ws.JettyWebstart.CsipInstance;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import csip.utils.JSONUtils;

public class DataHandlerService implements HttpHandler {

    public static final String CONTEXT = "/csip-weps-dataHandler";
    private static final String SERVICE = "/d/dataHandler/1.1";
    private static final String QUERY = "/q/";

    private final Path dataDir;

    public DataHandlerService(File dataDir) {
        this.dataDir = dataDir.toPath().toAbsolutePath().normalize();
    }

    /**
     * Serves the packages of dataDir over plain HTTP on the given port of localhost.
     */
    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(CONTEXT, new DataHandlerService(dataDir));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // The raw path keeps percent escapes undecoded, so a package or file under /q/ is
            // found only when its name on disk is exactly the text sent.
            String path = ex.getRequestURI().getRawPath().substring(CONTEXT.length());
            String base = (ex.getHttpContext().getServer() instanceof HttpsServer ? "https://" : "http://")
                    + ex.getRequestHeaders().getFirst("Host") + CONTEXT;
            if (path.isEmpty() || path.equals("/")) {
                JSONObject service = new JSONObject().put("name", "WEPS-DataHandler")
                        .put("version", "1.1").put("service_url", base + SERVICE);
                send(ex, 200, new JSONArray().put(service).toString(), "application/json");
            } else if (path.equals(SERVICE) && ex.getRequestMethod().equals("GET")) {
                String version = Files.readAllLines(dataDir.resolve("version.txt")).get(0).trim();
                JSONObject meta = new JSONObject().put("version", "WEPS data version:" + version);
                send(ex, 200, new JSONObject().put("metainfo", meta).toString(), "application/json");
            } else if (path.equals(SERVICE)) {
                JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                sendResult(ex, answer(JSONUtils.preprocess(req.getJSONArray("parameter")), base));
            } else if (path.startsWith(QUERY) && path.indexOf('/', QUERY.length()) > 0) {
                String rest = path.substring(QUERY.length());
                int slash = rest.indexOf('/');
                Path file = packageFile(rest.substring(0, slash), rest.substring(slash + 1));
                if (file == null) {
                    send(ex, 404, "not found", "text/plain");
                } else {
                    send(ex, 200, Files.readAllBytes(file), "application/octet-stream");
                }
            } else {
                send(ex, 404, "not found", "text/plain");
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 400, String.valueOf(e.getMessage()), "text/plain");
        }
    }

    /**
     * @return the result array of a data request, or null when the package or file is unknown.
     */
    private JSONArray answer(Map<String, JSONObject> parms, String base) throws JSONException, IOException {
        String request = parms.get("dataRequest").getString("value");
        JSONArray value = new JSONArray();
        switch (request) {
            case "listAllPackages":
                try (Stream<Path> dirs = Files.list(dataDir)) {
                    dirs.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted()
                            .forEach(name -> value.put(packageEntry(name)));
                }
                return new JSONArray().put(new JSONObject().put("name", "packages").put("value", value));
            case "listPackageFiles":
                Path pkg = packageDir(parms.get("packageId").getString("value"));
                if (pkg == null) {
                    return null;
                }
                try (Stream<Path> files = Files.walk(pkg)) {
                    files.filter(Files::isRegularFile).map(p -> pkg.relativize(p).toString().replace('\\', '/'))
                            .sorted().forEach(name -> value.put(fileEntry(name)));
                }
                return new JSONArray().put(new JSONObject().put("name", "files").put("value", value));
            case "getPackageFile":
                String packageId = parms.get("packageId").getString("value");
                String fileName = parms.get("fileName").getString("value");
                Path file = packageFile(packageId, fileName);
                if (file == null) {
                    return null;
                }
                String name = file.getFileName().toString();
                return new JSONArray().put(new JSONObject().put("name", name)
                        .put("value", base + QUERY + packageId + "/" + fileName));
            default:
                throw new IllegalArgumentException("Unknown dataRequest: " + request);
        }
    }

    private static JSONObject packageEntry(String name) {
        try {
            return new JSONObject().put("packageName", name).put("resourceID", name + "ID");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject fileEntry(String name) {
        try {
            return new JSONObject().put("value", name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Path packageDir(String packageId) {
        if (!packageId.endsWith("ID")) {
            return null;
        }
        Path dir = dataDir.resolve(packageId.substring(0, packageId.length() - 2)).normalize();
        return dir.getParent().equals(dataDir) && Files.isDirectory(dir) ? dir : null;
    }

    private Path packageFile(String packageId, String fileName) {
        Path dir = packageDir(packageId);
        if (dir == null) {
            return null;
        }
        Path file = dir.resolve(fileName).normalize();
        return file.startsWith(dir) && Files.isRegularFile(file) ? file : null;
    }

    private static void sendResult(HttpExchange ex, JSONArray result) throws IOException, JSONException {
        if (result == null) {
            send(ex, 404, "no such package or file", "text/plain");
        } else {
            send(ex, 200, new JSONObject().put("result", result).toString(), "application/json");
        }
    }

    private static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
