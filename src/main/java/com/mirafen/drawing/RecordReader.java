package com.mirafen.drawing;

/**
 * Reads the drawing properties a chart keeps in its own records (the fill of a chart area):
 * OfficeArt property records, which may continue over several records.
 */
public class RecordReader
{
	private static final int OPT = 0xF00B;
	private static final int TERTIARY_OPT = 0xF122;

	private final DrawingParser parser;
	private final RecordHandler handler;

	public RecordReader(DrawingParser parser, RecordHandler handler)
	{
		this.parser = parser;
		this.handler = handler;
	}

	/**
	 * Reads the property records in data from offset up to end into the table.
	 */
	public void readProperties(PropertyTable properties, Object owner, byte[] data, int offset, int end)
	{
		int pos = offset;
		while (pos + 8 <= end)
		{
			int verInstance = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
			int type = (data[pos + 2] & 0xff) | (data[pos + 3] & 0xff) << 8;
			int length = (data[pos + 4] & 0xff) | (data[pos + 5] & 0xff) << 8 | (data[pos + 6] & 0xff) << 16
					| (data[pos + 7] & 0xff) << 24;
			pos += 8;
			if (length < 0 || pos + length > end)
				return;
			if (type == OPT || type == TERTIARY_OPT)
			{
				byte[] bytes = new byte[length];
				System.arraycopy(data, pos, bytes, 0, length);
				DrawingParser.readProperties(verInstance >> 4, bytes, properties);
			}
			pos += length;
		}
	}

	/**
	 * Reads the properties of a fill record into a plain chart area fill: whether it is filled
	 * and its colour as an RGB value.
	 */
	public void readProperties(com.mirafen.textlayout.FillFormat fill, Object owner, byte[] data, int offset, int end)
	{
		PropertyTable properties = new PropertyTable();
		readProperties(properties, owner, data, offset, end);
		int color = properties.getRaw(FormatWriter.FILL_COLOR);
		fill.setFillStyle((color & 0xff) << 16 | (color & 0xff00) | (color >> 16) & 0xff);
		fill.setFill(properties.getBit(FormatWriter.FILLED));
	}
}
