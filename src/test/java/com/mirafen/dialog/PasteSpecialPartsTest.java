package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.datatransfer.Clipboard;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

import com.mirafen.CellFormat;
import com.mirafen.ClipboardData;
import com.mirafen.View;
import com.mirafen.ViewFrame;

/**
 * PasteSpecialDlg pastes only the parts asked for: values (a formula's result), formats, or all;
 * the formulas that read the pasted cells follow at once.
 */
class PasteSpecialPartsTest
{
    @Test
    void pastesValuesFormatsOrAll() throws Exception
    {
        ClipboardData.setClipboard(new Clipboard("test"));
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(1, 1, "10");
                view.setEntry(1, 2, "1.5");
                view.setEntry(1, 3, "=B2*C2");
                view.setEntry(0, 7, "=F2*2");
                view.setSelection(1, 3, 1, 3);
                CellFormat bold = view.getCellFormat();
                bold.setBold(true);
                view.setCellFormat(bold);
                ClipboardData.editCopy(view);
                for (int row = 1; row <= 3; row++)
                {
                    view.setEntry(row, 5, "9");
                    view.setSelection(row, 5, row, 5);
                    PasteSpecialDlg dialog = new PasteSpecialDlg(view);
                    // the boxes: formulas, values, formats, all
                    Dialogs.find(dialog.getContentPane(), JCheckBox.class).get(row).doClick();
                    dialog.okButton.doClick();
                }
                return null;
            });
            // values: the result, in the cell's own format, and H1 follows at once
            assertEquals("15", ViewFrame.onEdt(() -> view.getEntry(1, 5)));
            assertFalse(ViewFrame.onEdt(() -> bold(view, 1)));
            assertEquals("30", ViewFrame.onEdt(() -> view.getText(0, 7)));
            // formats: the value stays, the bold comes
            assertEquals("9", ViewFrame.onEdt(() -> view.getEntry(2, 5)));
            assertTrue(ViewFrame.onEdt(() -> bold(view, 2)));
            // all: the formula and the bold
            assertTrue(ViewFrame.onEdt(() -> view.getEntry(3, 5)).startsWith("="));
            assertTrue(ViewFrame.onEdt(() -> bold(view, 3)));
        }
    }

    private static boolean bold(View view, int row) throws Exception
    {
        view.setSelection(row, 5, row, 5);
        return view.getCellFormat().isBold();
    }
}
