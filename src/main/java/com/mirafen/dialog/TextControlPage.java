/*
 * Edits the orientation, shrink to fit and merge settings of the Format Cells format. read sets
 * the controls from a format. Each control's listener writes its change straight into format() as
 * soon as it is used and then calls update, so changes do not wait for OK. Listeners do nothing
 * while format() is null.
 */
package com.mirafen.dialog;

import com.mirafen.CellFormat;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * The text control page of Format Cells: the orientation of the text (horizontal, stacked, rotated
 * up or down), shrink to fit and merging the selected cells into one.
 */
class TextControlPage extends CellPage
{
    /** the rotations of the orientation choices: horizontal, stacked, 90 degrees up, 90 down */
    private static final int[] ROTATIONS = {0, 255, 90, 180};

    /**
     * Its entries must stay in the order of ROTATIONS, because the selected index picks the
     * rotation.
     */
    private final ChoiceBox orientation = new ChoiceBox(225, 228);

    private final JCheckBox shrink = new JCheckBox(Messages.get((short) 230));

    private final JCheckBox merge = new JCheckBox(Messages.get((short) 231));

    TextControlPage(FormatCellsDlg dialog)
    {
        super(dialog);
        place(new JLabel(Messages.get((short) 224)), 0, 0, 1);
        place(orientation, 1, 0, 1);
        place(new JLabel(Messages.get((short) 229)), 0, 1, 2);
        place(shrink, 0, 2, 2);
        place(merge, 0, 3, 2);

        orientation.addActionListener(event -> {
            CellFormat format = format();
            if (format != null)
            {
                // For example, index 2 (90 degrees up) stores rotation 90, and index 1 stores 255.
                format.setRotation(ROTATIONS[orientation.getSelectedIndex()]);
                update(format);
            }
        });
        shrink.addActionListener(event -> {
            CellFormat format = format();
            if (format != null)
            {
                format.setShrinkToFit(shrink.isSelected());
                update(format);
            }
        });
        merge.addActionListener(event -> {
            CellFormat format = format();
            if (format != null)
            {
                format.setMergeCells(merge.isSelected());
                update(format);
            }
        });
    }

    @Override
    void read(CellFormat format)
    {
        int rotation = format.getRotation();
        // A rotation not in the table, such as 45, leaves index 0 and shows as horizontal.
        int index = 0;
        for (int i = 0; i < ROTATIONS.length; i++)
        {
            if (ROTATIONS[i] == rotation)
            {
                index = i;
            }
        }
        orientation.select(index);
        shrink.setSelected(format.isShrinkToFit());
        merge.setSelected(format.isMergeCells());
    }
}
