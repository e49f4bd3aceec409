package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.biff.Sheet2;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;

/**
 * The protection page of Format Sheet: whether the active sheet is protected, with a password.
 * A protected sheet keeps its locked cells from being changed; to lift the protection the
 * password it was given must be typed.
 */
class SheetProtectionPage extends ViewPage
{
    private final JCheckBox protect = check(133, 0);

    private final JPasswordField password = new JPasswordField(16);

    SheetProtectionPage(BaseDialog dialog)
    {
        super(dialog);
        place(new javax.swing.JLabel(Messages.get((short) 134)), 0, 1, 1);
        place(password, 1, 1, 1);
    }

    private Sheet2 sheet()
    {
        return view().getWorkbook().getSheet(view().getSheet());
    }

    @Override
    void load()
    {
        protect.setSelected(sheet().isProtected());
        password.setText("");
    }

    @Override
    boolean write() throws CellException
    {
        Sheet2 sheet = sheet();
        if (protect.isSelected() != sheet.isProtected())
        {
            try
            {
                sheet.protect(protect.isSelected(), new String(password.getPassword()), 0x4400);
            }
            catch (RuntimeException e)
            {
                dialog.showError(e);
                password.requestFocus();
                return false;
            }
            view().repaint();
        }
        return true;
    }
}
