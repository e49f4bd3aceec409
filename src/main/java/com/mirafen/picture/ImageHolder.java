package com.mirafen.picture;

import com.mirafen.image.ImageFormat;

import java.awt.Image;

/**
 * A loaded picture. Pictures in CODEC_FORMAT (device independent bitmaps) are decoded by the
 * program's codec (codec.ImageCodec), all others by the AWT toolkit.
 */
public interface ImageHolder
{
	ImageFormat CODEC_FORMAT = ImageFormat.BITMAP;

	/** the image, null when the picture could not be read */
	Image getImage();
}
