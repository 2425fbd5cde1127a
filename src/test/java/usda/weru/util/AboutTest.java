/*
 * Runs the About report in a separate JVM, with a chosen working folder, user home and classpath,
 * and checks its version, config file and folder lines before and after placeholder parsing. A
 * second run uses a classpath without build.properties. Another test moves user.dir to check the
 * running marker file, then switches release mode to check the user folder name.
 */
package usda.weru.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AboutTest {

    @TempDir
    Path tmp;

    @Test
    void reportShowsVersionsConfigFilesAndParsedFolders() throws Exception {
        Path data = Files.createDirectories(tmp.resolve("NRCS_release/Data"));
        Path main = data.resolve("cfg/defaults/nrcs.cfg");
        Files.createDirectories(main.getParent());
        // One folder uses ${user.dir} and the other ${weps.home}. The report shows each one raw
        // and also with its placeholder replaced.
        Files.writeString(main, "CD-system_oper_folder=${user.dir}/db/operations\nCD-system_cropres_folder=${weps.home}/crops\n");
        Path user = tmp.resolve("user/nrcs.cfg");
        Files.createDirectories(tmp.resolve("NRCS_release/dataHandler"));
        // The version file sits beside the Data working folder, under NRCS_release. The report
        // repeats its text after "Weps data version: ".
        Files.writeString(tmp.resolve("NRCS_release/dataHandler/dataHandler.csip-weps-data-version.txt"), "CSIP DataHandler: v 2.1.0\n");

        String report = report(System.getProperty("java.class.path"), data, main, user);

        assertTrue(report.contains("Product Version: WEPS 2.0.0\n"), report);
        assertTrue(report.contains("Weps data version: CSIP DataHandler: v 2.1.0\n"), report);
        assertTrue(report.contains("Default (Master) Config: " + main + "\n"), report);
        assertTrue(report.contains("User (Local) Config: " + user + "\n"), report);
        assertTrue(report.contains("WEPS System Operations Folder (unparsed): ${user.dir}/db/operations\n"), report);
        // The child's working folder is Data, so ${user.dir} parses to the real path of that
        // folder, with any links resolved.
        assertTrue(report.contains("WEPS System Operations Folder (parsed): " + data.toRealPath() + "/db/operations\n"), report);
        // In this layout ${weps.home} parses to tmp.
        assertTrue(report.contains("WEPS System Crop/Residue Folder (parsed): " + tmp + "/crops\n"), report);
        // The child gets user.home=tmp, so ${user.documents} becomes tmp/Documents.
        assertTrue(report.contains("User Documents - ${user.documents}: " + tmp + "/Documents\n"), report);

        // A development run, without build.properties: the default version.
        Path classes = tmp.resolve("classes");
        // A copy of the compiled classes without build.properties replaces target/classes on the
        // classpath, so the child reports the default version 0.0.0.
        FileUtils.copyDirectory(new File("target/classes"), classes.toFile());
        Files.delete(classes.resolve("build.properties"));
        String cp = System.getProperty("java.class.path").replace(new File("target/classes").getAbsolutePath(), classes.toString());
        report = report(cp, data, main, user);
        assertTrue(report.contains("Product Version: WEPS 0.0.0\n"), report);
    }

    String report(String classPath, Path dir, Path main, Path user) throws Exception {
        // Stderr is merged into stdout, so a failing child shows its error in the assertion
        // message.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + tmp,
                "-cp", classPath, AboutReport.class.getName(), main.toString(), user.toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read in full before waitFor, so the child cannot block on a full pipe. An
        // exit code other than 0 fails with the output attached.
        String report = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), report);
        return report;
    }

    @Test
    void runningMarkerAndUserFolderFollowWorkingFolderAndRelease() throws Exception {
        String dir = System.getProperty("user.dir");
        // user.dir is changed in this JVM and restored in finally, so later tests keep the
        // original working folder.
        System.setProperty("user.dir", tmp.toString());
        try {
            About.writeWepsRunningFile();
            assertTrue(About.checkWepsRunningFileExists());
            assertTrue(new File(tmp.toFile(), "wepsRunning.txt").isFile());
            About.clearWepsRunningFile();
            assertFalse(About.checkWepsRunningFileExists());
        } finally {
            System.setProperty("user.dir", dir);
        }

        About.setUserWepsRoot(new TFile(tmp.toFile()));
        About.setWsNRCSModeFlag();
        // Under the root set above, NRCS mode names the user folder devNRCS_2.0.0 and ARS mode
        // names it dev_2.0.0.
        assertEquals(new File(tmp.toFile(), "devNRCS_2.0.0").getPath(), About.getUserWeps().getPath());
        About.setWsARSModeFlag();
        assertEquals(new File(tmp.toFile(), "dev_2.0.0").getPath(), About.getUserWeps().getPath());
    }
}
