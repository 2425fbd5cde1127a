package usda.weru.bootstrap.boot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test data for the stand-in data-handler service: a folder of packages with a version file.
 */
public class StubData {

    public static final String VERSION = "2.1.0";

    /**
     * NRCSRelease and ARSDaily packages under dir, each with Data/Data.zip and
     * DataBases/Databases.zip; ARSDaily also holds the revision.txt of the speed check.
     */
    public static File dataFolder(Path dir) throws IOException {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("version.txt"), VERSION + "\n");
        for (String pkg : new String[]{"NRCSRelease", "ARSDaily"}) {
            zip(dir.resolve(pkg + "/Data/Data.zip"), "cfg/defaults/nrcs.cfg", "CD-WS-UpdateFreq=15\n# " + pkg + "\n");
            zip(dir.resolve(pkg + "/DataBases/Databases.zip"), "db/soil.txt", pkg);
        }
        Files.writeString(dir.resolve("ARSDaily/revision.txt"), "r1\n");
        // An entry that would land outside the target, escaped names, and a zip that stays packed.
        Path crops = dir.resolve("CRLMOD4_crops.zip");
        zip(crops, "crops.txt", "c");
        zip(dir.resolve("ARSDaily/Data/Data.zip"), "cfg/defaults/weps.cfg", "CD-WS-UpdateFreq=15\n",
                "../outside.txt", "x", "db/My%20Soil%28a%29.txt", "soil",
                "CRLMOD4_crops.zip", new String(Files.readAllBytes(crops), StandardCharsets.ISO_8859_1));
        Files.delete(crops);
        return dir.toFile();
    }

    /**
     * Writes a zip of name/content pairs; the content's chars are its bytes (ISO-8859-1).
     */
    public static void zip(Path zip, String... entries) throws IOException {
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
                out.closeEntry();
            }
        }
    }
}
