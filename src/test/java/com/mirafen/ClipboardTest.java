/*
 * Exercises ClipboardData with a Clipboard created by the test, installed before each View opens.
 * Cells are copied and pasted, and a relative formula is checked at its new place. A cut leaves
 * its source empty. Tab-separated text on the clipboard fills a block and widens the selection to
 * it, and copying that block yields the same text. A check box object is copied and pasted at a
 * cell, where the copy gets its own shape anchored there with the original's row span.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import com.mirafen.biff.ObjectAnchor;

import org.junit.jupiter.api.Test;

/**
 * Copy, cut and paste of cells, tab separated text and drawing objects through ClipboardData on a
 * private clipboard.
 */
class ClipboardTest
{
    @Test
    void copiesCutsAndPastesCells() throws Exception
    {
        // A private Clipboard keeps the test off the system clipboard.
        ClipboardData.setClipboard(new Clipboard("test"));
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "7");
                view.setEntry(0, 1, "=A1+1");
                // A1:B1 holds 7 and =A1+1; pasted at C5, the formula lands in D5 and reads C5, so
                // it shows 7 + 1 = 8.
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
                // After the cut and paste, A1 must be empty and A10 must hold the 7.
                ClipboardData.editCut(view);
                view.setSelection(9, 0, 9, 0);
                ClipboardData.editPaste((short) 7, view);
                return null;
            });
            assertEquals("", ViewFrame.onEdt(() -> view.getText(0, 0)));
            assertEquals("7", ViewFrame.onEdt(() -> view.getText(9, 0)));
        }
    }

    @Test
    void pastesTabTextAndCopiesAnObject() throws Exception
    {
        Clipboard clipboard = new Clipboard("test");
        ClipboardData.setClipboard(clipboard);
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                // Two lines of two tab-separated fields pasted at C3 fill C3:D4, and the selection
                // grows to that block.
                clipboard.setContents(new StringSelection("1\tx\n3\t4\n"), null);
                view.setSelection(2, 2, 2, 2);
                ClipboardData.editPaste((short) 7, view);
                return null;
            });
            assertEquals("C3:D4", ViewFrame.onEdt(view::getSelection));
            assertEquals("x", ViewFrame.onEdt(() -> view.getText(2, 3)));
            assertEquals("4", ViewFrame.onEdt(() -> view.getText(3, 3)));
            ViewFrame.onEdt(() -> {
                ClipboardData.editCopy(view);
                return null;
            });
            // Copying the pasted block gives back the same text, with a tab between fields and a
            // newline after each row, the last included.
            assertEquals("1\tx\n3\t4\n", clipboard.getData(DataFlavor.stringFlavor));

            // a check box copied and pasted at E7: the copy lies there, the original stays
            GRObject[] objects = ViewFrame.onEdt(() -> {
                GRObject box = view.getWorkbook().getSheet(0).addObject(GRObject.TYPE_CHECKBOX, 20, 20, 80, 20);
                view.currentSelection.addObject(box);
                ClipboardData.editCopy(view);
                // The object selection is cleared and E7 (row 6, column 4) selected, so the paste
                // goes to that cell.
                view.currentSelection.clearObjects();
                view.setSelection(6, 4, 6, 4);
                ClipboardData.editPaste((short) 7, view);
                // The pasted copy is read back as the View's first selected object.
                return new GRObject[] {box, view.getSelectedObject(0)};
            });
            ObjectAnchor original = (ObjectAnchor) objects[0].getShapeImpl().getAnchor();
            ObjectAnchor copy = (ObjectAnchor) objects[1].getShapeImpl().getAnchor();
            // A distinct shape, of the same type, whose top-left anchor is E7 and whose row span
            // equals the original's.
            assertNotSame(objects[0].getShapeImpl(), objects[1].getShapeImpl());
            assertEquals(GRObject.TYPE_CHECKBOX, objects[1].getType());
            assertEquals(6, copy.getTopRow());
            assertEquals(4, copy.getLeftColumn());
            assertEquals(original.getBottomRow() - original.getTopRow(), copy.getBottomRow() - copy.getTopRow());
        }
    }
}
