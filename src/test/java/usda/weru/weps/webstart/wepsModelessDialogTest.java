/*
 * Checks that eraseLastLine on the modeless dialog removes the final line both when it ends in a
 * newline and when the text is a single line without one.
 */
package usda.weru.weps.webstart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class wepsModelessDialogTest {

    @Test
    void eraseLastLineDropsTheLastLineWithOrWithoutItsNewline() {
        wepsModelessDialog dlg = new wepsModelessDialog();
        try {
            dlg.appendText("first\nsecond\n");
            dlg.eraseLastLine();
            assertEquals("first\n", dlg.getTextArea().getText());

            // The text is set directly on the area, so it has no trailing newline.
            dlg.getTextArea().setText("only line");
            dlg.eraseLastLine();
            assertEquals("", dlg.getTextArea().getText());
        } finally {
            dlg.dispose();
        }
    }
}
