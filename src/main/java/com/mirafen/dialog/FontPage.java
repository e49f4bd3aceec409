/*
 * Edits the font of the dialog's copied cell format: name, style, size, colour, underline and
 * strikeout. Each control's listener sets one property on the copy and passes it to update for the
 * preview, and read fills all controls from a format. JComboBox.setSelectedItem fires action
 * events, so read relies on CellPage.load making format() null, which stops filling the controls
 * from writing anything back.
 */
package com.mirafen.dialog;

import com.mirafen.CellFormat;

import java.awt.GraphicsEnvironment;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * The Font page of Format Cells: font name, style, size in points, underline, strikeout and color.
 */
class FontPage extends CellPage
{
    /**
     * Sizes offered in the list; the box is editable, so other sizes can be typed.
     */
    private static final int[] POINT_SIZES = {8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72};

    private final JComboBox<String> name = new JComboBox<>();

    /** regular, italic, bold, bold italic */
    private final ChoiceBox style = new ChoiceBox(169, 172);

    private final JComboBox<String> size = new JComboBox<>();

    private final JCheckBox underline = new JCheckBox(Messages.get((short) 173));

    private final JCheckBox strikeout = new JCheckBox(Messages.get((short) 182));

    private final ColorBox color = new ColorBox(CellFormat.COLOR_AUTOMATIC);

    FontPage(FormatCellsDlg dialog)
    {
        super(dialog);
        // Font names come from the families installed on this machine. The box is editable, so a
        // name that is not installed can still be shown and kept.
        for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
        {
            name.addItem(family);
        }
        name.setEditable(true);
        for (int points : POINT_SIZES)
        {
            size.addItem(Integer.toString(points));
        }
        size.setEditable(true);

        place(new JLabel(Messages.get((short) 166)), 0, 0, 1);
        place(name, 1, 0, 1);
        place(new JLabel(Messages.get((short) 167)), 0, 1, 1);
        place(style, 1, 1, 1);
        place(new JLabel(Messages.get((short) 168)), 0, 2, 1);
        place(size, 1, 2, 1);
        place(new JLabel(Messages.get((short) 179)), 0, 3, 1);
        place(color, 1, 3, 1);
        place(underline, 0, 4, 2);
        place(strikeout, 0, 5, 2);

        name.addActionListener(event -> {
            CellFormat format = format();
            Object item = name.getSelectedItem();
            // An empty entry, such as a cleared editor, leaves the font name as it is.
            if (format != null && item != null && item.toString().length() > 0)
            {
                format.setFontName(item.toString());
                update(format);
            }
        });
        style.addActionListener(event -> {
            CellFormat format = format();
            if (format != null)
            {
                int index = style.getSelectedIndex();
                // Bit 0 of the style index is italic and bit 1 is bold, so index 3 gives bold
                // italic.
                format.setItalic((index & 1) != 0);
                format.setBold((index & 2) != 0);
                update(format);
            }
        });
        size.addActionListener(event -> {
            CellFormat format = format();
            Object item = size.getSelectedItem();
            if (format != null && item != null)
            {
                try
                {
                    double points = Double.parseDouble(item.toString().trim());
                    // Sizes are stored in twentieths of a point, so 10.5 becomes 210. Text that is
                    // not a number, or lies outside 1 to 409, is ignored.
                    if (points >= 1 && points <= 409)
                    {
                        format.setFontSize((int) Math.round(points * 20));
                        update(format);
                    }
                }
                catch (NumberFormatException e)
                {
                    // not a size: the format keeps its size
                }
            }
        });
        underline.addActionListener(event -> {
            CellFormat format = format();
            if (format != null)
            {
                format.setUnderline(underline.isSelected());
                update(format);
            }
        });
        strikeout.addActionListener(event -> {
            CellFormat format = format();
            if (format != null)
            {
                format.setStrikeout(strikeout.isSelected());
                update(format);
            }
        });
        color.addActionListener(event -> {
            CellFormat format = format();
            if (format != null)
            {
                format.setFontColor(color.getColor());
                update(format);
            }
        });
    }

    @Override
    void read(CellFormat format)
    {
        name.setSelectedItem(format.getFontName());
        style.select((format.isItalic() ? 1 : 0) | (format.isBold() ? 2 : 0));
        // Converts back from twentieths: 240 shows as "12" and 210 as "10.5", so whole sizes have
        // no decimal part.
        double points = format.getFontSize() / 20.0;
        size.setSelectedItem(points == Math.rint(points) ? Integer.toString((int) points) : Double.toString(points));
        underline.setSelected(format.isUnderline());
        strikeout.setSelected(format.isStrikeout());
        // A font colour outside the document range selects the automatic entry.
        color.setColor(format.getFontColor());
    }
}
