/*
 * Shows and sets whether the view draws row and column headings, and the heading width and height.
 * A negative size is kept as -1 and shown as an empty field.
 */
package com.mirafen.dialog;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * The headings page of Options: whether row and column headings are shown and their size in
 * pixels (empty for the size their text needs).
 */
class HeadingsPage extends ViewPage
{
    private final JCheckBox rows = check(101, 0);

    private final JCheckBox columns = check(102, 1);

    private final JTextField width = field(103, 2, 6);

    private final JTextField height = field(104, 3, 6);

    HeadingsPage(BaseDialog dialog)
    {
        super(dialog);
    }

    @Override
    void load()
    {
        rows.setSelected(view().isShowRowHeading());
        columns.setSelected(view().isShowColHeading());
        width.setText(view().getHeaderWidth() < 0 ? "" : Integer.toString(view().getHeaderWidth()));
        height.setText(view().getHeaderHeight() < 0 ? "" : Integer.toString(view().getHeaderHeight()));
    }

    @Override
    boolean write()
    {
        // Both fields are checked before anything is written, so an invalid value (null from
        // number, limits 0 to 1000) leaves the view unchanged and keeps the page open. An empty
        // field gives -1.
        Integer w = width.getText().trim().length() == 0 ? Integer.valueOf(-1) : number(width, 0, 1000);
        Integer h = height.getText().trim().length() == 0 ? Integer.valueOf(-1) : number(height, 0, 1000);
        if (w == null || h == null)
        {
            return false;
        }
        view().setShowRowHeading(rows.isSelected());
        view().setShowColHeading(columns.isSelected());
        view().setHeaderWidth(w);
        view().setHeaderHeight(h);
        return true;
    }
}
