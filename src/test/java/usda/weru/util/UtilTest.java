/*
 * Checks that Util.parse replaces every ${...} name it knows and leaves unknown ones as written,
 * and that version strings become a float of major and minor.
 */
package usda.weru.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void parseReplacesKnownNamesAndKeepsUnknownOnes() {
        String home = System.getProperty("user.home");
        assertEquals(home + "/a/" + home, Util.parse("${user.home}/a/${user.home}"));
        assertEquals(home + "/Documents/x", Util.parse("${user.documents}/x"));
        // An unknown name stays as written, braces included.
        assertEquals("${no.such.name}/x", Util.parse("${no.such.name}/x"));
        assertEquals("plain", Util.parse("plain"));
    }

    @Test
    void versionStringsGiveTheirLeadingMajorAndMinor() {
        assertEquals(1.8f, Util.parseVersionStringToFloat("1.8"));
        assertEquals(17f, Util.parseVersionStringToFloat("17"));
        // Parts after the second number are dropped, so 1.8.0_292 gives 1.8, and a bare 17 gives
        // 17.
        assertEquals(1.8f, Util.parseVersionStringToFloat("1.8.0_292"));
    }
}
