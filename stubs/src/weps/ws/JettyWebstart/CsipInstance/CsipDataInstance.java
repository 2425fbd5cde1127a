/*
 * Stand-in for the local CSIP data service runner (running the real services would outgrow every
 * caller). It starts the stand-in data-handler service (DataHandlerService) in this JVM on the port
 * of its endpoint, serving the packages under <folder>/csip-weps-dataHandler of the folder (or
 * file: URL) it is given.
 */
package weps.ws.JettyWebstart.CsipInstance;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CsipDataInstance {

    public static final String endpointExtData = "/csip-weps-dataHandler";

    private final String jnlpBaseUrl;
    private final String runnerEndpoint;
    private HttpServer server;

    public CsipDataInstance(String jnlpBaseUrl, String runnerEndpoint, String userLocalDirName) {
        this.jnlpBaseUrl = jnlpBaseUrl;
        this.runnerEndpoint = runnerEndpoint;
    }

    public void startService() {
        try {
            File folder = jnlpBaseUrl.startsWith("file:") ? new File(URI.create(jnlpBaseUrl)) : new File(jnlpBaseUrl);
            server = DataHandlerService.start(port(runnerEndpoint), new File(folder, "csip-weps-dataHandler"));
        } catch (IOException | IllegalArgumentException ex) {
            Logger.getLogger(CsipDataInstance.class.getName()).log(Level.SEVERE, "Unable to start the data service on " + runnerEndpoint, ex);
        }
    }

    public void configureService() {
        Logger.getLogger(CsipDataInstance.class.getName()).log(Level.INFO, "Data service at " + runnerEndpoint + endpointExtData);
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

    static int port(String endpoint) throws IOException {
        URL url = new URL(endpoint);
        return url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
    }
}
