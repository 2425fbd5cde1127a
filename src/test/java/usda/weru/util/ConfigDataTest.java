/*
 * Loads a main config and a user config path that does not exist yet, then changes a value, saves
 * and reloads. It checks that the user value overrides the default while the main file keeps its
 * text. It also checks that a key with an escaped space parses ${user.home}.
 */
package usda.weru.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.schlichtherle.truezip.file.TFile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigDataTest {

    @TempDir
    Path tmp;

    @Test
    void userValuesOverrideDefaultsAndSurviveSaveAndReload() throws Exception {
        Path main = tmp.resolve("main/weps.cfg");
        Files.createDirectories(main.getParent());
        // The backslash escapes the space in the key, so the key is read back as "CD-projects
        // path".
        Files.writeString(main, "CD-WS-UpdateFreq=15\nCD-projects\\ path=${user.home}/WEPS Files\n");
        TFile user = new TFile(tmp.resolve("user/dev_2.0.0/weps.cfg").toFile());
        ConfigData cd = ConfigData.getDefault();
        cd.load(new TFile(main.toFile()), user);
        assertEquals("15", cd.getData("CD-WS-UpdateFreq"));
        // A key present in neither file gives null.
        assertNull(cd.getData("CD-WS-UpdateLast"));

        cd.setData("CD-WS-UpdateFreq", "3");
        cd.save();
        // After the reload, the saved value 3 must come back from the user file, while main still
        // holds 15.
        cd.load(new TFile(main.toFile()), user);

        assertEquals("3", cd.getData("CD-WS-UpdateFreq"));
        assertEquals("CD-WS-UpdateFreq=15\nCD-projects\\ path=${user.home}/WEPS Files\n", Files.readString(main));
        assertEquals(System.getProperty("user.home") + "/WEPS Files", cd.getDataParsed("CD-projects path"));
        // Util's project.directory property follows the parsed config value.
        assertEquals(cd.getDataParsed("CD-projects path"), Util.getProperty("project.directory"));
    }
}
