/*
 * Installs or updates the program's data packages from a remote endpoint on a background thread
 * while a progress dialog shows status. doInstall sets up and shows the dialog, then
 * doInstallInProcess starts the thread, which checks the connection, compares the local version
 * and downloads only when the check fails. waitForData polls that thread until it ends;
 * waitForFinish then reads the average speed and disposes of the dialog. With autoCloseDlg set,
 * doInstall runs that wait on another thread and afterwards stops the optional data runner. The
 * thread field is shared by these methods and stopRunning.
 */
package usda.weru.bootstrap.webstart.installer;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import usda.weru.bootstrap.boot.CsipDownloadInterface;
import usda.weru.bootstrap.boot.WepsCsipUtil;
import usda.weru.util.About;
import usda.weru.weps.webstart.CsipRunner.WsCsipRunner;

public class WsWebstartInstaller { 
    /**
     * Set true by doInstall; nothing in this class resets it.
     */
    protected boolean running=false;
    protected String endPointPath;
    protected downloadProgressDialog dlg;
    private Thread downloadThread;
    private boolean isNRCSmode; 
    public WsWebstartInstaller(String endPointPath){
        this(endPointPath,null);
    }
    /**
     * Creates and shows its own dialog when none is passed, so dlg is never null after
     * construction.
     */
    public WsWebstartInstaller(String endPointPath,downloadProgressDialog dlg){
        this.endPointPath=endPointPath;
        if (dlg==null){
            dlg = new downloadProgressDialog();
            dlg.setVisible(true);
        }
        this.dlg=dlg;
        isNRCSmode=false;
    }
    public void addMessage(String msg){
        dlg.appendText(msg +"\n");
    }
    public void clearMessage(){
        dlg.setMainText("");
    }
    /**
     * Blocks until the download thread ends, then reads the average speed before dispose, so the
     * value comes from the dialog's final state.
     */
    public float waitForFinish(){
        waitForData();
        float downloadSpeedAvg=dlg.getSpeedAvg();
        dlg.dispose();
        return downloadSpeedAvg;
    }
    /**
     * The download thread reads this flag when it runs, so call it before doInstall.
     */
    public void setNRCSMode(){
        this.isNRCSmode=true;
    }
    public void doInstall(boolean autoCloseDlg,String destDirName){
        doInstall(autoCloseDlg,destDirName, null);
    }
    public void doInstall(boolean autoCloseDlg,String destDirName,final WsCsipRunner dataRunner) {
        running=true;
        dlg.setMainText("WEPS data Install / Update");
        dlg.setProgressIndeterminate(true);
        dlg.setAlwaysOnTop(true);
        // Places the dialog's top-left corner at half its own size; for example, a 400x300 dialog
        // lands at (200, 150).
        dlg.setLocation(dlg.getWidth()/2, dlg.getHeight()/2);
        dlg.setVisible(true);
        // Returns as soon as the thread has started; it does not wait for the download.
        doInstallInProcess(dlg.getProgressBar(),dlg.getTextArea(), destDirName);
        if (autoCloseDlg){
            // The wait runs on its own thread so that doInstall does not block its caller.
            Runnable runnableWaitEnd = new Runnable(){
                @Override
                public void run() {
                    waitForFinish();
                    if (dataRunner!=null) dataRunner.stopRunningData();
                }
            };
            new Thread(runnableWaitEnd).start();
        }
    }

    public void doInstallInProcess(final JProgressBar pBar,final JTextArea jta,final String destDirName){

        Runnable runnableDownLoader = new Runnable(){
                    @Override
                    public void run() {
                        // A 30000 ms connection timeout, doubled to 60000 ms when the endpoint
                        // contains "localhost".
                        int timeoutMillis=30000;
                        if (endPointPath.contains("localhost")){   // localhost gets a longer connection timeout
                            timeoutMillis*=2;
                        }
                        boolean connectionMade=WepsCsipUtil.clientCheckConnect(endPointPath, timeoutMillis);
                        if(connectionMade){
                            CsipDownloadInterface csipInterface;
                            try {
                                // The download root is the folder above Data, where the Data and DataBases packages unpack.
                                String rootDirName = new File(destDirName).getParent();
                                // For example, destDirName "/x/weps/Data" gives the root "/x/weps"
                                // and the databases folder "/x/weps/DataBases".
                                csipInterface = new CsipDownloadInterface(endPointPath, rootDirName, destDirName, rootDirName + "/DataBases");
                            } catch (IOException ex) {
                                Logger.getLogger(WsWebstartInstaller.class.getName()).log(Level.SEVERE, null, ex);
                                // The exception ends only the download thread; waitForData then
                                // sees the thread dead and returns normally, so callers get no
                                // error back.
                                throw new RuntimeException("Install process to get result::",ex);
                            }
                            if (isNRCSmode) csipInterface.setNRCSMode();
                            if (!csipInterface.checkLocalDownloadVersion()) {
                                addMessage("New data package version found:"+ csipInterface.getVersionStr());
                                addMessage("Installing updated data package.");
                                try {
                                    csipInterface.doDownload(dlg,jta,About.getWsBuildName());
                                } catch (Exception e) {
                                    // Download errors are shown in the dialog and swallowed, so
                                    // the thread ends normally.
                                    addMessage("WEPS data download failed: " + e.getMessage());
                                }
                            }
                        } else{
                            System.err.println("Did not connect to endpoint:"+endPointPath);
                            throw new RuntimeException("Install process,Did not connect to endpoint:"+endPointPath);
                        }
                    }
                };

        downloadThread = new Thread(runnableDownLoader);
        downloadThread.start();
    }
    /**
     * Checks once a second. If the waiting thread is interrupted, the loop stops early and the
     * field stays set; it is cleared only when the download has really ended, so later calls then
     * return at once.
     */
    public void waitForData() {
    	if(downloadThread != null){
	        while (downloadThread.isAlive()){
	            try {
	                Thread.sleep(1000);
	            } catch (InterruptedException ex) {
	            	System.err.println("Interrupt found in downloadServices");
	                break;
	            }
	        }
	        if (!downloadThread.isAlive()) downloadThread=null;
    	}
    }

    /**
     * Does nothing when no download was started or it has already finished.
     */
    public void stopRunning(){
        // interrupt installer thread if initiated
        if (downloadThread!=null && downloadThread.isAlive()){
            downloadThread.interrupt();
        }
    }
} // end class
