/*
 * Edits the fill pattern and its foreground and background colours on the dialog's copied cell
 * format. Each listener sets one property on the copy and passes it to update for the preview, and
 * read fills the three boxes from a format.
 */
package com.mirafen.dialog;

import com.mirafen.CellFormat;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * The Patterns page of Format Cells: the fill pattern of the cells and its two colors.
 */
class PatternsPage extends CellPage
{
    /** 0 none, 1 solid, 2 to 18 the hatchings */
    private final JComboBox<Integer> pattern = new JComboBox<>();

    /**
     * The automatic entry is COLOR_AUTOMATIC here and 65 for the background box, so each box falls
     * back to its own value.
     */
    private final ColorBox foreground = new ColorBox(CellFormat.COLOR_AUTOMATIC);

    private final ColorBox background = new ColorBox(65);

    PatternsPage(FormatCellsDlg dialog)
    {
        super(dialog);
        for (int i = 0; i <= 18; i++)
        {
            pattern.addItem(i);
        }
        place(new JLabel(Messages.get((short) 214)), 0, 0, 1);
        place(pattern, 1, 0, 1);
        place(new JLabel(Messages.get((short) 215)), 0, 1, 1);
        place(foreground, 1, 1, 1);
        place(new JLabel(Messages.get((short) 216)), 0, 2, 1);
        place(background, 1, 2, 1);

        pattern.addActionListener(event -> {
            CellFormat format = format();
            if (format != null)
            {
                // The entries are 0 to 18 in order, so the index equals the pattern number.
                format.setPattern(pattern.getSelectedIndex());
                update(format);
            }
        });
        foreground.addActionListener(event -> {
            CellFormat format = format();
            if (format != null)
            {
                format.setPatternForeground(foreground.getColor());
                update(format);
            }
        });
        background.addActionListener(event -> {
            CellFormat format = format();
            if (format != null)
            {
                format.setPatternBackground(background.getColor());
                update(format);
            }
        });
    }

    @Override
    void read(CellFormat format)
    {
        // Out-of-range patterns are clamped: 25 selects 18 and -1 selects 0.
        pattern.setSelectedIndex(Math.max(0, Math.min(18, format.getPattern())));
        foreground.setColor(format.getPatternForeground());
        background.setColor(format.getPatternBackground());
    }
}
