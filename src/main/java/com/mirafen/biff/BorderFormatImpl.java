package com.mirafen.biff;

import java.util.BitSet;

import com.mirafen.collation.AttributeException;
import com.mirafen.collation.AttributeGroup;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.FlaggedRecord;
import com.mirafen.collation.Keyed;
import com.mirafen.core.FormatOwner;

/**
 * The border attributes a style state collects and writes. An edge is defined while every cell
 * read agrees on it or once it is set. Edges set by the user (rather than seeded from a cell) are
 * changed; the state is in border mode, and writes borders, while any edge is changed.
 */
public class BorderFormatImpl extends FlaggedRecord implements BorderFormat
{
	private static final Edge[] ALL = { TOP, LEFT, BOTTOM, RIGHT, HORIZONTAL, VERTICAL, DIAGONAL, DIAGONAL_DOWN, DIAGONAL_UP, OUTLINE };
	private static final int EDGES = ALL.length;

	private short[] styles = new short[EDGES];
	private int[] colors = noColors();
	private BitSet changed = new BitSet();

	public BorderFormatImpl(FormatOwner owner)
	{
		super(owner);
	}

	protected BorderFormatImpl(BorderFormatImpl source, CopyInfo info)
	{
		super(source, info);
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new BorderFormatImpl(this, info);
	}

	@Override
	public void checkKind(Keyed.IdSource key) throws BadArgumentException
	{
		if (!(key instanceof Edge))
			throw new BadArgumentException();
	}

	@Override
	public void initDefaults()
	{
		super.initDefaults();
		if (styles != null)
		{
			java.util.Arrays.fill(styles, (short) 0);
			java.util.Arrays.fill(colors, 64);
			changed.clear();
		}
	}

	private static int[] noColors()
	{
		int[] colors = new int[EDGES];
		java.util.Arrays.fill(colors, 64);
		return colors;
	}

	private static int slot(Edge edge)
	{
		return edge.getId() % EDGES;
	}

	public LineStyle getStyle(Edge edge)
	{
		return LineStyle.of(styles[slot(edge)]);
	}

	public int getColor(Edge edge)
	{
		return colors[slot(edge)];
	}

	public int getColorCode(Edge edge)
	{
		return 0x08000000 | colors[slot(edge)];
	}

	public boolean hasStyle(Edge edge, short code)
	{
		return styles[slot(edge)] == code;
	}

	/** whether the edge is defined */
	public boolean contains(AttributeGroup.Key key)
	{
		return isSet(key);
	}

	/** whether any edge is defined */
	public boolean hasAny()
	{
		return hasChanges();
	}

	/**
	 * Sets the line style of the edge (a BIFF code, 0 to 13) and defines it.
	 */
	public void setStyle(Edge edge, short code) throws AttributeException
	{
		if (LineStyle.of(code) == null)
			throw new AttributeException();
		styles[slot(edge)] = code;
		mark(edge);
	}

	/**
	 * Sets the palette index of the edge's color and defines it.
	 */
	public void setColor(Edge edge, int index)
	{
		colors[slot(edge)] = index;
		mark(edge);
	}

	/**
	 * Sets style and color of the edge at once.
	 */
	public void setBorder(Edge edge, short code, int index) throws AttributeException
	{
		setStyle(edge, code);
		setColor(edge, index);
	}

	/**
	 * Clears the edge back to no line, undefined.
	 */
	public void unset(Edge edge)
	{
		styles[slot(edge)] = 0;
		colors[slot(edge)] = 64;
		changed.clear(edge.getId());
		setDefined(edge, false);
	}

	private void mark(Edge edge)
	{
		setDefined(edge, true);
		changed.set(edge.getId());
	}

	/** whether the borders are written: some edge was set rather than only read */
	public boolean isBorderMode()
	{
		return !changed.isEmpty();
	}

	/**
	 * With false, the edges set so far count as read from the cells, not as changes.
	 */
	public void setChanged(boolean value)
	{
		changed.clear();
		if (value)
		{
			for (Edge edge : ALL)
				if (isDefined(edge))
					changed.set(edge.getId());
		}
	}

	/**
	 * Before writing: in border mode only the changed edges are written, so the edges that were
	 * only read from the cells are undefined.
	 */
	public void refresh()
	{
		if (!isBorderMode())
			return;
		for (Edge edge : ALL)
			if (!changed.get(edge.getId()) && isDefined(edge))
				setDefined(edge, false);
	}

	@Override
	public void clear()
	{
		super.clear();
		changed.clear();
	}

	@Override
	public void copy(CopyableValue source, CopyInfo info)
	{
		BorderFormatImpl other = (BorderFormatImpl) source;
		styles = other.styles.clone();
		colors = other.colors.clone();
		changed = (BitSet) other.changed.clone();
		super.copy(source, info);
	}

	@Override
	public int compare(CopyableValue value, CopyInfo info)
	{
		int result = super.compare(value, info);
		if (result != 0)
			return result;
		BorderFormatImpl other = (BorderFormatImpl) value;
		return java.util.Arrays.equals(styles, other.styles) && java.util.Arrays.equals(colors, other.colors) ? 0 : 1;
	}
}
