/*
 * Checks that image lookups return a 50-pixel-wide image both for an existing name and for an
 * unknown one, so a missing image is replaced rather than returned empty. It also checks that
 * certificate streams are read from a certs folder in the working directory.
 */
package usda.weru.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class ResourcesTest {

    @Test
    void imagesLoadAndAMissingOneIsReplaced() throws Exception {
        assertEquals(50, new ImageIcon(Resources.getImage("weruface3.gif")).getIconWidth());
        // An unknown name still yields a 50-pixel-wide image, both as an Image and through
        // getIcon.
        assertEquals(50, new ImageIcon(Resources.getImage("no-such-picture.gif")).getIconWidth());
        assertEquals(50, Resources.getIcon("no-such-picture.gif").getIconWidth());

        // The relative path resolves against the working directory. The finally block deletes the
        // file first, because the folder must be empty before it can be deleted.
        Path cert = Path.of("certs", "resources-test.crt");
        Files.createDirectories(cert.getParent());
        Files.writeString(cert, "certificate");
        try (InputStream in = Resources.getCertStream("resources-test.crt")) {
            assertEquals("certificate", new String(in.readAllBytes()));
        } finally {
            Files.delete(cert);
            Files.delete(cert.getParent());
        }
    }
}
