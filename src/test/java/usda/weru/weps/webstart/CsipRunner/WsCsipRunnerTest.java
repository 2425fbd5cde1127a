/*
 * Uses WsCsipRunner to start local data and science services from config settings, then checks
 * three states. Both services answer on free ports. Pointing the data handler at another folder
 * whose version file reads 3.0.0 brings it back with that version. Turning the run-local flags off
 * stops both services.
 */
package usda.weru.weps.webstart.CsipRunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import csip.Client;

import de.schlichtherle.truezip.file.TFile;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usda.weru.bootstrap.boot.StubData;
import usda.weru.bootstrap.boot.WepsCsipUtil;
import usda.weru.util.ConfigData;

class WsCsipRunnerTest {

    @TempDir
    Path tmp;

    @Test
    void localServicesStartRestartAndStopWithTheSettings() throws Exception {
        // Two stub data folders are set up, and only the second gets a 3.0.0 version file. The
        // first is expected to report 2.1.0 below.
        StubData.dataFolder(tmp.resolve("one/csip-weps-dataHandler"));
        StubData.dataFolder(tmp.resolve("two/csip-weps-dataHandler"));
        Files.writeString(tmp.resolve("two/csip-weps-dataHandler/version.txt"), "3.0.0\n");
        // freePort closes its socket before returning, so the port is free when picked but not
        // held for the service.
        String data = "http://localhost:" + freePort();
        String sci = "http://localhost:" + freePort();
        ConfigData cd = ConfigData.getDefault();
        // Neither config file exists, so every setting the runner reads is supplied through
        // setData.
        cd.load(new TFile(tmp.resolve("weps.cfg").toFile()), new TFile(tmp.resolve("user.cfg").toFile()));
        cd.setData("CD-SC-dataHandler-runLocalJetty", "1");
        // jnlpUrlRef is given here as a plain path and later as a file URI.
        cd.setData("CD-SC-dataHandler-jnlpUrlRef", tmp.resolve("one").toString());
        cd.setData("CD-SC-dataHandler-endpoint", data);
        cd.setData("CD-SC-csipCombined-runLocalJetty", "1");
        cd.setData("CD-SC-csipCombined-jnlpUrlRef", tmp.resolve("one").toString());
        cd.setData("CD-SC-csipCombined-endpoint", sci);
        WsCsipRunner runner = new WsCsipRunner();

        runner.setCdAndRunIfNeeded(cd);
        String service = data + "/csip-weps-dataHandler/d/dataHandler/1.1";
        assertTrue(WepsCsipUtil.clientCheckConnect(service, 10000));
        assertTrue(WepsCsipUtil.clientCheckConnect(sci, 10000));
        assertTrue(new Client().doGET(service).contains("data version:2.1.0"));

        cd.setData("CD-SC-dataHandler-jnlpUrlRef", tmp.resolve("two").toUri().toString());
        runner.setCdAndRunIfNeeded(cd);
        // The new version is polled for up to 10 seconds, every 200 ms. A ping of -1 means no
        // answer, and it leaves the version empty.
        long end = System.currentTimeMillis() + 10000;
        String version = "";
        while (!version.contains("3.0.0") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            version = WepsCsipUtil.ping(service, 500) > -1 ? new Client().doGET(service) : "";
        }
        assertTrue(version.contains("data version:3.0.0"), version);

        cd.setData("CD-SC-dataHandler-runLocalJetty", "0");
        cd.setData("CD-SC-csipCombined-runLocalJetty", "0");
        // With both flags at 0, neither service answers a ping afterwards.
        runner.setCdAndRunIfNeeded(cd);
        assertEquals(-1, WepsCsipUtil.ping(service, 500));
        assertEquals(-1, WepsCsipUtil.ping(sci, 500));
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
