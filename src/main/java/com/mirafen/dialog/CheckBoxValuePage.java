/*
 * Shows and sets whether a check box control is checked. A column count of one on its
 * CheckBoxEditor counts as the checked state; for any other kind of shape the box stays unchecked
 * and write does nothing.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.biff.CheckBoxEditor;

import javax.swing.JCheckBox;

/**
 * The value page of Format Object for check boxes: whether the check box is checked (its linked
 * cell holds TRUE).
 */
class CheckBoxValuePage extends ObjectPage
{
    private final JCheckBox checked = check(250, 0);

    CheckBoxValuePage(FormatObjectDlg dialog)
    {
        super(dialog);
    }

    private CheckBoxEditor box()
    {
        return shape() instanceof CheckBoxEditor ? (CheckBoxEditor) shape() : null;
    }

    @Override
    void load()
    {
        try
        {
            checked.setSelected(box() != null && box().getColumnCount() == 1);
        }
        catch (CellException e)
        {
            checked.setSelected(false);
        }
    }

    @Override
    boolean write() throws CellException
    {
        CheckBoxEditor box = box();
        // Acts only on a change. For example, with count 1 and the box cleared, it calls toggle,
        // then setChecked(false), then changed() to repaint.
        if (box != null && checked.isSelected() != (box.getColumnCount() == 1))
        {
            box.toggle();
            box.setChecked(checked.isSelected());
            changed();
        }
        return true;
    }
}
