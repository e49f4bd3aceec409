/*
 * Offers palette colour indexes in a combo box whose first entry is the automatic value given to
 * the constructor, followed by every document colour index. Entries are drawn as swatches only.
 * getColor and setColor map between the selection and an index, and fall back to the automatic
 * entry.
 */
package com.mirafen.dialog;

import com.mirafen.textlayout.ColorPalette;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A choice of a palette color: the automatic color (64) and the document colors 8 to 63, each
 * shown as a swatch of the workbook's default palette.
 */
class ColorBox extends JComboBox<Integer>
{
    /**
     * Built once and shared by every box for all swatches.
     */
    private static final ColorPalette palette = new ColorPalette();

    ColorBox(int automatic)
    {
        addItem(automatic);
        for (int i = ColorPalette.FIRST_DOCUMENT; i <= ColorPalette.LAST_DOCUMENT; i++)
        {
            addItem(i);
        }
        setRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean selected, boolean focus)
            {
                // Passing an empty string leaves only the icon. A non-Integer value, such as null
                // when nothing is selected, draws the automatic swatch.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, "", index, selected, focus);
                label.setIcon(swatch(value instanceof Integer ? (Integer) value : automatic));
                return label;
            }
        });
    }

    int getColor()
    {
        Object item = getSelectedItem();
        return item instanceof Integer ? (Integer) item : getItemAt(0);
    }

    /** selects color; a color that is not in the list selects the automatic color */
    void setColor(int color)
    {
        // Any value outside FIRST_DOCUMENT..LAST_DOCUMENT selects entry 0, the automatic value.
        setSelectedItem(color >= ColorPalette.FIRST_DOCUMENT && color <= ColorPalette.LAST_DOCUMENT
            ? Integer.valueOf(color) : getItemAt(0));
    }

    private static Icon swatch(int index)
    {
        int rgb = palette.getColorValue(index);
        Color color = new Color(ColorPalette.red(rgb), ColorPalette.green(rgb), ColorPalette.blue(rgb));
        return new Icon()
        {
            public void paintIcon(Component c, Graphics g, int x, int y)
            {
                g.setColor(color);
                // drawRect covers its width plus one pixel, so 39 by 11 puts the black outline on
                // the edge of the 40 by 12 fill that the size methods report.
                g.fillRect(x, y, 40, 12);
                g.setColor(Color.black);
                g.drawRect(x, y, 39, 11);
            }

            public int getIconWidth()
            {
                return 40;
            }

            public int getIconHeight()
            {
                return 12;
            }
        };
    }
}
