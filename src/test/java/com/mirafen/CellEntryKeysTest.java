package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

/**
 * Keyboard navigation and cell entry in a View: typed values are committed with Enter and Tab, arrows move the active cell, Escape drops an edit, Delete clears with undo.
 */
class CellEntryKeysTest
{
    @Test
    void typesMovesAndClears() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            GridInput.type(view, "12");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            GridInput.type(view, "abc");
            GridInput.key(view, KeyEvent.VK_TAB, '\t', 0);
            assertEquals("12", ViewFrame.onEdt(() -> view.getText(0, 0)));
            assertEquals("abc", ViewFrame.onEdt(() -> view.getText(1, 0)));
            assertEquals("B2", ViewFrame.onEdt(view::getSelection));

            GridInput.type(view, "7");
            GridInput.key(view, KeyEvent.VK_ESCAPE);
            GridInput.key(view, KeyEvent.VK_UP);
            GridInput.key(view, KeyEvent.VK_LEFT);
            assertEquals("", ViewFrame.onEdt(() -> view.getText(1, 1)));
            assertEquals("A1", ViewFrame.onEdt(view::getSelection));

            GridInput.key(view, KeyEvent.VK_DELETE);
            assertEquals("", ViewFrame.onEdt(() -> view.getText(0, 0)));
            // the component binds no key to undo: the program takes the step back
            ViewFrame.onEdt(() -> view.editHost().undo());
            assertEquals("12", ViewFrame.onEdt(() -> view.getText(0, 0)));
        }
    }

    @Test
    void aTypedFormulaComputes() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            GridInput.type(view, "21");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            GridInput.type(view, "=A1*2");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("42", ViewFrame.onEdt(() -> view.getText(1, 0)));
            assertEquals("=A1*2", ViewFrame.onEdt(() -> view.getEntry(1, 0)));
        }
    }
}
