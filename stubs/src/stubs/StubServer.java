/*
 * Stand-in for the servers the code names (https://server.example, https://downloads.example and
 * the data servers): the web-start download server, serving the files of stubs/www, and the CSIP
 * data-handler service (DataHandlerService) at /csip-weps-dataHandler. The names reach this
 * machine through stubs/hosts (-Djdk.net.hosts.file); the certificate for them is made at start
 * with keytool, and its trust store is <run>/truststore.p12 (password changeit).
 * stubs/www is copied to <run>/www, where each folder named *.zip or *.jar becomes that archive;
 * a jar whose manifest names a Main-Class also gets that class from this program's classpath.
 * In a served .jnlp file, @BASE@ becomes the server's own address (scheme://host:port).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;

import weps.ws.JettyWebstart.CsipInstance.DataHandlerService;

public class StubServer {

    public static final String PASSWORD = "changeit";
    private static final String NAMES = "dns:server.example,dns:downloads.example,dns:data-server.example,"
            + "dns:data-server-two.example,dns:data-server-one.example,dns:localhost";

    private final File runDir;
    private final File www;
    private final List<HttpServer> servers = new ArrayList<>();

    /**
     * Usage: StubServer <stubs folder> <run folder> <https port> [<http port> ...]
     */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File(args[0]), new File(args[1]));
        server.start(Integer.parseInt(args[2]), true);
        for (int i = 3; i < args.length; i++) {
            server.start(Integer.parseInt(args[i]), false);
        }
        System.out.println("Stand-in servers ready, trust store " + server.getTrustStore());
    }

    /**
     * Lays out <run>/www from <stubs>/www and makes the certificate.
     */
    public StubServer(File stubsDir, File runDir) throws IOException, InterruptedException {
        this.runDir = runDir;
        this.www = new File(runDir, "www");
        FileUtils.deleteDirectory(www);
        copyPacked(new File(stubsDir, "www").toPath(), www.toPath());
        makeCertificate();
    }

    public File getWww() {
        return www;
    }

    public File getTrustStore() {
        return new File(runDir, "truststore.p12");
    }

    /**
     * Serves on the port of this machine's loopback address, over HTTPS or plain HTTP.
     */
    public HttpServer start(int port, boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::sendFile);
        server.createContext(DataHandlerService.CONTEXT, new DataHandlerService(new File(www, "csip-weps-dataHandler")));
        server.start();
        servers.add(server);
        return server;
    }

    public void stop() {
        servers.forEach(s -> s.stop(0));
        servers.clear();
    }

    private void sendFile(HttpExchange ex) throws IOException {
        Path file = www.toPath().resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(www.toPath()) || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        if (file.toString().endsWith(".jnlp")) {
            String base = (ex.getHttpContext().getServer() instanceof HttpsServer ? "https://" : "http://")
                    + ex.getRequestHeaders().getFirst("Host");
            body = new String(body, StandardCharsets.UTF_8).replace("@BASE@", base).getBytes(StandardCharsets.UTF_8);
        }
        // Every file except a .jnlp goes out as application/octet-stream whatever its extension,
        // where a general web server picks the type from the extension.
        ex.getResponseHeaders().set("Content-Type",
                file.toString().endsWith(".jnlp") ? "application/x-java-jnlp-file" : "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(runDir, "keystore.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void makeCertificate() throws IOException, InterruptedException {
        File keystore = new File(runDir, "keystore.p12");
        File cert = new File(runDir, "stub.cer");
        Files.deleteIfExists(keystore.toPath());
        Files.deleteIfExists(getTrustStore().toPath());
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=server.example", "-ext", "SAN=" + NAMES, "-keystore", keystore.getPath());
        keytool("-exportcert", "-rfc", "-alias", "stub", "-file", cert.getPath(), "-keystore", keystore.getPath());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-keystore", getTrustStore().getPath());
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", PASSWORD));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /**
     * Copies src to dst; a folder named *.zip or *.jar becomes that archive of its content.
     */
    private static void copyPacked(Path src, Path dst) throws IOException {
        String name = src.getFileName().toString();
        if (Files.isDirectory(src) && (name.endsWith(".zip") || name.endsWith(".jar"))) {
            Files.createDirectories(dst.getParent());
            pack(src, dst.toFile());
        } else if (Files.isDirectory(src)) {
            Files.createDirectories(dst);
            try (Stream<Path> children = Files.list(src)) {
                for (Path child : (Iterable<Path>) children::iterator) {
                    copyPacked(child, dst.resolve(child.getFileName().toString()));
                }
            }
        } else {
            Files.copy(src, dst);
        }
    }

    private static void pack(Path dir, File archive) throws IOException {
        Path manifestFile = dir.resolve("META-INF/MANIFEST.MF");
        Manifest manifest = null;
        if (Files.isRegularFile(manifestFile)) {
            try (InputStream in = Files.newInputStream(manifestFile)) {
                manifest = new Manifest(in);
            }
        }
        try (ZipOutputStream out = manifest != null ? new JarOutputStream(new FileOutputStream(archive), manifest)
                : new ZipOutputStream(new FileOutputStream(archive));
                Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                if (!file.equals(manifestFile)) {
                    out.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
            String mainClass = manifest == null ? null : manifest.getMainAttributes().getValue("Main-Class");
            if (mainClass != null) {
                String entry = mainClass.replace('.', '/') + ".class";
                try (InputStream in = StubServer.class.getResourceAsStream("/" + entry)) {
                    out.putNextEntry(new ZipEntry(entry));
                    in.transferTo(out);
                    out.closeEntry();
                }
            }
        }
    }
}
