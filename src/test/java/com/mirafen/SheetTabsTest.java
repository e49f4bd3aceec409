package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.mirafen.grid.SheetTabs;
import com.mirafen.textlayout.ClipRect;

import org.junit.jupiter.api.Test;

/**
 * The sheet tabs of a View: a click activates a sheet, a double click renames it (undone as one
 * step), a tab dragged to another place moves its sheet there (with Ctrl: copies it) and the
 * insert tab adds a sheet; the arrows scroll the tabs, a Ctrl+click adds a sheet to the selected
 * ones.
 */
class SheetTabsTest
{
    @Test
    void tabsSelectRenameMoveAndInsertSheets() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setNumSheets(3);
                return null;
            });
            int[] tab = tab(view, 1);
            GridInput.click(view, tab[0], tab[1]);
            assertEquals(1, (int) ViewFrame.onEdt(view::getSheet));

            // the double click asks for the new name
            SwingUtilities.invokeLater(() -> {
                send(view, MouseEvent.MOUSE_PRESSED, tab[0], tab[1], InputEvent.BUTTON1_DOWN_MASK, 2);
                send(view, MouseEvent.MOUSE_RELEASED, tab[0], tab[1], 0, 2);
            });
            JDialog prompt = GridInput.dialog();
            assertNotNull(prompt);
            SwingUtilities.invokeAndWait(() -> {
                GridInput.find(prompt, JTextField.class).setText("Data");
                GridInput.find(prompt, AbstractButton.class).doClick();
            });
            assertEquals("Data", name(view, 1));
            ViewFrame.onEdt(() -> view.editHost().undo());
            assertEquals("Sheet2", name(view, 1));

            // Sheet1 dragged behind the last tab
            drag(view, tab(view, 0), tab(view, 3), 0);
            assertEquals("Sheet2 Sheet3 Sheet1", names(view));
            // with Ctrl the dragged sheet is copied there
            drag(view, tab(view, 0), tab(view, 3), InputEvent.CTRL_DOWN_MASK);
            assertEquals("Sheet2 Sheet3 Sheet1 Sheet2 (2)", names(view));

            int[] insert = tab(view, 4);
            GridInput.click(view, insert[0], insert[1]);
            assertEquals(5, (int) ViewFrame.onEdt(view::getNumSheets));
            assertEquals(4, (int) ViewFrame.onEdt(view::getSheet));
        }
    }

    @Test
    void arrowsScrollTheTabsAndCtrlClickSelects() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setNumSheets(20);
                return null;
            });
            int[] first = tab(view, 0);
            // the arrows lie before the first tab: the right one scrolls the tabs by one
            GridInput.click(view, first[0] - 10 - 8, first[1]);
            assertEquals(1, (int) ViewFrame.onEdt(() -> ((SheetTabs) view.getGrid().getParent()).getModel().getFirstVisible()));

            int[] other = tab(view, 2);
            drag(view, other, other, InputEvent.CTRL_DOWN_MASK);
            assertEquals(true, ViewFrame.onEdt(() -> view.getGrid().selectionModel().isSelected(2)));
            assertEquals(0, (int) ViewFrame.onEdt(view::getSheet));
        }
    }

    /** a point inside tab i (i = the sheet count: the insert tab) */
    private static int[] tab(View view, int i) throws Exception
    {
        GridInput.settle(view);
        return ViewFrame.onEdt(() -> {
            SheetTabs tabs = (SheetTabs) view.getGrid().getParent();
            ClipRect client = tabs.getClientBounds();
            int x = tabs.rowTop(i) + 10;
            int top = -1;
            int bottom = -1;
            for (int y = client.top + client.height; y < view.getHeight(); y++)
            {
                if (tabs.rowAt(x, y) == i || i == view.getNumSheets() && tabs.isInEditCell(x, y))
                {
                    top = top < 0 ? y : top;
                    bottom = y;
                }
            }
            return top < 0 ? null : new int[] {x, (top + bottom) / 2};
        });
    }

    private static void drag(View view, int[] from, int[] to, int modifiers) throws Exception
    {
        ViewFrame.onEdt(() -> {
            send(view, MouseEvent.MOUSE_PRESSED, from[0], from[1], modifiers | InputEvent.BUTTON1_DOWN_MASK, 1);
            send(view, MouseEvent.MOUSE_DRAGGED, (from[0] + to[0]) / 2, to[1], modifiers | InputEvent.BUTTON1_DOWN_MASK, 0);
            send(view, MouseEvent.MOUSE_DRAGGED, to[0], to[1], modifiers | InputEvent.BUTTON1_DOWN_MASK, 0);
            send(view, MouseEvent.MOUSE_RELEASED, to[0], to[1], modifiers, 1);
            return null;
        });
        ViewFrame.onEdt(() -> null);
    }

    private static void send(View view, int id, int x, int y, int modifiers, int clicks)
    {
        view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), modifiers, x, y, clicks, false,
            MouseEvent.BUTTON1));
    }

    private static String name(View view, int i) throws Exception
    {
        return ViewFrame.onEdt(() -> view.getSheetName(i));
    }

    private static String names(View view) throws Exception
    {
        return ViewFrame.onEdt(() -> {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < view.getNumSheets(); i++)
                s.append(i > 0 ? " " : "").append(view.getSheetName(i));
            return s.toString();
        });
    }

}
