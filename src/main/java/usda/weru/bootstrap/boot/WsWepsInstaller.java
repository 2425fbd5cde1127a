/*
 * Installs or updates a data package from a CSIP data-handler service into a local directory,
 * reporting progress in a downloadProgressDialog. The constructor appends the handler path to the
 * endpoint and picks a dialog. install checks the connection, asks CsipDownloadInterface whether
 * the local version is current, downloads when it is not, and on Linux then marks the files in the
 * bin directory executable. install can run on the caller's thread through doInstall or on a
 * background thread through doInstallInProcess, which waitForData or waitForFinish then poll and
 * stopRunning interrupts. The static setDataServerEndpoint picks a reachable base URL before an
 * installer is built.
 */
package usda.weru.bootstrap.boot;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import usda.weru.bootstrap.webstart.installer.downloadProgressDialog;

public class WsWepsInstaller {

    protected boolean running;
    protected String endPointPath;
    protected downloadProgressDialog dlg;
    private Thread downloadThread;
    private boolean isNRCSmode;

    private Logger logger = Logger.getLogger(WsWepsInstaller.class.getName());

    /**
     * Tried in this order by setDataServerEndpoint, after the caller's parameter and before the
     * codebase fallback.
     */
    public static final String[] dataServerEndpointDefaults = new String[]{
        "http://data-server-one.example:8092", // 1st try point
        "https://data-server-two.example" // 2nd try point
    };
    public static String endpointExtData = "/csip-weps-dataHandler";
    public static final String installDataDirName = "Data";
    public static final String installDataBaseDirName = "DataBases";

    public WsWepsInstaller(String endPointPath) {
        this(endPointPath, null);
    }

    public WsWepsInstaller(String endPointStr, downloadProgressDialog dlg) {
        running = false;
        this.endPointPath = endPointStr;
        if (!endPointPath.endsWith(endpointExtData)) {
            endPointPath = endPointPath + endpointExtData;
        }
        // Reuses Boot's shared message dialog when there is one, otherwise creates one; later code
        // disposes the dialog only when Boot has none, meaning only a dialog this instance
        // created.
        if (dlg == null) {
            if (Boot.getMsgDlg() != null) {
                dlg = Boot.getMsgDlg();
            } else {
                dlg = new downloadProgressDialog();
            }
            dlg.setVisible(true);
        }
        this.dlg = dlg;
        addMessage("Data server url: " + endPointPath);
        this.isNRCSmode = false;
    }

    public void addMessage(String msg){dlg.appendText(msg + '\n');}
    public void clearMessage(){dlg.setMainText("");}
    
    /**
     * if Boot.getMsgDlg() is null, disposes dlg
     *
     * @return the average download speed reported by the dialog
     */
    public float waitForFinish() {
        // Returns at once when no background thread was started, as after doInstall, which runs
        // synchronously.
        waitForData(); // could use downloadThread.join();
        float downloadSpeedAvg = dlg.getSpeedAvg();
        if (Boot.getMsgDlg() == null) {
            dlg.dispose();
        }

        return downloadSpeedAvg;
    }

    public void setNRCSMode() {
        this.isNRCSmode = true;
    }

    public void doInstall(String destDirName, String buildName) throws Exception {
        // Strips a trailing "Data" directory because install puts DataDirName under destDirName
        // itself, for example "/opt/weps/Data" becomes "/opt/weps" and the data lands back in
        // "/opt/weps/Data".
        if (destDirName.endsWith(installDataDirName)) {
            destDirName = new File(destDirName).getParentFile().getAbsolutePath();
        }

        dlg.setMainText("WEPS data Install/Update");
        dlg.setProgressIndeterminate(true);
        dlg.setAlwaysOnTop(true);
        dlg.setVisible(true);
        this.install(dlg.getProgressBar(), dlg.getTextArea(), destDirName, installDataDirName, installDataBaseDirName, buildName);
    }

    // has own thread, must call waitForData();
    public void doInstallInProcess(
            final JProgressBar pBar, final JTextArea jta,
            final String destDirName, final String DataDirName, final String DataBaseDirName, String buildName ) {
        // Exceptions from the background install are only logged, so callers of waitForData cannot
        // see whether the install failed.
        Runnable runnableDownLoader = new Runnable() {
            @Override
            public void run() {
                try {
                    install(pBar, jta, destDirName, DataDirName, DataBaseDirName, buildName);

                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                }
            }
        };

        downloadThread = new Thread(runnableDownLoader);
        downloadThread.start();
    }

    /**
     * Polls once a second; if the waiting thread is interrupted it stops waiting and keeps the
     * reference to a still-running download thread.
     */
    public void waitForData() {
        if (downloadThread != null) {
            while (downloadThread.isAlive()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    System.err.println("Interrupt found in downloadServices");
                    break;
                }

            }
            if (!downloadThread.isAlive()) {
                downloadThread = null;
            }
        }
    }

    public void stopRunning() {
        if (downloadThread != null) {
            if (downloadThread.isAlive()) {
                // Only sets the thread's interrupt flag; the install stops only where the code it
                // is running responds to interruption.
                downloadThread.interrupt();
            }
        }
    }

    public void install(JProgressBar pBar, JTextArea jta, String destDirName, String DataDirName, String DataBaseDirName, String buildName) throws Exception {
        // 30,000 ms normally, doubled to 60,000 ms when the endpoint contains "localhost".
        int timeoutMillis = 30000;
        if (endPointPath.contains("localhost")) {
            timeoutMillis = timeoutMillis * 2;
        }
        if (WepsCsipUtil.clientCheckConnect(endPointPath, timeoutMillis)) {
                CsipDownloadInterface csipInterface;
            try {
                // An IOException while setting up the download is logged and rethrown unchecked,
                // so callers of install see a RuntimeException.
                csipInterface = new CsipDownloadInterface(endPointPath, destDirName, DataDirName, DataBaseDirName);
            } catch (IOException ex) {
                this.logger.log(Level.SEVERE, null, ex);
                throw new RuntimeException("Install process to get result::",ex);
            }
            if (this.isNRCSmode) {
                csipInterface.setNRCSMode();
            }
            // Downloads only when the local version check returns false; otherwise the existing
            // data is kept.
            if (!csipInterface.checkLocalDownloadVersion()) {
                addMessage("New data package version found:" + csipInterface.getVersionStr());
                addMessage("Installing updated data package.");
                csipInterface.doDownload(dlg, jta, buildName);
            }
            // Post install 
            if (System.getProperty("os.name").toLowerCase().contains("linux")){
                File binDir = new File(destDirName, DataDirName);
                binDir = new File(binDir, "bin");
                if ( binDir.exists() ){
                    setlinuxFilePerms(binDir);
                }
            }

        } else {
            // The modal message box blocks until dismissed, also when install runs on the
            // background thread; the exception is thrown afterwards.
            JOptionPane.showMessageDialog(null, "Did not connect to data server:" + this.endPointPath, "Error", JOptionPane.ERROR_MESSAGE);
            System.err.println("Did not connect to endpoint:" + this.endPointPath);
            if ((Boot.getMsgDlg() == null) && (this.dlg != null)) {
                this.dlg.dispose();
            }
            throw new Exception("Install process, Did not connect to endpoint:" + this.endPointPath);
        }

    }
    
    /**
     * Walks the whole tree and, for each regular file, adds owner, group and others execute bits
     * while keeping its existing permissions. The first IOException ends the walk and is only
     * logged.
     */
    protected void setlinuxFilePerms( File destDir){
        // Using ...FileVisitor visits single file using visitFile method 
        try {
            Files.walkFileTree(destDir.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path filePath,
                        BasicFileAttributes attrs) throws IOException {
                    Set<PosixFilePermission> perms
                            = Files.getPosixFilePermissions(filePath);
                    perms.addAll(EnumSet.of(PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_EXECUTE));
                    Files.setPosixFilePermissions(filePath, perms);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            this.logger.log(Level.SEVERE, "setlinuxFilePerms error", ex);
        }

    }

    /**
     * Returns a base URL without the handler path, trying the parameter, then each default, then
     * the host of codeBaseStr, and keeping the first whose handler URL ping returns a value above
     * -1. It returns an empty string when none answers.
     */
    public static String setDataServerEndpoint(String epParm, String codeBaseStr) {
        String dataServerEndpoint = "";

        if (epParm != null && (epParm.length() > 0)) {
            if (WepsCsipUtil.ping(epParm + endpointExtData, 500) > -1) {
                dataServerEndpoint = epParm;
                Logger.getLogger(WsWepsInstaller.class.getName()).log(Level.INFO, "dataServerEndpoint set to parm:" + dataServerEndpoint);
            }
        }
        if (dataServerEndpoint.length() <= 0) {
            for (String ep : WsWepsInstaller.dataServerEndpointDefaults) {
                if (WepsCsipUtil.ping(ep + endpointExtData, 500) > -1) {
                    dataServerEndpoint = ep;
                    Logger.getLogger(WsWepsInstaller.class.getName()).log(Level.INFO, "dataServerEndpoint set to default:" + dataServerEndpoint);
                    break;
                }

            }
        }
        if (dataServerEndpoint.length() <= 0) {
            String ep = codeBaseStr;  // falling back to codebase
            try {
                URL serverUrl = new URL(ep);
                int port = serverUrl.getPort();
                if (port > 0) {
                    ep = serverUrl.getProtocol() + "://" + serverUrl.getHost() + ":" + serverUrl.getPort();
                } else {
                    ep = serverUrl.getProtocol() + "://" + serverUrl.getHost();
                }

            } catch (MalformedURLException ex) {
                // An unparseable codebase falls back to the second default server, which is then
                // pinged once more.
                ep = "https://data-server-two.example";
            }
            if (WepsCsipUtil.ping(ep + endpointExtData, 500) > -1) {
                dataServerEndpoint = ep;
                Logger.getLogger(WsWepsInstaller.class.getName()).log(Level.INFO, "dataServerEndpoint set to fallback:" + dataServerEndpoint);
            }
        }
        if (dataServerEndpoint.length() <= 0) {
            Logger.getLogger(WsWepsInstaller.class.getName()).log(Level.SEVERE, "unable to set dataServerEndpoint");
        }
        return dataServerEndpoint;
    }

}
