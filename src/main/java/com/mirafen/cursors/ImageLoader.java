/*
 * Turns a byte buffer into an AWT Image at construction. Bytes in CODEC_FORMAT go through a codec
 * and PixelImageProducer, other bytes go through the Toolkit decoder, and the result is then
 * passed through ImageFilter.
 */
package com.mirafen.cursors;

import com.mirafen.drawing.RecordPayload;
import com.mirafen.codec.DecodedImage;
import com.mirafen.codec.ImageCodec;
import com.mirafen.image.ImageFormat;
import com.mirafen.picture.ImageHolder;

import java.awt.Image;
import java.awt.Toolkit;
import java.nio.ByteBuffer;

public class ImageLoader implements RecordPayload, ImageHolder {

  public ImageLoader(ByteBuffer bytes, ImageFormat format) {
    loadImage(bytes, format);
  }

  public Image getImage() {
    return image;
  }

  boolean hasImage() {
    return image != null;
  }

  /**
   * Null when no codec exists for the type or when decoding returns null.
   */
  private Image decodeImage(short format, byte[] bytes) {
    ImageCodec codec = ImageCodec.forType(format);
    if (codec == null) return null;
    DecodedImage decoded = codec.decode(bytes, 0);
    return decoded != null ? Toolkit.getDefaultToolkit().createImage(new PixelImageProducer(decoded)) : null;
  }

  private void loadImage(ByteBuffer bytes, ImageFormat format) {
    image = null;
    // Any Throwable here, including one from array() on a buffer without a backing array, leaves
    // image null. A null buffer also yields null.
    try {
      if (bytes != null) {
        if (format == CODEC_FORMAT) {
          image = decodeImage((short) 7, bytes.array());
        }
        else {
          // Reads limit() bytes of the backing array, starting at arrayOffset().
          image = Toolkit.getDefaultToolkit().createImage(bytes.array(), bytes.arrayOffset(), bytes.limit());
        }
      }
    }
    catch (Throwable e) {
      image = null;
    }
    // Runs even when image is null, so ImageFilter receives that case too.
    image = new ImageFilter().filter(image);
  }

  private Image image;
}
