/*
 * Checks that DeleteDlg with its first box, shift cells left, removes the selected cell in row 0
 * and moves the cell to its right into its place.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.ViewFrame;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

class DeleteDlgTest
{
    @Test
    void deletesCellsShiftingLeft() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                f.view.setEntry(0, 0, "a");
                f.view.setEntry(0, 1, "b");
                f.view.setEntry(0, 2, "c");
                f.view.setSelection(0, 1, 0, 1);
                DeleteDlg dialog = new DeleteDlg(f.view);
                Dialogs.find(dialog.getContentPane(), JCheckBox.class).get(0).doClick();
                dialog.okButton.doClick();
                return null;
            });
            // b in column 1 is gone, so c moves from column 2 to column 1.
            assertEquals("c", ViewFrame.onEdt(() -> f.view.getText(0, 1)));
        }
    }
}
