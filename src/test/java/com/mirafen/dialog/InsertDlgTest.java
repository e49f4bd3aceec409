/*
 * Checks that InsertDlg with its third box inserts whole rows, as many as the selection spans, and
 * that formulas follow the cells they refer to.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.ViewFrame;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

class InsertDlgTest
{
    @Test
    void insertsWholeRows() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                f.view.setEntry(0, 0, "first");
                f.view.setEntry(1, 0, "second");
                f.view.setEntry(0, 1, "=A2");
                // Rows 1 to 2 are selected, so two rows go in and row 1 moves to row 3.
                f.view.setSelection(1, 0, 2, 0);
                InsertDlg dialog = new InsertDlg(f.view);
                Dialogs.find(dialog.getContentPane(), JCheckBox.class).get(2).doClick();
                dialog.okButton.doClick();
                return null;
            });
            assertEquals("", ViewFrame.onEdt(() -> f.view.getText(1, 0)));
            assertEquals("second", ViewFrame.onEdt(() -> f.view.getText(3, 0)));
            // the reference follows the moved cell
            assertEquals("=A4", ViewFrame.onEdt(() -> f.view.getEntry(0, 1)));
        }
    }

    @Test
    void insertsWholeRowsAtAWholeRowSelection() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                f.view.setEntry(1, 0, "second");
                // An entry at the far end of the row checks that whole rows move, not just the
                // cells under the selection.
                f.view.setEntry(1, 16383, "last");
                // row 2 selected whole, as a click on its heading selects it
                f.view.setSelection(1, 0, 1, 16383);
                InsertDlg dialog = new InsertDlg(f.view);
                Dialogs.find(dialog.getContentPane(), JCheckBox.class).get(2).doClick();
                dialog.okButton.doClick();
                return null;
            });
            assertEquals("", ViewFrame.onEdt(() -> f.view.getText(1, 0)));
            // One selected row inserts one row, so row 1 moves to row 2 at both ends.
            assertEquals("second", ViewFrame.onEdt(() -> f.view.getText(2, 0)));
            assertEquals("last", ViewFrame.onEdt(() -> f.view.getText(2, 16383)));
        }
    }
}
