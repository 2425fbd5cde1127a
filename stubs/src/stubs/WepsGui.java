/*
 * Stand-in for the main WEPS program (weps.gui-webstart.jar, and the launch JNLP's main class)
 * that the loaders start: it shows its arguments and writes wepsRunning.txt in its working folder.
 */
package stubs;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class WepsGui {

    public static void main(String[] args) throws IOException {
        String line = "WEPS stand-in started with: " + String.join(" ", args);
        System.out.println(line);
        Files.writeString(Path.of(System.getProperty("user.dir"), "wepsRunning.txt"), line + System.lineSeparator());
        if (!GraphicsEnvironment.isHeadless()) {
            JFrame frame = new JFrame("WEPS (stand-in)");
            frame.add(new JLabel(line));
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.pack();
            frame.setVisible(true);
        }
    }
}
