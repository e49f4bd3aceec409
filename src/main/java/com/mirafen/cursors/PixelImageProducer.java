/*
 * Feeds a DecodedImage to AWT image consumers in one pass. The constructor picks a color model and
 * pixel array from the image type, and addConsumer then sends the dimensions, all pixels and
 * completion at once. Only the most recent consumer is remembered.
 */
package com.mirafen.cursors;

import com.mirafen.codec.DecodedImage;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

public class PixelImageProducer implements ImageProducer {
  
  public PixelImageProducer(DecodedImage di) {
    this.width = di.width;
    this.height = di.height;
    DecodedImage decoded = di;
    // Only type 2 images with alpha are normalized first; width and height still come from the
    // image before normalizing.
    if (di.type == 2 && di.hasAlpha) {
      decoded = di.normalize();
    }
    switch (decoded.type) {
      case 0:
        // Type 0 uses packed int pixels with masks 0xFF0000, 0x00FF00 and 0x0000FF, plus
        // 0xFF000000 for alpha when present.
        colorModel = decoded.hasAlpha ? new DirectColorModel(32, 16711680, 65280, 255, 0xff000000) : new DirectColorModel(24, 16711680, 65280, 255);
        intPixels = decoded.rgbPixels;
        bytePixels = null;
        break;
      case 1:
      case 2:
        // Types 1 and 2 use a palette of reds.length entries, with alphas only when hasAlpha is
        // set. Any other type leaves colorModel null.
        colorModel = decoded.hasAlpha ? new IndexColorModel(decoded.bitsPerPixel, decoded.reds.length, decoded.reds, decoded.greens, decoded.blues, decoded.alphas) : new IndexColorModel(decoded.bitsPerPixel, decoded.reds.length, decoded.reds, decoded.greens, decoded.blues);
        bytePixels = decoded.indexPixels;
        intPixels = null;
        break;
    }
  }

  @Override
  public synchronized void addConsumer(ImageConsumer ic) {
    consumer = ic;
    if (consumer != null) {
      if (colorModel != null) {
        consumer.setDimensions(width, height);
        consumer.setProperties(new Hashtable());
        if (intPixels == null) {
          consumer.setPixels(0, 0, width, height, colorModel, bytePixels, 0, width);
        }
        else {
          consumer.setPixels(0, 0, width, height, colorModel, intPixels, 0, width);
        }
      }
      consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
    }
  }

  @Override
  public synchronized boolean isConsumer(ImageConsumer ic) {
    return ic == consumer;
  }

  @Override
  public synchronized void removeConsumer(ImageConsumer ic) {
    if (consumer == ic) consumer = null;
  }

  @Override
  public void startProduction(ImageConsumer ic) {
    addConsumer(ic);
  }

  @Override
  public void requestTopDownLeftRightResend(ImageConsumer ic) {
  }
  
  private int width;
  private int height;
  private ColorModel colorModel;
  private byte[] bytePixels;
  private int[] intPixels;
  private ImageConsumer consumer;

}
