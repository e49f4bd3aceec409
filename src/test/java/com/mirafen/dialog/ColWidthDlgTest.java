/*
 * Checks that ColWidthDlg applies the typed width to every column of a selection spanning columns
 * 1 and 2.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.ViewFrame;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class ColWidthDlgTest
{
    @Test
    void setsTheWidthOfTheSelectedColumns() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                f.view.setSelection(0, 1, 0, 2);
                ColWidthDlg dialog = new ColWidthDlg(f.view);
                Dialogs.find(dialog.getContentPane(), JTextField.class).get(0).setText("20");
                dialog.okButton.doClick();
                return null;
            });
            // Widths are held in 256ths of the typed unit, so 20 becomes 5120.
            assertEquals(20 * 256, (int) ViewFrame.onEdt(() -> f.view.getColWidth(1)));
            assertEquals(20 * 256, (int) ViewFrame.onEdt(() -> f.view.getColWidth(2)));
        }
    }
}
