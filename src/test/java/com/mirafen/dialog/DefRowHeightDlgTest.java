/*
 * Checks that DefRowHeightDlg, switched to a custom height in centimetres, stores the height at
 * 1440 per inch.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.ViewFrame;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class DefRowHeightDlgTest
{
    @Test
    void setsTheDefaultRowHeight() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                DefRowHeightDlg dialog = new DefRowHeightDlg(f.view);
                // automatic, custom
                Dialogs.find(dialog.getContentPane(), JCheckBox.class).get(1).doClick();
                // Index 0 of the units box is centimetres.
                Dialogs.find(dialog.getContentPane(), JComboBox.class).get(0).setSelectedIndex(0);
                // centimetres
                Dialogs.find(dialog.getContentPane(), JTextField.class).get(0).setText("0.635");
                dialog.okButton.doClick();
                return null;
            });
            // 0.635 cm is 0.25 in, and 0.25 times 1440 gives 360.
            assertEquals(360, (int) ViewFrame.onEdt(f.view::getDefaultRowHeight));
        }
    }
}
