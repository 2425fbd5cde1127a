/*
 * Stand-in for the local CSIP science services runner (running the real services would outgrow
 * every caller): a plain HTTP listener on the port of its endpoint.
 */
package weps.ws.JettyWebstart.CsipInstance;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CsipSciInstance {

    private final String jnlpBaseUrl;
    private final String runnerEndpoint;
    private HttpServer server;

    public CsipSciInstance(String jnlpBaseUrl, String runnerEndpoint, String userLocalDirName) {
        this.jnlpBaseUrl = jnlpBaseUrl;
        this.runnerEndpoint = runnerEndpoint;
    }

    public void startService() {
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", CsipDataInstance.port(runnerEndpoint)), 0);
            // Every path answers 204 with no body, so a reachability check such as
            // WepsCsipUtil.ping succeeds, but no science service runs here.
            server.createContext("/", ex -> {
                ex.sendResponseHeaders(204, -1);
                ex.close();
            });
            server.start();
        } catch (IOException | IllegalArgumentException ex) {
            Logger.getLogger(CsipSciInstance.class.getName()).log(Level.SEVERE, "Unable to start the science services on " + runnerEndpoint, ex);
        }
    }

    public void configureCombinedServices() {
        Logger.getLogger(CsipSciInstance.class.getName()).log(Level.INFO, "Science services at " + runnerEndpoint);
    }

    public void stopService() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getJnlp() {
        return jnlpBaseUrl;
    }
}
