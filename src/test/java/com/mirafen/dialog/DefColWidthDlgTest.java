/*
 * Checks that DefColWidthDlg stores the typed default column width, held in 256ths of the typed
 * unit, so 12 becomes 3072.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.ViewFrame;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class DefColWidthDlgTest
{
    @Test
    void setsTheDefaultColumnWidth() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                DefColWidthDlg dialog = new DefColWidthDlg(f.view);
                Dialogs.find(dialog.getContentPane(), JTextField.class).get(0).setText("12");
                dialog.okButton.doClick();
                return null;
            });
            assertEquals(12 * 256, (int) ViewFrame.onEdt(f.view::getDefaultColWidth));
        }
    }
}
