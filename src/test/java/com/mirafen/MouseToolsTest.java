/*
 * Drives the grid with synthetic mouse events through GridInput and checks the results in the
 * View's selection, column widths, row heights, cell texts and cell format. Positions come from
 * cellBounds after the View has settled, so each press lands on a known cell, heading or cell
 * edge.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

import com.mirafen.textlayout.Rect;

/**
 * The mouse tools of the grid: a click selects a cell, a drag selects a range, a click on a
 * column heading selects the whole column; a heading's edge dragged resizes its column or row
 * (a double click fits the column),
 * a range dragged by its border moves (with Ctrl: copies) its cells; with a format painter
 * source waiting, a click gives the clicked cell its format.
 */
class MouseToolsTest
{
    @Test
    void selectsCellsRangesAndColumns() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            int[] c3 = GridInput.cellCenter(view, 2, 2);
            GridInput.click(view, c3[0], c3[1]);
            assertEquals("C3", ViewFrame.onEdt(view::getSelection));

            int[] b2 = GridInput.cellCenter(view, 1, 1);
            int[] d4 = GridInput.cellCenter(view, 3, 3);
            GridInput.drag(view, b2[0], b2[1], d4[0], d4[1]);
            assertEquals("B2:D4", ViewFrame.onEdt(view::getSelection));

            int[] b1 = GridInput.cellCenter(view, 0, 1);
            // b1[1] - (b1[1] - 0) + 2 works out to y = 2, a point at the top of the View in the
            // column heading strip above B1.
            int[] heading = {b1[0], b1[1] - (b1[1] - 0) + 2};
            GridInput.click(view, heading[0], heading[1]);
            assertEquals(0, (int) ViewFrame.onEdt(view::getSelStartRow));
            assertEquals(1048575, (int) ViewFrame.onEdt(view::getSelEndRow));
            assertEquals(1, (int) ViewFrame.onEdt(view::getSelStartCol));
            assertEquals(1, (int) ViewFrame.onEdt(view::getSelEndCol));
        }
    }

    @Test
    void resizesAndMovesByDragging() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            Rect b1 = bounds(view, 0, 1);
            Rect a2 = bounds(view, 1, 0);
            // A point 5 px above B1's top lies in the headings, and x at B1's right edge grabs the
            // border between columns B and C, which is dragged 40 px right. The next drag does the
            // same to the border under row 2, left of A2, moving it 20 px down.
            GridInput.drag(view, b1.right, b1.top - 5, b1.right + 40, b1.top - 5);
            GridInput.drag(view, a2.left - 5, a2.bottom, a2.left - 5, a2.bottom + 20);
            assertTrue(ViewFrame.onEdt(() -> view.getColWidth(1)) > 2342 + 1000);
            assertTrue(ViewFrame.onEdt(() -> view.getRowHeight(1)) > 255 + 200);
            // a double click on the edge fits the column to its text
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 3, "a text longer than the column");
                return null;
            });
            Rect d1 = bounds(view, 0, 3);
            // A single click, then a press and release with a click count of 2 at the same point,
            // make up the double click on D1's right border in the heading.
            GridInput.click(view, d1.right, d1.top - 5);
            GridInput.mouse(view, MouseEvent.MOUSE_PRESSED, d1.right, d1.top - 5, 0, 2);
            GridInput.mouse(view, MouseEvent.MOUSE_RELEASED, d1.right, d1.top - 5, 0, 2);
            assertTrue(ViewFrame.onEdt(() -> view.getColWidth(3)) > 2342 + 1000);

            ViewFrame.onEdt(() -> {
                view.setSelection(2, 1, 2, 1);
                return null;
            });
            // The newline ends the entry so that B3 holds x; the selection is then set back to B3
            // alone, which is the range the next drag moves.
            GridInput.type(view, "x\n");
            ViewFrame.onEdt(() -> {
                view.setSelection(2, 1, 2, 1);
                return null;
            });
            Rect b3 = bounds(view, 2, 1);
            Rect b6 = bounds(view, 5, 1);
            // grabbed on the frame left of the range and dragged straight down
            GridInput.drag(view, b3.left - 2, b3.top + 5, b6.left - 2, b6.top + 5);
            assertEquals("", ViewFrame.onEdt(() -> view.getText(2, 1)));
            assertEquals("x", ViewFrame.onEdt(() -> view.getText(5, 1)));

            Rect d6 = bounds(view, 5, 3);
            int ctrl = InputEvent.CTRL_DOWN_MASK;
            // The press sits just inside B6's right edge, on its frame, with Ctrl held so the drop
            // copies instead of moving; the drag passes D6's left edge before ending inside D6.
            GridInput.mouse(view, MouseEvent.MOUSE_PRESSED, b6.right - 1, b6.top + 5, ctrl, 1);
            GridInput.mouse(view, MouseEvent.MOUSE_DRAGGED, d6.left, d6.top + 5, ctrl, 0);
            GridInput.mouse(view, MouseEvent.MOUSE_DRAGGED, d6.right - 1, d6.top + 5, ctrl, 0);
            // The release is dispatched directly because GridInput.mouse would add the button-down
            // mask to it.
            ViewFrame.onEdt(() -> {
                view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), ctrl,
                    d6.right - 1, d6.top + 5, 1, false, MouseEvent.BUTTON1));
                return null;
            });
            assertEquals("x", ViewFrame.onEdt(() -> view.getText(5, 1)));
            assertEquals("x", ViewFrame.onEdt(() -> view.getText(5, 3)));
        }
    }

    @Test
    void resizesAColumnOfARightToLeftSheet() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                // With the sheet set right to left, the same drag from B1's right edge 40 px to
                // the right must still widen column B.
                view.getGrid().viewModel().setRightToLeft(true);
                return null;
            });
            Rect b1 = bounds(view, 0, 1);
            GridInput.drag(view, b1.right, b1.top - 5, b1.right + 40, b1.top - 5);
            assertTrue(ViewFrame.onEdt(() -> view.getColWidth(1)) > 2342 + 1000);
        }
    }

    @Test
    void theFormatPainterFormatsTheClickedCell() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                CellFormat bold = view.getCellFormat();
                bold.setBold(true);
                view.setCellFormat(bold);
                // Makes the current selection, now bold, the waiting format painter source before
                // the click on C3.
                view.editHost().createPendingRange();
                return null;
            });
            int[] c3 = GridInput.cellCenter(view, 2, 2);
            GridInput.click(view, c3[0], c3[1]);
            assertTrue(ViewFrame.onEdt(() -> view.getCellFormat().isBold()));
            assertEquals("C3", ViewFrame.onEdt(view::getSelection));
        }
    }

    private static Rect bounds(View view, int row, int col) throws Exception
    {
        // Settles first so the bounds are those of the laid-out View, in its coordinates.
        GridInput.settle(view);
        return ViewFrame.onEdt(() -> {
            Rect r = new Rect();
            view.getGrid().cellBounds(row, col, row, col, r);
            return r;
        });
    }
}
