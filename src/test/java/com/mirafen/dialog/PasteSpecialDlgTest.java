/*
 * Copies the formula =6*7 from A1 through ClipboardData, then pastes it into F6 by clicking the
 * fourth check box of PasteSpecialDlg and OK, and expects F6 to show 42.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.ClipboardData;
import com.mirafen.ViewFrame;

import java.awt.datatransfer.Clipboard;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

class PasteSpecialDlgTest
{
    @Test
    void pastesTheCopiedCells() throws Exception
    {
        // ClipboardData is given a new Clipboard before the frame opens, so editCopy and the paste
        // below both work on it.
        ClipboardData.setClipboard(new Clipboard("test"));
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                f.view.setEntry(0, 0, "=6*7");
                f.view.setSelection(0, 0, 0, 0);
                ClipboardData.editCopy(f.view);
                f.view.setSelection(5, 5, 5, 5);
                PasteSpecialDlg dialog = new PasteSpecialDlg(f.view);
                Dialogs.find(dialog.getContentPane(), JCheckBox.class).get(3).doClick();
                dialog.okButton.doClick();
                return null;
            });
            assertEquals("42", ViewFrame.onEdt(() -> f.view.getText(5, 5)));
        }
    }
}
