/*
 * Starts a local data handler service over a stub data folder and points the installer at it in
 * NRCS mode, using a pre-release build name that the service has no package for. It then checks
 * that the progress dialog reports a failed download and does not report existing data.
 */
package usda.weru.bootstrap.webstart.installer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usda.weru.bootstrap.boot.StubData;
import usda.weru.util.About;
import weps.ws.JettyWebstart.CsipInstance.DataHandlerService;

class WsWebstartInstallerTest {

    @TempDir
    Path tmp;

    @Test
    void failedDownloadIsReportedAsFailed() throws Exception {
        // Port 0 lets the system choose a free port. The installer URL below reads the real port
        // back from the server address.
        HttpServer server = DataHandlerService.start(0, StubData.dataFolder(tmp.resolve("srv")));
        try {
            // The service has no NRCS pre-release package.
            About.setWsBuildName("NRCS_pre_release");
            WsWebstartInstaller installer = new WsWebstartInstaller("http://localhost:" + server.getAddress().getPort() + DataHandlerService.CONTEXT);
            installer.setNRCSMode();
            installer.doInstall(false, tmp.resolve("NRCS_pre_release/Data").toString());
            // The dialog text is read only after waitForData returns, so it holds the result of
            // the download attempt.
            installer.waitForData();
            String text = installer.dlg.getTextArea().getText();
            // The dialog is disposed before the assertions, so a failing assertion does not leave
            // it open.
            installer.dlg.dispose();
            assertTrue(text.contains("WEPS data download failed"), text);
            assertFalse(text.contains("already downloaded"), text);
        } finally {
            // A delay of 0 stops the server at once. It runs in finally, so it also stops when an
            // assertion fails.
            server.stop(0);
        }
    }
}
