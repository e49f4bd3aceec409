package com.mirafen;

import com.mirafen.cursors.PopupModel;
import com.mirafen.cursors.TableComponent;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * The item list of a drop-down popup (cursors.DropdownPopup): the component inside the popup's
 * scroll pane that the popup's model paints its items on. Its mouse input goes to the model, as
 * input of the popup (a TableComponent belongs to the editor component around it).
 */
public class RowTable extends JComponent implements TableComponent {
    private final PopupModel model;

    /** the width of the list the model lays its items out in */
    private final int viewWidth;

    public RowTable(PopupModel model, int viewWidth) {
        this.model = model;
        this.viewWidth = viewWidth;
        setOpaque(true);
        model.registerComponent(this);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        return new Dimension(Math.max(size.width, viewWidth), size.height);
    }

    /** the model paints the items that lie in the clip */
    @Override
    protected void paintComponent(Graphics g) {
        model.paintComponent(g);
    }

    public void destroy() {
        model.unregisterComponent(this);
    }
}
