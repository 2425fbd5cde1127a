/*
 * Exercises WebStartBoot outside Web Start against a StubServer over plain HTTP on a free port,
 * with user.home moved to a temp folder for the whole class. loader sets the static build name and
 * WEPS root on About, then resets and configures the instance and calls initInstallBoot; yesLoader
 * answers every question Yes and replaces the javaws start with a plain true. The server and
 * ConfigData.getDefault() are shared, and most tests use their own root folder under the home so
 * their installs stay apart. Covers install, updates by minimum version and frequency, uninstall,
 * the boot exit, a local distribution read from disk, the certificate option, URL building,
 * version rules and log trimming.
 */
package usda.weru.bootstrap.webstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StubServer;
import usda.weru.bootstrap.boot.StubData;
import usda.weru.bootstrap.boot.WepsCsipUtil;
import usda.weru.util.About;
import usda.weru.util.ConfigData;

/**
 * WebStartBoot's steps outside its Web Start host, against the stand-in server on a free port.
 */
class WebStartBootTest {

    static Path home;
    static StubServer stub;
    static String base;

    @BeforeAll
    static void startStub() throws Exception {
        home = Files.createTempDirectory("webstart-home");
        System.setProperty("user.home", home.toString());
        stub = new StubServer(new File("stubs"), home.resolve("stub-run").toFile());
        // start(0, false) binds a free port; the HTTP base URL is built from the port actually
        // bound.
        base = "http://localhost:" + stub.start(0, false).getAddress().getPort();
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    static WebStartBoot loader(String root, String codeBase) {
        return loader(root, codeBase, new WebStartBoot());
    }

    /** A loader whose questions are all answered Yes, and whose javaws start is left out. */
    static WebStartBoot yesLoader(String root) {
        // Overrides the two protected hooks so no dialog opens and no javaws process is started.
        return loader(root, base + "/javaws/WebStartBoot/1.0/", new WebStartBoot() {
            @Override
            protected int showWsBootDialogYN(String msg, boolean showWepsIcon) {
                return JOptionPane.YES_OPTION;
            }

            @Override
            protected boolean spawnWeps() {
                return true;
            }
        });
    }

    static WebStartBoot loader(String root, String codeBase, WebStartBoot wsb) {
        // These About values are static, so each loader call replaces them for every WebStartBoot
        // in this JVM.
        About.setWsBuildName("NRCS_release");
        About.setUserWepsRoot(new TFile(home.resolve(root).toFile()));
        wsb.resetWorking();
        wsb.setCodeBase(codeBase);
        wsb.setLaunchJnlpName("launch-weps-nrcs.jnlp");
        wsb.setMinDataVer("2.0.6");
        // The data server endpoint is the StubServer itself.
        wsb.setDataServerEndpoint(base);
        wsb.initInstallBoot();
        return wsb;
    }

    static Path versionFile(String root) {
        return home.resolve(root + "/dataHandler/dataHandler.csip-weps-data-version.txt");
    }

    @Test
    void firstInstallThenUpdatesByMinimumVersionAndFrequency() throws Exception {
        WebStartBoot wsb = loader("install", base + "/javaws/WebStartBoot/1.0/");
        assertFalse(wsb.isWepsInstalled());
        // false takes the data from the server; the local-distribution test passes true.
        wsb.installWepsData(false);

        assertTrue(wsb.isWepsInstalled());
        assertTrue(Files.isRegularFile(home.resolve("install/Data/cfg/weps_ws_nrcs.cfg")));
        assertTrue(Files.isRegularFile(home.resolve("install/DataBases/NRCS/soil/readme.txt")));
        // The local launch JNLP points to WebStartPackage/1.0 beside the WebStartBoot/1.0
        // codebase.
        assertTrue(Files.readString(Path.of(wsb.makeLocalLaunchLocalJnlpStr())).contains("codebase=\"" + base + "/javaws/WebStartPackage/1.0/\""));
        ConfigData cd = ConfigData.getDefault();
        assertEquals(base, cd.getData("CD-SC-dataHandler-endpoint"));
        // The JNLP reference is the codebase cut after /javaws, and the invocation URL is the
        // WebStartPackage launch JNLP.
        assertEquals(base + "/javaws", cd.getData("CD-SC-dataHandler-jnlpUrlRef"));
        assertEquals(base + "/javaws/WebStartPackage/1.0/launch-weps-nrcs.jnlp", cd.getData("CD-WS-InvocationUrlBase"));
        assertTrue(Files.isDirectory(home.resolve("Documents/WEPS Files/LocalDB/soil/SDM")));
        assertTrue(Files.readString(Path.of(wsb.logFileName)).contains("installWepsData: working dir:"));

        // Not due: 15 days since the last update at a frequency of 15.
        String fifteenDaysAgo = LocalDate.now().minusDays(15).toString();
        cd.setData("CD-WS-UpdateLast", fifteenDaysAgo);
        cd.save();
        // 15 days at a frequency of 15 is not due, so CD-WS-UpdateLast keeps its date; the
        // -date.txt file beside the local launch JNLP must still exist.
        wsb.updateWeps(false);
        assertEquals(fifteenDaysAgo, ConfigData.getDefault().getData("CD-WS-UpdateLast"));
        assertTrue(Files.isRegularFile(Path.of(wsb.makeLocalLaunchLocalJnlpStr().replace(".jnlp", "-date.txt"))));

        // Installed data below the minimum: updated whatever the date.
        Files.writeString(versionFile("install"), "CSIP DataHandler: v 2.0.0\n");
        wsb.setMinDataVer("2.1.0");
        // The installed 2.0.0 is below the minimum 2.1.0, so the data is updated though the date
        // is not due, and CD-WS-UpdateLast becomes today.
        wsb.updateWeps(false);
        assertEquals("CSIP DataHandler: v " + StubData.VERSION, Files.readAllLines(versionFile("install")).get(0));
        assertEquals(LocalDate.now().toString(), ConfigData.getDefault().getData("CD-WS-UpdateLast"));
    }

    @Test
    void uninstallAnsweredYesLetsTheNextInstallDownloadTheDataAgain() throws Exception {
        WebStartBoot wsb = yesLoader("reinstall");
        wsb.installWepsData(false);
        // With every question answered Yes, the uninstall removes the data version file, so the
        // next install cannot take the data as present.
        wsb.uninstallWeps(false, false);
        assertFalse(Files.exists(versionFile("reinstall")));

        wsb = yesLoader("reinstall");
        wsb.installWepsData(false);
        assertTrue(Files.isRegularFile(home.resolve("reinstall/Data/cfg/weps_ws_nrcs.cfg")));
        assertTrue(Files.isRegularFile(versionFile("reinstall")));
    }

    @Test
    void bootEndsWhenTheRunningFileIsInTheWorkingFolder() throws Exception {
        WebStartBoot wsb = yesLoader("boot");
        // An empty minimum counts as current, so the version does not force a download during
        // boot.
        wsb.setMinDataVer("");
        Files.createDirectories(home.resolve("boot/Data"));
        Files.writeString(home.resolve("boot/Data/wepsRunning.txt"), "running\n");
        String userDir = System.getProperty("user.dir");
        try {
            // bootWeps must return within 20 seconds; assertTimeoutPreemptively runs it on another
            // thread and abandons it after that.
            assertTimeoutPreemptively(Duration.ofSeconds(20), wsb::bootWeps);
        } finally {
            // user.dir is put back to its value before bootWeps ran, whatever the call set.
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    void localInstallServerServesTheDistributionFolder() throws Exception {
        // The distribution folder holds both launch JNLPs under WebStartPackage/1.0 and the data
        // handler files copied from the server's www folder; the codebase is its file: URI.
        Path dist = home.resolve("dist");
        Path launch = dist.resolve("WebStartPackage/1.0");
        Files.createDirectories(launch);
        Files.writeString(launch.resolve("launch-weps-nrcs.jnlp"), "<jnlp/>\n");
        Files.writeString(launch.resolve("launch-local-weps-nrcs.jnlp"), "<jnlp/>\n");
        FileUtils.copyDirectory(new File(stub.getWww(), "csip-weps-dataHandler"), dist.resolve("WebStartPackage/csip-weps-dataHandler").toFile());
        WebStartBoot wsb = loader("local", dist.toUri() + "WebStartBoot/1.0/");

        wsb.installWepsData(true);
        assertTrue(wsb.isWepsInstalled());
        assertTrue(Files.isRegularFile(home.resolve("local/Data/cfg/weps_ws_nrcs.cfg")));
        // Once the local install is done, nothing answers on localhost:8085.
        assertEquals(-1, WepsCsipUtil.ping("http://localhost:8085/csip-weps-dataHandler", 500));

        Files.writeString(versionFile("local"), "CSIP DataHandler: v 2.0.0\n");
        // The local update also rewrites the version from 2.0.0 to the served version.
        wsb.updateWeps(true);
        assertEquals("CSIP DataHandler: v " + StubData.VERSION, Files.readAllLines(versionFile("local")).get(0));

        // No launch JNLP on disk: nothing to serve, so nothing installed or updated.
        WebStartBoot missing = loader("nolocal", home.resolve("nodist").toUri() + "WebStartBoot/1.0/");
        assertFalse(missing.installWepsData(true));
        assertFalse(missing.isWepsInstalled());
        // With no distribution folder every step returns false and nothing is installed.
        assertFalse(missing.updateWeps(true));
    }

    @Test
    void useWepsCertOptionInstallsTheBundledCertificate() throws Exception {
        // The bundled certificate is the stand-in servers' own, as stubs/start-webstart.sh bundles it.
        Path res = Files.createDirectories(home.resolve("cert/usda/weru/bootstrap/webstart/Resources"));
        // The certificate is copied under the resource name the class looks up, and home/cert
        // comes first on the child's class path so the resource is found there.
        Files.copy(home.resolve("stub-run/stub.cer"), res.resolve("infosys.ars.usda.gov-symantec.crt"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home.resolve("cert-home"),
                "-cp", home.resolve("cert") + File.pathSeparator + System.getProperty("java.class.path"),
                WebStartBoot.class.getName(), "-wsUseWepsCert").redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full output pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("Insert data-server-symantec.example ssl certificate"), out);
        assertFalse(out.contains("Failed to add ssl certificate"), out);
    }

    @Test
    void jnlpUrlsFollowTheCodebaseAndLaunchName() {
        WebStartBoot wsb = new WebStartBoot();
        wsb.setCodeBase("http://host:8080/javaws/WebStartBoot/1.0/");
        wsb.setLaunchJnlpName("launch-weps-nrcs.jnlp");
        assertEquals("http://host:8080/javaws/WebStartPackage/1.0/launch-weps-nrcs.jnlp", wsb.makeServerLaunchJnlpStr());
        assertEquals("http://host:8080/javaws/WebStartPackage/1.0/launch-local-weps-nrcs.jnlp", wsb.makeServerLaunchLocalJnlpStr());
        assertEquals("http://host:8080/javaws/WebStartBoot/1.0/uninstall-weps-nrcs.jnlp", wsb.makeServerUninstallJnlpStr());
        assertEquals("http://host:8080/javaws", wsb.makeCodeBaseRootStr());
        assertTrue(wsb.makeLocalLaunchLocalJnlpStr().endsWith("/WepsBoot/1.0/launch-local-weps-nrcs.jnlp"));
        // With true, the cache-only system property is passed to javaws ahead of the JNLP.
        assertEquals(List.of("javaws", "-J-Djnlp.WebStartBoot.cacheOnly=true", "u.jnlp"), wsb.makeInvocationStr("u.jnlp", true));
    }

    @Test
    void minimumDataVersionAndCacheOnlyRules() throws Exception {
        WebStartBoot wsb = loader("rules", base + "/javaws/WebStartBoot/1.0/");
        wsb.setMinDataVer("");
        // An empty minimum counts as current here, unlike in Boot; with 2.0.9 and no version file
        // it is not.
        assertTrue(wsb.checkInstalledWepsDataVerCurrent());
        wsb.setMinDataVer("2.0.9");
        assertFalse(wsb.checkInstalledWepsDataVerCurrent());
        Files.createDirectories(home.resolve("rules/Data"));
        Files.createDirectories(versionFile("rules").getParent());
        // Installed version and expected result against 2.0.9: equal passes, 2.0.8 and 1.9.9 fail.
        String[][] cases = {{"2.1.0", "true"}, {"2.0.9", "true"}, {"2.0.8", "false"}, {"1.9.9", "false"}};
        for (String[] c : cases) {
            Files.writeString(versionFile("rules"), "CSIP DataHandler: v " + c[0] + "\n");
            assertEquals(Boolean.parseBoolean(c[1]), wsb.checkInstalledWepsDataVerCurrent(), c[0]);
        }
        // An empty version file has no version to compare, so it is not current.
        Files.writeString(versionFile("rules"), "");
        assertFalse(wsb.checkInstalledWepsDataVerCurrent());

        assertFalse(wsb.isCacheOnly());
        // isCacheOnly follows the jnlp.WebStartBoot.cacheOnly system property; the finally clears
        // it so later tests start without it.
        System.setProperty("jnlp.WebStartBoot.cacheOnly", "true");
        try {
            assertTrue(wsb.isCacheOnly());
        } finally {
            System.clearProperty("jnlp.WebStartBoot.cacheOnly");
        }
    }

    @Test
    void longLogIsCutToItsLastTwoMegabytes() throws Exception {
        WebStartBoot wsb = loader("log", base + "/javaws/WebStartBoot/1.0/");
        Path log = Path.of(wsb.logFileName);
        // A short log is left as it is, and checkLog returns 0.
        assertEquals(0, wsb.checkLog());
        StringBuilder text = new StringBuilder();
        // Appends numbered lines until the text passes 3.5 million chars, well over the two
        // million kept.
        for (int i = 0; text.length() < 3500000; i++) {
            text.append("line ").append(i).append(" of the loader log\n");
        }
        Files.writeString(log, text);

        // checkLog returns 1 once it has cut the log; what is left is just under two million
        // chars, starts at the beginning of a line and is the tail of the old text.
        assertEquals(1, wsb.checkLog());
        String cut = Files.readString(log);
        assertTrue(cut.length() < 2000000 && cut.length() > 1999000, String.valueOf(cut.length()));
        assertTrue(cut.startsWith("line ") && text.toString().endsWith(cut));
        // The temporary logTmp.bak beside the log must be gone after the cut.
        assertFalse(Files.exists(log.resolveSibling("logTmp.bak")));
    }
}
