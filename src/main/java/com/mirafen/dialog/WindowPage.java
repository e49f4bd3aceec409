/*
 * Shows and edits which parts of the view are visible. load treats each short flag as on when it
 * is nonzero, and write stores 1 or 0; the edit bar uses a boolean.
 */
package com.mirafen.dialog;

/**
 * The window page of Options: which parts of the view are shown (sheet tabs, formula bar, the
 * scroll bars and the selection).
 */
class WindowPage extends ViewPage
{
    private final javax.swing.JCheckBox tabs = check(84, 0);

    private final javax.swing.JCheckBox editBar = check(85, 1);

    private final javax.swing.JCheckBox horizontal = check(86, 2);

    private final javax.swing.JCheckBox vertical = check(87, 3);

    private final javax.swing.JCheckBox selections = check(88, 4);

    WindowPage(BaseDialog dialog)
    {
        super(dialog);
    }

    @Override
    void load()
    {
        // Any nonzero value, for example 2, loads as checked and is written back as 1.
        tabs.setSelected(view().getShowTabs() != 0);
        editBar.setSelected(view().isShowEditBar());
        horizontal.setSelected(view().getShowHScrollBar() != 0);
        vertical.setSelected(view().getShowVScrollBar() != 0);
        selections.setSelected(view().getShowSelections() != 0);
    }

    @Override
    boolean write()
    {
        view().setShowTabs((short) (tabs.isSelected() ? 1 : 0));
        view().setShowEditBar(editBar.isSelected());
        view().setShowHScrollBar((short) (horizontal.isSelected() ? 1 : 0));
        view().setShowVScrollBar((short) (vertical.isSelected() ? 1 : 0));
        view().setShowSelections((short) (selections.isSelected() ? 1 : 0));
        return true;
    }
}
