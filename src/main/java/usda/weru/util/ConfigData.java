package usda.weru.util;

import de.schlichtherle.truezip.file.TFile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration settings: the main (default) config file gives the defaults, the user config file
 * the user's own values. Both are java.util.Properties text files.
 */
public class ConfigData {
    //Logger
    private static final Logger LOGGER = LogManager.getLogger(ConfigData.class);

    private static final ConfigData c_default = new ConfigData();

    private final Properties mainData = new Properties();
    private final Properties userData = new Properties();
    private TFile mainFile;
    private TFile userFile;

    /**
     * The shared instance; it answers (with no values) before any load.
     */
    public static ConfigData getDefault() {
        return c_default;
    }

    /**
     * Replaces all values with those of the main and user files. A missing file gives no values.
     */
    public synchronized void load(TFile main, TFile user) {
        mainFile = main;
        userFile = user;
        mainData.clear();
        userData.clear();
        read(mainFile, mainData);
        read(userFile, userData);
    }

    private static void read(TFile file, Properties props) {
        if (file == null || !file.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException ioe) {
            LOGGER.warn("Unable to read config file: " + file.getAbsolutePath(), ioe);
        }
    }

    /**
     * @return the user's value, else the main file's default, else null.
     */
    public synchronized String getData(String key) {
        String value = userData.getProperty(key);
        return value != null ? value : mainData.getProperty(key);
    }

    /**
     * @return the value with each ${name} replaced, see Util.parse.
     */
    public String getDataParsed(String key) {
        return Util.parse(getData(key));
    }

    /**
     * Sets the user's value; save() writes it.
     */
    public synchronized void setData(String key, String value) {
        userData.setProperty(key, value);
    }

    /**
     * Writes the user values to the user file, making its folder first.
     */
    public synchronized void save() {
        if (userFile == null) {
            LOGGER.warn("No user config file loaded, settings not saved.");
            return;
        }
        userFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(userFile)) {
            userData.store(out, "WEPS user configuration");
        } catch (IOException ioe) {
            LOGGER.warn("Unable to save config file: " + userFile.getAbsolutePath(), ioe);
        }
    }

    public TFile getMainFile() {
        return mainFile;
    }

    public TFile getUserFile() {
        return userFile;
    }
}
