/*
 * A Swing window shown when the bootloader cannot reach its update server. It explains what the
 * user can still do and lets them either launch the installed program or exit. The constructor
 * records itself in a static field, builds the components, fills in the message text and scales
 * the screenshot, in that order. The cancel button, text pane and picture panel are static, so
 * other code can call enableCancelButton or dialogOpen without holding the instance. OK hands off
 * to Boot when an installation exists; otherwise it reports the failure, waits and exits the JVM,
 * as Cancel and the window's close box also do.
 */
package usda.weru.bootstrap.webstart.installer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import usda.weru.bootstrap.boot.Boot;

public class ServerTimeoutDialog extends JFrame {
    /**
     * Set by the constructor and never cleared in this class, so dialogOpen stays true after the
     * window is hidden.
     */
    public static ServerTimeoutDialog timeoutInstance;
    /**
     * Set true only on the OK path, when an installation exists, just before the update is
     * bypassed and the program is booted.
     */
    public static boolean wepsLaunched = false;

    /**
     * Static so enableCancelButton can reach it without an instance; each new dialog overwrites
     * it, so it always refers to the most recently built dialog's button.
     */
    private static JButton cancelButton;
    private JLabel connectionImage;
    private static JPanel infoPicPanel;
    private JScrollPane jScrollPane2;
    private JButton okButton;
    /**
     * Static because the static initMessage writes to it; it is null until initComponents has run.
     */
    private static JTextPane timeoutText;

    /**
     * The order matters: initComponents creates timeoutText and connectionImage, and initMessage
     * and loadPic then dereference them, so running either of those first would throw a
     * NullPointerException.
     */
    public ServerTimeoutDialog() {
        timeoutInstance = this;
        initComponents();
        initMessage();
        loadPic();
    }

    public static ServerTimeoutDialog getTimeoutDialog() {
        return timeoutInstance;
    }

    /**
     * Returns false when no dialog has been built yet. In this class only the OK handler disables
     * the button, so this is how outside code gives the user an exit again after a launch has
     * started.
     */
    public static boolean enableCancelButton(){
        if(cancelButton != null){
            cancelButton.setEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * True once any dialog has been constructed, whether or not it is visible.
     */
    public static boolean dialogOpen(){
        return timeoutInstance != null;
    }

    /**
     * Loads the screenshot from the classpath and scales it to 1030x245, so it fits inside the
     * picture panel, which is 1040 pixels wide.
     */
    private void loadPic() {
        connectionImage.setIcon(new ImageIcon((new ImageIcon(getClass().getResource("/usda/weru/resources/connectionWindow.png"))
                .getImage()).getScaledInstance(1030, 245, java.awt.Image.SCALE_SMOOTH)));
    }

    /**
     * Builds the text in three setText calls, each appending to getText(): an introduction, then
     * the two numbered cases, then the steps for reconfiguring local runs.
     */
    private static void initMessage() {
        timeoutText.setText("  WebStart WEPS failed to communicate with the ARS “infosys.ars.usda.gov” WebStart server.\n" +
            "  There are several possibilities as to what the issue may be:\n");
        timeoutText.setText(timeoutText.getText()+
                "\n" +
            "1. Internet connectivity is available, but WebStart WEPS for some reason cannot communicate with the server.\n" +
            "    In this situation, a WEPS user may be able to run WebStart WEPS normally. It just couldn’t complete the WEPS update check " +
            "   prior to initiating WebStart WEPS on the user’s computer.\n" +
            "    a. If all the CSIP remote services specified in the configuration file(s) are NOT being provided by the “infosys.ars.usda.gov” server,\n"+
            "        WebStart WEPS should operate normally and also be able to remotely execute WEPS Runs.\n" +
            "    b. If one or more CSIP remote services are being provided by the “infosys.ars.usda.gov” server (like the first three services shown in the screenshot below),\n" +
            "        the user should be able to interact with the WebStart WEPS interface normally, but they will not be able to execute a remote WEPS simulation Run.\n" +
            "        A WEPS Run can only be made if the “infosys.ars.usda.gov” CSIP services specified in the Config Panel\n" +
            "        are substituted with another server that provides those CSIP services.\n" +
            "        Instructions are provided below on how to make such changes.\n\n" +
            "2. Internet connectivity is unavailable.  In this situation, WebStart WEPS cannot access any remote services for executing a WEPS Run.\n" +
            "    If a user has WebStart WEPS configured to execute WEPS Runs remotely via CSIP services, they will not be able to make WEPS Runs,\n" +
            "    unless they reconfigure WEPS to not use the CSIP services and to make WEPS Runs locally on their computer.\n" +
            "    Likewise, one cannot select soils using the provided remote access methods, e.g. the “NRCS Soil Data Mart db” or the “CSIP Soil Service” connections.\n" +
            "    All other local soil files should still be accessible.\n");
        timeoutText.setText(timeoutText.getText()+"\n"+
            "The steps to re-configure WebStart WEPS to make local WEPS simulation Runs are outlined here:\n" +
            "    a. Open the Configuration Panel via the “Tools/Edit Configuration” menu option.  Select the “Server” tab on the Config Panel.\n" +
            "    b. The following screenshot shows the five CSIP services checkmarked to make a fully remote WEPS Run simulation.\n"+
            "    c. To make a fully local WebStart WEPS simulation Run, uncheck all the checkboxes.\n" +
            "    d. Then click on the “OK” button in the bottom right corner of the screen.\n"+
            "The user will then be able to make local WebStart WEPS simulation runs without an internet connection.\n"+
                "\nNote: The user will need to manually re-inserting the checkmarks and saving the Config Panel settings,\n"+
                "      to revert back to making fully remote WEPS simulation runs, once internet connectivity is again restored.");
    }

    private void initComponents() {

        jScrollPane2 = new JScrollPane();
        timeoutText = new JTextPane();
        infoPicPanel = new JPanel();
        connectionImage = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();

        // Closing the window from the title bar ends the whole bootloader, the same as Cancel.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Internet Connectivity with Server Notice");
        setResizable(false);

        // Fixes the scroll pane at 1040x385 with wheel scrolling off; the vertical layout group
        // further down overrides its height to 469.
        jScrollPane2.setEnabled(false);
        jScrollPane2.setFocusable(false);
        jScrollPane2.setMinimumSize(new Dimension(1040, 385));
        jScrollPane2.setName("");
        jScrollPane2.setPreferredSize(new Dimension(1040, 385));
        jScrollPane2.setWheelScrollingEnabled(false);

        timeoutText.setEditable(false);
        timeoutText.setMinimumSize(new Dimension(6, 24));
        timeoutText.setPreferredSize(new Dimension(6, 24));
        jScrollPane2.setViewportView(timeoutText);

        infoPicPanel.setBorder(BorderFactory.createEtchedBorder());
        infoPicPanel.setMinimumSize(new Dimension(1040, 267));
        infoPicPanel.setPreferredSize(new Dimension(1040, 267));

        connectionImage.setText("configPanelImage");

        GroupLayout infoPicPanelLayout = new GroupLayout(infoPicPanel);
        infoPicPanel.setLayout(infoPicPanelLayout);
        // The image sits at the leading edge between container gaps; the trailing gap may grow to
        // Short.MAX_VALUE, so any extra width goes to the right of the image.
        infoPicPanelLayout.setHorizontalGroup(
            infoPicPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(infoPicPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(connectionImage)
                .addContainerGap(-1, Short.MAX_VALUE))
        );
        // The bottom gap is 241 by default, so by default the panel is taller than the image alone
        // needs.
        infoPicPanelLayout.setVerticalGroup(
            infoPicPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(infoPicPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(connectionImage)
                .addContainerGap(241, Short.MAX_VALUE))
        );

        okButton.setText("OK (Launch WEPS)");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel (Exit Bootloader)");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The non-resizable parallel group (false) makes the scroll pane and the picture panel
        // share one width, 1050 by default; the two buttons sit in a row below, aligned to the
        // left.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 1050, Short.MAX_VALUE)
                        .addComponent(infoPicPanel, GroupLayout.DEFAULT_SIZE, 1050, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(okButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );
        // Minimum, preferred and maximum are all set, which pins the scroll pane at 469 high; the
        // picture panel keeps its preferred 267, and the buttons line up on their text baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 469, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(infoPicPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addContainerGap(-1, Short.MAX_VALUE))
        );

        // Sizes the frame to the layout's preferred sizes; because setResizable(false) was called,
        // this is the final window size.
        pack();
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        System.out.println("Closing WEPS Bootloader.");
        // Exits with status 0 even though the user cancelled.
        System.exit(0);
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        if(Boot.isWepsInstalled()) {
            wepsLaunched = true;
            Boot.updateBootDialog("WEPS being launched to use in local access mode.\n");
            // Disables both buttons so a second click cannot start another launch;
            // enableCancelButton can turn Cancel back on later.
            okButton.setEnabled(false);
            cancelButton.setEnabled(false);
            Boot.bypassUpdate();
            Boot.getInstance().bootWeps();
        }
        else{
            // Moves this large frame behind other windows so the error message box is not hidden
            // under it.
            toBack();
            Boot.updateBootDialog("WEPS cannot launch because there is no internet connectivity and\n" +
                    "no existing WEPS installation. Shutting down...\n");
            // Modal: the exit steps below wait until the user dismisses this message.
            javax.swing.JOptionPane.showMessageDialog(null, "ERROR: WEPS is not installed. Exiting...", "WEPS Bootloader Fatal Error",
                    JOptionPane.ERROR_MESSAGE);
            this.setVisible(false);
            try {
                // Waits 15000 ms (15 s) after hiding the frame, then exits; an interrupt only cuts
                // the wait short, and the process still exits.
                Thread.sleep(15000);
            } catch (InterruptedException ex) {}
            System.exit(0);
        }
    }

    /**
     * The constructor does not show the window, so this entry point must call setVisible itself.
     */
    public static void main(String args[]) {
        ServerTimeoutDialog std = new ServerTimeoutDialog();
        std.setVisible(true);
    }

}
