package com.mirafen.cursors;

import com.mirafen.collation.CollationSource;
import com.mirafen.grid.PrintSource;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;

/**
 * The measuring and drawing context on AWT graphics: the one the graphics helper pools for
 * painting a sheet component and the one print jobs draw pages with. Besides what SizeProvider
 * gives, it selects a font at a given resolution for text metrics (prepare), draws pictures, and
 * keeps the text of a note (a hyperlink or comment) the last painted cell carried, for the
 * component's tool tip.
 */
public class RenderContext extends SizeProvider
{
	private String noteText;

	public RenderContext()
	{
	}

	/**
	 * Makes the context draw on g, as prepare does; for print jobs.
	 */
	public void init(Component component, Graphics g, PrintSource source, boolean rightToLeft, CollationSource context)
	{
		prepare(component, g, source, rightToLeft, context);
		noteText = null;
	}

	/**
	 * The graphics the context draws on, null while it is in the pool.
	 */
	public Graphics getTarget()
	{
		return getGraphics();
	}

	/**
	 * Selects font at the given resolution (dots per inch on each axis) at 100% zoom, so that
	 * getMetrics measures its glyphs as a device of that resolution shows them.
	 */
	public void prepare(CellFormat font, int dpiY, int dpiX)
	{
		setResolution(dpiX, dpiY);
		setFont(font);
	}

	/**
	 * The metrics of the current font.
	 */
	public FontMetrics getMetrics()
	{
		return fontMetrics();
	}

	/**
	 * The resolution of the screen the component is shown on, in dots per inch; 96 where there is
	 * no screen.
	 */
	public static int getScreenResolution(Component component)
	{
		if (GraphicsEnvironment.isHeadless())
			return 96;
		Toolkit toolkit = component != null ? component.getToolkit() : Toolkit.getDefaultToolkit();
		return toolkit.getScreenResolution();
	}

	/**
	 * Draws the picture of the loader scaled into bounds; nothing when it has no image.
	 */
	public void drawImage(ImageLoader loader, Rect bounds)
	{
		Image image = loader != null ? loader.getImage() : null;
		Graphics g = getGraphics();
		if (image == null || g == null || bounds.right <= bounds.left || bounds.bottom <= bounds.top)
			return;
		g.drawImage(image, bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom - bounds.top, null);
	}

	/**
	 * Keeps the note (hyperlink or comment text) of the cell painted last.
	 */
	public void setNoteText(String text)
	{
		noteText = text;
	}

	public String getNoteText()
	{
		return noteText;
	}

	@Override
	public void reset()
	{
		super.reset();
		noteText = null;
	}
}
