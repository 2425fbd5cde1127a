package usda.weru.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Property lookup and ${name} substitution for config values, and small platform helpers.
 */
public class Util {

    private static final Pattern PROPERTY_REF = Pattern.compile("\\$\\{([^}]+)\\}");
    private static final Pattern VERSION_START = Pattern.compile("^(\\d+(\\.\\d+)?)");

    /**
     * The WEPS names (user.documents, weps.home, project.directory) first, then system properties.
     *
     * @return the value, or null when unknown.
     */
    public static String getProperty(String name) {
        switch (name) {
            case "user.documents":
                return About.getUserDocuments().getAbsolutePath();
            case "weps.home":
                return About.getWepsHome().getAbsolutePath();
            case "project.directory":
                return ConfigData.getDefault().getDataParsed("CD-projects path");
            default:
                return System.getProperty(name);
        }
    }

    /**
     * Replaces each ${name} by getProperty(name); an unknown name is left as it is.
     */
    public static String parse(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = PROPERTY_REF.matcher(text);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            String value = getProperty(m.group(1));
            m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(result);
        return result.toString();
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * The leading major[.minor] of a version string, e.g. "1.8.0_292" gives 1.8 and "17" gives 17.
     */
    public static float parseVersionStringToFloat(String version) {
        Matcher m = VERSION_START.matcher(version.trim());
        return m.find() ? Float.parseFloat(m.group(1)) : 0;
    }
}
