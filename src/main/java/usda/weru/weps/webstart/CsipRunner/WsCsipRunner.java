/*
 * Starts and stops two local service runners in background threads, one for data and one for
 * science, depending on configuration values. setCdAndRunIfNeeded reads each service's on/off flag
 * and JNLP reference from ConfigData. It starts a service, restarts it when its JNLP reference has
 * changed, or stops it when the flag is off. The dataRunning and scienceRunning flags are shared
 * between the run and stop methods. Each start thread shows a progress dialog, calls startService,
 * then runs the matching configure step.
 */
package usda.weru.weps.webstart.CsipRunner;

import usda.weru.bootstrap.boot.Boot;
import usda.weru.bootstrap.webstart.installer.downloadProgressDialog;
import usda.weru.util.About;
import usda.weru.util.ConfigData;

import weps.ws.JettyWebstart.CsipInstance.CsipDataInstance;
import weps.ws.JettyWebstart.CsipInstance.CsipSciInstance;

public class WsCsipRunner {
	protected ConfigData cd;
	/**
	 * The flags become true when runDataEndpoint or runScienceEndpoint starts its worker thread, so
	 * a second run is skipped and a stop request made meanwhile reaches stopService.
	 */
	protected boolean dataRunning = false;
	protected boolean scienceRunning = false;
	/**
	 * Resolved once, when the runner is constructed, and passed to every data and science instance
	 * it creates.
	 */
	protected String userLocalDirName = About.getUserWepsRoot().getAbsolutePath();
	protected CsipSciInstance csipSciInstance;
	protected CsipDataInstance csipDataInstance = null;

	public WsCsipRunner() {
		csipSciInstance = null;
	}

	public void runDataEndpoint(String jnlpBaseUrl, String runnerEndpoint) {
		if (!dataRunning) {
			dataRunning = true;
			// The instance is created on the caller's thread, before the worker starts, so
			// stopRunningData can reach it as soon as dataRunning is true.
			csipDataInstance = new CsipDataInstance(jnlpBaseUrl, runnerEndpoint, userLocalDirName);
			Runnable runnableStartSeq = new Runnable() {
				@Override
				public void run() {
					downloadProgressDialog dlg;
					// Reuses the dialog from Boot when there is one. Only a dialog created here is
					// disposed at the end, so Boot's dialog stays open.
					if (Boot.getMsgDlg() != null) {
						dlg = Boot.getMsgDlg();
					} else {
						dlg = new downloadProgressDialog();
						dlg.setMainText("Data server Runner");
						// Offsets the window from the screen's top-left corner by its own width
						// and height.
						dlg.setLocation(dlg.getWidth(), dlg.getHeight());
					}
					dlg.setProgressIndeterminate(true);
					dlg.appendText("Initializing and starting the local data server, this will take a minute or two...");
					dlg.setAlwaysOnTop(true);
					dlg.setVisible(true);

					// Configuration runs only after startService returns, on the same worker
					// thread.
					csipDataInstance.startService();
					csipDataInstance.configureService();

					if (Boot.getMsgDlg() == null) {
						dlg.dispose();
					}
				}
			};
			new Thread(runnableStartSeq).start();
		}
	}

	public void runScienceEndpoint(String jnlpBaseUrl, String runnerEndpoint) {
		if (!scienceRunning) {
			scienceRunning = true;
			csipSciInstance = new CsipSciInstance(jnlpBaseUrl, runnerEndpoint, userLocalDirName);
			Runnable runnableStartSeq = new Runnable() {
				@Override
				public void run() {
					downloadProgressDialog dlg;
					// Same dialog handling as the data runner, with its own heading text.
					if (Boot.getMsgDlg() != null) {
						dlg = Boot.getMsgDlg();
					} else {
						dlg = new downloadProgressDialog();
						dlg.setMainText("Service Runner");
						dlg.setLocation(dlg.getWidth(), dlg.getHeight());
					}
					dlg.setProgressIndeterminate(true);
					dlg.appendText("Initializing and starting the local Science code runners, this will take a minute or two...");
					dlg.setAlwaysOnTop(true);
					dlg.setVisible(true);

					csipSciInstance.startService();
					csipSciInstance.configureCombinedServices();
					if (Boot.getMsgDlg() == null) {
						dlg.dispose();
					}
				}
			};
			new Thread(runnableStartSeq).start();
		}
	}

	/**
	 * Stops the science runner first, then the data runner.
	 */
	public void stopRunningAll() {
		stopRunningSci();
		stopRunningData();
	}

	public void stopRunningSci() {
		if (scienceRunning) {
			csipSciInstance.stopService();
			scienceRunning = false;
		}
	}

	public void stopRunningData() {
		if (dataRunning) {
			csipDataInstance.stopService();
			dataRunning = false;
		}
	}

	public void setCdAndRunIfNeeded(ConfigData newCd) {
		this.cd = newCd;
		String runLocalJettyVal = this.cd.getData("CD-SC-dataHandler-runLocalJetty");
		// Only the exact value "1" turns the runner on. A missing key or any other value stops it.
		boolean runJetty = (runLocalJettyVal != null && runLocalJettyVal.contentEquals("1"));
		if (runJetty) {
			// A running instance whose JNLP reference no longer matches is stopped, so the block
			// below starts a new one with the current values. A changed endpoint by itself does
			// not restart it.
			if (dataRunning && !cd.getData("CD-SC-dataHandler-jnlpUrlRef").contentEquals(csipDataInstance.getJnlp())) {
				this.stopRunningData();
			}
			if (!dataRunning) {
				this.runDataEndpoint(cd.getData("CD-SC-dataHandler-jnlpUrlRef"), cd.getData("CD-SC-dataHandler-endpoint"));
			}
		} else {
			this.stopRunningData();
		}
		// The same start, restart or stop decision, made for the combined science runner using its
		// own keys.
		runLocalJettyVal = this.cd.getData("CD-SC-csipCombined-runLocalJetty");
		runJetty = (runLocalJettyVal != null && runLocalJettyVal.contentEquals("1"));
		if (runJetty) {
			if (scienceRunning && !cd.getData("CD-SC-csipCombined-jnlpUrlRef").contentEquals(csipSciInstance.getJnlp())) {
				this.stopRunningSci();
			}

			if (!scienceRunning) {
				this.runScienceEndpoint(cd.getData("CD-SC-csipCombined-jnlpUrlRef"),
						cd.getData("CD-SC-csipCombined-endpoint"));
			}
		} else {
			this.stopRunningSci();
		}
	}

}
