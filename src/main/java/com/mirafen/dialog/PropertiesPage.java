package com.mirafen.dialog;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * The properties page of Format Object for pictures: the name of the object, whether it is locked
 * while the sheet is protected and whether it is shown and printed.
 */
class PropertiesPage extends ObjectPage
{
    private final JTextField name = field(240, 0, 20);

    private final JCheckBox locked = check(241, 1);

    private final JCheckBox visible = check(242, 2);

    PropertiesPage(FormatObjectDlg dialog)
    {
        super(dialog);
    }

    @Override
    void load()
    {
        name.setText(object().getName() != null ? object().getName() : "");
        locked.setSelected(shape().isLocked());
        visible.setSelected(shape().isVisible());
    }

    @Override
    boolean write()
    {
        object().setName(name.getText().trim());
        shape().setLocked(locked.isSelected());
        shape().setVisible(visible.isSelected());
        changed();
        return true;
    }
}
