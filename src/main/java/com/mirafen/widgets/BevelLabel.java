/*
 * Paints one line of text inside a sunken bevel: shadow lines along the top edge (two pixels down)
 * and the left edge, highlight lines along the bottom and right edges, and the text five pixels in
 * with its baseline near the vertical middle.
 */
package com.mirafen.widgets;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.JPanel;

public class BevelLabel extends JPanel {
	private String text;
	
	public BevelLabel (){
		
		setBackground (SystemColor.control);
		setFont (new Font ("SansSerif", Font.PLAIN, 12));
		text = Resources.getString(32);
	}
	
	public void setText(String text){
		// The text must be non-null, and a repaint is requested only when it actually changes.
		if(!text.equals(this.text)){
			this.text = text;
			repaint();
		}
	}
	
	public Dimension getPreferredSize() {

		return new Dimension (20, 20);
	}

	public void paint (Graphics g) {

		super.paint(g);
		Dimension size = getSize();
		FontMetrics fm = g.getFontMetrics();
		int offset = fm.getAscent();

		int w = size.width - 1;
		int h = size.height - 1;
		
		g.setColor (SystemColor.controlShadow);
		g.drawLine (0, 2, w, 2);
		g.drawLine (0, 2, 0, h);

		g.setColor (SystemColor.controlLtHighlight);
		g.drawLine (0, h, w, h);
		g.drawLine (w, 2, w, h);

		g.setColor (SystemColor.controlText);

		g.drawString(text, 5, (size.height/2) + (offset/2));
	}
}
