/*
 * Sets a custom default row height in inches, then reopens the dialog to read its state before
 * switching back to automatic.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.ViewFrame;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * A custom default row height set on DefRowHeightDlg is no longer automatic: the dialog reopens on
 * the custom height; Automatic sets the flag again.
 */
class DefRowHeightCustomTest
{
    @Test
    void aCustomDefaultRowHeightIsNotAutomatic() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                DefRowHeightDlg dialog = new DefRowHeightDlg(f.view);
                // automatic, custom; units: centimetres, inches
                Dialogs.find(dialog.getContentPane(), JCheckBox.class).get(1).doClick();
                // Index 1 of the units box is inches.
                Dialogs.find(dialog.getContentPane(), JComboBox.class).get(0).setSelectedIndex(1);
                Dialogs.find(dialog.getContentPane(), JTextField.class).get(0).setText("0.4");
                dialog.okButton.doClick();
                return null;
            });
            // Heights are held at 1440 per inch, so 0.4 in gives 576.
            assertEquals(576, (int) ViewFrame.onEdt(f.view::getDefaultRowHeight));
            assertFalse(ViewFrame.onEdt(f.view::isDefaultRowHeightAutomatic));
            boolean[] reopened = ViewFrame.onEdt(() -> {
                DefRowHeightDlg dialog = new DefRowHeightDlg(f.view);
                JCheckBox automatic = Dialogs.find(dialog.getContentPane(), JCheckBox.class).get(0);
                // Records whether the automatic box comes back selected and whether the height
                // field comes back empty, before the clicks below change them.
                boolean[] state = {automatic.isSelected(),
                    Dialogs.find(dialog.getContentPane(), JTextField.class).get(0).getText().isEmpty()};
                // Clicking Automatic and OK sets the automatic flag again.
                automatic.doClick();
                dialog.okButton.doClick();
                return state;
            });
            assertFalse(reopened[0]);
            assertFalse(reopened[1]);
            assertTrue(ViewFrame.onEdt(f.view::isDefaultRowHeightAutomatic));
            // The automatic height replaces the custom 576.
            assertNotEquals(576, (int) ViewFrame.onEdt(f.view::getDefaultRowHeight));
        }
    }
}
