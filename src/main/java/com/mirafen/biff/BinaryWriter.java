package com.mirafen.biff;

import com.mirafen.collation.NumberFormat;
import com.mirafen.collation.StringSink;
import com.mirafen.io.Output;
import com.mirafen.io.ole.OleFile;
import com.mirafen.storage.StorageNode;
import com.mirafen.storage.StorageStream;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.textlayout.RichString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Writes a workbook as a BIFF8 file: the workbook stream (the globals, then a substream for each
 * sheet) and the pivot cache streams, kept in an OLE compound file. The records are those
 * RecordReader reads, so a written workbook loads back: fonts, number formats and cell formats,
 * the sheets with their cells, formulas, merged areas, column and row sizes, window and print
 * settings, defined names, validations, charts and pivot caches. With an open password the
 * stream is encrypted (RC4); a write password is kept in the file sharing record.
 */
public class BinaryWriter extends BiffWriter implements com.mirafen.drawing.ObjectWriter
{
	/** a record of the workbook stream starts a substream */
	private static final int BOF = 2057;
	private static final int EOF = 10;

	/** the substream kinds of BOF */
	private static final int GLOBALS = 0x0005;
	private static final int WORKSHEET = 0x0010;

	/** the BIFF format: the RC4 encryption and the default cell format index */
	private static final int BIFF8 = 8;
	private static final int DEFAULT_XF = 15;

	/** Excel reads no workbook stream shorter than this */
	private static final int MIN_BOOK_STREAM = 4096;

	private final Workbook book;
	private final Output output;
	private final StorageNode root;
	private final StorageStream bookStream;
	private final WriteSettings settings;

	/** the fonts, number formats and cell formats written, by their index in the file */
	private final List<CellFormat> fonts = new ArrayList<CellFormat>();
	private final IdentityHashMap<CellFormat, Integer> fontIndex = new IdentityHashMap<CellFormat, Integer>();
	private final List<NumberFormat> formats = new ArrayList<NumberFormat>();
	private final IdentityHashMap<NumberFormat, Integer> formatIndex = new IdentityHashMap<NumberFormat, Integer>();
	private final List<CellStyle2> styles = new ArrayList<CellStyle2>();
	private final IdentityHashMap<CellStyle2, Integer> styleIndex = new IdentityHashMap<CellStyle2, Integer>();

	/** the shared strings: plain texts by their characters, rich texts by identity */
	private final List<StringSink> strings = new ArrayList<StringSink>();
	private final HashMap<String, Integer> plainStrings = new HashMap<String, Integer>();
	private final IdentityHashMap<StringSink, Integer> richStrings = new IdentityHashMap<StringSink, Integer>();
	private int stringUses;

	/** where the stream offset of each BOUNDSHEET record is, to be filled in */
	private int[] sheetOffsetAt;

	private BinaryWriter(Workbook book, StorageNode root, StorageStream bookStream, Output output,
			WriteSettings settings) throws Exception
	{
		super(book, bookStream, false, true, new SaveOptions(SaveFormat.NATIVE, settings));
		this.book = book;
		this.root = root;
		this.bookStream = bookStream;
		this.output = output;
		this.settings = settings;
	}

	/**
	 * A writer of the workbook to the output.
	 */
	static BinaryWriter create(Workbook book, Output output, WriteSettings settings) throws Exception
	{
		StorageNode root = new StorageNode("Root Entry");
		StorageStream stream = root.createStream("Workbook", StorageNode.CREATE);
		return new BinaryWriter(book, root, stream, output, settings != null ? settings : new WriteSettings());
	}

	/**
	 * Writes the workbook stream and the pivot cache streams. Returns true when something had to
	 * be cut to fit the format (a text, a formula, a row or column past the last of BIFF8).
	 */
	boolean write() throws Exception
	{
		collectFormats();
		collectStrings();
		collectDrawings();
		writeGlobals();
		int[] offsets = new int[book.getSheetCount()];
		for (int i = 0; i < offsets.length; i++)
		{
			offsets[i] = readPosition();
			writeSheet(book.getSheet(i), i);
		}
		finishRecord();
		patchSheetOffsets(offsets);
		writePivotCaches();
		return isOverflowed();
	}

	/**
	 * Ends the workbook stream and writes the compound file to the output.
	 */
	@Override
	public void close() throws Exception
	{
		finishRecord();
		super.close();
		int length = bookStream.size();
		if (length < MIN_BOOK_STREAM)
		{
			byte[] padding = new byte[MIN_BOOK_STREAM - length];
			bookStream.write(padding, 0, padding.length);
		}
		OleFile.write(root, output);
	}

	// ------------------------------------------------------------------------------------
	// Tables
	// ------------------------------------------------------------------------------------

	/**
	 * Takes the fonts, number formats and cell formats of the workbook at their indexes, then
	 * the ones cells, rows and columns use that the tables do not hold.
	 */
	private void collectFormats()
	{
		for (int i = 0; i < book.styles.size(); i++)
		{
			CellFormat font = book.getFormatAt(i);
			fonts.add(i == 4 ? null : font);
			if (font != null && i != 4 && !fontIndex.containsKey(font))
			{
				fontIndex.put(font, i);
				// rich text runs are written with the font's index
				font.setIndex(i);
			}
		}
		if (fonts.isEmpty())
			fonts.add(new CellFormat(book.getCollation()));
		for (int i = 0; i < book.numberFormats.size(); i++)
		{
			NumberFormat format = book.getStyleAt(i);
			formats.add(format);
			if (format != null && !formatIndex.containsKey(format))
				formatIndex.put(format, i);
		}
		for (int i = 0; i < book.formatTable.size(); i++)
			addStyle(book.getStatAt(i));
		// a file has at least the style formats and the default cell format
		while (styles.size() <= DEFAULT_XF)
			addStyle(styles.isEmpty() ? book.getDefaultStyle() : styles.get(0));
		for (int s = 0; s < book.getSheetCount(); s++)
		{
			Sheet2 sheet = book.getSheet(s);
			for (int r = 0; r <= sheet.getLastIndex(); r++)
			{
				CellRow row = sheet.getRowObject(r);
				if (row == null)
					continue;
				for (int c = 0; c < row.count(); c++)
				{
					Cell cell = row.cells[c];
					if (cell != null)
						styleIndexOf(cell.style);
				}
			}
			for (CellRun run = sheet.colModel.getHead(); run != null; run = run.next)
				styleIndexOf(run.style);
			for (CellRun run = sheet.rowDefaults.getHead(); run != null; run = run.next)
				styleIndexOf(run.style);
		}
	}

	private void addStyle(CellStyle2 style)
	{
		styles.add(style);
		if (style != null && !styleIndex.containsKey(style))
			styleIndex.put(style, styles.size() - 1);
	}

	/** the index of the cell format in the file; one not in the table is added */
	private int styleIndexOf(CellStyle2 style)
	{
		if (style == null)
			return DEFAULT_XF;
		Integer index = styleIndex.get(style);
		if (index == null)
		{
			addStyle(style);
			index = styles.size() - 1;
		}
		return index;
	}

	private int fontIndexOf(CellFormat font)
	{
		if (font == null)
			return 0;
		Integer index = fontIndex.get(font);
		if (index == null)
		{
			// index 4 is never used by a stored font
			if (fonts.size() == 4)
				fonts.add(null);
			fonts.add(font);
			index = fonts.size() - 1;
			fontIndex.put(font, index);
			font.setIndex(index);
		}
		return index;
	}

	private int formatIndexOf(NumberFormat format)
	{
		if (format == null)
			return 0;
		Integer index = formatIndex.get(format);
		if (index == null)
		{
			// formats of the workbook's own are numbered after the built-in ones
			index = Math.max(formats.size(), 164);
			while (formats.size() < index)
				formats.add(null);
			formats.add(format);
			formatIndex.put(format, index);
		}
		return index;
	}

	/**
	 * Takes the texts of the text cells into the shared string table.
	 */
	private void collectStrings()
	{
		for (int s = 0; s < book.getSheetCount(); s++)
		{
			Sheet2 sheet = book.getSheet(s);
			for (int r = 0; r <= sheet.getLastIndex(); r++)
			{
				CellRow row = sheet.getRowObject(r);
				if (row == null)
					continue;
				for (int c = 0; c < row.count(); c++)
				{
					Cell cell = row.cells[c];
					if (cell != null && cell.type == Cell.TEXT && cell.getFormula() == null && cell.text != null)
					{
						stringIndexOf(cell.text);
						stringUses++;
					}
				}
			}
		}
	}

	/** the index of the text in the shared string table; a new text is added */
	private int stringIndexOf(StringSink text)
	{
		Integer index;
		if (com.mirafen.textlayout.RichText.getRuns(text) != null)
		{
			index = richStrings.get(text);
			if (index == null)
			{
				strings.add(text);
				richStrings.put(text, index = strings.size() - 1);
			}
			return index;
		}
		String key = text.toString();
		index = plainStrings.get(key);
		if (index == null)
		{
			strings.add(text);
			plainStrings.put(key, index = strings.size() - 1);
		}
		return index;
	}

	// ------------------------------------------------------------------------------------
	// Globals
	// ------------------------------------------------------------------------------------

	private void writeBof(int kind) throws Exception
	{
		beginRecord(BOF);
		writeShort((short) 0x0600);
		writeShort((short) kind);
		writeShort((short) 0x0dbb);
		writeShort((short) 0x07cc);
		int history = 0;
		if (book.savedOnWindows)
			history |= 0x08;
		if (book.savedOnMac)
			history |= 0x10;
		if (book.savedByBeta)
			history |= 0x20;
		if (book.savedOnRisc)
			history |= 0x100;
		writeInt(history);
		writeInt(0x06);
		finishRecord();
	}

	private void writeGlobals() throws Exception
	{
		writeBof(GLOBALS);
		WriteSettings.Protection protection = settings.getProtection();
		String openPassword = protection.getOpenPassword();
		String writePassword = protection.getWritePassword();
		boolean hasWritePassword = writePassword != null && writePassword.length() > 0;
		if (openPassword != null && openPassword.length() > 0)
			startEncryption(openPassword);
		else if (hasWritePassword)
			// a file that is only write protected is encrypted with the default password
			startEncryption("VelvetSweatshop");
		if (hasWritePassword)
		{
			beginRecord(134);
			finishRecord();
			beginRecord(91);
			writeShort((short) 0);
			writeShort(passwordHash(writePassword));
			writeString(System.getProperty("user.name", ""), 255);
			finishRecord();
		}

		// code page: UTF-16
		beginRecord(66);
		writeShort((short) 1200);
		finishRecord();

		// protection of the workbook structure and windows
		boolean structure = book.protectedFlag && (book.protectionFlags & 0x80000000) != 0;
		boolean windows = book.protectedFlag && (book.protectionFlags & 0x40000000) != 0;
		beginRecord(25);
		writeShort((short) (windows ? 1 : 0));
		finishRecord();
		beginRecord(18);
		writeShort((short) (structure ? 1 : 0));
		finishRecord();
		beginRecord(19);
		writeShort(book.passwordHash);
		finishRecord();

		writeWindow();

		// the 1904 date system
		beginRecord(34);
		writeShort((short) (book.isJ2() ? 1 : 0));
		finishRecord();
		beginRecord(14);
		writeShort((short) (book.precisionAsDisplayed ? 0 : 1));
		finishRecord();

		writeFonts();
		writeNumberFormats();
		writeCellFormats();
		writeStyles();
		writePalette();

		sheetOffsetAt = new int[book.getSheetCount()];
		for (int i = 0; i < book.getSheetCount(); i++)
			writeBoundSheet(book.getSheet(i), i);

		Drawing codec = getCachedProcessor();
		codec.resolveAll();
		codec.writeFormulas(this);
		writeNames();
		writeCalculation();
		writePivotCacheIds();
		writeDrawingGroup();
		writeSharedStrings();
		writeOptionsName();

		beginRecord(EOF);
		finishRecord();
	}

	/**
	 * Starts encrypting with the password: the FILEPASS record (RC4 with the salt and the
	 * password verifier) is written plain, every record after it is encrypted.
	 */
	private void startEncryption(String password) throws Exception
	{
		finishRecord();
		int start = readPosition();
		EncryptionBase encryption = new EncryptionBase(book.getCollation(), BIFF8, (short) 0, start + 4, password);
		beginRecord(47);
		byte[] header = new byte[64];
		int length = encryption.copyHeader(header, 0);
		writeByteRange(header, 0, length);
		finishRecord();
		lookup = encryption;
		closed = true;
	}

	/**
	 * The verifier of a password as the file sharing and protection records keep it.
	 */
	private short passwordHash(String password)
	{
		com.mirafen.collation.CellStyle encoding = com.mirafen.collation.FormulaCodec.styleOfCell(book.getCollation());
		StringSink text = new StringSink(password);
		byte[] bytes = new byte[password.length() * 2];
		int length = encoding.encodeInto(bytes, text, 0, text.length);
		return EditorChecksum.computeChecksum(bytes, length, false);
	}

	private void writeWindow() throws Exception
	{
		SelectionModel selection = book.getSelection();
		int active = Math.max(0, Math.min(selection.getActiveIndex(), book.getSheetCount() - 1));
		int selected = 0;
		for (int i = 0; i < book.getSheetCount(); i++)
		{
			if (selection.isSelected(i) || i == active)
				selected++;
		}
		beginRecord(61);
		writeShort((short) 0);
		writeShort((short) 0);
		writeShort((short) 0x3a5c);
		writeShort((short) 0x2310);
		// tabs and both scroll bars shown
		writeShort((short) 0x38);
		writeShort((short) active);
		writeShort((short) 0);
		writeShort((short) Math.max(1, selected));
		writeShort((short) 600);
		finishRecord();
	}

	private void writeFonts() throws Exception
	{
		// the table must also hold the fonts of the formats not in the workbook's tables
		for (int i = 0; i < styles.size(); i++)
		{
			CellStyle2 style = styles.get(i);
			if (style != null)
			{
				fontIndexOf(style.format);
				formatIndexOf(style.numberFormat);
			}
		}
		for (int i = 0; i < fonts.size(); i++)
		{
			if (i == 4)
				continue;
			CellFormat font = fonts.get(i);
			if (font == null)
				font = fonts.get(0) != null ? fonts.get(0) : new CellFormat(book.getCollation());
			beginRecord(49);
			writeShort((short) font.fontSize);
			int options = (font.italic ? 2 : 0) | (font.strikeout ? 8 : 0) | (font.outline ? 0x10 : 0)
					| (font.shadow ? 0x20 : 0);
			writeShort((short) options);
			ColorIndex color = font.getColor();
			writeShort((short) (color != null && !color.isEmpty() ? color.getIndex() : 0x7fff));
			writeShort((short) (font.bold ? 700 : 400));
			writeShort((short) ((font.superscript ? 1 : 0) | (font.subscript ? 2 : 0)));
			writeByte((byte) (font.underline ? 1 : 0));
			writeByte((byte) font.family);
			writeByte((byte) font.charset);
			writeByte((byte) (book.preserveCharset ? 165 : 0));
			String name = font.getName() != null ? font.getName() : "Arial";
			writeByte((byte) prepareString(name, 255));
			writeValues();
			finishRecord();
		}
	}

	/**
	 * The formats of the workbook's own (those past the built-in ones) and any format the
	 * cell formats use that is not a built-in one.
	 */
	private void writeNumberFormats() throws Exception
	{
		int builtin = book.getCollation().getDefaults().formatCodes.length;
		for (int i = 0; i < formats.size(); i++)
		{
			NumberFormat format = formats.get(i);
			if (format == null || (i < builtin && book.getStyleAt(i) == format))
				continue;
			String code = format.getCode();
			if (code == null)
				continue;
			beginRecord(1054);
			writeShort((short) i);
			writeString(code, 255);
			finishRecord();
		}
	}

	private void writeCellFormats() throws Exception
	{
		for (int i = 0; i < styles.size(); i++)
		{
			CellStyle2 xf = styles.get(i);
			if (xf == null)
				xf = styles.get(0) != null ? styles.get(0) : book.getDefaultStyle();
			beginRecord(224);
			writeShort((short) fontIndexOf(xf.format));
			writeShort((short) formatIndexOf(xf.numberFormat));
			int protection = (xf.locked ? 1 : 0) | (xf.hidden ? 2 : 0) | (xf.applyAlignment ? 4 : 0)
					| (xf.quotePrefix ? 8 : 0) | (xf.parentIndex & 0xfff) << 4;
			writeShort((short) protection);
			int alignment = (xf.horizontalAlignment & 7) | (xf.wrapText ? 8 : 0) | (xf.verticalAlignment & 7) << 4
					| fromRotation(xf.rotation) << 8;
			writeShort((short) alignment);
			int indent = (xf.indent & 0xf) | (xf.shrinkToFit ? 0x10 : 0) | (xf.textDirection & 3) << 6
					| (xf.styleFlag ? 0x400 : 0) | (xf.applyFont ? 0x1000 : 0) | (xf.applyFormat ? 0x2000 : 0)
					| (xf.applyBorder ? 0x4000 : 0) | (xf.applyFill ? 0x8000 : 0);
			writeShort((short) indent);
			com.mirafen.textlayout.Borders b = xf.borders;
			writeShort((short) ((b.leftStyle & 0xf) | (b.rightStyle & 0xf) << 4 | (b.topStyle & 0xf) << 8
					| (b.bottomStyle & 0xf) << 12));
			writeShort((short) ((b.leftColor & 0x7f) | (b.rightColor & 0x7f) << 7 | (b.diagonalUp ? 0x4000 : 0)
					| (b.diagonalDown ? 0x8000 : 0)));
			int foreground = xf.patternForeground.getIndex();
			int background = xf.patternBackground.getIndex();
			int pattern = xf.pattern & 0x3f;
			if (com.mirafen.format.PatternTypes.swapsColors(pattern))
			{
				int swap = foreground;
				foreground = background;
				background = swap;
			}
			writeInt((b.topColor & 0x7f) | (b.bottomColor & 0x7f) << 7 | (b.diagonalColor & 0x7f) << 14
					| (b.diagonalStyle & 0xf) << 21 | pattern << 26);
			writeShort((short) ((foreground & 0x7f) | (background & 0x7f) << 7 | (xf.buttonLike ? 0x4000 : 0)));
			finishRecord();
		}
	}

	/**
	 * The text rotation of a format as BIFF keeps it: 0 to 90 up, 91 to 180 down, 255 stacked.
	 */
	static int fromRotation(int rotation)
	{
		if (rotation == -1 || rotation == 255)
			return 255;
		if (rotation < 0)
			return Math.min(180, 90 - rotation);
		return Math.min(rotation, 180);
	}

	/** the style record of the Normal style (the built-in style 0 on cell format 0) */
	private void writeStyles() throws Exception
	{
		beginRecord(659);
		writeShort((short) 0x8000);
		writeByte((byte) 0);
		writeByte((byte) 0xff);
		finishRecord();
	}

	private void writePalette() throws Exception
	{
		com.mirafen.textlayout.ColorPalette palette = book.getPalette();
		beginRecord(146);
		writeShort((short) 56);
		for (int i = 8; i < 64; i++)
		{
			int rgb = palette.getRgb(i);
			writeByte((byte) (rgb >> 16));
			writeByte((byte) (rgb >> 8));
			writeByte((byte) rgb);
			writeByte((byte) 0);
		}
		finishRecord();
	}

	private void writeBoundSheet(Sheet2 sheet, int index) throws Exception
	{
		beginRecord(133);
		sheetOffsetAt[index] = readPosition() + 4;
		writeInt(0);
		writeByte((byte) (sheet.getVisibility() & 3));
		writeByte((byte) (sheet.sheetType == 2 ? 1 : 0));
		String name = sheet.getSheetName() != null ? sheet.getSheetName() : "Sheet" + (index + 1);
		writeByte((byte) prepareString(name, 31));
		writeValues();
		finishRecord();
	}

	private void writeNames() throws Exception
	{
		for (int i = 0; i < book.getNameTableSize(); i++)
		{
			DefinedName name = book.getNameAt(i);
			if (name == null || name.getName() == null)
				continue;
			int options = (name.hidden ? 1 : 0) | (name.function ? 2 : 0) | (name.vbProcedure ? 4 : 0)
					| (name.macro ? 8 : 0) | (name.complex ? 0x10 : 0) | (name.builtin ? 0x20 : 0)
					| (name.functionGroup & 0x3f) << 6;
			int sheetNumber = name.sheet != null ? book.indexOf(name.sheet) + 1 : 0;
			Formula formula = name.getFormula();
			beginRecord(24);
			writeShort((short) options);
			writeByte((byte) 0);
			int chars = prepareString(name.getName(), 255);
			writeByte((byte) chars);
			int length = prepareFormula(formula, 0, 0, 0);
			writeShort((short) length);
			writeShort((short) 0);
			writeShort((short) sheetNumber);
			writeInt(0);
			writeValues();
			writeTemp();
			finishRecord();
		}
	}

	private void writeCalculation() throws Exception
	{
		beginRecord(12);
		writeShort((short) book.zoomPercent);
		finishRecord();
		beginRecord(13);
		writeShort((short) (book.autoRecalc ? 1 : 0));
		finishRecord();
		beginRecord(16);
		writeDouble(book.zoom);
		finishRecord();
		beginRecord(17);
		writeShort((short) (book.iterativeFlag ? 1 : 0));
		finishRecord();
		beginRecord(95);
		writeShort((short) (book.recalcBeforeSave ? 1 : 0));
		finishRecord();
		if (book.macrosDisabled)
		{
			beginRecord(445);
			finishRecord();
		}
		if (book.currentName != null)
		{
			beginRecord(442);
			writeString(book.currentName, 255);
			finishRecord();
		}
	}

	/** the stream ids of the pivot caches; each cache is read from its stream */
	private void writePivotCacheIds() throws Exception
	{
		for (int i = 0; i < book.chartCount(); i++)
		{
			com.mirafen.pivot.SheetModel cache = book.chartAt(i);
			beginRecord(213);
			writeShort((short) (cache.getIndex() + 1));
			finishRecord();
			// SXVS: the cache takes its records from a worksheet area
			beginRecord(227);
			writeShort((short) 1);
			finishRecord();
			writeCacheSource(cache.getSource());
		}
	}

	/**
	 * DCONREF: the area of the sheet the cache reads, with the sheet named as a path into this
	 * workbook (RecordReader.SourceReader reads it back); a cache without an area gets an empty
	 * one.
	 */
	private void writeCacheSource(CacheSource source) throws Exception
	{
		CacheSource.SheetArea area = source instanceof CacheSource.SheetArea ? (CacheSource.SheetArea) source : null;
		Range bounds = area != null ? area.getArea() : new Range();
		String path = area != null && area.getSheet() != null ? "\u0002" + area.getSheet().getName() : "";
		beginRecord(81);
		writeShort((short) bounds.getTop2());
		writeShort((short) bounds.getBottom());
		writeByte((byte) bounds.getLeft());
		writeByte((byte) bounds.getRight());
		writeShort((short) path.length());
		writeByte((byte) 1);
		for (int i = 0; i < path.length(); i++)
			writeShort((short) path.charAt(i));
		finishRecord();
	}

	private void writeSharedStrings() throws Exception
	{
		if (strings.isEmpty())
			return;
		beginRecord(252);
		writeInt(stringUses);
		writeInt(strings.size());
		for (StringSink text : strings)
			writeValueRecord(text);
		finishRecord();
	}

	/**
	 * The compatibility options of the workbook, kept in the hidden name "?F1?" as a string of
	 * flags (a leading "1" and one digit for each option).
	 */
	private void writeOptionsName() throws Exception
	{
		if (!(book.preserveLayout || book.preserveFonts || book.preserveCharset || book.preserveFormats
				|| book.preserveDefaults))
			return;
		String options = "1" + (book.preserveLayout ? 1 : 0) + (book.preserveFonts ? 1 : 0)
				+ (book.preserveCharset ? 1 : 0) + (book.preserveFormats ? 1 : 0) + (book.preserveDefaults ? 1 : 0)
				+ "000";
		beginRecord(24);
		writeShort((short) 1);
		writeByte((byte) 0);
		writeByte((byte) 4);
		// the formula: a string constant (ptgStr)
		writeShort((short) (3 + options.length()));
		writeShort((short) 0);
		writeShort((short) 0);
		writeInt(0);
		writeByte((byte) 0);
		writeByte((byte) '?');
		writeByte((byte) 'F');
		writeByte((byte) '1');
		writeByte((byte) '?');
		writeByte((byte) 0x17);
		writeByte((byte) options.length());
		writeByte((byte) 0);
		for (int i = 0; i < options.length(); i++)
			writeByte((byte) options.charAt(i));
		finishRecord();
	}

	/**
	 * Fills in the stream offsets of the BOUNDSHEET records, which are written plain.
	 */
	private void patchSheetOffsets(int[] offsets) throws Exception
	{
		int end = readPosition();
		byte[] bytes = new byte[4];
		for (int i = 0; i < offsets.length; i++)
		{
			seekTo(sheetOffsetAt[i]);
			bytes[0] = (byte) offsets[i];
			bytes[1] = (byte) (offsets[i] >> 8);
			bytes[2] = (byte) (offsets[i] >> 16);
			bytes[3] = (byte) (offsets[i] >> 24);
			stream.write(bytes, 0, 4);
		}
		seekTo(end);
	}

	/**
	 * Each pivot cache goes into its stream of the _SX_DB_CUR storage.
	 */
	private void writePivotCaches() throws Exception
	{
		if (book.chartCount() == 0)
			return;
		StorageNode caches = root.getChildStorage("_SX_DB_CUR", StorageNode.CREATE);
		for (int i = 0; i < book.chartCount(); i++)
			com.mirafen.pivot.BiffWriter.write(caches, this, book.chartAt(i));
	}

	// ------------------------------------------------------------------------------------
	// Sheets
	// ------------------------------------------------------------------------------------

	private void writeSheet(Sheet2 sheet, int index) throws Exception
	{
		active = book.getSelection().getActiveIndex() == index;
		writeBof(WORKSHEET);
		writePrintSettings(sheet);
		writeProtection(sheet);
		writeColumns(sheet);
		// the auto filter (FILTERMODE, AUTOFILTERINFO and an AUTOFILTER record per filtered
		// column) as RecordReader reads it
		if (sheet.hasAutoFilter())
			sheet.getAutoFilter().write(this);

		int lastRow = sheet.getLastIndex();
		int lastColumn = 0;
		for (int r = 0; r <= lastRow; r++)
		{
			CellRow row = sheet.getRowObject(r);
			if (row != null)
				lastColumn = Math.max(lastColumn, row.count());
		}
		beginRecord(512);
		writeInt(0);
		writeInt(lastRow + 1);
		writeShort((short) 0);
		writeShort((short) lastColumn);
		writeShort((short) 0);
		finishRecord();

		writeRows(sheet);
		writeCells(sheet);
		writeCharts(sheet);
		writeNotes(sheet);
		writePivotTables(sheet);
		writeView(sheet);
		writeMergedCells(sheet);
		writeConditionalFormats(sheet);
		writeValidations(sheet);

		beginRecord(EOF);
		finishRecord();
	}

	private void writePrintSettings(Sheet2 sheet) throws Exception
	{
		PageSetup setup = sheet.pageSetup;
		beginRecord(42);
		writeShort((short) (setup.printRowHeadings ? 1 : 0));
		finishRecord();
		beginRecord(43);
		writeShort((short) (setup.printGridlines ? 1 : 0));
		finishRecord();

		beginRecord(549);
		RunList rows = sheet.rowDefaults;
		writeShort((short) (rows.defaultVisible ? 0 : 2));
		writeShort((short) rows.getDefaultSize());
		finishRecord();

		int options = 0x0401 | (setup.fitToPage ? 0x100 : 0) | (sheet.alternateExpressionEval ? 0x4000 : 0)
				| (sheet.rowDefaults.summaryBefore ? 0 : 0x40) | (sheet.columnDefaults.summaryBefore ? 0 : 0x80);
		beginRecord(129);
		writeShort((short) options);
		finishRecord();

		writePageBreaks(27, setup.horizontalBreaks, 255);
		writePageBreaks(26, setup.verticalBreaks, 65535);

		if (setup.headerText != null)
		{
			beginRecord(20);
			writeString(setup.headerText, 255);
			finishRecord();
		}
		if (setup.footerText != null)
		{
			beginRecord(21);
			writeString(setup.footerText, 255);
			finishRecord();
		}
		beginRecord(131);
		writeShort((short) (setup.centerHorizontally ? 1 : 0));
		finishRecord();
		beginRecord(132);
		writeShort((short) (setup.centerVertically ? 1 : 0));
		finishRecord();
		writeNumberRecord(38, setup.leftMargin);
		writeNumberRecord(39, setup.rightMargin);
		writeNumberRecord(40, setup.topMargin);
		writeNumberRecord(41, setup.bottomMargin);

		beginRecord(161);
		writeShort(setup.paperSize);
		writeShort(setup.scale);
		writeShort((short) setup.firstPageNumber);
		writeShort((short) setup.fitWidth);
		writeShort((short) setup.fitHeight);
		int setupOptions = (setup.leftToRight ? 1 : 0) | (setup.landscape ? 0 : 2) | (setup.noPrinterSettings ? 4 : 0)
				| (setup.blackAndWhite ? 8 : 0) | (setup.usePageNumber ? 0x80 : 0);
		writeShort((short) setupOptions);
		writeShort(setup.horizontalResolution);
		writeShort(setup.verticalResolution);
		writeDouble(setup.headerMargin);
		writeDouble(setup.footerMargin);
		writeShort((short) setup.copies);
		finishRecord();

		if (setup.hasHeaderFooterOptions())
			writeHeaderFooterOptions(setup.getHeaderFooterOptions());
	}

	private void writeNumberRecord(int id, double value) throws Exception
	{
		beginRecord(id);
		writeDouble(value);
		finishRecord();
	}

	private void writePageBreaks(int id, PageBreaks breaks, int limit) throws Exception
	{
		if (breaks.count == 0)
			return;
		beginRecord(id);
		writeShort((short) breaks.count);
		for (int i = 0; i < breaks.count; i++)
		{
			writeShort((short) breaks.positions[i]);
			writeShort((short) 0);
			writeShort((short) limit);
		}
		finishRecord();
	}

	/** the headers and footers of even and first pages (HEADERFOOTER) */
	private void writeHeaderFooterOptions(PageSetup.HeaderFooterOptions options) throws Exception
	{
		beginRecord(2204);
		writeShort((short) 2204);
		writeZeros(8);
		writeZeros(16);
		int flags = (options.differentOddEven ? 1 : 0) | (options.differentFirst ? 2 : 0)
				| (options.scaleWithDocument ? 4 : 0) | (options.alignWithMargins ? 8 : 0);
		writeShort((short) flags);
		String[] texts = { options.evenHeader, options.evenFooter, options.firstHeader, options.firstFooter };
		for (String text : texts)
			writeShort((short) (text != null ? text.length() : 0));
		for (String text : texts)
		{
			if (text != null && text.length() > 0)
				writeString(text, 255);
		}
		finishRecord();
	}

	private void writeProtection(Sheet2 sheet) throws Exception
	{
		if (!sheet.isProtectedSheet())
			return;
		beginRecord(18);
		writeShort((short) 1);
		finishRecord();
		beginRecord(19);
		writeShort(sheet.passwordHash);
		finishRecord();
	}

	/**
	 * The standard width and a COLINFO record for each run of columns that differs from the
	 * default (width, format, hidden, outline level).
	 */
	private void writeColumns(Sheet2 sheet) throws Exception
	{
		RunList columns = sheet.colModel;
		beginRecord(153);
		writeShort((short) columns.getDefaultSize());
		finishRecord();
		for (CellRun run = columns.getHead(); run != null; run = run.next)
		{
			if (!run.explicit && run.visible && run.style == null && run.level == 0 && !run.flagged
					&& run.size == columns.getDefaultSize())
				continue;
			if (run.start > 255)
				break;
			beginRecord(125);
			writeShort((short) run.start);
			writeShort((short) Math.min(run.end, 255));
			writeShort((short) run.size);
			writeShort((short) (run.style != null ? styleIndexOf(run.style) : DEFAULT_XF));
			writeShort((short) ((run.visible ? 0 : 1) | (run.level & 7) << 8 | (run.flagged ? 0x1000 : 0)));
			writeShort((short) 0);
			finishRecord();
		}
	}

	/**
	 * A ROW record for each row that holds cells or differs from the default.
	 */
	private void writeRows(Sheet2 sheet) throws Exception
	{
		RunList rows = sheet.rowDefaults;
		int last = Math.min(sheet.getLastIndex(), maxRows);
		for (int r = 0; r <= last; r++)
		{
			CellRow row = sheet.getRowObject(r);
			CellRun run = rows.nodeAt(r);
			boolean plain = !run.explicit && run.visible && run.style == null && run.level == 0 && !run.flagged;
			if (row == null && plain)
				continue;
			int options = (run.level & 7) | (run.flagged ? 0x10 : 0) | (run.visible ? 0 : 0x20)
					| (run.explicit ? 0x40 : 0) | (run.style != null ? 0x80 : 0) | 0x100;
			beginRecord(520);
			writeShort((short) r);
			writeShort((short) 0);
			writeShort((short) (row != null ? Math.min(row.count(), 256) : 0));
			writeShort((short) (run.size & 0x7fff));
			writeShort((short) 0);
			writeShort((short) 0);
			writeShort((short) options);
			writeShort((short) (run.style != null ? styleIndexOf(run.style) : DEFAULT_XF));
			finishRecord();
		}
	}

	private void writeCells(Sheet2 sheet) throws Exception
	{
		int last = Math.min(sheet.getLastIndex(), maxRows);
		if (sheet.getLastIndex() > maxRows)
			markOverflow();
		for (int r = 0; r <= last; r++)
		{
			CellRow row = sheet.getRowObject(r);
			if (row == null)
				continue;
			int count = row.count();
			if (count > maxCols + 1)
			{
				markOverflow();
				count = maxCols + 1;
			}
			for (int c = 0; c < count; c++)
			{
				Cell cell = row.cells[c];
				if (cell != null)
					writeCell(cell, r, c);
			}
		}
	}

	private void writeCell(Cell cell, int row, int col) throws Exception
	{
		int xf = styleIndexOf(cell.style);
		Formula formula = cell.getFormula();
		if (formula != null)
		{
			writeFormulaCell(cell, formula, row, col, xf);
			return;
		}
		switch (cell.type)
		{
			case Cell.NUMBER:
				beginRecord(515);
				writeCellHeader(row, col, xf);
				writeDouble(cell.number);
				finishRecord();
				break;

			case Cell.TEXT:
				beginRecord(253);
				writeCellHeader(row, col, xf);
				writeInt(cell.text != null ? stringIndexOf(cell.text) : 0);
				finishRecord();
				break;

			case Cell.BOOLEAN:
			case Cell.ERROR:
				beginRecord(517);
				writeCellHeader(row, col, xf);
				writeByte((byte) cell.number);
				writeByte((byte) (cell.type == Cell.ERROR ? 1 : 0));
				finishRecord();
				break;

			default:
				beginRecord(513);
				writeCellHeader(row, col, xf);
				finishRecord();
				break;
		}
	}

	private void writeCellHeader(int row, int col, int xf) throws Exception
	{
		writeShort((short) row);
		writeShort((short) col);
		writeShort((short) xf);
	}

	/**
	 * A FORMULA record with the last value of the formula; a text value follows in a STRING
	 * record.
	 */
	private void writeFormulaCell(Cell cell, Formula formula, int row, int col, int xf) throws Exception
	{
		// rows and columns as the reader takes them (8192): absolute, the relative ones flagged
		int length = prepareFormula(formula, row, col, 8192);
		beginRecord(6);
		writeCellHeader(row, col, xf);
		switch (cell.type)
		{
			case Cell.NUMBER:
				writeDouble(cell.number);
				break;

			case Cell.TEXT:
				writeSpecialValue(0, 0);
				break;

			case Cell.BOOLEAN:
				writeSpecialValue(1, (int) cell.number);
				break;

			case Cell.ERROR:
				writeSpecialValue(2, (int) cell.number);
				break;

			default:
				writeSpecialValue(3, 0);
				break;
		}
		// calculated on load
		writeShort((short) 2);
		writeInt(0);
		writeShort((short) length);
		writeTemp();
		finishRecord();
		if (cell.type == Cell.TEXT && cell.text != null)
		{
			beginRecord(519);
			writeValueRecord(cell.text);
			finishRecord();
		}
	}

	/** the value of a formula that is no number: its kind, the value byte and the 0xFFFF mark */
	private void writeSpecialValue(int kind, int value) throws Exception
	{
		writeByte((byte) kind);
		writeByte((byte) 0);
		writeByte((byte) value);
		writeByte((byte) 0);
		writeByte((byte) 0);
		writeByte((byte) 0);
		writeShort((short) -1);
	}

	/**
	 * The window settings (WINDOW2), the zoom (SCL) and the panes (PANE) of the sheet's default view.
	 */
	private void writeView(Sheet2 sheet) throws Exception
	{
		writeWindow(sheet);
		SheetView view = sheet.getView();
		short zoom = view.getZoom();
		if (zoom != 100 && zoom > 0)
		{
			beginRecord(160);
			writeShort(zoom);
			writeShort((short) 100);
			finishRecord();
		}
		// PANE: the frozen columns and rows (or the split in twips), the first row and column
		// of the scrolled panes and the active pane
		if (view.hasFrozenPanes() || view.isSplit())
		{
			beginRecord(65);
			writeShort((short) view.getRowSpan());
			writeShort((short) view.getColumnSpan());
			writeShort((short) view.getFirstRow());
			writeShort((short) view.getSplitY());
			writeShort((short) view.pane());
			finishRecord();
		}
	}

	/** the WINDOW2 record of the sheet's default view */
	private void writeWindow(Sheet2 sheet) throws Exception
	{
		SheetView view = sheet.getView();
		int flags = (view.isFormulaView() ? 1 : 0) | (view.isGridVisible() ? 2 : 0) | 4
				| (view.hasFrozenPanes() ? 8 : 0) | (view.showZeros() ? 0x10 : 0) | 0x20
				| (view.isRightToLeft() ? 0x40 : 0) | 0x80 | (active ? 0x600 : 0);
		beginRecord(574);
		writeShort((short) flags);
		writeShort((short) view.getRowFirstPos(0));
		writeShort((short) view.getColumnFirstPos(0));
		writeInt(64);
		writeShort((short) 0);
		writeShort((short) 0);
		writeInt(0);
		finishRecord();
	}

	private void writeMergedCells(Sheet2 sheet) throws Exception
	{
		int count = sheet.getMergedRegionCount();
		// a record holds at most 1026 areas
		for (int first = 0; first < count; first += 1026)
		{
			int n = Math.min(1026, count - first);
			beginRecord(229);
			writeShort((short) n);
			for (int i = first; i < first + n; i++)
			{
				RangeBase area = sheet.getMergedRegion(i).getBounds();
				writeBoundedShort(area.getFirstRow());
				writeBoundedShort(area.getLastRow());
				writeShortValue(area.getFirstCol());
				writeShortValue(area.getLastCol());
			}
			finishRecord();
		}
	}

	/**
	 * The conditional formats of the sheet as RecordReader reads them: a CONDFMT record with the
	 * ranges of a rule set, then a CF record for each rule (its type, operator, format and
	 * formulas).
	 */
	private void writeConditionalFormats(Sheet2 sheet) throws Exception
	{
		for (int i = 0; i < sheet.getConditionalFormatCount(); i++)
		{
			ConditionalRuleSet set = sheet.getConditionalFormat(i);
			int count = Math.min(set.countRanges(), 1024);
			if (count == 0)
				continue;
			beginRecord(432);
			writeShort((short) set.ruleCount());
			writeShort((short) (set.needsRecalc() ? 1 : 0));
			int top = Integer.MAX_VALUE, left = Integer.MAX_VALUE, bottom = 0, right = 0;
			for (int r = 0; r < count; r++)
			{
				RangeBase range = set.getRange(r);
				top = Math.min(top, range.getFirstRow());
				left = Math.min(left, range.getFirstCol());
				bottom = Math.max(bottom, range.getLastRow());
				right = Math.max(right, range.getLastCol());
			}
			writeRange(top, bottom, left, right);
			writeShort((short) count);
			for (int r = 0; r < count; r++)
			{
				RangeBase range = set.getRange(r);
				writeRange(range.getFirstRow(), range.getLastRow(), range.getFirstCol(), range.getLastCol());
			}
			finishRecord();
			for (int r = 0; r < set.ruleCount(); r++)
				writeConditionalRule(set.getRule(r));
		}
	}

	private void writeRange(int firstRow, int lastRow, int firstCol, int lastCol) throws Exception
	{
		writeBoundedShort(firstRow);
		writeBoundedShort(lastRow);
		writeShortValue(firstCol);
		writeShortValue(lastCol);
	}

	/** a CF record: the rule's type and operator, the lengths of its formulas, its format, the formulas */
	private void writeConditionalRule(ConditionalRule rule) throws Exception
	{
		int firstLength = prepareFormula(rule.first.formula, 0, 0, 0);
		byte[] first = java.util.Arrays.copyOf(tempBuffer != null ? tempBuffer : new byte[0], tempLength);
		int secondLength = prepareFormula(rule.second.formula, 0, 0, 0);
		byte[] second = java.util.Arrays.copyOf(tempBuffer != null ? tempBuffer : new byte[0], tempLength);
		beginRecord(433);
		writeByte((byte) rule.getRuleType());
		writeByte((byte) rule.getOperator());
		writeShort((short) firstLength);
		writeShort((short) secondLength);
		writeDifferentialFormat(rule);
		writeBytes(first);
		writeBytes(second);
		finishRecord();
	}

	/**
	 * The format of a rule as RecordReader.readDifferentialFormat reads it: which parts it has and,
	 * for each part, what it changes (a set "unchanged" bit for what it leaves).
	 */
	private void writeDifferentialFormat(CellFormatState rule) throws Exception
	{
		boolean font = rule.isBold() || rule.isFormatChanged();
		boolean alignment = rule.isLocked() || rule.isRotated();
		boolean border = rule.isLineSet();
		boolean pattern = rule.isAngled();
		boolean protection = rule.isQuotePrefix();
		NumberFormat number = rule.isPrintable() ? rule.getPattern() : null;
		writeByte((byte) ((rule.isHidden() ? 0 : 1) | (rule.isShrink() ? 0 : 2) | (rule.isMerged() ? 0 : 4)
				| (rule.isRotated() ? 0 : 0x38) | 0x40));
		writeByte((byte) ((rule.isIgnoreErrors() ? 0 : 1) | (rule.isInvertColors() ? 0 : 2) | (rule.isShadowSet() ? 0 : 4)
				| (rule.isProtectedFlag() ? 0 : 8) | (rule.isDiagonal() ? 0 : 0x10) | (rule.isPatternSet() ? 0 : 0x20)));
		writeByte((byte) ((rule.isVertical() ? 0 : 1) | (rule.isStacked() ? 0 : 2) | (rule.isTrimmed() ? 0 : 4)));
		writeByte((byte) ((number != null ? 2 : 0) | (font ? 4 : 0) | (alignment ? 8 : 0) | (border ? 0x10 : 0)
				| (pattern ? 0x20 : 0) | (protection ? 0x40 : 0)));
		writeShort((short) (number != null ? 1 : 0));
		if (number != null)
		{
			writeShort((short) 0);
			writeString(number.getCode(), 255);
		}
		if (font)
		{
			writeZeros(64);
			writeInt(rule.isFormatChanged() ? rule.getFontColor() : -1);
			writeByte((byte) ((rule.isUnderlined() && rule.isWrapped() ? 2 : 0)
					| (rule.isFontChanged() && rule.getFontStyle() == 1 ? 0x80 : 0)));
			writeZeros(3);
			writeShort((short) (rule.isUnderlined() && rule.isDistributed() ? 700 : 400));
			writeZeros(2);
			writeByte((byte) (rule.isFillSet() && rule.isBorderSet() ? 1 : 0));
			writeZeros(3);
			writeInt(rule.isNumberFormatSet() && rule.getNumberFormat() != null ? rule.getNumberFormat().getIndex() : -1);
			writeZeros(4);
			writeShort((short) ((rule.isUnderlined() ? 0 : 2) | (rule.isFontChanged() ? 0 : 0x80) | 0x18));
			writeZeros(6);
			writeShort((short) (rule.isFillSet() ? 0 : 1));
			writeZeros(2);
			writeShort((short) (rule.isUnderlined() ? 0 : 1));
			writeZeros(16);
		}
		if (alignment)
		{
			writeShort((short) ((rule.getAlignment() & 7) | (rule.isWrapText() ? 8 : 0) | (rule.getVerticalAlign() & 7) << 4
					| fromRotation(rule.getTextRotation()) << 8));
			writeShort((short) (rule.getIndentWidth() & 0xf));
			writeZeros(4);
		}
		if (border)
		{
			com.mirafen.textlayout.Borders b = rule.getBorders();
			writeShort((short) ((b.leftStyle & 0xf) | (b.rightStyle & 0xf) << 4 | (b.topStyle & 0xf) << 8
					| (b.bottomStyle & 0xf) << 12));
			writeShort((short) ((b.leftColor & 0x7f) | (b.rightColor & 0x7f) << 7 | (b.diagonalUp ? 0x4000 : 0)
					| (b.diagonalDown ? 0x8000 : 0)));
			writeInt((b.topColor & 0x7f) | (b.bottomColor & 0x7f) << 7 | (b.diagonalColor & 0x7f) << 14
					| (b.diagonalStyle & 0xf) << 21);
		}
		if (pattern)
		{
			writeShort((short) ((rule.isVertical() ? rule.getTextAlign() & 0x3f : 0) << 10));
			int foreground = rule.isStacked() ? rule.getLeftBorderRange().getIndex() : 0;
			int background = rule.isTrimmed() ? rule.getRightBorderRange().getIndex() : 0;
			writeShort((short) ((foreground & 0x7f) << 7 | (background & 0x7f)));
		}
		if (protection)
			writeShort((short) ((rule.isHyphenated() ? 1 : 0) | (rule.isRtl() ? 2 : 0)));
	}

	private void writeValidations(Sheet2 sheet) throws Exception
	{
		int count = sheet.validationCount();
		if (count == 0)
			return;
		ViewFlags header = new ViewFlags();
		header.setValidationCount(count);
		header.write(this);
		for (int i = 0; i < count; i++)
			sheet.getValidation(i).write(this);
	}

	/**
	 * The drawing objects of the sheet: charts (each OBJ followed by the chart's own substream),
	 * shapes, text boxes, comments and pictures.
	 */
	private void writeCharts(Sheet2 sheet) throws Exception
	{
		writeDrawing(sheetDrawings.get(sheet), null, sheet);
	}

	/**
	 * A NOTE record for each comment of the sheet, as RecordReader.readNote reads it: the cell,
	 * the id of the comment's text box (as its OBJ record gives it) and the author.
	 */
	private void writeNotes(Sheet2 sheet) throws Exception
	{
		for (com.mirafen.drawing.FormattedCell shape : sheetDrawings.get(sheet))
		{
			if (!(shape instanceof com.mirafen.drawing.TextShape) || shape.state != 4)
				continue;
			com.mirafen.drawing.TextShape note = (com.mirafen.drawing.TextShape) shape;
			DrawableObject info = shape.drawable;
			beginRecord(28);
			writeShort(note.getStartArrow());
			writeShort(note.getEndArrow());
			writeShort((short) 0);
			writeShort((short) (info != null && info.id > 0 ? info.id : shape.getIndex()));
			writeString(note.getAuthor() != null ? note.getAuthor() : "", 255);
			writeByte((byte) 0);
			finishRecord();
		}
	}

	/** the pivot tables of the sheet, each with the number of its cache among the caches written */
	private void writePivotTables(Sheet2 sheet) throws Exception
	{
		for (int i = 0; i < sheet.getPivotCount(); i++)
		{
			com.mirafen.pivot.Worksheet pivot = sheet.getPivot(i);
			for (int c = 0; c < book.chartCount(); c++)
				if (book.chartAt(c) == pivot.getModel())
					com.mirafen.pivot.TableWriter.write(this, pivot, c);
		}
	}

	/** the picture store of the workbook, when a picture is written */
	private com.mirafen.drawing.Calculator pictures;

	/** the drawing objects each sheet writes */
	private final IdentityHashMap<Sheet2, List<com.mirafen.drawing.FormattedCell>> sheetDrawings =
			new IdentityHashMap<Sheet2, List<com.mirafen.drawing.FormattedCell>>();

	/**
	 * Takes the drawing objects of each sheet that are written, so that the drawing group of the
	 * globals can number them.
	 */
	private void collectDrawings()
	{
		for (int s = 0; s < book.getSheetCount(); s++)
		{
			Sheet2 sheet = book.getSheet(s);
			List<com.mirafen.drawing.FormattedCell> shapes = new ArrayList<com.mirafen.drawing.FormattedCell>();
			for (int i = 0; i < sheet.drawingCount(); i++)
			{
				com.mirafen.drawing.FormattedCell shape = sheet.drawingAt(i);
				// the drop-down button of a cell (an auto filter's, a list rule's) is no object of the file
				if (shape == null || shape instanceof CellEditor && ((CellEditor) shape).getSize() != null)
					continue;
				if (shape instanceof com.mirafen.drawing.PictureObject)
				{
					com.mirafen.drawing.PictureObject picture = (com.mirafen.drawing.PictureObject) shape;
					if (!picture.hasPage())
						continue;
					pictures = picture.getPageStore();
				}
				if (shape.getAnchor() instanceof ObjectAnchor)
					shapes.add(shape);
			}
			sheetDrawings.put(sheet, shapes);
		}
	}

	/**
	 * The drawing group of the workbook (MSODRAWINGGROUP): the shape id clusters of the sheets'
	 * drawings, numbered as writeDrawing numbers them, and the default shape properties.
	 */
	private void writeDrawingGroup() throws Exception
	{
		List<Integer> counts = new ArrayList<Integer>();
		int total = 0;
		for (int s = 0; s < book.getSheetCount(); s++)
		{
			int n = sheetDrawings.get(book.getSheet(s)).size();
			if (n > 0)
			{
				counts.add(n + 1);
				total += n + 1;
			}
		}
		if (counts.isEmpty())
			return;
		// the pictures: a store entry each, in the order of the workbook's store, whose number a
		// picture's blip property holds
		com.mirafen.util.BufferWriter store = new com.mirafen.util.BufferWriter(256);
		int pictureCount = pictures != null ? pictures.size() : 0;
		for (int i = 0; i < pictureCount; i++)
			writeBlipEntry(store, pictures.pageAt(i));
		int storeLength = store.position();

		com.mirafen.util.BufferWriter group = new com.mirafen.util.BufferWriter(128 + storeLength);
		int dggLength = 16 + counts.size() * 8;
		int optLength = 3 * 6;
		group.writeShort((short) 0xF);
		group.writeShort((short) 0xF000);
		group.writeInt(8 + dggLength + (pictureCount > 0 ? 8 + storeLength : 0) + 8 + optLength);
		group.writeShort((short) 0);
		group.writeShort((short) 0xF006);
		group.writeInt(dggLength);
		group.writeInt((counts.size() + 1) << 10);
		group.writeInt(counts.size() + 1);
		group.writeInt(total);
		group.writeInt(counts.size());
		for (int d = 0; d < counts.size(); d++)
		{
			group.writeInt(d + 1);
			group.writeInt(counts.get(d) + 1);
		}
		if (pictureCount > 0)
		{
			group.writeShort((short) ((pictureCount << 4) | 0xF));
			group.writeShort((short) 0xF001);
			group.writeInt(storeLength);
			java.nio.ByteBuffer entries = store.getBuffer();
			entries.flip();
			group.write(entries);
		}
		// default text fit, fill and line colours of new shapes
		group.writeShort((short) ((3 << 4) | 3));
		group.writeShort((short) 0xF00B);
		group.writeInt(optLength);
		group.writeShort((short) 0x00BF);
		group.writeInt(0x00080008);
		group.writeShort((short) 0x0181);
		group.writeInt(0x08000041);
		group.writeShort((short) 0x01C0);
		group.writeInt(0x08000040);
		java.nio.ByteBuffer data = group.getBuffer();
		byte[] bytes = new byte[data.position()];
		data.flip();
		data.get(bytes);
		// a long drawing group goes on in CONTINUE records
		for (int at = 0; at < bytes.length; at += MAX_RECORD)
		{
			int n = Math.min(MAX_RECORD, bytes.length - at);
			beginRecord(at == 0 ? 235 : CONTINUE);
			byte[] chunk = new byte[n];
			System.arraycopy(bytes, at, chunk, 0, n);
			writeBytes(chunk);
			finishRecord();
		}
	}

	/**
	 * A picture store entry (BSE) with its picture (a PNG or JPEG blip) as DrawingParser reads
	 * it back; an empty slot of the store is an entry without a picture.
	 */
	private static void writeBlipEntry(com.mirafen.util.BufferWriter store, com.mirafen.drawing.PictureData page)
			throws Exception
	{
		byte[] image = page != null ? page.toBytes() : null;
		boolean jpeg = image != null && image.length > 1 && (image[0] & 0xff) == 0xFF && (image[1] & 0xff) == 0xD8;
		int kind = jpeg ? 5 : 6;
		byte[] uid = java.security.MessageDigest.getInstance("MD5").digest(image != null ? image : new byte[0]);
		int blipLength = image != null ? 17 + image.length : 0;
		store.writeShort((short) ((kind << 4) | 2));
		store.writeShort((short) 0xF007);
		store.writeInt(36 + (image != null ? 8 + blipLength : 0));
		store.writeByte(kind);
		store.writeByte(kind);
		store.write(uid);
		store.writeShort((short) 0xFF);
		store.writeInt(image != null ? 8 + blipLength : 0);
		store.writeInt(image != null ? 1 : 0);
		store.writeInt(0);
		store.writeByte(0);
		store.writeByte(0);
		store.writeByte(0);
		store.writeByte(0);
		if (image == null)
			return;
		store.writeShort((short) (jpeg ? 0x46A0 : 0x6E00));
		store.writeShort((short) (jpeg ? 0xF01D : 0xF01E));
		store.writeInt(blipLength);
		store.write(uid);
		store.writeByte(0xFF);
		store.write(image);
	}

	// ------------------------------------------------------------------------------------
	// Drawing objects: the counterpart of DrawingParser and of RecordReader's client records
	// ------------------------------------------------------------------------------------

	private static final int MSODRAWING = 236;
	private static final int OBJ = 93;
	private static final int TXO = 438;
	private static final int CONTINUE = 60;
	/** the longest record body of BIFF8 */
	private static final int MAX_RECORD = 8224;

	/** the drawing records written and not yet put out as MSODRAWING */
	private com.mirafen.util.BufferWriter drawingData;
	private int drawingCount;

	/**
	 * What a chart sheet writes before its zoom: the window of the sheet.
	 */
	public void prepareDrawing(Sheet2 sheet, boolean chartSheet) throws Exception
	{
		writeWindow(sheet);
	}

	/**
	 * Writes drawing objects (a drawing layer or a single object) as a drawing: the shape tree
	 * in MSODRAWING records, each object's OBJ record after its client data and its TXO after its
	 * text box. The writer gives the client records (the cell anchor, the object and text
	 * records); without one the objects are the sheet's own.
	 */
	public void writeDrawing(Object objects, com.mirafen.drawing.ObjectWriter writer, Object owner) throws Exception
	{
		List<com.mirafen.drawing.FormattedCell> shapes = new ArrayList<com.mirafen.drawing.FormattedCell>();
		if (objects instanceof com.mirafen.drawing.Sheet)
		{
			com.mirafen.drawing.Sheet layer = (com.mirafen.drawing.Sheet) objects;
			for (int i = 0; i < layer.getRecordCount(); i++)
				shapes.add(layer.getRecord(i));
		}
		else if (objects instanceof com.mirafen.drawing.FormattedCell)
			shapes.add((com.mirafen.drawing.FormattedCell) objects);
		else if (objects instanceof List)
			for (Object shape : (List<?>) objects)
				shapes.add((com.mirafen.drawing.FormattedCell) shape);
		if (shapes.isEmpty())
			return;
		if (writer == null)
			writer = this;

		// the sheets' drawings are numbered from 1 in the order of the drawing group
		int drawing = ++drawingCount;
		int firstId = drawing << 10;
		List<java.nio.ByteBuffer> options = new ArrayList<java.nio.ByteBuffer>();
		// the container of the group of all the objects: its group and shape records
		int shapesLength = 8 + 8 + 16 + 8 + 8;
		for (com.mirafen.drawing.FormattedCell shape : shapes)
		{
			java.nio.ByteBuffer opt = new com.mirafen.drawing.FormatWriter(writer).encode(shape, owner);
			options.add(opt);
			shapesLength += 8 + 16 + opt.remaining() + 8 + 18 + 8 + (shape.text != null ? 8 : 0);
		}

		drawingData = new com.mirafen.util.BufferWriter(256);
		writeDrawingHeader(0xF, 0xF002, 8 + 8 + 8 + shapesLength);
		writeDrawingHeader(drawing << 4, 0xF008, 8);
		drawingData.writeInt(shapes.size() + 1);
		drawingData.writeInt(firstId + shapes.size());
		writeDrawingHeader(0xF, 0xF003, shapesLength);
		// the group of all the objects
		writeDrawingHeader(0xF, 0xF004, 8 + 16 + 8 + 8);
		writeDrawingHeader(0x1, 0xF009, 16);
		drawingData.write(new byte[16]);
		writeDrawingHeader((0 << 4) | 2, 0xF00A, 8);
		drawingData.writeInt(firstId);
		drawingData.writeInt(0x5);

		for (int i = 0; i < shapes.size(); i++)
		{
			com.mirafen.drawing.FormattedCell shape = shapes.get(i);
			java.nio.ByteBuffer opt = options.get(i);
			writeDrawingHeader(0xF, 0xF004, 16 + opt.remaining() + 8 + 18 + 8 + (shape.text != null ? 8 : 0));
			writeDrawingHeader((shapeTypeOf(shape) << 4) | 2, 0xF00A, 8);
			drawingData.writeInt(firstId + i + 1);
			drawingData.writeInt(0xA00);
			drawingData.write(opt);
			writeDrawingHeader(0, 0xF010, 18);
			writer.writeFillValue(drawingData, this, shape.getAnchor(), shape.sheet.getHandle());
			writer.writeFillData(drawingData, this, shape);
			if (shape.text != null)
				writer.writeEffects(drawingData, this, shape);
		}
		flushDrawing();
		drawingData = null;
	}

	private void writeDrawingHeader(int versionInstance, int type, int length)
	{
		drawingData.writeShort((short) versionInstance);
		drawingData.writeShort((short) type);
		drawingData.writeInt(length);
	}

	/** the drawing records written so far as an MSODRAWING record (and CONTINUE records) */
	private void flushDrawing() throws Exception
	{
		java.nio.ByteBuffer data = drawingData.getBuffer();
		int length = data.position();
		byte[] bytes = new byte[length];
		data.flip();
		data.get(bytes);
		drawingData = new com.mirafen.util.BufferWriter(256);
		for (int at = 0; at < length; at += MAX_RECORD)
		{
			int n = Math.min(MAX_RECORD, length - at);
			beginRecord(at == 0 ? MSODRAWING : CONTINUE);
			byte[] chunk = new byte[n];
			System.arraycopy(bytes, at, chunk, 0, n);
			writeBytes(chunk);
			finishRecord();
		}
	}

	/** the drawing shape type of an object, as DrawingParser makes objects of it */
	private static int shapeTypeOf(com.mirafen.drawing.FormattedCell shape)
	{
		if (shape instanceof com.mirafen.drawing.PictureObject)
			return 75;
		if (shape instanceof com.mirafen.drawing.TextShape)
		{
			switch (shape.state)
			{
				case 0:
					return 1;
				case 1:
					return 3;
				case 2:
					return 20;
				default:
					return 202;
			}
		}
		return 201;
	}

	/** the object kind of the OBJ record (5 chart, 6 text box, 8 picture, ...) */
	private static int objectTypeOf(com.mirafen.drawing.FormattedCell shape)
	{
		if (shape instanceof SheetContext)
			return 5;
		DrawableObject info = shape.drawable != null ? shape.drawable : new DrawableObject(shape);
		return info.type != 0 ? info.type : info.objectType;
	}

	/**
	 * The client anchor of an object of the sheet: its cells and the offsets in them, as
	 * RecordReader.parse reads it.
	 */
	public void writeFillValue(com.mirafen.util.BufferWriter stream, Object writer, com.mirafen.drawing.Anchor source,
			com.mirafen.drawing.SheetAccess cell) throws Exception
	{
		ObjectAnchor anchor = (ObjectAnchor) source;
		stream.writeShort((short) ((anchor.lockX ? 1 : 0) | (anchor.lockY ? 2 : 0)));
		stream.writeShort((short) anchor.getLeft());
		stream.writeShort(anchor.startCol);
		stream.writeShort((short) anchor.getTop2());
		stream.writeShort(anchor.startRow);
		stream.writeShort((short) anchor.getRight());
		stream.writeShort(anchor.endCol);
		stream.writeShort((short) anchor.getBottom());
		stream.writeShort(anchor.endRow);
	}

	public void writeFillData(com.mirafen.util.BufferWriter stream, Object writer,
			com.mirafen.drawing.FormattedCell source) throws Exception
	{
		writeObjectFill(stream, writer, source);
	}

	public void writeEffects(com.mirafen.util.BufferWriter stream, Object writer,
			com.mirafen.drawing.FormattedCell source) throws Exception
	{
		writeObjectEffects(stream, writer, source);
	}

	/**
	 * The client data of an object: the drawing records so far go out, then the object's OBJ
	 * record (and a chart's own substream after it).
	 */
	public void writeObjectFill(com.mirafen.util.BufferWriter stream, Object writer,
			com.mirafen.drawing.FormattedCell source) throws Exception
	{
		stream.writeShort((short) 0);
		stream.writeShort((short) 0xF011);
		stream.writeInt(0);
		flushDrawing();

		DrawableObject info = source.drawable;
		int type = objectTypeOf(source);
		beginRecord(OBJ);
		// ftCmo: the kind, the id and the flags of the object
		writeShort((short) 0x15);
		writeShort((short) 0x12);
		writeShort((short) type);
		writeShort((short) (info != null && info.id > 0 ? info.id : source.getIndex()));
		int flags = 0x6010 | (info == null || info.isLocked() ? 1 : 0);
		if (info != null && !info.isPrintable())
			flags &= ~0x10;
		writeShort((short) flags);
		writeZeros(12);
		// ftEnd
		writeInt(0);
		finishRecord();

		if (source instanceof SheetContext)
			new BiffSheetWriter((SheetContext) source, this, false).writeWorkbookBody();
	}

	/**
	 * The text box of an object: the drawing records so far go out, then the TXO record with
	 * the alignment, the text and its font runs.
	 */
	public void writeObjectEffects(com.mirafen.util.BufferWriter stream, Object writer,
			com.mirafen.drawing.FormattedCell source) throws Exception
	{
		stream.writeShort((short) 0);
		stream.writeShort((short) 0xF00D);
		stream.writeInt(0);
		flushDrawing();

		com.mirafen.textlayout.TextFormat format = source.text.getTextFormat();
		String text = format.getText() != null ? format.getText() : "";
		FormatRuns runs = format.getRuns();
		int runCount = runs != null ? runs.size() : 0;
		beginRecord(TXO);
		writeShort((short) ((horizontalCode(format.getAlignment()) << 1) | (verticalCode(format.getVerticalAlignment()) << 4)));
		writeShort((short) format.getRotation());
		writeZeros(6);
		writeShort((short) text.length());
		writeShort((short) (text.length() > 0 ? (Math.max(runCount, 1) + 1) * 8 : 0));
		writeShort((short) 0);
		writeShort((short) 0);
		finishRecord();
		if (text.length() == 0)
			return;

		beginRecord(CONTINUE);
		writeByte((byte) 1);
		for (int i = 0; i < text.length(); i++)
			writeShort((short) text.charAt(i));
		finishRecord();

		beginRecord(CONTINUE);
		if (runCount == 0)
		{
			writeShort((short) 0);
			writeShort((short) 0);
			writeInt(0);
		}
		for (int i = 0; i < runCount; i++)
		{
			writeShort((short) runs.position(i));
			CellFormat font = runs.get(i);
			Integer index = font != null ? fontIndex.get(font) : null;
			writeShort((short) (index != null ? index : 0));
			writeInt(0);
		}
		writeShort((short) text.length());
		writeShort((short) 0);
		writeInt(0);
		finishRecord();
	}

	/** the TXO code of a horizontal alignment (the inverse of TextAlignments.horizontalOf) */
	private static int horizontalCode(int alignment)
	{
		return alignment == 5 ? 4 : alignment <= 0 ? 1 : alignment;
	}

	/** the TXO code of a vertical alignment (the inverse of TextAlignments.verticalOf) */
	private static int verticalCode(int alignment)
	{
		return alignment == 4 ? 7 : alignment + 1;
	}
}
