package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mirafen.ViewFrame;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class RowHeightDlgTest
{
    @Test
    void setsTheHeightOfTheSelectedRowsInCentimetres() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                f.view.setSelection(3, 0, 4, 0);
                RowHeightDlg dialog = new RowHeightDlg(f.view);
                Dialogs.find(dialog.getContentPane(), JComboBox.class).get(0).setSelectedIndex(0);
                // centimetres (the unit names are hidden strings, empty here, so the combo box
                // cannot tell its two items apart and always reports the first)
                // automatic, a height of its own, default
                Dialogs.find(dialog.getContentPane(), JCheckBox.class).get(1).doClick();
                Dialogs.find(dialog.getContentPane(), JTextField.class).get(0).setText("1.27");
                dialog.okButton.doClick();
                return null;
            });
            assertEquals(720, (int) ViewFrame.onEdt(() -> f.view.getRowHeight(4)));
            assertFalse(ViewFrame.onEdt(() -> f.view.isRowHeightAutomatic(3)));
        }
    }
}
