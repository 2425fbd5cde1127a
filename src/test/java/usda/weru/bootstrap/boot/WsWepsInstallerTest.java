/*
 * Checks how WsWepsInstaller.setDataServerEndpoint chooses a data server from a given endpoint, a
 * codebase URL and its defaults, and that WepsCsipClient posts a JSON request and returns the
 * service's JSON reply. DataHandlerService serves StubData on a free port for both.
 */
package usda.weru.bootstrap.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weps.ws.JettyWebstart.CsipInstance.DataHandlerService;

class WsWepsInstallerTest {

    @TempDir
    Path tmp;

    @Test
    void dataEndpointIsTheFirstThatAnswers() throws Exception {
        HttpServer live = DataHandlerService.start(0, StubData.dataFolder(tmp.resolve("srv")));
        String liveEp = "http://localhost:" + live.getAddress().getPort();
        // Port 1 is taken as having no listener.
        String dead = "http://localhost:1";
        String codebase = liveEp + "/wepstart/NRCS_release/WebStartBoot/1.0/";
        try {
            // An endpoint that answers is returned as given, whatever the codebase.
            assertEquals(liveEp, WsWepsInstaller.setDataServerEndpoint(liveEp, "https://downloads.example/x/"));
            // When the given endpoint fails, the scheme, host and port of the codebase are tried,
            // and here they belong to the live server.
            assertEquals(liveEp, WsWepsInstaller.setDataServerEndpoint(dead, codebase));
            assertEquals("", WsWepsInstaller.setDataServerEndpoint(dead, "http://localhost:1/wepstart/"));
            // A file: codebase has no host to try, so the result is the empty string.
            assertEquals("", WsWepsInstaller.setDataServerEndpoint(null, tmp.toUri() + "dist/WebStartBoot/1.0/"));

            // The first default, data-server-one.example:8092, reaches this machine through stubs/hosts.
            HttpServer first = DataHandlerService.start(8092, tmp.resolve("srv").toFile());
            try {
                // The first default wins over the live codebase host here, though the same
                // arguments gave the codebase host while no default answered.
                assertEquals(WsWepsInstaller.dataServerEndpointDefaults[0], WsWepsInstaller.setDataServerEndpoint(dead, codebase));
            } finally {
                first.stop(0);
            }
        } finally {
            live.stop(0);
        }
    }

    @Test
    void jsonCallReturnsTheServiceReply() throws Exception {
        HttpServer live = DataHandlerService.start(0, StubData.dataFolder(tmp.resolve("srv")));
        try {
            // The request has empty metainfo and one parameter, dataRequest with the value
            // listAllPackages.
            JSONObject req = new JSONObject().put("metainfo", new JSONObject()).put("parameter",
                    new JSONArray().put(new JSONObject().put("name", "dataRequest").put("value", "listAllPackages")));
            JSONObject reply = new WepsCsipClient().doPOSTJson("http://localhost:" + live.getAddress().getPort()
                    + "/csip-weps-dataHandler/d/dataHandler/1.1", req);
            // The package list is the value of the first entry in result; ARSDaily comes first,
            // then NRCSRelease with its resourceID.
            JSONArray packages = reply.getJSONArray("result").getJSONObject(0).getJSONArray("value");
            assertEquals("ARSDaily", packages.getJSONObject(0).getString("packageName"));
            assertEquals("NRCSReleaseID", packages.getJSONObject(1).getString("resourceID"));
        } finally {
            live.stop(0);
        }
    }
}
