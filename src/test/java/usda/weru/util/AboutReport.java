package usda.weru.util;

import de.schlichtherle.truezip.file.TFile;

/**
 * Prints About's report after loading the main and user configs, as the main program shows it.
 */
public class AboutReport {

    public static void main(String[] args) {
        ConfigData.getDefault().load(new TFile(args[0]), new TFile(args[1]));
        System.out.print(About.getAbout(() -> "WEPS", true));
    }
}
