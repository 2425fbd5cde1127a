/*
 * Before each test, builds and loads a config in which each executable has a
 * CD-SC-<name>-exeFileRef key naming a CD-<name>-exe key that holds its path, plus keys for input
 * and output files, endpoint, exec-on-server and progress length. One test checks that
 * ServerControlData maps an executable back to its key base and reads the file lists, endpoint and
 * flags, including the interpolate variants. The other checks the static scans for services set to
 * run locally.
 */
package usda.weru.weps.serverControl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.schlichtherle.truezip.file.TFile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usda.weru.util.ConfigData;

class ServerControlDataTest {

    @TempDir
    Path tmp;
    /**
     * This is the shared default instance, which loadSettings reloads before each test.
     */
    ConfigData cd = ConfigData.getDefault();

    @BeforeEach
    void loadSettings() throws Exception {
        StringBuilder cfg = new StringBuilder();
        String[][] exes = {{"windgen-interpolate", "interp"},
                {"windgen-interpolate-prepareData", "interp_prep"}, {"windgen-interpolate-genData", "interp_gen"}, {"windgen", "wind_gen4"}, {"cligen", "cligen"}, {"weps", "weps"}};
        for (String[] exe : exes) {
            // For windgen this writes CD-SC-windgen-exeFileRef=CD-windgen-exe and
            // CD-windgen-exe=bin/wind_gen4.
            cfg.append("CD-SC-").append(exe[0]).append("-exeFileRef=CD-").append(exe[0]).append("-exe\n");
            cfg.append("CD-").append(exe[0]).append("-exe=bin/").append(exe[1]).append("\n");
        }
        // The input list has a space after its comma and ends with ";;", yet getInputFiles returns
        // exactly the two names.
        cfg.append("CD-SC-cligen-inFiles=cligen.in, stations.idx;;\n")
                .append("CD-SC-cligen-ifInterp-inFiles=interp.in\n")
                .append("CD-SC-cligen-outFiles=cligen.out\n")
                .append("CD-SC-cligen-endpoint=http://localhost:8080/csip-weps/m/cligen/1.0\n")
                .append("CD-SC-cligen-execOnServer=1\n")
                .append("CD-SC-weps-execOnServer=0\n")
                .append("CD-SC-dataHandler-execOnServer=1\n")
                .append("CD-SC-dataHandler-endpoint=https://server.example\n")
                .append("CD-SC-cloudProgressLen=12\n");
        Path main = tmp.resolve("weps.cfg");
        Files.writeString(main, cfg);
        cd.load(new TFile(main.toFile()), new TFile(tmp.resolve("user/weps.cfg").toFile()));
    }

    @Test
    void exeNamesLeadToTheirKeysFilesAndEndpoint() {
        ServerControlData scd = new ServerControlData();
        // Both a quoted path with its folder and a bare file name lead back to the key base of the
        // executable whose path they name.
        assertEquals("CD-SC-cligen", scd.findCdBaseFromExe("\"bin/cligen\""));
        assertEquals("CD-SC-windgen", scd.findCdBaseFromExe("wind_gen4"));
        assertArrayEquals(new String[]{"cligen.in", "stations.idx"}, scd.getInputFiles("cligen"));
        assertArrayEquals(new String[]{"cligen.out"}, scd.getOutputFiles("cligen"));
        assertEquals("http://localhost:8080/csip-weps/m/cligen/1.0", scd.getEndpoint("cligen"));
        assertTrue(scd.chkExecOnServerSet("cligen"));
        assertFalse(scd.chkExecOnServerSet("weps"));
        assertEquals(12, scd.getProgressLen());

        // In interpolate mode the input files come from the ifInterp key. Outputs have no such
        // key, so they keep the normal list.
        scd.setInterpolateMode();
        assertArrayEquals(new String[]{"interp.in"}, scd.getInputFiles("cligen"));
        assertArrayEquals(new String[]{"cligen.out"}, scd.getOutputFiles("cligen"));
        // The new list is written into the config as comma-joined names with a trailing comma.
        scd.modifyForInterpolate("cligen", new String[]{"a.in", "b.in"});
        assertEquals("a.in,b.in,", cd.getData("CD-SC-cligen-inFiles"));
    }

    @Test
    void localExecScansNeedExecOnServerAndALocalEndpoint() {
        // cligen runs on the server with a localhost endpoint, so a local science service is
        // found. The dataHandler endpoint is remote, so no local data service is found.
        assertTrue(ServerControlData.anyCsipSciExecLocalSet(cd));
        assertFalse(ServerControlData.anyCsipDataExecLocalSet(cd));
        // Moving cligen to a remote endpoint and dataHandler to localhost reverses both results.
        cd.setData("CD-SC-cligen-endpoint", "https://server.example/csip-weps/m/cligen/1.0");
        assertFalse(ServerControlData.anyCsipSciExecLocalSet(cd));
        cd.setData("CD-SC-dataHandler-endpoint", "http://localhost:8085");
        assertTrue(ServerControlData.anyCsipDataExecLocalSet(cd));
    }
}
