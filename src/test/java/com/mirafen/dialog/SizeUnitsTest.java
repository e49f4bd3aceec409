package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.View;
import com.mirafen.ViewFrame;

import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The unit lists of the column width and row height dialogs tell their units apart though their
 * names are empty: a size typed in inches is stored as inches.
 */
class SizeUnitsTest
{
    @Test
    void theSizeDialogsTakeTheUnitChosen() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setSelection(1, 1, 1, 1);
                // units: characters, centimetres, inches
                ColWidthDlg col = new ColWidthDlg(view);
                enter(col.getContentPane(), 2, "1");
                col.okButton.doClick();
                DefColWidthDlg defCol = new DefColWidthDlg(view);
                enter(defCol.getContentPane(), 2, "2");
                defCol.okButton.doClick();
                // units: centimetres, inches
                RowHeightDlg row = new RowHeightDlg(view);
                // automatic, height
                Dialogs.find(row.getContentPane(), JCheckBox.class).get(1).doClick();
                enter(row.getContentPane(), 1, "0.5");
                row.okButton.doClick();
                return null;
            });
            assertEquals(1440, (int) ViewFrame.onEdt(() -> view.getColWidth(1)));
            assertEquals(2880, (int) ViewFrame.onEdt(view::getDefaultColWidth));
            assertEquals(720, (int) ViewFrame.onEdt(() -> view.getRowHeight(1)));
            ViewFrame.onEdt(() -> {
                DefRowHeightDlg defRow = new DefRowHeightDlg(view);
                // automatic, custom
                Dialogs.find(defRow.getContentPane(), JCheckBox.class).get(1).doClick();
                enter(defRow.getContentPane(), 1, "0.25");
                defRow.okButton.doClick();
                return null;
            });
            assertEquals(360, (int) ViewFrame.onEdt(view::getDefaultRowHeight));
        }
    }

    /** chooses the unit and types the value in the dialog's first text field */
    private static void enter(Container content, int unit, String value)
    {
        Dialogs.find(content, JComboBox.class).get(0).setSelectedIndex(unit);
        Dialogs.find(content, JTextField.class).get(0).setText(value);
    }
}
