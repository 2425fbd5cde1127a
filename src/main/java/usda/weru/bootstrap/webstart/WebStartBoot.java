/*
 * Starts the desktop program under Java Web Start and installs, updates or uninstalls its data.
 * main reads the command-line options and then takes one path: it exits for a cache-only run,
 * clears the Web Start cache, uninstalls, or installs or updates the data and launches the program
 * through a further javaws process. Nearly every location is built from two shared strings: the
 * codebase URL, from the JNLP BasicService or an option, and the working folder under the user
 * root from About. The normal order is initInstallBoot, then installOrUpdateWeps, then bootWeps.
 * logMsg writes nothing until setupLogging has succeeded. A fresh install downloads all data
 * through WsWebstartInstaller and stores endpoints and download statistics in ConfigData; later
 * runs download again only when the data version or the update interval requires it.
 */
package usda.weru.bootstrap.webstart;

import de.schlichtherle.truezip.file.TFile;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.DateFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import javax.jnlp.BasicService;
import javax.jnlp.DownloadService;
import javax.jnlp.DownloadService2;
import javax.jnlp.IntegrationService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import usda.weru.bootstrap.webstart.installer.WsWebstartInstaller;
import usda.weru.bootstrap.webstart.installer.downloadProgressDialog;
import usda.weru.util.About;
import usda.weru.util.ConfigData;
import usda.weru.util.Log4jWepsConfigurationFactory;
import usda.weru.util.Util;
import usda.weru.weps.webstart.CsipRunner.WsCsipRunner;
import usda.weru.weps.webstart.wepsModelessDialog;

import weps.ws.JettyWebstart.CsipInstance.CsipDataInstance;

/**
 * Handles startup of weps from Java web start. Also installs Weps and all data
 * files.
 *
 */
public class WebStartBoot {

    static {
        // As in Boot: log4j reads these when LogManager is first touched, so they are set before
        // anything logs.
        System.setProperty("log4j.configurationFactory", Log4jWepsConfigurationFactory.class.getName());
        System.setProperty("log4j.configurationFile", "usda/weru/util/log4jWeps.xml");
        // Sends java.util.logging output through the log4j bridge, so messages from libraries that
        // use the JDK logger end up in the same log4j configuration and file.
        System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
        // Under javaws log4j cannot tell its caller's class loader, so one logging context serves
        // the whole program (otherwise updateLogFileName reconfigures another context).
        System.setProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.selector.BasicContextSelector");
    }

    /**
     * Printed to stderr before any option is read and shown in the boot dialog by initMsgDialog.
     */
    protected final static String WSB_VERSION = "1.0.1";

    /**
     * Config path relative to the working folder. loadConfigData resolves it with Util.parse and
     * writes the resolved text back here, and setNrcsMode changes its ".cfg" suffix.
     */
    protected String mainConfig;
    /**
     * Codebase URL with forward slashes, or null when neither the JNLP service nor
     * -wsSetCodebaseDebug supplied one. Nearly every jnlp name and the default data endpoint are
     * derived from it, so hasCodeBase guards install and boot.
     */
    protected String codeBaseStr;
    /**
     * Name of the launch jnlp. Its "launch-" prefix is rewritten to form the launch-local and
     * uninstall names, so a name without that prefix leaves those names unchanged.
     */
    protected String launchJnlpName;
    protected String versionName;
    /**
     * When set, updateWeps removes the cached data folders under filesCache before it downloads
     * data for an out-of-date install.
     */
    protected boolean clearFilesCacheOnUpdate;
    /**
     * Minimum installed data version as "major.minor.patch". An empty string turns the version
     * check off.
     */
    protected String minDataVer;

    private Logger logger;

    /**
     * Set only for a fresh install. It makes spawnWeps invoke the server launch jnlp, because the
     * local copy does not exist before installWepsData runs.
     */
    private boolean isInstall;
    private boolean isNRCSMode;
    /**
     * Absolute working folder, the user root plus workingDirName, always with forward slashes.
     * Data, config, cache and the version file are all located from it.
     */
    private String workingDirFull;
    private String workingDirName;
    /**
     * Base URL of the data service. installWepsData adds CsipDataInstance.endpointExtData to it,
     * and initConfigData stores it so that updateWeps can read it back on later runs.
     */
    private String dataServerEndpoint;

    protected String logFileName;
    /**
     * Gate for logMsg. It stays false until setupLogging finds the log4j factory, and every
     * message logged before then is dropped.
     */
    private boolean loggingReady;

    /**
     * Static flag, set to true by every construction, that tells other code this run started
     * through the Web Start boot.
     */
    public static boolean isWebstart = false;
    /**
     * Screen offsets for the boot, cache and delete dialogs. Each is used for both x and y, so the
     * dialogs open staggered down and to the right.
     */
    private static final int BOOT_DLG_X=40;
    private static final int CACHE_DLG_X=80;
    private static final int DEL_DLG_X=120;

    // Specified minimum jnlp date.
    // Any existing jnlp newer than this must be from a ver
    //than we want to continue to use, any older then should be forced recopy
    private static final String minWepsJnlpDateStr = "Sep 26, 2018";
    /**
     * Set when the server launch jnlp is missing from the Web Start cache. spawnWeps then invokes
     * the server jnlp for this run instead of the local copy.
     */
    private boolean updateJnlpInvocation;
    protected String jnlpMenuPath;
    
    /**
     * Modeless progress window that shows boot messages. main shows it before the options are
     * read, so it also appears on cache-only and uninstall runs.
     */
    protected wepsModelessDialog bootMsgDlg;

    /**
     * Fields get their defaults before setWorking and setCodeBaseAuto run. Those two calls log,
     * but their messages are dropped because logging is not ready yet. Their results can still be
     * changed later by -working, -wsBuildName and -wsSetCodebaseDebug.
     */
    public WebStartBoot() {
        isWebstart = true;
        mainConfig = "cfg/weps_ws.cfg";
        isInstall = false;
        isNRCSMode = false;
        dataServerEndpoint = "https://data-server.example";
        logFileName = null;
        workingDirFull = null;
        workingDirName = null;
        loggingReady = false;
        launchJnlpName = "launch-local-weps.jnlp";
        clearFilesCacheOnUpdate = false;
        minDataVer = "";
        updateJnlpInvocation = false;
        jnlpMenuPath = null;
        bootMsgDlg = new wepsModelessDialog();
        setWorking(null);
        setCodeBaseAuto();
    }
    
    /**
     * Options are handled left to right, and each option that takes a value reads the next
     * argument. For example, "-wsLaunchName launch-weps-nrcs.jnlp" sets the name and switches to
     * NRCS mode, because the name contains "nrcs". If such an option is the last argument, reading
     * its value throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {

        //log here first thing....
        //because arg may not be understood.
        System.err.println("Starting... bootloader version:"+WSB_VERSION);

        // Flags for actions that must wait until every option has been read, because settings that
        // come later in the argument list, such as -working, still affect them.
        boolean 
            main_runLocalInstallServer=false,
            main_wsUninstall=false,
            main_wsUninstallAllWepsVersions=false,
            main_wsClearCache=false,
            main_addUninstallRuns=false,
            main_useCert=false;

        // Construction already works out the codebase and the default working folder, so options
        // below only override values that are set.
        WebStartBoot wsb = new WebStartBoot();
        wsb.initMsgDialog();
        // idx is advanced inside value options so that the value is not read again as a command.
        // argIdx follows the same position and is used only to echo the value.
        for (int idx = 0; idx < args.length; idx++) {
            String cmd = args[idx].trim();
            int argIdx = idx;
            if (argIdx==0) System.out.println("Boot: args="+Arrays.toString(args));
            System.out.println("Boot: cmd="+cmd);
            switch (cmd) {
                case "-wsSetCodebaseDebug": //debug only command for development/ testing
                    // Overrides the codebase found through BasicService. It is also the only way
                    // to get one when the JNLP lookup fails.
                    idx++; 
                    wsb.setCodeBase(args[idx]);
                    System.out.println("Boot: arg="+args[++argIdx]);
                    break;
                case "-wsUninstall":
                    main_wsUninstall=true;
                    break;
                case "-wsUninstallAll":
                    main_wsUninstall=true;
                    main_wsUninstallAllWepsVersions=true;
                    break;
                case "-wsClearJavaCache":
                    main_wsClearCache=true;
                    break;
                case "-wsMinDataVer":
                    idx++; 
                    wsb.setMinDataVer(args[idx]);
                    System.out.println("Boot: arg="+args[++argIdx]);
                    break;
                case "-wsLaunchName":
                    idx++; 
                    wsb.setLaunchJnlpName(args[idx]);
                    System.out.println("Boot: arg="+args[++argIdx]);
                    break;
                case "-wsBuildName":
                    idx++; 
                    About.setWsBuildName(args[idx]);
                    System.out.println("Boot: arg="+args[++argIdx]);
                    // The user root is reset after the build name changes, and the working folder
                    // is rebuilt from the name already stored, so an earlier -working value is
                    // kept under the new root.
                    About.setUserWepsRoot(null);
                    wsb.resetWorking();
                    break;
                case "-wsJavaMenuPath":
                    idx++; 
                    wsb.setJnlpMenuPath(args[idx]);
                    System.out.println("Boot: arg="+args[++argIdx]);
                    break;
                case "-wsClearFilesCacheOnUpdate":
                    wsb.setClearFilesCacheOnUpdate(true);
                    break;
                case "-working":
                    idx++; 
                    wsb.setWorking(args[idx]);
                    System.out.println("Boot: arg="+args[++argIdx]);
                    break;
                case "-cfg":
                    // Setting -cfg after an NRCS launch name replaces the "_nrcs" config name that
                    // setNrcsMode already made. Setting it before lets setNrcsMode rewrite it.
                    idx++; wsb.setMainCfg(args[idx]);
                    System.out.println("Boot: arg="+args[++argIdx]);
                    break;
                case "-wsDataUrl":
                    idx++;
                    wsb.setDataServerEndpoint(args[idx]);
                    System.out.println("Boot: arg="+args[++argIdx]);
                    break;
                case "-wsInstallLocalServer":
                    main_runLocalInstallServer=true;
                    break;
                case "-wsUseWepsCert":
                    main_useCert=true;
                    break;
                case "-wsAddUninstallRuns":
                    main_addUninstallRuns=true;
                    break;
                case "-MEHTEST":
                    System.exit(0);
                default:
                //ignore any unknown options
            }
        }
        
        // A child started with the cacheOnly property, as spawnUninstall does, ends here after Web
        // Start has cached its jnlp. Nothing is installed or launched.
        if (wsb.isCacheOnly()) {
            System.exit(0);
        }

        // Check for commands that don't need full installer and exit the program
        
        if(main_wsClearCache)
        {
            // This path and the uninstall path run before initInstallBoot, so their logMsg calls
            // are dropped. Progress is shown only through dialogs and stdout.
            wsb.clearJavaWebStartCache();
            wsb.showWsBootDialogOk(
                    "Java cache cleared, exiting Webstart utility ... "
                    , false
            );
            System.exit(0);
        }
        else if (main_wsUninstall) 
        {
            // Uninstall ends by clearing the whole Web Start cache as well, in addition to the
            // cached entries it removes itself.
            wsb.getMsgDlg().appendText("Uninstalling WEPS.\n");
            wsb.uninstallWeps(main_addUninstallRuns
                ,main_wsUninstallAllWepsVersions
            );
            wsb.clearJavaWebStartCache();
            System.exit(0);
        }
        
        // The certificate must be installed before installOrUpdateWeps, so that the HTTPS
        // downloads use the new default SSL context.
        wsb.initInstallBoot(main_useCert); //initialize Webstart installer
        wsb.installOrUpdateWeps(main_runLocalInstallServer);
        wsb.bootWeps();
        System.exit(0);
    }

    /**
     * Same as initInstallBoot(false): logging only, and the default SSL context is left as it is.
     */
    protected void initInstallBoot() {
        initInstallBoot(false);
    }

    /**
     * The order is fixed. The name must exist before checkLog, and checkLog renames the file
     * before log4j opens it. Its result can only be logged once setupLogging has run.
     */
    protected void initInstallBoot(boolean useCert) {
        setupLogName();
        // Returns 1 if the log was trimmed, -1 if trimming failed, and 0 if nothing was done.
        int res=checkLog();
        setupLogging();
        if (res>0) logMsg("checkLog: log successfully truncated");
        else if (res<0) logMsg("checkLog: log truncate failed");
        if (useCert) insertWepsCert();
    }

    /**
     * A missing working folder or a missing local launch-local jnlp counts as not installed, so
     * the full data install runs again in either case.
     */
    protected void installOrUpdateWeps(boolean runLocalInstallServer) {
        //if not installed, install it,
        //else if installed, check for updates
        if (hasCodeBase()) {
            // A false result also comes after an earlier install whose createLocalJnlpCopy failed,
            // because isWepsInstalled checks for that copy.
            if (!isWepsInstalled()) {
                File tFile;
                // Set first so that bootWeps launches from the server jnlp; the local copy is
                // created only near the end of installWepsData.
                setIsInstall();
                bootMsgDlg.appendText("weps not yet installed\n");
                // install whole package including data files
                tFile = new File(workingDirFull);
                if (!tFile.exists()) {
                    tFile.mkdirs();
                } 
                bootMsgDlg.appendText("Doing data install.\n");
                logMsg("Doing data install.");
                // When runLocalInstallServer is set, data comes from a data endpoint started on
                // localhost; otherwise it comes from dataServerEndpoint.
                installWepsData(runLocalInstallServer);
                bootMsgDlg.appendText("Caching the Uninstall process.\n");
                logMsg("Caching the Uninstall process.");
                // as part of welcome, cache the uninstall app,
                //   so that it will be immediately available
                spawnUninstall();

            } else {
                bootMsgDlg.appendText("Checking for updates.\n");
                logMsg("Checking for updates.");
                // updateWeps first refreshes the local jnlp if it is too old, then downloads data
                // only when the version or the update interval calls for it.
                updateWeps(runLocalInstallServer);
            }
        } else {
            logMsg("No CodeBase set, cannot install WEPS");
        }
    }

    /**
     * When the installed data is below minDataVer, the program is not started. Otherwise the
     * program is spawned and this method waits for it to show that it is running.
     */
    protected void bootWeps() {
        if (hasCodeBase()) {
            // check and see if the current installed weps data is far enough
            // along that we can run it.
            if (!checkInstalledWepsDataVerCurrent()) {
                // Each message goes both to the log and to the boot dialog, and the OK dialog then
                // blocks until the user closes it.
                logMsg("Minimum data versions specified for this version of Weps.");
                logMsg("Actual installed version is not sufficient, exiting.");
                logMsg("Sepcified version:" + minDataVer);
                logMsg("Installed version:" + getInstalledWepsDataVer());
                bootMsgDlg.appendText("Minimum data versions specified for this version of Weps.\n");
                bootMsgDlg.appendText("Actual installed version is not sufficient, exiting.\n");
                bootMsgDlg.appendText("Sepcified version:" + minDataVer + "\n");
                bootMsgDlg.appendText("Installed version:" + getInstalledWepsDataVer() + "\n");
                showWsBootDialogOk(
                        "Minimum data versions specified for this version of Weps not found. Unable to start Weps program."
                        , false
                );
                return;
            }

            bootMsgDlg.appendText("Starting the main application.\n");
            logMsg("Starting the main application");
            // Not waited on. A failure to start is only logged, and the wait loop below then runs
            // until it times out.
            spawnWeps();

            // WEPS writes its running file in its working dir, so look there (as Boot.setUserDir)
            System.setProperty("user.dir", workingDirFull);
            // Polls once a second for at most 120 tries, about two minutes, so that the boot
            // dialog stays up until the program writes its running file. An interrupt ends the
            // wait early.
            int count=0;
            while (!About.checkWepsRunningFileExists() && count < (30*4) ) {
                try {
                    Thread.sleep(1000);
                    count++;
                } catch (InterruptedException ex) {
                    // Pushes the count past the limit so that the loop ends at once instead of
                    // ignoring the interrupt.
                    count = 30*4+1;
                }
            }

        } else {
            logMsg("No CodeBase set, cannot boot WEPS");
        }
    }

    public wepsModelessDialog getMsgDlg() {
        return bootMsgDlg;
    }
    
    
    //----------------------
    //Get Methods
    //----------------------
    protected boolean isCacheOnly() {

        // True when the jnlp.WebStartBoot.cacheOnly property contains "true", which
        // makeInvocationStr sets for spawned caching runs. A missing property gives false.
        String propFromInstall;
        try {
            //run in manually cache mode.
            propFromInstall = System.getProperty("jnlp.WebStartBoot.cacheOnly");
        } catch (IllegalArgumentException ex) {
            propFromInstall = "error";
        }
        if ( (propFromInstall != null) && (propFromInstall.contains("true")) ) {
            return true;
        }
        else {
            return false;
        }
    }

    protected void setupLogName() {
        // The log lives under the user root and not the working folder, so it is kept when the
        // data folder is deleted. WepsBoot is still removed on uninstall.
        logFileName = About.getUserWepsRoot().getAbsolutePath() + "/WepsBoot/log/WebStartBoot.log";
    }

    /**
     * Points log4j (started through Log4jWepsConfigurationFactory, see the static block) at
     * logFileName, whose folder is made first.
     */
    protected void setupLogging() {
        // log4j needs the folder to exist before it can open the file. getParentFile is never null
        // here, because the name always contains "/WepsBoot/log/".
        new File(logFileName).getParentFile().mkdirs();
        Log4jWepsConfigurationFactory logFactory = Log4jWepsConfigurationFactory.getCurrentFactory();
        // With no current factory, loggingReady stays false and every later logMsg call is dropped
        // without notice.
        if (logFactory != null) {
            logFactory.updateLogFileName(logFileName);
            logger = LogManager.getLogger(WebStartBoot.class);
            loggingReady = true;
        }
    }

    /**
     * Quotes become spaces and the ends are trimmed, so "\"My Data\"" gives My Data. A null name
     * means "Data". The result is the user root, "/", and the name, with backslashes turned into
     * slashes.
     */
    protected void setWorking(String dirName) {
        workingDirName = dirName;
        if (workingDirName != null) {
            //remove all problem chars and trim, so that is is more robust to incorrect settings
            workingDirName = workingDirName.replace('"', ' ').trim();
        } else {
            workingDirName = "Data";
        }
        // The user root from About is read at every call, which is why resetWorking can move the
        // folder after the build name changes.
        String tStr = About.getUserWepsRoot().getCanOrAbsPath() + "/" + workingDirName;
        tStr = tStr.replace('\\', '/');
        workingDirFull = tStr;
        logMsg("Setting working=" + workingDirFull);
    }

    /**
     * Rebuilds workingDirFull from the stored name, so that a changed user root takes effect
     * without losing a -working value.
     */
    protected void resetWorking() {
        setWorking(workingDirName);
    }

    protected String getworking() {
        return workingDirFull;
    }

    // marks a fresh install, so that the server launch jnlp is invoked on startup
    protected void setIsInstall() {
        isInstall = true;
    }

    protected boolean getIsInstall() {
        return isInstall;
    }

    /**
     * Switches both this class and About to NRCS mode. A config such as cfg/weps_ws.cfg becomes
     * cfg/weps_ws_nrcs.cfg. The contains check keeps a second call from adding the suffix twice.
     */
    protected void setNrcsMode() {
        isNRCSMode = true;
        About.setWsNRCSModeFlag();
        if (!mainConfig.contains("nrcs")) {
            mainConfig = mainConfig.replace(".cfg", "_nrcs.cfg");
        }
    }

    protected void setMainCfg(String dirName) {
        mainConfig = dirName;
    }
    
    /**
     * A missing codebase blocks install and boot, which only log and do nothing.
     */
    protected boolean hasCodeBase() {
        return codeBaseStr != null;
    }
    
    /**
     * The parameter hides the field, so the slashes are fixed on the argument before it is stored.
     */
    protected void setCodeBase(String codeBaseStr) {
        codeBaseStr = codeBaseStr.replace('\\', '/');
        this.codeBaseStr = codeBaseStr;
        logMsg("Setting codeBase directly: codeBaseStr=" + this.codeBaseStr);
    }
    
    /**
     * Asks the JNLP BasicService for the codebase. Outside a Web Start launch the lookup throws,
     * codeBaseStr stays null, and hasCodeBase is false unless an option sets it.
     */
    protected void setCodeBaseAuto() {
        try {
            BasicService basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            URL codeBaseUrl = basicService.getCodeBase();
            logMsg("codeBaseUrl=" + codeBaseUrl.toString());
            codeBaseStr = codeBaseUrl.toString();
            codeBaseStr = codeBaseStr.replace('\\', '/');
            logMsg("Setting codeBase auto: codeBaseStr=" + codeBaseStr);
        } catch (UnavailableServiceException ex) {
            logMsg("Failed to obtain codebase from java web start: " + ex.toString());
        }
    }

    protected void setDataServerEndpoint(String dataServerEndpointParm) {
        if (dataServerEndpointParm != null) {
            dataServerEndpoint = dataServerEndpointParm;
        } else {
            // If codeBaseStr is null or not a URL, the URL constructor throws
            // MalformedURLException and the fixed default endpoint is used.
            dataServerEndpoint = codeBaseStr;
            try {
                URL serverUrl = new URL(dataServerEndpoint);
                int port = serverUrl.getPort();
                // getPort returns -1 when the URL has no explicit port, so the ":port" part is
                // left out in that case.
                if (port > 0) {
                    dataServerEndpoint
                            = serverUrl.getProtocol() + "://" + serverUrl.getHost() + ":" + serverUrl.getPort();
                } else {
                    dataServerEndpoint
                            = serverUrl.getProtocol() + "://" + serverUrl.getHost();
                }

            } catch (MalformedURLException ex) {
                dataServerEndpoint = "https://data-server.example";
            }
        }
        logMsg("dataServerEndpoint set to:"+dataServerEndpoint);
    }

    // strips the "/WebStartBoot/..." part from the codebase
    protected String makeCodeBaseRootStr() {
        return codeBaseStr.replace('\\', '/').replaceFirst("/WebStartBoot/.*/", "");
    }

    protected String getVerDirStr() {
        return new File(codeBaseStr).getName();
    }

    protected String makeServerLaunchJnlpStr() {
        String jnlpInvocationStr = codeBaseStr.replace("WebStartBoot", "WebStartPackage");
        jnlpInvocationStr = jnlpInvocationStr + launchJnlpName;
        return jnlpInvocationStr;
    }

    protected String makeServerLaunchLocalJnlpStr() {
        String jnlpInvocationStr = codeBaseStr.replace("WebStartBoot", "WebStartPackage");
        // launch-weps.jnlp becomes launch-local-weps.jnlp. This is the server file that
        // createLocalJnlpCopy downloads.
        jnlpInvocationStr = jnlpInvocationStr + launchJnlpName.replace("launch-", "launch-local-");
        return jnlpInvocationStr;
    }

    protected String makeServerUninstallJnlpStr() {
        String jnlpInvocationStr = codeBaseStr;
        jnlpInvocationStr = jnlpInvocationStr + launchJnlpName.replace("launch-", "uninstall-");
        return jnlpInvocationStr;
    }

    /**
     * Local copy path: the user root, then /WepsBoot/, the version folder and the launch-local
     * name, for example <root>/WepsBoot/v1/launch-local-weps.jnlp. isWepsInstalled tests for this
     * file.
     */
    protected String makeLocalLaunchLocalJnlpStr() {
        String jnlpInvocationStr = About.getUserWepsRoot().getAbsolutePath();
        jnlpInvocationStr = jnlpInvocationStr.replace('\\', '/');
        jnlpInvocationStr = jnlpInvocationStr + "/WepsBoot/" + getVerDirStr();
        jnlpInvocationStr = jnlpInvocationStr + "/" + launchJnlpName.replace("launch-", "launch-local-");
        return jnlpInvocationStr;
    }
    
    protected boolean spawnWeps() {
        String jnlpInvocationStr;
        // normally the local copy of the launch jnlp is invoked.
        // On a fresh install, or when the server jnlp is not in the cache,
        //   the server launch jnlp is invoked instead.
        if (isInstall || updateJnlpInvocation) {
            // The server jnlp is used right after an install, or when its cached entry was
            // missing, so that Web Start fetches it fresh.
            jnlpInvocationStr = makeServerLaunchJnlpStr();
        } else {
            // Normally the local copy is launched. It stays fixed until checkWepsJnlpUpdate copies
            // it again.
            jnlpInvocationStr = makeLocalLaunchLocalJnlpStr();
        }

        File dir = new File(workingDirFull);
        
        // No cacheOnly flag here, so the child runs fully.
        ArrayList<String> runCmd = makeInvocationStr(jnlpInvocationStr, false, false);
        ProcessBuilder pb = new ProcessBuilder(runCmd);
        // The child javaws starts in the working folder. This matches where bootWeps then looks
        // for the running file.
        pb.directory(dir);
        pb.redirectErrorStream(true);
        
        logMsg("Startup, javaws command line: cmd=" + runCmd);
        logMsg("Startup, directory=" + dir);
                
        try {
            pb.start();
        } catch (IOException ex) {
            logMsg("Error executing Weps startup.", true);
            logMsg(ex.getMessage(), true);
        }

        // Always returns true, even when the process failed to start.
        return true;
    }

    /**
     * Launches the uninstall jnlp with the cacheOnly flag, so Web Start downloads and caches it
     * and the child exits before doing anything. Uninstall is then available from the cache later.
     */
    protected boolean spawnUninstall() {
        String jnlpInvocationStr;
        jnlpInvocationStr = makeServerUninstallJnlpStr();

        File dir = new File(workingDirFull);

        ArrayList<String> runCmd = makeInvocationStr(jnlpInvocationStr, true, false);
        ProcessBuilder pb = new ProcessBuilder(runCmd);
        pb.directory(dir);
        pb.redirectErrorStream(true);
        
        logMsg("spawn uninstall, javaws command line: cmd=" + runCmd);
        logMsg("spawn uninstall, directory=" + dir);
                
        try {
            pb.start();
        } catch (IOException ex) {
            logMsg("Error executing Weps uninstall.", true);
            logMsg(ex.getMessage(), true);
        }

        return true;
    }

    protected ArrayList<String> makeInvocationStr(String jnlpInvocationStr) {
        return makeInvocationStr(jnlpInvocationStr, false, false);
    }

    protected ArrayList<String> makeInvocationStr(String jnlpInvocationStr, boolean addCacheOpt) {
        return makeInvocationStr(jnlpInvocationStr, addCacheOpt, false);
    }

    /**
     * Builds the argument list for ProcessBuilder, for example [javaws,
     * -J-Djnlp.WebStartBoot.cacheOnly=true, url]. The url must come last because javaws reads it
     * after its options.
     */
    protected ArrayList<String> makeInvocationStr(String jnlpInvocationStr, boolean addCacheOpt, boolean addVerbose) {

        ArrayList<String> runCmd = new ArrayList<>();
        boolean debugTermWindow = false;
        
        runCmd.add("javaws");
        if (addVerbose) runCmd.add("-verbose");
        // -J passes the setting to the child JVM as a system property, which isCacheOnly in the
        // child then reads.
        if (addCacheOpt) runCmd.add("-J-Djnlp.WebStartBoot.cacheOnly=true");
        runCmd.add(jnlpInvocationStr);
        
        // adopt for linux to also optionally add gnome terminal for debugging
        if (debugTermWindow) {
            ArrayList<String> runCmdDebug = new ArrayList<>();
            runCmdDebug.add("/usr/bin/gnome-terminal");
            runCmdDebug.add("-x /bin/bash -c 'pwd;$0 $1 $2 $3 $4;read -p a-key:'");
            runCmdDebug.addAll(runCmd);
            runCmd = runCmdDebug;
        }
        return runCmd;
    }

    /**
     * Both the working folder and the local launch-local jnlp must exist. The jnlp is written near
     * the end of installWepsData, so an install that stopped earlier is run again from the start.
     */
    protected boolean isWepsInstalled() {
        if ( (workingDirFull != null) && new File(workingDirFull).exists()
            && new File(makeLocalLaunchLocalJnlpStr()).exists()) {
            logMsg("WebStartBoot.java:isWepsInstalled(): true: path="
                    + (workingDirFull != null ? workingDirFull : ""));
            logMsg("WebStartBoot.java:isWepsInstalled(): makeLocalLaunchLocalJnlpStr : "
                    + makeLocalLaunchLocalJnlpStr());
            return true;
        } else {
            logMsg("WebStartBoot.java:isWepsInstalled(): false: path="
                    + (workingDirFull != null ? workingDirFull : ""));
            return false;
        }
    }

    /**
     * Compares major, then minor, then patch. A larger earlier part wins, and an equal patch
     * passes. With a minimum of 1.2.3, installed 1.3.0 and 1.2.3 pass and 1.2.2 fails. An empty
     * minimum passes, and an empty installed version fails.
     */
    protected boolean checkInstalledWepsDataVerCurrent(){
        if (minDataVer.length()==0) return true;
        boolean ret = false;
        String installVer = getInstalledWepsDataVer();
        logMsg("checkInstalledWepsDataVer: Sepcified version:"+minDataVer);
        logMsg("checkInstalledWepsDataVer: Installed version:"+installVer);
        // Both strings must be "a.b.c" with whole numbers. A version with fewer dots makes
        // substring or parseInt throw.
        if (installVer.length()>0) {
            Integer [] checkVerArray = parseVersion(minDataVer);
            Integer [] installVerArray = parseVersion(installVer);
            if (installVerArray[0].intValue() > checkVerArray[0].intValue() ) {
                ret = true;
            } else if(installVerArray[0].intValue()==checkVerArray[0].intValue()) {
                if (installVerArray[1].intValue() > checkVerArray[1].intValue() ) {
                    ret = true;
                } else if(installVerArray[1].intValue()==checkVerArray[1].intValue()) {
                    if (installVerArray[2].intValue() >= checkVerArray[2].intValue() ) {
                        ret = true;
                    }                
                }
            }
        }
        return ret;
    }

    /**
     * Splits on the first two dots into three Integers, so "2.10.4" gives {2, 10, 4}. Any text
     * after the second dot must parse as a single number.
     */
    protected Integer [] parseVersion(String verString) {
        ArrayList<Integer> list = new ArrayList<>();
        int idx1=0,idx2;
        idx2 = verString.indexOf(".");
        list.add(Integer.parseInt(verString.substring(idx1,idx2)));
        idx1 = idx2+1;
        idx2 = verString.indexOf(".",idx2+1);
        list.add(Integer.parseInt(verString.substring(idx1,idx2)));
        idx1 = idx2+1;
        list.add(Integer.parseInt(verString.substring(idx1)));
        return list.toArray(new Integer[0]);
    }
    
    /**
     * Reads only the first line of the version file next to the working dir (../dataHandler). If
     * that line contains " v ", only the text after it is kept: "weps data v 1.2.3" gives "1.2.3".
     * A missing or empty file or a read error gives "".
     */
    protected String getInstalledWepsDataVer(){
        // check file in existing install, it should be there.
        String verString = "";
        File verFile = new File(workingDirFull+"/../dataHandler/dataHandler.csip-weps-data-version.txt");
        if (verFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(verFile))) {
                verString = Objects.toString(reader.readLine(), "");
                logMsg("getInstalledWepsDataVer: file ver:"+verString);
                if (verString.length() > 3 && verString.contains(" v ") ) {
                    verString = verString.substring(verString.indexOf(" v ")+3);
                }
           } catch (FileNotFoundException ex) {
           } catch (IOException ex) {
           }
        }
        return verString;
    }

    /**
     * The installer downloads the data into the working folder. After that come, in order: the
     * stats saved to the config, the local endpoint stopped, the endpoint keys written, the local
     * jnlp copied, and the empty folders created. Returns false only when a local install finds no
     * jnlp on disk.
     */
    protected boolean installWepsData(boolean useLocalInstall) {

        WsWebstartInstaller wsInstallerMain = null;

        logMsg("installWepsData: dataServerEndpoint="+dataServerEndpoint);
        
        WsCsipRunner installRunner = null;
        // The local mode serves data from the package folder on disk through a data endpoint on
        // localhost:8085, which is stopped after the download.
        if (useLocalInstall) {
            installRunner = new WsCsipRunner();
            // the endpoint handlers are run from two levels above the
            // jnlp found on disk, so strip those off of the path here.
            Path jnlpPath = findJnlpPath( makeServerLaunchJnlpStr() );
            if ( jnlpPath!=null ) {
                logMsg("installWepsData: Got a path to the jnlp on disk:"+jnlpPath);
                // The endpoint handlers sit two folders above the jnlp. For example,
                // /srv/a/WebStartPackage/v1/launch-weps.jnlp gives /srv/a/WebStartPackage.
                jnlpPath = jnlpPath.getParent().getParent();
                logMsg("installWepsData: final path:"+jnlpPath);
                installRunner.runDataEndpoint(jnlpPath.toString(),"http://localhost:8085");
                wsInstallerMain = new WsWebstartInstaller("http://localhost:8085" + CsipDataInstance.endpointExtData);
            }
        } else {
            wsInstallerMain = new WsWebstartInstaller(dataServerEndpoint + CsipDataInstance.endpointExtData);
        }
        if (wsInstallerMain == null) {
            logMsg("installWepsData: no jnlp on disk for the local install server, nothing installed", true);
            return false;
        }
        wsInstallerMain.addMessage("Installing the WEPS program data files.");
        wsInstallerMain.addMessage("This will take some time.");
        wsInstallerMain.addMessage("This is only necessary when WEPS is first run.");
        if (isNRCSMode) wsInstallerMain.setNRCSMode();
        long downloadTime = System.currentTimeMillis();
        logMsg("installWepsData: working dir:"+workingDirFull);
        // waitForFinish blocks until the download completes and returns the average speed in bytes
        // per second.
        wsInstallerMain.doInstall(false, workingDirFull);

        float downloadSpeedAvg = wsInstallerMain.waitForFinish();
        logMsg("installWepsData: download speed average:"
            + String.format("%,.2f",downloadSpeedAvg)
            + " bytes/sec"
        );
        
        downloadTime = System.currentTimeMillis() - downloadTime;
        logMsg("installWepsData: download elapsed time:"
                + String.format("%,d",downloadTime/1000)
                + " seconds"
        );

        // keep the download statistics in the config data
        ConfigData configData = loadConfigData();
        // The config file was itself delivered by the download, so it can only be loaded and
        // updated after waitForFinish.
        configData.setData("CD-WS-DownloadSpeedActualAverage", String.format("%,.2f", downloadSpeedAvg));
        configData.setData("CD-WS-DownloadTimeActual", String.format("%,d", downloadTime / 1000));
        configData.save();

        // Stopped only after the download has finished, since the installer reads from this
        // endpoint.
        if (installRunner != null) {
            installRunner.stopRunningData();
        }
        // Writes the endpoint keys and today's update date, which updateWeps later uses to decide
        // on the next download.
        initConfigData();
        // Writing the local jnlp copy is what makes isWepsInstalled true on the next start. If it
        // fails, the next run installs again.
        createLocalJnlpCopy();

        //create the required folders... for cache and project and local db areas,
        //creating empty folders so they show up within the project directory selection tool.
        File cacheDir = new File(workingDirFull + "/cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // These folders are created empty so that they show in the project directory picker. The
        // paths come from config entries parsed with the config loaded above.
        File projDir = new File(Util.getProperty("project.directory"));
        if (!projDir.exists()) {
            projDir.mkdirs();
        }

        File runsDir = new File(ConfigData.getDefault().getDataParsed("CD-default runs location Template"));
        if (!runsDir.exists()) {
            runsDir.mkdirs();
        }
        //for optional crop residue and mgt db areas
        File localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_cropres_folder"));
        if (!localDBDir.exists()) {
            localDBDir.mkdirs();
        }
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-shared_cropres_folder"));
        if (!localDBDir.exists()) {
            localDBDir.mkdirs();
        }
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_man_folder"));
        if (!localDBDir.exists()) {
            localDBDir.mkdirs();
        }
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_oper_folder"));
        if (!localDBDir.exists()) {
            localDBDir.mkdirs();
        }
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-LocalSoilDBLocation"));
        if (!localDBDir.exists()) {
            localDBDir.mkdirs();
        }
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-LocalSDMDBLocation"));
        if (!localDBDir.exists()) {
            localDBDir.mkdirs();
        }
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-management skeleton"));
        if (!localDBDir.exists()) {
            localDBDir.mkdirs();
        }
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_man_folder"));
        if (!localDBDir.exists()) {
            localDBDir.mkdirs();
        }

        return true;

    }
    
    /**
     * Copy the launch-local jnlp from the server locally, making a copy so it
     * does not update with what is on the server.
     *
     */
    private void createLocalJnlpCopy() {
        // Failures are only logged. The local jnlp then stays missing or old, and the next start
        // treats the install as not done.
        try {
            String urlStr = makeServerLaunchLocalJnlpStr();
            URL website = new URL(urlStr);

            InputStream in = website.openStream();
            
            File destFile = new File(makeLocalLaunchLocalJnlpStr());
            // mkdirs makes the parent folders and also makes the file path itself an empty folder.
            // REPLACE_EXISTING lets the copy replace that empty folder with the file.
            destFile.mkdirs();
            Path outPath = destFile.toPath();
            // The try-with-resources on the already-open stream closes it once the copy ends or
            // fails.
            try (in) {
                Files.copy(in, outPath, StandardCopyOption.REPLACE_EXISTING);
            }

        } catch (MalformedURLException ex) {
            logMsg("createLocalJnlpCopy: Malformed URL in copy: " + ex, true);
        } catch (IOException ex) {
            logMsg("createLocalJnlpCopy: IO error in copy: " + ex, true);
        }
    }

    // looks for the jnlp path under each of the file system roots
    private Path findJnlpPath( String jnlpName )
    {
        Path foundPath = null;
        
        // strip everything up to the first colon (the protocol)
        int colonIdx=jnlpName.indexOf(':');
        if (colonIdx>-1)
            jnlpName=jnlpName.substring(colonIdx+1);

        FileSystem fs = FileSystems.getDefault();
	Path jnlpPath = Paths.get(jnlpName);
	// The first root under which the path exists wins. If the path is already absolute, resolve
	// returns it unchanged, so the loop only matters for relative results.
	for (Path rootPath : fs.getRootDirectories()) {
            try {
                // Only a readiness probe; a root whose file store cannot be read is logged and
                // skipped.
                Files.getFileStore(rootPath);
                Path rootedPath = rootPath.resolve(jnlpPath);
                // Symbolic links are not followed, so a link that points to a missing jnlp still
                // counts as found.
                if (Files.exists(rootedPath, LinkOption.NOFOLLOW_LINKS)) {
                    foundPath=rootedPath;
                    break;
                }
            }
            catch (IOException e) {
                logMsg("findJnlpPath: "+rootPath + ": <error getting store details>",true);
            }
	}
        return foundPath;
    }
        
    protected ConfigData loadConfigData() {
        String userConfig = null;
        // The resolved text replaces mainConfig, so later calls parse the already-parsed value.
        mainConfig = Util.parse(mainConfig);
        TFile mainConfigFile = new TFile(workingDirFull + "/" + mainConfig).getCanOrAbsFile();
        logMsg("loadConfig: mainConfigFile=" + mainConfigFile);
        // load up the config from an external file.
        if (userConfig == null) {
            // The user layer of the config is a file with the same name as the main config, kept
            // in the user folder from About. The two are loaded together into the default
            // ConfigData.
            userConfig = About.getUserWeps().getAbsolutePath() + "/" + mainConfigFile.getName();
        }
        userConfig = Util.parse(userConfig);
        ConfigData.getDefault().load(mainConfigFile, new TFile(userConfig).getCanOrAbsFile());

        // Returns the shared default instance, so values set through it are seen by later
        // ConfigData.getDefault() callers.
        return ConfigData.getDefault();
    }

    /**
     * Initialize/ create config data USe config data to store info about the
     * server endpoints
     *
     */
    protected boolean initConfigData() {
        // The two jnlpUrlRef keys are filled only when empty, so values already in the config are
        // kept. The endpoint and invocation keys are overwritten with this run's values every
        // time.
        ConfigData configData = loadConfigData();

        String strLocal = ConfigData.getDefault().getData("CD-SC-dataHandler-jnlpUrlRef");
        if ((strLocal == null) || (strLocal.length() == 0)) {
            configData.setData("CD-SC-dataHandler-jnlpUrlRef", makeCodeBaseRootStr());
        }

        strLocal = configData.getData("CD-SC-csipCombined-jnlpUrlRef");
        if ((strLocal == null) || (strLocal.length() == 0)) {
            configData.setData("CD-SC-csipCombined-jnlpUrlRef", makeCodeBaseRootStr());
        }

        configData.setData("CD-WS-InvocationUrlBase", makeServerLaunchJnlpStr());
        configData.setData("CD-WS-InstallerEndpoint", dataServerEndpoint);

        configData.setData("CD-SC-dataHandler-endpoint", dataServerEndpoint);
        
        // mark the current update check time
        configData.setData("CD-WS-UpdateLast", LocalDate.now().toString() );

        // The update date is written as ISO yyyy-MM-dd, the form LocalDate.parse reads back in
        // updateWeps.
        configData.save();

        return true;

    }

    /*--------------------------------*
     * Uninstaller
     *--------------------------------*
     */
    protected void uninstallWeps(boolean alsoDeleteRuns,boolean uninstallAll) {
        // Nothing is removed without a first Yes. After that, removal goes in this order: cached
        // entries, the local jnlp, the data folder, the databases and config, empty parents,
        // WepsBoot, and optionally the projects. Most deletions ask first; WepsBoot is always
        // deleted.
        JTextArea jta = bootMsgDlg.getTextArea();
        downloadProgressDialog cacheDlg = new downloadProgressDialog();
        logMsg("uninstallWeps");
        if (showWsBootDialogYN(
                "WEPS will now uninstall itself and all of its local data fles. \n"
                + "Please confirm.",true) == JOptionPane.YES_OPTION) {

            String projDirStr=null;
            String userWepsRoot=null;

            ConfigData configData = loadConfigData();
            // The projects path is read before any folder is deleted, because the config that
            // holds it may be removed below.
            projDirStr = configData.getData("CD-projects path");
            projDirStr = Util.parse(projDirStr);
            userWepsRoot = About.getUserWepsRoot().getAbsolutePath();

            jta.append("Removing Weps program items from Javaws cache.\n");
            // first, uncache the weps jnlp
            try {
                cacheDlg.setName("Un-cache Weps from local Java cache");
                cacheDlg.setLocation(CACHE_DLG_X,CACHE_DLG_X);
                cacheDlg.setVisible(true);
                cacheDlg.appendText("Getting cache enytry count\n");
                DownloadService downloadService = (DownloadService) ServiceManager.lookup("javax.jnlp.DownloadService");

                // On Web Start clients that do not list their cache, this gives an empty array and
                // the loop removes nothing.
                String[] cachedApps = checkCachedApps();

                cacheDlg.setProgressMax( cachedApps.length );
                cacheDlg.appendText("Scanning " + cachedApps.length + " WEPS cache entries\n");
                
                //if uninstall all is specified, remove all cached weps entries,
                //   otherwise, just the ones for the launched version.
                String thisVersionName; 
                // With uninstallAll, a cached URL is removed if it contains "weps", the word
                // checkCachedApps selects on. Otherwise the version key is the launch name without
                // "launch-" and ".jnlp"; for example, launch-weps-2.jnlp gives "weps-2". The test
                // is a case-sensitive substring match.
                if (uninstallAll) {
                    thisVersionName = "weps";
                } else {
                    thisVersionName = makeServerLaunchJnlpStr();
                    thisVersionName = new File(thisVersionName).getName();
                    thisVersionName = thisVersionName.replace(".jnlp","");
                    thisVersionName = thisVersionName.replace("launch-","");
                }
                System.out.println("uninstall: this Version Name="+thisVersionName);
                
                for (String urlStr : cachedApps) {
                    URL url = new URL(urlStr);
                    cacheDlg.appendText("Scan: checking url="+url.toString());
                    logMsg("removing cached apps: rulStr="+urlStr);
                    logMsg("removing cached apps: thisVersionName="+thisVersionName);
                    logMsg("removing cached apps: match="+urlStr.contains(thisVersionName));

                    // The match is a case-sensitive substring test on the full URL, so with
                    // "weps-2" a URL containing "weps-20" also matches.
                    if (urlStr.contains(thisVersionName) ) {
                        // The null version means the unversioned cache entry of that URL is
                        // checked and removed.
                        if (downloadService.isResourceCached(url, null)) {
                            cacheDlg.appendText(" is cached, removing url="+url.toString()+"\n");
                            downloadService.removeResource(url, null);
                        } else {
                            cacheDlg.appendText(" not cached: url="+url.toString()+"\n");
                        }
                    }
                    cacheDlg.incProgress();
                }
            } catch (UnavailableServiceException ex) {
                logMsg("Failed to obtain DownloadService: " + ex.toString(), true);
            } catch (MalformedURLException ex) {
                logMsg("Failed to obtain URL: " + ex.toString(), true);
            } catch (IOException ex) {
                logMsg("Failed to remove URL: " + ex.toString(), true);
            }            
            cacheDlg.setVisible(false);

            logMsg("Uninstall: Delete: jnlp="+makeLocalLaunchLocalJnlpStr());
            //remove default launcher
            try {
                File destFile = new File(makeLocalLaunchLocalJnlpStr());
                Path outPath = destFile.toPath();
                logMsg("Uninstall: Deleting: "+outPath.toString());
                cacheDlg.appendText("Uninstall: Deleting: "+outPath.toString()+"\n");
                // deleteIfExists does nothing when the copy is already gone, so running uninstall
                // again does not fail here.
                Files.deleteIfExists(outPath);
            } catch (MalformedURLException ex) {
                logMsg("installWepsData: Malformed URL in copy: " + ex, true);
            } catch (IOException ex) {
                logMsg("installWepsData: IO error in copy: " + ex, true);
            }
            
            //install location;
            File dir = new File(workingDirFull);
            // Each prompt deletes only when the answer is Yes. Closing the dialog counts as No.
            if (showWsBootDialogYN(
                    "Weps program data directory:\n" + dir.getAbsolutePath() + "\n"
                    + "This is where all of the Weps program data is kept.\n"
                    + "(This is NOT your private run data.)\n"
                    + "Delete this Weps directory?"
                    ,true) == JOptionPane.YES_OPTION) {
                jta.append("Deleting program data files.\n");
                jta.append("Deleting "+dir.toString()+"\n");
                if (dir.exists() ) {
                    Path dirPath = Paths.get(dir.getAbsolutePath());
                    delTree(dirPath);
                }
            }

            //database dir (local data files);
            String tStr = (About.getUserWepsRoot().getAbsolutePath() + "/" + "DataBases");
            // NRCS mode keeps its databases under DataBases/NRCS, and other runs keep them under
            // DataBases/db.
            tStr += (isNRCSMode ? "/NRCS" : "/db");
            dir = new File(tStr);
            if (showWsBootDialogYN(
                    "Weps database directory:\n" + dir.getAbsolutePath() + "\n"
                    + "This is where all of the Weps database data is kept.\n"
                    + "(This is NOT your private run data.)\n"
                    + "Delete this Weps directory?"
                    ,true) == JOptionPane.YES_OPTION) {
                jta.append("Deleting database files.\n");
                jta.append("Deleting "+dir.toString()+"\n");
                if (dir.exists() ) {
                    Path dirPath = Paths.get(dir.getAbsolutePath());
                    delTree(dirPath);
                }
                // delete the config data;
                dir = About.getUserWeps();
                // The user config folder is removed only when the user also chose to delete the
                // databases.
                if (dir.exists()) {
                    Path dirPath = Paths.get(dir.getAbsolutePath());
                    delTree(dirPath);
                }
            }

            // if both the DataBases and Data dirs are empty, delete their parent
            // (a Data dir that is already deleted counts as empty)
            String dbsName = (About.getUserWepsRoot().getAbsolutePath() + "/" + "DataBases");
            dir = new File(dbsName);
            if (dir.exists() && dir.isDirectory() && (dir.list().length == 0)) {
                dir = new File(About.getUserWepsRoot().getAbsolutePath() + "/" + "Data");
                if (!dir.exists() || dir.isDirectory() && (dir.list().length == 0)) {
                    System.out.println("  dirs are empty, deleting:"+dir.getParentFile().getAbsolutePath());
                    Path dirPath = Paths.get(dir.getParentFile().getAbsolutePath());
                    delTree(dirPath);
                }
            }

            //wsboot installation;
            Path dirPath = Paths.get(About.getUserWepsRoot().getAbsolutePath() + "/" + "WepsBoot");
            // The boot folder, with its log and local jnlp copies, is deleted without a prompt.
            jta.append("Deleting WepsBoot dir\n");
            jta.append("Deleting "+dirPath.toString()+"\n");
            delTree(dirPath);
            
            //finally, run data.
            if (alsoDeleteRuns) {
                jta.append("Checking for / deleting user files.\n");
                // delete projects folder;
                if (projDirStr != null) {
                    // The projects folder is offered only when -wsAddUninstallRuns was given and
                    // the folder exists.
                    dir = new File(projDirStr);
                    if (dir.exists() && showWsBootDialogYN(
                            "Found user projects directory:\n" + dir.getAbsolutePath() + "\n"
                            + "This is where all of your run data is kept.\n"
                            + "Delete this directory?"
                            ,true) == JOptionPane.YES_OPTION) {
                        dirPath = Paths.get(dir.getAbsolutePath());
                        delTree(dirPath);
                    }
                }
            }
        }
        jta.append("Weps uninstall complete.\n");
     }

    private void delTree(Path treePath) {
        
        // Each call opens its own progress window, whose bar goes up to the number of files under
        // the tree.
        downloadProgressDialog delDlg = new downloadProgressDialog();
        delDlg.setName("Uninstall local Weps files");
        delDlg.setLocation(DEL_DLG_X,DEL_DLG_X);
        delDlg.setVisible(true);
        delDlg.appendText("Getting file count\n");
        // Only regular files are counted, while the walk below also counts each folder, so the bar
        // may run past its maximum.
        int fileCnt = countFiles(new File(treePath.toString()));
        delDlg.setProgressMax(fileCnt);
        delDlg.appendText("Deleting WEPS application files\n");

        try {
            // Files are deleted as they are visited, and each folder after its contents, so
            // folders are empty when removed. The first failure ends the whole walk.
            Files.walkFileTree(treePath, new SimpleFileVisitor<Path>() {
                 @Override
                 public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException 
                 {
                     Files.delete(file);
                     delDlg.incProgress();
                     return FileVisitResult.CONTINUE;
                 }
                 @Override
                 public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException 
                 {
                     Files.delete(dir);
                     delDlg.incProgress();
                     return FileVisitResult.CONTINUE;
                 }
            } );
        } catch (IOException ex) {
            // A missing tree also lands here, because walkFileTree throws NoSuchFileException for
            // a missing start path.
            logMsg("Exception in delTree:" + ex,true);
        } finally {
            delDlg.setVisible(false);
        }
    }

    /**
     * Counts regular files recursively. listFiles returns null for a non-folder or an unreadable
     * folder, which counts as zero.
     */
    private int countFiles(File file) {
        File[] files = file.listFiles();
        int count = 0;
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    count += countFiles(f);
                } else {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Add the server ssl certificate to a keystore and make it the trust
     * source of the default SSL context. Exits the program on failure.
     *
     */
    protected boolean insertWepsCert() {
        // The certificate is read from a class-path resource next to this class. Any failure exits
        // the program with status 0.
        try {
            logMsg("Insert data-server-symantec.example ssl certificate");

            String certFilename = "Resources/infosys.ars.usda.gov-symantec.crt";
            String certAlias = "infosys.ars.usda-symantec";

            Certificate cert
                    = CertificateFactory.getInstance("X.509").generateCertificate(WebStartBoot.class.getResourceAsStream(certFilename));
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls makes an empty in-memory keystore, so the certificate below is
            // its only entry.
            keys.load(null, null);
            if (!keys.containsAlias(certAlias)) {
                keys.setCertificateEntry(certAlias, cert);
            }
            // Trust managers are built from that one-entry keystore alone, so the new context
            // trusts certificate chains that lead to this certificate.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);

            SSLContext sslcontextCSIP = SSLContext.getInstance("TLS");
            sslcontextCSIP.init(null, tmf.getTrustManagers(), null);

            // Replacing the JVM default makes later connections that use the default SSL context,
            // such as the data downloads, use these trust managers.
            SSLContext.setDefault(sslcontextCSIP);
        } catch (IOException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException | CertificateException failureToAdd) {
            logMsg("Failed to add ssl certificate", true);
            logMsg("Web Start: -wsUseWepsCert specified, but Failed to add ssl certificate. Exiting");
            logMsg(failureToAdd.getMessage());
            System.exit(0);
        }
        return true;
    }

    /**
     * Check the date of the cached server launch jnlp against the minimum jnlp
     * date. If it is older (or not known), re-copy the local jnlp from the
     * server and write a date file next to it. If the server jnlp is not
     * cached, the server jnlp is invoked on this startup.
     *
     */
    protected void checkWepsJnlpUpdate() {
        // The server launch jnlp is looked up in the Web Start cache. Each match adds its
        // last-modified time, and only the first is used.
        Long [] dates = getResourceDates(makeServerLaunchJnlpStr(), null, 1);
        boolean recopyJnlpFromServer = true;
        if (dates.length > 0) {
            // The default DateFormat follows the default locale. If it cannot parse the minimum
            // date string, ParseException is thrown and the jnlp is copied again.
            String existingJnlpDateStr = DateFormat.getDateInstance().format(dates[0]);
            logMsg("  checkWepsJnlpUpdate, jnlp dateStr=" + existingJnlpDateStr);
            logMsg("  checkWepsJnlpUpdate, specified min dateStr=" + minWepsJnlpDateStr);
            try {
                Date minDate = DateFormat.getDateInstance().parse(minWepsJnlpDateStr);
                Date jnlpDate = new Date(dates[0]);
                // A cached jnlp dated after the minimum keeps the local copy. An equal or earlier
                // date, a parse failure, or no cached entry leads to a new copy.
                if (minDate.before(jnlpDate)) {
                    recopyJnlpFromServer = false;
                }
            } catch (ParseException ex) {
                logMsg("  checkWepsJnlpUpdate, specified min date Conversion error:" + minWepsJnlpDateStr);
                logMsg("                       defaulting to clear and reload GUI jnlp");
            }
        } else {
            logMsg("  checkWepsJnlpUpdate, server jnlp not found in cache, re-invoking from server this cycle.");
            // Web Start is then asked for the server jnlp directly when the program is spawned
            // later in this run.
            updateJnlpInvocation = true;
        }
        if (recopyJnlpFromServer) {
            logMsg("  checkWepsJnlpUpdate, re-copying server jnlp to local");
            createLocalJnlpCopy();
            OutputStreamWriter streamw = null;
            try {
                // The date notes go next to the local copy, so launch-local-weps.jnlp gets
                // launch-local-weps-date.txt.
                String dateFileName = makeLocalLaunchLocalJnlpStr().replaceFirst("\\.jnlp", "-date.txt");
                streamw = new OutputStreamWriter(new FileOutputStream(dateFileName));
                streamw.write("specified min date:" + minWepsJnlpDateStr + "\n");
                if (dates.length > 0) {
                    streamw.write("existing jnlp date:" + DateFormat.getDateInstance().format(dates[0]) + "\n");
                }
                streamw.write("update date:" + DateFormat.getDateInstance().format(new Date()) + "\n");
            } catch (FileNotFoundException ex) {
                logMsg("  checkWepsJnlpUpdate, write date.txt failure");
            } catch (IOException ex) {
                logMsg("  checkWepsJnlpUpdate, write date.txt failure");
            } finally {
                if (streamw != null) {
                    try {
                        streamw.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }
    
    /**
     * Check whether the installed data is older than the minimum data version
     * or the update interval has passed, and if so download the data updates.
     *
     */
    protected boolean updateWeps(boolean useLocalInstall) {
        // Returns false only when a local install finds no jnlp on disk. Otherwise it returns
        // true, whether or not any data was downloaded.
        logMsg("updateWeps, start");
        // Runs before the data check, so the local jnlp is refreshed even when no data download
        // follows.
        checkWepsJnlpUpdate();
        ConfigData configData = loadConfigData();
        boolean doUpdate = false;
        
        // Data below minDataVer always triggers a download; the update interval is checked only
        // when the version is current.
        if ( !checkInstalledWepsDataVerCurrent() ) {
           doUpdate = true;
           if(clearFilesCacheOnUpdate) {
                clearFilesCache();
            }
        } else {
            // The interval is in days. For example, with 15, a last update 10 days ago does not
            // trigger a download, and 16 days ago does. A value that is not a whole number makes
            // the Integer constructor throw NumberFormatException.
            String updateFreqStr = configData.getData("CD-WS-UpdateFreq");
            if (updateFreqStr != null) {
                String updateLastStr = configData.getData("CD-WS-UpdateLast");
                LocalDate lastDate = null;
                if (updateLastStr != null) {
                    try {
                        // A date that cannot be parsed leaves lastDate null and is treated as
                        // missing, which forces a download.
                        lastDate = LocalDate.parse(updateLastStr);
                    } catch (DateTimeParseException ex) {
                        //none, we only use the value if it shows up
                    }
                }
                if (lastDate != null) {
                    long elapsedDays = ChronoUnit.DAYS.between(lastDate, LocalDate.now());
                    if (elapsedDays > new Integer(updateFreqStr)) {
                        doUpdate = true;
                    }
                } else {
                    logMsg("updateWeps: WS invalid/missing last update in config entry(CD-WS-UpdateLast)");
                    logMsg("updateWeps: WS last update value:" + updateLastStr);
                    logMsg("updateWeps: WS assuming update");
                    doUpdate = true;
                }
            } else {
                logMsg("updateWeps: WS invalid/missing update frequency in config entry(CD-WS-UpdateFreq)");
                logMsg("updateWeps: WS assuming update");
                doUpdate = true;
                logMsg("updateWeps: WS setting a default update frequency in config to : 15");
                // A missing frequency is filled with 15 days and saved, so later runs use it.
                configData.setData("CD-WS-UpdateFreq", "15");
                configData.save();
            }
        }
        if ( doUpdate ) {
            String endPoint = "";            
            WsWebstartInstaller wsInstallerMain = null;
            WsCsipRunner installRunner = null;
            // The local mode works as in installWepsData: it finds the jnlp on disk, serves data
            // from two folders above it on localhost:8085, and stops that endpoint after the
            // download.
            if (useLocalInstall) {
                installRunner = new WsCsipRunner();
                Path jnlpPath = findJnlpPath( makeServerLaunchJnlpStr() );
                if ( jnlpPath!=null ) {
                    logMsg("updateWeps: Got a path to the jnlp on disk");
                    // As in installWepsData, the handlers run from two levels above the jnlp.
                    jnlpPath = jnlpPath.getParent().getParent();
                    installRunner.runDataEndpoint(jnlpPath.toString(),"http://localhost:8085");
                    endPoint = "http://localhost:8085" + CsipDataInstance.endpointExtData;
                    wsInstallerMain = new WsWebstartInstaller(endPoint);
                }
            } else {
                // Uses the endpoint that initConfigData saved at install time, not the current
                // dataServerEndpoint, so a -wsDataUrl option does not affect remote updates.
                endPoint=configData.getData("CD-SC-dataHandler-endpoint");
                logMsg("updateWeps:  getting data endpoint from config before launch:"+endPoint);
                endPoint=endPoint + CsipDataInstance.endpointExtData;
                wsInstallerMain = new WsWebstartInstaller(endPoint);
            }
            if (wsInstallerMain == null) {
                logMsg("updateWeps: no jnlp on disk for the local install server, nothing updated", true);
                return false;
            }
            wsInstallerMain.addMessage("Checking for updates to the WEPS program data files.");
            wsInstallerMain.addMessage("Updating from: "+endPoint + CsipDataInstance.endpointExtData+".");
            wsInstallerMain.addMessage("The main WEPS screen will open shortly.");
            if (isNRCSMode) {
                wsInstallerMain.setNRCSMode();
            }
            long downloadTime = System.currentTimeMillis();
            logMsg("updateWeps: working dir:"+workingDirFull);
            // The installer fetches only what it finds needed into the same working folder used by
            // the first install.
            wsInstallerMain.doInstall(false, workingDirFull);

            float downloadSpeedAvg = wsInstallerMain.waitForFinish();
            logMsg("updateWeps: download speed average:"
                + String.format("%,.2f",downloadSpeedAvg)
                + " bytes/sec"
            );
            
            downloadTime = System.currentTimeMillis() - downloadTime;
            logMsg("updateWeps: download elapsed time:"
                    + String.format("%,d",downloadTime/1000)
                    + " seconds"
            );

            
            configData.setData("CD-WS-DownloadSpeedActualAverage", String.format("%,.2f", downloadSpeedAvg));
            configData.setData("CD-WS-DownloadTimeActual", String.format("%,d", downloadTime / 1000));
            // The update date is recorded only after a download, so a skipped check does not move
            // the interval forward.
            configData.setData("CD-WS-UpdateLast", LocalDate.now().toString() );
            configData.save();

            if (installRunner != null) {
                installRunner.stopRunningData();
            }
            
            // after the update, delete the Data/NRCS dir
            try {
                // deleteDirectory returns quietly when the folder does not exist, and other
                // failures are ignored.
                FileUtils.deleteDirectory(new File(workingDirFull, "NRCS"));
            } catch (IOException ex) {
            }            

        }
        return true;
    }

    //-------------------------------
    //  dialog box control
    //-------------------------------
    protected int showWsBootDialogOk(String msg, boolean showWepsIcon) {
        // The return value is always NO_OPTION, because "OK" does not contain "Yes"; callers
        // ignore it.
        return showWsBootDialog(new Object[]{msg}, JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION, new String[]{"OK"},showWepsIcon);
    }

    protected int showWsBootDialogYN(String msg,boolean showWepsIcon) {
            // YES_OPTION is returned only when the button text chosen contains "Yes".
            return showWsBootDialog(
                    new Object[]{msg},
                    JOptionPane.QUESTION_MESSAGE,
                    JOptionPane.YES_NO_OPTION,
                    new String[]{"Yes", "No"},
                    showWepsIcon);
    }

    protected int showWsBootDialog(Object[] msg,int msgType, int optionType, 
            String[] options,boolean showWepsIcon) 
    {
        int ret = JOptionPane.NO_OPTION;
        // The scaled 50x50 icon is placed before the message array. JOptionPane then draws each
        // array element in turn, with the icon above the text.
        if (showWepsIcon) {
            ImageIcon wepsIcon = new ImageIcon(
                new ImageIcon(
                    About.getWeruIconImage()
                ).getImage().getScaledInstance(50, 50, java.awt.Image.SCALE_SMOOTH)
            );
            ArrayList<Object> t = new ArrayList<>();
            t.add(wepsIcon);
            t.add(msg);
            msg = t.toArray();
        }

        JOptionPane pane = new JOptionPane(
                msg, msgType, optionType, null, options);
        JDialog dialog = pane.createDialog("Weps Manager message");
        // Application-modal, so setVisible blocks until the user answers or closes the dialog.
        // Always-on-top keeps it above the modeless boot window.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setVisible(true);

        // a closed dialog counts as No
        Object o = pane.getValue();
        if (o != null) {
            // The options are Strings, so the chosen value can be cast and checked for "Yes".
            if (((String) o).contains("Yes")) {
                ret = JOptionPane.YES_OPTION;
            } else {
                ret = JOptionPane.NO_OPTION;
            }
        }
        return ret;
    }

    //----------------------
    // Logging
    //----------------------
    protected void logMsg(String msg) {
        // Ordinary messages are logged at warn level and errors at error level, each with a
        // "WebStartBoot: " prefix.
        logMsg(msg,false);
    }
    protected void logMsg(String msg,boolean isError) 
    {
        // Before setupLogging, and when no log4j factory is found, messages are dropped rather
        // than printed.
        if (loggingReady) {
            if (isError)  
                logger.error("WebStartBoot: " + msg);
            else 
                logger.warn("WebStartBoot: " + msg);
        }
    }
    
    //---------------------------------
    // web start service methods
    //---------------------------------
    protected DownloadService2 getDlService2() {
        return (DownloadService2) getWebStartService("javax.jnlp.DownloadService2");
    }
    
    protected DownloadService getDlService() {
        return (DownloadService) getWebStartService("javax.jnlp.DownloadService");
    }
    protected IntegrationService getIntegrationService() {
        return (IntegrationService) getWebStartService("javax.jnlp.IntegrationService");
    }

    /**
     * Returns null when the service is missing, which the typed getters pass on to their callers.
     */
    protected Object getWebStartService( String serviceName ) {
        Object service = null;
        try {
            service = ServiceManager.lookup(serviceName);
        } catch (UnavailableServiceException ex) {
            logMsg("Failed to obtain service from java web start: " + ex.toString(),true);
        }
        return service;
    }

    /**
     * Matches cached URLs with "weps" before "jnlp" in lowercase, for example launch and uninstall
     * jnlps of any version.
     */
    protected String[] checkCachedApps() 
    {
        // so far, this handles all possible weps program cached type,
        //   such as launchers of any version and uninstallers of any version.
        return checkCachedResources(".*weps.*jnlp", null, 1);
    }

    /**
     * Returns the URLs of the matching cache entries, or an empty array when the service is
     * missing or does not support listing the cache.
     */
    protected String[] checkCachedResources(String reqUrl, String ver, int type) 
    {
        ArrayList<String> retVals = new ArrayList<>();
        DownloadService2.ResourceSpec [] retSpecs = getResourceSpecs(reqUrl,ver,type);
        if (retSpecs != null) {
            for (DownloadService2.ResourceSpec s : retSpecs) {
                retVals.add(s.getUrl());
            }
        } else {
            logMsg("checkCachedResources: getCachedResources returned null",true);
        }
        return retVals.toArray(new String[0]);
    }

    /**
     * Returns null when there is no DownloadService2 or when the client does not support cache
     * listing. The two callers turn null into an empty array.
     */
    protected DownloadService2.ResourceSpec [] getResourceSpecs(String reqUrl, String ver, int type) 
    {
        DownloadService2.ResourceSpec [] retSpecs = null;
        logMsg("getResourceSpecs: Requested url=" + reqUrl);
        DownloadService2 dlService = getDlService2();
        if (dlService != null) {
            // reqUrl is a pattern for the URLs, ver may be null for any version, and type selects
            // the kind of resource listed.
            DownloadService2.ResourceSpec spec = new DownloadService2.ResourceSpec(reqUrl, ver, type);
            try {
                retSpecs = dlService.getCachedResources(spec);
            } catch (UnsupportedOperationException ex) {
                // IcedTea-Web does not list its cache; callers then take nothing as cached.
                logMsg("getResourceSpecs: getCachedResources not supported by this Web Start client", true);
            }
        } else {
            logMsg("getResourceSpecs: get service returned null",true);
        }
        return retSpecs;
    }

    /**
     * Returns the last-modified time in milliseconds of each matching cache entry, in the order
     * the service lists them. Returns an empty array when nothing is found.
     */
    protected Long [] getResourceDates(String reqUrl, String ver, int type) 
    {
        ArrayList<Long> retVals = new ArrayList<>();
        DownloadService2.ResourceSpec [] retSpecs = getResourceSpecs(reqUrl,ver,type);
        if (retSpecs != null) {
            for (DownloadService2.ResourceSpec s : retSpecs) {
                retVals.add(s.getLastModified());
            }
        } else {
            logMsg("getResourceDate: getCachedResources returned null",true);
        }
        return retVals.toArray(new Long[0]);
    }    

    protected void clearJavaWebStartCache() {
        // Runs the javaws tool to clear its whole cache and waits for it to finish. If javaws is
        // not on the path, the start fails and only the message is logged.
        final ProcessBuilder pb = new ProcessBuilder("javaws", "-Xclearcache");
        try {
            Process p = pb.start();
            p.waitFor();
        } catch (Exception e) {
            logMsg(e.getMessage());
        }
    }
    
    /**
     * Each URL is removed on its own, so a bad or failing entry is logged and the loop goes on.
     */
    protected void deleteResources(String [] resourceUrls,DownloadService dlService) {
        for (String resourceUrl : resourceUrls) {
            try {
                URL url = new URL(resourceUrl);
                System.out.println("clearJavaWebStartCache, removing "+url);
                dlService.removeResource(url, null);
            } catch (MalformedURLException ex) {
                logMsg("clearJavaWebStartCache: malformed Url exception",true);
            } catch (IOException ex) {
                logMsg("clearJavaWebStartCache: io exception",true);
            }
        }
    }
    
    protected int checkLog() {
        //returns 
        // 0 if no action is taken
        // 1 if log truncated
        //-1 if log truncate failed
        int ret=0;
        // The check is done only after setupLogName has given the log a name.
        if (logFileName!=null) {
            File f = new File(logFileName);
            // A log over 3,000,000 bytes is cut to about its last 2,000,000. For example, with
            // 3,500,000 bytes the first 1,500,000 are skipped, then the rest of the partial line,
            // and the remainder is copied back.
            if (f.length()>3000000) {
                System.out.println("checkLog: log exceeds max length, truncating");
                ret=-1;
                // The log is moved aside first so that the kept tail can be written under the
                // original name. If the rename fails, -1 is returned and the log stays as it was.
                if (!f.renameTo(new File(f.getParentFile(),"logTmp.bak"))) {
                    return ret;
                }
                File tmpf = new File(f.getParentFile(),"logTmp.bak");
                //rename bad file and then read from it to make the good one
                try (FileOutputStream outStream = new FileOutputStream(f);
                        FileInputStream inStream = new FileInputStream(tmpf)) {
                    //only keep the last 2000000 bytes or so.
                    
                    inStream.skip(tmpf.length()-2000000);
                    //skip the first line so we're in sync
                    while (inStream.read() != '\n'){}
                    
                    // The tail is copied in 1,000-byte blocks until read returns -1 at end of
                    // file.
                    byte[] buffer = new byte[1000];
                    int cnt;
                    while ( (cnt = inStream.read(buffer))>0) {
                        outStream.write(buffer, 0, cnt);
                    }
                    outStream.close();
                    inStream.close();
                    // The backup is removed only after a full copy. After an IO error, -1 is
                    // returned and logTmp.bak stays on disk.
                    tmpf.delete();
                    ret=1;
                } catch (FileNotFoundException ex) {
                    System.out.println("checkLog: file error, done");
                } catch (IOException ex) {
                    System.out.println("checkLog: file error, done");
                }
            }
        }
        return ret;
    }
    
    /**
     * Returns true when there is no IntegrationService. It is false only when the service reports
     * a missing desktop shortcut or a missing menu shortcut.
     */
    protected boolean checkShortcuts() {
        boolean res=true;
        IntegrationService is = getIntegrationService();
        if (is!=null) {
            if (!is.hasDesktopShortcut()) {
                System.out.println("checkShortcuts: no desktop shortcut");
                res=false;
            }
            if (!is.hasMenuShortcut()) {
                System.out.println("checkShortcuts: no menu shortcut");
                res=false;
            }
        }
        return res;
    }
    
    /**
     * Clear the cached data directories in the filesCache directory.
     *
     */
    protected void clearFilesCache() {

        // filesCache sits beside the working folder, not inside it.
        File cacheDir = new File(workingDirFull + "/../filesCache");
        try {
            // Each of the six folders is deleted in its own try, so one failure is logged and the
            // rest are still deleted. Folders that do not exist are skipped without error.
            FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Crops"));
        } catch (IOException ex) {
            logMsg("clearFilesCache: delete dir failed: CrLmod Crops");
        }
        try {
            FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Managements"));
        } catch (IOException ex) {
            logMsg("clearFilesCache: delete dir failed: CrLmod Managements");
        }
        try {
            FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Operations"));
        } catch (IOException ex) {
            logMsg("clearFilesCache: delete dir failed: CrLmod Operations");
        }
        try {
            FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Residues"));
        } catch (IOException ex) {
            logMsg("clearFilesCache: delete dir failed: CrLmod Residues");
        }
        try {
            FileUtils.deleteDirectory(new File(cacheDir, "Prism"));
        } catch (IOException ex) {
            logMsg("clearFilesCache: delete dir failed: Prism");
        }
        try {
            FileUtils.deleteDirectory(new File(cacheDir, "Soils"));
        } catch (IOException ex) {
            logMsg("clearFilesCache: delete dir failed: Soils");
        }
    }

    //-----------------------------------------------
    // accessors and modifiers
    //-----------------------------------------------
    public void setMinDataVer(String ver) {
        minDataVer=ver;
    }

    public void setLaunchJnlpName(String name) {
        launchJnlpName=name;
        // The match ignores case, so any launch name containing "nrcs" switches the config file
        // and the database folder to the NRCS ones.
        if (launchJnlpName.toLowerCase().contains("nrcs")) {
            setNrcsMode();
        }
    }

    public void setJnlpMenuPath(String path) {
        jnlpMenuPath=path;
    }
    
    public void setClearFilesCacheOnUpdate(boolean val) {
        clearFilesCacheOnUpdate=val;
    }
    
    public void initMsgDialog() {
        //standard items for all of the versions.
        getMsgDlg().setLocation(BOOT_DLG_X, BOOT_DLG_X);
        // The progress bar stays hidden on the boot window, which shows only text lines appended
        // as startup goes on.
        getMsgDlg().getProgressBar().setVisible(false);
        getMsgDlg().appendText("WEPS is starting up...\n");
        getMsgDlg().appendText("Loader version "+WSB_VERSION+"\n");
        getMsgDlg().setVisible(true);
    }
}
