package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.event.KeyEvent;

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

/**
 * The sheet's rules as a user meets them in a View: protection, data validation on entry.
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
            GridInput.type(view, "5");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("5", ViewFrame.onEdt(() -> view.getText(0, 1)));

            ViewFrame.onEdt(() -> {
                view.setSelection(0, 0, 0, 0);
                return null;
            });
            SwingUtilities.invokeLater(() -> view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_TYPED,
                System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '7')));
            JDialog warning = GridInput.dialog();
            assertNotNull(warning);
            SwingUtilities.invokeAndWait(() -> GridInput.find(warning, AbstractButton.class).doClick());
            ViewFrame.onEdt(() -> null);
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
            assertEquals("7", ViewFrame.onEdt(() -> view.getText(1, 1)));
            for (String bad : new String[] {"42", "2.5", "x"})
            {
                ViewFrame.onEdt(() -> {
                    view.setSelection(1, 1, 1, 1);
                    return null;
                });
                GridInput.type(view, bad);
                SwingUtilities.invokeLater(() -> view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
                JDialog error = GridInput.dialog();
                assertNotNull(error, bad);
                assertEquals("Quantity", error.getTitle());
                assertEquals("one to ten", GridInput.find(error, JOptionPane.class).getMessage(), bad);
                SwingUtilities.invokeAndWait(() -> GridInput.find(error, AbstractButton.class).doClick());
                ViewFrame.onEdt(() -> null);
                GridInput.key(view, KeyEvent.VK_ESCAPE);
                assertEquals("7", ViewFrame.onEdt(() -> view.getText(1, 1)), bad);
            }
        }
    }
}
