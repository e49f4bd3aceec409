package com.mirafen;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Rect;

/**
 * Keys and mouse events for a View in a ViewFrame, sent as AWT would send them. Called from the
 * test thread: each event is sent on the event thread, and the events it posts (a focus moving to
 * an editor) are handled before the next one.
 */
final class GridInput
{
    private GridInput()
    {
    }

    /** a key pressed and released on the component that has the focus (the View or its editor) */
    static void key(View view, int code, char ch, int modifiers) throws Exception
    {
        ViewFrame.onEdt(() -> {
            send(view, code, ch, modifiers);
            return null;
        });
        ViewFrame.onEdt(() -> null);
    }

    private static void send(View view, int code, char ch, int modifiers)
    {
        Component target = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (target == null)
        {
            target = view;
        }
        long when = System.currentTimeMillis();
        target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, when, modifiers, code, ch));
        if (ch != KeyEvent.CHAR_UNDEFINED)
        {
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, when, modifiers, KeyEvent.VK_UNDEFINED, ch));
        }
        target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, when, modifiers, code, ch));
    }

    static void key(View view, int code) throws Exception
    {
        key(view, code, KeyEvent.CHAR_UNDEFINED, 0);
    }

    /** types the characters of text */
    static void type(View view, String text) throws Exception
    {
        for (char c : text.toCharArray())
        {
            key(view, KeyEvent.getExtendedKeyCodeForChar(c), c, 0);
        }
    }

    /** waits (up to 5 s) until the View is painted with its panes laid out, as a user sees it */
    static void settle(View view) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            boolean ready = ViewFrame.onEdt(() -> {
                view.paintImmediately(0, 0, view.getWidth(), view.getHeight());
                ClipRect b = new ClipRect();
                view.getGrid().getBounds(b);
                // laid out (a part added, such as the formula bar, moves the cells) and painted
                return view.isValid() && view.getGrid().paneAt(b.left + 5, b.top + 5) >= 0;
            });
            if (ready)
            {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** the centre of a cell in the View, in its coordinates */
    static int[] cellCenter(View view, int row, int col) throws Exception
    {
        settle(view);
        return ViewFrame.onEdt(() -> {
            Rect r = new Rect();
            view.getGrid().cellBounds(row, col, row, col, r);
            return new int[] {(r.left + r.right) / 2, (r.top + r.bottom) / 2};
        });
    }

    static void mouse(View view, int id, int x, int y, int modifiers, int clicks) throws Exception
    {
        ViewFrame.onEdt(() -> {
            post(view, id, x, y, modifiers, clicks);
            return null;
        });
        ViewFrame.onEdt(() -> null);
    }

    private static void post(View view, int id, int x, int y, int modifiers, int clicks)
    {
        view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), modifiers | InputEvent.BUTTON1_DOWN_MASK,
            x, y, clicks, false, MouseEvent.BUTTON1));
    }

    /** a press at x1, y1, a drag to x2, y2 and the release there */
    static void drag(View view, int x1, int y1, int x2, int y2) throws Exception
    {
        mouse(view, MouseEvent.MOUSE_PRESSED, x1, y1, 0, 1);
        mouse(view, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, 0, 0);
        mouse(view, MouseEvent.MOUSE_DRAGGED, x2, y2, 0, 0);
        ViewFrame.onEdt(() -> {
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x2, y2,
                1, false, MouseEvent.BUTTON1));
            return null;
        });
        ViewFrame.onEdt(() -> null);
    }

    /** a click at x, y */
    static void click(View view, int x, int y) throws Exception
    {
        drag(view, x, y, x, y);
    }

    /** the modal dialog once it shows (up to 3 s) */
    static JDialog dialog() throws Exception
    {
        for (int i = 0; i < 60; i++)
        {
            Thread.sleep(50);
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing())
                    return (JDialog) w;
            }
        }
        return null;
    }

    static <T extends Component> T find(Container c, Class<T> type)
    {
        for (Component k : c.getComponents())
        {
            if (type.isInstance(k))
                return type.cast(k);
            if (k instanceof Container)
            {
                T found = find((Container) k, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
