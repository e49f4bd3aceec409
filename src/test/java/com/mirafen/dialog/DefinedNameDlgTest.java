/*
 * Checks that DefinedNameDlg fills its refers-to text from the selection and that OK stores the
 * typed name with that range.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.ViewFrame;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class DefinedNameDlgTest
{
    @Test
    void definesANameForTheSelection() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                // Rows and columns count from 0, so rows 1 to 2 and columns 1 to 2 are B2:C3.
                f.view.setSelection(1, 1, 2, 2);
                DefinedNameDlg dialog = new DefinedNameDlg(f.view);
                Dialogs.find(dialog.getContentPane(), JTextField.class).get(0).setText("Block");
                // the refers-to text is filled in from the selection
                assertTrue(Dialogs.find(dialog.getContentPane(), JTextArea.class).get(0).getText().endsWith("$B$2:$C$3"));
                dialog.okButton.doClick();
                return null;
            });
            assertTrue(ViewFrame.onEdt(() -> f.view.getDefinedName("Block")).endsWith("$B$2:$C$3"));
        }
    }
}
