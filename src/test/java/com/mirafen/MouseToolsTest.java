package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The mouse tools of the grid: a click selects a cell, a drag selects a range, a click on a
 * column heading selects the whole column.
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
            int[] heading = {b1[0], b1[1] - (b1[1] - 0) + 2};
            GridInput.click(view, heading[0], heading[1]);
            assertEquals(0, (int) ViewFrame.onEdt(view::getSelStartRow));
            assertEquals(1048575, (int) ViewFrame.onEdt(view::getSelEndRow));
            assertEquals(1, (int) ViewFrame.onEdt(view::getSelStartCol));
            assertEquals(1, (int) ViewFrame.onEdt(view::getSelEndCol));
        }
    }
}
