package com.mirafen.dialog;

import javax.swing.JCheckBox;

/**
 * The editing page of Options: what the user may do in the view (edit in the cell, move with the
 * arrow keys and Tab, delete, select).
 */
class EditingPage extends ViewPage
{
    private final JCheckBox inCell = check(94, 0);

    private final JCheckBox arrows = check(95, 1);

    private final JCheckBox tabs = check(96, 2);

    private final JCheckBox delete = check(97, 3);

    private final JCheckBox selections = check(98, 4);

    EditingPage(BaseDialog dialog)
    {
        super(dialog);
    }

    @Override
    void load()
    {
        inCell.setSelected(view().isAllowInCellEditing());
        arrows.setSelected(view().isAllowArrows());
        tabs.setSelected(view().isAllowTabs());
        delete.setSelected(view().isAllowDelete());
        selections.setSelected(view().isAllowSelections());
    }

    @Override
    boolean write()
    {
        view().setAllowInCellEditing(inCell.isSelected());
        view().setAllowArrows(arrows.isSelected());
        view().setAllowTabs(tabs.isSelected());
        view().setAllowDelete(delete.isSelected());
        view().setAllowSelections(selections.isSelected());
        return true;
    }
}
