/*
 * Each test builds its sheet state on the event thread, then works the View with GridInput
 * keystrokes and dialogs and reads the cell text afterwards. A key that opens a modal dialog is
 * posted with invokeLater, so the test thread does not wait on the event thread. The test thread
 * then picks up the dialog with GridInput.dialog and clicks its button. An empty onEdt task then
 * lets the queued events run before the cells are read. The filter test also paints the View into
 * an image and counts dark pixels inside the heading cell.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.mirafen.biff.DataValidation;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.Sheet2;

import com.mirafen.dialog.FormatCellsDlg;
import com.mirafen.dialog.FormatSheetDlg;
import com.mirafen.filter.AutoFilterRange;
import com.mirafen.filter.Operator;
import com.mirafen.textlayout.Rect;

/**
 * The sheet's rules as a user meets them in a View: protection, data validation on entry, the
 * auto filter's lists and buttons.
 */
class SheetRulesTest
{
    @Test
    void aProtectedSheetTakesUnlockedCellsAndWarnsOnLockedOnes() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "1");
                // B1 unlocked on Format Cells' protection page, then the sheet protected on Format Sheet's
                view.setSelection(0, 1, 0, 1);
                FormatCellsDlg cells = new FormatCellsDlg(view, 32);
                GridInput.find(cells.getContentPane(), JCheckBox.class).doClick();
                cells.getRootPane().getDefaultButton().doClick();
                FormatSheetDlg sheet = new FormatSheetDlg(view, 8);
                GridInput.find(sheet.getContentPane(), JCheckBox.class).doClick();
                sheet.getRootPane().getDefaultButton().doClick();
                return null;
            });
            // B1 takes the typed value, because its lock was cleared before the sheet was
            // protected.
            GridInput.type(view, "5");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("5", ViewFrame.onEdt(() -> view.getText(0, 1)));

            ViewFrame.onEdt(() -> {
                view.setSelection(0, 0, 0, 0);
                return null;
            });
            // The keystroke for locked A1 is posted rather than run through onEdt, because the
            // warning it opens is modal. A blocking call would hold the test thread until someone
            // closed the dialog.
            SwingUtilities.invokeLater(() -> view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_TYPED,
                System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '7')));
            JDialog warning = GridInput.dialog();
            assertNotNull(warning);
            SwingUtilities.invokeAndWait(() -> GridInput.find(warning, AbstractButton.class).doClick());
            // This empty task runs after the events queued by closing the warning, so the read
            // below sees their effect.
            ViewFrame.onEdt(() -> null);
            // A1 still holds its "1": the typed '7' was refused on the locked cell.
            assertEquals("1", ViewFrame.onEdt(() -> view.getText(0, 0)));
        }
    }

    @Test
    void aValueOutsideAWholeNumberRuleIsRefusedWithItsMessage() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                Sheet2 sheet = view.getWorkbook().getSheet(0);
                // The rule accepts whole numbers from 1 to 10 and applies only to B2, which is
                // Range(1, 1, 1, 1) in zero-based row and column.
                DataValidation rule = new DataValidation(sheet);
                rule.setValidationType(DataValidation.TYPE_WHOLE);
                rule.setOperator(DataValidation.OP_BETWEEN);
                rule.setFormula1Text("1");
                rule.setFormula2Text("10");
                rule.setErrorTitle("Quantity");
                rule.setErrorMessage("one to ten");
                sheet.setValidation(rule, new RangeBase[] {new Range(1, 1, 1, 1)});
                view.setSelection(1, 1, 1, 1);
                return null;
            });
            GridInput.type(view, "7");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            // 7 lies inside 1..10, so Enter commits it without a dialog.
            assertEquals("7", ViewFrame.onEdt(() -> view.getText(1, 1)));
            // 42 is above the upper bound, 2.5 is not whole and x is not a number. Each must open
            // an error dialog that carries the rule's title and message.
            for (String bad : new String[] {"42", "2.5", "x"})
            {
                ViewFrame.onEdt(() -> {
                    view.setSelection(1, 1, 1, 1);
                    return null;
                });
                GridInput.type(view, bad);
                // Enter is posted so that the test thread is free to wait for the modal error
                // dialog.
                SwingUtilities.invokeLater(() -> view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
                JDialog error = GridInput.dialog();
                assertNotNull(error, bad);
                assertEquals("Quantity", error.getTitle());
                assertEquals("one to ten", GridInput.find(error, JOptionPane.class).getMessage(), bad);
                SwingUtilities.invokeAndWait(() -> GridInput.find(error, AbstractButton.class).doClick());
                ViewFrame.onEdt(() -> null);
                // After the dialog is dismissed, Escape drops the refused text, so B2 must still
                // show the accepted 7.
                GridInput.key(view, KeyEvent.VK_ESCAPE);
                assertEquals("7", ViewFrame.onEdt(() -> view.getText(1, 1)), bad);
            }
        }
    }

    @Test
    void anAutoFilterListsItsItemsAndLeavesTheHeadingsShown() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            // A heading row and three data rows. Qty holds 8 twice, so its list of distinct items
            // is shorter than its row count.
            String[][] rows = {{"Name", "Qty"}, {"date", "8"}, {"fig", "3"}, {"kiwi", "8"}};
            AutoFilterRange filter = ViewFrame.onEdt(() -> {
                for (int r = 0; r < rows.length; r++)
                    for (int c = 0; c < 2; c++)
                        view.setEntry(r, c, rows[r][c]);
                // Rows 0..3 and columns 0..1 put the filter over A1:B4, heading row included.
                view.getWorkbook().getSheet(0).getAutoFilter().setRange(0, 0, 3, 1);
                return view.getWorkbook().getSheet(0).getAutoFilter();
            });
            FilterColumn[] columns = ViewFrame.onEdt(
                () -> new FilterColumn[] {filter.getFilter(0).getHandle(), filter.getFilter(1).getHandle()});
            // The Name list holds the three data texts in order, without the heading. The Qty list
            // below shows that the two 8s count as one item: "2 3 8".
            assertEquals("3 date fig kiwi", ViewFrame.onEdt(() -> columns[0].getItemCount() + " " + columns[0].getItemText(0) + " "
                + columns[0].getItemText(1) + " " + columns[0].getItemText(2)));
            // after the list of Qty has been read, an equal filter matches its items' texts
            assertEquals("2 3 8", ViewFrame.onEdt(() -> columns[1].getItemCount() + " " + columns[1].getItemText(0) + " "
                + columns[1].getItemText(1)));
            Sheet2 sheet = ViewFrame.onEdt(() -> {
                // The filter on Qty equal to 8 hides only row 2 (fig, 3). Rows 1 and 3 (date and
                // kiwi, 8) stay shown.
                columns[1].setNumericFilter(Operator.EQUAL, 8, Operator.NONE, 0, true);
                return view.getWorkbook().getSheet(0);
            });
            assertEquals("false true false", ViewFrame.onEdt(() -> sheet.isRowHidden(1) + " " + sheet.isRowHidden(2) + " "
                + sheet.isRowHidden(3)));

            // the heading's text shows (in the left third of its cell), the button lies at the cell's right edge
            GridInput.settle(view);
            int[] dark = ViewFrame.onEdt(() -> {
                BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                view.paint(g);
                g.dispose();
                Rect r = new Rect();
                view.getGrid().cellBounds(0, 0, 0, 0, r);
                // The button's side is taken to be the row height, so the second box runs from one
                // button width left of A1's right edge to that edge.
                int button = r.bottom - r.top;
                // Both boxes are passed as corner coordinates, not sizes. The first covers the
                // left third of A1, where the heading text starts, and stays clear of the button.
                return new int[] {darkPixels(image, r.left + 1, r.top + 1, r.left + (r.right - r.left) / 3, r.bottom - 1),
                    darkPixels(image, r.right - button + 1, r.top + 1, r.right - 1, r.bottom - 1)};
            });
            assertTrue(dark[0] > 10, "text pixels left of the button: " + dark[0]);
            assertTrue(dark[1] > 3, "arrow pixels: " + dark[1]);
        }
    }

    /**
     * Counts the pixels in the half-open box [x1, x2) by [y1, y2) whose low byte, the blue part,
     * is below 100, so white and light grey are not counted. Nothing is clipped: every coordinate
     * must lie inside the image, or getRGB throws.
     */
    private static int darkPixels(BufferedImage image, int x1, int y1, int x2, int y2)
    {
        int n = 0;
        for (int y = y1; y < y2; y++)
            for (int x = x1; x < x2; x++)
                n += (image.getRGB(x, y) & 0xff) < 100 ? 1 : 0;
        return n;
    }
}
