/*
 * Shows the border controls of the cell format dialog: six edge check boxes, a line-style list
 * drawn as sample lines, a color box and three preset buttons. Any change runs changed, which
 * writes the checked edges with the chosen style and color into the page's format. When the dialog
 * has a preview format, it is changed the same way. read fills the controls from a format, taking
 * the style and color of its first bordered edge.
 */
package com.mirafen.dialog;

import com.mirafen.CellFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * The Border page of Format Cells: a line style and color, and the edges they are drawn on (the
 * outline of the selection and the lines between its cells). While the page is shown the dialog's
 * preview is a sample block of four cells, which shows the borders as they are set.
 */
class BorderPage extends CellPage
{
    /** left, right, top, bottom, inside horizontal, inside vertical */
    private final JCheckBox[] edges = new JCheckBox[6];

    /** none and the 13 line styles, each shown as a sample line */
    private final JComboBox<Integer> lineStyle = new JComboBox<>();

    private final ColorBox color = new ColorBox(CellFormat.COLOR_AUTOMATIC);

    private final JButton none = new JButton(Messages.get((short) 196));

    private final JButton outline = new JButton(Messages.get((short) 197));

    private final JButton inside = new JButton(Messages.get((short) 198));

    BorderPage(FormatCellsDlg dialog)
    {
        super(dialog);
        place(new JLabel(Messages.get((short) 195)), 0, 0, 3);
        place(none, 0, 1, 1);
        place(outline, 1, 1, 1);
        place(inside, 2, 1, 1);
        place(new JLabel(Messages.get((short) 199)), 0, 2, 3);
        // Edges go two per row in rows 3 to 5: left and right, then top and bottom, then the two
        // inside lines. Indexes 0 to 3 are the outline, which preset relies on.
        for (int i = 0; i < edges.length; i++)
        {
            edges[i] = new JCheckBox(Messages.get((short) (200 + i)));
            place(edges[i], i % 2, 3 + i / 2, 1);
            edges[i].addActionListener(event -> changed());
        }
        place(new JLabel(Messages.get((short) 208)), 0, 6, 1);
        place(lineStyle, 1, 6, 2);
        place(new JLabel(Messages.get((short) 209)), 0, 7, 1);
        place(color, 1, 7, 2);
        // Item values 0 to 13 equal their list positions, so setBorders can use the selected index
        // as the style.
        for (int i = 0; i <= 13; i++)
        {
            lineStyle.addItem(i);
        }
        lineStyle.setRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean selected, boolean focus)
            {
                // An empty string is passed as the value so the label shows no text, only the
                // sample line.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, "", index, selected, focus);
                label.setIcon(sampleLine(value instanceof Integer ? (Integer) value : 0));
                return label;
            }
        });
        lineStyle.setSelectedIndex(1);

        // The listeners are added only after the list is filled and preselected, so those
        // selection changes do not run changed during construction.
        none.addActionListener(event -> preset(false, false));
        outline.addActionListener(event -> preset(true, false));
        inside.addActionListener(event -> preset(false, true));
        lineStyle.addActionListener(event -> changed());
        color.addActionListener(event -> changed());
    }

    /**
     * Outer edges (0 to 3) take outer and inside edges take inner; when the two differ, an edge
     * already checked stays checked. So None clears all six, Outline checks the four outer edges
     * and keeps the inside ones as they were, and Inside does the reverse.
     */
    private void preset(boolean outer, boolean inner)
    {
        for (int i = 0; i < edges.length; i++)
        {
            edges[i].setSelected((i < 4 ? outer : inner) || (outer != inner && edges[i].isSelected()));
        }
        changed();
    }

    /**
     * Every checked edge gets the chosen style and color, every other edge none; both the
     * selection's format and the sample's are changed.
     */
    private void changed()
    {
        CellFormat format = format();
        if (format == null)
        {
            return;
        }
        setBorders(format);
        update(format);
        CellFormat sample = dialog.getPreviewFormat();
        if (sample != null)
        {
            setBorders(sample);
            dialog.setPreviewFormat(sample);
        }
    }

    private void setBorders(CellFormat format)
    {
        // Unchecked edges get style 0 but still the chosen color, so every edge's color is
        // overwritten.
        int style = lineStyle.getSelectedIndex();
        for (int i = 0; i < edges.length; i++)
        {
            format.setBorderStyle(i, edges[i].isSelected() ? style : 0);
            format.setBorderColor(i, color.getColor());
        }
    }

    @Override
    void read(CellFormat format)
    {
        // The first edge in index order that has a style sets both the list and the color, and
        // edges with other styles are shown with that one. With no bordered edge the color box
        // keeps its color and the list falls back to index 1.
        int style = 0;
        for (int i = 0; i < edges.length; i++)
        {
            int s = format.getBorderStyle(i);
            edges[i].setSelected(s != 0);
            if (s != 0 && style == 0)
            {
                style = s;
                color.setColor(format.getBorderColor(i));
            }
        }
        // Styles above 13 are shown as 13, the last item.
        lineStyle.setSelectedIndex(style != 0 ? Math.min(style, 13) : 1);
    }

    /**
     * A sample of a line style: width 1 to 3 pixels and the dash pattern of the style (6 is drawn
     * as two lines).
     */
    private static Icon sampleLine(int style)
    {
        return new Icon()
        {
            public void paintIcon(Component c, Graphics g, int x, int y)
            {
                if (style == 0)
                {
                    return;
                }
                // Drawing on a copy keeps the stroke and color changes away from the list's own
                // graphics; the copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(Color.black);
                // Style 5 is 3 pixels wide, styles 2, 8, 10, 12 and 13 are 2, and the rest are 1.
                float width = style == 5 ? 3 : style == 2 || style == 8 || style == 10 || style == 12 || style == 13 ? 2 : 1;
                float[] dash;
                switch (style)
                {
                    case 3:
                    case 8:
                        dash = new float[] {6, 3};
                        break;
                    case 4:
                    case 7:
                        dash = new float[] {1, 2};
                        break;
                    case 9:
                    case 10:
                    case 13:
                        dash = new float[] {6, 2, 2, 2};
                        break;
                    case 11:
                    case 12:
                        dash = new float[] {6, 2, 2, 2, 2, 2};
                        break;
                    default:
                        dash = null;
                        break;
                }
                g2.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0));
                if (style == 6)
                {
                    g2.drawLine(x, y + 4, x + 59, y + 4);
                    g2.drawLine(x, y + 7, x + 59, y + 7);
                }
                else
                {
                    g2.drawLine(x, y + 6, x + 59, y + 6);
                }
                g2.dispose();
            }

            public int getIconWidth()
            {
                return 60;
            }

            public int getIconHeight()
            {
                return 12;
            }
        };
    }
}
