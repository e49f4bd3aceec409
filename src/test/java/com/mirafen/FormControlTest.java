package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.mirafen.biff.CellEditor;
import com.mirafen.biff.ReferenceException;
import com.mirafen.textlayout.Rect;

/**
 * A check box put on a sheet is shown over the cells and a click on it writes TRUE into its
 * linked cell (A1, the cell a check box made on a sheet is linked to). A drop-down put on a sheet
 * lists the cells of its range, writes the number of the picked item into its linked cell and shows the item.
 */
class FormControlTest
{
    @Test
    void clickOnACheckBoxSetsItsCell() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> view.activeSheet().addObject(GRObject.TYPE_CHECKBOX, 90, 40, 70, 20));
            GridInput.settle(view);
            // the check box is shown by its own component over the cells
            int[] center = ViewFrame.onEdt(() -> {
                JCheckBox box = null;
                for (Component c : view.getComponents())
                {
                    if (c instanceof JCheckBox)
                    {
                        box = (JCheckBox) c;
                    }
                }
                assertNotNull(box);
                return new int[] {box.getX() + box.getWidth() / 2, box.getY() + box.getHeight() / 2};
            });
            GridInput.click(view, center[0], center[1]);
            assertEquals("TRUE", ViewFrame.onEdt(() -> view.getText(0, 0)));
        }
    }

    @Test
    void aDropDownListsItsRangeAndWritesThePickedNumberToItsLinkedCell() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            CellEditor control = ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "red");
                view.setEntry(1, 0, "green");
                view.setEntry(2, 0, "blue");
                CellEditor c = (CellEditor) view.activeSheet().addObject((short) 2, 90, 40, 70, 20).getShapeImpl();
                c.setRangeFormula("A1:A3");
                c.setLinkFormula("C1");
                return c;
            });
            GridInput.settle(view);
            assertEquals(0, textPixels(view, control));
            // the middle third of the list is green, its second item
            pick(view, control, 1);
            assertEquals("2", ViewFrame.onEdt(() -> view.getText(0, 2)));
            // the box shows the picked item (waiting up to 2 s for the paint)
            int dark = 0;
            for (int i = 0; i < 20 && dark <= 10; i++)
            {
                Thread.sleep(100);
                dark = textPixels(view, control);
            }
            assertTrue(dark > 10, "dark pixels: " + dark);
            // a text that is no reference is refused; the items stay
            assertThrows(ReferenceException.class, () -> ViewFrame.onEdt(() -> {
                control.setRangeFormula("A1:");
                return null;
            }));
            pick(view, control, 2);
            assertEquals("3", ViewFrame.onEdt(() -> view.getText(0, 2)));
        }
    }

    /** the dark pixels of the control's box left of its button, as the screen shows them */
    private static int textPixels(View view, CellEditor control) throws Exception
    {
        Rect b = button(view, control);
        return ViewFrame.onEdt(() -> {
            Point at = view.getLocationOnScreen();
            BufferedImage image = new Robot().createScreenCapture(
                new Rectangle(at.x + b.left + 3, at.y + b.top + 3, b.width() - b.height() - 6, b.height() - 6));
            int n = 0;
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++)
                    n += (image.getRGB(x, y) & 0xff) < 100 ? 1 : 0;
            return n;
        });
    }

    /** opens the list of the control with a click on its button and picks the item (0 the first of three) */
    private static void pick(View view, CellEditor control, int item) throws Exception
    {
        Rect b = button(view, control);
        GridInput.click(view, b.right - 4, (b.top + b.bottom) / 2);
        RowTable list = ViewFrame.onEdt(() -> GridInput.find(SwingUtilities.getRootPane(view), RowTable.class));
        assertNotNull(list);
        int y = list.getHeight() * (2 * item + 1) / 6;
        ViewFrame.onEdt(() -> {
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, 5, y, 1, false, MouseEvent.BUTTON1));
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, y,
                1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** the bounds of the control's button in the shown pane (the views of the other panes have no size) */
    private static Rect button(View view, CellEditor control) throws Exception
    {
        return ViewFrame.onEdt(() -> {
            for (int i = 0; i < view.getGrid().getChildCount(); i++)
            {
                Object part = view.getGrid().getChild(i);
                if (part instanceof CellEditor.DropDownButton && ((CellEditor.DropDownButton) part).target == control
                    && ((CellEditor.DropDownButton) part).getBounds().width() > 0)
                    return new Rect(((CellEditor.DropDownButton) part).getBounds());
            }
            return null;
        });
    }
}
