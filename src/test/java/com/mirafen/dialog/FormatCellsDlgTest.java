/*
 * Checks that the first box of FormatCellsDlg, clicked from its default state, clears the locked
 * flag of the selected cell.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.ViewFrame;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

class FormatCellsDlgTest
{
    @Test
    void unlocksTheSelectedCells() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            // A new cell is locked before the dialog runs.
            assertTrue(ViewFrame.onEdt(() -> f.view.getCellFormat().isLocked()));
            ViewFrame.onEdt(() -> {
                f.view.setSelection(1, 1, 1, 1);
                FormatCellsDlg dialog = new FormatCellsDlg(f.view, 32);
                // the Protection page: locked, hidden
                Dialogs.find(dialog.getContentPane(), JCheckBox.class).get(0).doClick();
                dialog.okButton.doClick();
                return null;
            });
            // getCellFormat reads the selected cell, B2, so the flag is read from the cell just
            // changed.
            assertFalse(ViewFrame.onEdt(() -> f.view.getCellFormat().isLocked()));
        }
    }
}
