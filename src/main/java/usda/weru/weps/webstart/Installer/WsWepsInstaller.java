/*
 * Checks a data service endpoint and, when the local data package version check fails, downloads
 * the package into the user's WEPS Data folder while a modeless dialog shows progress and
 * messages. doInstall shows the dialog and starts the work on a background thread held in
 * downloadThread. waitForData polls that thread, waitForFinish then disposes the dialog, and
 * stopRunning interrupts it. setNRCSMode must be called before doInstall, because the flag is read
 * on the worker thread.
 */
package usda.weru.weps.webstart.Installer;

import java.io.File;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import usda.weru.weps.webstart.CsipRunner.WsCsipRunner;

import weps.ws.Csip.utils.About;
import weps.ws.Csip.utils.WepsCsipUtil;
import weps.ws.JettyWebstart.CsipInstance.Downloader.CsipDownloadInterface;

public class WsWepsInstaller {
    protected boolean running = false;
    protected String endPointPath;
    protected wepsModelessDialog dlg;
    private Thread downloadThread;
    private boolean isNRCSmode;

    public WsWepsInstaller(String endPointPath) {
        this.endPointPath = endPointPath;
        dlg = new wepsModelessDialog();
        isNRCSmode = false;
    }

    public void addMessage(String msg) {
        dlg.appendText(msg);
    }

    public void clearMessage() {
        dlg.setMainText("");
    }

    public void waitForFinish() {
        waitForData();
        dlg.dispose();
    }
    public void setNRCSMode(){
        isNRCSmode = true;
    }



    public void doInstall( boolean autoCloseDlg) {
        doInstall( autoCloseDlg,  null);
    }

    public void doInstall( boolean autoCloseDlg,final WsCsipRunner dataRunner) {
        running = true;
        dlg.setMainText("WEPS data Install / Update");
        dlg.setProgressIndeterminate(true);
        dlg.setAlwaysOnTop(true);
        // Places the dialog at half its own size, so a 400x200 dialog lands at (200, 100).
        dlg.setLocation((dlg.getWidth() / 2), dlg.getHeight() / 2);
        dlg.setVisible(true);
        
        // Returns at once, because the download runs on its own thread.
        doInstallInProcess(dlg.getProgressBar(), dlg.getTextArea());

        if (autoCloseDlg) {
            // The wait happens on another thread so doInstall does not block its caller; once the
            // download ends, the optional data runner is stopped.
            Runnable runnableWaitEnd = new Runnable() {

                @Override
                public void run() {
                    waitForFinish();
                    if (dataRunner != null) {
                        dataRunner.stopRunningData();
                    }
                }
            };
            new Thread(runnableWaitEnd).start();
        }
    }

    public void doInstallInProcess(final JProgressBar pBar, final JTextArea jta) {
        Runnable runnableDownLoader = new Runnable() {

            @Override
            public void run() {
                // 300000 ms is five minutes, so a localhost endpoint gets 600000 ms.
                int timeoutMillis = 300000;
                // local endpoints get twice the connection timeout
                if (endPointPath.contains("localhost")) {
                    timeoutMillis *= 2;
                }
                if (WepsCsipUtil.clientCheckConnect(endPointPath, timeoutMillis)) {
                    CsipDownloadInterface csipInterface = new CsipDownloadInterface(endPointPath, About.getUserWepsRoot().getAbsolutePath() + "/" + "Data");
                    if (isNRCSmode){
                        csipInterface.setNRCSMode();
                        dlg.appendText("NRCS mode");
                    }
                    // Downloads only when the local version check returns false; a failed
                    // connection skips the check and the download.
                    if (!csipInterface.checkLocalDownloadVersion()) {
                        addMessage("New data package version found:" + csipInterface.getVersionStr());
                        addMessage("Installing updated data package.");
                        csipInterface.doDownload(pBar, jta);
                    }
                } else {
                    System.err.println("Did not connect to endpoint:" + endPointPath);
                }
                    
                // Both folders are created whether or not the connection or download succeeded,
                // and mkdirs also creates any missing parent folders.
                File f = new File(System.getProperty("user.home") + "/Documents/WEPS Files/Project.wpj");
                if (!f.exists()) {
                    f.mkdirs();
                }
                f = new File(System.getProperty("user.home") + "/Documents/WEPS Files/Runs");
                if (!f.exists()) {
                    f.mkdirs();
                }
            }
        };

        downloadThread = new Thread(runnableDownLoader);
        downloadThread.start();
    }

    public void waitForData() {
        if (downloadThread != null) {
            // Polls once a second; an interrupt of the waiting thread ends the wait even if the
            // download is still running.
            while (downloadThread.isAlive()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    System.err.println("Interrupt found in downloadServices");
                    break;
                }
            }
            // Clears the reference only after the worker has ended, so a later call still waits on
            // a worker that kept running.
            if (!downloadThread.isAlive()) {
                downloadThread = null;
            }
        }


    }

    public void stopRunning() {
        if (downloadThread != null && downloadThread.isAlive()) {
            // Only sets the interrupt flag; waitForData keeps polling until the worker actually
            // ends.
            downloadThread.interrupt();
        }
    }
}
