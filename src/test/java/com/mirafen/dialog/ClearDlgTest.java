/*
 * Checks that ClearDlg, confirmed with OK on a one-cell selection, empties that cell and leaves
 * the cell below it alone; every View call runs on the event thread through ViewFrame.onEdt, which
 * returns the lambda's result.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.ViewFrame;

import org.junit.jupiter.api.Test;

class ClearDlgTest
{
    @Test
    void clearsTheSelectedCells() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                f.view.setEntry(2, 2, "gone");
                f.view.setEntry(3, 2, "kept");
                f.view.setSelection(2, 2, 2, 2);
                new ClearDlg(f.view).okButton.doClick();
                return null;
            });
            assertEquals("", ViewFrame.onEdt(() -> f.view.getText(2, 2)));
            assertEquals("kept", ViewFrame.onEdt(() -> f.view.getText(3, 2)));
        }
    }
}
