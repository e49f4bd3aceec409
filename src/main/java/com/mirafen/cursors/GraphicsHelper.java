/*
 * Gathers image, rendering, focus and event helpers behind one lazily created shared instance.
 * Images are converted between 8-bit indexed and 24-bit RGB BufferedImage forms, and their
 * palettes and pixel arrays are read out, often as the live backing arrays rather than copies.
 * Render contexts come from a free list kept in renderer and chained through each SizeProvider's
 * next field: acquireRenderer pops one or creates one and prepares it, recycleRenderer resets it
 * and pushes it back, and releaseRenderer drops the list. All three synchronize on this instance.
 */
package com.mirafen.cursors;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.color.IndexedPalette;
import com.mirafen.grid.PrintOptions;
import com.mirafen.grid.PrintSource;
import com.mirafen.textlayout.SizeProvider;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.print.PrinterJob;
import java.lang.reflect.Method;

public class GraphicsHelper {

   private static GraphicsHelper instance;

   /**
    * Creates the instance on the first call and returns that same object on every later call.
    */
   public final static GraphicsHelper getInstance()
   {
      if (instance == null)
         instance = new GraphicsHelper();
      return instance;
   }

   /**
    * Head of the free list of recycled render contexts; null when the list is empty.
    */
   private SizeProvider renderer;

   /**
    * Builds an 8-bit indexed image when a palette of at most 256 ARGB entries is given, using
    * transparent as the transparent index. For a null or larger palette it returns an opaque RGB
    * image and ignores transparent.
    */
   public Image createIndexedImage(int transparent, int[] palette, int width, int height) {
      if (palette != null && palette.length <= 256) {
         byte[] red = new byte[palette.length];
         byte[] green = new byte[palette.length];
         byte[] blue = new byte[palette.length];
         // Alpha is dropped from each entry; 0xFF336699 splits into red 0x33, green 0x66 and blue
         // 0x99.
         for (int i = 0; i < palette.length; i++) {
            int argb = palette[i];
            red[i] = (byte)red(argb);
            green[i] = (byte)green(argb);
            blue[i] = (byte)blue(argb);
         }
         return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, red.length, red, green, blue, transparent));
      }
      else {
         return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      }
   }

   private static final int blue(int argb) {
      return argb & 255;
   }

   private static final int green(int argb) {
      return (argb >> 8) & 255;
   }

   private static final int red(int argb) {
      return (argb >> 16) & 255;
   }

   /**
    * Returns the argument itself when it is already a single-bank 8-bit indexed image, or a
    * single-bank packed RGB image with masks 0xFF0000, 0x00FF00, 0x0000FF and no alpha. Every
    * other image is drawn into a fresh RGB image, which loses any alpha.
    */
   public Image toBufferedImage(Image image) {

      int xloc = -1;
      int yloc = -1;
      int width;
      int height;

      if (image instanceof BufferedImage) {
         // Single-bank 8-bit indexed and 24-bit RGB images are returned unchanged
         BufferedImage buffered = (BufferedImage)image;
         DataBuffer data = buffered.getRaster().getDataBuffer();
         if (data.getNumBanks() == 1) {
            ColorModel model = buffered.getColorModel();
            if (buffered.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
               if (model instanceof IndexColorModel && data instanceof DataBufferByte) {
                  if (((IndexColorModel)model).getPixelSize() == 8) {
                     return image;
                  }
               }
            }
            else if (buffered.getType() == BufferedImage.TYPE_INT_RGB) {
               if (model instanceof DirectColorModel && data instanceof DataBufferInt) {
                  DirectColorModel dc = (DirectColorModel)model;
                  if (dc.getPixelSize() == 24 && dc.getRedMask() == 0xFF0000 && dc.getGreenMask() == 0x00FF00 && dc.getBlueMask() == 0x0000FF && dc.getAlphaMask() == 0x000000) {
                     return image;
                  }
               }
            }
         }
         width = buffered.getWidth();
         height = buffered.getHeight();
      }
      else {
         // For a non-buffered image, getWidth(null) and getHeight(null) return -1 while the size
         // is still unknown, and BufferedImage then rejects that size, so such an image must
         // already be loaded.
         width = image.getWidth(null);
         height = image.getHeight(null);
      }

      // Otherwise draw the image into a new 24-bit RGB image
      BufferedImage im2 = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      im2.getGraphics().drawImage(image, 0, 0, null);
      return im2;
   }

   /**
    * Returns the shared array computed at class load, not a copy, so a change made by one caller
    * is seen by all.
    */
   public static String[] getFontFamilies() {
      return fontFamilies;
   }

   /**
    * True only for a BufferedImage of type TYPE_BYTE_INDEXED; any other Image yields false.
    */
   public boolean isIndexed(Image image) {
      boolean result = (image instanceof BufferedImage);
      if (result == true) {
         result = ((BufferedImage)image).getType() == BufferedImage.TYPE_BYTE_INDEXED;
      }
      return result;
   }

   public SheetPrintJob createPrintJob(PrintOptions options, Object target, SheetComponent component, CollationSource w, PrinterJob printerJob) {

      if (printerJob != null && !(printerJob instanceof PrinterJob)) {
         return null;
      }
      SheetPrintJob result = new SheetPrintJob(options, target, component, w, printerJob);

      return result;
   }

   /**
    * Drops the whole free list at once, because its head is the only reference to it. Contexts
    * still held by callers are unaffected.
    */
   public synchronized void releaseRenderer() {
      renderer = null;
   }

   /**
    * A null graphics returns null and leaves the pool untouched. Otherwise a pooled context is
    * reused before a new RenderContext is made, and either one is prepared with the given
    * arguments before it is returned.
    */
   public synchronized SizeProvider acquireRenderer(Component component, Graphics graphics, PrintSource pageSetup, boolean rtl, CollationSource context) {
      SizeProvider result;
      if (graphics != null) {
         if (renderer != null) {
            result = renderer;
            // The popped context is unlinked so the rest of the pool is not reachable through an
            // object now in use.
            renderer = renderer.next;
            result.next = null;
         } else {
            result = new RenderContext();
         }
         result.prepare(component, graphics, pageSetup, rtl, context);
      } else {
         result = null;
      }
      return result;
   }

   /**
    * The image must be a BufferedImage or the cast throws. For a single-bank byte-indexed image
    * the raster's own array is returned, so writes change the image; any other layout yields null.
    */
   public byte[] indexedPixels(Image im) {
      BufferedImage buffered = (BufferedImage)im;
      if (buffered.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
         DataBuffer data = buffered.getRaster().getDataBuffer();
         if (data.getNumBanks() == 1) {
            if (data instanceof DataBufferByte) {
               return ((DataBufferByte)data).getData();
            }
         }
      }

      return null;
   }

   /**
    * Null unless the image is single-bank byte-indexed with an IndexColorModel. Each map entry
    * becomes an opaque ARGB int: red 0x12, green 0x34, blue 0x56 gives 0xFF123456. Source alpha is
    * not copied.
    */
   public IndexedPalette palette(Image im) {
      IndexedPalette result = null;
      BufferedImage buffered = (BufferedImage)im;
      if (buffered.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
         DataBuffer data = buffered.getRaster().getDataBuffer();
         if (data.getNumBanks() == 1) {
            if (data instanceof DataBufferByte) {
               ColorModel model = buffered.getColorModel();
               if (model instanceof IndexColorModel) {
                  IndexColorModel colorModel = (IndexColorModel)model;
                  result = new com.mirafen.collation.color.IndexedPalette();
                  for (int i = 0; i < colorModel.getMapSize(); i++) {
                     result.addColor(0xff000000 | (colorModel.getRed(i) << 16) | (colorModel.getGreen(i) << 8) | colorModel.getBlue(i));
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Returns the raster's backing array for a single-bank TYPE_INT_RGB image. Otherwise it falls
    * back to getRGB, which converts every pixel to default ARGB in a new array, one row of width
    * ints per scanline.
    */
   public int[] intPixels(Image im) {

      BufferedImage buffered = (BufferedImage)im;
      if (buffered.getType() == BufferedImage.TYPE_INT_RGB) {
         DataBuffer data = buffered.getRaster().getDataBuffer();
         if (data.getNumBanks() == 1) {
            if (data instanceof DataBufferInt) {
               int[] result = ((DataBufferInt)data).getData();
               // A backing array longer than width times height is cut to that length by copying.
               // For a 100 by 50 image only the first 5000 ints are returned, and in that case the
               // result is a copy, not the live array.
               if (result.length > (buffered.getWidth() * buffered.getHeight())) {
                  int[] temp = new int[buffered.getWidth() * buffered.getHeight()];
                  System.arraycopy(result, 0, temp, 0, temp.length);
                  result = temp;
               }
               return result;
            }
         }
      }

      return buffered.getRGB(0, 0, buffered.getWidth(), buffered.getHeight(), null, 0, buffered.getWidth());
   }

   public boolean isDispatchThread() {
      return EventQueue.isDispatchThread();
   }

   /**
    * rc must not be null. It is reset before it can be handed out again, then pushed onto the head
    * of the list.
    */
   public synchronized void recycleRenderer(SizeProvider rc) {
      rc.reset();
      rc.next = renderer;
      renderer = rc;
   }

   /**
    * Calls setFocusable by reflection on the component's class. A null component is skipped, and
    * any failure, including a missing method, is silently ignored.
    */
   public void setFocusable(Component component, boolean focusable) {
      try {
         if (component != null) {
            Method method = component.getClass().getMethod("setFocusable", new Class[] {Boolean.TYPE});
            method.invoke(component, new Boolean(focusable));
         }
      }
      catch (Throwable ignore) {}
   }

   /**
    * Returns null if the DataFlavor constructor throws, for example when the named class cannot be
    * loaded.
    */
   private static DataFlavor createFlavor(String className, String name) {
      DataFlavor result = null;
      try {
         result = new DataFlavor(className, name);
      }
      catch (Exception e) {}
      return result;
   }

   public DataFlavor getImageFlavor() {
      return DataFlavor.imageFlavor;
   }

   public boolean isCursorSet(Component component) {
      return component.isCursorSet();
   }

   public int getButton(MouseEvent e) {
      return e.getButton();
   }

   /**
    * Builds a new event with the given source, id and coordinates, keeping the original time,
    * extended modifiers, click count, popup flag and button.
    */
   public MouseEvent copyMouseEvent(Component component, int id, MouseEvent e, int x, int y) {
      return new MouseEvent(component, id, e.getWhen(), e.getModifiersEx(), x, y, e.getClickCount(), e.isPopupTrigger(), e.getButton());
   }

   /**
    * Queried once from the local graphics environment when the class initializes.
    */
   private static String[] fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

   private static final DataFlavor imageFlavor = createFlavor("image/x-java-image; class=java.awt.Image", "Image");

}
