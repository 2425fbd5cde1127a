package usda.weru.resources;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Resources {
    //Logger
    private static final Logger LOGGER = LogManager.getLogger(Resources.class);

    /**
     * Loads an image.
     *
     * @param filename image filename.
     * @return the image or null.
     */
    public static final Image getImage(String filename) {
        try {
            //check to see if the resource exists else replace it with the default value
            URL url = Resources.class.getResource(filename);
            // Names without a leading slash resolve inside this class's package. A missing
            // resource is logged and replaced by weruface.gif, looked up the same way.
            if (url == null) {
                LOGGER.error("URL for image " + filename + " returned null.  Replacing with weruface.gif.");
                return Resources.getImage("weruface.gif");
            }
            return Toolkit.getDefaultToolkit().createImage(Resources.class.getResource(filename));
        } catch (Exception e) {
            // Any failure while creating the image is logged, and null is returned in place of an
            // image.
            LOGGER.warn("Unable to load image. " + filename, e);
            return null;
        }
    }

    /**
     * Loads an image and creates an icon from it.
     *
     * @param filename image filename.
     * @return the image or null.
     */
    public static final Icon getIcon(String filename) {
        Image res = getImage(filename);
        // A null image gives a null icon rather than an empty one, so callers must handle null.
        if (res == null) return null;
        return new ImageIcon(res);
    }

    /**
     * Loads an inputstream to a certificate file in the certs directory.
     *
     * @param filename certificate filename.
     * @return the inputstream.
     * @throws FileNotFoundException if the file cannot be opened.
     */
    public static final InputStream getCertStream(String filename) throws FileNotFoundException {
        // The path is relative to the process working directory, not the classpath, so the certs
        // folder must sit under the directory the program was started from.
        String path = "certs/" + filename;
        File input = new File(path);
        return new BufferedInputStream(new FileInputStream(input));
    }
}
