package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.mirafen.biff.DataValidation;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.Sheet2;
import com.mirafen.textlayout.Rect;

/**
 * A cell's drop-down list: the button an auto filter puts on its heading cell opens the list of
 * the column's values below the cell, shows them, and the value picked there is the one whose rows stay shown;
 * the pick leaves the selection as it was. The active cell of a list rule has a button whose list enters the
 * picked item into the cell.
 */
class DropDownListTest
{
    @Test
    void theListOfAFilterButtonPicksAValue() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            Sheet2 sheet = ViewFrame.onEdt(() -> {
                String[] values = {"Fruit", "apple", "pear", "apple"};
                for (int r = 0; r < values.length; r++)
                    view.setEntry(r, 0, values[r]);
                view.getWorkbook().getSheet(0).getAutoFilter().setRange(0, 0, 3, 0);
                return view.getWorkbook().getSheet(0);
            });
            GridInput.settle(view);
            Rect a1 = ViewFrame.onEdt(() -> {
                Rect r = new Rect();
                view.getGrid().cellBounds(0, 0, 0, 0, r);
                return r;
            });
            GridInput.click(view, a1.right - 6, (a1.top + a1.bottom) / 2);
            RowTable list = ViewFrame.onEdt(() -> GridInput.find(SwingUtilities.getRootPane(view), RowTable.class));
            assertNotNull(list);
            // the values are painted in the list on the screen (waiting up to 2 s for the paint)
            int dark = 0;
            for (int i = 0; i < 20 && dark <= 10; i++)
            {
                Thread.sleep(100);
                dark = ViewFrame.onEdt(() -> {
                    BufferedImage image = new Robot().createScreenCapture(new Rectangle(list.getLocationOnScreen(), list.getSize()));
                    int n = 0;
                    for (int y = 0; y < image.getHeight(); y++)
                        for (int x = 0; x < image.getWidth(); x++)
                            n += (image.getRGB(x, y) & 0xff) < 100 ? 1 : 0;
                    return n;
                });
            }
            assertTrue(dark > 10, "dark pixels: " + dark);
            // two items, apple and pear: the lower half is pear
            ViewFrame.onEdt(() -> {
                int y = list.getHeight() * 3 / 4;
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, 5, y, 1, false, MouseEvent.BUTTON1));
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, y,
                    1, false, MouseEvent.BUTTON1));
                return null;
            });
            assertEquals("true false true",
                ViewFrame.onEdt(() -> sheet.isRowHidden(1) + " " + sheet.isRowHidden(2) + " " + sheet.isRowHidden(3)));
            // the pick leaves the selection where it was
            assertEquals("A1", ViewFrame.onEdt(view::getSelection));
        }
    }

    @Test
    void aCellWithAListRuleHasADropDownThatEntersThePickedItem() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                Sheet2 sheet = view.getWorkbook().getSheet(0);
                DataValidation rule = new DataValidation(sheet);
                rule.setValidationType(DataValidation.TYPE_LIST);
                rule.setFormula1Text("\"red,green,blue\"");
                sheet.setValidation(rule, new RangeBase[] {new Range(3, 1, 3, 1)});
                view.setSelection(3, 1, 3, 1);
                return null;
            });
            GridInput.settle(view);
            Rect cell = ViewFrame.onEdt(() -> {
                Rect r = new Rect();
                view.getGrid().cellBounds(3, 1, 3, 1, r);
                return r;
            });
            // the button at the cell's right edge opens the rule's items; the middle third is green
            GridInput.click(view, cell.right - 4, (cell.top + cell.bottom) / 2);
            RowTable list = ViewFrame.onEdt(() -> GridInput.find(SwingUtilities.getRootPane(view), RowTable.class));
            assertNotNull(list);
            pick(list, list.getHeight() / 2);
            assertEquals("green", ViewFrame.onEdt(() -> view.getText(3, 1)));
            assertEquals("B4", ViewFrame.onEdt(view::getSelection));
            // another cell made active: no button is left where it was
            ViewFrame.onEdt(() -> {
                view.setSelection(0, 0, 0, 0);
                return null;
            });
            GridInput.settle(view);
            GridInput.click(view, cell.right - 4, (cell.top + cell.bottom) / 2);
            assertNull(ViewFrame.onEdt(() -> GridInput.find(SwingUtilities.getRootPane(view), RowTable.class)));
        }
    }

    /** a click on the list at y */
    private static void pick(RowTable list, int y) throws Exception
    {
        ViewFrame.onEdt(() -> {
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, 5, y, 1, false, MouseEvent.BUTTON1));
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, y,
                1, false, MouseEvent.BUTTON1));
            return null;
        });
    }
}
