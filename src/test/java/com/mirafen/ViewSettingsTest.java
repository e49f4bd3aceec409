package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.biff.SheetView;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Rect;

import org.junit.jupiter.api.Test;

/**
 * The view settings of a View: the zoom scales the cells, and a click at the zoomed place of a cell
 * selects it.
 */
class ViewSettingsTest
{
    @Test
    void zoomScalesTheCells() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            int[] at100 = bounds(view, 1, 1);
            ViewFrame.onEdt(() -> {
                view.setViewScale(200);
                return null;
            });
            int[] at200 = bounds(view, 1, 1);
            assertEquals(2 * (at100[2] - at100[0]), at200[2] - at200[0], 2);
            assertEquals(2 * (at100[3] - at100[1]), at200[3] - at200[1], 2);

            // where B2 was at 100% is now inside A1
            GridInput.click(view, (at100[0] + at100[2]) / 2, (at100[1] + at100[3]) / 2);
            assertEquals("A1", ViewFrame.onEdt(view::getSelection));
            GridInput.click(view, (at200[0] + at200[2]) / 2, (at200[1] + at200[3]) / 2);
            assertEquals("B2", ViewFrame.onEdt(view::getSelection));
        }
    }

    @Test
    void frozenPanesStayAndSplitPanesScrollTogether() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            int[] a1 = GridInput.cellCenter(view, 0, 0);
            int[] c4 = GridInput.cellCenter(view, 3, 2);
            SheetView settings = ViewFrame.onEdt(() -> view.getGrid().viewModel());
            ViewFrame.onEdt(() -> {
                // rows 1-3 and columns A-B frozen: the rest scrolls from C4 on
                settings.setSplitPosition(3, 2, true);
                view.setTopRow(20);
                view.setLeftCol(10);
                return null;
            });
            GridInput.settle(view);
            GridInput.click(view, c4[0], c4[1]);
            assertEquals("K21", ViewFrame.onEdt(view::getSelection));
            GridInput.click(view, a1[0], a1[1]);
            assertEquals("A1", ViewFrame.onEdt(view::getSelection));
            assertEquals(20, (int) ViewFrame.onEdt(view::getTopRow));

            ViewFrame.onEdt(() -> {
                // a movable split 2 inches from the left and 1 inch from the top: the top right
                // pane shows the rows of the top left one, which is scrolled
                settings.commitEdit();
                settings.setSplitOffsets(2880, 1440);
                return null;
            });
            GridInput.settle(view);
            ViewFrame.onEdt(() -> {
                view.setTopRow(10);
                return null;
            });
            GridInput.settle(view);
            // the right panes start at 192 pixels (2 inches at 96 pixels an inch) with column A
            int column = (c4[0] - a1[0]) / 2;
            GridInput.click(view, 192 + column + column / 2, a1[1]);
            assertEquals("B11", ViewFrame.onEdt(view::getSelection));
        }
    }

    @Test
    void viewFlagsHideHeadingsTabsAndScrollBars() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setShowRowHeading(false);
                view.setShowColHeading(false);
                view.setShowTabs((short) 0);
                view.setShowHScrollBar((short) 0);
                view.setShowVScrollBar((short) 0);
                return null;
            });
            int[] a1 = bounds(view, 0, 0);
            assertEquals(0, a1[0]);
            assertEquals(0, a1[1]);
            ClipRect window = ViewFrame.onEdt(() -> {
                ClipRect b = new ClipRect();
                view.getGrid().getBounds(b);
                return b;
            });
            assertEquals(view.getWidth(), window.width);
            assertEquals(view.getHeight(), window.height);
        }
    }

    @Test
    void aRightToLeftSheetShowsColumnsAtTheirWidth() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.getGrid().viewModel().setRightToLeft(true);
                return null;
            });
            int[] b1 = bounds(view, 0, 1);
            ViewFrame.onEdt(() -> {
                view.setColWidth(2, 2 * view.getDefaultColWidth());
                return null;
            });
            int[] c1 = bounds(view, 0, 2);
            assertEquals(2 * (b1[2] - b1[0]), c1[2] - c1[0], 2);
        }
    }

    /** left, top, right, bottom of a cell as the View shows it */
    private static int[] bounds(View view, int row, int col) throws Exception
    {
        GridInput.settle(view);
        return ViewFrame.onEdt(() -> {
            Rect r = new Rect();
            view.getGrid().cellBounds(row, col, row, col, r);
            return new int[] {r.left, r.top, r.right, r.bottom};
        });
    }
}
