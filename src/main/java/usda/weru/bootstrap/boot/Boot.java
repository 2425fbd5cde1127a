/*
 * Runs a desktop bootloader that takes a single-instance file lock, asks the user to install or
 * update, launch as-is, or uninstall, and then starts the chosen build's GUI as a separate java
 * process. A build setter rewrites the static path and URL fields, and updatePaths swaps the
 * default folder token for the chosen name. processBuildVersion then reads the build version, a
 * JarInstaller fetches the launch descriptors, and readJNLPS adds config arguments to the run
 * command. installOrUpdateWeps and bootWeps finish the job. Most state lives in static fields
 * shared by static and instance methods, so the setter must run before updatePaths, and
 * setBaseCommand must run before readJNLPS.
 */
package usda.weru.bootstrap.boot;

import csip.Client;

import de.schlichtherle.truezip.file.TFile;

import java.awt.Dialog;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Scanner;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import usda.weru.bootstrap.webstart.installer.ServerTimeoutDialog;
import usda.weru.bootstrap.webstart.installer.downloadProgressDialog;
import usda.weru.util.About;
import usda.weru.util.ConfigData;
import usda.weru.util.Log4jWepsConfigurationFactory;

import weps.ws.JettyWebstart.CsipInstance.CsipDataInstance;

/**
 * WEPS Boot, installer, and first run program.
 */
public class Boot {

   /**
    * Printed at startup by main and shown in the message dialog by initMsgDialog.
    */
   protected static final String BOOT_VERSION = "2.0.0";
   private static final int BOOT_DLG_X = 40;
   /**
    * Read by checkLog: a log longer than this is cut so that only about its last two million bytes
    * remain.
    */
   private static final int MAX_LOG_LENGTH = 3000000; // First aproximation of 3MB maximum size
   private static final int CACHE_DLG_X = 80;
   private static final int DEL_DLG_X = 120;

   /**
    * Set by the constructor once the lock is held; getInstance returns null until a Boot has been
    * constructed.
    */
   private static Boot bootInstance;
   /**
    * Default codebase that setCodebase replaces with the value read from the launch descriptor.
    * JarInstaller, getVerDirStr and setDataServerEndpoint all read it.
    */
   protected static String codebaseStr = "https://server.example/wepstart/NRCS_daily/WebStartGui/";
   protected String logFileName;  // Boot log file name - set in main() based on the path from About.getWepsHome()
   /**
    * Built in the constructor from the current directory, so it depends on where the process was
    * started.
    */
   protected String jarList;
   protected String msiJarList;
   /**
    * Shared progress and message window. updateBootDialog tolerates null here, but
    * replaceLastLine, initMsgDialog and delTree all dereference it directly.
    */
   protected static downloadProgressDialog dlg;
   protected String versionName;
   /**
    * False unless setClearFilesCacheOnUpdate is called; updateWeps clears the cached database
    * folders only when this is true and the installed data version is too old.
    */
   protected boolean clearFilesCacheOnUpdate;
   /**
    * Minimum data version compared by checkInstalledWepsDataVerCurrent. The constructor sets it,
    * and readJNLPS overwrites it with the line that follows the minimum-data-version argument in
    * the boot descriptor.
    */
   protected String minDataVer;
   /**
    * The constructor resets this to false; setNrcsMode and setArsMode set it. It chooses the
    * download interface mode, the installer mode and the temp marker name in clearTempFiles.
    */
   private static boolean isNRCSMode = true;
   private static boolean isInstall = false;
   /**
    * Set to true only by getBuildNames when the choices file is missing. main then skips the
    * action menu and installs the first listed build directly.
    */
   private static boolean skipBuildSelect = false;
   /**
    * True after the launch-as-is choice or bypassUpdate. It suppresses the version download,
    * folder creation and data updates, and it makes a missing install fatal.
    */
   private static boolean bypassingUpdate = false;
   private static boolean wepsLaunched = false;
   static boolean wepsInstalled = false;
   /**
    * Gates logMsg; main sets it only when the log4j factory accepted the new log file name, and
    * setupLogName sets it unconditionally.
    */
   private boolean loggingReady;
   /**
    * Written into the config as both the installer and data-handler endpoint by initConfigData;
    * setDataServerEndpoint can derive it from the codebase.
    */
   private String dataServerEndpoint = "https://server.example";
   /**
    * Endpoint handed to the CSIP download interface in doNewDownload.
    */
   private String serverUrl = "https://server.example/csip-weps-dataHandler/d/dataHandler/1.1";

   // Folder layout of the chosen build ('build' refers to WEPS build type, e.g. NRCS_release)
   private static String wepsDirFull = "/AppData/Roaming/.weps/";
   /**
    * These paths start out relative to the user home with the default build folder token. The
    * constructor prefixes user.home, and updatePaths replaces the token with the chosen folder
    * name.
    */
   private static String libDirFull = wepsDirFull + "NRCS_daily/Data/bin/Java/lib";
   private static String workingDirFull = wepsDirFull + "NRCS_daily/Data/";
   private static String databaseDirFull = wepsDirFull + "NRCS_daily/DataBases";
   private static String buildDirFull = wepsDirFull + "NRCS_daily/";
   private static String devWSFolder;
   /**
    * When this file exists it supplies the build list to getBuildNames. uninstallBuildFolder also
    * treats its presence as a sign of an installed instance.
    */
   private static String msiBuildChoiceOptions = wepsDirFull + "/WEPS_Bootloader/WEPS_Bootloader_choices.cfg";

   //MSI specific
   private static String entitiesFile = wepsDirFull + "NRCS_daily/Data/cfg/entities/nrcs_WEPS_entities.ent";  // Entities file, adjusted per build
   private static String mainConfigFile = wepsDirFull + "NRCS_daily/Data/cfg/defaults/nrcs.cfg"; // Default config file, adjusted per build
   /**
    * Only a bare name until updatePaths prefixes it with the build folder, which happens for
    * folder names containing the daily token.
    */
   private static String dailyDateFile = "lastUpdate.wepsinfo";
   /**
    * lockInstance uses this path exactly as written; unlike the other paths, the constructor never
    * gives it a user.home prefix.
    */
   private static String lockFile = wepsDirFull + "WEPS_Bootloader/log/lock.log";
   /**
    * The constructor prefixes this with buildDirFull. processBuildVersion reads its first line as
    * the build version, after downloadVersionFile has refreshed it.
    */
   private static String localVersionFile = "buildCodeVerARS.txt";
   /**
    * Remote version file; each build setter replaces it except the two daily NRCS setters, which
    * keep this default.
    */
   private static String buildVersionFile = "https://server.example/wepstart/NRCS_daily/buildCodeVerARS_daily.txt";
   /**
    * Folder token substituted into every path by updatePaths and passed to the GUI after the
    * build-name flag by setMainConfigFile.
    */
   private static String workingDirName = "NRCS_daily";

   // Local user folders (projects and local databases)
   private static String localWepsDir = "/Documents/WEPS Files/";
   /**
    * Prefix of the versioned user config folder built in loadConfigData; the ARS-style setters
    * switch it to the shorter prefix.
    */
   private static String devWString = "devWSNRCS_";
   /**
    * Empty until processBuildVersion reads it. loadConfigData joins it to devWString, so loading
    * config before the version is read yields a folder name with no version part.
    */
   private static String versionLine = "";
   // log4j
   static {
      // Static initializers run in textual order, so these properties are set before the logger
      // field below asks LogManager for a logger and log4j picks its configuration.
      System.setProperty("log4j.configurationFactory", Log4jWepsConfigurationFactory.class.getName());
      System.setProperty("log4j.configurationFile", "usda/weru/util/log4jWeps.xml");
      // Route java.util.logging through log4j
      System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
   }  // Initialize the log4j logging service
   private static final Logger logger = LogManager.getLogger(Boot.class);  // Acquire the Log4j Logger instance
   /**
    * setBaseCommand fills this with the java launcher, the GUI jar and a trailing config flag;
    * setMainConfigFile then appends the config path and build flags. spawnWeps exits if it is
    * empty.
    */
   private static ArrayList<String> runCmd;    // The run command for launching the right build
   /**
    * Single-entry fallback returned by getBuildNames whenever the choices file is missing, empty,
    * fully commented out or unreadable.
    */
   private static final String[] defaultBuildList = {"NRCS Release"};
   /**
    * Filled by getBuildNames in the constructor. It is never empty because every path through
    * getBuildNames returns at least one name, so index 0 is always valid.
    */
   private static String[] installChoices;
   /**
    * Resolved against the directory the process started in; only the default branch of runInstall
    * uses it.
    */
   private static File executable;
   private Client client; // CSIP client
   /**
    * Mirrors the last wepsIsInstalled result; setUnpacked lets other code override it.
    */
   private static boolean unpacked = false;
   /**
    * Set by setInternationalMode; runInstall then calls setIntl on the new JarInstaller.
    */
   private static boolean intlMode = false;
   /**
    * Set by updatePaths when the chosen folder name contains the daily token.
    */
   private static boolean dailyMode = false;
   /**
    * Created by runInstall or runUninstall before readJNLPS, which reads the boot and launch
    * descriptor files it exposes.
    */
   private static JarInstaller jarInstaller;

   /**
    * Boot object instanciation capturing the boot instance handle, ensuring only one instance running and setting up defaults.
    */
   public Boot() {
      // All code directly in constructor needs to be handled with care

      if (!lockInstance()) {
         // The lock is checked before any field is initialised, so a second instance shows this
         // message and exits without touching shared state or creating dialogs.
         JOptionPane.showMessageDialog(null, "ERROR: The WEPS Bootloader is already running.\nThere can be only one instance.", "WEPS Bootloader Error", JOptionPane.ERROR_MESSAGE);
         System.exit(0);
      }

      // Everything from this point on requires the boot to be lock for this instance.
      bootInstance = this; // Capture the boot instance handle
      // Create the system common dialogs early for use throughout the boot
      dlg = new downloadProgressDialog();
      isInstall = false;
      // Stays false until a build setter chooses a mode.
      isNRCSMode = false;
      dataServerEndpoint = "https://server.example";
      client = new Client();
      logFileName = null;  // Name is not set until main()
      workingDirFull = fixSlash(System.getProperty("user.home") + workingDirFull);
      buildDirFull = fixSlash(System.getProperty("user.home") + buildDirFull);
      wepsDirFull = fixSlash(System.getProperty("user.home") + wepsDirFull);
      databaseDirFull = fixSlash(System.getProperty("user.home") + databaseDirFull);
      localWepsDir = fixSlash(System.getProperty("user.home") + localWepsDir);
      entitiesFile = fixSlash(System.getProperty("user.home") + entitiesFile);
      mainConfigFile = fixSlash(System.getProperty("user.home") + mainConfigFile);
      libDirFull = fixSlash(System.getProperty("user.home") + libDirFull);
      msiBuildChoiceOptions = fixSlash(System.getProperty("user.home") + msiBuildChoiceOptions);
      loggingReady = false;
      clearFilesCacheOnUpdate = false;
      minDataVer = "2.0.6";
      Path currentRelativePath = Paths.get("");
      // Relative to the current directory at startup, so it points at a source-tree location only
      // when the process is started from a project root.
      jarList = fixSlash(currentRelativePath.toAbsolutePath().toString() + "/src/usda/weru/bootstrap/boot/jars.txt");
      // Taken from the Program Files environment variable; if that variable is unset, string
      // concatenation yields a path that begins with the text null.
      msiJarList = fixSlash(System.getenv("ProgramFiles") + "/WEPS/libraries.wepsinfo"); // Tell us where to look for the (dynamic) list of jars to download
      workingDirFull = fixSlash(workingDirFull);
      libDirFull = fixSlash(libDirFull);
      jarList = fixSlash(jarList);
      msiJarList = fixSlash(msiJarList);
      runCmd = new ArrayList<>();
      executable = new File(System.getProperty("user.dir") + "/WEPSBoot.exe");
      versionName = "weps_nrcs_daily"; // Set to the INNER (program folder) build name
      // buildDirFull ends with a slash, so this gives a file inside the build folder that still
      // carries the default token until updatePaths runs.
      localVersionFile = buildDirFull + localVersionFile;
      // getBuildNames may set skipBuildSelect as a side effect, and main reads that flag only
      // after this constructor returns.
      installChoices = getBuildNames();

   }

   public static Boot getInstance() {
      return bootInstance;
   }

   /**
    * Creates the lock file and its folders if needed, then takes an exclusive lock. tryLock
    * returns null when another process holds the lock. A lock already held in this JVM throws,
    * which the catch turns into false.
    */
   private static boolean lockInstance() {
      try {
         final File file = new File(lockFile);
         File parentFolder = new File(file.getParent());
         if (!parentFolder.exists()) {
            parentFolder.mkdirs();
         }

         if (!file.exists()) {
            file.createNewFile();
         }

         final File lock = new File(lockFile);
         // The stream is left open on success, because closing the channel would release the lock
         // it holds.
         final RandomAccessFile randomAccessFile = new RandomAccessFile(lock, "rw");
         final FileLock fileLock = randomAccessFile.getChannel().tryLock();
         if (fileLock == null) {
            return false;
         }
         // If we get here, we must be the only instance
         Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
               try {
                  fileLock.release();
                  randomAccessFile.close();
                  lock.delete();
               }
               catch (Exception e) {
                  logger.error("Unable to remove lock file: " + lockFile, e);
               }
            }
         });
         return true;
      }
      catch (Exception e) {
         logger.error("Unable to create and/or lock file: " + lockFile, e);
      }
      return false;
   }

   /**
    * Establish the working folder for the chosen build from workingDirFull set earlier.
    *
    * @return True if the working folder now exists and is set as the new System.getProperty("user.dir")
    */
   public static boolean setWorkingDirectory() {
      // Creates the working folder if it is missing. The result reports whether user.dir had a
      // previous value, because System.setProperty returns the old value, not the new one.
      boolean result = false;
      File directory = new File(workingDirFull).getAbsoluteFile();
      if (directory.exists() || directory.mkdirs()) {
         result = (System.setProperty("user.dir", directory.getAbsolutePath()) != null);
      }
      return result;
   }

   /**
    * Program entry point.
    *
    */
   public static void main(String[] args) {
      System.err.println("Starting... bootloader version: " + Boot.BOOT_VERSION);
      // Construction takes the lock and builds the dialog; a second running instance exits inside
      // the constructor.
      Boot boot = new Boot();
      boot.initMsgDialog();
      About.setWsBuildName("NRCS_daily");
      // Sets the name before the factory is asked to redirect output, so the boot log lands under
      // the user's home.
      boot.logFileName = About.getWepsHome().getAbsolutePath() + "/.weps/WEPS_Bootloader/log/WebStartBoot.log"; // Ensure set for boot
      Log4jWepsConfigurationFactory logFactory = Log4jWepsConfigurationFactory.getCurrentFactory();
      // Logging through logMsg stays disabled when no factory exists, although the log4j logger
      // itself still works.
      if (logFactory != null) {
         logFactory.updateLogFileName(boot.logFileName);
         logger.log(Level.INFO, "1-Log4jWepsConfigurationFactory value is not null, logfile name set to:" + boot.logFileName);
         boot.loggingReady = true;
      }
      else {
         logger.log(Level.ERROR, "Log4jWepsConfigurationFactory value is null, cannot reset logfile name to:" + boot.logFileName);
      }
      // Without a choices file there is no menu: the first build in the default list is installed
      // directly, outside the try below.
      if (skipBuildSelect) {
         boot.setBaseCommand();
         runInstall(boot);
      }
      else {
         Object[] options = {"Install/Update", "Launch As-Is", "Uninstall", "Exit"};
         // Returns the index of the pressed button. Closing the window gives CLOSED_OPTION, -1,
         // which falls into the default branch and exits with status 1. The initially selected
         // button is the third one.
         int bootOptions = JOptionPane.showOptionDialog(null, "What WEPS action are you performing today?", "WEPS Boot Menu",
                 JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
         try {
            // The base command must be in place before readJNLPS appends the config arguments to
            // it.
            boot.setBaseCommand();
            switch (bootOptions) {
               case 0:
                  runInstall(boot);
                  break;
               case 1:   // Launch As-Is
                  // By-passing scenario
                  bypassingUpdate = true;
                  runInstall(boot);
                  break;
               case 2:
                  runUninstall(boot);
                  break;
               case 3:   // The exit option
                  System.out.println("Exiting Boot Menu.");
                  System.exit(0);
                  break;
               default:
                  System.err.println("ERROR: Invalid choice. Exiting Boot Menu.");
                  System.exit(1);
                  break;
            }
         }
         catch (NullPointerException npe) { //Someone just hit Cancel
            System.out.println("Cancelling...");
            System.exit(0);
         }
      }
   }

   public static String getEntitiesFile() {
      return entitiesFile;
   }

   public static String getMainConfigFile() {
      return mainConfigFile;
   }

   public static void setUnpacked(boolean up) {
      unpacked = up;
   }

   public static String getWorkingDirectory() {
      return workingDirFull;
   }

   public static boolean isDailyMode() {
      return dailyMode;
   }

   public static void bypassUpdate() {
      System.out.println("WARNING: Bypassing the WEPS update process. WEPS may not function properly or contain the most up-to-date data.");
      updateBootDialog("Starting up WEPS locally without checking for WebStart WEPS updates.\n(This is due to no internet connectivity with the server.example server).\n");
      bypassingUpdate = true;
   }

   /**
    * Maps the chosen build name to its setter, then updates the paths and reads the version. It
    * then either fetches descriptors and installs or updates before launching, or launches the
    * existing install directly when the update is bypassed.
    */
   private static void runInstall(Boot boot) {
      System.out.println("Installing WEPS.");
      String installBuildName;
      if (skipBuildSelect) {
         installBuildName = installChoices[0];
      }
      else {
         // A list holding only the default build needs no chooser dialog.
         if ((installChoices.length == 1) && (installChoices[0].equals("NRCS Release"))) {
            installBuildName = installChoices[0];
         }
         else {
            installBuildName = (String) JOptionPane.showInputDialog(null, "Which WEPS build would you like to install/run?",
                    "WEPS Build Choice", JOptionPane.QUESTION_MESSAGE, null, installChoices, installChoices[0]);
         }
      }
      // Each setter changes the mode, folder name and version URL. They all run before updatePaths
      // so that the path rewrite uses the chosen folder name.
      switch (installBuildName) {
         case "NRCS Release":
            boot.setNRCSRelease();
            break;
         case "NRCS Pre-Release":
            boot.setNRCSPreRelease();
            break;
         case "NRCS Daily":
            boot.setNRCSDaily();
            break;
         case "NRCS Release Development":
            boot.setNRCSReleaseDev();
            break;
         case "NRCS Pre-Release Development":
            boot.setNRCSPreReleaseDev();
            break;
         case "NRCS Daily Development":
            boot.setNRCSDailyDev();
            break;
         case "ARS Release":
            boot.setARSRelease();
            break;
         case "ARS Pre-Release":
            boot.setARSPreRelease();
            break;
         case "ARS Daily":
            boot.setARSDaily();
            break;
         case "ARS International Release":
            boot.setARSIntlRelease();
            break;
         case "ARS International Pre-Release":
            boot.setARSIntlPreRelease();
            break;
         case "ARS International Daily":
            boot.setARSIntlDaily();
            break;
         // Reached for any name not in the table, such as a custom line from the choices file; it
         // falls back to the default build.
         default:  // Install the new (jar) executable.
            System.err.println("Warning: Invalid choice. Installing the default WEPS build.");
            try {
               boot.setNRCSRelease();
               Files.copy(executable.toPath(), Paths.get(buildDirFull));
            }
            catch (IOException ioe) {
               System.out.println("Unable to copy WEPS jar executable");
            }
            break;
      }
      dlg.setVisible(true);
      // Swaps the default folder token in every path for the chosen one and creates the working
      // folder.
      boot.updatePaths();
      // Installation means a cfg folder plus a non-empty lib folder. Launching as-is with neither
      // shows a message, waits five seconds and exits.
      if (boot.wepsIsInstalled() == false) {
         wepsInstalled = false;
         updateBootDialog("WEPS not yet installed.\n");
         if (bypassingUpdate) {
            updateBootDialog("WEPS not previously installed, therefore we must exit.\n");
            updateBootDialog("Exiting....\n");
            dialogupwait(5000);
            System.exit(0);
         }
      }
      else {
         wepsInstalled = true;
         updateBootDialog("WEPS already installed\n");
      }
      if (intlMode) {
         System.out.println("Boot: International Mode Selected.");
      }
      // Must come before the JarInstaller is created, because it refreshes the version file and
      // sets the version fields in the build properties.
      boot.processBuildVersion();
      if (bypassingUpdate == false) {
         boot.makeLocalWepsDirectories();
         boot.setUserDir();
         jarInstaller = new JarInstaller(codebaseStr, libDirFull, workingDirName, boot, bypassingUpdate);
         if (intlMode) {
            jarInstaller.setIntl();
         }
         // A false result is treated as the server being unreachable. The existing local
         // descriptors are read, the process exits if there is no install, and otherwise a timeout
         // dialog is shown instead of launching from here.
         if (!jarInstaller.installJNLPs()) {
            boot.readJNLPS();
            if (boot.wepsIsInstalled() == false) {
               updateBootDialog("WEPS not previously installed, therefore, we must exit.\n");
               updateBootDialog("Exiting....\n");
               dialogupwait(5000);
               System.exit(0);
            }
            ServerTimeoutDialog std = new ServerTimeoutDialog();
            std.setVisible(true);
            std.setAlwaysOnTop(true);
            std.setAutoRequestFocus(true);

         }
         else {
            // Normal path: read the fresh descriptors so the run command and minimum data version
            // are set, install or update the data and libraries, then launch.
            boot.readJNLPS();
            boot.installOrUpdateWeps();
            boot.bootWeps();
         }
      }
      else {
         // Bypass path: no folders are created and nothing is downloaded; the descriptors already
         // on disk build the run command.
         boot.setUserDir();
         updateBootDialog("You have chosen to skip the update process. Attempting to launch WEPS...\n");
         System.out.println("You have chosen to skip the update process. Attempting to launch WEPS...");

         jarInstaller = new JarInstaller(codebaseStr, libDirFull, workingDirName, boot, bypassingUpdate);
         if (intlMode) {
            jarInstaller.setIntl();
         }
         boot.readJNLPS();
         boot.bootWeps();
      }
   }

   /**
    * Registers a marker file and a junk log for deletion when the JVM exits; spawnWeps calls this
    * just before exiting. devWSFolder is set only by loadConfigData.
    */
   private static void clearTempFiles() {
      File junkLog = new File(devWSFolder + "log/wepsJunk.log");
      System.out.println("junkLog expected at: " + junkLog.getAbsolutePath());
      File devFile;
      if (isNRCSMode) {
         devFile = new File(buildDirFull + "devWSNRCS_");
      }
      else {
         devFile = new File(buildDirFull + "devWS_");
      }

      devFile.deleteOnExit();
      junkLog.deleteOnExit();
   }

   /**
    * Chooses a build the same way runInstall does, with a null choice handled by main's
    * NullPointerException catch. It then prepares paths and descriptors so uninstallWeps knows
    * which folders belong to the build.
    */
   private static void runUninstall(Boot boot) {
      System.out.println("Uninstalling a WEPS build.");
      String uninstallBuildName;
      if (skipBuildSelect) {
         uninstallBuildName = installChoices[0];
      }
      else {
         if ((installChoices.length == 1) && (installChoices[0].equals("NRCS Release"))) {
            uninstallBuildName = installChoices[0];
         }
         else {
            uninstallBuildName = (String) JOptionPane.showInputDialog(null, "Which WEPS build would you like to uninstall?",
                    "WEPS Build Choice", JOptionPane.QUESTION_MESSAGE, null, installChoices, installChoices[0]);
         }
      }
      switch (uninstallBuildName) {
         case "NRCS Release":
            boot.setNRCSRelease();
            break;
         case "NRCS Pre-Release":
            boot.setNRCSPreRelease();
            break;
         case "NRCS Daily":
            boot.setNRCSDaily();
            break;
         case "NRCS Release Development":
            boot.setNRCSReleaseDev();
            break;
         case "NRCS Pre-Release Development":
            boot.setNRCSPreReleaseDev();
            break;
         case "NRCS Daily Development":
            boot.setNRCSDailyDev();
            break;
         case "ARS Release":
            boot.setARSRelease();
            break;
         case "ARS Pre-Release":
            boot.setARSPreRelease();
            break;
         case "ARS Daily":
            boot.setARSDaily();
            break;
         case "ARS International Release":
            boot.setARSIntlRelease();
            break;
         case "ARS International Pre-Release":
            boot.setARSIntlPreRelease();
            break;
         case "ARS International Daily":
            boot.setARSIntlDaily();
            break;
         default:
            System.err.println("Warning: Invalid choice. Uninstalling the default WEPS build.");
            boot.setNRCSRelease();
            break;
      }
      // Always false here, so uninstallWeps offers the per-folder deletions rather than removing
      // the whole root.
      boolean delAll = false;
      dlg.setVisible(true);
      boot.updatePaths();
      boot.processBuildVersion();
      // Needed only so that readJNLPS can locate the descriptor files.
      jarInstaller = new JarInstaller(codebaseStr, libDirFull, workingDirName, boot, bypassingUpdate); // Hook the system
      boot.readJNLPS();
      boot.uninstallWeps(false, delAll);
      // Normally not reached, because uninstallWeps exits on each of its paths.
      System.exit(0);
   }

   /**
    * Reads one build name per line and skips any line that contains a hash anywhere. Blank lines
    * are kept as empty names. For example, the lines A, #B and C give the list A, C.
    */
   private static String[] getBuildNames() {
      File optionList = new File(msiBuildChoiceOptions);
      if (optionList.exists() == false) {
         logger.log(Level.INFO, "No WEPS_Bootloader_choices.cfg file found. Populating default build choice list.");
         // Only a missing file sets this flag; an empty or unreadable file still shows the menu,
         // with the default list.
         skipBuildSelect = true;
         return defaultBuildList;
      }
      try {
         Scanner in = new Scanner(optionList);
         ArrayList<String> buildNames = new ArrayList<>();
         while (in.hasNextLine()) {
            String line = in.nextLine();
            if (line.contains("#") == false) {
               buildNames.add(line);
            }
         }
         in.close();
         if (buildNames.size() < 1) {
            logger.log(Level.WARN, "WEPS_Bootloader_choices.cfg is empty or has all options disabled. Populating default build choice list.");
            return defaultBuildList;
         }
         String[] newList = new String[buildNames.size()];
         for (int i = 0; i < buildNames.size(); i++) {
            newList[i] = buildNames.get(i);
         }
         return newList;
      }
      catch (FileNotFoundException ex) {
         logger.log(Level.WARN, "WEPS_Bootloader_choices.cfg is unreadable. Populating default build choice list.");
      }
      return defaultBuildList;
   }

   /**
    * Process a file path string and replace \ (backslash) with / (forward slash). <p>Also collapses Data/Data to Data.</p>
    *
    * @param path The file path to fix up.
    *
    * @return The modified path.
    */
   private static String fixSlash(String path) {
      // For example, C:\x\Data/Data/cfg becomes C:/x/Data/cfg.
      path = path.replace('\\', '/');
      path = path.replace("Data/Data", "Data");
      return path;
   }

   /**
    * Replace the default build folder name in all paths with the chosen build name.
    */
   private void updatePaths() {
      // String.replace changes every occurrence of the default token. The setters must already
      // have set workingDirName, or the paths keep the default folder.
      About.setWsBuildName(workingDirName);
      workingDirFull = workingDirFull.replace("NRCS_daily", workingDirName);
      buildDirFull = buildDirFull.replace("NRCS_daily", workingDirName);
      libDirFull = libDirFull.replace("NRCS_daily", workingDirName);
      databaseDirFull = databaseDirFull.replace("NRCS_daily", workingDirName);
      entitiesFile = entitiesFile.replace("NRCS_daily", workingDirName);
      mainConfigFile = mainConfigFile.replace("NRCS_daily", workingDirName);
      localVersionFile = localVersionFile.replace("NRCS_daily", workingDirName);
      // Only the daily folders contain this lower-case token, so release and pre-release builds
      // leave dailyMode false.
      if (workingDirName.contains("daily")) {
         dailyDateFile = buildDirFull + dailyDateFile;
         dailyMode = true;
      }
      // Creates the working folder as well, so isWepsInstalled, which tests only that folder,
      // reports true from here on.
      setWorkingDirectory();
   }

   private void setDailyDate(ConfigData data) {
      // ISO-8601 form, such as 2000-01-31, which dailyUpdateRequired compares as plain text.
      String date = LocalDate.now().toString();
      System.out.println("Current Date: " + date);
      data.setData("CD-WS-UpdateDaily", date);
      data.save();
   }

   private boolean configExists() {
      File mainConfig = new File(mainConfigFile);
      if (mainConfig.exists()) {
         return true;
      }
      else {
         return false;
      }
   }

   /**
    * Returns true when no main config exists, without recording anything. Otherwise it compares
    * the stored date text with today's. On a mismatch it records today and returns true, so a
    * second call on the same day returns false.
    */
   public boolean dailyUpdateRequired() {
      if (configExists() == false) {
         return true;
      }
      ConfigData data = loadConfigData();
      String oldDate = data.getData("CD-WS-UpdateDaily");
      String newDate = LocalDate.now().toString();
      if (oldDate != null) {
         System.out.println("Old date: " + oldDate);
         System.out.println("New date: " + newDate);
      }
      else {
         System.out.println("No previous date recorded.");
      }
      if ((oldDate != null) && (oldDate.equals(newDate))) {  // We already updated today
         System.out.println("Daily build updated today. No update required.");
         return false;
      }
      else {
         System.out.println("Daily build not updated today, or no date was recorded. Update required.");
         setDailyDate(data);
         return true;
      }
   }

   /**
    * Clears first so the command holds exactly one base. The jar path is relative and is resolved
    * against the working folder that spawnWeps sets on the ProcessBuilder. The trailing config
    * flag waits for the path that setMainConfigFile appends.
    */
   private void setBaseCommand() {
      runCmd.clear();
      runCmd.add("java");  // JVM
      runCmd.add("-jar");
      runCmd.add("./bin/Java/weps.gui-webstart.jar");
      runCmd.add("-cfg");
   }

   /**
    * Download (unless bypassing the update) and read the build version file.
    */
   private void processBuildVersion() {
      // In bypass mode the copy already on disk is used as is.
      if (bypassingUpdate == false) {
         downloadVersionFile();
      }
      File buildFile = new File(localVersionFile);
      int major = -1;
      int minor = -1;
      int release = -1;
      try {
         Scanner in = new Scanner(buildFile);
         versionLine = in.nextLine().trim();  // The WEPS build version for both install and bootloader build
         System.out.println("Build version from buildCodeVersARS: " + versionLine);
         logger.log(Level.INFO, "Build version from buildCodeVersARS.txt file: " + versionLine);
         updateBootDialog("New WebStart WEPS build version to be installed: " + versionLine + "\n");
         in.close();
         if (versionLine.length() >= 5) {  //Minimum valid version string is X.Y.Z, or 5 characters.
            // For example, 2.1.14 gives 2, 1 and 14. When the line is too short the values stay -1
            // and are never written to the properties.
            Integer[] version = parseVersion(versionLine);  //Parse the file's version to assign major, minor, release variables.
            major = version[0];
            minor = version[1];
            release = version[2];
            //Set log4j global properties used for substition in logging file path config in Log4jWepsConfigurationFactory.java
            About.getBuildProperties().setProperty("version.major", Integer.toString(major));
            About.getBuildProperties().setProperty("version.minor", Integer.toString(minor));
            About.getBuildProperties().setProperty("version.release", Integer.toString(release));
         }
         else {
            System.err.println("ERROR: Build version line not formatted properly.");
            logger.log(Level.ERROR, "Build version line not formatted properly.");
         }
      }
      catch (FileNotFoundException ex) {
         // A launch-as-is with no local version file cannot proceed, so the user is told, the
         // process waits three seconds and then exits. In update mode the failure is only logged.
         if (bypassingUpdate) { // For when they have no internet and Weps is not installed
            updateBootDialog("ERROR: Unable to launch WEPS as-is. Closing the bootloader...");
            System.err.println("ERROR: Unable to read build version.");
            logger.log(Level.ERROR, "Unable to launch WEPS As-Is.");
            JOptionPane.showMessageDialog(null, "ERROR: Unable to launch WEPS As-Is.", "Fatal Launch Error", JOptionPane.ERROR_MESSAGE);
            try {
               Thread.sleep(3000);
            }
            catch (InterruptedException e) {
            }
            System.exit(0);
         }
         System.err.println("ERROR: Unable to read build version.");
         logger.log(Level.ERROR, "Unable to read build version.");
      }
   }

   /**
    * Copies the remote version file over the local one in 1024-byte chunks. The URL stream is
    * opened before the local file is deleted, so an unreachable server leaves the previous copy in
    * place for processBuildVersion.
    */
   private void downloadVersionFile() {
      try {
         URL versionURL = new URL(buildVersionFile);
         BufferedInputStream in = new BufferedInputStream(versionURL.openStream());
         File localFile = new File(localVersionFile);
         File parentFolder = new File(localFile.getParent());
         if (!parentFolder.exists()) {
            parentFolder.mkdirs();
         }
         if (localFile.exists()) {
            localFile.delete();
         }
         System.out.println("Downloading File (version no info): " + localFile);
         logger.log(Level.INFO, "Downloading File (version no info): " + localFile);
         final byte data[] = new byte[1024];
         int count;

         // Try-with-resources on the already-declared stream closes both streams even if a read or
         // write fails partway.
         try (in; FileOutputStream fileOut = new FileOutputStream(localFile)) {
            while ((count = in.read(data, 0, 1024)) != -1) {
               fileOut.write(data, 0, count);
            }
         }
      }
      catch (FileNotFoundException fnf) {
         logger.log(Level.ERROR, "ERROR: Unable to download version file.");
         System.err.println("ERROR: Unable to download version file.");
      }
      catch (IOException ioe) {
         logger.log(Level.ERROR, "ERROR: Unable to read version file:");
      }
   }

   /**
    * Scans the boot descriptor and the launch descriptor. A missing boot file means no config
    * arguments are added to the run command.
    */
   private void readJNLPS() {
      File bootFile = jarInstaller.getBootJNLP();
      File launchFile = jarInstaller.getLaunchJNLP();
      try {
         Scanner in = new Scanner(bootFile);
         String line;
         while (in.hasNextLine()) {
            line = in.nextLine();
            // Every matching line triggers setMainConfigFile, so each one appends another group of
            // config arguments to runCmd.
            if (line.contains("cfg/")) {
               setMainConfigFile(stripTags(line));
            }
            if (line.contains("-wsMinDataVer")) {
               // The value sits on the line after the flag, so an extra line is consumed here.
               setMinDataVer(stripTags(in.nextLine()));
            }
         }
         in.close();
         in = new Scanner(launchFile);
         while (in.hasNextLine()) {
            line = in.nextLine();
            if (line.contains("codebase")) {
               setCodebase(line);
            }
         }
         in.close();
      }
      catch (FileNotFoundException fnf) {
         logger.log(Level.ERROR, "Unable to open launch/boot jnlps file(s).");
      }
   }

   /**
    * For example, a line with an argument tag around cfg/defaults/nrcs.cfg yields just
    * cfg/defaults/nrcs.cfg.
    */
   private static String stripTags(String line) {
      String strippedLine = line.replace("<argument>", "");
      strippedLine = strippedLine.replace("</argument>", "");
      strippedLine = strippedLine.trim();
      return strippedLine;
   }

   private static void setBuildName(String buildName) {
      workingDirName = buildName;

   }

   /**
    * Appends the config path, the build-name flag with the folder name, and a bare build flag. It
    * then puts the descriptor's file name into the main config path: cfg/defaults/x.cfg makes the
    * path end in x.cfg. If setArsMode has already renamed the file, the token is absent and the
    * path stays unchanged.
    */
   private static void setMainConfigFile(String line) {
      String configLine = line.replace("<argument>", "");
      configLine = configLine.replace("</argument>", "");
      configLine = configLine.trim();
      runCmd.add(configLine);
      runCmd.add("-wsBuildName");
      runCmd.add(workingDirName);
      runCmd.add("-wsMsiBuild");

      // The bootloader and WEPS repo folder structures must match this transform
      String config = configLine.replace("cfg/defaults/", "");
      mainConfigFile = mainConfigFile.replace("nrcs.cfg", config);
   }

   /**
    * Keeps the text between the opening quote and the last quote before href, so a line of the
    * form jnlp codebase="X" href="launch.jnlp" yields X. Any leading spaces on the line are kept.
    * JarInstaller receives the same value.
    */
   private void setCodebase(String line) {
      String codebaseLine = line.replace("<jnlp codebase=\"", "");
      codebaseLine = codebaseLine.substring(0, codebaseLine.lastIndexOf("\" href"));
      codebaseStr = codebaseLine;
      JarInstaller.setCodebase(codebaseStr);
   }

   /**
    * Each setter fixes the mode, folder name, inner version name and remote version file for one
    * build; the dev variants also rename the entities file.
    */
   private void setNRCSRelease() {
      setNrcsMode();
      setBuildName("NRCS_release");
      versionName = "weps_nrcs_release";
      buildVersionFile = "https://server.example/wepstart/NRCS_release/buildCodeVerARS_release.txt";
   }

   private void setNRCSPreRelease() {
      setNrcsMode();
      setBuildName("NRCS_pre_release");
      versionName = "weps_nrcs_pre_release";
      buildVersionFile = "https://server.example/wepstart/NRCS_pre_release/buildCodeVerARS_pre_release.txt";
   }

   /**
    * Keeps every default chosen in the constructor and field initialisers; only the mode is set.
    */
   private void setNRCSDaily() {
      setNrcsMode();
   }

   private void setNRCSPreReleaseDev() {
      setNrcsMode();
      setBuildName("NRCS_pre_release");
      versionName = "weps_nrcs_pre_release_dev";
      // For example, nrcs_WEPS_entities.ent becomes nrcs_dev_WEPS_entities.ent.
      entitiesFile = entitiesFile.replace("nrcs_", "nrcs_dev_");
      buildVersionFile = "https://server.example/wepstart/NRCS_pre_release/buildCodeVerARS_pre_release.txt";
   }

   private void setNRCSReleaseDev() {
      setNrcsMode();
      setBuildName("NRCS_release");
      versionName = "weps_nrcs_release_dev";
      entitiesFile = entitiesFile.replace("nrcs_", "nrcs_dev_");
      buildVersionFile = "https://server.example/wepstart/NRCS_release/buildCodeVerARS_release.txt";
   }

   private void setNRCSDailyDev() {
      setNrcsMode();
      versionName = "weps_nrcs_daily_dev";
      entitiesFile = entitiesFile.replace("nrcs_", "nrcs_dev_");
   }

   private void setARSRelease() {
      setArsMode();
      devWString = "devWS_";
      setBuildName("ARS_release");
      versionName = "weps_ars_release";
      // Drops the prefix, so the default entities file name loses its leading nrcs_.
      entitiesFile = entitiesFile.replace("nrcs_", "");
      buildVersionFile = "https://server.example/wepstart/ARS_release/buildCodeVerARS_release.txt";
   }

   private void setARSPreRelease() {
      setArsMode();
      devWString = "devWS_";
      setBuildName("ARS_pre_release");
      versionName = "weps_ars_pre_release";
      entitiesFile = entitiesFile.replace("nrcs_", "");
      buildVersionFile = "https://server.example/wepstart/ARS_pre_release/buildCodeVerARS_pre_release.txt";
   }

   private void setARSDaily() {
      setArsMode();
      devWString = "devWS_";
      setBuildName("ARS_daily");
      versionName = "weps_ars_daily";
      entitiesFile = entitiesFile.replace("nrcs_", "");
      buildVersionFile = "https://server.example/wepstart/ARS_daily/buildCodeVerARS_daily.txt";
   }

   private void setARSIntlRelease() {
      setInternationalMode();
      devWString = "devWS_";
      setBuildName("ARS_release");
      versionName = "weps_ars_release";
      buildVersionFile = "https://server.example/wepstart/ARS_release/buildCodeVerARS_release.txt";
   }

   private void setARSIntlPreRelease() {
      setInternationalMode();
      devWString = "devWS_";
      setBuildName("ARS_pre_release");
      versionName = "weps_ars_pre_release";
      buildVersionFile = "https://server.example/wepstart/ARS_pre_release/buildCodeVerARS_pre_release.txt";
   }

   private void setARSIntlDaily() {
      setInternationalMode();
      devWString = "devWS_";
      setBuildName("ARS_daily");
      versionName = "weps_ars_daily";
      buildVersionFile = "https://server.example/wepstart/ARS_daily/buildCodeVerARS_daily.txt";
   }

   /**
    * setArsMode runs first and renames nrcs.cfg to weps.cfg, and the suffix is added afterwards,
    * giving weps_intl.cfg. The entities prefix becomes intl_. Called again, the suffix would be
    * appended a second time.
    */
   public void setInternationalMode() {
      setArsMode();
      intlMode = true;
      entitiesFile = entitiesFile.replace("nrcs_", "intl_");
      mainConfigFile = mainConfigFile.replace(".cfg", "_intl.cfg");
   }

   /**
    * Create the local project and database folders if they are missing.
    */
   protected void makeLocalWepsDirectories() {
      // mkdirs creates any missing parents. The path listing is logged only on the first run, when
      // the project folder is missing, but each subfolder is checked separately every time.
      File projDir = new File(localWepsDir + "Project.wpj");
      File runsDir = new File(localWepsDir + "Project.wpj/Runs");
      File cropsDir = new File(localWepsDir + "LocalDB/crops");
      File manDir = new File(localWepsDir + "LocalDB/man");
      File opsDir = new File(localWepsDir + "LocalDB/operations");
      File skelDir = new File(localWepsDir + "LocalDB/skel");
      File soilDir = new File(localWepsDir + "LocalDB/soil/SDM");
      if (!projDir.exists()) {
         logger.log(Level.INFO, "Local folders don't exist, creating them.");
         projDir.mkdirs();
         logger.log(Level.INFO, "Local folders now created.");
         logger.log(Level.INFO, projDir.getAbsolutePath());
         logger.log(Level.INFO, runsDir.getAbsolutePath());
         logger.log(Level.INFO, cropsDir.getAbsolutePath());
         logger.log(Level.INFO, manDir.getAbsolutePath());
         logger.log(Level.INFO, opsDir.getAbsolutePath());
         logger.log(Level.INFO, skelDir.getAbsolutePath());
         logger.log(Level.INFO, soilDir.getAbsolutePath());
      }
      if (!runsDir.exists()) {
         runsDir.mkdirs();
      }
      if (!cropsDir.exists()) {
         cropsDir.mkdirs();
      }
      if (!manDir.exists()) {
         manDir.mkdirs();
      }
      if (!opsDir.exists()) {
         opsDir.mkdirs();
      }
      if (!skelDir.exists()) {
         skelDir.mkdirs();
      }
      if (!soilDir.exists()) {
         soilDir.mkdirs();
      }
   }

   /**
    * Set the working folder name and its full path under the user WEPS root.
    *
    * @param dirName
    */
   protected void setWorking(String dirName) {
      // Double quotes are turned into spaces and then trimmed, and null falls back to the release
      // folder name. The resulting path has no trailing slash, unlike the constructor's form of
      // workingDirFull, and user.dir is not changed.
      workingDirName = dirName;
      if (workingDirName != null) {
         workingDirName = workingDirName.replace('"', ' ').trim();
      }
      else {
         workingDirName = "NRCS_release";
      }
      String tStr = About.getUserWepsRoot().getCanOrAbsPath() + "/" + workingDirName;
      tStr = tStr.replace('\\', '/');

      workingDirFull = tStr;

      logger.log(Level.INFO, "Setting working dir: " + workingDirFull);
      logger.log(Level.INFO, "It is NOT setting the true working directory (user.dir) here - ABC");
   }

   public void initMsgDialog() {
      // Hides the bar so the dialog first serves as a text log; doNewDownload later makes it show
      // download speed.
      dlg.getProgressBar().setVisible(false);
      updateBootDialog("WEPS is starting up...\n");
      updateBootDialog("Boot Loader version: " + Boot.BOOT_VERSION + "\n");
   }

   /**
    * Download the build data files through the CSIP download interface.
    */
   protected void doNewDownload() {
      // Download failures are written to the dialog and log but not rethrown, so
      // installOrUpdateWeps and updateWeps carry on regardless.
      String endpoint = serverUrl;

      dlg.setName("WEPS Bootloader Download: " + workingDirName + " Build.");
      dlg.setSpeedVisible(true);
      dlg.setVisible(true);
      try {
         CsipDownloadInterface cdi = new CsipDownloadInterface(endpoint, buildDirFull, workingDirFull, databaseDirFull);
         if (isNRCSMode) {
            cdi.setNRCSMode();
         }
         else {
            cdi.setARSMode();
         }
         cdi.doDownload(dlg, null, workingDirName);
      }
      catch (IOException ioe) {
         logger.log(Level.WARN, "Unable to create the CSIP Download Interface.");
         updateBootDialog("ERROR: Unable to create the CSIP Download Interface.\n");
      }
      catch (Exception e) {
         logger.log(Level.WARN, "Unable to initialize the download process");
         updateBootDialog("ERROR: Unable to initialize the download process\n");
      }
   }

   /**
    *
    * @return True = weps lib dir exists and is not empty.
    */
   private boolean checkLibDir() {
      // True only when the lib path is an existing directory with at least one entry. The
      // isDirectory test guards list(), which returns null for non-directories.
      File libDir = new File(libDirFull);
      if (libDir == null) {
         return false;
      }
      if (libDir.exists() == true && libDir.isDirectory() == true) {
         if (libDir.list().length == 0) {  // If there are NO libs, we need to report this
            return false;
         }
         else {
            return true;
         }
      }
      else {
         return false;
      }
   }

   /**
    * Install WEPS if not installed, otherwise check for updates; then install the required libraries.
    */
   protected void installOrUpdateWeps() {
      // A fresh install writes the config endpoints and date before downloading the data. An
      // existing install goes through updateWeps. Both then make sure the lib folder exists, fetch
      // the GUI executable and libraries, and remove the extracted archives.
      if (wepsIsInstalled() == false) {
         updateBootDialog("WEPS not yet installed\n");
         File tFile = new File(workingDirFull);
         if (!tFile.exists()) {
            tFile.mkdirs();
         }
         // Loads the config and records the endpoints and today's date before the download, so a
         // later updateWeps finds a last-update date.
         initConfigData();
         updateBootDialog("Doing data install.\n");
         System.out.println("Doing data install.");  // during install
         logger.log(Level.INFO, "Doing data install.");
         doNewDownload();
         logger.log(Level.WARN, "Running the new version of the installer:");

         String os = System.getProperty("os.name").toLowerCase();
         // Returns before the library install and archive cleanup, so a non-Windows system never
         // reaches the jar download.
         if (!os.contains("win")) {  // Only Windows is supported
            logger.log(Level.ERROR, "You are not running a Windows operating system! Goodbye.");
            return;
         }

      }
      else {
         updateBootDialog("Checking for updates.\n");
         logger.log(Level.INFO, "Checking for updates.");
         updateWeps();
      }
      if (checkLibDir() == false) {
         updateBootDialog("Creating lib directory, preparing to install required libraries.\n");
         logger.log(Level.INFO, "Creating lib directory and preparing to install required libraries.");
         File libDir = new File(libDirFull);
         libDir.mkdirs();
      }
      System.out.println("Updating/installing required libraries?");
      updateBootDialog("Updating/installing required libraries?\n");
      jarInstaller.downloadWepsExecutable();
      if (jarInstaller.install() == true) {
         logger.log(Level.INFO, "Boot program completed downloading/installing required library updates.");
      }
      else {
         logger.log(Level.INFO, "Boot program did not require library updates.");
         updateBootDialog("Did not require updated libraries to be installed.\n");
      }
      deleteZips();
      logger.log(Level.INFO, "Deleted the zip files that were previously downloaded/extracted.");
   }

   /**
    * Delete the zip files after they have been extracted.
    */
   private void deleteZips() {
      // workingDirFull ends with a slash but databaseDirFull does not, which is why only the
      // second name adds one.
      File dataZip = new File(workingDirFull + "Data.zip");
      File databaseZip = new File(databaseDirFull + "/Databases.zip");
      if (dataZip != null && dataZip.exists()) {
         dataZip.delete();
      }
      if (databaseZip != null && databaseZip.exists()) {
         databaseZip.delete();
      }
   }

   /**
    * 
    * @return true if the installed data version is at least the minimum data version
    */
   protected boolean checkInstalledWepsDataVerCurrent() {
      // Compares the major, minor and release numbers in that order. For example, with a minimum
      // of 2.0.6, an installed 2.1.0 passes on minor and 2.0.5 fails on release. An empty minimum,
      // or a missing installed version, returns false, which makes updateWeps download.
      if (minDataVer.length() == 0) {
         return false;
      }
      boolean ret = false;
      String installVer = getInstalledWepsDataVer();
      logger.log(Level.INFO, "checkInstalledWepsDataVer: Specified version:" + minDataVer);
      logger.log(Level.INFO, "checkInstalledWepsDataVer: Installed version:" + installVer);
      if (installVer.length() > 0) {
         Integer[] checkVerArray = parseVersion(minDataVer);
         Integer[] installVerArray = parseVersion(installVer);
         if (installVerArray[0] > checkVerArray[0]) {
            ret = true;
         }
         else if (installVerArray[0] == checkVerArray[0]) {
            if (installVerArray[1] > checkVerArray[1]) {
               ret = true;
            }
            else if (installVerArray[1] == checkVerArray[1]) {
               if (installVerArray[2] >= checkVerArray[2]) {
                  ret = true;
               }
            }
         }
      }
      return ret;
   }

   /**
    * Split an X.Y.Z version string into its three numbers.
    *
    * @param verString
    *
    * @return major, minor and release numbers
    */
   protected Integer[] parseVersion(String verString) {
      // Needs two dots and numeric parts. For example, 2.0.6 gives 2, 0 and 6. A string with one
      // dot throws StringIndexOutOfBoundsException, and a part such as 6-b throws
      // NumberFormatException.
      ArrayList<Integer> list = new ArrayList<>();
      int idx1 = 0;
      int idx2 = verString.indexOf(".");
      list.add(Integer.parseInt(verString.substring(idx1, idx2)));
      idx1 = idx2 + 1;
      idx2 = verString.indexOf(".", idx2 + 1);
      list.add(Integer.parseInt(verString.substring(idx1, idx2)));
      idx1 = idx2 + 1;
      list.add(Integer.parseInt(verString.substring(idx1)));
      return list.toArray(new Integer[0]);
   }

   /**
    *
    * @return the installed data version, or an empty string if unknown
    */
   protected String getInstalledWepsDataVer() {
      // Reads the first line of the data-handler version file beside the working folder and keeps
      // only the text after " v ". For example, a line data v 2.0.6 gives 2.0.6. If the file is
      // missing or cannot be read, the result is whatever was read so far, often an empty string.
      String verString = "";
      File verFile = new File(workingDirFull + "/../dataHandler/dataHandler.csip-weps-data-version.txt");
      if (verFile.exists()) {
         try (BufferedReader reader = new BufferedReader(new FileReader(verFile))) {
            verString = Objects.toString(reader.readLine(), "");
            logger.log(Level.INFO, "getInstalledWepsDataVer: file ver:" + verString);
            if (verString.length() > 3 && verString.contains(" v ")) {
               verString = verString.substring(verString.indexOf(" v ") + 3);
            }
         }
         catch (FileNotFoundException e) {
         }
         catch (IOException e) {
         }
      }
      return verString;
   }

   /**
    * Launch the WEPS GUI and release the Boot program.
    *
    */
   public void bootWeps() {
      updateBootDialog("Starting WEPS GUI.\n");
      logMsg("Starting WEPS GUI");
      logger.log(Level.INFO, "Starting WEPS GUI");
      // spawnWeps exits the JVM after a successful start, so the wait below runs only when the
      // process could not be started.
      wepsLaunched = spawnWeps();

      // Wait for the WEPS running file to appear
      int count = 0;
      // Polls once a second for up to 120 seconds for the GUI's running marker file.
      while (!About.checkWepsRunningFileExists() && count < 120) {
         try {
            Thread.sleep(1000);
            count++;
         }
         catch (InterruptedException ex) {
            // Pushing the count past the limit ends the loop on interruption.
            count = 121;   // Break out of the loop (shouldn't happen)
         }
      }

   }  // end bootWeps()  

   /**
    *
    * @return true if the WEPS process was started
    */
   protected boolean spawnWeps() {

      // The run command comes from setBaseCommand plus readJNLPS. It starts in the working folder
      // so the relative jar path resolves, with stderr merged into stdout.
      File dir = new File(workingDirFull);
      if (runCmd.isEmpty() == true) {
         logger.log(Level.ERROR, "No run command set. Aborting.");
         System.exit(0);
      }
      ProcessBuilder pb = new ProcessBuilder(runCmd);
      pb.directory(dir);
      pb.redirectErrorStream(true);

      logger.log(Level.INFO, "Startup, javaws command line: cmd = " + runCmd);
      logger.log(Level.INFO, "Startup, directory = " + dir);

      try {
         pb.start();
         clearTempFiles();

         // Waits 15 seconds so the child process can start before this JVM exits and its shutdown
         // hooks remove the lock and temp files. Both branches then exit, so the method returns a
         // value only when start throws.
         try {
            Thread.sleep(15000);
         }
         catch (InterruptedException e) {
         }

         if (!bypassingUpdate) {
            System.exit(0);
         }
         else {
            // In bypass mode the timeout dialog's cancel button is enabled before exiting.
            ServerTimeoutDialog.enableCancelButton();
            System.exit(0);
         }
         return true;

      }
      catch (IOException ex) {
         logger.log(Level.ERROR, "Error executing Weps startup.");
         logger.log(Level.ERROR, ex.getMessage());
      }
      return false;
   }

   /**
    * Reset the working directory to reflect the actual last used build
    *
    */
   protected void resetWorking() {
      setWorking(workingDirName);
   }

   protected void setIsInstall() {
      isInstall = true;
   }

   protected boolean getIsInstall() {
      return isInstall;
   }

   /**
    * Tests only that the working folder exists, which updatePaths has already created.
    * wepsIsInstalled is the stricter check, requiring the cfg folder and a non-empty lib folder.
    */
   public static boolean isWepsInstalled() {
      if (workingDirFull != null && (new File(workingDirFull).exists())) {
         logger.log(Level.INFO,
                 "Boot.java:isWepsInstalled(): true: path=" + (workingDirFull != null ? workingDirFull : ""));
         return true;
      }
      else {
         logger.log(Level.INFO,
                 "Boot.java:isWepsInstalled(): false: path=" + (workingDirFull != null ? workingDirFull : ""));
         return false;
      }
   }

   protected void setNrcsMode() {
      logMsg("Setting NRCS Mode");
      isNRCSMode = true;
      About.setWsNRCSModeFlag();
   }

   protected void setArsMode() {
      logMsg("Setting ARS Mode");
      isNRCSMode = false;
      // Renames only the lower-case token, so the default folder name in the path is untouched,
      // and a second call finds nothing left to change.
      mainConfigFile = mainConfigFile.replace("nrcs", "weps");
      About.setWsARSModeFlag();
   }

   /**
    *
    * @param dirName
    */
   protected void setMainCfg(String dirName) {
      // Replaces the whole path, including the user.home prefix the constructor added.
      mainConfigFile = dirName;
   }

   /**
    *
    * @return the last path element of the codebase
    */
   protected String getVerDirStr() {
      // File drops a trailing slash, so a codebase ending in /a/b/ gives b.
      return new File(codebaseStr).getName();
   }

   /**
    * Set the data server endpoint; when null, derive it from the codebase host.
    *
    * @param dataServerEndpointParm
    */
   protected void setDataServerEndpoint(String dataServerEndpointParm) {
      if (dataServerEndpointParm != null) {
         dataServerEndpoint = dataServerEndpointParm;
      }
      else {
         dataServerEndpoint = codebaseStr;
         try {
            URL serverUrl = new URL(dataServerEndpoint);
            int port = serverUrl.getPort();
            if (port > 0) {
               dataServerEndpoint = serverUrl.getProtocol() + "://" + serverUrl.getHost() + ":" + serverUrl.getPort();
            }
            else {
               dataServerEndpoint = serverUrl.getProtocol() + "://" + serverUrl.getHost();
            }
         }
         catch (MalformedURLException ex) {
            dataServerEndpoint = "https://server.example";
         }
      }
      logMsg("dataServerEndpoint set to:" + dataServerEndpoint);
   }

   protected void setupLogName() {
      logFileName = About.getWepsHome().getAbsolutePath() + "/.weps/WEPS_Bootloader/log/WebStartBoot.log";
      loggingReady = true;
   }

   /**
    * Truncate the log file when it exceeds the maximum length.
    *
    * @return 0 = no action, 1 = truncated, -1 = truncation failed
    */
   protected int checkLog() {
      // A log of 3,500,000 bytes skips 1,500,000 bytes, moves on to the next newline and copies
      // the rest, keeping roughly the final two million bytes under the original name. If the copy
      // fails, the renamed backup is kept and the result stays -1.
      int result = 0;
      if (logFileName != null) {
         File f = new File(logFileName);
         if (f.length() > MAX_LOG_LENGTH) {
            logger.log(Level.WARN, "checkLog: log exceeds max length, truncating");
            result = -1;
            // The log is renamed first so that the copy can write a new file under the original
            // name; a log that cannot be renamed is left whole. The result stays -1 until the copy
            // finishes.
            if (!f.renameTo(new File(f.getParentFile(), "logTmp.bak"))) {
               return result;
            }
            File tmpf = new File(f.getParentFile(), "logTmp.bak");
            // find approximately where we want to cut off beginning
            // setup streams
            try (FileOutputStream outStream = new FileOutputStream(f);
                  FileInputStream inStream = new FileInputStream(tmpf)) {
               // Skips the log length minus MAX_LOG_LENGTH plus one million bytes, which leaves
               // about two million bytes to copy.
               inStream.skip(tmpf.length() - MAX_LOG_LENGTH + 1000000); // skip forward
                                                                        // skip to next eol
               while (inStream.read() != (byte)'\n');
               // setup io buffers
               byte[] buffer = new byte[1000];
               int count;
               while ((count = inStream.read(buffer)) > 0) {
                  outStream.write(buffer, 0, count);
               }
               outStream.close();
               inStream.close();
               tmpf.delete();
               result = 1;
            }
            catch (FileNotFoundException fnfe) {
               logger.log(Level.WARN, "checkLog: file error, done");
            }
            catch (IOException ioe) {
               logger.log(Level.WARN, "checkLog: file error, done");
            }
         }
      }
      return result;
   }

   /**
    *
    * @return true if the cfg folder exists and the lib folder holds files
    */
   protected boolean wepsIsInstalled() {
      // workingDirFull ends with a slash here, so cfg names a subfolder of it. Every branch also
      // records the result in unpacked for other code to read.
      if (workingDirFull != null && (new File(workingDirFull + "cfg").exists())) {
         if (libDirFull != null && (new File(libDirFull).exists())) {
            if (new File(libDirFull).isDirectory() && !isLibDirEmpty()) {
               logger.log(Level.INFO,
                       "isWepsInstalled: true: path=" + (workingDirFull != null ? workingDirFull : ""));
               unpacked = true;
               return true;
            }
            else {
               unpacked = false;
               return false;
            }
         }
         else {
            unpacked = false;
            return false;
         }
      }
      else {
         unpacked = false;
         return false;
      }
   }

   /**
    * Check whether the lib folder holds no files.
    *
    * @return True = yes, no jar files in here anymore or there never were any
    */
   protected boolean isLibDirEmpty() {
      // The caller has already checked isDirectory, because list() returns null for a path that is
      // not a directory.
      String[] files = new File(libDirFull).list();
      if (files.length > 0) {
         return false;
      }
      else {
         return true;
      }
   }

   /**
    * Delete the current build folder, or all WEPS files, after confirmation.
    */
   protected void newUninstall(boolean alsoDeleteRuns, boolean uninstallAll) {
      // After one confirmation, removes either the current build folder or the whole root folder
      // with delTree. Nothing is deleted if the user declines.
      logger.log(Level.INFO, "uninstallWeps");
      if (showWsBootDialogYN("WEPS will now uninstall itself and all of its local data fles. \nPlease confirm.", true) == JOptionPane.YES_OPTION) {
         if (!uninstallAll) {
            File wepsDir = new File(buildDirFull);
            updateBootDialog("Deleting current WEPS build.\n");
            updateBootDialog("Deleting " + wepsDir.toString() + "\n");
            if (wepsDir.exists()) {
               Path wepsPath = Paths.get(wepsDir.getAbsolutePath());
               delTree(wepsPath);
            }
         }
         else {
            // Delete  ALL the build folders, data and everything
            File fullDir = new File(wepsDirFull);
            updateBootDialog("Deleting all WEPS files.\n");
            updateBootDialog("Deleting " + fullDir.toString() + "\n");
            if (fullDir.exists()) {
               Path fullPath = Paths.get(fullDir.getAbsolutePath());
               delTree(fullPath);
            }
         }
      }
   }  // newUninstall

   /**
    * Ask whether to delete the build folder when the build choices file exists.
    */
   private boolean uninstallBuildFolder() {
      // When the choices file is missing, no question is asked and the build folder is deleted.
      // Closing the dialog gives CLOSED_OPTION, which is not NO_OPTION, so it also counts as yes.
      File optionsFile = new File(msiBuildChoiceOptions);  // A simple flag - fragile for changes in the installers if you alter these scripts
      System.err.println("Options File Path: " + optionsFile.getAbsolutePath());
      if (optionsFile != null && optionsFile.exists()) {  // We are in an installed instance, so we want an option
         int choice = JOptionPane.showConfirmDialog(null, "Are your sure you want to delete the " + buildDirFull + " folder and all of its contents?\n"
                 + "Note that multiple installation instances may use the same “build” folder,\ne.g. “ARS Daily” and “ARS International Daily” both use the “ARS_Daily” build folder name.", "Delete Build Folder", JOptionPane.YES_NO_OPTION);
         if (choice == JOptionPane.NO_OPTION) {
            return false;
         }
      }
      return true;
   }

   /**
    * Remove weps folders currently created by bootWeps().
    *
    */
   protected void uninstallWeps(boolean alsoDeleteRuns, boolean uninstallAll) {
      // Deleting the build folder removes everything under it and exits at once. The later
      // per-folder questions appear only when that deletion is declined.
      logger.log(Level.INFO, "uninstallWeps");
      if (showWsBootDialogYN("WEPS will now uninstall itself and all of its local data fles. \nPlease confirm.", true) == JOptionPane.YES_OPTION) {

         if (uninstallBuildFolder()) {
            Path dirPath = Paths.get(buildDirFull);
            updateBootDialog("Deleting build dir\n");
            updateBootDialog("Deleting " + dirPath.toString() + "\n");
            delTree(dirPath);
            updateBootDialog("Weps uninstall complete.\n");
            showWsBootDialogOk("WEPS uninstall process complete.", true);
            System.exit(0);
         }
         if (!uninstallAll) {
            File programDir = new File(workingDirFull);
            File databaseDir = new File(databaseDirFull);
            // The extra argument makes No the default button, so pressing Enter keeps the program
            // and database folders.
            if (showWsBootDialogYN("Weps program and database directories:\n" + programDir.getAbsolutePath() + "\n" + databaseDir.getAbsolutePath()
                    + "\nThese are where all of the Weps program and database data are kept.\n"
                    + "(This is NOT your private run data.)\n"
                    + "Delete these Weps directories?", true, 1) == JOptionPane.YES_OPTION) {
               updateBootDialog("Deleting program and database files.\n");
               updateBootDialog("Deleting " + programDir.toString() + "\n");
               updateBootDialog("Deleting " + databaseDir.toString() + "\n");
               if (programDir.exists()) {
                  Path dirPath = Paths.get(programDir.getAbsolutePath());
                  delTree(dirPath);
               }
               if (databaseDir.exists()) {
                  Path dirPath = Paths.get(databaseDir.getAbsolutePath());
                  delTree(dirPath);
               }
               File dataHandler = new File(buildDirFull + "dataHandler");
               if (dataHandler.exists()) {
                  Path dhPath = Paths.get(dataHandler.getAbsolutePath());
                  delTree(dhPath);
               }
            }
         }
         else {
            // Delete EVERYTHING!
            File dir = new File(wepsDirFull);
            updateBootDialog("Deleting all WEPS files.\n");
            updateBootDialog("Deleting " + dir.toString() + "\n");
            if (dir.exists()) {
               Path dirPath = Paths.get(dir.getAbsolutePath());
               delTree(dirPath);
            }
         }
         // Now delete the WEPS Bootloader files in the build folder
         Path dirPath = Paths.get(buildDirFull + "/WepsBoot");
         updateBootDialog("Deleting WepsBoot dir\n");
         updateBootDialog("Deleting " + dirPath.toString() + "\n");
         delTree(dirPath);
         if (alsoDeleteRuns) {
            updateBootDialog("The delete runs functionality is no longer supported.\nBypassing...\n");
         }
      }
      updateBootDialog("Weps uninstall complete.\n");
      showWsBootDialogOk("WEPS uninstall process complete.", true);
      System.exit(0);
   }  // uninstallWeps

   /**
    * See if the WEPS data are out of date. If out of date then download the data files.
    *
    */
   protected boolean updateWeps() {
      // Decides whether to download fresh data, then downloads, records timing statistics and
      // today's date, and removes a leftover subfolder. It returns true on every path.
      logger.log(Level.INFO, "updateWeps, start");

      ConfigData configData = loadConfigData();
      boolean doUpdate = false;

      // 1. DATA BUILD UPDATE
      // see if ARS/NRCS has an update condition for the installed data files
      if (!checkInstalledWepsDataVerCurrent()) {
         System.err.println("checkInstalledWepsDataVerCurrent() returned false");
         doUpdate = true;
         if (clearFilesCacheOnUpdate) {
            clearFilesCache();
         }
      }
      else {  //If no build update required, then check local data update schedule frequency
         String updateFreqStr = configData.getData("CD-WS-UpdateFreq");  // Get the update frequency parameter
         if (updateFreqStr != null) {
            System.out.println("WEPS is set to update every " + updateFreqStr + " days.");
            // then check when last update occurred
            String updateLastStr = configData.getData("CD-WS-UpdateLast");  // When was the last update performed?
            System.out.println("Updated last on this date: " + updateLastStr);
            LocalDate lastDate = null;
            if (updateLastStr != null) {
               try {
                  System.out.println("Last update was on " + updateFreqStr);
                  lastDate = LocalDate.parse(updateLastStr);
                  System.out.println("lastDate is: " + lastDate + " and LocalDate.now is: " + LocalDate.now());
               }
               catch (DateTimeParseException ex) {
                  System.err.println("WARNING: Incorrectly formatted update date. Correcting and assuming update.");
                  doUpdate = true;
               }
            }
            if (lastDate != null) {
               long elapsedDays = ChronoUnit.DAYS.between(lastDate, LocalDate.now());
               System.out.println("Days since last update: " + elapsedDays);
               // For example, with a frequency of 15, a last update 16 days ago gives 16 > 15 and
               // triggers an update, while 15 days does not. A frequency that is not a number
               // throws NumberFormatException out of this method.
               if (elapsedDays > new Integer(updateFreqStr)) {
                  doUpdate = true;
               }
            }
            else
            {
               System.err.println("WARNING: Invalid or missing last update date in config entry." +
                       "Assuming update is required.");
               logger.log(Level.INFO, "updateWeps: WS invalid/missing last update in config entry(CD-WS-UpdateLast)");
               logger.log(Level.INFO, "updateWeps: WS last update value:" + updateLastStr);
               logger.log(Level.INFO, "updateWeps: WS assuming update");
               doUpdate = true;
            }
         }
         else
         {
            System.err.println("WARNING: Invalid or missing update frequency in config entry." +
                    "Setting default update frequency to 15 and updating.");
            logger.log(Level.INFO, "updateWeps: WS invalid/missing update frequency in config entry(CD-WS-UpdateFreq)");
            logger.log(Level.INFO, "updateWeps: WS assuming update");
            doUpdate = true;
            logger.log(Level.INFO, "updateWeps: WS setting a default update frequency in config to : 15");
            // Writes the default back so later runs find a frequency and follow the day-count
            // rule.
            configData.setData("CD-WS-UpdateFreq", "15");
            configData.save();
         }
      }
      System.out.println("DOUPDATE IS AS FOLLOWS: " + doUpdate);
      // Check dates and download new data if out-of-date or missing
      if (doUpdate) {
         String endPoint = "";
         WsWepsInstaller wsInstallerMain = null;
         endPoint = configData.getData("CD-SC-dataHandler-endpoint");
         logger.log(Level.INFO, "updateWeps:  getting data endpoint from config before launch:" + endPoint);
         // The suffix from the CSIP data instance is added to the endpoint stored in the config by
         // initConfigData.
         endPoint = endPoint + CsipDataInstance.endpointExtData;
         wsInstallerMain = new WsWepsInstaller(endPoint);
         wsInstallerMain.addMessage("Checking for updates to the WEPS program data files.");
         if (isNRCSMode) {
            wsInstallerMain.setNRCSMode();
         }
         long downloadTime = System.currentTimeMillis();
         System.err.println("Calling doNewDownload in the update process.");
         // Downloads the data through the CSIP interface first; the installer then runs against
         // the build folder, and waitForFinish returns its average speed.
         doNewDownload();
         logger.log(Level.INFO, "updateWeps: working dir:" + workingDirFull);
         try {
            wsInstallerMain.doInstall(buildDirFull, workingDirName);
         }
         catch (Exception e) {
            logger.log(Level.ERROR, "Failed to do CSIP data download.");
         }
         float downloadSpeedAvg = wsInstallerMain.waitForFinish();
         logger.log(Level.INFO, "updateWeps: download speed average:" + String.format("%,.2f", downloadSpeedAvg) + " bytes/sec");
         downloadTime = System.currentTimeMillis() - downloadTime;
         logger.log(Level.INFO, "updateWeps: download elapsed time:" + String.format("%,d", downloadTime / 1000) + " seconds");
         configData.setData("CD-WS-DownloadSpeedActualAverage", String.format("%,.2f", downloadSpeedAvg));
         configData.setData("CD-WS-DownloadTimeActual", String.format("%,d", downloadTime / 1000));
         // Written only after a download, so an interrupted or skipped update leaves the previous
         // date for the next run's day count.
         configData.setData("CD-WS-UpdateLast", LocalDate.now().toString());
         configData.save();

         try {
            // Deletion failure is ignored; a missing folder is not an error for deleteDirectory.
            FileUtils.deleteDirectory(new File(workingDirFull, "NRCS"));
         }
         catch (IOException e) {
         }
      }

      return true;
   }  //updateWeps

   /**
    *
    * @return the default ConfigData loaded from the main and user config files
    */
   protected ConfigData loadConfigData() {
      String userConfig = null;
      // mainConfigFile is already the full path (the constructor prefixed it with user.home).
      TFile mainConfig = new TFile(mainConfigFile).getCanOrAbsFile();
      logger.log(Level.INFO, "loadConfigData: mainConfigFile = " + mainConfigFile);

      // For example, the prefix devWSNRCS_ with version 2.1.14 and a main config named nrcs.cfg
      // gives a user config of root/devWSNRCS_2.1.14/nrcs.cfg.
      devWSFolder = About.getUserWepsRoot().getAbsolutePath() + "/" + devWString + versionLine + "/";
      userConfig = devWSFolder + mainConfig.getName();
      
      System.out.println("versionLine: " + versionLine);
      
      if (userConfig == null) {
         logger.log(Level.INFO, "userConfig is null.");
         devWSFolder = About.getUserWepsRoot().getAbsolutePath() + "/" + devWString + versionLine + "/";
         userConfig = devWSFolder + mainConfig.getName();
         logger.log(Level.INFO, "Null userConfig set to: " + userConfig);
      }
      logger.log(Level.INFO, "userConfig set to: " + userConfig);
      // The main config is read from its full path inside the working folder and the user config
      // from the versioned dev folder. Callers receive ConfigData.getDefault() after this load.
      ConfigData.getDefault().load(mainConfig, new TFile(userConfig).getCanOrAbsFile());
      return ConfigData.getDefault();
   }  // loadConfigData

   /**
    *
    * @return true
    */
   protected boolean initConfigData() {

      // Loads the config first so that the user config folder is resolved, then records the
      // endpoints and today's date and saves. It returns true on every path.
      ConfigData configData = loadConfigData();
      configData.setData("CD-WS-InstallerEndpoint", dataServerEndpoint);
      configData.setData("CD-SC-dataHandler-endpoint", dataServerEndpoint);
      configData.setData("CD-WS-UpdateLast", LocalDate.now().toString());
      configData.save();
      
      return true;
   }  // initConfigData

   /**
    *
    * @return true if both the desktop and the start menu shortcuts exist
    */
   protected boolean checkShortcuts() {
      // Both the desktop shortcut and the start menu shortcut must exist for the result to stay
      // true. On Windows the file system view's home directory is the desktop.
      boolean res = true;
      String desktopPath = FileSystemView.getFileSystemView().getHomeDirectory().getAbsolutePath();
      if (desktopPath != null) {
         File desktopShortcut = new File(desktopPath + "/WEPS NRCS daily.lnk");
         if (!desktopShortcut.exists()) {
            System.out.println("checkShortcuts: no desktop shortcut");
            res = false;
         }
      }
      String startMenuPath = System.getProperty("user.home");
      if (startMenuPath != null) {
         File menuShortcut = new File(startMenuPath + "/Start Menu/Programs/WEPS/WEPS NRCS daily/WEPS NRCS daily.lnk");
         if (!menuShortcut.exists()) {
            System.out.println("checkShortcuts: no menu shortcut");
            res = false;
         }
      }
      return res;
   }  // checkShortcuts

   /**
    * Delete the cached database folders.
    */
   protected void clearFilesCache() {
      // The cache sits next to the working folder. Each subfolder is deleted on its own, so one
      // failure is logged and the rest still go, while a missing subfolder is skipped quietly.
      File cacheDir = new File(workingDirFull + "/../filesCache");
      try {
         FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Crops"));
      }
      catch (IOException ex) {
         logger.log(Level.ERROR, "clearFilesCache: delete dir failed: CrLmod Crops");
      }
      try {
         FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Managements"));
      }
      catch (IOException ex) {
         logger.log(Level.ERROR, "clearFilesCache: delete dir failed: CrLmod Managements");
      }
      try {
         FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Operations"));
      }
      catch (IOException ex) {
         logger.log(Level.ERROR, "clearFilesCache: delete dir failed: CrLmod Operations");
      }
      try {
         FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Residues"));
      }
      catch (IOException ex) {
         logger.log(Level.ERROR, "clearFilesCache: delete dir failed: CrLmod Residues");
      }
      try {
         FileUtils.deleteDirectory(new File(cacheDir, "Prism"));
      }
      catch (IOException ex) {
         logger.log(Level.ERROR, "clearFilesCache: delete dir failed: Prism");
      }
      try {
         FileUtils.deleteDirectory(new File(cacheDir, "Soils"));
      }
      catch (IOException ex) {
         logger.log(Level.ERROR, "clearFilesCache: delete dir failed: Soils");
      }

   }  // clearFilesCache 

   /**
    *
    * @param msg
    * @param showWepsIcon
    *
    * @return 0 for Yes, 1 otherwise
    */
   protected static int showWsBootDialogOk(String msg, boolean showWepsIcon) {
      // With OK as the only button, the result is 1 whether the user presses it or closes the
      // window.
      return (showWsBootDialog(new Object[]{msg}, JOptionPane.INFORMATION_MESSAGE,
              JOptionPane.DEFAULT_OPTION, new String[]{"OK"}, showWepsIcon));
   }

   /**
    *
    * @param msg
    * @param showWepsIcon
    *
    * @return 0 for Yes, 1 otherwise
    */
   protected static int showWsBootDialogYN(String msg, boolean showWepsIcon) {
      // The result is 0 only when Yes is pressed, which equals JOptionPane.YES_OPTION in the
      // callers' comparisons.
      return (showWsBootDialog(new Object[]{msg}, JOptionPane.QUESTION_MESSAGE,
              JOptionPane.YES_NO_OPTION, new String[]{"Yes", "No"}, showWepsIcon));
   }

   /**
    *
    * @param msg
    * @param showWepsIcon
    * @param defaultOption
    *
    * @return 0 for Yes, 1 otherwise
    */
   protected static int showWsBootDialogYN(String msg, boolean showWepsIcon, int defaultOption) {
      // defaultOption indexes the Yes/No labels, so 1 makes No the focused button.
      return (showWsBootDialog(new Object[]{msg}, JOptionPane.QUESTION_MESSAGE,
              JOptionPane.YES_NO_OPTION, new String[]{"Yes", "No"}, showWepsIcon, defaultOption));
   }

   /**
    * Deletes all files and subdirectories under treePath, including treePath itself. Stops at the first failed deletion.
    *
    * @param treePath
    */
   private void delTree(Path treePath) {
      //recursively delete the file system tree under directory treePath
      dlg.setName("Uninstall local Weps files");
      dlg.setVisible(true);
      dlg.appendText("Getting file count\n");
      // Only regular files are counted, so the progress maximum leaves out the folders that are
      // also deleted and counted as progress.
      int fileCnt = countFiles(new File(treePath.toString()));
      dlg.setProgressMax(fileCnt);
      dlg.appendText("Deleting WEPS application files\n");
      try {
         // Files are deleted as they are visited and each folder after its contents, so every
         // folder is empty when it is removed. The first IOException ends the walk.
         Files.walkFileTree(treePath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
               Files.delete(file);
               dlg.incProgress();
               return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
               Files.delete(dir);
               dlg.incProgress();
               return FileVisitResult.CONTINUE;
            }
         });
      }
      catch (IOException ex) {
         logger.log(Level.ERROR, "Exception in delTree:" + ex, true);
      }
      finally {
         dlg.setVisible(false);
      }
   }

   /**
    * Recursively counts regular files. listFiles returns null for a non-directory or on an I/O
    * error, which counts as zero.
    */
   private int countFiles(File file) {
      File[] files = file.listFiles();
      int count = 0;

      if (files != null) {
         for (File f : files) {
            if (f.isDirectory()) {
               count += countFiles(f);
            }
            else {
               count += 1;
            }
         }
      }
      return count;
   }

   /**
    *
    * @param msg
    */
   public static void updateBootDialog(String msg) {
      // Without Boot's window (under WebStartBoot, or a caller of the downloader alone) there is
      // nothing to show the message in.
      if (dlg != null) {
         dlg.appendText(msg);
      }
   }

   /**
    * Only updates the very last line.
    *
    * @param msg
    */
   public static void replaceLastLine(String msg) {
      // Unlike updateBootDialog, this does not check for a missing dialog.
      dlg.eraseLastLine();
      dlg.appendText(msg);
   }

   /**
    *
    * @param msg
    * @param msgType
    * @param optionType
    * @param options
    * @param showWepsIcon
    *
    * @return 0 for Yes, 1 otherwise
    */
   protected static int showWsBootDialog(Object[] msg, int msgType, int optionType, String[] options,
           boolean showWepsIcon) {
      // Focuses the first option by default.
      return showWsBootDialog(msg, msgType, optionType, options, showWepsIcon, 0);
   }

   /**
    *
    * @param msg
    * @param msgType
    * @param optionType
    * @param options
    * @param showWepsIcon
    * @param defaultOption
    *
    * @return 0 for Yes, 1 otherwise
    */
   protected static int showWsBootDialog(Object[] msg, int msgType, int optionType, String[] options,
           boolean showWepsIcon, int defaultOption) {

      // Prepends a scaled 50x50 icon to the message. The dialog is application-modal, so
      // setVisible blocks until the user answers. The chosen label is then mapped to 0 when it
      // contains Yes; a closed window leaves the value null, which keeps 1.
      int ret = 1;
      if (showWepsIcon == true) {
         
         ImageIcon wepsIcon = new ImageIcon(new ImageIcon(About.getWeruIconImage()).getImage().
                 getScaledInstance(50, 50, java.awt.Image.SCALE_SMOOTH));
         ArrayList<Object> t = new ArrayList<>();
         t.add(wepsIcon);
         t.add(msg);
         msg = t.toArray();
      }
      JOptionPane pane = new JOptionPane(msg, msgType, optionType, null,
              options, options[defaultOption]);
      JDialog dialog = pane.createDialog("Weps Manager message");
      dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      dialog.setAlwaysOnTop(true);
      dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      dialog.setVisible(true);

      Object o = pane.getValue();
      if (o != null) {
         ret = ((String) o).contains("Yes") ? 0 : 1;
      }
      return ret;
   }  // showWsBootDialog

   /**
    *
    * @param ver
    */
   public void setMinDataVer(String ver) {
      minDataVer = ver;
   }

   /**
    *
    * @param val
    */
   public void setClearFilesCacheOnUpdate(boolean val) {
      clearFilesCacheOnUpdate = val;
   }

   /**
    *
    * @param msg
    */
   protected void logMsg(String msg) {
      logMsg(msg, false);
   }

   /**
    *
    * @param msg
    * @param isError
    */
   protected void logMsg(String msg, boolean isError) {
      // Messages sent before logging is marked ready are dropped rather than queued.
      if (loggingReady) {
         if (isError) {
            logger.error("Boot: " + msg);
         }
         else {
            logger.info("Boot: " + msg);
         }
      }
   }

   /**
    *
    * @return the boot message dialog
    */
   public static downloadProgressDialog getMsgDlg() {
      return dlg;
   }

   /**
    * Set the *real* Java user directory (current directory) to the working folder.
    *
    * @return true if the working folder exists and was set
    */
   public boolean setUserDir() {
      // Unlike setWorkingDirectory, this never creates the folder; it only points user.dir at a
      // folder that already exists.
      File directory = new File(workingDirFull).getAbsoluteFile();
      // Ensure we have this dir  
      if (directory.exists()) {
         System.setProperty("user.dir", directory.getAbsolutePath());
         logger.log(Level.INFO, "user.dir (working directory) is now set to: " + System.getProperty("user.dir"));
         return true;
      }
      else {
         logger.log(Level.INFO, "user.dir (working directory) NOT set, System.getProperty(\"user.dir\") path is currently: " + System.getProperty("user.dir"));
         return false;
      }
   }

   /**
    *
    *
    * @param ms
    */
   public static void dialogupwait(int ms) {
      try {
         Thread.sleep(ms);
      }
      catch (InterruptedException ex) {
         // Restores the interrupt flag so later code can still see the interruption.
         Thread.currentThread().interrupt();
      }
   }

} // end class Boot
