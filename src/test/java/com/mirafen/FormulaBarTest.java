package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import com.mirafen.cursors.EditField;

import org.junit.jupiter.api.Test;

/**
 * The formula bar of a View: it shows the entry of the active cell, an entry edited in it goes to
 * that cell, and an edit dropped by Esc leaves the bar showing the cell's entry again.
 */
class FormulaBarTest
{
    @Test
    void showsAndEditsTheActiveCell() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "21");
                view.setEntry(1, 0, "=A1*2");
                view.setShowEditBar(true);
                return null;
            });
            int[] a2 = GridInput.cellCenter(view, 1, 0);
            GridInput.click(view, a2[0], a2[1]);
            EditField field = ViewFrame.onEdt(() -> find(view));
            assertEquals("=A1*2", shown(field, "=A1*2"));

            // a click into the field edits the cell there
            clickInto(field);
            GridInput.key(view, KeyEvent.VK_END);
            GridInput.type(view, "+1");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("43", ViewFrame.onEdt(() -> view.getText(1, 0)));
            assertEquals("=A1*2+1", ViewFrame.onEdt(() -> view.getEntry(1, 0)));
        }
    }

    @Test
    void escapeDropsAnEditInTheBar() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "21");
                view.setEntry(1, 0, "=A1*2");
                view.setShowEditBar(true);
                view.setSelection(1, 0, 1, 0);
                return null;
            });
            GridInput.settle(view);
            EditField field = ViewFrame.onEdt(() -> find(view));
            assertEquals("=A1*2", shown(field, "=A1*2"));
            clickInto(field);
            GridInput.key(view, KeyEvent.VK_END);
            GridInput.type(view, "*100");
            assertEquals("=A1*2*100", ViewFrame.onEdt(field::getText));
            // a pause before Esc: what the typing asked for is done
            Thread.sleep(300);
            GridInput.key(view, KeyEvent.VK_ESCAPE, (char) 27, 0);
            assertEquals("=A1*2", ViewFrame.onEdt(() -> view.getEntry(1, 0)));
            assertEquals("=A1*2", shown(field, "=A1*2"));
        }
    }

    /** the text of the field once it shows expected (the bar follows the selection after a repaint) */
    private static String shown(EditField field, String expected) throws Exception
    {
        String text = null;
        for (int i = 0; i < 40 && !expected.equals(text); i++)
        {
            Thread.sleep(50);
            text = ViewFrame.onEdt(field::getText);
        }
        return text;
    }

    /** a click into the field */
    private static void clickInto(EditField field) throws Exception
    {
        ViewFrame.onEdt(() -> {
            field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
            field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5,
                1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    private static EditField find(Container c)
    {
        for (Component k : c.getComponents())
        {
            if (k instanceof EditField)
                return (EditField) k;
            if (k instanceof Container)
            {
                EditField e = find((Container) k);
                if (e != null)
                    return e;
            }
        }
        return null;
    }
}
