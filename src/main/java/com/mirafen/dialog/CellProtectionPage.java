/*
 * Edits the locked and hidden flags of the dialog's copied cell format through two check boxes,
 * with a label placed beneath them. Each click sets one flag on the copy and passes it to update,
 * so the preview follows at once; read sets both boxes from a format.
 */
package com.mirafen.dialog;

import com.mirafen.CellFormat;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * The Protection page of Format Cells: whether the cells are locked and their formulas hidden
 * while the sheet is protected.
 */
class CellProtectionPage extends CellPage
{
    private final JCheckBox locked = new JCheckBox(Messages.get((short) 220));

    private final JCheckBox hidden = new JCheckBox(Messages.get((short) 221));

    CellProtectionPage(FormatCellsDlg dialog)
    {
        super(dialog);
        place(locked, 0, 0, 1);
        place(hidden, 0, 1, 1);
        place(new JLabel(Messages.get((short) 222)), 0, 2, 1);

        locked.addActionListener(event -> {
            // format() is null before the selection has been read and while read fills the boxes,
            // so such a click changes nothing.
            CellFormat format = format();
            if (format != null)
            {
                format.setLocked(locked.isSelected());
                update(format);
            }
        });
        hidden.addActionListener(event -> {
            CellFormat format = format();
            if (format != null)
            {
                format.setHidden(hidden.isSelected());
                update(format);
            }
        });
    }

    @Override
    void read(CellFormat format)
    {
        locked.setSelected(format.isLocked());
        hidden.setSelected(format.isHidden());
    }
}
