package com.mirafen.drawing;

import com.mirafen.codec.ImageConverter;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationEntry;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.Uid;
import com.mirafen.image.ImageFormat;
import com.mirafen.image.ImageHolder;
import com.mirafen.image.ImageInfo;
import com.mirafen.util.BufferWriter;
import com.mirafen.util.Buffers;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/**
 * An image entry of the drawing layer: its data, format, ids and use count.
 */
public class RecordSlot extends CollationEntry
   implements RecordTypes,
      ImageHolder {
   /**
    * Image formats whose size can be read from the data.
    */
   public static final ImageFormat
      PRIMARY_IMAGE_FORMAT = EMF_FORMAT;

   public static final ImageFormat
      SECONDARY_IMAGE_FORMAT = WMF_FORMAT;

   public static final ImageFormat
      TERTIARY_IMAGE_FORMAT = PICT_FORMAT;

   /**
    * Format of an empty entry.
    */
   public static final ImageFormat
      DEFAULT_FORMAT = new ImageFormat();
   /**
    * Used when the format of the data could not be determined.
    */
   public static final ImageFormat
      UNKNOWN_FORMAT = new ImageFormat()
      ;

   // The format of the data.
   ImageFormat format;

   short flags;

   /**
    * How many objects reference this object.
    */
   int useCount;

   /**
    * Whether the primary id is written as well.
    */
   boolean flagged;

   /**
    * The width read from the image data.
    */
   public int rawWidth;
   /**
    * The height read from the image data.
    */
   public int rawHeight;
   /**
    * The width of the image in pixels.
    */
   int widthPixels;
   /**
    * The height of the image in pixels.
    */
   int heightPixels;

   /**
    * Index of the entry; written after the ids for non-image formats.
    */
   int level;

   /**
    * Optional name of the entry.
    */
   private String label;

   /**
    * Primary id, written only when flagged.
    */
   private Uid primaryProps
      = new Uid();
   /**
    * Secondary id, always written.
   */
   private Uid secondaryProps
      = new Uid();
   /**
    * This checksum is used for equivalence tests.
    */
   private long checksum;
   /**
    * The image data.
    */
   private ByteBuffer data;
   /** 
    * Parsed form of the data, created on first use.
    */
   private RecordPayload payload;
   /**
    * Shared entry that, when set, supplies the data and ids.
    */
   private BinaryResource rawRecord;

   /**
    * Creates size information read from the image data.
    *
    * @see ImageFormat
    */
   public static class ImageSizeFactory extends ImageFormat.Metafile {
      /**
       * Each of the three image-format constants is an instance of this class, and isImageFormat
       * tests for exactly that.
       */
      @Override
      public ImageInfo
         createInfo(ByteBuffer buf)
      {
         // The size is read on creation, so data shorter than 28 bytes from its position makes
         // this throw.
         return new ImageSize(buf, this);
      }
   }

	/**
    * see ImageSizeFactory
	*/
   static public class ImageSize implements ImageInfo {
      ByteBuffer buffer;
      ImageFormat format;
      int rawWidth;
      int rawHeight;

      public int getHeightPixels() {
         // Converts at 96 pixels per 914400 raw units, rounded to nearest; e.g. 1828800 gives
         // 192.
         int pixels = (int) (rawHeight * 96L / 914400.0 + 0.5);

         return pixels;
      }

      public int getWidthPixels() {
         int pixels = (int) (rawWidth * 96L / 914400.0 + 0.5);

         return pixels;
      }
      public int getRawHeight() {
         return rawHeight;
      }
      public int getRawWidth() {
         return rawWidth;
      }
      ImageSize(ByteBuffer buf, ImageFormat format) {
         // A duplicate leaves the caller's position unchanged, but its byte order starts
         // big-endian, so it is set here.
         buffer = buf.duplicate();
         buffer.order(ByteOrder.LITTLE_ENDIAN);
         buffer.mark();
         this.format = format;
         // Width and height are little-endian ints at offsets 20 and 24 from the current position.
         Buffers.skip(buffer, 20);
         rawWidth = buffer.getInt();
         rawHeight = buffer.getInt();
      }

   }

   /**
    * Null gives an empty entry. Raw data is always converted, bitmap data only when product is
    * set; a failed conversion keeps the original bytes under UNKNOWN_FORMAT. Bitmap data of 14
    * bytes or fewer, or not starting with B M, is kept whole. Each entry gets two new ids and
    * level 255.
    */
   RecordSlot(byte b[], boolean product) {
      if (b == null) {
         clear();
      } else {
         ByteBuffer buf;
         ImageFormat f = null;

         buf = Buffers.wrap(b);
         f = ImageFormat.detect(buf);

         if (f == RAW_FORMAT) {
            ImageConverter
               jp = new ImageConverter();
            byte[]
               b2 = jp.convert(b, 0, (short) - 1);
            if (b2 == null) {
               f = null;
            } else {
               f = CONVERTED_FORMAT;
               buf = Buffers.wrap(b2);
            }
         } else if (f == BITMAP_FORMAT) {
            if (product) {
               ImageConverter
                  jp = new ImageConverter();
               byte[]
                  b2 = jp.convert(b, 0, (short) 7);

               if (b2 == null) {
                  f = null;
               } else {
                  f = CONVERTED_FORMAT;
                  buf = Buffers.wrap(b2);
               }
            } else {
               //
               // Strip the 14-byte bitmap file header.
               //
               if (
                  (b.length > 14)
                     && (b[0] == 66) // asc B
                     && (b[1] == 77) // asc M
                  )
               {
                  byte[] b2 = new byte[b.length - 14];
                  System.arraycopy(b, 14, b2, 0, b2.length);
                  buf = Buffers.wrap(b2);
               }
            }
         }
         if (f == null) {
            f = RecordSlot.UNKNOWN_FORMAT;
         }

         init(buf,
            f,
            null, // label
            (short) 0, // flags
            0, // use count
            Uid.create(), // primaryProps
            Uid.create(), // secondaryProps
            false, // flagged
            255 // level
            );
      }
   }

   /**
    * Looks for a shared entry by level first, then by primary id when that slot is empty or holds
    * another id. When one is found, the given label, flags and ids are not kept. With null data no
    * lookup is made.
    */
   RecordSlot(byte b[], ImageFormat f, String label,
      short flags,
      int useCount,
      Uid pP, Uid sP, boolean flagged,
      CollationSource cs,
      int level)
   {
      RecordRegistry itemNums = null;
      if (b != null) {
         itemNums = RecordRegistry.forSource(cs);
         BinaryResource rawRecord
            = itemNums.getByIndex(level);
         if ((rawRecord == null)
            || !rawRecord.getToken().matches(pP))
         {
            rawRecord = itemNums.findByUid(pP);
         }

         if (rawRecord != null) {
            attach(rawRecord, f, useCount);
         }
      }
      // Only reached without a shared entry; a null array leaves data null.
      if (!hasRawRecord()) {
         init(b != null ? Buffers.wrap(b) : null,
            f,
            label,
            flags,
            useCount,
            pP,
            sP,
            flagged,
            level);
      }
   }

   /**
    * A null resource leaves every field at its default, including a null format.
    */
   public RecordSlot(BinaryResource rec) {
      attach(rec, BITMAP_FORMAT, 1);
   }

   /**
    * Only for newInstance; copy fills it in.
    */
   private RecordSlot() { }

   public int incrementUseCount() {
      return ++useCount;
   }

   /**
    * One object less uses this entry.
    */
   public int releaseUse() {
      return useCount > 0 ? --useCount : 0;
   }

   /**
    * Set to empty state: default format, no data, zero size and use count.
    */
	public void clear() {
		format = DEFAULT_FORMAT;
		flags = 0;
		useCount = 0;
		primaryProps.clear();
		secondaryProps.clear();
		label = null;
		data = null;
		flagged = false;
		rawHeight = rawWidth = 0;
		checksum = 0;

		// The link to the shared entry is kept and that entry is cleared too. Level, pixel size
		// and payload keep their values.
		if (hasRawRecord()) {
			rawRecord.clear();
		}
	}

   public CellArray newInstance(CopyInfo cs) {
      return new RecordSlot();
   }

   /**
    * Returns 0 when equal and 1 otherwise, never a sign for ordering. The shared id decides only
    * when both entries have a shared entry; otherwise format identity, flags and content decide.
    */
   public int compare(CopyableValue s, CopyInfo cs) {
      RecordSlot rr = (RecordSlot) s;

      if (hasRawRecord()
         && rr.hasRawRecord())
      {
         return rawRecord.token.matches(rr.rawRecord.token)
            ? 0 : 1;
      } else {
         return format != rr.format ? 1
            : flags != rr.flags ? 1
               : !sameContent(rr) ? 1
                  : 0;
      }
   }

   /**
    * Ids are copied into this entry's own Uid objects, and data becomes a duplicate over the same
    * bytes. The shared entry is shared by reference. Level and payload are not copied.
    */
   public void copy(CopyableValue s, CopyInfo cs) {
      RecordSlot v = (RecordSlot) s;
      format = v.format;
      flags = v.flags;
      useCount = v.useCount;
      primaryProps.copyFrom(v.primaryProps);
      secondaryProps.copyFrom(v.secondaryProps);
      flagged = v.flagged;
      label = v.label;

      rawWidth = v.rawWidth;
      rawHeight = v.rawHeight;
      widthPixels = v.widthPixels;
      heightPixels = v.heightPixels;
      checksum = v.checksum;
      setData(v.data);

      rawRecord = v.rawRecord;
   }

   public int hashCode() {
      if (hasRawRecord()) {
         return rawRecord.hashCode();
      } else {
         // A CRC32 value fits in 32 bits, so the cast loses nothing.
         return (int) checksum;
      }
   }

   public RecordPayload getPayload(ShapeFactory scf) {
      // Parsed only once; later copy, clear or init calls do not reset it.
      if (payload == null) {
         payload = scf.parse(data, format);
      }

      return payload;
   }

   public ImageFormat getFormat() {
      return format;
   }

   /**
    * The caller must not modify the returned array.
    *
    * May be null.
    */
   public byte[] getBytes() {
      byte[] result;

      // The shared entry's bytes win over data; data gives its whole backing array.
      if (hasRawRecord()) {
         result = rawRecord.data;
      } else {
         result = data != null ? data.array() : null;
      }

      return result;
   }

   public ByteBuffer getData() {
      return data;
   }

   public Uid getPrimaryProps() {
      // With a shared entry, both ids return the same token.
      if (hasRawRecord()) {
         return rawRecord.token;
      } else {
         return primaryProps;
      }
   }

   public Uid getSecondaryProps() {
      if (hasRawRecord()) {
         return rawRecord.token;
      } else {
         return secondaryProps;
      }
   }

   /**
    * @return true if the entry has the default (empty) format.
    */
   public boolean isDefaultFormat() {
      return this.format == RecordSlot.DEFAULT_FORMAT;
   }

   public boolean hasImageFormat() {
      return isImageFormat(format);
   }

   public static boolean isImageFormat(ImageFormat f) {
      return f instanceof ImageFormat.Metafile;
   }

   /**
    * @return true if something still uses this entry.
    */
   public boolean isInUse() {
      return (this.useCount > 0);
   }

   public void resetUseCount() {
      this.useCount = 0;
   }

   public String toString() {
      return super.toString();
   }

   String getLabel() {
      return hasRawRecord() ? null : label;
   }

   BinaryResource getRawRecord() {
      return hasRawRecord() ? rawRecord : null;
   }

   void attach(BinaryResource rec,
      ImageFormat f, int i2
      )
   {
      // A null resource changes nothing. The level comes from the resource, and the checksum is
      // taken over its bytes.
      if (rec != null) {
         rawRecord = rec;
         format = f;
         useCount = i2;
         level = rec.index;
         updateChecksum();
      }
   }

   void setRawRecord(BinaryResource rec) {
      // Unlike attach, this leaves format, level and checksum unchanged.
      rawRecord = rec;
   }

   /**
    * Checksum, then byte content.
    * @param xf the other entry
    * @return true if equivalent checksums and data
    */	
   private boolean sameContent(RecordSlot xf) {
      boolean result
         = this.checksum == xf.checksum;
      // Equal checksums are confirmed against the bytes, and ByteBuffer.equals compares the
      // remaining bytes. Two null buffers are equal; one null is not.
      if (result) {
         result = (
            (this.data != null)
            && (xf.data != null)
            )
            ? this.data.equals(xf.data)
            : this.data == xf.data;
      }
      return result;
   }

   private void setData(ByteBuffer buf) {
      if (buf == null) {

         data = null;
      } else {
         // The duplicate shares the bytes but has its own position and limit.
         data = buf.duplicate();
      }
   }

   private void updateChecksum() {
      if (hasRawRecord()) {
         CRC32 crc32 = new CRC32();
         crc32.update(rawRecord.data, 0, rawRecord.data.length);
         checksum = crc32.getValue();
      } else {
         if (data != null) {
            CRC32 crc32 = new CRC32();
            // Covers the bytes from the start of the buffer up to its limit, whatever the
            // position.
            crc32.update(data.array(), data.arrayOffset(), data.limit());
            checksum = crc32.getValue();
         } else {
            // This is the same value clear() sets, so all entries without data share a checksum.
            checksum = 0l;
         }
      }
   }

   public boolean hasRawRecord() {
      return rawRecord != null;
   }

   /**
    * Sets all state from the given values; the size is read
    * from the data when its format allows it.
    */	
   private void init(
      ByteBuffer buf,
      ImageFormat f,
      String label,
      short flags,
      int useCount,
      Uid primaryProps,
      Uid secondaryProps,
      boolean flagged,
      int level
      )
   {
      data = buf;
      // data must be set first because the checksum is computed from it.
      updateChecksum();
      format = f;
      // Any exception, such as from null or too-short data, leaves the raw size 0 and the pixel
      // size as it was.
      try {
         ImageInfo sf = f.createInfo(buf);
         rawWidth = sf.getRawWidth();
         rawHeight = sf.getRawHeight();
         widthPixels = sf.getWidthPixels();
         heightPixels = sf.getHeightPixels();
      } catch (Exception ex) {
         rawHeight = rawWidth = 0;
      }
      this.label = label;
      this.flags = flags;
      this.useCount = useCount;
      // The given Uid objects are kept, not copied, so clear() also empties the caller's objects.
      this.primaryProps = primaryProps;
      this.secondaryProps = secondaryProps;
      this.flagged = flagged;
      this.level = level;
	}

   /**
    * @return index of the format in FORMATS, searched from the end,
    *  or 1 if it is not there.
    */
   public int indexOfFormat() {
      int i
         = FORMATS.length;
      // Compares by identity; if FORMATS holds a format twice, the later index wins.
      while (i --> 0) {
         if (FORMATS[i] == this.format) {
            return i;
         }
      }

      return 1; // default
   }

   public short getCode(int j) {
      // Types 1 to 7 give 0xF018 plus the type, e.g. 3 gives 0xF01B; any other value gives 0xF018.
      switch (j) {
         case 1:
            return (short) 0xF019;
         case 2:
            return (short) 0xF01A;
         case 3:
            return (short) 0xF01B;
         case 4:
            return (short) 0xF01C;
         case 5:
            return (short) 0xF01D;
         case 6:
            return (short) 0xF01E;
         case 7:
            return (short) 0xF01F;
         default:
            return (short) 0xF018;
      }
   }

   public short getFlagsFor(int j) {
      short flags;
      // Types 0, 1 and unlisted values get 0. After the shift by 4 in write, the largest value,
      // 1961, gives 31376 and still fits a short.
      switch (j) {
         case 2:
            flags = 980;
            break;
         case 3:
            flags = 534;
            break;
         case 4:
            flags = 1346;
            break;
         case 5:
            flags = 1130;
            break;
         case 6:
            flags = 1760;
            break;
         case 7:
            flags = 1960;
            break;
         default:
            flags = 0;
            break;
      }
      // bit 0 marks that the primary id follows
      if (flagged) {
         flags |= 0x0001;
      }
      return flags;
   }

   /**
    * Writes the ids, the level byte for non-image formats, then the data.
    */
   public void writeData(int format, ByteBuffer buf) {
      // Types other than 2 to 7 write only the bytes, with no ids and no level byte.
      switch (format) {
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         {
            buf.put(getSecondaryProps().bytes);
            if (flagged) {
               buf.put(getPrimaryProps().bytes);
            }
            //
            // Only non-image formats carry the level byte.
            //
            if (!hasImageFormat()) {
               // Only the low 8 bits of level are written; 255 fits.
               buf.put((byte) level);
            }
            break;
         }
      }
      // getBytes() must not be null here.
      buf.put(getBytes());
   }

   public void writeRecord(int format, BufferWriter b) {
      // The 33 extra bytes must hold the ids and level byte written before the data.
      b.ensureCapacity(33 + getBytes().length);
      writeData(format, b.getBuffer());
   }

   public boolean isFlagged() {
      return flagged;
   }

   public void write(PropertyTable pt) {
      int type = indexOfFormat();
      short id = getCode(type);
      short flags = getFlagsFor(type);
      ByteBuffer buf;

      // The 8 header bytes are the flags, the code and the 4-byte length. The id lengths counted
      // here must match the bytes writeData puts.
      int size = 8
         + getSecondaryProps().toBytes().length
         + (isFlagged() ? getPrimaryProps().toBytes().length : 0)
         + (hasImageFormat() ? 0 : 1)
         + getBytes().length
         ;

      buf = pt.allocBuffer((short) 390,
         size
         );

      // Flags take the upper 12 bits; e.g. 980 becomes 15680.
      buf.putShort((short) (flags << 4));
      buf.putShort(id);
      int shapeSize
         = buf.position();

      // room for the size, filled in below
      Buffers.skip(buf,
         4
         );

      int pos
         = buf.position();

      writeData(type, buf);

      //
      // Set the size to the bytes written after it.
      //
      buf.putInt(shapeSize, buf.position() - pos);

      pt.setBuffer((short) 390, buf);
   }
}
