package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

import com.mirafen.CellFormat;
import com.mirafen.View;
import com.mirafen.ViewFrame;

/**
 * ClearDlg's values, formats and all each clear their part, and the formulas that read the
 * cleared or deleted cells show their new values at once.
 */
class ClearRecalcTest
{
    @Test
    void clearAndDeleteRecalculate() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                for (int row = 1; row <= 3; row++)
                {
                    view.setEntry(row, 1, String.valueOf(row * 10));
                }
                view.setEntry(4, 1, "=SUM(B2:B4)");
                view.setSelection(1, 1, 3, 1);
                CellFormat bold = view.getCellFormat();
                bold.setBold(true);
                view.setCellFormat(bold);
                clear(view, 1, 1);
                return null;
            });
            // values: the value goes, the bold stays, the sum follows
            assertEquals("", ViewFrame.onEdt(() -> view.getText(1, 1)));
            assertTrue(ViewFrame.onEdt(() -> view.getCellFormat().isBold()));
            assertEquals("50", ViewFrame.onEdt(() -> view.getText(4, 1)));
            // formats: the value stays, the bold goes
            ViewFrame.onEdt(() -> clear(view, 2, 2));
            assertEquals("20", ViewFrame.onEdt(() -> view.getText(2, 1)));
            assertFalse(ViewFrame.onEdt(() -> view.getCellFormat().isBold()));
            // all: both go
            ViewFrame.onEdt(() -> clear(view, 3, 0));
            assertEquals("", ViewFrame.onEdt(() -> view.getText(3, 1)));
            assertFalse(ViewFrame.onEdt(() -> view.getCellFormat().isBold()));
            assertEquals("20", ViewFrame.onEdt(() -> view.getText(4, 1)));

            // the whole row 3 deleted: the sum, now in B4, drops the 20 at once
            ViewFrame.onEdt(() -> {
                view.setSelection(2, 0, 2, 0);
                DeleteDlg dialog = new DeleteDlg(view);
                Dialogs.find(dialog.getContentPane(), JCheckBox.class).get(2).doClick();
                dialog.okButton.doClick();
                return null;
            });
            assertEquals("=SUM(B2:B3)", ViewFrame.onEdt(() -> view.getEntry(3, 1)));
            assertEquals("0", ViewFrame.onEdt(() -> view.getText(3, 1)));
        }
    }

    /** ClearDlg on row's B cell with the option-th box (0 all, 1 values, 2 formats) */
    private static Object clear(View view, int row, int option)
    {
        view.setSelection(row, 1, row, 1);
        ClearDlg dialog = new ClearDlg(view);
        List<JCheckBox> boxes = Dialogs.find(dialog.getContentPane(), JCheckBox.class);
        boxes.get(option).doClick();
        dialog.okButton.doClick();
        return null;
    }
}
