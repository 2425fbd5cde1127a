/*
 * Reports build, runtime and install details and resolves the folders the program uses. Build
 * values come from a classpath build.properties that is loaded once and cached, and each getter
 * falls back to a default when a value is missing or blank. Folder lookups combine JVM system
 * properties, environment variables and paths stored by static setters, so a setter must run
 * before the first lookup it should affect. The user WEPS root is cached on first use, so later
 * calls to setWsBuildName do not move it. getAbout gathers most of these values into one text
 * report, and the running-file methods manage a marker file in the working directory.
 */
package usda.weru.util;

import de.schlichtherle.truezip.file.TFile;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import usda.weru.bootstrap.boot.Boot;
import usda.weru.resources.Resources;

public class About {
    /**
     * Keys into build.properties. The version keys are public so other code can read the same
     * entries from getBuildProperties.
     */
    public static final String VERSION_MAJOR = "version.major";
    public static final String VERSION_MINOR = "version.minor";
    public static final String VERSION_RELEASE = "version.release";
    private static final String BUILD_NUMBER = "build.number";
    private static final String BUILD_RELEASE = "build.release";
    private static final String BUILD_REVISION = "build.revision";
    private static final String BUILD_DATE = "build.date";
    private static final String BUILD_BUILDER = "build.builder";
    private static final String BUILD_ID = "build.id";
    private static final String RELEASE_ID = "release.id";
    /**
     * The value stored under this key is changed in memory by setWsNRCSModeFlag and
     * setWsARSModeFlag, and getReleaseId reads it.
     */
    private static final String WS_NRCS_FLAG = "release.id.NRCS.flag";
    /**
     * Stays null until the first getBuildProperties call. After that the same instance is shared,
     * and the flag setters change it in place.
     */
    private static Properties c_properties = null;
    //Logger
    private static final Logger LOGGER = LogManager.getLogger(About.class);

    /**
     * The properties are loaded once and cached. If the resource is missing or loading throws an
     * IOException, the empty set stays cached, so every build getter then returns its default.
     */
    public static synchronized Properties getBuildProperties() {
        if (c_properties == null) {
            // The cache is assigned before loading, so a failed load still leaves an empty set
            // cached and the resource is never read again.
            c_properties = new Properties();
            try (InputStream in = About.class.getResourceAsStream("/build.properties")) {
                if (in == null) {
                    // FileNotFoundException is an IOException, so a missing resource goes to the
                    // same catch below and is only logged.
                    throw new FileNotFoundException("/build.properties");
                }
                c_properties.load(in);
            } catch (IOException ioe) {
                LOGGER.warn("Unable to load build.properties.", ioe);
            }
        }
        return c_properties;
    }

    /**
     * Each section is appended in order. If any lookup throws, for example a null configFiles
     * Boolean being unboxed, the exception is logged and the text built up to that point is
     * returned.
     */
    public static String getAbout(Application app, Boolean configFiles) {
        StringBuilder buffer = new StringBuilder();
        try {
            buffer.append("Product Version: " + app.getName() + " " + getVersion() + "\n");
            buffer.append("Product Release: " + getBuildRelease() + "\n");
            buffer.append("Weps data version: " + getWepsDataVersion() + "\n");
            buffer.append("Weps Webstart build name: " + getWsBuildName() + "\n");
            // A missing build.number gives 0 and an unparseable one gives -1, so both print the
            // short "dev" block instead of the build details.
            if(About.getBuildNumber() > 0) {
                buffer.append("Build: " + About.getBuildNumber() + "\n");
                // getBuildDate parses the property again on each call. It returns null when the
                // date is missing, blank or unparseable, and null prints as an empty date.
                Date temp = About.getBuildDate();   //Avoid warning with NULL pointer
                String date = temp == null ? "" : About.getBuildDate().toString();
                buffer.append("Build Date: " + date + "\n");
                buffer.append("Build Revision: " + About.getBuildRevision() + "\n");
                buffer.append("Build Builder: " + About.getBuildBuilder() + "\n");
                buffer.append("Build ID: " + About.getBuildID() + "\n\n");
            } else {
                buffer.append("Build: dev\n");
                buffer.append("Build Date: \n");
                buffer.append("Build Revision: \n\n");
            }
            buffer.append("Java: " + getJava() + "\n");
            buffer.append("Java Home: " + getJavaHome() + "\n");
            buffer.append( "JVM Arguments: " + getJVMArgs() + "\n");
            buffer.append("System: " + getSystem() + "\n");
            buffer.append("Machine: " + getHostName() + " (" + getHostAddress() + ")\n\n");
	    // The download statistics are printed exactly as ConfigData returns them, so a missing
	    // entry appears in whatever form getData gives it.
	    buffer.append("InstallWepsData: latest download speed average: "+ConfigData.getDefault().getData("CD-WS-DownloadSpeedActualAverage")+" (bytes/sec) and elapsed time: "+ConfigData.getDefault().getData("CD-WS-DownloadTimeActual") +" (sec)" +"\n\n");
            buffer.append("User: " + getUserName() + "\n");
            buffer.append("User Home - ${user.home}: " + Util.getProperty("user.home") + "\n");
            buffer.append("User Documents - ${user.documents}: " + Util.getProperty("user.documents") + "\n\n");
            buffer.append("WEPS Home - ${weps.home}: " + Util.getProperty("weps.home") + "\n");
            buffer.append("WEPS Working Directory: " + getUserWorking() + "\n");
            buffer.append("WEPS Database relative_path - ${weps_db.rdir}: " + Util.getProperty("weps_db.rdir") + "\n");
            buffer.append("WEPS Database Directory - ${weps.databases}: " + getWepsDatabases().getAbsolutePath() + "\n\n");
            if(configFiles) {
                // nonNullFilePath turns a null file into an empty string, so an unavailable
                // config, log or log config leaves a blank value rather than ending the report.
                buffer.append("Default (Master) Config: " + About.nonNullFilePath(About.getConfig()) + "\n");
                buffer.append("User (Local) Config: " + About.nonNullFilePath(About.getUserConfig()) + "\n\n");
            }
            buffer.append("Log: " + About.nonNullFilePath(About.getLog()) + "\n");
            buffer.append("Log Config: " + About.nonNullFilePath(About.getLogConfig()) + "\n\n");
            buffer.append("Project Path - ${project.path}: " + Util.getProperty("project.path") + "\n");
            buffer.append("Project Directory: " + Util.getProperty("project.directory") + "\n\n");
            buffer.append("WEPS System Operations Folder (unparsed): " + ConfigData.getDefault().getData("CD-system_oper_folder") + "\n");
            buffer.append("WEPS System Operations Folder (parsed): " + ConfigData.getDefault().getDataParsed("CD-system_oper_folder") + "\n\n");
            buffer.append("WEPS System Crop/Residue Folder (unparsed): " + ConfigData.getDefault().getData("CD-system_cropres_folder") + "\n");
            buffer.append("WEPS System Crop/Residue Folder (parsed): " + ConfigData.getDefault().getDataParsed("CD-system_cropres_folder") + "\n\n");
            buffer.append("Cligen Data: " + Util.getProperty("cligen.data") + "\n");
            buffer.append("Cligen Index: " + Util.getProperty("cligen.index") + "\n");
            buffer.append("Windgen Data: " + Util.getProperty("windgen.data") + "\n");
            buffer.append("Windgen Index: " + Util.getProperty("windgen.index") + "\n");
        } catch (Exception e) {
            LOGGER.warn("Error creating about dialog.", e); 

        }
        return buffer.toString();
    }

    private static String nonNullFilePath(TFile file) {
        return file != null ? file.getAbsolutePath() : "";
    }

    /**
     * Joins the three parsed parts with dots. For example, major "1", minor "5" and no release
     * entry give "1.5.0". An unparseable part shows as -1, as in "1.-1.0".
     */
    public static String getVersion() {

        return getMajorVersion()+"."+getMinorVersion()+"."+ getReleaseVersion();

    }
    
    /**
     * A missing or empty value becomes "0". Any other value is trimmed and parsed, so " 7 " gives
     * 7, while "7a" gives -1 and logs a warning.
     */
    public static int getMajorVersion() {
        int major = 0;
        String text = About.getBuildProperties().getProperty(About.VERSION_MAJOR, "0");
        text = text != null && text.length() > 0 ? text.trim() : "0";
        try {
            major = Integer.valueOf(text);
        } catch (NumberFormatException nfe) {
            major = -1;
            LOGGER.warn("Unable to parse build.version: " + text);
        }
        return major;
    }
    
    /**
     * Same parsing as getMajorVersion applied to version.minor: 0 when absent, -1 when the text is
     * not an integer.
     */
    public static int getMinorVersion() {
        int minor = 0;
        String text = About.getBuildProperties().getProperty(About.VERSION_MINOR, "0");
        text = text != null && text.length() > 0 ? text.trim() : "0";
        try {
            minor = Integer.valueOf(text);
        } catch (NumberFormatException nfe) {
            minor = -1;
            LOGGER.warn("Unable to parse build.version: " + text);
        }
        return minor;
    }
    
    /**
     * Same parsing applied to version.release. getVersion uses its result as the third part.
     */
    public static int getReleaseVersion() {
        int release = 0;
        String text = About.getBuildProperties().getProperty(About.VERSION_RELEASE, "0");
        text = text != null && text.length() > 0 ? text.trim() : "0";
        try {
            release = Integer.valueOf(text);
        } catch (NumberFormatException nfe) {
            release = -1;
            LOGGER.warn("Unable to parse build.version: " + text);
        }
        return release;
    }

    /**
     * Missing gives 0 and non-numeric gives -1. getAbout treats only values above 0 as a numbered
     * build.
     */
    public static int getBuildNumber() {
        int number = 0;
        String text = About.getBuildProperties().getProperty(About.BUILD_NUMBER, "0");
        text = text != null && text.length() > 0 ? text.trim() : "0";
        try {
            number = Integer.valueOf(text);
        } catch (NumberFormatException nfe) {
            number = -1;
            LOGGER.warn("Unable to parse build.number: " + text);
        }
        return number;
    }

    /**
     * A missing or whitespace-only entry becomes "development", and any other value is returned
     * trimmed.
     */
    public static String getBuildRelease() {
        String text = About.getBuildProperties().getProperty(About.BUILD_RELEASE, "development");
        text = text == null || text.trim().length() == 0 ? "development" : text;
        return text.trim();
    }

    /**
     * Both a missing value and an unparseable one give -1, so callers cannot tell these two cases
     * apart.
     */
    public static int getBuildRevision() {
        int number = -1;
        String text = About.getBuildProperties().getProperty(About.BUILD_REVISION, "-1");
        text = text != null && text.length() > 0 ? text.trim() : "-1";
        try {
            number = Integer.valueOf(text);
        } catch (NumberFormatException nfe) {
            number = -1;
            LOGGER.warn("Unable to parse build.revision: " + text);
        }
        return number;
    }

    public static String getBuildBuilder() {
        // Missing or blank becomes "ARS", and any other value is returned trimmed.
        String text = About.getBuildProperties().getProperty(About.BUILD_BUILDER, "ARS");
        text = text == null || text.trim().length() == 0 ? "ARS" : text;
        return text.trim();
    }

    public static String getBuildID() {
        // The default here is empty, which the next line turns into "unk", the same result as a
        // blank entry.
        String text = About.getBuildProperties().getProperty(About.BUILD_ID, "");
        text = text == null || text.trim().length() == 0 ? "unk" : text;
        return text.trim();
    }

    /**
     * The date is expected in the pattern year-month-day_hour-minute-second with dashes inside
     * each half. Null is returned when the value is absent, blank or does not match.
     */
    public static Date getBuildDate() {
        String text = About.getBuildProperties().getProperty(About.BUILD_DATE, null);
        if(text != null && text.trim().length() != 0) {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            try {
                return format.parse(text.trim());
            } catch (ParseException pe) {
                LOGGER.warn("Unable to parse build.date: " + text);
            }
        }
        return null;
    }
    
    /**
     * Shown in the report and used as the folder name under .weps in getUserWepsRoot. It only
     * affects the root if it is set before that root is first cached.
     */
    protected static String wsBuildname = "ARS_daily";
    public static String getWsBuildName() {
        return wsBuildname;
    }
    public static void setWsBuildName(String name) {
        wsBuildname = name;
    }

    /**
     * Any JVM property that is not defined appears as the text "null" in the result, because null
     * string values are concatenated as "null".
     */
    public static String getJava() {
        return System.getProperty("java.version") +
                " (" + System.getProperty("sun.arch.data.model")+" bit) from "+
                System.getProperty("java.vendor");
    }

    public static String getJavaHome() {
        return System.getProperty("java.home");
    }

    /**
     * It tells all the parameters passed to the JVM during JVM startup.<br/>
     *
     * @return A string representing the parameters passed to the JVM
     */

    public static String getJVMArgs(){

        // getInputArguments returns the options given to the JVM itself, not the program's main
        // arguments. Each one is followed by a space, so a non-empty result ends with a space, and
        // each option is also logged at debug level.
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> arguments = runtimeMxBean.getInputArguments();
        StringBuilder sb = new StringBuilder();

        for(String arg : arguments){
            sb.append(arg + " ");
            LOGGER.debug("-Xbootclasspath: "+arg);
        }
        
        return sb.toString();    
    }

    /**
     * return the java specification version.
     * @return the java specification version as float
     */
    public static  float getJavaSpecificationVersion(){
        // The value is read from the running JVM, and its conversion to a float is left to
        // Util.parseVersionStringToFloat.
        String specVersion = System.getProperty("java.specification.version");
        return Util.parseVersionStringToFloat(specVersion);
    }

    /**
     * Combines OS name, version and architecture with the default file encoding and locale into
     * one line for the report.
     */
    public static String getSystem() {
        return System.getProperty("os.name")+" "+ System.getProperty("os.version")+ " running on "+ System.getProperty("os.arch")+"; " +
                System.getProperty("file.encoding") + "; " +Locale.getDefault().toString();
    }

    public static String getOSVersion() {
       return System.getProperty("os.version");
    }
    
    public static String getOS() {
        return System.getProperty("os.name");
    }
    
    public static String getPlatform() {
       return System.getProperty("os.arch");
    }

    /**
     * A NullPointerException raised while getting the ConfigData main file is turned into null,
     * which getAbout prints as an empty path.
     */
    public static TFile getConfig() {
        try {
            return ConfigData.getDefault().getMainFile();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public static String getUserName() {
        return System.getProperty("user.name");
    }

    public static String getHostName() {
        try {

            // If the local host cannot be resolved, an empty string is returned instead of
            // throwing.
            return InetAddress.getLocalHost().getHostName();
        }
        catch(UnknownHostException e) {
        return "";
        }

    }

    /**
     * Uses "dev" when release.id is missing or blank, and adds "NRCS" when the flag is exactly
     * "true", compared case-sensitively. For example, "weps" with the flag set gives "wepsNRCS".
     * The result also names the folder returned by getUserWeps.
     */
    public static String getReleaseId() {
        String text = About.getBuildProperties().getProperty(About.RELEASE_ID, "dev");
        text = text == null || text.trim().length() == 0 ? "dev" : text;
        if(About.getBuildProperties().getProperty(About.WS_NRCS_FLAG,"false").contentEquals("true"))text=text+"NRCS";
        return text.trim();
    }

    public static String getHostAddress() {
        try {

            return InetAddress.getLocalHost().getHostAddress();
        }
        catch(UnknownHostException e) {
            return "0.0.0.0";
        }
    }
    
    public static TFile getUserConfig() {
        try {
            // Same NullPointerException-to-null handling as getConfig, applied to the user config
            // file.
            return ConfigData.getDefault().getUserFile();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Stays null until setLogConfig is called, and getAbout then prints an empty Log Config line.
     */
    private static TFile c_logConfig;

    public static TFile getLogConfig() {
        return c_logConfig;
    }

    public static void setLogConfig(TFile file) {
        c_logConfig = file;
    }

    /**
     * Always returns null, so the report's Log line is always empty.
     */
    public static TFile getLog() { return null;}

    private static String user_Home_path;

    public static void setUserHome(String path) { user_Home_path = path;}

    /**
     * The stored path is used only if the file exists. A path that does not exist falls back to
     * user.home without any message. Only an exception while checking prints to stderr, and that
     * case also falls back.
     */
    public static TFile getUserHome() {
        if (user_Home_path!=null) {
            try {
                TFile userHome_file = new TFile(user_Home_path);
                if (userHome_file.exists()) { return userHome_file;}
            } catch (Exception e) {System.err.println("USER HOME LOCATION SET WITH COMMAND LINE PARAMETERS: "+user_Home_path+" FAILED TO OPEN.");}
        }
        return new TFile(System.getProperty("user.home"));}

    /**
     * On Windows uses the first writable of APPDATA, LOCALAPPDATA, the user's home and TEMP;
     * elsewhere the user's home.
     */
    public static TFile getWepsHome() {
        String os = System.getProperty("os.name");
        // Only the first word of os.name is checked, so "Windows 10" matches "Windows".
        String[] osName = os.split(" ");
        if(osName[0].equalsIgnoreCase("Windows")){
            TFile direct = new TFile(System.getenv("APPDATA"));
            //set a different folder if APPDATA is not usable
            if(direct.canWrite() == false) {
                direct = new TFile(System.getenv("LOCALAPPDATA"));
                if(direct.canWrite() == false) {
                direct = new TFile(System.getProperty("user.home"));
                if(direct.canWrite() == false) {
                // TEMP is the last choice and is returned without checking whether it is writable.
                direct = new TFile(System.getenv("TEMP"));
                }
                }
            }
            return direct;
            
        } else {
            return new TFile(System.getProperty("user.home"));
        }
    }

    public static TFile getUserDocuments() {
        // Builds a path to Documents under user.home without checking that the folder exists.
        return new TFile(System.getProperty("user.home") + "/Documents");
    }

    private static TFile c_userWepsRoot = null;

    public static TFile getUserWepsRoot() {
        // Built lazily from getWepsHome and the build name, for example APPDATA/.weps/ARS_daily on
        // Windows. Passing null to setUserWepsRoot makes the next call rebuild the root.
        if (c_userWepsRoot == null) {
            c_userWepsRoot = new TFile(About.getWepsHome(),".weps/"+getWsBuildName() +"/");
            }
        return c_userWepsRoot;
    }

    public static void setUserWepsRoot(TFile file) {c_userWepsRoot = file;}

    public static TFile getUserWeps() {
        // Nests a folder named after the release id and version under the root, for example
        // "dev_1.5.0".
        return new TFile(About.getUserWepsRoot(), getReleaseId() + "_" + getVersion());
    }

    public static TFile getUserWorking() {
        return new TFile(System.getProperty("user.dir"));
    }

    public static Image getWeruIconImage() {
        return Resources.getImage("weruface3.gif");
    }

    private static String Weps_Databases_path;
    
    public static void setDatabases(String path) { Weps_Databases_path = path;}

    private static boolean printDataBaseError = true;

    public static TFile getWepsDatabases() {
                /* Checks for a Databases path set through setDatabases (command line parameter "-db").
                 * Then it checks the environment variable ("WEPS_DATABASES") for a database path.
                 * Otherwise it falls back to the MSI install locations on Windows or the working directory.
                 */

                if (Weps_Databases_path!=null) {
                    // The -db path is used only if it exists. A path that does not exist prints
                    // one stderr message per JVM, then the search continues with the environment
                    // variable.
                    try {
                        TFile db_file = new TFile(Weps_Databases_path);
                        if (db_file.exists()) { return db_file;}
                        if (printDataBaseError) {
                            System.err.println("\nDATABASES LOCATION SET WITH COMMAND LINE PARAMETER (-db): "+Weps_Databases_path+" FAILED TO OPEN.\n");
                            printDataBaseError=false;
                        }
                    } catch (Exception e) {System.err.println("DATABASES LOCATION SET WITH COMMAND LINE PARAMETERS: "+Weps_Databases_path+" FAILED TO OPEN.");}
                }
                String env;
                env = System.getenv("WEPS_DATABASES");
                TFile envDatabases;
                // A non-blank WEPS_DATABASES value is returned without checking that the folder
                // exists.
                if(env != null && env.trim().length() > 0){
                    envDatabases = new TFile(env);
                    // This flag is shared with the "no env variable" message below, so at most one
                    // of the two info lines is logged per JVM.
                    if (About_weps_db_msg_print){
                    About_weps_db_msg_print = false;
                    LOGGER.info("Using WEPS_DATABASES environment variable for database location (Linux): " + envDatabases);
                    }
                    return envDatabases;
                }
                if (About_weps_db_msg_print){
                About_weps_db_msg_print = false;
                LOGGER.info("No WEPS_DATABASES env variable set (Linux)");
                }
    // If no environment variable for databases is set, look for the MSI install locations on Windows
                if (Util.isWindows()) {
                    TFile result = null;
                        String programdataPath = System.getenv("programdata");
                        if (programdataPath != null &&
                             programdataPath.trim().length() > 0){
                                result = new TFile(programdataPath, "USDA\\WEPS\\Databases");   //Windows 7/10
                                if (result.isDirectory()){
                                    if (About.About_weps_db_type_msg_print){
                                        About.About_weps_db_type_msg_print = false;
                                     LOGGER.info("Using MSI databases (Windows Vista/7/10 etc.): " + result);
                                    }
                                     return result;
                                }
                             }
                        String allusersprofilePath = System.getenv("allusersprofile");
                        if (allusersprofilePath != null &&
                        allusersprofilePath.trim().length() > 0){
                            result = new TFile(allusersprofilePath, "Application Data\\USDA\\WEPS\\Databases");   // Windows XP and earlier
                            if (result.isDirectory()){
                                if (About.About_weps_db_type_msg_print){
                                    About.About_weps_db_type_msg_print = false;
                                    LOGGER.info("Using MSI databases (Windows XP and earlier): " + result);
                                }
                                return result;
                            }
                        }

                        // When neither install folder exists, the working directory is used. Both
                        // fallbacks log on every call, because they are not gated by a flag.
                        TFile workingDatabases = new TFile(".").getCanOrAbsFile();
                        LOGGER.info("Which databases(1): " + workingDatabases);
                        return workingDatabases;
                }

                TFile workingDatabases = new TFile("").getCanOrAbsFile();
                LOGGER.info("Which databases(2): " + workingDatabases);
                return workingDatabases;

    }

    public static TFile getMSIDatabases() {
        // Prints the entities file path to stdout on every call.
        String databasePath = Boot.getEntitiesFile();
        System.out.println("database path: " + databasePath);
        return new TFile(databasePath);
    }
    
    public static TFile getEntitiesFilePath() {
        // Reads the same Boot entities file as getMSIDatabases and also prints it on every call.
        String databasePath = Boot.getEntitiesFile();
        System.out.println("database path (cfg entities filepath): " + databasePath);
        return new TFile(databasePath);
    }

    public static void setWsNRCSModeFlag(){
        // Changes only the cached properties in memory, which affects later getReleaseId and
        // getUserWeps results. Nothing is written back to the file.
        About.getBuildProperties().setProperty("release.id.NRCS.flag", "true");
    }

    public static void setWsARSModeFlag(){
        About.getBuildProperties().setProperty("release.id.NRCS.flag", "false");
    }
    
    
    public static String getWepsDataVersion() {
        String dataVersion = "";
        // The relative path is resolved against the JVM working directory. Errors are returned as
        // text rather than thrown, and an empty file gives null because readLine returns null.
        TFile verFile = new TFile("../dataHandler/dataHandler.csip-weps-data-version.txt");
        if (verFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(verFile))) {
                dataVersion = reader.readLine();
            } catch (FileNotFoundException ex){
                dataVersion = "Error: File not found: " + verFile.getAbsolutePath();
            } catch (IOException ex) {
                dataVersion = "Error: File read error: " + verFile.getAbsolutePath();
            }
        } else {
            dataVersion = "Error: File not found: " + verFile.getAbsolutePath();
        }
        LOGGER.info("Which databases?: " + dataVersion);
        return dataVersion;
    }

    /**
     * One-time flags for the info messages in getWepsDatabases. Both start true and are cleared
     * after their first message.
     */
    static boolean About_weps_db_msg_print = true;
    static boolean About_weps_db_type_msg_print = true;
    
    /**
     * The cache folders are all placed under the user WEPS root, so they move with
     * setUserWepsRoot.
     */
    public static TFile getWepsCacheDir() {return new TFile(getUserWepsRoot(), "filesCache");}
    public static TFile getWepsCacheDirTiles() {return new TFile(getUserWepsRoot(), "filesCache/tileCache");}
    public static TFile getOpDirUncat() {return new TFile(getWepsCacheDir(), "CrLmod Operations uncat");}

    //Write and remove wepsRunning file functions
    public static void writeWepsRunningFile() {
        // Overwrites wepsRunning.txt in the working directory with a one-line timestamp. An
        // IOException is ignored, leaving no marker and giving no message.
        File runningFile = getWepsRunningFile();
         try {
             SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
            String line = dateFormat.format(new Date());
            FileWriter writer = new FileWriter(runningFile);
            writer.write(line + System.lineSeparator());
            writer.close(); 
        } catch (IOException e) {
            
        }
    }
    public static void clearWepsRunningFile() {
        File runningFile = getWepsRunningFile();
        try {            
            // A file that is already absent is not treated as an error, and any IOException is
            // ignored.
            Files.deleteIfExists(runningFile.toPath());
            
        } catch (IOException e) {
            
        }
    }
    public static boolean checkWepsRunningFileExists() {
        // Builds the same path as getWepsRunningFile. It is true while a marker written by
        // writeWepsRunningFile has not been cleared.
        return new File(getUserWorking(), "wepsRunning.txt").exists();
    }
    public static File getWepsRunningFile() {
      return new File(getUserWorking(), "wepsRunning.txt");
    } 
    //End write and remove wepsRunning file functions

}
