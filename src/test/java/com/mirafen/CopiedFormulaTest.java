/*
 * Checks that a formula copied and pasted through ClipboardData shifts its relative reference to
 * the cells around its new place. It then checks that the pasted formula follows a later change to
 * its new source, not to the old one.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.datatransfer.Clipboard;

import org.junit.jupiter.api.Test;

/**
 * A formula pasted from the clipboard computes from the cells around its new place, at once and
 * when they change.
 */
class CopiedFormulaTest
{
    @Test
    void pastedFormulaReadsItsNewNeighbours() throws Exception
    {
        ClipboardData.setClipboard(new Clipboard("test"));
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "7");
                view.setEntry(0, 1, "=A1+1");
                view.setEntry(4, 2, "50");
                view.setSelection(0, 1, 0, 1);
                ClipboardData.editCopy(view);
                view.setSelection(4, 3, 4, 3);
                ClipboardData.editPaste((short) 7, view);
                return null;
            });
            // B1 to D5 is four rows down and two columns right, so A1 becomes C5, and 50 + 1 shows
            // 51.
            assertEquals("=C5+1", ViewFrame.onEdt(() -> view.getEntry(4, 3)));
            assertEquals("51", ViewFrame.onEdt(() -> view.getText(4, 3)));

            ViewFrame.onEdt(() -> {
                view.setEntry(4, 2, "60");
                // A1, the copied formula's old source, changes as well; D5 must still show 60 + 1
                // = 61, not a value from A1.
                view.setEntry(0, 0, "1000");
                return null;
            });
            assertEquals("61", ViewFrame.onEdt(() -> view.getText(4, 3)));
        }
    }
}
