/*
 * Builds the alignment controls of the cell format dialog and keeps them in step with a cell
 * format in both directions. Each control's listener gets the page's current format, writes its
 * own value into it and hands it to update. Nothing is written while format() gives null. read
 * goes the other way and sets the three controls from a format.
 */
package com.mirafen.dialog;

import com.mirafen.CellFormat;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * The Alignment page of Format Cells: horizontal and vertical alignment and word wrap.
 */
class AlignmentPage extends CellPage
{
    /** general, left, center, right, fill, justify, center across selection */
    private final ChoiceBox horizontal = new ChoiceBox(152, 158);

    /** top, center, bottom, justify */
    private final ChoiceBox vertical = new ChoiceBox(160, 163);

    private final JCheckBox wrap = new JCheckBox(Messages.get((short) 164));

    AlignmentPage(FormatCellsDlg dialog)
    {
        super(dialog);
        place(new JLabel(Messages.get((short) 151)), 0, 0, 1);
        place(horizontal, 1, 0, 1);
        place(new JLabel(Messages.get((short) 159)), 0, 1, 1);
        place(vertical, 1, 1, 1);
        place(wrap, 0, 2, 2);

        horizontal.addActionListener(event -> {
            CellFormat format = format();
            if (format != null)
            {
                // The selected index is stored as the alignment code itself, so index 3 is saved
                // as 3. The entries must stay in code order for this to hold, and the vertical
                // list works the same way.
                format.setHorizontalAlignment((short) horizontal.getSelectedIndex());
                update(format);
            }
        });
        vertical.addActionListener(event -> {
            CellFormat format = format();
            if (format != null)
            {
                format.setVerticalAlignment((short) vertical.getSelectedIndex());
                update(format);
            }
        });
        wrap.addActionListener(event -> {
            CellFormat format = format();
            if (format != null)
            {
                format.setWordWrap(wrap.isSelected());
                update(format);
            }
        });
    }

    @Override
    void read(CellFormat format)
    {
        horizontal.select(format.getHorizontalAlignment());
        vertical.select(format.getVerticalAlignment());
        wrap.setSelected(format.isWordWrap());
    }
}
