package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
