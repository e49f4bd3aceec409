/*
 * Shows a scrolling single-column list of check boxes that is driven from the keyboard through one
 * focus row. The outer pane alone takes focus and hands its key and focus events to the inner
 * panel, which moves the focus index, scrolls it into view and repaints the rows involved. The
 * focus row is painted highlighted, with a dotted outline while the pane has focus. Filler panels
 * pad the grid up to the visible row count, and check box actions go to the listeners registered
 * through the pane.
 */
package com.mirafen.widgets;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import com.mirafen.cursors.GraphicsHelper;

public class CheckBoxListPane extends JScrollPane {

	/**
	 * Grid of rows with items at positions 0 to itemCount - 1 followed by filler panels; as the
	 * viewport's Scrollable view it sets row-based scrolling.
	 */
	class CheckBoxPanel extends JPanel implements ActionListener, Scrollable {

	    /**
	     * Check box row that keeps its own position so painting and mouse presses can compare it
	     * with the panel's focus index.
	     */
	    class CheckBoxItem extends JCheckBox {

	        int index;

			@Override
			public void processMouseEvent(MouseEvent e) {
				super.processMouseEvent(e);
				// A press that the helper reports as button 1 moves the focus row here and pulls
				// focus to the pane, since the check box itself cannot take focus.
				if (e.getID() == MouseEvent.MOUSE_PRESSED && GraphicsHelper.getInstance().getButton(e) == 1) {
					setFocusIndex(index);
					CheckBoxListPane.this.requestFocus();
				}
			}
			
			public Insets getInsets() {
				return new Insets(0, 1, 0, 1);
			}

			/**
			 * Zeroes the caller's Insets and returns that same object, while the no-argument form
			 * reports one pixel left and right.
			 */
			public Insets getInsets(Insets i){
				i.right = 0;
				i.bottom = 0;
				i.left = 0;
				i.top = 0;
				return i;
			}

			public void paint(Graphics g) {

	            boolean selected = index == CheckBoxPanel.this.focusIndex && index < itemCount; 

		        setForeground (selected ? SystemColor.textHighlightText : SystemColor.windowText);
				setBackground (selected ? SystemColor.textHighlight : SystemColor.window);
				setOpaque(true);
				super.paint(g);
				
				if (selected && CheckBoxListPane.this.hasFocus() && g instanceof Graphics2D) {
					
					// dotted focus rectangle
					Graphics2D g2 = (Graphics2D) g;
					// XOR against black with white as the drawing color inverts the pixels under
					// the line, so the one-on, one-off dotted outline shows on the highlight
					// background.
					g2.setXORMode(new Color(0,0,0));
					g2.setColor  (Color.white);
					g2.setStroke (new BasicStroke(1, 
								BasicStroke.CAP_BUTT, 
								BasicStroke.JOIN_MITER, 
								1, 
								dashPattern, 
								0));

					g2.drawRect(
						0,
						0,
						getWidth()-1,
						getHeight()-1
						);					

				}
			}

	        CheckBoxItem(int index, String text) {
		        
	            super ();
		        this.index = index;
		        
	            setText(text);
		        GraphicsHelper.getInstance().setFocusable(this, false);
		        setMargin(new Insets(0, 0, 0, 0));
	            addActionListener(CheckBoxPanel.this);
	            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	        }
	    }

			public void paint(Graphics g){
				
				setForeground (SystemColor.windowText);
				setBackground (SystemColor.window);
				setOpaque(true);
				
				super.paint(g);
				
			}

	    int focusIndex = 0;
	    int itemCount;
	    /**
	     * Measured from a throwaway item holding one space; getRowHeight uses it only while the
	     * list is empty.
	     */
	    int rowHeight = new CheckBoxItem (0, " ").getPreferredSize().height;
	    int visibleRows;
	    Vector listeners;

	    CheckBoxPanel() {
	        super ();	       
	        setLayout(new GridLayout(0, 1, 0, 0));
	        visibleRows = 4;
	        listeners = new Vector();
	        rebuildSlots();
	    }

		protected void processKeyEvent(KeyEvent e) {

	        if (e.getID() == KeyEvent.KEY_PRESSED) {
	            
	        	// Kept so that only the old and new rows are repainted, and so that a key that
	        	// moves nothing stays unconsumed.
	        	int previousIndex = focusIndex;
	        	
	            switch (e.getKeyCode()) {

	            case KeyEvent.VK_HOME:      focusIndex = 0;         break;
	            case KeyEvent.VK_END:       focusIndex = Math.max (itemCount - 1, 0);  break;
	            case KeyEvent.VK_UP:        if (focusIndex > 0) focusIndex--;              break;
	            case KeyEvent.VK_DOWN:      if (focusIndex < itemCount - 1) focusIndex++;  break;
	            case KeyEvent.VK_PAGE_UP:   focusIndex = Math.max (focusIndex - visibleRows, 0); break;
	            // Clamped to the last item: focus 7, visibleRows 4 and 10 items give min(11, 9) =
	            // 9; with no items the outer max keeps it at 0.
	            case KeyEvent.VK_PAGE_DOWN: focusIndex = Math.max (0, Math.min (focusIndex + visibleRows, itemCount - 1)); break;
	            // Space toggles the focused box through doClick, which also fires its action to
	            // the listeners, and is consumed even when the list is empty.
	            case KeyEvent.VK_SPACE:     if (focusIndex < itemCount) ((JCheckBox) getComponent(focusIndex)).doClick();
	                                        e.consume();
	                                        return;
	            default:                    return;
	            }

	            // At either end of the list the index does not change, so the key is not consumed
	            // and reaches the pane's own handling.
	            if (focusIndex != previousIndex) {
	                ensureVisible (focusIndex);
	                getComponent (previousIndex).repaint();
	                getComponent (focusIndex).repaint();
	                e.consume();
	            }
	        }
	    }
		
		/**
		 * Repaints the focus row on focus gain or loss, because whether the dotted outline is
		 * drawn depends on the pane's hasFocus().
		 */
		public void processFocusEvent(FocusEvent fe){
			getComponent(focusIndex).repaint();
		}
		
		public void setEnabled(boolean enabled){
			super.setEnabled(enabled);
			int count = getCount();
			for(int i=0; i<count; i++){
				getCheckBox(i).setEnabled(enabled);
			}
			// JPanel has no scroll bars, so these calls resolve to the enclosing pane's.
			JScrollBar scrollBar = getHorizontalScrollBar();
			if(scrollBar!=null){
				scrollBar.setEnabled(enabled);
			}
			scrollBar = getVerticalScrollBar();
			if(scrollBar!=null){
				scrollBar.setEnabled(enabled);
			}
		}
		
	    public void setFocusIndex (int value) {
	        // Only item positions are valid; a negative value or a filler position raises
	        // AssertionError before any state changes.
	        if (value < 0 || value >= itemCount)
	            throw new AssertionError();
	        int lastIndex = focusIndex;
	        focusIndex = value;
	        getComponent (lastIndex).repaint();
	        getComponent (focusIndex).repaint();
	    }

	    public void addActionListener(ActionListener listener) {
	        listeners.addElement(listener);
	    }

	    public void actionPerformed(ActionEvent event) {
	        fireAction(event);
	    }

	    public void fireAction(ActionEvent event) {
	        int j = listeners.size();
	        for (int i = 0; i < j; i++)
	            ((ActionListener)listeners.elementAt(i)).actionPerformed(event);
	    }

	    public void ensureVisible (int index) {
	        Rectangle visibleRect = getVisibleRect();
	        // getViewport below is the enclosing pane's. With visibleRows 4, top row 2 and focus
	        // moving to 6, the view starts at row 6 - 3 = 3, leaving 6 as the bottom row; a row
	        // above the top is scrolled to the top.
	        if (!visibleRect.contains (getComponent (index).getBounds())) {
	            if (index > getTopIndex())
	                index = Math.max (0, index - (visibleRows - 1));
	            Component item = getComponent (index);
	            getViewport().setViewPosition (new Point (0, item.getLocation().y));
	            repaint();
	        }
	    }

	    public JCheckBox addCheckBox (String text) {

	        // The item goes in at position itemCount, ahead of the fillers. With visibleRows 4 and
	        // no items there are then five components, maxCount is max(1, 4) = 4, and rebuildSlots
	        // removes the filler at position 4.
	        JCheckBox checkBox = new CheckBoxItem (itemCount, text);
	        checkBox.setFont (getFont());
	        add (checkBox, itemCount++);
	        rebuildSlots();
	        return checkBox;
	    }

	    // pads with empty panels up to the visible row count, drops surplus ones
	    public void rebuildSlots () {

	        while (getComponentCount() < visibleRows) {
	            JPanel panel = new JPanel();
	            panel.setBackground (SystemColor.window);
	            add (panel);
	        }
	        // Removal starts at position maxCount, which is past every item, so only fillers are
	        // dropped, as after setVisibleRows lowers the count.
	        int maxCount = Math.max (itemCount, visibleRows);
	        while (getComponentCount() > maxCount) {
	            remove (getComponent (maxCount));
	        }
	    }

	    public Insets getInsets(){
	        return new Insets(0,1,0,1);
	    }

	    public Insets getInsets(Insets i){
	    	i.bottom = 2;
	    	i.left = 2;
	    	i.right = 2;
	    	i.top = 2;
	    	return i;
	    }

	    // Scrollable interface methods

	    public Dimension getPreferredScrollableViewportSize() {
	        Dimension d = getPreferredSize();
	        // With items present the viewport asks for exactly visibleRows rows, e.g. 4 rows of 18
	        // pixels gives 72.
	        if (getCount() > 0)
	            d.height = getRowHeight() * visibleRows;
	        return d;
	    }

	    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
	        if (orientation != SwingConstants.HORIZONTAL) {
	            // With 20-pixel rows and a view top at y 45, the top row is 2 at y 40. Forward
	            // returns 20 - 5 = 15, bringing row 3 to the top; backward returns 5 to show all
	            // of row 2, or a full row when already aligned, and 0 at row 0.
	            int topIndex = getTopIndex();
	            if (topIndex == -1)
	                return 0;
	            Point loc = getItemLocation (topIndex);
	            int rowHeight = getRowHeight();
	            if (direction > 0) {                    // scroll forward to the end of the top row
	                return rowHeight - (visibleRect.y - loc.y);
	            }
	            if (loc.y == visibleRect.y) {           // top row fully visible
	                if (topIndex == 0)
	                    return 0;
	                else if (getItemLocation (topIndex - 1) != null) // go up by one row
	                    return rowHeight;
	                else
	                    return 0;
	            }
	            else
	                return visibleRect.y - loc.y;       // go back up to top of top item
	        }
	        else {
	            Font font = getFont();
	            return font == null ? 1 : font.getSize();
	        }
	    }

	    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
	        if (orientation == SwingConstants.VERTICAL) 
	            return visibleRect.height;
	        return visibleRect.width;
	    }

	    public boolean getScrollableTracksViewportWidth() {
	        // The panel stretches to the viewport only when the viewport is larger than its
	        // preferred size; otherwise it keeps that size and scrolls.
	        if (getParent() instanceof JViewport)
	            return ((JViewport) getParent()).getWidth() > getPreferredSize().width;
	        else
	            return false;
	    }

	    public boolean getScrollableTracksViewportHeight() {
	        if (getParent() instanceof JViewport)
	            return ((JViewport) getParent()).getHeight() > getPreferredSize().height;
	        else
	            return false;
	    }

	    public JCheckBox getCheckBox (int index) {
	        // The index must be below getCount(), since filler positions hold plain panels and the
	        // cast would throw ClassCastException.
	        return (JCheckBox) getComponent (index);
	    }

	    public int getCount() {
	        return itemCount;
	    }

	    public int getRowHeight() {
	        // The first item's preferred height stands for every row.
	        return getCount() <= 0 ? rowHeight : getCheckBox (0).getPreferredSize().height;
	    }

	    public int getTopIndex() {
	        return indexAt(getVisibleRect().getLocation());
	    }

	    public Point getItemLocation (int index) {
	        if (index >= 0 && index < getCount()) {
	            return getCheckBox (index).getLocation();
	        }
	        else {
	            return null;
	        }
	    }

	    public int indexAt(Point loc) {
	        int rowHeight = getRowHeight();
	        // Plain division, e.g. y 45 with 20-pixel rows gives 2; the result is not bounded by
	        // the item count, and is -1 when the row height is not positive.
	        return rowHeight <= 0 ? -1 : loc.y / rowHeight;
	    }

	    public void setVisibleRows (int value) {
	        visibleRows = value;
	        rebuildSlots();
	    }
	    
	    public void setFont(Font font){
	    	Component[] components = getComponents();
	    	int n = components.length;
	    	// Applies the font to every child, fillers included, and to the panel itself.
	    	super.setFont(font);
	    	while(n-->0){
	    		components[n].setFont(font);
	    	}
	    }

	}
	
	static final float[] dashPattern = { 1.0f, 1.0f };
	
	CheckBoxPanel panel;

	public CheckBoxListPane() {
		super ();
		setViewportView (panel = new CheckBoxPanel());
		panel.setFont(getFont());
		// Only the pane takes focus, so keys always arrive here and are passed on to the panel.
		GraphicsHelper.getInstance().setFocusable(getHorizontalScrollBar(), false);
		GraphicsHelper.getInstance().setFocusable(getVerticalScrollBar(), false);
		GraphicsHelper.getInstance().setFocusable(this, true);
		enableEvents(AWTEvent.FOCUS_EVENT_MASK | 
				AWTEvent.KEY_EVENT_MASK);

	}

	protected void processKeyEvent(KeyEvent e) {
		// The panel sees each key first; only keys it leaves unconsumed reach the scroll pane's
		// default handling.
		panel.processKeyEvent(e);
		if (!e.isConsumed()){
			super.processKeyEvent(e);
		}
	}

	public void processFocusEvent(FocusEvent fe) {
		super.processFocusEvent(fe);
		panel.processFocusEvent(fe);
	}
	
	public void addActionListener (ActionListener listener) {
		panel.addActionListener(listener);
	}

	public JCheckBox addCheckBox (String text) {
		return panel.addCheckBox(text);
	}

	public void rebuildSlots () {
		panel.rebuildSlots();
	}

	public boolean isSelected (int index) {
		return panel.getCheckBox(index).isSelected();
	}

	public int getCount () {
		return panel.getCount();
	}

	public JCheckBox getCheckBox (int index) {
		return panel.getCheckBox(index);
	}

	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		panel.setEnabled(enabled);
	}
	
	public void setFont(Font font){
		super.setFont(font);
		// setFont can be called from the scroll pane constructor before panel is assigned.
		if(panel!=null){
			panel.setFont(font);
		}
	}
	
	public void setSelected (int index, boolean selected) {
		panel.getCheckBox(index).setSelected(selected);
	}
	public void setVisibleRows (int value) {
		panel.setVisibleRows(value);
	}

	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// The panel's preferred width plus room for the vertical scroll bar; the height comes from
		// the scroll pane.
		size.width = getVerticalScrollBar().getPreferredSize().width + 
			panel.getPreferredSize().width;
		return size;
	}

}
