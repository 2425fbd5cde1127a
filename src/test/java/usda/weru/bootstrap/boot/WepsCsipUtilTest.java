/*
 * Checks WepsCsipUtil's protocol split on sample URLs, and its ping and retrying connect against a
 * port with no listener and then an HttpServer that starts on that port one second later.
 */
package usda.weru.bootstrap.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class WepsCsipUtilTest {

    @Test
    void protocolAndRestJoinToTheUrlAgain() {
        String url = "https://server.example/csip-weps-dataHandler/d/dataHandler/1.1";
        assertEquals("https://", WepsCsipUtil.getUrlProtocol(url));
        assertEquals(url, WepsCsipUtil.getUrlProtocol(url) + WepsCsipUtil.stripUrlProtocol(url));
        assertEquals("http://host:8085/x", WepsCsipUtil.getUrlProtocol(url.replace("https", "http")) + "host:8085/x");
        assertNull(WepsCsipUtil.getUrlProtocol("server.example/x"));
        assertEquals("server.example/x", WepsCsipUtil.stripUrlProtocol("server.example/x"));
    }

    @Test
    void connectWaitsForAServiceThatStartsLate() throws Exception {
        int port;
        // A ServerSocket on port 0 that is closed at once leaves a port with no listener, provided
        // no other process takes it in between.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "http://localhost:" + port + "/csip-weps-dataHandler";
        assertEquals(-1, WepsCsipUtil.ping(url, 500));
        // With 600 ms and a 500 ms pause between tries: a refused try, a pause to about 500 ms, a
        // second try, a pause to about 1000 ms, past the end, so false.
        assertFalse(WepsCsipUtil.clientCheckConnect(url, 600));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Any path gets 200 with no body (length -1).
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        // The server starts about a second after the connect check begins, so clientCheckConnect
        // succeeds only by retrying.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            server.start();
        }).start();
        try {
            assertTrue(WepsCsipUtil.clientCheckConnect(url, 10000));
            assertTrue(WepsCsipUtil.ping(url, 500) > -1);
        } finally {
            server.stop(0);
        }
    }
}
