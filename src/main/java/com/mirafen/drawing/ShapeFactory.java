package com.mirafen.drawing;

import com.mirafen.image.ImageFormat;

import java.nio.ByteBuffer;

/**
 * Makes the parsed form of the data of a picture entry (a decoded image the view paints); the
 * component of a sheet is one (cursors.SheetComponent).
 */
public interface ShapeFactory
{
	public RecordPayload parse(ByteBuffer data, ImageFormat format);
}
