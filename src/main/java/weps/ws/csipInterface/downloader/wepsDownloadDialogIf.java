package weps.ws.csipInterface.downloader;

/**
 * Progress and speed reporting that the CSIP downloader drives while it fetches the data packages.
 */
public interface wepsDownloadDialogIf {

    void startSpeedTimer();

    void stopSpeedTimer(long bytes);

    void setProgressMax(int max);

    void setProgress(int progress);

    void setProgressIndeterminate(boolean state);

    void setProgressComplete();
}
