package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;

import com.mirafen.cursors.EditField;

import org.junit.jupiter.api.Test;

/**
 * The formula bar shows the entry of the active cell however it moved: by an arrow key, by
 * setSelection or by undo and redo, not only by a mouse click.
 */
class FormulaBarFollowTest
{
    @Test
    void followsTheArrowKeysAndSetSelection() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "a1");
                view.setEntry(1, 0, "=1+1");
                view.setEntry(5, 3, "d6");
                view.setShowEditBar(true);
                return null;
            });
            GridInput.settle(view);
            EditField field = ViewFrame.onEdt(() -> find(view));
            assertEquals("a1", shown(field, "a1"));
            GridInput.key(view, KeyEvent.VK_DOWN);
            assertEquals("=1+1", shown(field, "=1+1"));
            ViewFrame.onEdt(() -> {
                view.setSelection(5, 3, 5, 3);
                return null;
            });
            assertEquals("d6", shown(field, "d6"));
        }
    }

    @Test
    void followsUndoAndRedo() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(4, 1, "hello");
                view.setShowEditBar(true);
                view.setSelection(3, 1, 3, 1);
                return null;
            });
            GridInput.settle(view);
            EditField field = ViewFrame.onEdt(() -> find(view));
            GridInput.type(view, "10");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("hello", shown(field, "hello"));
            // undo takes B4 back to empty and makes it active again, redo goes on to B5
            ViewFrame.onEdt(view::undo);
            assertEquals("", shown(field, ""));
            ViewFrame.onEdt(view::redo);
            assertEquals("hello", shown(field, "hello"));
        }
    }

    /** the text of the field once it shows expected (the bar is brought up to date after the event) */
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
