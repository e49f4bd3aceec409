package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.datatransfer.Clipboard;

import org.junit.jupiter.api.Test;

/**
 * Copy, cut and paste of cells through ClipboardData on a private clipboard.
 */
class ClipboardTest
{
    @Test
    void copiesCutsAndPastesCells() throws Exception
    {
        ClipboardData.setClipboard(new Clipboard("test"));
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "7");
                view.setEntry(0, 1, "=A1+1");
                view.setSelection(0, 0, 0, 1);
                ClipboardData.editCopy(view);
                view.setSelection(4, 2, 4, 2);
                ClipboardData.editPaste((short) 7, view);
                return null;
            });
            assertEquals("7", ViewFrame.onEdt(() -> view.getText(4, 2)));
            assertEquals("8", ViewFrame.onEdt(() -> view.getText(4, 3)));

            ViewFrame.onEdt(() -> {
                view.setSelection(0, 0, 0, 0);
                ClipboardData.editCut(view);
                view.setSelection(9, 0, 9, 0);
                ClipboardData.editPaste((short) 7, view);
                return null;
            });
            assertEquals("", ViewFrame.onEdt(() -> view.getText(0, 0)));
            assertEquals("7", ViewFrame.onEdt(() -> view.getText(9, 0)));
        }
    }
}
