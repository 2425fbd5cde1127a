/*
 * Captures System.out and loads Boot, whose setup installs the WEPS log4j configuration factory.
 * It then logs through one logger while the log file is renamed and logging is turned off and on.
 * The files show that debug messages reach the file, each message lands only in the file current
 * when it was logged, and nothing is written while logging is off. The console receives warnings
 * but not debug or info messages.
 */
package usda.weru.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usda.weru.bootstrap.boot.Boot;

class Log4jWepsConfigurationFactoryTest {

    @TempDir
    Path tmp;

    @Test
    void fileTakesDebugConsoleOnlyWarningsAndTheFileCanMove() throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is replaced before Boot is loaded, so console output from the logging set up
        // below lands in the buffer. The original is restored in finally.
        System.setOut(new PrintStream(console, true));
        try {
            // Boot's static block hands log4j's start to this factory.
            Class.forName(Boot.class.getName());
            Log4jWepsConfigurationFactory factory = Log4jWepsConfigurationFactory.getCurrentFactory();
            assertNotNull(factory);
            Logger log = LogManager.getLogger("weps.test");
            // debug-one and warn-one go to first.log. After the switch, debug-two goes only to
            // second.log.
            factory.updateLogFileName(tmp.resolve("first.log").toString());
            log.debug("debug-one");
            log.warn("warn-one");
            factory.updateLogFileName(tmp.resolve("second.log").toString());
            log.debug("debug-two");
            // error-off is logged while logging is off and appears in neither file. info-on,
            // logged after logging is back on, goes to second.log.
            factory.setLoggingOff();
            log.error("error-off");
            factory.setLoggingOn();
            log.info("info-on");
        } finally {
            System.setOut(out);
        }
        String first = Files.readString(tmp.resolve("first.log"));
        String second = Files.readString(tmp.resolve("second.log"));
        assertTrue(first.contains("debug-one") && first.contains("warn-one") && !first.contains("debug-two"), first);
        assertTrue(second.contains("debug-two") && second.contains("info-on") && !second.contains("error-off"), second);
        assertTrue(console.toString().contains("warn-one"), console.toString());
        // The console has warn-one but neither the debug message nor the info message.
        assertFalse(console.toString().contains("debug-one") || console.toString().contains("info-on"), console.toString());
    }
}
