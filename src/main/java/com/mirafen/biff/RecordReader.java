package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.drawing.ClientAnchor;
import com.mirafen.drawing.TextShape;
import com.mirafen.numeric.MathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class RecordReader extends RecordBase implements com.mirafen.drawing.RecordHandler, com.mirafen.collation.ReadContext
{
	SheetLoader sheetLoader;

	SheetEvents sheetEvents;

	protected ErrorMessages strings;

	final HandlerChain handlers;

	StyleArrayList styles;

	Sheet2 currentSheet;

	CellRow currentRow;

	int rowLength;
	int lastRow;

	com.mirafen.io.FileSource externalSource;

	private final InputStream input;

	/** the storages and streams of the compound file the workbook stream came from */
	com.mirafen.storage.StorageNode storage;

	boolean compatMode = false;

	/** the workbook window of the WINDOW1 record */
	final WorkbookWindow window = new WorkbookWindow();

	/** set once a protection record of the globals replaced the default protection flags */
	boolean protectionFlagsSet;

	/** the WINDOW2 fFrozen bit of the sheet read last: its PANE record freezes the panes */
	boolean panesFrozen;

	short alignLeft = 2;

	short alignRight = 2;

	com.mirafen.drawing.FormattedCell lastShape;

	com.mirafen.drawing.DrawingParser drawingParser;

	com.mirafen.drawing.DrawingParser headerFooterParser;

	/** the pictures of the headers and footers read */
	com.mirafen.drawing.HeaderFooterDrawing headerFooterDrawing;

	private static class HandlerChain
	{

		final RecordStream.Handler[] handlers;

		private RecordStream.Handler current = null;
		private RecordStream.Handler last = null;

		public boolean handleCurrent(int opcode, Sheet2 sheet) throws Exception
		{
			boolean handled = false;
			last = current;

			if (current != null)
			{
				if ((handled = current.handle(opcode, sheet)) == false)
					current = null;
			}

			return handled;
		}

		public boolean handleAny(int opcode, Sheet2 sheet) throws Exception
		{
			boolean handled = false;

			for (int i = 0; !handled && i < handlers.length; i++)
			{
				RecordStream.Handler h = handlers[i];

				if (last != h && (handled = h.handle(opcode, sheet)) == true)
					current = h;

			}

			return handled;
		}

		public void finishAll() throws CellException
		{

			for (int i = 0; i < handlers.length; i++)
			{
				RecordStream.Handler h = handlers[i];

				h.finish();
			}
		}

		protected HandlerChain(RecordStream.Handler[] hs)
		{
			handlers = hs;
		}

	}

	protected RecordReader(Workbook book, com.mirafen.load.Resolver resolver, InputStream input,
			boolean decryptionOn, ReadSettings settings, com.mirafen.io.FileSource source,
			Object logger)
	{

		super(book, resolver, decryptionOn, settings, logger);

		this.strings = ErrorMessages.forContext(book.getCollation());

		this.externalSource = source;

		this.input = input;

		RecordStream.Handler[] array = new RecordStream.Handler[] { new com.mirafen.biff.records.BookRecordHandler(book, this),
				new com.mirafen.pivot.SheetRecordParser(book, this) };

		this.handlers = new HandlerChain(array);
	}

	final SheetEvents getSheetEvents()
	{
		return sheetEvents;
	}

	public final SheetLoader getSheetLoader()
	{
		if (sheetLoader == null)
		{
			sheetLoader = getSheetEvents().createLoader(book, (short) 5, false);
		}
		else
			return sheetLoader;

		return sheetLoader;
	}

	/**
	 * The root storage of the compound file the workbook is read from (pivot cache streams
	 * live there).
	 */
	public com.mirafen.storage.StorageNode getStorage()
	{
		return storage;
	}

	public com.mirafen.io.FileSource getSource()
	{
		return externalSource;
	}

	public final Sheet2 getCurrentSheet()
	{
		return currentSheet;
	}

	void readSheetScale(Sheet2 sheet) throws Exception
	{
		short num = readShort();
		short den = readShort();

		short scale = (short) (int) ((num * 100L + den / 2) / den);

		sheet.getView().setZoom(scale);
	}

	void readSheetFlags(Workbook book, Sheet2 sheet) throws Exception
	{
		SheetView view = sheet.getView();

		final int flags = readUnsignedShort();
		final int leading = readRowNumber();
		int trailing = readUnsignedShort();

		if (trailing > maxColumn)
		{

			if (!sheet.allowsOutOfRange())
				fail();
			else
				trailing = 0;
		}

		// the display options of WINDOW2
		boolean formulas = (flags & 0x0001) != 0;
		boolean gridLines = (flags & 0x0002) != 0;
		boolean frozen = (flags & 0x0008) != 0;
		boolean zeroValues = (flags & 0x0010) != 0;
		boolean rightToLeft = (flags & 0x0040) != 0;

		view.setFormulaView(formulas);
		view.setGridVisible(gridLines);
		panesFrozen = frozen;
		if (!compatMode)
			view.setShowZeros(zeroValues);
		view.setRightToLeft(rightToLeft);
		view.setRowFirstPos(0, leading);
		view.setColumnFirstPos(0, trailing);
	}

	void readSheetPane(Workbook book, Sheet2 sheet) throws Exception
	{
		SheetView view = sheet.getView();

		readUnsignedShort();
		readInt();
		readInt();

		view.setDefaultLimit(readShort(), (readUnsignedShort() & 1) != 0);
	}

	private int readIndexFlags() throws Exception
	{
		int indexFlags = readUnsignedByte();

		if (indexFlags == 0xff)
			indexFlags = 4194304;
		else if ((indexFlags & 0x04) != 0)
		{
			indexFlags |= 0x100;
		}
		return indexFlags;
	}

	LoadResult readRecords() throws Exception
	{
		int skipped = 0;
		int fontIndex = 0;
		Workbook book = this.book;
		Cell formulaCell = null;
		Object pending = null;
		com.mirafen.collation.TextContext formatIds = book.getCollation().context(1610612736);
		int recordCount = 0;

		styles = book.formatTable;

		Sheet2 sheet = currentSheet = book.getOrAddSheet(0, null);

		SheetView view = sheet.getView();

		int sheetIndex = -1;
		int auxSheetIndex = -1;
		int boundSheetCount = 0;
		int nameIndex = 0;
		int uncalced = 0;
		byte[] sharedStringUsed = null;
		com.mirafen.collation.StringSink[] sharedStrings = null;
		com.mirafen.collation.StringSink formatText = new com.mirafen.collation.StringSink();
		com.mirafen.textlayout.ColorPalette palette = book.getPalette();
		ConditionalRuleSet conditionalFormat = null;
		int pendingIndex = -1;
		int pendingCount = 1;

		this.book.reset(false);

		this.book.beginUpdate();

		this.sheetEvents = this.book.getRecalcEngine();

		this.book.autoRecalc = false;

		this.book.security.passwordHash = 0;
		this.book.security.reservedUser = null;

		this.book.savedOnMac = this.book.savedOnWindows = false;
		this.book.savedOnRisc = this.book.savedByBeta = false;
		this.book.preserveCharset = this.book.preserveFonts = this.book.preserveLayout = false;
		this.book.preserveDefaults = this.book.preserveFormats = false;

		byte[] formulaValue = null;

		records: for (;;)
		{
			readNextRecord();

			recordCount++;

			// remap custom record numbers
			if (opcode == 63454)
			{
				short ot = readShort();
				if (ot < opcodeMap.length)
					opcode = opcodeMap[ot];
			}

			if (handlers.handleCurrent(opcode, sheet))
				continue;

			switch (opcode)
			{
				case 5:
				{
					Cell cell = addCell(readRowNumber(), readColumnNumber(), readStyle());
					int value = readUnsignedByte();
					if (readUnsignedByte() != 0)
					{
						cell.setError(value);
						continue;
					}
					cell.setBoolean(value != 0);
					continue;
				}

				case 6:
				{
					int rw = readRowNumber();
					int cl = readColumnNumber();

					CellStyle2 xfData = styles.resolve(readUnsignedShort());

					int startPos = this.position;

					byte[] raw = data;

					skip(8);

					int xflags = readUnsignedShort();

					skip(4);

					FormulaSource complexFormula = null;

					int cceln = readUnsignedShort();

					int oremain = remaining();

					if (oremain < cceln)
						fail();

					int filePos = this.position;

					setRowRange(rw, cl);

					int shared = 0;
					int refRow = 0;
					int refCol = 0;
					int refLastRow = 0;
					int refLastCol = 0;

					// the formula refers to a shared or array formula
					if (data[filePos] == 1)
					{
						if ((xflags & 8) == 0)
						{
							shared = 1;
						}

						refRow = readUnsignedAt(filePos + 1);
						refCol = readUnsignedAt(filePos + 3);
						refLastRow = refRow;
						refLastCol = refCol;

						if (refRow == rw && refCol == cl)
						{
							if (formulaValue == null)
								formulaValue = new byte[8];
							System.arraycopy(raw, startPos, formulaValue, 0, 8);
							raw = formulaValue;
							startPos = 0;

							readNextRecord();
							if (opcode != 1212 && opcode != 545)
							{
								fail();
							}
							else
							{
								refRow = readUnsignedShort();
								refLastRow = readUnsignedShort();
								refCol = readUnsignedByte();
								refLastCol = readUnsignedByte();

								readUnsignedShort();

								if (shared != 0)
								{
									skip(4);
								}

								cceln = readUnsignedShort();

								oremain = remaining();

								if (oremain < cceln)
									fail();

								filePos = this.position;
							}
						}
						else
						{
							complexFormula = (FormulaSource) sheet.getRow(refRow).cells[refCol].getFormula();
						}
					}

					if (complexFormula == null)
					{
						FormulaSource parsed = parseFormula(sheet, rw, cl, filePos, cceln, oremain,
								shared != 0 ? 24576 : 8192);

						formulaCell = getSheetEvents().createFormulaCell(sheet, xfData, rw, cl, parsed);

						if (shared != 0 && parsed != null && parsed.isShared())
						{
							parsed.setSharedRange(getSheetEvents(), refRow, refCol, refLastRow, refLastCol);
						}
					}
					else
					{
						formulaCell = getSheetEvents().createFormulaCell(sheet, xfData, rw, cl, complexFormula);
					}

					currentRow.cells[cl] = formulaCell;

					if (raw[startPos + 6] == -1 && raw[startPos + 7] == -1)
					{
						switch (raw[startPos])
						{
							case 1:
								formulaCell.setBoolean(raw[startPos + 2] != 0);
								continue;
							case 2:
								formulaCell.setError(raw[startPos + 2]);
								continue;
							default:
								continue;
						}
					}

					formulaCell.number = MathUtil.toDouble(raw, startPos);
					formulaCell.type = 1;
					continue;
				}

				case 10:
				{
					if (recordLength != 0)
					{
						fail();
					}

					int resumed = 0;

					while (true)
					{
						if (sheetIndex < 0)
							getSheetLoader().finishGlobals();
						else
							getSheetLoader().finishSheet(sheet);

						int auxCount = book.getSheetTableSize();

						if (++auxSheetIndex < auxCount)
						{
							sheet = currentSheet = book.getSheetPart(auxSheetIndex).getSheet();
							view = sheet.getView();
						}
						else
						{
							if (auxSheetIndex == auxCount && auxCount > 0)
							{
								sheet = currentSheet = book.getSheet(0);
								view = sheet.getView();
								resumed = 1;
								break;
							}

							sheetIndex++;

							if (sheetIndex == book.getSheetCount())
								break;

							sheet = currentSheet = book.getSheet(sheetIndex);
							view = sheet.getView();
						}

						lastRow = -1;

						PageSetup setup = sheet.pageSetup;
						sheet.pageSetup.extraFooter = "";
						setup.extraHeader = "";

						if (sheet.streamOffset != 0)
						{
							try
							{
								if (decrypting)
									this.decryptor.advance(sheet.streamOffset - (int) stream.position());
								stream.seek(sheet.streamOffset);
							}
							catch (Exception e)
							{
								// keep reading at the current position
							}
						}

						readNextRecord();

						if (opcode != 2057)
							fail();

						if (readUnsignedShort() == 0)
						{
							readUnsignedShort();
							skip(2);
						}

						int substreamType = readUnsignedShort();

						if (substreamType == 16 || substreamType == 64)
						{
							resumed = 1;
							break;
						}

						if (substreamType == 32)
						{
							if (getSheetLoader() == null)
								continue;

							SheetContext chart = new SheetContext(sheet, new ClientAnchor());
							sheet.getCurrentState().addRecord(chart);
							new SheetRecordParser(chart, this, true).parseRecords();
							chart.setString((short) 896, sheet.name);
							continue;
						}

						String message = strings.getString(1073741882);

						switch (substreamType)
						{
							case 6:
								message = strings.getString(1073741883);
								break;
							case 64:
								message = strings.getString(1073741884);
								break;
							default:
								break;
						}

						sheet.setCellText(0, 0, message);
						view.reset();
						sheet.setColumnWidths(0, 0, 10240, false);
					}

					if (resumed == 0)
					{
						for (int index = book.getCollation().getDefaults().formatCodes.length; index < book.numberFormats.size(); index++)
						{
							com.mirafen.collation.NumberFormat format = getFormat(index, 0, true);

							if (format.getState() == 9)
							{
								formatText.set(strings.format(1073741885, Integer.toString(index)));

								format.compile(book.getCollation(), formatText, null, formatIds);
							}
						}

						if (window.getActiveSheet() >= this.book.getSheetCount())
						{
							window.setActiveSheet(0, this);
						}

						window.applyTo(this.book);

						int styleCount = book.getFormatCount();
						while (styleCount-- > 0)
						{
							CellStyle2 xf = book.getStyle(styleCount);

							if (xf.parentIndex != 4095 && xf.parentIndex >= 0 && xf.parentIndex < book.getFormatCount())
							{
								xf.parent = book.getStyle(xf.parentIndex);
							}
						}

						this.book.shrink();
						this.book.endUpdate();
						this.book.initAll();

						if (uncalced != 0)
							book.recalculate();

						// hidden name carrying compatibility options
						DefinedName optionsName = this.book.findName("?F1?");
						if (optionsName != null)
						{
							String options = optionsName.getText(this.book, 0, 0,
									this.book.getCollation().context(536870912));
							if (options.length() >= 9)
							{
								if (options.charAt(1) == '1')
									this.book.preserveLayout = true;
								if (options.charAt(2) == '1')
									this.book.preserveFonts = true;
								if (options.charAt(3) == '1')
									this.book.preserveCharset = true;
								if (options.charAt(4) == '1')
									this.book.preserveFormats = true;
								if (options.charAt(5) == '1')
									this.book.preserveDefaults = true;
							}
							this.book.deleteName("?F1?");
						}

						handlers.finishAll();

						fillMergedCells();

						for (int i = 0; i < this.book.getSheetCount(); i++)
						{
							if (this.book.getSheet(i).hasAutoFilter())
								this.book.getSheet(i).getAutoFilter().finishLoading();
						}

						return LoadResult.DONE;
					}

					continue;
				}

				case 12:
					book.zoomPercent = readUnsignedShort();
					continue;

				case 13:
					book.autoRecalc |= readBoolean();
					continue;

				case 14:
					book.precisionAsDisplayed = !readBoolean();
					continue;

				case 16:
					book.zoom = readDouble();
					continue;

				case 17:
					book.iterativeFlag = readBoolean();
					continue;

				case 18:
					if (sheetIndex < 0)
					{
						if (readUnsignedShort() != 0)
						{
							if (!protectionFlagsSet)
								book.protectionFlags = 0;
							book.protectionFlags |= 0x80000000;
							protectionFlagsSet = true;
						}
						continue;
					}
					sheet.protectedSheet = readUnsignedShort() != 0;
					continue;

				case 19:
					if (sheetIndex < 0)
					{
						book.passwordHash = (short) readUnsignedShort();
						continue;
					}
					sheet.passwordHash = (short) readUnsignedShort();
					continue;

				case 20:
					if (recordLength > 0)
						sheet.pageSetup.setHeader(readUnicodeString());
					continue;

				case 21:
					if (recordLength > 0)
						sheet.pageSetup.setFooter(readUnicodeString());
					continue;

				case 23:
				{
					SheetLoader loader = getSheetLoader();
					if (loader != null)
					{
						int count = readUnsignedShort();
						for (int i = 0; i < count; i++)
						{
							int book1 = readUnsignedShort();
							short first = readShort();
							short last = readShort();
							loader.addExternSheet(count, i, book1, first, last);
						}
					}
					continue;
				}

				case 24:
				{
					int options = readUnsignedShort();
					readUnsignedByte();
					int nameLength = readUnsignedByte();
					FormulaSource formula = null;
					int reserved = 0;
					int formulaLength = readUnsignedShort();
					readUnsignedShort();
					int sheetNumber = readUnsignedShort();
					readUnsignedByte();
					readUnsignedByte();
					readUnsignedByte();
					readUnsignedByte();

					DefinedName name = book.getOrCreateName(nameIndex++);
					name.hidden = (options & 1) != 0;
					name.function = (options & 2) != 0;
					name.vbProcedure = (options & 4) != 0;
					name.macro = (options & 8) != 0;
					name.complex = (options & 0x10) != 0;
					name.builtin = (options & 0x20) != 0;
					name.functionGroup = (options & 0xfc0) >> 6;
					name.setName(readChars(nameLength));
					name.value = formula == null
							? parseFormula(sheet, 0, 0, this.position, formulaLength, remaining(), 32768)
							: formula;
					if (sheetNumber > 0)
						name.sheet = book.getOrAddSheet(sheetNumber - 1, null);
					continue;
				}

				case 25:
					if (readUnsignedShort() != 0)
					{
						if (!protectionFlagsSet)
							book.protectionFlags = 0;
						book.protectionFlags |= 0x40000000;
						protectionFlagsSet = true;
					}
					continue;

				case 26:
					readPageBreaks(sheet.pageSetup.verticalBreaks, maxRow);
					continue;

				case 27:
					readPageBreaks(sheet.pageSetup.horizontalBreaks, maxColumn);
					continue;

				case 28:
					readNote();
					continue;

				case 29:
				{
					int pane = readUnsignedByte();
					int activeRow = readRowNumber();
					int activeCol = readColumnNumber();
					int activeRef = readUnsignedShort();
					int refCount = readUnsignedShort();

					// the selection of the view's pane: its active range and the active cell
					SelectionList selection = view.selection();
					if (selection.getCount() > 0)
						selection.clear();

					for (int ref = 0; ref < refCount; ref++)
					{
						int firstRow = readUnsignedShort();
						int lastRow2 = readUnsignedShort();
						int firstCol = readUnsignedByte();
						int lastCol = readUnsignedByte();
						if (ref == activeRef)
							selection.selectBounds(firstRow, firstCol, lastRow2, lastCol);
					}

					selection.setAnchor(activeRow, activeCol);
					continue;
				}

				case 35:
				{
					SheetLoader loader = getSheetLoader();
					if (loader != null)
					{
						int options = readUnsignedShort();
						int sheetNumber = readShort() - 1;
						readShort();
						loader.addExternName(readChars(readUnsignedByte()), (options & 1) != 0, sheetNumber);
					}
					continue;
				}

				case 38:
					sheet.pageSetup.leftMargin = readDouble();
					continue;

				case 39:
					sheet.pageSetup.rightMargin = readDouble();
					continue;

				case 40:
					sheet.pageSetup.topMargin = readDouble();
					continue;

				case 41:
					sheet.pageSetup.bottomMargin = readDouble();
					continue;

				case 42:
					if (!compatMode)
						sheet.pageSetup.printRowHeadings = sheet.pageSetup.printColumnHeadings = readBoolean();
					continue;

				case 43:
					sheet.pageSetup.printGridlines = readBoolean();
					continue;

				case 47:
				{
					int start = this.position;
					int encryptionKind = readUnsignedShort();
					readUnsignedShort();
					int version = readUnsignedShort();
					this.position = start;

					if (encryptionKind == 1 && version == 2)
					{
						this.decryptor = new Excel97Encryption((int) stream.position() - remaining(), data,
								this.position, remaining(), passwordSource.value());
					}
					else
					{
						this.decryptor = new EncryptionBase(this.book.getCollation(),
								(int) stream.position() - remaining(), data, this.position, remaining(),
								passwordSource);
					}

										this.book.security.encryptionType = this.decryptor.encryptionType;
					this.book.security.encryptionInfo = java.util.Arrays.copyOf(data, recordLength);
					decrypting = true;
					continue;
				}

				case 49:
				{
					short height = readShort();
					int options = readUnsignedShort();
					int color = readUnsignedShort();
					int weight = readUnsignedShort();
					int script = readUnsignedShort();
					int underline = readUnsignedByte();
					int family = readUnsignedByte();
					int charset = readUnsignedByte();

					if (readUnsignedByte() == 165)
						this.book.preserveCharset = true;

					String fontName = readChars(readUnsignedByte());

					// font index 4 is never stored
					if (fontIndex == 4)
						fontIndex++;

					com.mirafen.textlayout.CellFormat font = book.getOrCreateFormat(fontIndex++);
					font.set(height, weight >= 700, (options & 2) != 0, underline != 0, (options & 8) != 0,
							(options & 0x10) != 0, (options & 0x20) != 0, family, fontName, charset);
					font.setColor(new com.mirafen.textlayout.ColorIndex(normalizeColor(color, 0)));

					if ((script & 1) != 0)
						font.superscript = true;
					if ((script & 2) != 0)
						font.subscript = true;
					continue;
				}

				case 60:
				case 134:
				case 353:
				case 429:
				case 1212:
				case 61882:
				case 63429:
				case 63432:
				case 63441:
				case 63443:
				case 63462:
				case 63473:
				case 63476:
				case 63480:
				case 63482:
					continue;

				case 61:
				{
					WorkbookWindow window = this.window;
					short left = readShort();
					short top = readShort();
					int right = left + readUnsignedShort();
					int bottom = top + readUnsignedShort();
					int options = readUnsignedShort();
					int activeTab = readUnsignedShort();
					int firstTab = readUnsignedShort();
					int selectedTabs = readUnsignedShort();
					double tabRatio = readUnsignedShort() / 1000.0;
					boolean hidden = (options & 1) != 0;
					boolean iconic = (options & 2) != 0;

					alignRight = (options & 0x10) == 0 ? (short) 0 : (short) 2;
					alignLeft = (options & 8) == 0 ? (short) 0 : (short) 2;

					window.setWindow(left, top, right, bottom, activeTab, firstTab, selectedTabs, tabRatio, hidden,
							iconic, compatMode ? window.getTabDisplay() : (short) ((options & 0x20) == 0 ? 0 : 1),
							this);
					continue;
				}

				case 65:
					view.applyLayout(panesFrozen, false, readUnsignedShort(), readUnsignedShort(), readRowNumber(),
							readColumnNumber(), readUnsignedShort());
					continue;

				case 91:
					skip(2);
					this.book.security.passwordHash = (short) readUnsignedShort();
					if (this.book.security.passwordHash != 0)
						this.book.security.reservedUser = readUnicodeString();
					continue;

				case 93:
				{
					if (lastDrawingRecord != 236)
					{
						readObject();
						continue;
					}
					readObjectSubrecords(getDrawingParser().currentShape);
					continue;
				}

				case 94:
					uncalced = 1;
					continue;

				case 95:
					book.recalcBeforeSave = readBoolean();
					continue;

				case 125:
				{
					int firstCol = readUnsignedShort();
					int lastCol = readUnsignedShort();
					int width = readUnsignedShort();
					int xf = readUnsignedShort();
					int options = readUnsignedShort();

					if (lastCol == maxColumn + 1)
						lastCol = maxColumn;

					if (lastCol < firstCol)
						fail();

					sheet.setColumnInfo(firstCol, lastCol, false, width, book.getStyle(xf), (options & 0x700) >> 8,
							(options & 0x1000) != 0, (options & 1) != 0);
					continue;
				}

				case 127:
					if (lastShape instanceof com.mirafen.drawing.PictureObject)
					{
						com.mirafen.drawing.PictureObject picture = (com.mirafen.drawing.PictureObject) lastShape;
						short format = readShort();
						readShort();
						int size = readInt();
						byte[] imageData = new byte[size];
						readBytes(imageData, 0, size);

						// the record names a linked image file, read only from the workbook's folder
						if (format == 129 || format == 130)
						{
							try
							{
								String path = new String(imageData);
								File folder = externalSource != null && externalSource.toFile() != null
										? externalSource.toFile().getAbsoluteFile().getParentFile().getCanonicalFile() : null;
								File linked = folder != null
										? externalSource.resolve(com.mirafen.io.FileSource.fromPath(path)).toFile().getCanonicalFile() : null;
								if (linked == null || !linked.toPath().startsWith(folder.toPath()))
									throw new IOException(path);
								try (FileInputStream file = new FileInputStream(linked))
								{
									int available = file.available();
									imageData = new byte[available];
									if (file.read(imageData) != available)
										imageData = null;
								}
							}
							catch (Exception e)
							{
								imageData = null;
							}
						}

						picture.loadBytes(imageData);
					}
					continue;

				case 129:
				{
					int options = readUnsignedShort();
					sheet.pageSetup.fitToPage = (options & 0x100) != 0;
					sheet.alternateExpressionEval = (options & 0x4000) != 0;
					sheet.rowDefaults.summaryBefore = (options & 0x40) == 0;
					sheet.columnDefaults.summaryBefore = (options & 0x80) == 0;
					continue;
				}

				case 131:
					sheet.pageSetup.centerHorizontally = readBoolean();
					continue;

				case 132:
					sheet.pageSetup.centerVertically = readBoolean();
					continue;

				case 133:
				{
					int offset = this.noStreamPositions ? 0 : readInt();

					if (decrypting)
					{
						this.decryptor.advance(this.position);
						this.decryptor.decrypt(data, this.position, recordLength);
					}

					int visibility = readUnsignedByte();
					int type = readUnsignedByte();
					String name = readChars(readUnsignedByte());

					Sheet2 bound = book.getOrAddSheet(boundSheetCount, null);
					bound.setName(name, false, false);
					bound.streamOffset = offset;
					bound.visibility = (short) (visibility & 3);

					switch (type)
					{
						case 1:
							bound.sheetType = 2;
							break;
						case 2:
							if (getSheetLoader() != null)
								bound.markChartSheet();
							break;
						default:
							break;
					}

					boundSheetCount++;
					continue;
				}

				case 146:
				{
					int count = readUnsignedShort();
					for (int i = 0; i < count; i++)
					{
						int red = readUnsignedByte();
						int green = readUnsignedByte();
						int blue = readUnsignedByte();
						skip(1);
						palette.setColor(i + 8, red << 16 | green << 8 | blue);
					}
					continue;
				}

				case 153:
					sheet.columnDefaults.setDefault(readUnsignedShort(), false);
					continue;

				case 155:
					sheet.getAutoFilter().setFilterMode(true);
					continue;

				case 157:
					sheet.getAutoFilter().setButtonCount(readShort());
					continue;

				case 158:
					sheet.getAutoFilter().read(this);
					continue;

				case 160:
					readSheetScale(sheet);
					continue;

				case 161:
				{
					short paperSize = readShort();
					short scale = readShort();
					sheet.pageSetup.firstPageNumber = readUnsignedShort();
					sheet.pageSetup.fitWidth = readUnsignedShort();
					sheet.pageSetup.fitHeight = readUnsignedShort();
					int options = readUnsignedShort();
					short horizontalResolution = readShort();
					short verticalResolution = readShort();
					sheet.pageSetup.headerMargin = readDouble();
					sheet.pageSetup.footerMargin = readDouble();
					int copies = readUnsignedShort();

					sheet.pageSetup.noPrinterSettings = (options & 4) != 0;
					sheet.pageSetup.blackAndWhite = (options & 8) != 0;

					if (!sheet.pageSetup.noPrinterSettings)
					{
						sheet.pageSetup.paperSize = paperSize;
						sheet.pageSetup.scale = scale;
						sheet.pageSetup.leftToRight = (options & 1) != 0;
						sheet.pageSetup.landscape = (options & 2) == 0;
						sheet.pageSetup.horizontalResolution = horizontalResolution;
						sheet.pageSetup.verticalResolution = verticalResolution;
						sheet.pageSetup.copies = copies;
						sheet.pageSetup.usePageNumber = (options & 0x80) != 0;
					}
					continue;
				}

				case 189:
				{
					int rw = readRowNumber();
					int firstCol = readColumnNumber();

					int lastCol = firstCol + remaining() / 6 - 1;

					setRowRange(rw, lastCol);

					Cell[] array = currentRow.cells;

					int col = firstCol;

					while (col <= lastCol)
					{
						Cell cr = new Cell(sheet, readStyle());

						cr.setNumber(readRkValue());

						array[col++] = cr;
					}
					continue;
				}

				case 190:
				{
					int rw = readRowNumber();
					int firstCol = readColumnNumber();

					int lastCol = firstCol + (remaining() - 1) / 2 - 1;

					setRowRange(rw, lastCol);

					Cell[] a = currentRow.cells;

					int i = firstCol;

					while (i <= lastCol)
					{
						a[i++] = new Cell(sheet, readStyle());
					}
					continue;
				}

				case 211:
					book.macrosDisabled = false;
					continue;

				case 214:
				{
					Cell cellRef = addCell(readRowNumber(), readColumnNumber(), readStyle());

					if (opcode != 253)
					{
						readText(textBuffer, readUnsignedShort());

						com.mirafen.textlayout.RichString c = textBuffer;
						com.mirafen.textlayout.FormatRuns expr = textBuffer.runs;

						if (expr == null)
						{
							cellRef.reserveText(c.length).setText(c);
							continue;
						}

						if (expr.getFont(0) == null)
							expr.set(0, cellRef.style.format);

						cellRef.reserveText(0);
						cellRef.text = new com.mirafen.textlayout.RichString(c, expr);
						continue;
					}

					int index = readInt();
					com.mirafen.collation.StringSink key = sharedStrings[index];
					com.mirafen.textlayout.FormatRuns expr = com.mirafen.textlayout.RichText.getRuns(key);

					int sx = index / 8;
					int b = 1 << index % 8;

					if ((sharedStringUsed[sx] & b) != 0)
					{
						if (expr == null)
						{
							cellRef.reserveText(key.length).setText(key);
							continue;
						}

						if (expr.getFont(0) == null)
							expr.set(0, cellRef.style.format);

						cellRef.reserveText(0);
						cellRef.text = new com.mirafen.textlayout.RichString(key, expr);
						continue;
					}

					sharedStringUsed[sx] |= b;

					cellRef.text = key;
					cellRef.type = 2;

					if (expr != null)
					{
						if (expr.getFont(0) == null)
							expr.set(0, cellRef.style.format);

						cellRef.flags |= 0x800;
					}
					continue;
				}

				case 221:
				{
					readShort();
					continue;
				}

				case 224:
				{
					int fontIdx = readUnsignedShort();
					int formatIdx = readUnsignedShort();
					int protection = readUnsignedShort();
					int alignment = readUnsignedShort();
					int indentOptions = readUnsignedShort();
					int borderLines = readUnsignedShort();
					int borderColors = readUnsignedShort();
					int lowColors = readUnsignedShort();

					CellStyle2 xf = new CellStyle2();

					int colorBits = lowColors | readUnsignedShort() << 16;
					int fillColors = readUnsignedShort();
					int foreground = fillColors & 0x7f;
					int background = (fillColors & 0x3f80) >> 7;

					if (com.mirafen.format.PatternTypes.swapsColors((colorBits & 0xfc000000) >> 26))
					{
						int swap = foreground;
						foreground = background;
						background = swap;
					}

					short rotation = (short) toRotation((alignment & 0xff00) >> 8);

					xf.init(book.getFont(fontIdx), getFormat(formatIdx, 0, true), book.getOrCreateFont(0),
							(protection & 1) != 0, (protection & 2) != 0, (protection & 4) != 0,
							(protection & 8) != 0, (protection & 0xfff0) >> 4, null, (short) (alignment & 7),
							indentOptions & 0xf, (alignment & 8) != 0, (short) ((alignment & 0x70) >> 4), rotation,
							false, (short) ((indentOptions & 0xc0) >> 6), (indentOptions & 0x400) != 0,
							(indentOptions & 0x800) != 0, (indentOptions & 0x1000) != 0,
							(indentOptions & 0x2000) != 0, (indentOptions & 0x4000) != 0,
							(indentOptions & 0x8000) != 0, (colorBits & 0xfc000000) >> 26,
							normalizeColor(foreground, 1), normalizeColor(background, 0), (fillColors & 0x4000) != 0);

					if ((indentOptions & 0x10) != 0)
						xf.shrinkToFit = (indentOptions & 0x10) != 0;

					// left, right, top, bottom as BIFF keeps them (right in bits 4-7, top in 8-11)
					xf.borders.set(borderLines & 0xf, (borderLines & 0xf0) >> 4, (borderLines & 0xf00) >> 8,
							(borderLines & 0xf000) >> 12, (colorBits & 0x1e00000) >> 21,
							new com.mirafen.textlayout.ColorIndex(normalizeColor(borderColors & 0x7f, 0)),
							new com.mirafen.textlayout.ColorIndex(normalizeColor((borderColors & 0x3f80) >> 7, 0)),
							new com.mirafen.textlayout.ColorIndex(normalizeColor(colorBits & 0x7f, 0)),
							new com.mirafen.textlayout.ColorIndex(normalizeColor((colorBits & 0x3f80) >> 7, 0)),
							new com.mirafen.textlayout.ColorIndex(normalizeColor((colorBits & 0x1fc000) >> 14, 0)),
							(borderColors & 0x8000) != 0, (borderColors & 0x4000) != 0);

					book.formatTable.add(xf);
					continue;
				}

				case 229:
				{
					int count = readUnsignedShort();

					for (int i = 0; i < count; i++)
					{
						int startRow = readRowNumber();
						int endRow = readRowNumber();

						int startCol = readColumnNumber();
						int endCol = readColumnNumber();

						if (startRow != endRow || startCol != endCol)
						{
							sheet.mergeCells(startRow, startCol, endRow, endCol, false);

							RangeIterator cells = new RangeIterator(sheet, startRow, startCol, endRow, endCol);

							if (cells.start())
							{
								do
									cells.cell.style.merged = true;
								while (cells.nextCell());
							}
						}
					}
					continue;
				}

				case 235:
				{
					int loc = this.position;
					this.position = recordLength;
					getDrawingParser().parse(book.takeDrawContext(), book, data, loc, recordLength);
					continue;
				}

				case 236:
				{
					int loc = this.position;
					this.position = recordLength;

					getDrawingParser().parse(currentSheet, currentSheet.getCurrentState(), data, loc, recordLength);
					bind(currentSheet.getCurrentState().getHandle(), currentSheet.getCurrentState());
					lastDrawingRecord = 236;
					continue;
				}

				case 237:
				{
					int loc = this.position;
					this.position = recordLength;

					getDrawingParser().parse(null, currentSheet, data, loc, recordLength);
					continue;
				}

				case 252:
				{
					skip(4);
					int count = readInt();

					sharedStrings = new com.mirafen.collation.StringSink[count];

					sharedStringUsed = new byte[(count + 7) / 8];

					for (int id = 0; id < count; id++)
					{
						sharedStrings[id] = readText((com.mirafen.textlayout.RichString) null, readUnsignedShort());
					}
					continue;
				}

				case 253:
				{
					Cell cellRef = addCell(readRowNumber(), readColumnNumber(), readStyle());

					if (opcode != 253)
					{
						readText(textBuffer, readUnsignedShort());

						com.mirafen.collation.StringSink c = textBuffer;
						com.mirafen.textlayout.FormatRuns expr = textBuffer.runs;

						if (expr == null)
						{
							cellRef.reserveText(c.length).setText(c);
							continue;
						}

						if (expr.getFont(0) == null)
							expr.set(0, cellRef.style.format);

						cellRef.reserveText(0);
						cellRef.text = new com.mirafen.textlayout.RichString(c, expr);
						continue;
					}

					int index = readInt();
					com.mirafen.collation.StringSink key = sharedStrings[index];
					com.mirafen.textlayout.FormatRuns expr = com.mirafen.textlayout.RichText.getRuns(key);

					int sx = index / 8;
					int b = 1 << index % 8;

					// a shared string used a second time is copied
					if ((sharedStringUsed[sx] & b) != 0)
					{
						if (expr == null)
						{
							cellRef.reserveText(key.length).setText(key);
							continue;
						}

						if (expr.getFont(0) == null)
							expr.set(0, cellRef.style.format);

						cellRef.reserveText(0);
						cellRef.text = new com.mirafen.textlayout.RichString(key, expr);
						continue;
					}

					sharedStringUsed[sx] |= b;

					cellRef.text = key;
					cellRef.type = 2;

					if (expr != null)
					{
						if (expr.getFont(0) == null)
							expr.set(0, cellRef.style.format);

						cellRef.flags |= 0x800;
					}
					continue;
				}

				case 421:
					readAuxiliaryRecord();
					continue;

				case 430:
				{
					SheetLoader loader = getSheetLoader();
					if (loader != null)
					{
						boolean selfReference = false;
						boolean addIn = false;
						int sheetCount = readUnsignedShort();
						String path = null;
						String[] sheetNames = null;

						if (remaining() == 2 && data[2] == 1)
						{
							if (data[3] == 4)
								selfReference = true;
							else if (data[3] == 58)
								addIn = true;
						}

						if (!selfReference && !addIn)
						{
							readText(textBuffer, readUnsignedShort());

							if (textBuffer.charAt(0) != '\u0001')
							{
								String fileName = textBuffer.toString();
								String[] names = new String[sheetCount];
								for (int i = 0; i < sheetCount; i++)
									names[i] = readUnicodeString();
								loader.addSupportingBook(selfReference, addIn, fileName, names);
								continue;
							}

							if (textBuffer.charAt(1) == '\u0005')
							{
								textBuffer.keepRight(textBuffer.length - 3);
								String fileName = textBuffer.toString();
								String[] names = new String[sheetCount];
								for (int i = 0; i < sheetCount; i++)
									names[i] = readUnicodeString();
								loader.addSupportingBook(selfReference, addIn, fileName, names);
								continue;
							}

							textBuffer.keepRight(textBuffer.length - 1);

							// decode the encoded file path characters
							int index = textBuffer.length;
							while (index-- > 0)
							{
								switch (textBuffer.charAt(index))
								{
									case '\u0001':
										if (textBuffer.charAt(index + 1) == '@')
										{
											textBuffer.chars[index] = textBuffer.chars[index + 1] = File.separatorChar;
											continue;
										}
										textBuffer.chars[index] = textBuffer.chars[index + 1];
										textBuffer.chars[index + 1] = ':';
										textBuffer.insertChar('\\', index + 2);
										continue;
									case '\u0002':
									case '\u0003':
										textBuffer.chars[index] = File.separatorChar;
										continue;
									case '\u0004':
										textBuffer.chars[index] = textBuffer.chars[index + 1] = '.';
										textBuffer.insertChar(File.separatorChar, index + 2);
										continue;
									case '\u0005':
									case '\u0006':
									case '\u0007':
									case '\b':
										textBuffer.replace(index, 1, new com.mirafen.collation.StringSink());
										continue;
									default:
										continue;
								}
							}

							String fileName = textBuffer.toString();
							String[] names = new String[sheetCount];
							for (int i = 0; i < sheetCount; i++)
								names[i] = readUnicodeString();
							loader.addSupportingBook(selfReference, addIn, fileName, names);
							continue;
						}

						loader.addSupportingBook(selfReference, addIn, path, sheetNames);
					}
					continue;
				}

				case 432:
				{
					ConditionalRuleSet format = ConditionalRuleSet.create(sheet);
					readUnsignedShort();
					format.setRecalc((readUnsignedShort() & 1) != 0);
					readRowNumber();
					readRowNumber();
					readColumnNumber();
					readColumnNumber();

					int count = readUnsignedShort();

					if (count == 0)
					{
						conditionalFormat = null;
						continue;
					}

					for (int j = 0; j < count; j++)
					{
						int firstRow = readRowNumber();
						int lastRow2 = readRowNumber();
						int firstCol = readColumnNumber();
						format.addRange(firstRow, firstCol, lastRow2, readColumnNumber());
					}

					conditionalFormat = format;
					sheet.addConditionalFormat(format);
					continue;
				}

				case 433:
					if (conditionalFormat != null)
					{
						ConditionalRule rule = new ConditionalRule(sheet);
						rule.setRuleType((short) readUnsignedByte());
						rule.setOperator((short) readUnsignedByte());
						int firstUnused = 0;
						int secondUnused = 0;
						int firstLength = readUnsignedShort();
						int secondLength = readUnsignedShort();
						DifferentialFormat format = new DifferentialFormat();
						readDifferentialFormat(format);
						format.applyTo(rule);
						if (firstLength > 0)
							rule.first.formula = parseFormula(sheet, 0, 0, this.position, firstLength, firstLength, 0);
						if (secondLength > 0)
							rule.second.formula = parseFormula(sheet, 0, 0, this.position + firstLength, secondLength,
									secondLength, 0);
						conditionalFormat.addRule(rule);
					}
					continue;

				case 434:
					new ViewFlags().read(this);
					continue;

				case 442:
					if (sheetIndex < 0)
					{
						book.currentName = readUnicodeString();
						continue;
					}
					sheet.codeName = readUnicodeString();
					continue;

				case 445:
					book.macrosDisabled = true;
					continue;

				case 446:
				{
					DataValidation validation = new DataValidation(sheet);
					validation.read(this);
					sheet.addValidation(validation);
					continue;
				}

				case 512:
				{
					readInt();
					int last = readInt();
					if (last > 0)
						sheet.getOrCreateRow(last - 1);
					continue;
				}

				case 513:
				{
					addCell(readRowNumber(), readColumnNumber(), readStyle());
					continue;
				}

				case 515:
					addCell(readRowNumber(), readColumnNumber(), readStyle()).setNumber(readDouble());
					continue;

				case 516:
				{
					Cell cellRef = addCell(readRowNumber(), readColumnNumber(), readStyle());

					if (opcode != 253)
					{
						readText(textBuffer, readUnsignedShort());

						com.mirafen.textlayout.RichString c = textBuffer;
						com.mirafen.textlayout.FormatRuns expr = textBuffer.runs;

						if (expr == null)
						{
							cellRef.reserveText(c.length).setText(c);
							continue;
						}

						if (expr.getFont(0) == null)
							expr.set(0, cellRef.style.format);

						cellRef.reserveText(0);
						cellRef.text = new com.mirafen.textlayout.RichString(c, expr);
						continue;
					}

					int index = readInt();
					com.mirafen.collation.StringSink key = sharedStrings[index];
					com.mirafen.textlayout.FormatRuns expr = com.mirafen.textlayout.RichText.getRuns(key);

					int sx = index / 8;
					int b = 1 << index % 8;

					if ((sharedStringUsed[sx] & b) != 0)
					{
						if (expr == null)
						{
							cellRef.reserveText(key.length).setText(key);
							continue;
						}

						if (expr.getFont(0) == null)
							expr.set(0, cellRef.style.format);

						cellRef.reserveText(0);
						cellRef.text = new com.mirafen.textlayout.RichString(key, expr);
						continue;
					}

					sharedStringUsed[sx] |= b;

					cellRef.text = key;
					cellRef.type = 2;

					if (expr != null)
					{
						if (expr.getFont(0) == null)
							expr.set(0, cellRef.style.format);

						cellRef.flags |= 0x800;
					}
					continue;
				}

				case 517:
				{
					Cell cell = addCell(readRowNumber(), readColumnNumber(), readStyle());
					int value = readUnsignedByte();
					if (readUnsignedByte() != 0)
					{
						cell.setError(value);
						continue;
					}
					cell.setBoolean(value != 0);
					continue;
				}

				case 519:
				{
					int length = readUnsignedShort();

					if (formulaCell == null)
						fail();

					readText(textBuffer, length);

					formulaCell.reserveText(length).setText(textBuffer);
					continue;
				}

				case 520:
				{
					int rw = readRowNumber();
					int firstCol = readUnsignedShort();
					int lastCol = readUnsignedShort();
					int height = readUnsignedShort();
					readUnsignedShort();
					readUnsignedShort();
					int options = readUnsignedShort();
					int xf = readUnsignedShort() & 0xfff;

					if (firstCol < 0 || firstCol > lastCol || lastCol > 16384)
						fail();

					if (lastCol > 0)
						sheet.getOrCreateRow(rw).reserve(lastCol - 1);

					boolean autoHeight = (options & 0x40) == 0;
					int rowHeight = height & 0x7fff;

					sheet.setRowInfo(rw, rw,
							resolveRowHeight(sheet.rowDefaults.defaultHeight, sheet.rowDefaults.zeroHeight, autoHeight,
									rowHeight),
							(options & 0x40) == 0, rowHeight,
							(options & 0x80) == 0 ? book.getDefaultStyle() : book.getStyle(xf), options & 7,
							(options & 0x10) != 0, (options & 0x20) != 0);
					continue;
				}

				case 549:
				{
					int options = readUnsignedShort();
					int height = readUnsignedShort();
					sheet.rowDefaults.setDefault(height, (options & 1) == 0);
					if ((options & 2) != 0)
						sheet.rowDefaults.setRange(0, 1048575, true);
					continue;
				}

				case 574:
					readSheetFlags(book, sheet);
					continue;

				case 638:
					addCell(readRowNumber(), readColumnNumber(), readStyle()).setNumber(readRkValue());
					continue;

				case 1054:
				{
					int index = readUnsignedShort();
					readFormatString();
					com.mirafen.collation.NumberFormat format = getFormat(index, index, false);
					if (!format.compile(book.getCollation(), formulaBuffer, null, formatIds))
					{
						formulaBuffer.trim();
						format.pattern = new com.mirafen.collation.StringSink(formulaBuffer.toString());
					}
					continue;
				}

				case 2057:
					if (recordCount <= 2)
					{
						if (!this.noStreamPositions && remaining() >= 12)
						{
							skip(8);
							int history = readInt();
							this.book.savedOnWindows = (history & 8) != 0;
							this.book.savedOnMac = (history & 0x10) != 0;
							this.book.savedByBeta = (history & 0x20) != 0;
							this.book.savedOnRisc = (history & 0x100) != 0;
						}
						continue;
					}

					// skip an embedded substream
					do
					{
						readNextRecord();
					}
					while (opcode != 10);
					continue;

				case 2146:
				{
					byte[] raw = new byte[recordLength];
					System.arraycopy(data, this.position - 2, raw, 0, recordLength);
					readShort();
					readInt();
					readInt();
					readInt();
					short tabColor = readShort();
					sheet.setExtensionData(raw);
					sheet.setTabColor(tabColor);
					continue;
				}

				case 2150:
				{
					int start = 14;
					readUnsignedShort();
					skip(8);
					int options = readUnsignedByte();

					if ((options & 1) != 0)
					{
						try
						{
							readHeaderFooterImages();
							continue;
						}
						catch (Exception e)
						{
							e.printStackTrace();
							continue;
						}
					}

					if ((options & 2) != 0)
					{
						com.mirafen.drawing.HeaderFooterDrawing drawing = getHeaderFooterDrawing();
						drawing.active = true;
						getHeaderFooterParser().parse(drawing, book, data, start, recordLength);
					}
					continue;
				}

				case 2151:
					skip(17);
					if (remaining() >= 4)
					{
						sheet.protectionOptions = readInt();
						sheet.hasProtectionOptions = true;
					}
					continue;

				case 2172:
				{
					readShort();
					readInt();
					readInt();
					readShort();
					readShort();
					long reserved = readInt();
					continue;
				}

				case 2173:
				{
					byte[] raw = new byte[recordLength];
					System.arraycopy(data, this.position - 2, raw, 0, recordLength);
					readShort();
					readInt();
					readInt();
					readShort();
					short xfIndex = readShort();

					if (xfIndex >= book.getFormatCount())
						continue;

					CellStyle2 xf = book.getStatAt(xfIndex);
					if (xf != null)
						xf.extensionData = raw;

					readShort();
					short count = readShort();

					for (int i = 0; i < count; i++)
						readXfExtension(xf);
					continue;
				}

				case 2187:
					readSheetPane(book, sheet);
					continue;

				case 2204:
				{
					PageSetup.HeaderFooterOptions options = sheet.pageSetup.getHeaderFooterOptions();
					readShort();
					skip(8);
					skip(16);
					short flags = readShort();
					boolean differentOddEven = (flags & 1) != 0;
					boolean differentFirst = (flags & 2) != 0;
					boolean scaleWithDocument = (flags & 4) != 0;
					boolean alignWithMargins = (flags & 8) != 0;
					short evenHeaderLength = readShort();
					short evenFooterLength = readShort();
					short firstHeaderLength = readShort();
					short firstFooterLength = readShort();

					if (evenHeaderLength > 0)
						options.evenHeader = readUnicodeString();
					if (evenFooterLength > 0)
						options.evenFooter = readUnicodeString();
					if (firstHeaderLength > 0)
						options.firstHeader = readUnicodeString();
					if (firstFooterLength > 0)
						options.firstFooter = readUnicodeString();

					options.differentOddEven = differentOddEven;
					options.differentFirst = differentFirst;
					options.scaleWithDocument = scaleWithDocument;
					options.alignWithMargins = alignWithMargins;
					continue;
				}

				case 63442:
					readExtraStrings();
					continue;

				case 63450:
				{
					short count = readShort();
					if (count > 0)
					{
						this.book.ensureSheetParts(count);

						if (++auxSheetIndex != 0)
							fail();

						sheet = currentSheet = this.book.getSheetPart(auxSheetIndex).getSheet();
						view = sheet.getView();

						lastRow = -1;

						PageSetup setup = sheet.pageSetup;
						sheet.pageSetup.extraFooter = "";
						setup.extraHeader = "";

						readNextRecord();

						if (opcode != 2057)
							fail();
					}
					continue;
				}

				case 63453:
				{
					readInt();
					continue;
				}

				case 63456:
				{
					short first = readShort();
					short second = readShort();
					getSheetLoader().setVersionInfo(first, second);
					continue;
				}

				case 63457:
					getSheetLoader().setLinkPath(readUnicodeString());
					getSheetLoader().setLinkFile(readUnicodeString());
					getSheetLoader().setLinkSheet(readUnicodeString());
					continue;

				case 63466:
				{
					compatMode = true;

					short[] extra = new short[14];

					for (int i = 0; i < 10; i++)
					{
						extra[i] = readShort();
					}

					WorkbookWindow window = this.window;

					boolean sameCharnot = (extra[9] & 0x01) != 0;

					short autoSizeSetter = (short) (extra[9] >> 1 & 0x7);

					if (autoSizeSetter > 2)
						autoSizeSetter = 1;

					boolean smartStretchDisable = (extra[9] & 0x0010) != 0;
					boolean allowOverwriteDisable = (extra[9] & 0x0020) != 0;
					boolean alwaysDisable = (extra[9] & 0x0040) != 0;
					boolean noLineBreak = (extra[9] & 0x0080) != 0;

					window.setEditOptions(sameCharnot, autoSizeSetter, smartStretchDisable,
							allowOverwriteDisable, alwaysDisable,
							noLineBreak, (extra[4] & 0x02) != 0, (extra[4] & 0x04) != 0, this);

					book.forceFullCalc = (extra[4] & 0x01) != 0;

					if (remaining() >= 8)
					{
						for (int i = 10; i < 14; i++)
						{
							extra[i] = readShort();
						}

						double ds = extra[12] / 500.0d;

						window.setScrollOptions(extra[10], extra[11], ds, extra[13], this);
					}
					continue;
				}

				case 63467:
				{
					int originX = readUnsignedShort();
					int originY = readUnsignedShort();
					readUnsignedShort();
					view.setMinSize(originX, originY, this);
					if (remaining() != 0)
					{
						readUnsignedShort();
						readUnsignedShort();
						readUnsignedShort();
						int colors = readUnsignedShort();
						int flags = readUnsignedShort();
						if ((colors & 0x8000) != 0)
							view.setCounts(normalizeColor((colors & 0x7f00) >> 8, 1), normalizeColor(colors & 0x7f, 2),
									this);
						view.restoreFlags((flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, this);
					}
					continue;
				}

				case 63468:
					sheet.setColumnTitle(readColumnNumber(), readUnicodeString());
					continue;

				case 63469:
					sheet.setRowTitle(readRowNumber(), readUnicodeString());
					continue;

				case 63470:
					sheet.setCaption(readUnicodeString());
					continue;

				case 63471:
					sheet.titleStyle = book.getStyle(readUnsignedShort());
					sheet.rowTitleStyle = book.getStyle(readUnsignedShort());
					sheet.columnTitleStyle = book.getStyle(readUnsignedShort());
					sheet.setRowTitleWidth(readUnsignedShort(), false);
					sheet.setColumnTitleHeight(readUnsignedShort(), false);
					continue;

				case 63472:
				{
					int displayFlags = readUnsignedShort();
					int options = readUnsignedShort();
					int originX = readPackedInt();
					int originY = readPackedInt();
					int leftCol = readColumnNumber();
					int topRow = readRowNumber();
					short first = (short) (displayFlags & 7);
					short second = (short) (displayFlags >> 3 & 7);
					short third = (short) (displayFlags >> 6 & 7);
					boolean option1 = (options & 1) != 0;
					boolean option2 = (options & 2) != 0;
					boolean option3 = (options & 4) != 0;
					boolean option4 = (options & 8) != 0;
					boolean option5 = (options & 0x10) != 0;
					boolean option6 = (options & 0x20) != 0;
					boolean option7 = (options & 0x40) != 0;
					boolean option8 = (options & 0x80) != 0;
					boolean printOption1 = (options & 0x100) != 0;
					boolean printOption2 = (options & 0x200) != 0;
					boolean option11 = (options & 0x400) != 0;
					boolean option12 = (options & 0x800) != 0;
					boolean option13 = (options & 0x1000) != 0;
					boolean sheetOption = (options & 0x2000) != 0;
					view.restoreState(originX, originY, leftCol, topRow, first, second, third, option1, option2,
							option3, option4, option5, option6, option7, option8, option11, option12, option13,
							(options & 0x4000) != 0, (options & 0x8000) != 0, this);
					sheet.applyDisplayFlag(sheetOption, this);
					sheet.pageSetup.setPrintOptions(printOption1, printOption2);
					continue;
				}

				case 63474:
				{
					short type = 1;
					CellStyle2 style = book.getDefaultStyle();
					double number = 0.0;
					com.mirafen.textlayout.RichString text = new com.mirafen.textlayout.RichString();
					FormulaSource formula = null;
					int row = -1;
					int col = -1;
					Object extra = null;
					Cell[] cells = null;

					while (true)
					{
						int flags = readIndexFlags();

						if ((flags & 0x400000) != 0)
							continue records;

						if ((flags & 1) != 0)
							type = (short) readUnsignedByte();

						if ((flags & 2) != 0)
							number = readDouble();

						if ((flags & 0x100) != 0)
							readRichText(text);

						if ((flags & 8) != 0)
							style = readStyle();

						if ((flags & 0x10) != 0)
							formula = readFormulaReference(0);

						String label = (flags & 0x200) == 0 ? null : readUnicodeString();

						int nextRow = (flags & 0x20) == 0 ? (flags & 0x80) == 0 ? row : row - 1 : readRowNumber();

						col = (flags & 0x40) == 0 ? col - 1 : readColumnNumber();

						if (nextRow != row)
						{
							row = nextRow;
							CellRow cellRow = sheet.getOrCreateRow(nextRow);
							cellRow.ensureColumn(col, true);
							cells = cellRow.cells;
						}

						Cell cell = cells[col] = formula == null ? new Cell(sheet, style)
								: getSheetEvents().createFormulaCell(sheet, style, row, col, formula);

						if ((cell.type = (byte) type) == 2)
						{
							com.mirafen.textlayout.FormatRuns runs = text.runs;

							if (runs == null)
							{
								cell.text = new com.mirafen.collation.StringSink(text);
								continue;
							}

							cell.text = new com.mirafen.textlayout.RichString(text, runs);
							cell.flags |= 0x800;
							continue;
						}

						if (type != 0)
							cell.number = number;
					}
				}

				case 63475:
				{
					SheetLoader loader = getSheetLoader();
					if (loader != null)
						loader.readExternalData(this);
					continue;
				}

				case 63486:
					readObject();
					continue;

				case 63487:
					if (lastShape != null)
						lastShape.setString((short) 896, readUnicodeString());
					continue;

				default:
					if (!handlers.handleAny(opcode, sheet))
					{
					}
					continue;
			}
		}
	}

	void fillMergedCells()
	{
		int count = book.getSheetCount();

		for (int i = 0; i < count; i++)
		{
			Sheet2 sheet = book.getSheetAt(i);
			for (int m = 0; m < sheet.getMergedRegionCount(); m++)
			{
				RangeBase area = sheet.getMergedRegion(m).getBounds();
				int firstRow = area.firstRow();
				int firstCol = area.firstColumn();
				int lastRow = area.lastRow();
				int lastCol = area.lastColumn();

				for (int row = firstRow; row <= lastRow; row++)
				{
					for (int col = firstCol; col <= lastCol; col++)
					{
						if (sheet.getCell(row, col) == null)
						{
							Cell cell = sheet.createCell(row, col, false, true, false);
							cell.style = book.formatTable.refresh(cell.style, true);
						}
					}
				}
			}
		}
	}

	void readPageBreaks(PageBreaks breaks, int limit) throws Exception
	{
		int count = breaks.count = readUnsignedShort();
		int stored = 0;
		int[] positions = new int[count];
		int withRange = remaining() == 6 * count ? 1 : 0;

		for (int i = 0; i < count; i++)
		{
			int position = readUnsignedShort();

			if (withRange != 0)
			{
				int start = readUnsignedShort();
				int end = readUnsignedShort();

				if (start != 0 || end != limit)
				{
					System.out.println("partial page break found:rc1 " + start + " rc2 " + end);
				}
			}

			positions[stored++] = position;
		}

		breaks.positions = positions;
		breaks.count = stored;
	}

	/**
	 * The number format at the index of the workbook's table. A missing one is made: with
	 * placeholder set an unset format (a FORMAT record or the defaults give its code later),
	 * else a format of the index.
	 */
	com.mirafen.collation.NumberFormat getFormat(int index, int formatIndex, boolean placeholder)
	{
		com.mirafen.collation.NumberFormat format = index < book.numberFormats.size() ? book.getStyleAt(index) : null;
		if (format == null)
		{
			if (!placeholder)
				return book.defineNumberFormat(index, formatIndex, false);
			// a format without a code (unset) until a FORMAT record or the workbook's built-in
			// formats (initAll at the end of the globals) give it one
			book.numberFormats.ensureSize(index + 1);
			book.numberFormats.set(index, format = new com.mirafen.collation.NumberFormat(-1, false));
		}
		return format;
	}

	final CellStyle2 readStyle() throws Exception
	{
		return styles.resolve(readUnsignedShort());
	}

	final void readFormatString() throws com.mirafen.collation.FormulaException, IOException
	{
		readText(textBuffer, readUnsignedShort());
		formulaBuffer.copyFrom(textBuffer);
	}

	private SourceReader sourceReader;

	/**
	 * The reader of the record that tells where a pivot cache takes its records from.
	 */
	public SourceReader getSourceReader()
	{
		if (sourceReader == null)
			sourceReader = new SourceReader();
		return sourceReader;
	}

	/**
	 * Reads the source of a pivot cache out of the record the reader is at: DCONREF (an area of
	 * a sheet), DCONNAME (a defined name) or DCONBIN (a built-in name). A source outside the
	 * workbook, or one the workbook does not hold, gives null.
	 */
	public class SourceReader
	{
		public CacheSource read(RecordReader in, boolean local) throws Exception
		{
			switch (in.opcode)
			{
				case 81:
				{
					int top = in.readUnsignedShort();
					int bottom = in.readUnsignedShort();
					int left = in.readUnsignedByte();
					int right = in.readUnsignedByte();
					String path = in.readChars(in.readUnsignedShort());
					Sheet2 sheet = local ? sheetOfPath(path) : null;
					return sheet != null ? new CacheSource.SheetArea(sheet, top, left, bottom, right) : null;
				}

				case 82:
					return local ? areaOfName(in.readChars(in.readUnsignedShort())) : null;

				case 437:
				{
					int code = in.readUnsignedShort();
					return local ? areaOfName(DefinedName.builtinName(code)) : null;
				}

				default:
					return null;
			}
		}

		/** the sheet of this workbook a source path names (its first character tells the kind) */
		private Sheet2 sheetOfPath(String path)
		{
			int start = 0;
			while (start < path.length() && path.charAt(start) < ' ')
				start++;
			String name = path.substring(start);
			if (name.startsWith("["))
				return null;
			return name.length() > 0 ? book.findSheet(name) : null;
		}

		/** the area a defined name of the workbook refers to */
		private CacheSource areaOfName(String name)
		{
			DefinedName defined = name != null ? book.findName(name) : null;
			Formula formula = defined != null ? defined.getFormula() : null;
			Range area = new Range();
			if (!(formula instanceof CellRef) || !((CellRef) formula).getRange(area))
				return null;
			Sheet2 sheet = formula instanceof com.mirafen.formula.FormulaCell
					? ((com.mirafen.formula.FormulaCell) formula).getRange() : null;
			if (sheet == null)
				sheet = defined.getSheet();
			if (sheet == null)
				return null;
			return new CacheSource.SheetArea(sheet, area.getTop2(), area.getLeft(), area.getBottom(), area.getRight());
		}
	}

	/**
	 * Reads the differential format of a pivot area format (the SXDXF record after SXFORMAT)
	 * into the format's style: the workbook's default style with the parts the record changes.
	 */
	public void readFormat(com.mirafen.pivot.RuleView format) throws IOException
	{
		DifferentialFormat parts = new DifferentialFormat();
		try
		{
			readDifferentialFormat(parts);
		}
		catch (com.mirafen.collation.FormulaException e)
		{
			// a number format the record names that can not be read
			throw new com.mirafen.collation.RecordFormatException();
		}
		CellStyle2 style = new CellStyle2();
		style.setFrom(book.getDefaultStyle());
		parts.applyTo(style, book);
		format.setStyle(book.internStyle(style));
	}

	/**
	 * The height of a row of a ROW record: a row of automatic height that the record gives no
	 * height of its own takes the sheet's default height (0 when the default rows are hidden);
	 * otherwise the height the record gives.
	 */
	static int resolveRowHeight(int defaultHeight, boolean zeroHeight, boolean autoHeight, int rowHeight)
	{
		if (autoHeight && rowHeight == 0)
			return zeroHeight ? 0 : defaultHeight;
		return rowHeight;
	}

	public static int normalizeColor(int index, int fallback)
	{
		return index <= 63 ? index : index <= 65 ? index - 64 : fallback;
	}

	final void setRowRange(int row, int col)
	{
		if (row != lastRow)
		{
			Sheet2 sheet = currentSheet;
			lastRow = row;
			currentRow = sheet.getOrCreateRow(row);
			rowLength = currentRow.size();
		}

		if (col >= rowLength)
		{
			currentRow.setLength(rowLength = col + 1, true);
		}
	}

	final Cell addCell(int row, int col, CellStyle2 style) throws CellException
	{
		setRowRange(row, col);
		return currentRow.cells[col] = new Cell(currentSheet, style);
	}

	final FormulaSource readFormulaReference(int flags) throws Exception
	{
		int index = readInt();

		if (index == -1)
			return null;

		SheetLoader loader = getSheetLoader();

		if (loader == null)
			return null;

		return loader.lookupFormula(index, flags);
	}

	final FormulaSource parseFormula(Sheet2 sheet, int row, int col, int start, int length, int available, int flags)
			throws Exception
	{
		if (available > 0)
		{
			if (available < length || start + available > recordLength)
				fail();

			SheetLoader loader = getSheetLoader();

			if (loader != null)
				return loader.parseFormula(data, start, length, available, sheet, row, col, flags);
		}

		return null;
	}

	private void readExtraStrings() throws Exception
	{
		if (getLoadOptions().keepsExtraStrings() || getInput() != null)
		{
			readUnicodeString();
			readUnicodeString();
		}
	}

	void readObject() throws Exception
	{
		com.mirafen.drawing.FormattedCell shape = null;
		ClientAnchor anchor = new ClientAnchor();
		DrawableObject info = new DrawableObject();

		skip(4);

		info.type = readShort();
		info.id = readUnsignedShort();

		int options = readUnsignedShort();

		anchor.lockY = (options & 2) == 0;
		anchor.lockX = (options & 6) == 0;

		anchor.setLeftColumn(readUnsignedShort());
		anchor.setLeftOffset(readShort());
		anchor.setTopRow(readUnsignedShort());
		anchor.setTopOffset(readShort());
		anchor.setRightColumn(readUnsignedShort());
		anchor.setRightOffset(readShort());
		anchor.setBottomRow(readUnsignedShort());
		anchor.setBottomOffset(readShort());

		int trailing = readUnsignedShort();
		skip(2);
		int nameLength = readUnsignedByte();
		skip(3);

		switch (info.type)
		{
			case 1:
			{
				TextShape line = new TextShape(currentSheet.getCurrentState(), anchor, (short) 2);
				line.applyStyle();
				shape = line;
				readLineStyle(shape, info);
				readArrows(shape);

				switch (readUnsignedByte())
				{
					case 0:
						shape.setFlipHorizontal(false);
						shape.setFlipVertical(false);
						break;
					case 1:
						shape.setFlipHorizontal(true);
						shape.setFlipVertical(false);
						break;
					case 2:
						shape.setFlipHorizontal(true);
						shape.setFlipVertical(true);
						break;
					case 3:
						shape.setFlipHorizontal(false);
						shape.setFlipVertical(true);
						break;
					default:
						break;
				}

				skip(1);
				readObjectTail(shape, trailing, nameLength);
				break;
			}

			case 2:
			{
				TextShape rectangle = new TextShape(currentSheet.getCurrentState(), anchor, (short) 0);
				rectangle.applyStyle();
				shape = rectangle;
				readObjectStyle(shape, info);
				readObjectTail(shape, trailing, nameLength);
				break;
			}

			case 3:
			{
				TextShape oval = new TextShape(currentSheet.getCurrentState(), anchor, (short) 1);
				oval.applyStyle();
				shape = oval;
				readObjectStyle(shape, info);
				readObjectTail(shape, trailing, nameLength);
				break;
			}

			case 5:
			{
				SheetContext chart = new SheetContext(currentSheet, anchor);
				chart.getEngine().prepareChart();
				shape = chart;
				readObjectStyle(shape, info);
				skip(2);
				skip(16);
				readObjectTail(shape, trailing, nameLength);
				new SheetRecordParser(chart, this, false).parseRecords();
				break;
			}

			case 6:
			{
				TextShape textBox = new TextShape(currentSheet.getCurrentState(), anchor, (short) 3);
				textBox.applyStyle();
				shape = textBox;
				readObjectStyle(shape, info);

				short textLength = readShort();
				skip(2);
				short runsLength = readShort();
				skip(4);

				if (shape.text == null)
					shape.text = new TextObject();
				com.mirafen.textlayout.TextFormat format = shape.text.getTextFormat();
				readTextAlignment(format);
				skip(12);
				readObjectTail(shape, trailing, nameLength);

				com.mirafen.util.FormulaContext saved = beginObjectFormula();
				String text = readChars(textLength);
				endObjectFormula(saved);

				if (position % 2 != 0)
					skip(1);

				applyTextRuns(format, text, runsLength);
				break;
			}

			case 8:
			{
				com.mirafen.drawing.PictureObject picture = new com.mirafen.drawing.PictureObject(currentSheet.getCurrentState(),
						anchor);
				picture.reset();
				shape = picture;
				readObjectStyle(shape, info);
				skip(16);
				readObjectTail(shape, trailing, nameLength);
				skip(4);
				break;
			}

			default:
				break;
		}

		if (shape != null)
		{
			info.setShape(shape);
			shape.drawable = info;
			currentSheet.getCurrentState().addRecord(shape);
			info.setPrintable((options & 0x400) != 0);
		}

		lastShape = shape;
	}

	void readObjectTail(com.mirafen.drawing.FormattedCell shape, int trailing, int nameLength) throws Exception
	{
		if (nameLength > 0)
		{
			short length = readShort();
			com.mirafen.util.FormulaContext saved = beginObjectFormula();
			shape.setString((short) 896, readChars(length));
			endObjectFormula(saved);

			if (position % 2 != 0)
				skip(1);
		}

		skip(trailing);
	}

	void readObjectStyle(com.mirafen.drawing.FormattedCell shape, DrawableObject info) throws Exception
	{
		readFill(shape, info);
		readLineStyle(shape, info);
		readUnsignedShort();
	}

	void readFill(com.mirafen.drawing.FormattedCell shape, DrawableObject info) throws Exception
	{
		byte foreground = (byte) readByte();
		byte background = (byte) readByte();
		byte pattern = (byte) readByte();
		boolean autoFill = (readUnsignedByte() & 1) != 0;

		if (autoFill)
		{
			shape.setFlag((short) 443, true);
			shape.setValue((short) 384, 0);
			shape.setValue((short) 385, com.mirafen.drawing.CellRefUtil.encodeIndex(book.getPalette(), 1));
			shape.setValue((short) 387, com.mirafen.drawing.CellRefUtil.encodeIndex(book.getPalette(), 1));
		}
		else
		{
			shape.setValue((short) 385, com.mirafen.drawing.CellRefUtil.encodeIndex(book.getPalette(),
					normalizeColor(pattern != 1 ? (int) foreground : (int) background, 0)));
			shape.setValue((short) 387, com.mirafen.drawing.CellRefUtil.encodeIndex(book.getPalette(),
					normalizeColor(pattern != 1 ? (int) background : (int) foreground, 0)));
			FillWriter.apply(shape, (short) pattern);
		}

		info.autoFill = autoFill;
	}

	void readLineStyle(com.mirafen.drawing.FormattedCell shape, DrawableObject info) throws Exception
	{
		int color = normalizeColor(readUnsignedByte(), 0);
		shape.setValue((short) 448, com.mirafen.drawing.CellRefUtil.encodeIndex(book.getPalette(), color));

		int style = readUnsignedByte();

		if (style != 5 && style != 255)
		{
			int dash;

			switch (style)
			{
				case 1:
					dash = 6;
					break;
				case 2:
					dash = 2;
					break;
				case 3:
					dash = 8;
					break;
				case 4:
					dash = 10;
					break;
				case 6:
				case 7:
				case 8:
					dash = 2;
					break;
				default:
					dash = 0;
					break;
			}

			shape.setValue((short) 462, dash);
		}
		else
		{
			shape.setFlag((short) 508, false);
		}

		int width;

		switch (readUnsignedByte())
		{
			case 1:
				width = 12700;
				break;
			case 2:
				width = 25400;
				break;
			case 3:
				width = 38100;
				break;
			default:
				width = 0;
				break;
		}

		shape.setValue((short) 459, width);
		info.autoLine = (readUnsignedByte() & 1) != 0;
	}

	void readArrows(com.mirafen.drawing.FormattedCell shape) throws Exception
	{
		int arrows = readUnsignedShort();
		int kind = arrows & 0xf;
		int width = (arrows & 0xf0) >> 4;
		int length = (arrows & 0xf00) >> 8;
		int startHead = 0;
		int endHead = 0;

		switch (kind)
		{
			case 1:
				endHead = 5;
				break;
			case 2:
				endHead = 1;
				break;
			case 3:
				endHead = 5;
				startHead = 5;
				break;
			case 4:
				endHead = 1;
				startHead = 1;
				break;
			case 5:
				endHead = 2;
				break;
			case 6:
				endHead = 3;
				break;
			case 7:
				endHead = 4;
				break;
			case 8:
				startHead = 5;
				break;
			case 9:
				startHead = 1;
				break;
			case 10:
				startHead = 2;
				break;
			case 11:
				startHead = 3;
				break;
			case 12:
				startHead = 4;
				break;
			case 13:
				endHead = 2;
				startHead = 2;
				break;
			case 14:
				endHead = 3;
				startHead = 3;
				break;
			case 15:
				endHead = 4;
				startHead = 4;
				break;
			default:
				break;
		}

		if (startHead != 0)
		{
			shape.setValue((short) 464, startHead);
			shape.setValue((short) 466, width);
			shape.setValue((short) 467, length);
		}

		if (endHead != 0)
		{
			shape.setValue((short) 465, endHead);
			shape.setValue((short) 468, width);
			shape.setValue((short) 469, length);
		}
	}

	protected com.mirafen.util.FormulaContext beginObjectFormula()
	{
		formulaContextActive = false;
		com.mirafen.util.FormulaContext saved = formulaContext;

		if (formulaContext == null)
			formulaContext = com.mirafen.util.Formulas.createContext(currentSheet.getWorkbook().getCollation()
					.getLocale());

		if (scratchBuffer == null)
			scratchBuffer = new byte[64];

		return saved;
	}

	protected void endObjectFormula(com.mirafen.util.FormulaContext saved)
	{
		formulaContextActive = true;
		formulaContext = saved;
	}

	private void readNote() throws Exception
	{
		short row = readShort();
		short col = readShort();
		readShort();
		short id = readShort();
		String author = readChars(readShort());

		for (GRObject object = currentSheet.getFirstObject(); object != null; object = object.getNextObject())
		{
			com.mirafen.drawing.FormattedCell shapeImpl = object.getShapeImpl();

			if (object.getID() == id)
			{
				((TextShape) shapeImpl).setNoteRow(row);
				((TextShape) shapeImpl).setNoteColumn(col);
				((TextShape) shapeImpl).setAuthor(author);
				((TextShape) shapeImpl).state = 4;
				return;
			}
		}
	}

	com.mirafen.drawing.FormattedCell readObjectSubrecords(com.mirafen.drawing.FormattedCell shape) throws Exception
	{
		if (shape == null)
			return null;

		DrawableObject info = null;
		short pictureFlags = 0;

		subrecords: while (remaining() >= 4)
		{
			short type = readShort();
			int length = readUnsignedShort();

			if (length == 0)
				continue;

			if (length > remaining())
				length = remaining();

			int end = length + this.position;

			switch (type)
			{
				case 0:
					break subrecords;

				case 4:
					if (info != null)
					{
						byte[] header = new byte[4];
						System.arraycopy(data, this.position + 2, header, 0, 4);
						short formulaLength = readShort();
						this.position += 4;
						readByte();
						readShort();
						readShort();
						this.position -= 5;
						info.setMacro(header, parseFormula(currentSheet, 0, 0, this.position, formulaLength,
								formulaLength, 32768));
					}
					break;

				case 8:
					pictureFlags = readShort();
					break;

				case 9:
				{
					int manualSize = (pictureFlags & 8) != 0 ? 1 : 0;
					int embedded = (pictureFlags & 2) != 0 ? 1 : 0;
					int control = (pictureFlags & 0x10) != 0 ? 1 : 0;
					int controlStream = (pictureFlags & 0x20) != 0 ? 1 : 0;
					int streamId = 0;
					int available = end - this.position;
					short formulaLength = readShort();

					if (embedded != 0)
					{
						skip(7);
						readShort();
						readShort();
						break;
					}

					if (formulaLength + 2 < available)
					{
						String progId = null;
						int start = this.position;
						short refLength = readShort();
						ControlModel model = null;

						if (info.container != null)
							model = info.container.getModel();

						if (shape instanceof com.mirafen.drawing.PictureObject)
							((com.mirafen.drawing.PictureObject) shape)
									.setControl(model = new ControlModel(new ControlShape(currentSheet, new ClientAnchor())));

						if (refLength + 4 <= formulaLength)
						{
							skip(refLength + 4);

							if (readByte() == 3)
							{
								short progIdLength = readShort();

								if (progIdLength > 0)
								{
									progId = readChars(progIdLength);
									model.setProgId(progId);
								}
							}
						}

						this.position = start + formulaLength;
						streamId = readInt();
						model.setStreamId(streamId);

						if (control != 0)
						{
							streamId = 0;

							if (progId.equalsIgnoreCase("Forms.HTML:Hidden.1") || remaining() <= 8)
								break;

							skip(8);

							short linkLength = readShort();

							if (linkLength > 0)
							{
								int saved = this.position;
								int size = readShort();

								if (size > 0)
								{
									FormulaSource formula = parseFormula(currentSheet, 0, 0, this.position + 4, size, size,
											32768);
									if (formula != null)
										model.setCellLink(formula, false);
									size++;
								}

								this.position = saved;
								skip(linkLength);
							}

							short rangeLength = readShort();

							if (rangeLength > 0)
							{
								int saved = this.position;
								int size = readShort();

								if (size > 0)
								{
									FormulaSource formula = parseFormula(currentSheet, 0, 0, this.position + 4, size, size,
											32768);
									if (formula != null)
										model.setListRange(formula, false);
									size++;
								}

								this.position = saved;
								skip(rangeLength);
							}
						}
					}
					break;
				}

				case 12:
				{
					ControlModel model = null;

					if (info.container != null)
						model = info.container.getModel();

					readInt();
					short value = readShort();
					short min = readShort();
					short max = readShort();
					short increment = readShort();
					short page = readShort();
					short horizontal = readShort();
					short scrollWidth = readShort();
					readShort();

					model.value = value;
					model.min = min;
					model.max = max;
					model.increment = increment;
					model.page = page;
					model.horizontal = horizontal;
					model.scrollWidth = scrollWidth;
					break;
				}

				case 14:
					if (info != null && info.container != null && info.container.getModel() instanceof ControlModel)
					{
						ControlModel model = info.container.getModel();
						int size = readShort();

						if (size > 0)
						{
							FormulaSource formula = parseFormula(currentSheet, 0, 0, this.position + 4, size, size, 32768);
							if (formula != null)
								model.setCellLink(formula, false);
							size++;
						}
					}
					break;

				case 18:
				{
					byte checked = (byte) readByte();
					readByte();
					readInt();
					short options = readShort();
					byte state = checked;
					boolean threeD = options != 3;
					ControlModel model = null;

					if (info.container != null)
						model = info.container.getModel();

					model.setCheckState(state);
					model.setThreeD(threeD);
					break;
				}

				case 19:
					if (info != null && info.container != null && info.container.getModel() instanceof ControlModel)
					{
						ControlModel model = info.container.getModel();
						short size = readShort();

						if (size > 0)
						{
							FormulaSource formula = parseFormula(currentSheet, 0, 0, this.position + 6, size - 8, size - 8,
									32768);
							if (formula != null)
								model.setListRange(formula, false);
							this.position += size;
						}

						short itemCount = readShort();
						short selected = readShort();
						short options = readShort();
						int hasStyle = (options & 1) != 0 ? 1 : 0;
						int hasNames = (options & 2) != 0 ? 1 : 0;
						int hasSelection = (options & 4) != 0 ? 1 : 0;
						int noThreeD = (options & 8) != 0 ? 1 : 0;
						int selectionType = (options & 0x30) >> 4;
						int unused = 0;

						if (hasStyle != 0)
						{
							int styleBits = (options & 0xff00) >> 16;
						}

						readShort();
						model.setThreeD((options & 8) == 0);

						switch (info.type)
						{
							case 20:
							{
								int dropDown = (options & 1) != 0 ? 1 : 0;
								ControlShape.ListModel list = (ControlShape.ListModel) model;
								short listOptions = readShort();
								list.setSelectionType(listOptions & 3);
								list.setEditable((listOptions & 8) != 0);
								list.setDropLines(readShort());
								list.setMinimumWidth(readShort());

								if (dropDown != 0)
								{
									switch ((short) ((options & 0xf00) >> 8))
									{
										case 1:
											list.getListStyle().setStyle((short) 1);
											break;
										case 3:
											list.setSelectionModel(new com.mirafen.biff.controls.MultiSelection(list));
											break;
										default:
											return null;
									}
									break;
								}

								shape.drawable = info;
								break;
							}

							default:
								break;
						}

						if (hasNames != 0)
						{
							for (int i = 0; i < itemCount; i++)
								skipItem();
						}

						boolean[] selections = new boolean[itemCount];

						if (selectionType != 0)
						{
							for (int i = 0; i < itemCount; i++)
								selections[i] = readByte() != 0;
						}

						model.setSelections(selectionType, selections);
						model.loading = true;
						model.setItemCount(itemCount);
						model.setSelectedIndex(selected, false);
						model.loading = false;
					}
					break;

				case 20:
					if (info != null && info.container != null && info.container.getModel() instanceof ControlModel)
					{
						ControlModel model = info.container.getModel();
						short size = readShort();

						if (size > 0)
						{
							FormulaSource formula = parseFormula(currentSheet, 0, 0, this.position + 4, size, size, 32768);
							if (formula != null)
								model.setCellLink(formula, false);
							this.position += size;
						}
					}
					break;

				case 21:
				{
					info = new DrawableObject(shape);
					info.type = readShort();
					info.id = readUnsignedShort();

					int options = readUnsignedShort();

					info.locked = (options & 1) != 0;
					info.setPrintable((options & 0x10) != 0);
					info.defaultSize = (options & 0x100) != 0;
					info.autoFill = (options & 0x2000) != 0;
					info.autoLine = (options & 0x4000) != 0;

					currentSheet.maxShapeId = MathUtil.max(currentSheet.maxShapeId, info.id);

					switch (info.type)
					{
						case 5:
							if (!(shape instanceof com.mirafen.drawing.ShapeKinds.GenericShape))
							{
								if (shape instanceof com.mirafen.drawing.PictureObject)
								{
									com.mirafen.drawing.ShapeKinds.GenericShape generic = new com.mirafen.drawing.ShapeKinds.GenericShape(
											shape.sheet, shape.getAnchor(), shape, this);
									shape.setState((short) 2);
									generic.copyFrom(shape, new com.mirafen.collation.CopyInfo());
									shape = generic;
								}
								else
								{
									fail();
								}
							}

							info.setShape(shape = new SheetContext(currentSheet,
									(ClientAnchor) shape.getAnchor()));
							break;

						case 7:
							if (!(shape instanceof com.mirafen.drawing.ShapeKinds.GenericShape))
								fail();
							shape = new ControlShape(currentSheet, (com.mirafen.drawing.ShapeKinds.GenericShape) shape);
							((ControlShape) shape).controlType = 7;
							info.setShape(shape);
							break;

						case 8:
							if (shape instanceof com.mirafen.drawing.PictureObject)
								break;
							if (!(shape instanceof com.mirafen.drawing.ShapeKinds.GenericShape))
								fail();
							shape = new ControlShape(currentSheet, (com.mirafen.drawing.ShapeKinds.GenericShape) shape);
							((ControlShape) shape).controlType = 8;
							info.setShape(shape);
							break;

						case 11:
							if (!(shape instanceof com.mirafen.drawing.ShapeKinds.GenericShape))
								fail();
							shape = new CheckBoxShape(currentSheet, (com.mirafen.drawing.ShapeKinds.GenericShape) shape);
							((ControlShape) shape).controlType = 11;
							info.setShape(shape);
							break;

						case 12:
							if (!(shape instanceof com.mirafen.drawing.ShapeKinds.GenericShape))
								fail();
							shape = new ControlShape(currentSheet, (com.mirafen.drawing.ShapeKinds.GenericShape) shape);
							((ControlShape) shape).controlType = 12;
							info.setShape(shape);
							break;

						case 16:
							if (!(shape instanceof com.mirafen.drawing.ShapeKinds.GenericShape))
								fail();
							shape = new ControlShape(currentSheet, (com.mirafen.drawing.ShapeKinds.GenericShape) shape);
							((ControlShape) shape).controlType = 16;
							info.setShape(shape);
							break;

						case 18:
							if (!(shape instanceof com.mirafen.drawing.ShapeKinds.GenericShape))
								fail();
							shape = new ControlShape(currentSheet, (com.mirafen.drawing.ShapeKinds.GenericShape) shape);
							((ControlShape) shape).controlType = 18;
							info.setShape(shape);
							break;

						case 19:
							if (!(shape instanceof com.mirafen.drawing.ShapeKinds.GenericShape))
								fail();
							shape = new ControlShape(currentSheet, (com.mirafen.drawing.ShapeKinds.GenericShape) shape);
							((ControlShape) shape).controlType = 19;
							info.setShape(shape);
							break;

						case 20:
							if (!(shape instanceof com.mirafen.drawing.ShapeKinds.GenericShape))
								fail();
							info.setShape(shape = new ControlShape(currentSheet,
									(com.mirafen.drawing.ShapeKinds.GenericShape) shape));
							break;

						default:
							break;
					}
					break;
				}

				case 29:
					if (info != null && info.container != null && info.container.getModel() instanceof ControlModel)
					{
						ControlModel model = info.container.getModel();
						short size = readShort();

						if (size > 0)
						{
							FormulaSource formula = parseFormula(currentSheet, 0, 0, this.position + 6, size - 8, size - 8,
									32768);
							if (formula != null)
								model.setListRange(formula, false);
							this.position += size;
						}

						short itemCount = readShort();
						short selected = readShort();
						short options = readShort();

						model.setThreeD((options & 8) == 0);

						switch (info.type)
						{
							case 20:
							{
								int dropDown = (options & 1) != 0 ? 1 : 0;
								ControlShape.ListModel list = (ControlShape.ListModel) model;
								readShort();
								short listOptions = readShort();
								list.setSelectionType(listOptions & 3);
								list.setEditable((listOptions & 8) != 0);
								list.setDropLines(readShort());
								list.setMinimumWidth(readShort());

								if (dropDown != 0)
								{
									switch ((short) ((options & 0xf00) >> 8))
									{
										case 1:
											list.getListStyle().setStyle((short) 1);
											break;
										case 3:
											list.setSelectionModel(new com.mirafen.biff.controls.MultiSelection(list));
											break;
										default:
											return null;
									}
									break;
								}

								shape.drawable = info;
								break;
							}

							default:
								break;
						}

						model.setItemCount(itemCount);
						model.setSelectedIndex(selected, false);
					}
					break;

				default:
					break;
			}

			if (this.position > end)
				fail();

			this.position = end;
		}

		shape.drawable = info;

		switch (info.type)
		{
			case 5:
			{
				SheetContext chart = (SheetContext) shape;
				new SheetRecordParser(chart, this, false).parseRecords();
				break;
			}

			default:
				break;
		}

		return shape;
	}

	com.mirafen.drawing.DrawingParser getDrawingParser()
	{
		if (drawingParser == null)
			drawingParser = new com.mirafen.drawing.DrawingParser(this);

		return drawingParser;
	}

	com.mirafen.drawing.HeaderFooterDrawing getHeaderFooterDrawing()
	{
		if (headerFooterDrawing == null)
			headerFooterDrawing = new com.mirafen.drawing.HeaderFooterDrawing();

		return headerFooterDrawing;
	}

	com.mirafen.drawing.DrawingParser getHeaderFooterParser()
	{
		if (headerFooterParser == null)
			headerFooterParser = new com.mirafen.drawing.DrawingParser(this);

		return headerFooterParser;
	}

	public int sizeOf(Object owner) throws Exception
	{
		readNextRecord();

		if (opcode == 93)
			readNextRecord();

		if (opcode == 438)
		{
			skip(10);

			if (readUnsignedShort() != 0)
			{
				readNextRecord();
				if (opcode != CONTINUE)
					fail();

				readNextRecord();
				if (opcode != CONTINUE)
					fail();
			}

			readNextRecord();
		}

		if (opcode == 127)
		{
			readUnsignedShort();
			readUnsignedShort();
			skip(readInt());
			readNextRecord();
		}

		if (opcode == 2057)
		{
			skipSubstream();
			readNextRecord();
		}

		if (opcode != 236 && opcode != 235 && opcode != 4198 && opcode != 60 && opcode != 2150)
			fail();

		return position = recordLength;
	}

	private void skipSubstream() throws Exception
	{
		while (opcode != 10)
		{
			readNextRecord();

			if (opcode == 2057)
				skipSubstream();
		}
	}

	public final int readLittleEndian(byte[] bytes, int offset, int count)
	{
		int value = 0;
		int index = 0;

		while (index < count)
		{
			value |= (bytes[offset] & 0xff) << index * 8;
			index++;
			offset++;
		}

		return value;
	}

	public void bind(com.mirafen.drawing.SheetAccess owner, com.mirafen.drawing.Sheet drawing)
	{
		// the objects were made on the layer as they were read
		drawing.refreshAll();
	}

	public com.mirafen.drawing.Anchor parse(Object owner, byte[] bytes, int offset, int length) throws Exception
	{
		if (length == 8)
		{
			ClientAnchor anchor = new ClientAnchor();
			anchor.setLeftColumn(readLittleEndian(bytes, offset + 0, 2));
			anchor.setLeftOffset((short) readLittleEndian(bytes, offset + 2, 2));
			anchor.setTopRow(readLittleEndian(bytes, offset + 4, 2));
			anchor.setTopOffset((short) readLittleEndian(bytes, offset + 6, 2));
			return anchor;
		}

		if (length < 18)
			fail();

		ClientAnchor anchor = new ClientAnchor();
		int flags = readLittleEndian(bytes, offset + 0, 2);
		anchor.lockX = (flags & 1) != 0;
		anchor.lockY = (flags & 2) != 0;
		anchor.setLeftColumn(readLittleEndian(bytes, offset + 2, 2));
		anchor.setLeftOffset((short) readLittleEndian(bytes, offset + 4, 2));
		anchor.setTopRow(readLittleEndian(bytes, offset + 6, 2));
		anchor.setTopOffset((short) readLittleEndian(bytes, offset + 8, 2));
		anchor.setRightColumn(readLittleEndian(bytes, offset + 10, 2));
		anchor.setRightOffset((short) readLittleEndian(bytes, offset + 12, 2));
		anchor.setBottomRow(readLittleEndian(bytes, offset + 14, 2));
		anchor.setBottomOffset((short) readLittleEndian(bytes, offset + 16, 2));
		return anchor;
	}

	public com.mirafen.drawing.FormattedCell readValue(Object owner, com.mirafen.drawing.FormattedCell shape, byte[] bytes,
			int offset, int length) throws Exception
	{
		if (owner == currentSheet)
		{
			if (remaining() != 0)
				fail();

			readNextRecord();

			if (opcode != 93)
				fail();

			shape = readObjectSubrecords(shape);
			position = recordLength;
		}

		return shape;
	}

	public void fill(Object owner, com.mirafen.drawing.FormattedCell shape, byte[] bytes, int offset,
			int length) throws Exception
	{
		if (owner == currentSheet)
		{
			if (remaining() != 0)
				fail();

			readNextRecord();

			if (opcode != 438)
				fail();

			com.mirafen.textlayout.TextFormat format = new com.mirafen.textlayout.TextFormat();
			readTextAlignment(format);
			skip(6);

			short textLength = readShort();
			short runsLength = readShort();
			readShort();
			short formulaLength = readShort();

			if (formulaLength != 0)
			{
				byte[] raw = new byte[formulaLength];
				System.arraycopy(data, position, raw, 0, formulaLength);
				short size = readShort();
				shape.setFormula(raw, parseFormula(currentSheet, 0, 0, position + 4, size, size, 32768));
			}

			if (textLength > 0)
			{
				readNextRecord();

				if (opcode != CONTINUE)
					fail();

				String text = readChars(textLength);

				readNextRecord();

				if (opcode != CONTINUE)
					fail();

				applyTextRuns(format, text, runsLength);
			}

			if (shape.text == null)
				shape.text = new TextObject();
			shape.text.textFormat = format;
			position = recordLength;
		}
	}

	private void readTextAlignment(com.mirafen.textlayout.TextFormat format) throws Exception
	{
		com.mirafen.textlayout.TextFormat style = format;
		short flags = readShort();
		short horizontal = (short) ((flags & 0xe) >> 1);
		short vertical = (short) ((flags & 0x70) >> 4);
		style.setHorizontalAlignment(com.mirafen.format.TextAlignments.horizontalOf(horizontal));
		style.setVerticalAlignment(com.mirafen.format.TextAlignments.verticalOf(vertical));
		format.lockText = (flags & 0x200) != 0;
		style.setRotation(readShort());
	}

	private void applyTextRuns(com.mirafen.textlayout.TextFormat style, String text, int runsLength) throws Exception
	{
		int count = runsLength <= 0 ? 0 : runsLength / 8 - 1;
		com.mirafen.textlayout.CellFormat[] fonts = new com.mirafen.textlayout.CellFormat[count];
		int[] positions = new int[count];

		for (int i = 0; i < count; i++)
		{
			positions[i] = readUnsignedShort();
			fonts[i] = book.getFont(readUnsignedShort());
			skip(4);
		}

		skip(8);
		style.setText(text);
		for (int i = 0; i < count; i++)
			style.getRuns().addRun(fonts[i], positions[i]);
	}

	public void readDifferentialFormat(DifferentialFormat format) throws com.mirafen.collation.FormulaException, IOException
	{
		int alignmentFlags = readUnsignedByte();
		format.setHorizontalAlignmentChanged((alignmentFlags & 1) == 0);
		format.setVerticalAlignmentChanged((alignmentFlags & 2) == 0);
		format.setWrapChanged((alignmentFlags & 4) == 0);
		format.setRotationChanged((alignmentFlags & 8) == 0);
		format.setJustifyLastChanged((alignmentFlags & 0x10) == 0);
		format.setIndentChanged((alignmentFlags & 0x20) == 0);
		format.setShrinkChanged((alignmentFlags & 0x40) == 0);

		int borderFlags = readUnsignedByte();
		format.setLockedChanged((borderFlags & 1) == 0);
		format.setHiddenChanged((borderFlags & 2) == 0);
		format.setLeftBorderChanged((borderFlags & 4) == 0);
		format.setRightBorderChanged((borderFlags & 8) == 0);
		format.setTopBorderChanged((borderFlags & 0x10) == 0);
		format.setBottomBorderChanged((borderFlags & 0x20) == 0);

		int patternFlags = readUnsignedByte();
		format.setPatternChanged((patternFlags & 1) == 0);
		format.setPatternColorChanged((patternFlags & 2) == 0);
		format.setBackgroundColorChanged((patternFlags & 4) == 0);

		int blockFlags = readUnsignedByte();
		format.setHasNumberFormat((blockFlags & 2) != 0);
		format.setHasFont((blockFlags & 4) != 0);
		format.setHasAlignment((blockFlags & 8) != 0);
		format.setHasBorder((blockFlags & 0x10) != 0);
		format.setHasPattern((blockFlags & 0x20) != 0);
		format.setHasProtection((blockFlags & 0x40) != 0);
		format.setUserNumberFormat((readShort() & 1) != 0);

		if (format.hasNumberFormat())
		{
			com.mirafen.collation.NumberFormat numberFormat;

			if (format.isUserNumberFormat())
			{
				skip(2);
				readFormatString();
				com.mirafen.collation.NumberFormat created = new com.mirafen.collation.NumberFormat(0, false);
				com.mirafen.collation.TextContext formatIds = book.getCollation().context(1610612736);

				if (!created.compile(book.getCollation(), formulaBuffer, null, formatIds))
				{
					formulaBuffer.trim();
					created.pattern = new com.mirafen.collation.StringSink(formulaBuffer.toString());
				}

				numberFormat = book.internFormat(created);
			}
			else
			{
				skip(1);
				int index = readUnsignedByte();
				numberFormat = getFormat(index, 0, true);
			}

			format.setNumberFormat(numberFormat);
		}

		if (format.hasFont())
		{
			skip(64);
			int height = readInt();
			format.setFontHeightSet(height != -1);

			if (format.isFontHeightSet())
				format.setFontHeight(height);

			int options = readUnsignedByte();
			format.setItalic((options & 2) != 0);
			format.setStrikeout((options & 0x80) != 0);
			skip(3);
			format.setBold(readUnsignedShort() > 400);
			skip(2);
			format.setUnderline((short) (readUnsignedByte() & 0xff));
			skip(3);
			int color = readInt();
			format.setFontColorSet(color >= 0);

			if (format.isFontColorSet())
				format.setFontColor(new com.mirafen.textlayout.ColorIndex(normalizeColor((short) color, 0)));

			skip(4);
			short modified = readShort();
			format.setItalicChanged((modified & 2) == 0);
			format.setStrikeoutChanged((modified & 0x80) == 0);
			skip(6);
			format.setUnderlineChanged(readUnsignedShort() == 0);
			skip(2);
			format.setBoldChanged(readUnsignedShort() == 0);
			skip(16);
			format.setFontStyleChanged(format.isPostureChanged() | format.isWeightChanged());
		}

		if (format.hasAlignment())
		{
			short alignment = readShort();
			format.setHorizontalAlignment(alignment & 7);
			format.setWrap((alignment & 8) != 0);
			format.setVerticalAlignment((alignment & 0x70) >> 4);
			format.setRotation(toRotation((alignment & 0xff00) >> 8));
			short indent = readShort();
			format.setIndent(indent & 0xf);
			format.setShrink((indent & 0x10) != 0);
			skip(4);
		}
		else
		{
			format.setHorizontalAlignmentChanged(false);
			format.setVerticalAlignmentChanged(false);
			format.setWrapChanged(false);
			format.setRotationChanged(false);
			format.setJustifyLastChanged(false);
			format.setIndentChanged(false);
			format.setShrinkChanged(false);
		}

		if (format.hasBorder())
		{
			int lines = readUnsignedShort();
			int colors = readUnsignedShort();
			int moreColors = readInt();
			format.getBorders().set(lines & 0xf, (lines & 0xf0) >> 4, (lines & 0xf00) >> 8, (lines & 0xf000) >> 12,
					(moreColors & 0x1e00000) >> 21, new com.mirafen.textlayout.ColorIndex(normalizeColor(colors & 0x7f, 0)),
					new com.mirafen.textlayout.ColorIndex(normalizeColor((colors & 0x3f80) >> 7, 0)),
					new com.mirafen.textlayout.ColorIndex(normalizeColor(moreColors & 0x7f, 0)),
					new com.mirafen.textlayout.ColorIndex(normalizeColor((moreColors & 0x3f80) >> 7, 0)),
					new com.mirafen.textlayout.ColorIndex(normalizeColor((moreColors & 0x1fc000) >> 14, 0)),
					(colors & 0x8000) != 0, (colors & 0x4000) != 0);
		}
		else
		{
			format.setTopBorderChanged(false);
			format.setLeftBorderChanged(false);
			format.setBottomBorderChanged(false);
			format.setRightBorderChanged(false);
		}

		if (format.hasPattern())
		{
			format.setPattern((byte) ((readUnsignedShort() & 0xfc00) >> 10));
			int colors = readUnsignedShort();
			format.setPatternColor(new com.mirafen.textlayout.ColorIndex((byte) normalizeColor((colors & 0x3f80) >> 7, 0)));
			format.setBackgroundColor(new com.mirafen.textlayout.ColorIndex((byte) normalizeColor(colors & 0x7f, 1)));

			if (format.hasBackgroundColor() && !format.hasPatternStyle())
				format.setPattern((byte) 1);

			format.setPatternChanged(true);
		}
		else
		{
			format.setPatternChanged(false);
			format.setBackgroundColorChanged(false);
			format.setPatternColorChanged(false);
		}

		if (format.hasProtection())
		{
			short protection = readShort();
			format.setLocked((protection & 1) != 0);
			format.setHidden((protection & 2) != 0);
		}
		else
		{
			format.setLocked(false);
			format.setHidden(false);
		}
	}

	private int toRotation(int value)
	{
		int rotation;

		if (value > 90)
		{
			if (value > 180)
			{
				if (value == 255)
					rotation = 91;
				else
					rotation = 0;
			}
			else
			{
				rotation = 90 - value;
			}
		}
		else
		{
			rotation = value;
		}

		return rotation;
	}

	private void readHeaderFooterImages() throws Exception
	{
		int start = 14;
		position = recordLength;

		com.mirafen.drawing.Sheet layer = currentSheet.getCurrentState();

		DrawingRecord images = (DrawingRecord) getHeaderFooterParser().parse(getHeaderFooterDrawing(), layer,
				data, start, recordLength);

		for (int index = images.size() - 1; index >= 0; index--)
		{
			com.mirafen.drawing.FormattedCell shape = images.get(index);

			if (shape instanceof com.mirafen.drawing.PictureObject)
			{
				com.mirafen.drawing.PictureObject picture = (com.mirafen.drawing.PictureObject) shape;
				String section = picture.getName() != null ? picture.getName() : "";
				// the picture belongs to the header or footer, not to the sheet's objects
				layer.removeRecord(picture);
				getHeaderFooterDrawing().pictures.add(picture);

				if (section.equalsIgnoreCase("LH"))
					currentSheet.getHeaderFooter().setHeaderPart(0, "&G");
				if (section.equalsIgnoreCase("CH"))
					currentSheet.getHeaderFooter().setHeaderPart(1, "&G");
				if (section.equalsIgnoreCase("RH"))
					currentSheet.getHeaderFooter().setHeaderPart(2, "&G");
				if (section.equalsIgnoreCase("LF"))
					currentSheet.getHeaderFooter().setFooterPart(0, "&G");
				if (section.equalsIgnoreCase("CF"))
					currentSheet.getHeaderFooter().setFooterPart(1, "&G");
				if (section.equalsIgnoreCase("RF"))
					currentSheet.getHeaderFooter().setFooterPart(2, "&G");
			}
		}

		lastDrawingRecord = 236;
	}

	public InputStream getInput()
	{
		return input;
	}

	private int readXfExtension(CellStyle2 style) throws Exception
	{
		short type = readShort();
		short size = readShort();

		switch (type)
		{
			case 4:
			{
				com.mirafen.textlayout.ColorIndex target = style.patternForeground;
				com.mirafen.textlayout.ColorIndex color = readExtendedColor();

				if (!(color instanceof com.mirafen.textlayout.ThemeColor) && color.getIndex() != target.getIndex())
					style.patternForeground = new com.mirafen.textlayout.ColorIndex(color.getIndex(), color.getRgb());
				break;
			}

			case 5:
			{
				com.mirafen.textlayout.ColorIndex target = style.patternBackground;
				com.mirafen.textlayout.ColorIndex color = readExtendedColor();

				if (!(color instanceof com.mirafen.textlayout.ThemeColor) && color.getIndex() != target.getIndex())
					style.patternBackground = new com.mirafen.textlayout.ColorIndex(color.getIndex(), color.getRgb());
				break;
			}

			case 6:
			{
				readGradient(style);
				break;
			}

			case 7:
			{
				readExtendedColor();
				break;
			}

			case 8:
			{
				readExtendedColor();
				break;
			}

			case 9:
			{
				readExtendedColor();
				break;
			}

			case 10:
			{
				readExtendedColor();
				break;
			}

			case 11:
			{
				readExtendedColor();
				break;
			}

			case 13:
			{
				com.mirafen.textlayout.ColorIndex target = style.format.getColor();
				com.mirafen.textlayout.ColorIndex color = readExtendedColor();

				if (!(color instanceof com.mirafen.textlayout.ThemeColor) && color.getIndex() != target.getIndex())
					style.format.setColor(new com.mirafen.textlayout.ColorIndex(color.getIndex(), color.getRgb()));
				break;
			}

			case 14:
			{
				readByte();
				break;
			}

			case 15:
			{
				readShort();
				break;
			}

			default:
				skip(size - 4);
				break;
		}

		return 0;
	}

	private int readGradient(CellStyle2 style) throws Exception
	{
		int gradientType = readInt();
		double angle = readDouble();
		double left = readDouble();
		double right = readDouble();
		double top = readDouble();
		double bottom = readDouble();
		int stopCount = readInt();

		ArrayList list = new ArrayList<>();

		for (int i = 0; i < stopCount; i++)
			list.add(readGradientStop());

		if (list.size() > 1)
			style.setGradient(51, (com.mirafen.textlayout.ColorIndex) list.get(0), (com.mirafen.textlayout.ColorIndex) list.get(1));

		if (gradientType == 0)
		{
			switch ((int) angle)
			{
				case 0:
					style.gradientStyle = 1;
					style.gradientVariant = 1;
					break;
				case 45:
					style.gradientStyle = 2;
					style.gradientVariant = 1;
					break;
				case 90:
					style.gradientStyle = 0;
					style.gradientVariant = 1;
					break;
				case 135:
					style.gradientStyle = 3;
					style.gradientVariant = 1;
					break;
				case 180:
					style.gradientStyle = 1;
					style.gradientVariant = 2;
					break;
				case 225:
					style.gradientStyle = 2;
					style.gradientVariant = 2;
					break;
				case 270:
					style.gradientStyle = 0;
					style.gradientVariant = 2;
					break;
				case 315:
					style.gradientStyle = 3;
					style.gradientVariant = 2;
					break;
				default:
					break;
			}

			return 0;
		}

		if (gradientType == 1)
		{
			if (left == 0.5 && right == 0.5 && top == 0.5 && bottom == 0.5)
			{
				style.gradientStyle = 5;
				style.gradientVariant = 1;
			}
			else if (left == 1.0 && right == 1.0 && top == 1.0 && bottom == 1.0)
			{
				style.gradientStyle = 4;
				style.gradientVariant = 4;
			}
			else if (left == 1.0 && right == 1.0)
			{
				style.gradientStyle = 4;
				style.gradientVariant = 3;
			}
			else if (top == 1.0 && bottom == 1.0)
			{
				style.gradientStyle = 4;
				style.gradientVariant = 2;
			}
			else if (left == 0.0 && right == 0.0 && top == 0.0 && bottom == 0.0)
			{
				style.gradientStyle = 4;
				style.gradientVariant = 1;
			}

			return 0;
		}

		return 0;
	}

	private com.mirafen.textlayout.ColorIndex readExtendedColor() throws Exception
	{
		short type = readShort();
		short tint = readShort();
		int value = readInt();
		readInt();
		readInt();

		if (type == 1)
			return new com.mirafen.textlayout.ColorIndex(value);

		if (type == 2)
		{
			int rgb = swapRedBlue(value);
			int index = book.getPalette().findNearest(rgb, 8);

			if (tint != 0)
			{
				int shifted = tint + 0;
			}

			return new com.mirafen.textlayout.ColorIndex(index, rgb);
		}

		if (type == 3)
		{
			int rgb = com.mirafen.textlayout.ThemeColor.getThemeColor(value).getRGB();
			int index = book.getPalette().findNearest(rgb, 8);

			if (tint != 0)
			{
				int tinted = com.mirafen.format.color.Tints
						.apply(new com.mirafen.format.color.HslColor(rgb), tint / 100000.0).toRgb();
				int tintedIndex = book.getPalette().findNearest(tinted, 8);
				return new com.mirafen.textlayout.ThemeColor(new com.mirafen.textlayout.ColorIndex(tintedIndex, tinted), value,
						tint);
			}

			return new com.mirafen.textlayout.ThemeColor(new com.mirafen.textlayout.ColorIndex(index, rgb), value, tint);
		}

		return new com.mirafen.textlayout.ColorIndex(0);
	}

	private com.mirafen.textlayout.ColorIndex readGradientStop() throws Exception
	{
		short type = readShort();
		int value = readInt();
		readDouble();
		readDouble();

		if (type == 1)
			return new com.mirafen.textlayout.ColorIndex(value);

		if (type == 2)
		{
			int rgb = swapRedBlue(value);
			int index = book.getPalette().findNearest(rgb, 8);
			return new com.mirafen.textlayout.ColorIndex(index, rgb);
		}

		if (type == 3)
		{
			int rgb = com.mirafen.textlayout.ThemeColor.getThemeColor(value).getRGB();
			int index = book.getPalette().findNearest(rgb, 8);
			return new com.mirafen.textlayout.ColorIndex(index, rgb);
		}

		return new com.mirafen.textlayout.ColorIndex(0);
	}

	// swaps the red and blue bytes of a color value
	private int swapRedBlue(int value)
	{
		return (byte) (value >> 16 & 0xff) & 0xff | (byte) (value >> 8 & 0xff) << 8 & 0xff00
				| (byte) (value & 0xff) << 16 & 0xff0000 | (byte) (value >> 24 & 0xff) << 24 & ~0xffffff;
	}

}
