package com.mirafen.textlayout;

/**
 * The font runs of a rich text: run i starts at character position(i) and lasts until the next
 * run starts. A run may have no font (null), in which case the cell's own font applies. Positions
 * are kept in ascending order.
 */
public class FormatRuns
{
	private int[] starts;
	private CellFormat[] formats;
	private int count;

	public FormatRuns()
	{
		starts = new int[4];
		formats = new CellFormat[4];
	}

	/**
	 * Takes the runs as read from a record, in order of their start.
	 */
	public FormatRuns(FormatRun[] runs)
	{
		starts = new int[Math.max(4, runs.length)];
		formats = new CellFormat[starts.length];
		for (int i = 0; i < runs.length; i++)
		{
			starts[i] = runs[i].start;
			formats[i] = runs[i].format;
		}
		count = runs.length;
	}

	public int size()
	{
		return count;
	}

	public int count()
	{
		return count;
	}

	public int position(int i)
	{
		return starts[i];
	}

	public CellFormat get(int i)
	{
		return formats[i];
	}

	public CellFormat getFont(int i)
	{
		return formats[i];
	}

	public CellFormat getRun(int i)
	{
		return formats[i];
	}

	public CellFormat run(int i)
	{
		return formats[i];
	}

	public void set(int i, CellFormat format)
	{
		formats[i] = format;
	}

	public void setRun(int i, CellFormat format)
	{
		formats[i] = format;
	}

	/**
	 * The font of the text from position 0 until the first later run.
	 */
	public void setBaseFormat(CellFormat format)
	{
		setFormatAt(0, format);
	}

	/**
	 * Sets the font at position 0; an empty list gets its first run.
	 */
	public void setFormat(CellFormat format)
	{
		setFormatAt(0, format);
	}

	/**
	 * Starts a run with the given font at position start.
	 */
	public void addRun(CellFormat format, int start)
	{
		setFormatAt(start, format);
	}

	/**
	 * Gives the count characters from start to end their own run; the text after end keeps
	 * that font until another run starts.
	 */
	public void addRun(CellFormat format, int start, int count, int end)
	{
		if (count > 0 && end > start)
			setFormatAt(start, format);
	}

	private void setFormatAt(int start, CellFormat format)
	{
		int i = count;
		while (i > 0 && starts[i - 1] > start)
			i--;
		if (i > 0 && starts[i - 1] == start)
		{
			formats[i - 1] = format;
			return;
		}
		if (count == starts.length)
		{
			int[] s = new int[count * 2];
			CellFormat[] f = new CellFormat[count * 2];
			System.arraycopy(starts, 0, s, 0, count);
			System.arraycopy(formats, 0, f, 0, count);
			starts = s;
			formats = f;
		}
		System.arraycopy(starts, i, starts, i + 1, count - i);
		System.arraycopy(formats, i, formats, i + 1, count - i);
		starts[i] = start;
		formats[i] = format;
		count++;
	}

	public void copyFrom(FormatRuns runs)
	{
		starts = runs.starts.clone();
		formats = runs.formats.clone();
		count = runs.count;
	}

	/**
	 * Merges each run into the one before it when both have an equal font.
	 */
	public void finish()
	{
		int n = 0;
		for (int i = 0; i < count; i++)
		{
			if (n > 0 && equal(formats[n - 1], formats[i]))
				continue;
			starts[n] = starts[i];
			formats[n] = formats[i];
			n++;
		}
		for (int i = n; i < count; i++)
			formats[i] = null;
		count = n;
	}

	private static boolean equal(CellFormat a, CellFormat b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
