package com.mirafen.grid;

/**
 * A kind of data on the clipboard: plain text, an image, or a kind of the program's own, named by
 * its MIME type.
 */
public class DataKind
{
	public static final DataKind TEXT = new DataKind("text/plain; class=java.lang.String", null);

	public static final DataKind IMAGE = new DataKind("image/x-java-image; class=java.awt.Image", null);

	private final String mimeType;

	private final String presentableName;

	public DataKind(String mimeType, String presentableName)
	{
		this.mimeType = mimeType;
		this.presentableName = presentableName;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	/** the name shown for the kind, null for none */
	public String getPresentableName()
	{
		return presentableName;
	}
}
