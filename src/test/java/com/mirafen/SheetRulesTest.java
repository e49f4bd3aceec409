package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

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
}
