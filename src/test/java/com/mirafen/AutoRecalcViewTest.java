/*
 * Checks that automatic recalculation follows a cell typed over through the keyboard. It types 2
 * into A1 and =A1*3 into A2, each committed with Enter, and expects A2 to show 6. It then moves
 * back to A1, types 5 over it and expects A2 to show 15, with no recalculation asked for.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

/**
 * A formula typed into a View follows the cell it reads when that cell is typed over.
 */
class AutoRecalcViewTest
{
    @Test
    void typedFormulaFollowsATypedValue() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            GridInput.type(view, "2");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            GridInput.type(view, "=A1*3");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("6", ViewFrame.onEdt(() -> view.getText(1, 0)));

            // Each Enter moved the active cell down one row, leaving it on A3, so two Up presses
            // land back on A1.
            GridInput.key(view, KeyEvent.VK_UP);
            GridInput.key(view, KeyEvent.VK_UP);
            GridInput.type(view, "5");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("15", ViewFrame.onEdt(() -> view.getText(1, 0)));
        }
    }
}
