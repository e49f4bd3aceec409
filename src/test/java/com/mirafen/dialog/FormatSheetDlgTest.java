/*
 * Checks that the name typed into FormatSheetDlg becomes the name of the active sheet, the first
 * one in a new frame.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.ViewFrame;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class FormatSheetDlgTest
{
    @Test
    void renamesTheActiveSheet() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                FormatSheetDlg dialog = new FormatSheetDlg(f.view, 1);
                Dialogs.find(dialog.getContentPane(), JTextField.class).get(0).setText("Prices");
                dialog.okButton.doClick();
                return null;
            });
            assertEquals("Prices", ViewFrame.onEdt(() -> f.view.getSheetName(0)));
        }
    }
}
