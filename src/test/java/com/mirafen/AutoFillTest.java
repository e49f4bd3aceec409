/*
 * Types 1 and 2 into A1 and A2, with Enter moving down between them, and puts x in B1. It then
 * drags the fill handle of the selection A1:B2 down to A5. The filled cells are checked, and so
 * are the source cells. Every view access runs on the event thread through onEdt, and settle lets
 * queued events finish before the drag.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

import com.mirafen.textlayout.Rect;

/**
 * The fill handle: dragging the corner of a selection fills the cells past it: a number
 * series goes on, a text is repeated and the source stays.
 */
class AutoFillTest
{
    @Test
    void dragOfTheFillHandleExtendsASeries() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            GridInput.type(view, "1");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            GridInput.type(view, "2");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 1, "x");
                view.setSelection(0, 0, 1, 1);
                return null;
            });
            GridInput.settle(view);
            // The bottom-right pixel inside the bounds of rows 0 to 1 and columns 0 to 1 is where
            // the drag starts, on the fill handle.
            int[] corner = ViewFrame.onEdt(() -> {
                Rect r = new Rect();
                view.getGrid().cellBounds(0, 0, 1, 1, r);
                return new int[] {r.right - 1, r.bottom - 1};
            });
            int[] a5 = GridInput.cellCenter(view, 4, 0);
            GridInput.drag(view, corner[0], corner[1], a5[0], a5[1]);
            // The series 1, 2 has a step of 1, so rows 2 to 4 get 3, 4 and 5. The text x from
            // column B is repeated down to row 4.
            assertEquals("3", ViewFrame.onEdt(() -> view.getText(2, 0)));
            assertEquals("5", ViewFrame.onEdt(() -> view.getText(4, 0)));
            assertEquals("x", ViewFrame.onEdt(() -> view.getText(4, 1)));
            assertEquals("1", ViewFrame.onEdt(() -> view.getText(0, 0)));
            assertEquals("x", ViewFrame.onEdt(() -> view.getText(0, 1)));
        }
    }
}
