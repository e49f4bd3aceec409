package com.mirafen.dialog;

import javax.swing.JCheckBox;

/**
 * The protection page of Format Object for controls: whether the control is locked while the
 * sheet is protected and whether it is shown and printed.
 */
class ControlProtectionPage extends ObjectPage
{
    private final JCheckBox locked = check(245, 0);

    private final JCheckBox visible = check(246, 1);

    ControlProtectionPage(FormatObjectDlg dialog)
    {
        super(dialog);
    }

    @Override
    void load()
    {
        locked.setSelected(shape().isLocked());
        visible.setSelected(shape().isVisible());
    }

    @Override
    boolean write()
    {
        shape().setLocked(locked.isSelected());
        shape().setVisible(visible.isSelected());
        changed();
        return true;
    }
}
