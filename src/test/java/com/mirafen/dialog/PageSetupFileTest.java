/*
 * Sets the page setup through FormatSheetDlg by ticking its third check box and typing 80 into its
 * first text field. Confirms with OK, saves the first sheet to bytes in the native format and
 * loads them into a new Workbook. Then expects the loaded sheet's pageSetup to be landscape with a
 * scale of 80.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.ViewFrame;
import com.mirafen.biff.PageSetup;
import com.mirafen.biff.SaveFormat;
import com.mirafen.biff.SaveOptions;
import com.mirafen.biff.Workbook;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Landscape at 80% set on the print page of Format Sheet survives a BIFF8 save.
 */
class PageSetupFileTest
{
    @Test
    void orientationAndScaleLoadBack() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            // The dialog work and the save run inside one onEdt call, whose lambda hands the saved
            // bytes back to the test.
            byte[] bytes = ViewFrame.onEdt(() -> {
                FormatSheetDlg dialog = new FormatSheetDlg(f.view, 4);
                Dialogs.find(dialog.getContentPane(), JCheckBox.class).get(2).setSelected(true);
                Dialogs.find(dialog.getContentPane(), JTextField.class).get(0).setText("80");
                dialog.okButton.doClick();
                Workbook book = f.view.getWorkbook();
                return book.saveToBytes(book.getSheet(0), new SaveOptions(SaveFormat.NATIVE));
            });
            Workbook loaded = new Workbook();
            loaded.load(bytes);
            PageSetup setup = loaded.getSheet(0).pageSetup;
            assertTrue(setup.landscape);
            assertEquals(80, setup.scale);
        }
    }
}
