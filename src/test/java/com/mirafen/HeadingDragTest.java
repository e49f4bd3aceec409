package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A click on a column heading whose mouse moves a little on the way selects the column and leaves
 * the view where it was (the drag follows the mouse along the columns only).
 */
class HeadingDragTest
{
    @Test
    void aHeadingClickWithASmallMoveKeepsTheView() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            int[] c1 = GridInput.cellCenter(view, 0, 2);
            int y = 5;
            GridInput.drag(view, c1[0], y, c1[0] + 2, y);
            GridInput.settle(view);
            assertEquals(0, (int) ViewFrame.onEdt(view::getSelStartRow));
            assertEquals(1048575, (int) ViewFrame.onEdt(view::getSelEndRow));
            assertEquals(2, (int) ViewFrame.onEdt(view::getSelStartCol));
            assertEquals(0, (int) ViewFrame.onEdt(view::getTopRow));
            assertEquals(0, (int) ViewFrame.onEdt(view::getLeftCol));
        }
    }
}
