package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * A page of the Options and Format Sheet dialogs: it shows settings of the dialog's view and
 * writes them back when OK or Apply is pressed.
 */
abstract class ViewPage extends DialogPage
{
    final BaseDialog dialog;

    ViewPage(BaseDialog dialog)
    {
        this.dialog = dialog;
    }

    View view()
    {
        return dialog.view;
    }

    /** adds a check box with the text of id in the next row */
    JCheckBox check(int id, int row)
    {
        JCheckBox box = new JCheckBox(Messages.get((short) id));
        place(box, 0, row, 2);
        return box;
    }

    /** adds a label with the text of id and a text field beside it */
    JTextField field(int id, int row, int columns)
    {
        JTextField field = new JTextField(columns);
        place(new javax.swing.JLabel(Messages.get((short) id)), 0, row, 1);
        place(field, 1, row, 1);
        return field;
    }

    /** the whole number in field, or shows the dialog's number message and returns null */
    Integer number(JTextField field, int min, int max)
    {
        try
        {
            int value = Integer.parseInt(field.getText().trim());
            if (value >= min && value <= max)
            {
                return value;
            }
        }
        catch (NumberFormatException e)
        {
            // reported below
        }
        dialog.showMessage("You have entered an invalid number format.", 0x201);
        field.requestFocus();
        return null;
    }

    /** applies the page and reports a failure of the view; false keeps the dialog open */
    @Override
    final boolean apply()
    {
        try
        {
            return write();
        }
        catch (CellException e)
        {
            dialog.showError(e);
            return false;
        }
    }

    /** writes the page's values into the view */
    abstract boolean write() throws CellException;
}
