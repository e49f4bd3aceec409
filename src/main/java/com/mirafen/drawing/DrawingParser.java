package com.mirafen.drawing;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the drawing data (OfficeArt records) of a workbook file. The drawing group of the
 * workbook holds the pictures (blip store); the drawing of a sheet holds its objects, each a
 * shape container with the shape, its properties, its cell anchor and the client data and text
 * the file keeps in its own records, which the record handler reads. The objects are made on the
 * sheet's drawing layer and returned in a DrawingRecord.
 */
public class DrawingParser
{
	private static final int DGG_CONTAINER = 0xF000;
	private static final int BSTORE_CONTAINER = 0xF001;
	private static final int SP_CONTAINER = 0xF004;
	private static final int BSE = 0xF007;
	private static final int SP = 0xF00A;
	private static final int OPT = 0xF00B;
	private static final int CLIENT_TEXTBOX = 0xF00D;
	private static final int CLIENT_ANCHOR = 0xF010;
	private static final int CLIENT_DATA = 0xF011;
	private static final int BLIP_FIRST = 0xF018;
	private static final int BLIP_LAST = 0xF117;
	private static final int TERTIARY_OPT = 0xF122;

	/** the shape types of the Sp record the parser makes own objects for */
	private static final int SHAPE_RECTANGLE = 1;
	private static final int SHAPE_ELLIPSE = 3;
	private static final int SHAPE_LINE = 20;
	private static final int SHAPE_PICTURE = 75;
	private static final int SHAPE_TEXT_BOX = 202;

	/** the property of a picture: its index (from 1) in the blip store */
	private static final short PICTURE_BLIP = 0x104;

	/** the object the parser read last */
	public FormattedCell currentShape;

	private final RecordHandler handler;

	/** the pictures of the workbook's blip store, by their index from 0 */
	private final List<byte[]> blips = new ArrayList<byte[]>();

	private Object owner;
	private byte[] data;
	private int pos;
	private int end;

	public DrawingParser(RecordHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Reads the drawing data at offset up to end. A workbook's drawing group (context a
	 * Workbook2) fills the blip store and gives the context back; a sheet's drawing (context the
	 * sheet's drawing layer) gives the objects read.
	 */
	public Object parse(Object owner, Object context, byte[] data, int offset, int end) throws Exception
	{
		this.owner = owner;
		this.data = data;
		this.pos = offset;
		this.end = end;
		DrawingContainerSink result = new DrawingContainerSink(context instanceof Sheet ? (Sheet) context : null);
		while (pos + 8 <= this.end)
			readRecord(Integer.MAX_VALUE, result);
		if (result.layer != null && owner instanceof SheetAccess)
			handler.bind((SheetAccess) owner, result.layer);
		return context instanceof Workbook2 ? context : result.objects;
	}

	/**
	 * Where the objects go: the drawing layer (when there is one) and the list returned.
	 */
	private static class DrawingContainerSink
	{
		final Sheet layer;
		final com.mirafen.biff.DrawingRecord objects = new com.mirafen.biff.DrawingRecord();

		DrawingContainerSink(Sheet layer)
		{
			this.layer = layer;
		}

		void add(FormattedCell shape)
		{
			if (layer != null && shape.sheet == layer)
				layer.addRecord(shape);
			objects.add(shape);
		}
	}

	/** makes n more bytes readable; at the end of a record the data goes on in the next one */
	private void need(int n) throws Exception
	{
		if (pos + n <= end)
			return;
		if (pos >= end)
		{
			end = handler.sizeOf(owner);
			pos = 0;
			if (pos + n <= end)
				return;
		}
		throw new java.io.IOException("drawing record too short");
	}

	private int u16(int at)
	{
		return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
	}

	private int i32(int at)
	{
		return u16(at) | u16(at + 2) << 16;
	}

	/**
	 * Reads one record (a container with all it holds); returns its length with the header.
	 */
	private int readRecord(int limit, DrawingContainerSink sink) throws Exception
	{
		need(8);
		int verInstance = u16(pos);
		int type = u16(pos + 2);
		int length = i32(pos + 4);
		pos += 8;
		if (length < 0 || length > limit)
			throw new java.io.IOException("bad drawing record length");
		if ((verInstance & 0xf) == 0xf)
		{
			if (type == SP_CONTAINER)
				readShape(length, sink);
			else
				readChildren(length, sink);
		}
		else if (type == BSE)
			readBlipEntry(length);
		else
			skip(length);
		return length + 8;
	}

	private void readChildren(int length, DrawingContainerSink sink) throws Exception
	{
		int done = 0;
		while (done < length)
			done += readRecord(length - done, sink);
	}

	private void skip(int length) throws Exception
	{
		while (length > 0)
		{
			if (pos >= end)
				need(1);
			int n = Math.min(length, end - pos);
			pos += n;
			length -= n;
		}
	}

	/** copies length bytes of drawing data */
	private byte[] read(int length) throws Exception
	{
		byte[] bytes = new byte[length];
		int done = 0;
		while (done < length)
		{
			if (pos >= end)
				need(1);
			int n = Math.min(length - done, end - pos);
			System.arraycopy(data, pos, bytes, done, n);
			pos += n;
			done += n;
		}
		return bytes;
	}

	/**
	 * A blip store entry: the picture's kind, size and digest, then (when the picture is kept
	 * in the entry) the blip record with the picture data.
	 */
	private void readBlipEntry(int length) throws Exception
	{
		byte[] entry = read(length);
		byte[] picture = null;
		// the blip record follows the 36-byte entry header and the name
		int nameLength = entry.length > 33 ? entry[33] & 0xff : 0;
		int at = 36 + nameLength;
		if (entry.length >= at + 8)
		{
			int blipType = (entry[at + 2] & 0xff) | (entry[at + 3] & 0xff) << 8;
			int blipLength = (entry[at + 4] & 0xff) | (entry[at + 5] & 0xff) << 8 | (entry[at + 6] & 0xff) << 16
					| (entry[at + 7] & 0xff) << 24;
			if (blipType >= BLIP_FIRST && blipType <= BLIP_LAST && at + 8 + blipLength <= entry.length)
			{
				// the picture bytes follow the blip's digests and header: 17 bytes for bitmaps
				// (one digest), 50 for metafiles
				int headerLength = blipType >= 0xF01D ? 17 : 50;
				int instance = ((entry[at] & 0xff) | (entry[at + 1] & 0xff) << 8) >> 4;
				// an odd instance carries a second digest
				if ((instance & 1) != 0)
					headerLength += 16;
				int start = at + 8 + headerLength;
				if (start <= at + 8 + blipLength)
				{
					picture = new byte[at + 8 + blipLength - start];
					System.arraycopy(entry, start, picture, 0, picture.length);
				}
			}
		}
		blips.add(picture);
	}

	/**
	 * A shape container: the shape record, its properties, its anchor and the client records.
	 */
	private void readShape(int length, DrawingContainerSink sink) throws Exception
	{
		int shapeType = 0;
		int shapeFlags = 0;
		PropertyTable properties = new PropertyTable();
		FormattedCell shape = null;
		int done = 0;
		while (done < length)
		{
			need(8);
			int verInstance = u16(pos);
			int type = u16(pos + 2);
			int recordLength = i32(pos + 4);
			if (recordLength < 0 || recordLength > length - done - 8)
				throw new java.io.IOException("bad drawing record length");
			if ((verInstance & 0xf) == 0xf)
			{
				done += readRecord(length - done, sink);
				continue;
			}
			pos += 8;
			done += 8 + recordLength;
			switch (type)
			{
				case SP:
				{
					byte[] sp = read(recordLength);
					shapeType = verInstance >> 4;
					if (sp.length >= 8)
						shapeFlags = (sp[4] & 0xff) | (sp[5] & 0xff) << 8;
					break;
				}

				case OPT:
				case TERTIARY_OPT:
					readProperties(verInstance >> 4, read(recordLength), properties);
					break;

				case CLIENT_ANCHOR:
				{
					byte[] bytes = read(recordLength);
					Anchor anchor = handler.parse(owner, bytes, 0, bytes.length);
					if (sink.layer != null && anchor != null)
					{
						shape = makeShape(sink.layer, shapeType, anchor, properties);
						if ((shapeFlags & 0x40) != 0)
							shape.setFlipHorizontal(true);
						if ((shapeFlags & 0x80) != 0)
							shape.setFlipVertical(true);
					}
					break;
				}

				case CLIENT_DATA:
				{
					byte[] bytes = read(recordLength);
					if (shape != null)
					{
						currentShape = shape;
						shape = handler.readValue(owner, shape, bytes, 0, bytes.length);
					}
					break;
				}

				case CLIENT_TEXTBOX:
				{
					byte[] bytes = read(recordLength);
					if (shape != null)
						handler.fill(owner, shape, bytes, 0, bytes.length);
					break;
				}

				default:
					skip(recordLength);
					break;
			}
		}
		if (shape != null)
		{
			currentShape = shape;
			sink.add(shape);
		}
	}

	/**
	 * The properties of an OPT record: simple ones are values, complex ones carry their data
	 * after all the entries.
	 */
	static void readProperties(int count, byte[] bytes, PropertyTable properties)
	{
		int complex = count * 6;
		for (int i = 0; i < count && i * 6 + 6 <= bytes.length; i++)
		{
			int id = (bytes[i * 6] & 0xff) | (bytes[i * 6 + 1] & 0xff) << 8;
			int value = (bytes[i * 6 + 2] & 0xff) | (bytes[i * 6 + 3] & 0xff) << 8 | (bytes[i * 6 + 4] & 0xff) << 16
					| (bytes[i * 6 + 5] & 0xff) << 24;
			short key = (short) (id & 0x3fff);
			if ((id & 0x8000) != 0 && value >= 0 && complex + value <= bytes.length)
			{
				properties.setBuffer(key, ByteBuffer.wrap(bytes, complex, value).slice());
				complex += value;
			}
			else
				properties.setRaw(key, value);
		}
	}

	/**
	 * The object of the shape type on the drawing layer, with the properties read.
	 */
	private FormattedCell makeShape(Sheet layer, int shapeType, Anchor anchor, PropertyTable properties)
	{
		FormattedCell shape;
		switch (shapeType)
		{
			case SHAPE_PICTURE:
			{
				PictureObject picture = new PictureObject(layer, anchor);
				picture.mergeFrom(properties);
				// the picture goes into this workbook's store, which gives its blip property anew
				int blip = properties.getRaw(PICTURE_BLIP);
				if (blip > 0 && blip <= blips.size() && blips.get(blip - 1) != null)
					picture.loadBytes(blips.get(blip - 1));
				return picture;
			}

			case SHAPE_TEXT_BOX:
				shape = new TextShape(layer, anchor, (short) 3);
				break;

			case SHAPE_RECTANGLE:
				shape = new TextShape(layer, anchor, (short) 0);
				break;

			case SHAPE_ELLIPSE:
				shape = new TextShape(layer, anchor, (short) 1);
				break;

			case SHAPE_LINE:
				shape = new TextShape(layer, anchor, (short) 2);
				break;

			default:
				return new ShapeKinds.GenericShape(layer, anchor, properties, handler);
		}
		shape.mergeFrom(properties);
		return shape;
	}
}
