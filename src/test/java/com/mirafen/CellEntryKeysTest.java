package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Keyboard navigation and cell entry in a View: typed values are committed with Enter and Tab, arrows move the active cell, Escape drops an edit, Delete clears with undo;
 * auto-complete, Alt+Enter, array entry, F9, F2, and references picked with the mouse (a click, a drag) or the arrows, F4 cycling one.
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

    @Test
    void entryKeys() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            GridInput.type(view, "apple");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            GridInput.type(view, "ap");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("apple", ViewFrame.onEdt(() -> view.getText(1, 0)));

            GridInput.type(view, "a");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', InputEvent.ALT_DOWN_MASK);
            GridInput.type(view, "b");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("a\nb", ViewFrame.onEdt(() -> view.getText(2, 0)));

            ViewFrame.onEdt(() -> {
                view.setSelection(0, 2, 1, 2);
                return null;
            });
            GridInput.type(view, "=1+1");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
            assertEquals("{=1+1}", ViewFrame.onEdt(() -> view.getEntry(1, 2)));

            // manual calculation: a dependent formula follows only on F9
            ViewFrame.onEdt(() -> {
                view.getWorkbook().setAutoRecalc(false);
                view.setSelection(0, 3, 0, 3);
                return null;
            });
            GridInput.type(view, "5\n=D1*2\n");
            GridInput.key(view, KeyEvent.VK_UP);
            GridInput.key(view, KeyEvent.VK_UP);
            GridInput.type(view, "7\n");
            assertEquals("10", ViewFrame.onEdt(() -> view.getText(1, 3)));
            GridInput.key(view, KeyEvent.VK_F9);
            assertEquals("14", ViewFrame.onEdt(() -> view.getText(1, 3)));

            // F2 edits the active cell (D2) in a prompt
            SwingUtilities.invokeLater(() -> view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
            JDialog prompt = GridInput.dialog();
            SwingUtilities.invokeAndWait(() -> {
                JTextField field = GridInput.find(prompt, JTextField.class);
                field.setText(field.getText() + "0");
                GridInput.find(prompt, AbstractButton.class).doClick();
            });
            // the key's handler goes on once the prompt's modal loop has ended
            ViewFrame.onEdt(() -> null);
            assertEquals("=D1*20", ViewFrame.onEdt(() -> view.getEntry(1, 3)));
        }
    }

    @Test
    void picksCellsIntoAFormula() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            int[] c2 = GridInput.cellCenter(view, 1, 2);
            int[] c4 = GridInput.cellCenter(view, 3, 2);
            GridInput.type(view, "=");
            GridInput.click(view, c2[0], c2[1]);
            GridInput.key(view, KeyEvent.VK_F4);
            GridInput.type(view, "+");
            GridInput.drag(view, c2[0], c2[1], c4[0], c4[1]);
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("=$C$2+C2:C4", ViewFrame.onEdt(() -> view.getEntry(0, 0)));
            // outside a formula, or behind a finished operand, the click enters the edit and
            // selects the cell
            GridInput.type(view, "x");
            GridInput.click(view, c2[0], c2[1]);
            assertEquals("x", ViewFrame.onEdt(() -> view.getText(1, 0)));
            assertEquals("C2", ViewFrame.onEdt(view::getSelection));
            GridInput.type(view, "=A2");
            GridInput.click(view, c4[0], c4[1]);
            assertEquals("=A2", ViewFrame.onEdt(() -> view.getEntry(1, 2)));

            // the arrow keys of a typed entry: they enter it, or point at a cell for a formula
            GridInput.type(view, "y");
            GridInput.key(view, KeyEvent.VK_DOWN);
            GridInput.type(view, "=1+");
            GridInput.key(view, KeyEvent.VK_UP);
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("y", ViewFrame.onEdt(() -> view.getText(3, 2)));
            assertEquals("=1+C4", ViewFrame.onEdt(() -> view.getEntry(4, 2)));
        }
    }
}
