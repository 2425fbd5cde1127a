/*
 * Runs Boot's main in a separate JVM twice against a StubServer, with user.home moved to a JUnit
 * temp folder, and checks the files each run leaves in the NRCS_release build folder. The child
 * JVM resolves server names through the stubs/hosts file given as jdk.net.hosts.file and trusts
 * the server's certificate through the store the StubServer provides. Both runs share one home, so
 * the second run starts from what the first installed: data, databases, the build version and the
 * local launch JNLP first, then the main jar, the libraries and the launch itself.
 */
package usda.weru.bootstrap.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StubServer;

/**
 * Boot as a user starts it (no build choices file: the default NRCS Release build), against the
 * stand-in servers.
 */
class BootLaunchTest {

    @TempDir
    Path home;

    @Test
    void firstInstallThenUpdateLaunchesTheBuild() throws Exception {
        StubServer stub = new StubServer(new File("stubs"), home.resolve("stub-run").toFile());
        // Port 443 is the default HTTPS port, so https URLs that name no port reach this server.
        stub.start(443, true);
        // Boot puts the build under AppData/Roaming/.weps of user.home, so the -Duser.home passed
        // to the child decides where these paths point.
        Path build = home.resolve("AppData/Roaming/.weps/NRCS_release");
        try {
            runBoot(stub);
            assertTrue(Files.isRegularFile(build.resolve("Data/cfg/defaults/nrcs.cfg")));
            assertTrue(Files.isRegularFile(build.resolve("DataBases/NRCS/soil/readme.txt")));
            // The Data.zip package is expected to be gone once it has been unpacked.
            assertFalse(Files.exists(build.resolve("Data/Data.zip")));
            assertEquals("2.0.6", Files.readAllLines(build.resolve("buildCodeVerARS.txt")).get(0));
            assertTrue(Files.isRegularFile(build.resolve("WepsBoot/WebStartBoot/launch-local-weps-NRCS_release.jnlp")));
            // This cfg sits under .weps directly in the home, not under AppData; the backslash
            // before the colon is how java.util.Properties escapes ':' when it stores a value.
            assertTrue(Files.readString(home.resolve(".weps/NRCS_release/devWSNRCS_2.0.6/nrcs.cfg"))
                    .contains("CD-SC-dataHandler-endpoint=https\\://server.example"));

            // A Windows install leaves the libraries; then the update installs the main jar and launches it.
            Files.copy(build.resolve("Data/cfg/defaults/nrcs.cfg"), build.resolve("Data/bin/Java/lib/placed.jar"));
            // Same home, second run: this time the main jar and the remaining libraries must
            // arrive and the build must be launched.
            runBoot(stub);
            assertTrue(Files.isRegularFile(build.resolve("Data/bin/Java/weps.gui-webstart.jar")));
            assertTrue(Files.isRegularFile(build.resolve("Data/bin/Java/lib/weps-commons.jar")));
            Path running = build.resolve("Data/wepsRunning.txt");
            // wepsRunning.txt holds the launch arguments; only the cfg path, the build name and
            // the -wsMsiBuild flag are checked.
            assertTrue(Files.readString(running).contains("-cfg cfg/defaults/nrcs.cfg -wsBuildName NRCS_release -wsMsiBuild"));
        } finally {
            stub.stop();
            // The launched build runs outside the Boot JVM, so any process whose command line
            // names weps.gui-webstart.jar is destroyed here, even when an assertion failed.
            ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("weps.gui-webstart.jar"))
                    .forEach(ProcessHandle::destroy);
        }
    }

    void runBoot(StubServer stub) throws Exception {
        // The child uses this JVM's java binary and class path; its combined output goes to
        // boot.log in the home for reading after a failure.
        Process boot = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath(),
                "-Djavax.net.ssl.trustStore=" + stub.getTrustStore(), "-Djavax.net.ssl.trustStorePassword=" + StubServer.PASSWORD,
                "-cp", System.getProperty("java.class.path"), Boot.class.getName())
                .redirectErrorStream(true).redirectOutput(home.resolve("boot.log").toFile()).start();
        // waitFor returns false after 90 seconds without exit, which fails the test before
        // exitValue is read.
        assertTrue(boot.waitFor(90, TimeUnit.SECONDS), "Boot did not exit");
        assertEquals(0, boot.exitValue());
    }
}
