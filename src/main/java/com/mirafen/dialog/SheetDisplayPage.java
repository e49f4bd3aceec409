package com.mirafen.dialog;

import javax.swing.JCheckBox;

/**
 * The display page of Format Sheet: grid lines, formulas instead of their values, and zero values
 * of the active sheet.
 */
class SheetDisplayPage extends ViewPage
{
    private final JCheckBox gridLines = check(112, 0);

    private final JCheckBox formulas = check(113, 1);

    private final JCheckBox zeros = check(114, 2);

    SheetDisplayPage(BaseDialog dialog)
    {
        super(dialog);
    }

    @Override
    void load()
    {
        gridLines.setSelected(view().isShowGridLines());
        formulas.setSelected(view().isShowFormulas());
        zeros.setSelected(view().isShowZeroValues());
    }

    @Override
    boolean write()
    {
        view().setShowGridLines(gridLines.isSelected());
        view().setShowFormulas(formulas.isSelected());
        view().setShowZeroValues(zeros.isSelected());
        return true;
    }
}
