/*
 * A non-modal Swing message window with an icon, a heading label, a scrolling read-only text area
 * and a progress bar, arranged with GroupLayout. Callers set the heading, append text or erase the
 * last line, and switch the progress bar to indeterminate. Both constructors build the components
 * first and then center the window, which depends on the packed size. The close button is ignored,
 * so the code that shows the window must also hide or dispose it.
 */
package usda.weru.weps.webstart;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class wepsModelessDialog extends javax.swing.JDialog {

	private static final long serialVersionUID = 1L;

	javax.swing.JLabel jLabel1;
	javax.swing.JProgressBar jpb_progress;
	javax.swing.JScrollPane jScrollPane2;
	javax.swing.JTextArea jta_message;
	javax.swing.JLabel jl_dlgName;

	/** Creates new form wepsModelessDialog */
	public wepsModelessDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		center();

	}

	public wepsModelessDialog() {
		// The owner is a new JFrame that is never shown, so the dialog does not depend on any
		// existing window.
		super(new javax.swing.JFrame(), false);
		initComponents();
		center();
		setTitle("WEPS Message Window");

	}

	/** This method is called from within the constructor to initialize the form. */
	private void initComponents() {
		jpb_progress = new javax.swing.JProgressBar();
		jl_dlgName = new javax.swing.JLabel();
		jLabel1 = new javax.swing.JLabel();
		jScrollPane2 = new javax.swing.JScrollPane();
		jta_message = new javax.swing.JTextArea();

		// Clicking the window's close button has no effect; only calls such as dispose or
		// setVisible(false) remove the window.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setMinimumSize(new java.awt.Dimension(450, 350));

		jl_dlgName.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
		jl_dlgName.setText("WEPS Installation Progress");

		// Loads the image from the classpath and scales it to 50 by 50 pixels, which matches the
		// 50-pixel slot reserved for it in both layout groups.
		jLabel1.setIcon(new javax.swing.ImageIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/usda/weru/resources/weruface3.gif")).getImage().getScaledInstance(50, 50,
				java.awt.Image.SCALE_SMOOTH)));

		jScrollPane2.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		jScrollPane2.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPane2.setAutoscrolls(true);

		jta_message.setEditable(false);
		jta_message.setColumns(20);
		jta_message.setFont(new java.awt.Font("SansSerif", 0, 10));
		jta_message.setLineWrap(true);
		jta_message.setRows(20);
		jta_message.setWrapStyleWord(true);
		jta_message.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		jta_message.setMinimumSize(new java.awt.Dimension(120, 60));
		jta_message.setRequestFocusEnabled(false);
		jScrollPane2.setViewportView(jta_message);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally, the top row is the icon, an 18-pixel gap, then the heading, followed by a
		// gap that can stretch. The progress bar and the text pane each span the full width
		// between the container margins.
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addGroup(
														javax.swing.GroupLayout.Alignment.TRAILING,
														layout.createSequentialGroup()
																.addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE,
																		50, javax.swing.GroupLayout.PREFERRED_SIZE)
																.addGap(18, 18, 18).addComponent(jl_dlgName)
																.addGap(0, 207, Short.MAX_VALUE))
												.addComponent(jpb_progress, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addComponent(jScrollPane2)).addContainerGap()));
		// Vertically, the heading sits 17 pixels lower than the top of the icon. After a 25-pixel
		// gap comes the text pane, which starts at 241 pixels and takes any extra height. The
		// progress bar stays at its preferred height below an 18-pixel gap.
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 50,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGroup(
												layout.createSequentialGroup().addGap(17, 17, 17)
														.addComponent(jl_dlgName))).addGap(25, 25, 25)
						.addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE)
						.addGap(18, 18, 18)
						.addComponent(jpb_progress, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));

		pack();
	}

	private void center() {
		// Packing first gives the window its final size, so that setLocationRelativeTo(null)
		// centers it on the screen.
		pack();
		this.setLocationRelativeTo(null);
	}

	public void setMainText(String txt) {
		jl_dlgName.setText(txt);
	}

	public void eraseLastLine() {
		String oldMsg = jta_message.getText();
		// Drops the last newline-terminated line and any unterminated tail, so "a\nb\nc" becomes
		// "a\nb" and then "a\n". With no newline in the text, all of it is dropped.
		String newMsg = oldMsg.substring(0, Math.max(0, oldMsg.lastIndexOf("\n")));
		newMsg = newMsg.substring(0, newMsg.lastIndexOf("\n") + 1);
		jta_message.setText(newMsg);
	}

	public void appendText(String txt) {
		jta_message.append(txt);
		// The default caret clamps this value to the end of the text. Moving the caret there
		// scrolls the pane so the newest text is visible.
		jta_message.getCaret().setDot(Integer.MAX_VALUE);
	}

	public void setProgressIndeterminate(boolean val) {
		jpb_progress.setIndeterminate(val);
	}

	/**
	 * Exposes the progress bar itself, so callers can set values or bounds that the methods above
	 * do not cover.
	 */
	public javax.swing.JProgressBar getProgressBar() {
		return jpb_progress;
	}

	/**
	 * Returns the live text area; changes made through it appear directly in the window.
	 */
	public javax.swing.JTextArea getTextArea() {
		return jta_message;
	}

}
