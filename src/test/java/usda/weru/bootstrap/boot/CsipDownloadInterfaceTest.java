/*
 * Runs CsipDownloadInterface against a DataHandlerService that serves StubData packages on a free
 * port from a fresh temp folder in each test. Checks which package the build name and ARS mode
 * choose, where the Data and DataBases zips unpack, that the zips are removed afterwards, how
 * escaped and ../ entry names are handled, and the version file that checkLocalDownloadVersion
 * reads.
 */
package usda.weru.bootstrap.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.codehaus.jettison.json.JSONException;

import weps.ws.JettyWebstart.CsipInstance.DataHandlerService;

class CsipDownloadInterfaceTest {

    @TempDir
    Path tmp;
    HttpServer server;
    String endpoint;

    @BeforeEach
    void startService() throws Exception {
        // Port 0 lets the system pick a free port; the endpoint is built from the port actually
        // bound plus the service's CONTEXT.
        server = DataHandlerService.start(0, StubData.dataFolder(tmp.resolve("srv")));
        endpoint = "http://localhost:" + server.getAddress().getPort() + DataHandlerService.CONTEXT;
    }

    @AfterEach
    void stopService() {
        // stop(0) closes the server with no wait for open exchanges.
        server.stop(0);
    }

    @Test
    void downloadUnpacksThePackageAndWritesTheVersion() throws Exception {
        File build = tmp.resolve("NRCS_release").toFile();
        CsipDownloadInterface cdi = new CsipDownloadInterface(endpoint, build.getPath(), build + "/Data/", build + "/DataBases");
        // No version file has been written yet, so the local version check fails.
        assertFalse(cdi.checkLocalDownloadVersion());
        // A second file of the Data package, listed after Data/Data.zip.
        Files.writeString(tmp.resolve("srv/NRCSRelease/Data/notes.txt"), "notes");

        // doDownload is called with null for its first two arguments; the build name NRCS_release
        // selects the NRCSRelease package.
        cdi.doDownload(null, null, "NRCS_release");

        assertTrue(new File(build, "Data/cfg/defaults/nrcs.cfg").isFile());
        assertEquals("notes", Files.readString(build.toPath().resolve("Data/notes.txt")));
        // soil.txt holds its package's name, so this read shows which Databases.zip was unpacked.
        assertEquals("NRCSRelease", Files.readString(build.toPath().resolve("DataBases/db/soil.txt")));
        assertFalse(new File(build, "Data/Data.zip").exists());
        assertFalse(new File(build, "DataBases/Databases.zip").exists());
        // The lib folder is expected even though no zip entry holds it.
        assertTrue(new File(build, "Data/bin/Java/lib").isDirectory());
        assertEquals("CSIP DataHandler: v " + StubData.VERSION,
                Files.readAllLines(build.toPath().resolve("dataHandler/dataHandler.csip-weps-data-version.txt")).get(0));
        assertTrue(cdi.checkLocalDownloadVersion());

        // A doubled Data folder is collapsed for the packages as for the version file.
        File root = tmp.resolve("doubled").toFile();
        // With a build path ending in Data/Data, the packages unpack under root/Data/Data while
        // the version file lands in root/Data/dataHandler, one Data level up.
        new CsipDownloadInterface(endpoint, root + "/Data/Data", root + "/Data/", root + "/DataBases").doDownload(null, null, "NRCS_release");
        assertTrue(new File(root, "Data/Data/cfg/defaults/nrcs.cfg").isFile());
        assertTrue(new File(root, "Data/dataHandler/dataHandler.csip-weps-data-version.txt").isFile());
    }

    @Test
    void packageIsChosenByModeAndKindAndUnpackedSafely() throws Exception {
        File build = tmp.resolve("ARS_daily").toFile();
        CsipDownloadInterface cdi = new CsipDownloadInterface(endpoint, build.getPath(), build + "/Data/", build + "/DataBases");
        // ARS mode together with ARS_daily selects the ARSDaily package.
        cdi.setARSMode();
        // A server file whose name carries %20 is expected on disk as user guide.txt.
        Files.writeString(Files.createDirectories(tmp.resolve("srv/ARSDaily/Docs")).resolve("user%20guide.txt"), "guide");
        cdi.doDownload(null, null, "ARS_daily");

        assertEquals("ARSDaily", Files.readString(build.toPath().resolve("DataBases/db/soil.txt")));
        // The %20, %28 and %29 in the entry name become a space and parentheses on disk, and the
        // escaped name is not written.
        assertTrue(new File(build, "Data/db/My Soil(a).txt").isFile());
        assertFalse(new File(build, "Data/db/My%20Soil%28a%29.txt").exists());
        assertEquals("guide", Files.readString(build.toPath().resolve("Docs/user guide.txt")));
        // The ../outside.txt entry must not be written beside the build folder.
        assertFalse(new File(build, "outside.txt").exists());
        // A zip inside Data.zip is kept as a zip, and its crops.txt is not extracted.
        assertTrue(new File(build, "Data/CRLMOD4_crops.zip").isFile());
        assertFalse(new File(build, "Data/crops.txt").exists());

        // No NRCS pre-release package on the server.
        CsipDownloadInterface nrcs = new CsipDownloadInterface(endpoint, build.getPath(), build + "/Data/", build + "/DataBases");
        // The server has no pre-release package, so the build name NRCS_pre_release makes
        // doDownload throw JSONException.
        assertThrows(JSONException.class, () -> nrcs.doDownload(null, null, "NRCS_pre_release"));
    }
}
