/*
 * Drives Boot and JarInstaller step by step in this JVM against a StubServer on port 443, with the
 * trust store, its password and user.home set as system properties before the one shared Boot is
 * built. The home, the server, the Boot and ConfigData.getDefault() are static, so files and
 * config values written by one test stay visible to the others; each test writes the version files
 * and config entries it relies on. Covers JNLP and jar install and update by main jar version, the
 * minimum data version check, the update frequency and the once-a-day check.
 */
package usda.weru.bootstrap.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StubServer;
import usda.weru.util.ConfigData;

/**
 * Boot's steps against the stand-in servers, with Boot's default build (NRCS_daily) in a temporary
 * user home.
 */
class BootTest {

    /**
     * The launch JNLP that installJNLPs writes must start its codebase attribute with this URL.
     */
    static final String CODEBASE = "https://downloads.example/wepstart/NRCS_release/WebStartGui/";
    static Path home;
    static StubServer stub;
    static Boot boot;

    @BeforeAll
    static void startBoot() throws Exception {
        // "/lib" in the home path, as in /var/lib/..., leaves the main jar beside the lib folder.
        home = Files.createTempDirectory("lib-boot-home");
        stub = new StubServer(new File("stubs"), home.resolve("stub-run").toFile());
        stub.start(443, true);
        // JSSE reads the trust store properties when the default SSL context is first built, so
        // they are set before any HTTPS connection in this JVM.
        System.setProperty("javax.net.ssl.trustStore", stub.getTrustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", StubServer.PASSWORD);
        System.setProperty("user.home", home.toString());
        boot = new Boot();
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    /**
     * Boot's build folders for this home, e.g. build("NRCS_daily") is
     * home/AppData/Roaming/.weps/NRCS_daily.
     */
    static Path build(String name) {
        return home.resolve("AppData/Roaming/.weps/" + name);
    }

    @Test
    void jnlpsMainJarAndLibrariesInstallAndUpdateByVersion() throws Exception {
        String lib = build("NRCS_release") + "/Data/bin/Java/lib";
        JarInstaller installer = new JarInstaller(CODEBASE, lib, "NRCS_release", boot, false);
        assertTrue(installer.installJNLPs());
        assertTrue(Files.readString(installer.getLaunchJNLP().toPath()).contains("<jnlp codebase=\"" + CODEBASE));
        assertTrue(Files.readString(installer.getBootJNLP().toPath()).contains("cfg/defaults/nrcs.cfg"));
        // Libraries of one name in different folders keep their folders.
        Path gui = stub.getWww().toPath().resolve("wepstart/NRCS_release/WebStartGui");
        // For each of linux and windows, a jdic_stub.jar whose content is the OS name goes on the
        // server and a jar line for it is appended to the launch JNLP; the reads further down
        // prove that neither copy overwrote the other.
        for (String os : new String[]{"linux", "windows"}) {
            Files.writeString(Files.createDirectories(gui.resolve("lib/jdic/" + os)).resolve("jdic_stub.jar"), os);
            Files.writeString(installer.getLaunchJNLP().toPath(), "<jar href=\"lib/jdic/" + os + "/jdic_stub.jar\"/>\n", StandardOpenOption.APPEND);
        }
        // The main jar is fetched before install(), which is expected to return true on this first
        // install.
        installer.downloadWepsExecutable();
        assertTrue(installer.install());
        assertTrue(new File(lib, "weps-commons.jar").isFile());
        assertTrue(new File(lib, "weps-java.jar").isFile());
        assertEquals("linux", Files.readString(Path.of(lib, "jdic/linux/jdic_stub.jar")));
        assertEquals("windows", Files.readString(Path.of(lib, "jdic/windows/jdic_stub.jar")));
        assertTrue(build("NRCS_release").resolve("Data/bin/Java/weps.gui-webstart.jar").toFile().isFile());

        // The same main jar version again: no library update.
        JarInstaller again = new JarInstaller(CODEBASE, lib, "NRCS_release", boot, false);
        assertTrue(again.installJNLPs());
        again.downloadWepsExecutable();
        assertFalse(again.install());

        // Server down: no JNLPs, the local copies stay for a launch as-is.
        stub.stop();
        // With the server stopped, a timeout of 1 makes installJNLPs fail fast; the finally
        // restores 10 and restarts the server because the other tests share it.
        JarInstaller.setTimeout(1);
        try {
            assertFalse(again.installJNLPs());
            assertTrue(again.getLaunchJNLP().isFile());
        } finally {
            JarInstaller.setTimeout(10);
            stub.start(443, true);
        }

        // A library that fails to download fails the install; no launch JNLP installs nothing.
        FileUtils.deleteDirectory(new File(lib));
        // A jar line naming a file the server lacks makes install() return false, while the listed
        // jars that exist are still fetched, as weps-java.jar shows.
        Files.writeString(again.getLaunchJNLP().toPath(), "<jar href=\"lib/missing.jar\"/>\n", StandardOpenOption.APPEND);
        assertFalse(again.install());
        assertTrue(new File(lib, "weps-java.jar").isFile());
        FileUtils.deleteDirectory(new File(lib));
        // Without a launch JNLP there is no list of jars, and install() returns false.
        Files.delete(again.getLaunchJNLP().toPath());
        assertFalse(again.install());
    }

    @Test
    void installedDataVersionIsComparedWithTheMinimum() throws Exception {
        Path verFile = build("NRCS_daily").resolve("dataHandler/dataHandler.csip-weps-data-version.txt");
        Files.deleteIfExists(verFile);
        // No version file on disk counts as not current whatever the minimum.
        boot.setMinDataVer("2.0.6");
        assertFalse(boot.checkInstalledWepsDataVerCurrent());
        Files.createDirectories(verFile.getParent());
        // Pairs of installed version and expected result against the minimum 2.0.6: equal counts
        // as current, 2.0.5 and 1.9.9 fall below it, 3.0.0 passes on its major part.
        String[][] cases = {{"2.1.0", "true"}, {"2.0.6", "true"}, {"2.0.5", "false"}, {"1.9.9", "false"}, {"3.0.0", "true"}};
        for (String[] c : cases) {
            Files.writeString(verFile, "CSIP DataHandler: v " + c[0] + "\n");
            assertEquals(Boolean.parseBoolean(c[1]), boot.checkInstalledWepsDataVerCurrent(), c[0]);
        }
        // For Boot an empty minimum gives false.
        boot.setMinDataVer("");
        assertFalse(boot.checkInstalledWepsDataVerCurrent());
    }

    @Test
    void dataUpdatesOnlyWhenTheUpdateFrequencyHasPassed() throws Exception {
        writeMainConfig();
        Path verFile = build("NRCS_daily").resolve("dataHandler/dataHandler.csip-weps-data-version.txt");
        Files.createDirectories(verFile.getParent());
        // The installed 2.1.0 is above the minimum 2.0.6, so only the date can make an update due.
        Files.writeString(verFile, "CSIP DataHandler: v 2.1.0\n");
        boot.setMinDataVer("2.0.6");
        ConfigData cd = boot.loadConfigData();
        cd.setData("CD-SC-dataHandler-endpoint", "https://server.example");
        // 15 days since the last update at a frequency of 15 is not yet due, so no download time
        // is recorded.
        cd.setData("CD-WS-UpdateLast", LocalDate.now().minusDays(15).toString());
        cd.save();

        boot.updateWeps();
        assertNull(ConfigData.getDefault().getData("CD-WS-DownloadTimeActual"));

        // One more day, 16 at a frequency of 15, makes the update due: the download time is
        // recorded and CD-WS-UpdateLast becomes today.
        cd.setData("CD-WS-UpdateLast", LocalDate.now().minusDays(16).toString());
        cd.save();
        boot.updateWeps();
        assertNotNull(ConfigData.getDefault().getData("CD-WS-DownloadTimeActual"));
        assertEquals(LocalDate.now().toString(), ConfigData.getDefault().getData("CD-WS-UpdateLast"));
        // Boot's constructor leaves ARS mode on, so the NRCS_daily build takes the ARS daily package.
        assertTrue(build("NRCS_daily").resolve("Data/cfg/defaults/weps.cfg").toFile().isFile());
        assertEquals("CSIP DataHandler: v 2.1.0", Files.readAllLines(verFile).get(0));
    }

    @Test
    void dailyBuildUpdatesOncePerDay() throws Exception {
        writeMainConfig();
        ConfigData cd = boot.loadConfigData();
        // Deleting the user config removes any CD-WS-UpdateDaily value, so the first call finds an
        // update required and stores today's date; a second call on the same day returns false.
        Files.deleteIfExists(Path.of(cd.getUserFile().getPath()));
        assertTrue(boot.dailyUpdateRequired());
        assertEquals(LocalDate.now().toString(), ConfigData.getDefault().getData("CD-WS-UpdateDaily"));
        assertFalse(boot.dailyUpdateRequired());
    }

    static void writeMainConfig() throws Exception {
        // Overwrites the main config each time, creating its folder, so every test that calls this
        // starts with a frequency of 15.
        Path main = Path.of(Boot.getMainConfigFile());
        Files.createDirectories(main.getParent());
        Files.writeString(main, "CD-WS-UpdateFreq=15\n");
    }
}
