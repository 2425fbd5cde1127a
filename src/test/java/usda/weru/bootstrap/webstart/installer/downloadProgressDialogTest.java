/*
 * Loads a config holding caution and warning speed thresholds, then drives a download progress
 * dialog through several speeds. It checks the speed bar's scale label and colour, the visibility
 * of the warning text, the average kept across a timer start and stop, and how eraseLastLine trims
 * the text area, including on empty text.
 */
package usda.weru.bootstrap.webstart.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.schlichtherle.truezip.file.TFile;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usda.weru.util.ConfigData;

class downloadProgressDialogTest {

    @TempDir
    Path tmp;

    @Test
    void speedBarScalesAndWarnsBelowTheConfiguredThresholds() throws Exception {
        Path main = tmp.resolve("weps.cfg");
        // Caution is 2000000 and warning is 300000, in the same units that setSpeed takes. Below
        // caution the bar turns yellow and the warning shows; below warning it turns red.
        Files.writeString(main, "CD-WS-DownloadSpeedThreshCaution=2000000\nCD-WS-DownloadSpeedThreshWarning=300000\n");
        ConfigData.getDefault().load(new TFile(main.toFile()), new TFile(tmp.resolve("user.cfg").toFile()));
        downloadProgressDialog dlg = new downloadProgressDialog();
        try {
            assertEquals(0f, dlg.getSpeedAvg());
            // 4e6 is above both thresholds, so the bar is green, the warning is hidden and the
            // scale label reads 5.0.
            dlg.setSpeed(4e6f);
            assertEquals(4e6f, dlg.getSpeedAvg());
            assertEquals("5.0", dlg.jl_SpeedMax.getText());
            assertEquals(Color.green, dlg.jpb_Speed.getForeground());
            assertFalse(dlg.jta_speedWarning.isVisible());

            dlg.setSpeed(1e6f);
            assertEquals(Color.yellow, dlg.jpb_Speed.getForeground());
            assertTrue(dlg.jta_speedWarning.isVisible());

            // 1e5 falls under the warning threshold, so the bar turns red and the scale label
            // drops to 1.0.
            dlg.setSpeed(1e5f);
            assertEquals("1.0", dlg.jl_SpeedMax.getText());
            assertEquals(Color.red, dlg.jpb_Speed.getForeground());

            dlg.startSpeedTimer();
            dlg.stopSpeedTimer(50000);
            // The average is the mean of the three speeds set so far: (4e6 + 1e6 + 1e5) / 3 =
            // 1.7e6, within 1.
            assertEquals((4e6f + 1e6f + 1e5f) / 3, dlg.getSpeedAvg(), 1f);

            // Just below the caution threshold: yellow, though the new scale is above it.
            dlg.setSpeed(1.8e6f);
            assertEquals(Color.yellow, dlg.jpb_Speed.getForeground());
            assertTrue(dlg.jta_speedWarning.isVisible());

            dlg.appendText("first\n");
            dlg.appendText("second\n");
            // The first erase removes "second\n". The next erases empty the area and then act on
            // empty text without failing.
            dlg.eraseLastLine();
            assertEquals("first\n", dlg.getTextArea().getText());
            dlg.eraseLastLine();
            dlg.eraseLastLine();
            assertEquals("", dlg.getTextArea().getText());
        } finally {
            dlg.dispose();
        }
    }
}
