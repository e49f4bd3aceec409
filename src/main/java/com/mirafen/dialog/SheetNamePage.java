/*
 * Shows the active sheet's name and renames the sheet when the trimmed text differs from it.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;

import javax.swing.JTextField;

/**
 * The name page of Format Sheet: the name of the active sheet.
 */
class SheetNamePage extends ViewPage
{
    private final JTextField name = field(110, 0, 24);

    SheetNamePage(BaseDialog dialog)
    {
        super(dialog);
    }

    @Override
    void load()
    {
        name.setText(view().getSheetName(view().getSheet()));
    }

    @Override
    boolean write() throws CellException
    {
        String text = name.getText().trim();
        // An unchanged name skips setSheetName; a CellException from renaming is reported by
        // apply, which keeps the dialog open.
        if (!text.equals(view().getSheetName(view().getSheet())))
        {
            view().setSheetName(view().getSheet(), text);
        }
        return true;
    }
}
