package com.mirafen.collation;

import com.mirafen.image.ImageFormat;

/**
 * Base of the picture entries of a drawing layer: the formats an entry can hold, in the order of
 * the picture types of the drawing records (FORMATS: error, unknown, EMF, WMF, PICT, JPEG, PNG,
 * DIB), and where the data of an entry lies in the stream it was read from (offset, length) with
 * the resource that holds it once it is loaded.
 */
public class CollationEntry extends AbstractArray {
	/** a picture the platform reads but the file can not hold; stored converted */
	public static final ImageFormat RAW_FORMAT = ImageFormat.RAW;
	/** a device independent bitmap */
	public static final ImageFormat BITMAP_FORMAT = ImageFormat.BITMAP;
	/** the format converted pictures are stored in */
	public static final ImageFormat CONVERTED_FORMAT = ImageFormat.PNG;
	public static final ImageFormat JPEG_FORMAT = ImageFormat.JPEG;
	public static final ImageFormat PNG_FORMAT = ImageFormat.PNG;
	public static final ImageFormat EMF_FORMAT = ImageFormat.EMF;
	public static final ImageFormat WMF_FORMAT = ImageFormat.WMF;
	public static final ImageFormat PICT_FORMAT = ImageFormat.PICT;
	public static final ImageFormat ERROR_FORMAT = new ImageFormat();
	public static final ImageFormat UNKNOWN_TYPE = new ImageFormat();

	/** the formats by picture type */
	public static final ImageFormat[] FORMATS = { ERROR_FORMAT, UNKNOWN_TYPE, EMF_FORMAT, WMF_FORMAT, PICT_FORMAT,
			JPEG_FORMAT, PNG_FORMAT, BITMAP_FORMAT };

	private int offset;
	private int length;
	private Object resource;

	public CollationEntry() {
	}

	/** where the data of the entry starts in the stream it was read from */
	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public boolean hasResource() {
		return resource != null;
	}

	/** the object that holds the data of the entry once it is loaded */
	public void setResource(Object resource) {
		this.resource = resource;
	}
}
