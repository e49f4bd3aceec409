/*
 * Turns the in-memory chart model into a stream of binary records written through a BinaryWriter.
 * Each record starts with writeOpcode or writePair and is closed by endRecord, and nested groups
 * are bracketed by a writeStartBlock(0x1033) that a later writeStartBlock(0x1034) in the same
 * method matches. writeWorkbookBody drives the whole output in a fixed order: page setup, font
 * basis, drawing objects, bounds, series with their error bars and trend lines, axis groups with
 * axes and chart groups, text labels, window and cached label cells. The xfIndex counter is shared
 * by writeColumns, writeLabels and writeDataValidation, so each series, error bar and trend line
 * gets the next number. The class also implements the ObjectWriter callbacks and hands itself to
 * stream.writeDrawing.
 */
package com.mirafen.biff;

import com.mirafen.chart.AxisScale;
import com.mirafen.chart.Block;
import com.mirafen.chart.BlockFormat;
import com.mirafen.chart.Bounds2;
import com.mirafen.chart.CellBorderInfo;
import com.mirafen.chart.CellView;
import com.mirafen.chart.CellBorder;
import com.mirafen.chart.CellEntry;
import com.mirafen.chart.CellMetrics;
import com.mirafen.chart.ChartCell;
import com.mirafen.chart.ChartContext2;
import com.mirafen.chart.ChartSeries;
import com.mirafen.chart.ChartState;
import com.mirafen.chart.ColumnFormat;
import com.mirafen.chart.LabelFormat;
import com.mirafen.chart.LayoutModel;
import com.mirafen.chart.ContainerCell;
import com.mirafen.chart.LegendEntry;
import com.mirafen.chart.PageSetup;
import com.mirafen.chart.PrintSetup;
import com.mirafen.chart.RowFormat;
import com.mirafen.chart.RowHeaderPane;
import com.mirafen.chart.Selection;
import com.mirafen.chart.SeriesFormat;
import com.mirafen.chart.SeriesOptions;
import com.mirafen.chart.SheetState;
import com.mirafen.chart.TrendLine;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.CalendarDate;
import com.mirafen.collation.Cell;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.StringSink;
import com.mirafen.chart.BlockStyle;
import com.mirafen.drawing.Anchor;
import com.mirafen.drawing.FormatWriter;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.ObjectWriter;
import com.mirafen.drawing.SheetAccess;
import com.mirafen.util.BufferWriter;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.FontBasis;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.TextOrientation;

import java.nio.ByteBuffer;

/**
 * The fields document, dataSource, layout and readOnly and the method getRangeStore are not
 * declared here, so they come from WorkbookContext.
 */
class BiffSheetWriter extends WorkbookContext implements ObjectWriter {

	/**
	 * Every record goes through this writer. It also reaches the workbook, which supplies the
	 * palette, fonts and collation used below.
	 */
	BinaryWriter stream;
	/**
	 * Created on first use by getEncoder and then reused for every gradient fill this writer
	 * encodes.
	 */
	FormatWriter encoder;
	/**
	 * Running number written into the 0x1006 records. writeColumns raises it once per series after
	 * all of that series' point records, and writeLabels and writeDataValidation raise it once per
	 * entry. For example, two series and one error bar get 0, 1 and 2.
	 */
	int xfIndex;
	
	/**
	 * Starts the numbering at 0 and calls document.prepareChart before any record is written, so
	 * the model is ready when writeWorkbookBody reads it.
	 */
	BiffSheetWriter(SheetContext context, BinaryWriter stream, boolean readonly) {
		super(context, readonly);
		this.stream = stream;
		xfIndex = 0;
		
		document.prepareChart();
	}
	
	// 16.16 fixed point value
	int packDouble(double d) {
		
		// The integer part is shifted into the high 16 bits and the fraction, scaled by 65536,
		// fills the low 16 bits. For example, 2.5 gives 2 << 16 = 0x20000 plus 0.5 * 65536 =
		// 0x8000, which is 0x28000.
		return ((int) d << 16) | ((int) ((d - (int)d) * 65536.0));
	}
	
	/**
	 * The anchor must be a SeriesOptions, because the cast throws otherwise. The method writes one
	 * flag word and then the four edges as ints, in left, top, right, bottom order.
	 */
	public void writeFillValue(BufferWriter stream, Object writer, Anchor source, SheetAccess cell) throws Exception {
		
		SeriesOptions format = (SeriesOptions) source;
		short flags = 0;
		// Bit value 2 is the only flag this method can set, so the word is either 0 or 2.
		if (format.fixed) flags |= 2;
		stream.writeShort(flags);
		
		stream.writeInt(format.left);
		stream.writeInt(format.top);
		stream.writeInt(format.right);
		stream.writeInt(format.bottom);
	}
	
	public void writeFillData(BufferWriter stream, Object writer, FormattedCell source) throws Exception {
	
		// The parameter named stream shadows the field, so this.stream selects the record writer,
		// which writes the fill into the given buffer.
		this.stream.writeObjectFill(stream, writer, source);
	}
	
	public void writeEffects(BufferWriter stream, Object writer, FormattedCell source) throws Exception {
	
		// As in writeFillData, this.stream is the field, and the buffer parameter is where the
		// effects go.
		this.stream.writeObjectEffects(stream, writer, source);
	}
	
	/**
	 * Builds the FormatWriter lazily, with this writer as its context, so charts without gradient
	 * fills never create one.
	 */
	FormatWriter getEncoder() {
		
		if (encoder == null) {
			encoder = new FormatWriter(this);
		}
		return encoder;
	}
	
	/**
	 * Opens a top-level record. Every call must be followed by endRecord, or by stream.closeRecord
	 * as in writeValidationRecord, before the next record begins.
	 */
	final void writeOpcode(int id) throws Exception {
		
		stream.beginRecord(id);
	}
	
	/**
	 * Opens a record with a child index. writeBlockWithIndex, writeHeaderRecordFull and
	 * writeCellRecord use it to tag every record of one text object with the same index.
	 */
	final void writePair(int id, int value) throws Exception {
		
		stream.beginChildRecord(id, value);
	}
	
	/**
	 * Turns a colour into a palette index. An exact palette match wins, otherwise the nearest
	 * entry is used. For example, lookupIndex(0, 77) returns 77, while a colour present in the
	 * palette returns its own entry whatever default is given.
	 */
	int lookupIndex(int index, int id) {
		
		// 0 stands for the automatic colour, written as the given default index
		if (index == 0)
			return id;
		com.mirafen.textlayout.ColorPalette palette = stream.workbook.getPalette();
		int found = palette.getColorIndex(index, -1);
		// getColorIndex reports a miss as -1, which is why any negative result falls through to
		// findNearest.
		return found >= 0 ? found : palette.findNearest(index, 8);
	}
	
	/**
	 * Only used for the legend position in writeSheetProps. Values 5 and 6 collapse to 3, values 8
	 * and 9 collapse to 4, and every other value passes through unchanged. For example, 6 becomes
	 * 3 and 7 stays 7.
	 */
	short normalizeType(short value) {
		
		switch (value) {
			case 5: 
			case 6: {
				value = 3;
				break;
			}
			case 8: 
			case 9: {
				value = 4;
				break;
			}
		}
		return value;
	}
	
	/**
	 * Delegates to ColumnFormat. writeBoxStyle calls it with the line's style value.
	 */
	int mapBorderStyle(int value) {
		
		return ColumnFormat.decodeLineStyle(value);
	}
		
	/**
	 * Delegates to ColumnFormat. writeBoxStyle calls it with the line's size value rather than an
	 * angle.
	 */
	int mapPattern(int value) {
		
		return ColumnFormat.decodeAngle(value);
	}
	
	/**
	 * Applied to the marker type in writeBorderStyles. Value 10 becomes 3, value 11 becomes 7, and
	 * others are kept.
	 */
	short mapScriptStyle(short value) {
		
		switch (value) {
			case 10: 
				value = 3; 
				break;
			
			case 11: 
				value = 7;
				break;
		}
		return value;
	}
		
	/**
	 * Returns the rotation type unchanged unless it is 4, in which case the angle decides. Both
	 * bounds are exclusive: 60 gives 2, -60 gives 3, and 45, 90 and 0 all give 0. Callers shift
	 * the result into a 3-bit field.
	 */
	int parseRotation(TextOrientation rotation) {
		
		int r = rotation.getRotationType();
		if (r == 4) {

			// angles between 45 and 90 degrees map to 2, between -45 and -90 to 3, others to 0
			r = rotation.getAngle();
			if (r < 90 && r > 45) {
			
				r = 2;
			} 
			else if (r > -90 && r < -45) {
			
				r = 3;
			} 
			else {
			
				r = 0;
			}
		}
		return r;
	}
	
	int parseAngle(TextOrientation rotation) {
		
		// negative angles [-1..-90] map to [91..180], 91 maps to 255
		int angle = rotation.getAngle();
		// The value 91 is tested first, because it is positive and would otherwise pass through
		// unchanged. For example, -30 becomes 120 and 30 stays 30.
		if (angle == 91) {
		
			angle = 255;
		}
		else if (angle < 0) {
		
			angle = 90 + Math.abs(angle);
		}
		return angle;
	}
	
	/**
	 * Values 0 to 4 collapse to 0, values 5 and 6 to 1, and 7 to 2; anything else is kept. In
	 * writeTextSettings the result also serves as the labelFormatType for convertDate, so a result
	 * of 1 or 2 turns on month or year counting.
	 */
	short mapHAlign(short value) {
		
		switch (value) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				value = 0;
				break;
								
			case 5:
			case 6:
				value = 1;
				break;
			
			case 7:
				value = 2;
				break;			
		}
		return value;
	}
	
	/**
	 * Types 1 and 2 replace a date serial with a count from 1900, and any other type returns the
	 * value untouched. For example, a serial that falls in March 1905 gives (1905 - 1900) * 12 +
	 * (3 - 1) = 62 under type 1, and 5 under type 2.
	 */
	double convertDate(double value, short labelFormatType) {
		
		switch (labelFormatType) {
			
			case 1: { // months since 1900
				CalendarDate d = new CalendarDate();
				d.setSerial(value, 0); // convert to calendar date
			
				value = (d.year - 1900) * 12 + (d.month - 1);
			}
			break;
			
			case 2: { // years since 1900
				CalendarDate d = new CalendarDate();
				d.setSerial(value, 0); // convert to calendar date
				
				value = (d.year - 1900);
			}
			break;
		}
		return value;
	}
	
	/**
	 * Writes the whole chart body in an order that the nested blocks depend on, so steps must not
	 * be moved between an opening 0x1033 and its closing 0x1034.
	 */
	void writeWorkbookBody() throws Exception {
	
		boolean old = stream.active;
		// Output runs with stream.active cleared, and the saved value is put back at the end of
		// the method.
		stream.active = false;
		
		// Only a writable chart starts with the header record from writeBlockFormatDefault and
		// ends with the 0x000A block. A read-only chart ends with the drawing and zoom records
		// instead.
		if (!readOnly) {
			
			writeBlockFormatDefault();
		}
		
		PrintSetup doc = document.printSetup;
		
		// horizontal and vertical centering
		writeOpcode(131);
		// Each of these two records holds a single word, 1 when centring is on and 0 when it is
		// off.
		stream.write((short) (doc.horizontalCenter ? 1 : 0));
		endRecord();
		
		writeOpcode(132);
		stream.write((short) (doc.verticalCenter ? 1 : 0));
		endRecord();
		
		// margins
		writeNumberRecord(0x26, doc.leftMargin);
		writeNumberRecord(0x27, doc.rightMargin);
		writeNumberRecord(0x28, doc.topMargin);
		writeNumberRecord(0x29, doc.bottomMargin);
		
		writeWorkbookRecord(doc);
		
		writeOpcode(51);
		stream.write(doc.printSize);
		endRecord();
		
		// writeSharedStrings writes one font basis record per workbook font that has a basis, and
		// writeImageRecords then writes the drawing objects.
		writeSharedStrings();
		
		writeImageRecords();
		
		// chart bounds
		writeOpcode(0x1002);
		ClipRect clip = document.clipRect;
		
		// The origin is always 0,0. Width and height are divided by 20 and then packed as 16.16
		// values, so a clip width of 7200 becomes 360.0, which is 360 << 16.
		int l1 = packDouble(0.0);
		int l2 = packDouble(0.0);
		int l3 = packDouble(clip.width / 20.0);
		int l4 = packDouble(clip.height / 20.0);
		
		stream.writeInt(l1); 
		stream.writeInt(l2);  
		stream.writeInt(l3);  
		stream.writeInt(l4);	
		endRecord();
		
		// Opens the outer group, which the 0x1034 written after writeMergedCells closes.
		writeStartBlock(0x1033);
		
		writeOpcode(0x1064);
		// The data source's two scale factors, packed as 16.16 values.
		stream.writeInt(packDouble(dataSource.scaleX));
		stream.writeInt(packDouble(dataSource.scaleY));
		endRecord();
		
		if (!document.layout.isDefault(true)) {
			
			// The frame of the document layout is written only when it differs from the default.
			writeRangeBlockDefault(document.layout, false, true);	
		}
		
		// Series come before error bars (writeLabels) and trend lines (writeDataValidation), so
		// xfIndex keeps counting upward across all three.
		writeColumns();
		writeLabels();
		writeDataValidation();
		
		// sheet properties
		writeOpcode(0x1044);
		int groups = this.dataSource.getSectionCount();
		short options = 0; 
		// Bit 0x01 marks more than one section or any manual series, and a page setup that is not
		// automatic sets both bits of 0x18. For example, two sections, plotVisibleOnly set,
		// sizeWithWindow set and an automatic page setup give 0x03.
		if (groups > 1 || document.getManualSeriesCount() != 0) options |= 0x01;
		if (layout.plotVisibleOnly) options |= 0x2;
		if (!layout.sizeWithWindow) options |= 0x4;
		if (!dataSource.layout.pageSetup.isAuto()) options |= 0x18;
		stream.write(options);
		stream.write(dataSource.blankMode);
		endRecord();
		
		// Indexes 2 and 3 attach text blocks from writeColumnFormat to the document layout and the
		// data source layout respectively.
		writeRowRecord(2, document.layout, null, false);
		writeRowRecord(3, this.dataSource.layout, null, false);
		
		// number of axis groups in use
		writeOpcode(0x1046);
		// At most two groups are written, and a second group whose section is empty is dropped.
		// For example, three sections with a non-empty second one give 2, and one section gives 1.
		int fileCount = Math.min(2, groups);
		if (fileCount == 2) {
			SheetState state2 = this.dataSource.getSection(1);
			if (state2.isEmpty()) {
			
				fileCount = 1;
			}
		}
		stream.write((short)fileCount);
		endRecord();
		
		PageSetup pageSetup = this.dataSource.layout.pageSetup;
		// The rectangle is taken once from section 0 and is written for every group index in the
		// loop.
		ClipRect rect1 = this.dataSource.getSection(0).getPosition();
		
		for (int i=0; i < fileCount; i++) {
			
			boolean first = i == 0;
			
			writeOpcode(0x1041);
			stream.write((short)i);
			
			stream.writeInt(rect1.left);
			stream.writeInt(rect1.top);
			stream.writeInt(rect1.width);
			stream.writeInt(rect1.height);
			endRecord();
			
			writeStartBlock(0x1033);
			
			SheetState state = this.dataSource.getSection(i);
			
			// The first group takes its area from the data source page setup, and later groups
			// take it from getRangeStore.
			writeAreaRecordDefault(first? pageSetup : getRangeStore(), 2, 2);
			
			// The category and value axes are written for every group, and the third axis only for
			// charts. The first flag is passed on and flips the crossing bits of the second
			// group's axes.
			writeChartSeries(state.getCategoryAxis(), first);
			writeChartSeries(state.getValueAxis(), first);
			
			if (dataSource.isChart()) {
				writeChartSeries(state.getSeriesAxis(), first);
			}

			// Only the first group can carry the plot frame, and only when the data source layout
			// is not the default.
			if (first && !dataSource.layout.isDefault(true)) {
				
				writeStartBlock(0x1035);

				writeRangeBlockDefault(dataSource.layout, true, true);
			}
			
			// Each chart group of the section goes out through writeCellStyle before the group's
			// block is closed.
			int blanks = state.getGroupCount();
			for(int j=0; j < blanks; j++) {
			
				writeCellStyle(state.getGroup(j));
			}
			writeStartBlock(0x1034);
		}
		
		CellView sel = document.cellView;
		if (sel.isVisible()) {
			
			Formula ref2 = null;
			
			// When layout.isEmpty(), the title is linked by the reference held in the text cell of
			// layout.asText(). Otherwise it is written without a reference.
			if (layout.isEmpty()) {
				ref2 = (Formula) layout.asText().textCell.ref;
			}
			writeCellRecord(sel, null, ref2, sel.getText(), dataSource.layout.pageSetup.isAuto(), false, false, 1, 0, 0);
	
		}
		else {
			
			// A hidden title still gets a record. Word wrap is on, the text is null, and the empty
			// flag is set.
			writeCellRecord(sel, null, null, null, true, false, true, 1, 0, 0);
		}
		
		writeMergedCells();
		writeStartBlock(0x1034);
		
		writeWindow();

		// The column count limits the rows scanned and the point total limits the value positions
		// in each writeConditionalFormats call.
		int idx = dataSource.getPointTotal();
		int cols = dataSource.getColumnCount();
		
		// cached values for each series index
		writeGroupSectionEnd(2);
		// Slot indexes go out in the fixed order 2, 1, 3, and each is preceded by its 0x1065
		// record.
		writeConditionalFormats((short)2, cols, idx);

		writeGroupSectionEnd(1);
		writeConditionalFormats((short)1, cols, idx);
		
		writeGroupSectionEnd(3);
		writeConditionalFormats((short)3, cols, idx);
	
		if (readOnly) {

			// A read-only chart prepares the drawing of the layout sheet and then writes the zoom
			// record from that sheet's view.
			stream.prepareDrawing(layout.sheet, true);
			
			writeDefaultRowHeight(layout.sheet.getView());
		}
		else {
			
			// end of file
			writeStartBlock(0x000A);
		}
		stream.active = old;
	}
		
	/**
	 * Writes the view zoom as a fraction over 100, and a zoom of -1 is treated as 100. For
	 * example, 75 becomes 75 over 100.
	 */
	void writeDefaultRowHeight(SheetView sheet) throws Exception {
		
		writeOpcode(0xA0);
		short height = sheet.getZoom();
		if (height == -1) height = 100;
		stream.write(height); // numerator
		stream.write((short)100); // denominator
		endRecord();
	}
	
	void endRecord() throws Exception {
	
		// Every record in this class is closed here with the flag set to true.
		stream.finishRecord(true);
	}
	
	/**
	 * Shorthand for a header record with no style and child index 0.
	 */
	void writeHeaderRecord(int type, int dataType, boolean flag, int formatIndex, Formula ref) throws Exception {
	
		writeHeaderRecordWithStyle(type, dataType, flag, formatIndex, ref, null);
	}

	void writeHeaderRecordWithStyle(int type, int dataType, boolean flag, int formatIndex, Formula ref, CellValue style) throws Exception {
		
		writeHeaderRecordFull(type, dataType, flag, formatIndex, ref, false, style, 0);
	}

	/**
	 * Writes a 0x1051 record: type and data type bytes, a flag word, the format index, and then
	 * either the formula length or 0. A style that converts to a block forces data type 1 and
	 * writes no formula. For example, a slot holding an array literal is written as literal data
	 * even when a reference was passed.
	 */
	void writeHeaderRecordFull(int type, int dataType, boolean flag, int formatIndex, Formula ref, boolean asArea, CellValue style, int worksheetIndex) throws Exception {
		
		writePair(0x1051, worksheetIndex);
		// Values of their own (an array, no cells) are written as literal data; a reference to
		// cells keeps its formula.
		boolean hasStyle = style != null && !style.isEmpty() && style.toBlock() != null;
		
		dataType = hasStyle ? 1 : dataType;
		stream.write((byte)type);
		stream.write((byte)dataType);
		// Bit 0 comes from flag and bit 1 from asArea. The word is 3 when both are set.
		short bits = 0;
		if (flag) bits |= 0x1;
		if (asArea) bits |= 0x2;
		stream.write(bits);	
		stream.write((short)formatIndex);
		if (hasStyle) {
		
			stream.write((short)0);
		}
		else {
			// The formula is prepared first so that its length can be written ahead of it, and
			// finishFormula then writes the prepared formula into the same record.
			stream.write((short) stream.prepareFormula(ref, 0, 0, 0));
			stream.finishFormula();
		}
		endRecord();	
	}
	
	/**
	 * Writes an area record from the row format: foreground and background as RGB, the pattern,
	 * auto and invert-negative flags, and palette indexes. An automatic (0) colour falls back to
	 * 65 for the foreground and 64 for the background.
	 */
	void writeFont(RowFormat rowFormat) throws Exception {
		
		writeOpcode(0x100A);
		
		String name = null;
		int ct = rowFormat.getForeground();
		int bg = rowFormat.getBackground();
		short size = rowFormat.getPattern();
		short flags = 0;
		if (rowFormat.isAuto()) flags |= 1;
		if (rowFormat.isInvertNegative()) flags |= 2;
		
		writeRgbColor(ct);
		writeRgbColor(bg);
		stream.write(size);
		stream.write(flags);
		stream.write((short)lookupIndex(ct, 65));
		stream.write((short)lookupIndex(bg, 64));
		if (name != null) {
			
			stream.writeText(name);
		}
		endRecord();
	}
	
	/**
	 * Writes a label cell for each value in the first array row of the given slot, across the
	 * first headerRows rows. It does nothing when layout.asText() returns null, and nothing when
	 * no row has a non-empty formula in that slot. Cells written as text appear as they are,
	 * numbers are formatted through the workbook collation, and other kinds are skipped.
	 */
	void writeConditionalFormats(short index, int headerRows, int headerColumns) throws Exception {
		
		CellSheet cellSheet = layout.asText();
		if (cellSheet == null) {
			return;
		}
		boolean hasRows = false;
		
		// does any row have values for this index?
		for(int i=0; i < headerRows; i++) {
			
			CellSheet.CellRow row = cellSheet.getRow(i);
			CellSheet.CellSlot slot = row != null ? row.getSlot(index) : null;
			
			if (slot != null && !slot.formula.isEmpty()) {
			
				hasRows = true;
				break;
			}
		}		
		
		// Within each value position j, rows are visited in order, and writeLabel receives j as
		// its row and i as its column. For example, row 0 holding {"A","B"} gives labels at (0,0)
		// and (1,0).
		if (hasRows) {
		
			// go across the rows for each column
			for(int j=0; j < headerColumns; j++) {
				
				for(int i=0; i < headerRows; i++) {
		
					CellSheet.CellRow row2 = cellSheet.getRow(i);
					CellSheet.CellSlot slot2 = row2 != null ? row2.getSlot(index) : null;
					
					if (slot2 != null && !slot2.formula.isEmpty()) {
					
						// A series over cells keeps no values of its own: its cells give them.
						ArrayBlock block = slot2.formula.toBlock();
						// Only the first row of the array block is read. Positions beyond its
						// length are skipped rather than padded.
						if (block != null && j < block.values[0].length) {
							
							Cell cell = block.values[0][j];
			
							if (cell.isText()) {
								
								String condition = cell.getText();
								writeLabel(condition, j, i);
							}
							else if (cell.isNumeric()) {
								
								StringSink ss = new StringSink();					
								cell.format(ss, stream.workbook.getCollation());
								
								String condition = ss.toString();
								writeLabel(condition, j, i);							
							}
						}
					}				
				}
			}
		}
	}

	/**
	 * Writes nothing for 0. Otherwise exactly one bit is set, chosen by precedence: exactly 10
	 * first, then 8, 4, 2 and 0x10. For example, 12 (8|4) sets only bit value 2, and 10 sets 4
	 * even though it contains 8 and 2.
	 */
	void writeWindowFlags(short rexId) throws Exception {
		
		if (rexId != 0) {
			
			writeOpcode(0x100C);
			short flags = 0;
			if (rexId == 10) {
				flags |= 4;
			}
			else if ((rexId & 8) != 0) {
				flags |= 2;
			}
			else if ((rexId & 4) != 0) {
				flags |= 1;
			}
			else if ((rexId & 2) != 0) {
				flags |= 1 << 4;
			}
			else if ((rexId & 0x10) != 0) {
				flags |= 1 << 5;
			}
			stream.write(flags);
			endRecord();
		}
	}
	
	/**
	 * Writes nothing unless the document has axes. The first flag (true for the first group)
	 * decides whether a type-0 axis counts as background. A background axis flips the crossing
	 * bit, writes its line without labels and skips its title.
	 */
	void writeChartSeries(ChartContext2 series, boolean to8Bit) throws Exception {
	
		if (document.hasAxes()) {
			
			writeOpcode(0x101D);
			
			short type = series.getAxisType();
			boolean parallel = type == 1; 
			boolean row = type == 0; 
			
			boolean isBackground = row && !to8Bit;
			
			stream.write(type);
			stream.writeZeros(0x10);
			if (parallel) {
			
				// An axis of type 1 must be a RowHeaderPane, because the cast throws otherwise.
				// Padding is added unless its record is 1 and it is present.
				RowHeaderPane original = (RowHeaderPane) series;
				
				int record = original.record;
				boolean present = original.present;
				if (record != 1 || !present) {
					
					stream.writePadding();
				}
			}
			endRecord();
			
			writeStartBlock(0x1033);
			
			// The scale type chooses the records: 0 writes area format, default text settings and
			// the label offset, 1 writes the value scale, 2 writes a date scale, and 3 writes area
			// format alone. Any other type writes none of these.
			switch (series.getScaleType()) {
		
				case 0: {	
					
					SeriesFormat sFormat = series.getCategoryOptions();
					writeAreaFormat(sFormat, isBackground);
					writeTextSettings(null);
					
					writeAxisLine(sFormat);
				}
				break;
			
				case 1: {
					
					writeLineFormat(series.getValueOptions(), isBackground);
				}
				break;
				
				case 2: {
					
					AxisScale axis = series.getDateOptions();
					writeAreaFormat(axis, isBackground);
					
					writeTextSettings(axis);
					
					writeAxisLine(axis);
				}
				break;
				
				case 3: {
					
					writeAreaFormat(series.getCategoryOptions(), isBackground);
				}
				break;
			}

			// number format of the labels
			if (series.labels.explicitFormat) {
			
				writeOpcode(0x104E);
				
				int index = series.labels.numberFormat.getIndex();
				stream.write((short)index);
				endRecord();
			}
			writeSeriesFormat(series);

			writeColumnInfoDefault(series.labels);
			
			// The main axis line, index 0, is written when labels are hidden or the line is not
			// the default. When hidden, both flags are false, so writeBoxStyle writes style 5 and
			// flag bits 8.
			boolean hasLabels = series.isEnabled() && !isBackground;
			if (!hasLabels || !series.lineFormat.isDefault()) {

				writeBoxRecordFull(0x1021, 0, series.lineFormat, hasLabels, hasLabels);
			}
			
			// Gridlines use indexes 1 and 2 and appear only when set.
			if (series.majorGridlines.isSet()) {
			
				writeBoxRecord(0x1021, 1, series.majorGridlines.lineFormat);
			}
			
			if (series.minorGridlines.isSet()) {
			
				writeBoxRecord(0x1021, 2, series.minorGridlines.lineFormat);
			}
			
			if (dataSource.isChart()) {
				
				// In charts the type-0 axis adds the header area's line, fill and gradient as
				// index 3, and the type-1 axis adds the footer area's.
				if (row) {
			
					writeBoxRecord(0x1021, 3, dataSource.headerArea.line);
					writeFont(dataSource.headerArea.area);
					writeRowProperties(dataSource.headerArea.area);
				}
				else if (parallel) {
					
					writeBoxRecord(0x1021, 3, dataSource.footerArea.line);
					writeFont(dataSource.footerArea.area);
					writeRowProperties(dataSource.footerArea.area);						
				}
			}
			writeStartBlock(0x1034);
						
 			if (!isBackground) {
 				
 				LayoutModel point = series.title;
 				if (point.isVisible()) {
				
 					Formula ref = null;
 					if (layout.isEmpty()) {
 						// The title reference comes from the cell sheet slot for this axis type
 						// and the owning group's index. whichFile is 3 for axis type 0 and 2
 						// otherwise.
 						ref = (Formula) layout.asText().getCellSlot(type, series.owner.getIndex()).ref;
 					}
					writeCellRecord(point, null, ref, point.getText(), true, false, false, type != 0? 2 : 3, 0, 0);				
 				}
 			}
		}
	}
	
	/**
	 * Automatic values are written as 0.0 in place of the stored number. For example, autoMinimum
	 * with a logarithmic scale gives the bits 0x21 and a first double of 0.0. A background axis
	 * inverts crossAtMax.
	 */
	void writeLineFormat(Bounds2 format, boolean to8Bit) throws Exception {
		
		writeOpcode(0x101F);
		
		short bits = 0;
		if (format.autoMinimum) bits |= 0x1;
		if (format.autoMaximum) bits |= 0x2;
		if (format.autoMajor) bits |= 0x4;
		if (format.autoMinor) bits |= 0x8;
		
		if (format.autoCross) bits |= 0x10;
		if (format.logarithmic) bits |= 0x20;			
		if (format.reversed) bits |= 0x40;
		if (to8Bit? !format.crossAtMax : format.crossAtMax) bits |= 0x80;

		stream.write(format.autoMinimum? 0.0 : format.minimum);
		stream.write(format.autoMaximum? 0.0 : format.maximum);
		stream.write(format.autoMajor? 0.0 : format.majorUnit);
		stream.write(format.autoMinor? 0.0 : format.minorUnit);

		stream.write(format.autoCross? 0.0 : format.crossesAt);
		
		stream.write(bits);
		endRecord();
		
		// The display unit record is written only for a non-zero display unit, and ends with the
		// unit label text.
		if (format.displayUnit != 0) {
			
			writeOpcode(0x857); 
			
			stream.write((short)0);
			stream.write(format.displayUnit);
			// The multiplier is written as a double.
			stream.write(format.customUnit);
			
			stream.writeText(format.unitLabel);
			endRecord();
		}
	}

	/**
	 * crossValue is truncated to an int and then a short, so 2.7 becomes 2. Bit 2 is inverted for
	 * a background axis in the same way as in writeLineFormat.
	 */
	void writeAreaFormat(SeriesFormat format, boolean to8Bit) throws Exception {
		
		writeOpcode(0x1020);
		
		stream.write((short)(int)format.crossValue);
		stream.write((short)format.labelFrequency);
		stream.write((short)format.markFrequency);
		
		short flags = 0;
		if (format.betweenCategories) flags |= 1;
		if (to8Bit? !format.crossAtMax : format.crossAtMax) flags |= 2;
		if (format.reversed) flags |= 4;

		stream.write(flags);
		endRecord();
	}
	
	void writeAxisLine(SeriesFormat format) throws Exception {
		
		// The record appears only when the label offset is not automatic. The offset of 100 and
		// the alignment of 2 are fixed.
		if (!format.autoLabelOffset) {
		
			writeOpcode(0x0856); 
			
			stream.write((short)0);
			stream.write((short)100); // label offset
			stream.write((short)2); // alignment
			
			short flags = 0;
			if (format.autoLabelOffset) flags |= 1;
			stream.write(flags);

			endRecord();
		}
	}
	
	/**
	 * A null scale writes a fixed set of default words.
	 */
	void writeTextSettings(AxisScale scale) throws Exception {
		
		writeOpcode(0x1062);
		
		if (scale != null) {
	
			// The mapped base unit is both written and passed to convertDate, so 1 turns minimum
			// and maximum into months and 2 into years. For example, base unit 7 maps to 2, and a
			// minimum in 1950 is written as 50.
			short angle = mapHAlign(scale.baseUnit);
			short pos = mapHAlign(scale.majorUnit);
			mapHAlign(scale.minorUnit);
			
			double min = convertDate(scale.minValue, angle);
			double max = convertDate(scale.maxValue, angle);
			
			stream.write((short)(int)min);
			stream.write((short)(int)max);
			stream.write((short)scale.majorCount); 
			stream.write(pos);
			stream.write((short)scale.majorCount);
			stream.write(pos);
			stream.write(angle);
			stream.write((short)(int)scale.crossValue); 
			
			short bits = 0;
			if (scale.minAuto) bits |= 0x1;
			if (scale.maxAuto) bits |= 0x2;
			if (scale.majorAuto) bits |= 0x4;
			if (scale.minorAuto) bits |= 0x8;
			// Bit 0x10 is set on every scale record, whatever the scale holds.
			bits |= 0x10;
			if (scale.baseAuto) bits |= 0x20;
			if (scale.crossAtMin) bits |= 0x40;
			stream.write(bits);
		}
		else {

			stream.write((short)0);
			stream.write((short)0);
			stream.write((short)1);
			stream.write((short)0);
			stream.write((short)1);
			stream.write((short)0);
			stream.write((short)0);
			stream.write((short)0);
			stream.write((short)111);
		}
		endRecord();
	}

	/**
	 * Writes tick marks, label position, label colour and text rotation. A colour of 0 sets the
	 * automatic bit and falls back to palette index 77.
	 */
	void writeSeriesFormat(ChartContext2 series) throws Exception {
	
		writeOpcode(0x101E);
		stream.write((byte)series.majorTicks.mark);
		stream.write((byte)series.minorTicks.mark);
		stream.write((byte)series.majorTicks.labelPosition);
		stream.write((byte)1);

		int color = series.labels.getColor();
		writeRgbColor(color);
		stream.writeZeros(0x10);

		short bits = 0;
		bits |= 0x2;
		if (color == 0) bits |= 0x1;
		
		if (series.labels.orientation.isAutoRotation()) {
			bits |= 0x20;
		}
		// Rotation occupies bits 2 to 4 and reading order bits 14 and 15. For example, rotation
		// type 4 at 60 degrees gives 2, and 2 << 2 = 8, so with a non-zero colour and no auto
		// rotation the flags are 0x0A.
		bits |= (short)((parseRotation(series.labels.orientation) << 2) & 0x1C);
		bits |= (short)((series.labels.orientation.getReadingOrder() << 14) & 0xC000);

		stream.write(bits);		
		stream.write((short)lookupIndex(color, 77));
		stream.write((short)parseAngle(series.labels.orientation));
		endRecord();
	}	
	
	// beginning of the chart substream
	void writeBlockFormatDefault() throws Exception {
		
		// Written once, first in the body of a writable chart. Its fields are fixed constants.
		writeOpcode(0x0809);
		stream.writeInt(0x200600);
		stream.write((short)0x1FAA);
		stream.write((short)0x07CD);
		stream.write((short)0x00C9);
		stream.write((short)0x0001);
		stream.writeInt(0x0406);
		endRecord();
	}
	
	/**
	 * Writes one chart group with its global index from findStyleIndex, then the type record, and
	 * then frame and line records inside a nested block. A group that is not found gets -1.
	 */
	void writeCellStyle(Block format) throws Exception {
		
		writeOpcode(0x1014);

		stream.writeZeros(0x10);
		
		int idx = findStyleIndex(format);
		
		short flags = 0;
		if (format.varyColors) flags |= 1;
		stream.write(flags);
		stream.write((short)idx);
		endRecord();
		
		writeStartBlock(0x1033);
		
		writeBorderCodes(format);

		// Only the group numbered 0 carries the writeExtraSettings record and the legend from
		// writeSheetProps.
		if (idx == 0) { 
			
			writeExtraSettings();
			writeSheetProps();
		}
		
		ChartState state = format.frame;
		// An active frame writes two entries, the selection one first and the fill one second.
		if (state.active) {
		
			writeCellFormatEntry(format, true);
			writeCellFormatEntry(format, false);
		}

		if (state.outline.isVisible()) {
		
			// Indexes 0, 1 and 2 distinguish the outline, the fill outline and the series lines,
			// and each is written only when visible.
			writeBoxRecord(0x101C, 0, state.outline.lineFormat);
		}

		if (state.fillOutline.isVisible()) {
			
			writeBoxRecord(0x101C, 1, state.fillOutline.lineFormat);	
		}
		
		if (format.textFormat.seriesLines.isVisible()) {

			writeBoxRecord(0x101C, 2, format.textFormat.seriesLines.lineFormat);
		}
		writeStartBlock(0x1034);
	}
	
	void writeBorderCodes(Block format) throws Exception {
		
		// Kinds that share a record differ by one bit, and kinds not listed, such as 5, write no
		// record. For example, a percent chart of kind 0 gets flags 0x6, because percent also sets
		// the stacked bit.
		short type = format.getKind();
		switch (type) {

			case 0: 
			case 4: {
				
				writeOpcode(0x1017);

				stream.write((short)format.offset);
				stream.write((short)format.gap);
				
				short flags = 0;
				
				if (type == 4) flags |= 1 << 0;
				if (format.stacked || format.percent) flags |= 1 << 1;
				if (format.percent) flags |= 1 << 2;
				
				stream.write(flags);
				endRecord();
			}
			break;
			
			case 2:
			case 3: {
		
				writeOpcode(0x101A);
				
				short flags = 0;
				
				if (format.stacked || format.percent) flags |= 1 << 0;
				if (format.percent) flags |= 1 << 1;
				stream.write(flags);
				if (type == 3) stream.writePadding();

				endRecord();
			}
			break;
			
			case 6:
			case 7: {
				
				writeOpcode(0x1019);
				
				stream.write((short)format.startAngle);
				// Only kind 7 writes the donut hole size, and kind 6 writes 0.
				stream.write((short)(type != 6? format.donutHole : 0));

				short flags = 0;
				
				if (dataSource.leaderLines.isVisible()) flags |= 1 << 1;
			
				stream.write(flags);
				endRecord();
			}
			break;
			
			case 8:
			case 9: {
				
				writeOpcode(0x101B);
				
				short flags = 0;
				
				stream.write((short)format.sizePercent);
				stream.write((short)2);
				
				if (type == 9) flags |= 1 << 0;

				stream.write(flags);
				endRecord();
			}
			break;
			
			case 1: {
			
				writeOpcode(0x1018);
				
				short flags = 0;
				
				if (format.stacked || format.percent) flags |= 1 << 0;
				if (format.percent) flags |= 1 << 1;

				stream.write(flags);
				endRecord();
			}
			break;		
			
			case 10: {
			
				writeOpcode(0x1061);
				
				BlockFormat draw = format.textFormat;
				
				// Writes 2 for barOfPie and 1 otherwise, then the split settings in their fixed
				// order.
				stream.write((byte)(draw.barOfPie? 2 : 1));
				stream.write((byte)(draw.autoSplit? 1 : 0));
				
				stream.write(draw.splitType);
				stream.write((short)draw.splitPosition);
				stream.write((short)draw.splitPercent);
				stream.write((short)draw.secondPieSize);
				stream.write((short)draw.gap);
				
				stream.write(draw.splitValue);
				stream.write((short)0);
				
				endRecord();
				
				// Split type 3 adds a bitmap of the points placed in the second plot, sized from
				// the first child's point count.
				if (draw.splitType == 3) {
					
					writeOpcode(0x1067);
					short width = (short)format.getChildAt(0).getPointCount();
					stream.write(width);
	
					// one bit per point, last point in the lowest bit of the last byte
					int chars = ((width - 1) / 8) + 1;
					byte[] flags = new byte[chars];
					int w = width - 1;
					
					for (int i= chars - 1; i >= 0; i--) {
						for (int j=0; j < 8; j++) {
							if (draw.isInSecondPlot(w)) {
								// Math.pow(2, j) is the same as 1 << j for j in 0 to 7.
								flags[i] |= (int) Math.pow(2, j);
							}
							if (--w < 0) break;
						}
					}
					
					for (int i=0; i < chars; i++) {
						stream.write(flags[i]);
					}
					endRecord();					
				}
			}
			break;
			
			case 11: {
			
				writeOpcode(0x103E);
				short flags = 0;
				if (format.axisLabels) flags |= 1 << 0;
				stream.write(flags);
				endRecord();
			}
			break;
			
			case 12: {
			
				writeOpcode(0x1040);
				short flags = 0;
				if (format.axisLabels) flags |= 1 << 0;
				stream.write(flags);
				endRecord();
			}
			break;
			
			case 13: {
			
				writeOpcode(0x103F);
				short flags = 0;
				if (format.filled) flags |= 1 << 0;
				stream.write(flags);
				endRecord();
			}
			break;
		}
	}
	
	/**
	 * Writes a 0x1006 record of row, column, type and a zero word. Callers pass 0xFFFF as the row
	 * for a whole series, a point number for a single point, and xfIndex as the column.
	 */
	void writeBlankCell(int row, int column, int type) throws Exception {

		writeOpcode(0x1006);
		stream.write((short) row);
		stream.write((short) column);
		stream.write((short)type);
		stream.write((short)0);
		endRecord();
	}
	
	/**
	 * Writes data labels for each point that is visible or modified, and then a series-wide label
	 * when its contents are non-zero. The series-wide label uses column 0xFFFF and has its page
	 * setup set to automatic as it is written, which changes the model.
	 */
	void writeMergedCells() throws Exception {
	
		int columns = this.dataSource.getColumnCount();
		for (int i = 0; i < columns; i++) {
		
			CellBorderInfo column = dataSource.getColumn(i);
			ChartCell type = column.label;
			int series = column.getPointCount();
			
			for (int j = 0; j < series; j++) {
				
				// labels of single points
				ChartSeries s = column.getPoint(j);
				ChartCell format = s.label;
				
				if (format.isVisible() || format.isModified()) {
				
					LayoutModel cell = format.getTextLayout();
					LabelFormat merge = format.getLabelFormat();
					
					// The fourth-from-last argument, 4, is the whichFile value, so the link record
					// names this series i and point j.
					writeCellRecord(cell, merge, null, merge.getText(), cell.pageSetup.isAuto(), 
							merge.isAutoText(), false, 4, i, j);
				}
			}
			
			if (type.getLabelFormat().contents != 0) {
			
				LayoutModel cell = type.getTextLayout();
				LabelFormat merge = type.getLabelFormat();

				cell.pageSetup.setAuto(true);
				writeCellRecord(cell, merge, null, null, true, true, false, 
						4, i, 0xFFFF);
			}
		}
	}	
	
	/**
	 * Writes the index record and then a text block for the layout. isEmpty is passed on as
	 * autoRow.
	 */
	void writeRowRecord(int rowIndex, LayoutModel layout, Formula ref, boolean isEmpty) throws Exception {
		
		writeOpcode(0x1024);
		stream.write((short) rowIndex);
		endRecord();
		
		writeColumnFormat(layout, ref, isEmpty);
	}
	
	/**
	 * Rows run from 0 to the point total as ints, and columns from 0 to the series count as
	 * shorts. For example, 3 series of 12 points give rows 0 to 12 and columns 0 to 3.
	 */
	void writeWindow() throws Exception {
		
		int columns = dataSource.getColumnCount();
		int rows = dataSource.getPointTotal();
		
		writeOpcode(0x200);
		stream.writeInt(0);
		stream.writeInt(rows);
		
		// column range
		stream.write((short)0);
		stream.write((short)columns);		
		stream.write((short)0);
		endRecord();
	}
	
	void writeCellFormatEntry(Block format, boolean isHorizontal) throws Exception {
		
		writeOpcode(0x103D);

		ChartState state = format.frame;
		// isHorizontal picks the selection, and false picks the fill selection. Both write the
		// group's gap ahead of line, area and gradient.
		Selection range2 = isHorizontal ? state.selection : state.fillSelection;

		stream.write((short)format.gap);
		endRecord();
		
		writeStartBlock(0x1033);
		
		writeBoxDefault(range2.line);
		writeFont(range2.area);
		writeRowProperties(range2.area);
		writeStartBlock(0x1034);
	}

	void writeStartBlock(int type) throws Exception {
		
		writeBlockWithIndex(type, 0);
	}
	
	/**
	 * An index above 0 adds four zero bytes, so the index-0xA text blocks of writeCellRecord are
	 * longer than the index-0 ones.
	 */
	void writeBlockWithIndex(int type, int idx) throws Exception {
		
		writePair(type, idx);
		
		if (idx > 0) {

			stream.writeInt(0);
		}
		endRecord();
	}
	
	// writes the error bars of all series
	void writeLabels() throws Exception {
		
		int columns = this.dataSource.getColumnCount();
		
		for (int i = 0; i < columns; i++) {
		
			CellBorderInfo column = dataSource.getColumn(i);
			NestedArray chain = column.collectEnabledEntries();
			int count = chain.size();
			
			for (int j = 0; j < count; j++) {
				
				CellEntry series = (CellEntry) chain.get(j);

				writeSixWords(1, 1, 1, 1, 1, 0);
				writeStartBlock(0x1033);
				
				Formula ref = (Formula) series.ref;

				writeHeaderRecord(0, 1, false, 0, null);
				// Data type 2 marks a linked reference and 1 marks none, as in every header record
				// here.
				writeCellRecordSimple(1, ref != null? 2 : 1, false, 0, ref, false);
				
				writeHeaderRecord(2, 1, false, 0, null);
				writeHeaderRecord(3, 1, false, 0, null);
				
				writeBlankCell(0xFFFF, xfIndex++, 0);
							
				writeStartBlock(0x1033);
				
				if (!series.isDefault()) {
				
					writeBoxDefault(series.lineFormat);
				}
				writeStartBlock(0x1034);
				
				// parent series
				writeOpcode(0x104A);
				// Parent series numbers start at 1, so column 0 is written as 1.
				stream.write((short)(i + 1));
				endRecord();
				
				writeOpcode(0x105B);
				stream.write(series.type);
				// The kinds map to codes 1 to 4 in the order PERCENT, FIXED, STD_DEV, CUSTOM, and
				// any other kind writes 5. A non-zero cap width writes 1.
				stream.write((byte)(series.kind == CellEntry.PERCENT ? 1 : series.kind == CellEntry.FIXED ? 2 : series.kind == CellEntry.STD_DEV ? 3 : series.kind == CellEntry.CUSTOM ? 4 : 5));
				stream.write((byte)(series.capWidth != 0? 1 : 0));
				stream.write((byte)1);
				stream.write(series.value);
				stream.write((short)1);
				endRecord();
									
				writeStartBlock(0x1034);					
			}			
		}
	}

	/**
	 * Like writeHeaderRecordFull with index 0 and no style: the formula is always prepared, even
	 * for a null reference.
	 */
	void writeCellRecordSimple(int type, int dataType, boolean flag, 
			int formatIndex, Formula ref, boolean asArea) throws Exception {
		
		writePair(0x1051, 0);
		stream.write((byte)type); 
		stream.write((byte)dataType);
		
		short bits = 0;

		if (flag) bits |= 1 << 0;
		if (asArea) bits |= 1 << 1;
		stream.write(bits);	
		stream.write((short)formatIndex);
		stream.write((short) stream.prepareFormula(ref, 0, 0, 0));
		stream.finishFormula();
		endRecord();
	}
	
	void writeImageRecords() throws Exception {
		
		// The document's own sheet takes precedence. Only a read-only writer falls back to the
		// layout sheet, and a writable chart without a sheet writes no drawing.
		if (document.sheet != null) {
			
			stream.writeDrawing(document.sheet, this, document);			
		}
		else if (readOnly) {
		
			Sheet2 target = layout.sheet;

			// The objects of the chart sheet are written with this writer's client records.
			stream.writeDrawing(target.getCurrentState(), this, target);
		}
	}
	
	/**
	 * Walks every workbook font. Fonts that are null or have no basis are skipped, and each
	 * remaining font writes its four basis values followed by its own index.
	 */
	void writeSharedStrings() throws Exception {
		
		// font basis records
		int count = stream.workbook.getStyleCount();
		
		for (int i=0; i < count; i++) {
			
			CellFormat primary = stream.workbook.getFont(i);
			
			if (primary != null && primary.hasFontBasis()) {
				
				FontBasis font;
				font = primary.getFontBasis();
				
				writeOpcode(0x1060);
				stream.write(font.widthBasis);
				stream.write(font.heightBasis);
				stream.write(font.fontHeight);
				stream.write(font.scale);
				
				// font index
				stream.write((short)primary.getIndex());
				endRecord();
			}
		}
	}
	
	/**
	 * Writes nothing when the layout has no content or fontIndexOf finds no font, so the 0x1026
	 * record only appears when it can name a workbook font.
	 */
	void writeColumnInfoDefault(LayoutModel layout, int idx) throws Exception {
		
		// font index
		int font = layout.getCellContent() != null ? fontIndexOf(layout.getFont()) : -1;
		if (font >= 0) {
			
			writePair(0x1026, idx);
			
			stream.write((short)font);
			endRecord();
		}
	}

	/** the index of the workbook font the chart font is, -1 when the workbook has none like it */
	private int fontIndexOf(CellFormat font) {
		
		// A font with its own non-negative index is used as it is. Otherwise the first workbook
		// font with the same size, bold and italic, and a name equal ignoring case (or both null),
		// is chosen. For example, Arial 10 bold matches arial 10 bold.
		if (font.getIndex() >= 0) {
			return font.getIndex();
		}
		for (int i = 0; i < stream.workbook.getStyleCount(); i++) {
			CellFormat f = stream.workbook.getFont(i);
			if (f != null && f.fontSize == font.fontSize && f.bold == font.bold && f.italic == font.italic
					&& (f.name == null ? font.name == null : f.name.equalsIgnoreCase(font.name))) {
				return i;
			}
		}
		return -1;
	}

	void writeColumnInfoDefault(LayoutModel layout) throws Exception {

		writeColumnInfoDefault(layout, 0);		
	}
	
	void writeRangeBlock(Bounds2 range, boolean userDefined, boolean flag, int idx) throws Exception {
		
		writePair(0x1032, idx);

		// A shadowed line writes 4 and any other line writes 0. The flags then hold userDefined in
		// bit 0 and flag in bit 1.
		stream.write((short)((range.line.hasShadow()) ? 4 : 0));
			
		short flags = 0;
		if (userDefined) flags |= 1;
		if (flag) flags |= 2; 
		
		stream.write(flags);

		endRecord();
	
		writeStartBlock(0x1033);
		
		writeBoxDefault(range.line);
		writeFont(range.area);
		writeRowProperties(range.area);
		writeStartBlock(0x1034);
	}	
	
	void writeRangeBlockDefault(Bounds2 range, boolean userDefined, boolean flag) throws Exception {
		
		writeRangeBlock(range, userDefined, flag, 0);
	}
	
	void writeRowProperties(RowFormat range) throws Exception {
	
		// Only gradient fills produce records. The encoded fill is cut into chunks no larger than
		// the room left in the current record. For example, if each new record has room for 8000
		// bytes, 20000 bytes go out as 8000, 8000 and 4000.
		if (range.hasGradient()) {
		
			// split the encoded fill over as many records as needed
			ByteBuffer f = getEncoder().encode(range.getFillProperties(), document);
			while(f.hasRemaining()) {
				
				writeOpcode(0x1066);
				byte[] chunk = new byte[Math.min(f.remaining(), stream.getMaxRecordLength() - stream.getRecordLength())];
				f.get(chunk);
				stream.writeBytes(chunk);
				endRecord();
			}
		}
	}

	void writeLabel(String term, int row, int column) throws Exception {
		
		// A label cell: row, column, a zero word and the text.
		writeOpcode(0x204);
		stream.write((short)row);
		stream.write((short)column);
		stream.write((short)0);
		stream.writeText(term);
		endRecord();
	}

	void writeSheetProps() throws Exception {
		
		ContainerCell settings = document.legend;
		
		// Writes the legend only when it is allowed, and the method is called only for the chart
		// group numbered 0.
		if (settings.isAllowed()) {
		
			writeOpcode(0x1015);
		
			boolean isVertical = dataSource.layout.pageSetup.isAuto();
		
			// An automatic data source page setup keeps the legend's normalized alignment and also
			// sets flag bits 1, 4 and 8. Otherwise the position is written as 7.
			short panelStyle = isVertical ? normalizeType(settings.getAlignment()) : 7;
						
			PageSetup page = settings.margins;
			
			stream.writeInt(page.left);
			stream.writeInt(page.top);
			stream.writeInt(page.width);
			stream.writeInt(page.height);
			
			stream.write((byte)panelStyle);
			stream.write((byte)1);
			
			short flags = 0;
			flags |= 2;
		
			if (isVertical) flags |= 1;
			if (isVertical) flags |= 0x4;
			if (isVertical) flags |= 0x8;

			if (settings.styleInfo.isVertical()) flags |= 0x10;
			
			stream.write(flags);
			endRecord();
			
			writeStartBlock(0x1033);
			
			boolean legacy = page.isAutoLayout();
			ClipRect range = getRangeStore();
		
			// With an automatic layout the range store keeps its size. Otherwise it takes the
			// legend's dimensions divided by 20, and the area record mode becomes 1 instead of 2.
			if (!legacy) {
				
				com.mirafen.textlayout.Rect e = settings.getDimensions();
				range.setSize(e.getWidth() / 20, e.getHeight() / 20);
			}

			range.setLocation(page.left, page.top);
			writeAreaRecordDefault(range, 5, legacy? 2 : 1); 

			writeColumnFormat(settings, null, false);
 			
			// The frame is written when the legend is not the default or its layout is not
			// automatic.
			if (!settings.isDefault(false) || !legacy) {
				
				writeRangeBlockDefault(settings, legacy, true);
			}
			writeStartBlock(0x1034);
		}
	}	

	void writeValidationRecord(LegendEntry settings) throws Exception {
		
		// Default legend entries write nothing. Bit 0 marks a hidden entry and bit 1 a label, and
		// a label adds a text block after the record is closed.
		if (!settings.isDefault()) {
		
			writeOpcode(0x1043);
			stream.write((short) settings.getIndex());
			
			boolean haveExpression = settings.hasLabel();
			short flags = 0;
			
			if (!settings.isVisible()) flags |= 1;
			if (haveExpression) flags |= 2;

			stream.write(flags); 
			
			stream.closeRecord();
			
			if (haveExpression) {
	
				writeStartBlock(0x1033);
	
				writeColumnFormat(settings.getLabel(), null, false);
				
				writeStartBlock(0x1034);
			}
		}		
	}
	
	void writeBoxRecord(int id, int idx, ColumnFormat format) throws Exception {

		// The common case: colours and style are taken from the format, and the pattern is not
		// ignored.
		writeBoxRecordFull(id, idx, format, true, false);
	}

	void writeBoxRecordFull(int id, int idx, ColumnFormat format, 
			boolean doColors, boolean ignorePattern) throws Exception {

		writeOpcode(id);
		stream.write((short) idx);
		endRecord();
		
		writeBoxStyle(format, doColors, ignorePattern);
	}
	
	void writeBoxDefault(ColumnFormat format) throws Exception {
		
		writeBoxStyle(format, true, false);
	}
	
	/**
	 * Writes a line format record: RGB colour, style, mapped size, flags and palette index.
	 * Without colours the style is fixed at 5 and the flags start at 8.
	 */
	private void writeBoxStyle(ColumnFormat format, boolean doColors, boolean ignorePattern) throws Exception {
		
		writeOpcode(0x1007);

		int color = format.getColor();

		writeRgbColor(color);
		
		if (!doColors) {
			stream.write((short)5);
		}
		else {
			stream.write((short)mapBorderStyle(format.getStyle())); 
		}
		stream.write((short)mapPattern(format.getSize()));
		short bits = 0;
		
		if (doColors) {
		
			if (format.isAuto()) bits |= 1 << 0;
			if (ignorePattern) bits |= 1 << 2;
		}
		else {
			bits = 8;
		}
		// Bit 3 is also set whenever the colour resolves to index 77, as it does for colour 0. For
		// example, colour 0 that is automatic with colours on gives 0x1 | 0x8 = 9.
		if (lookupIndex(color, 77) == 77) bits |= 1 << 3;
		stream.write(bits);

		stream.write((short)lookupIndex(color, 77));
		endRecord();
	}
	
	void writeNumberRecord(int id, double value) throws Exception {

		writeOpcode(id);
		stream.write(value);
		endRecord();
	}
	
	/**
	 * A colour of -1 is written as 0 for the foreground with bit 5, or 1 for the background with
	 * bit 4, and its raw value becomes the index. Other colours use themselves as the lookupIndex
	 * default. For example, a foreground of -1 with a set background gives bits 0x20.
	 */
	void writeBorderStyles(CellBorder format) throws Exception {
		
		writeOpcode(0x1009);
		
		short bits = 0;
		int color = format.foreground;
		
		if (color == -1) {
			color = 0;
			bits |= 1 << 5;
		}
		
		int color2 = format.background;
		if (color2 == -1) {
			color2 = 1;
			bits |= 1 << 4;
		}
		if (format.automatic) bits |= 1 << 0;
		
		writeRgbColor(color);
		writeRgbColor(color2);
		stream.write(mapScriptStyle(format.markerType));
		stream.write(bits);
		stream.write((short)(format.foreground == -1 ? color : lookupIndex(color, color)));
		stream.write((short)(format.background == -1 ? color2 : lookupIndex(color2, color2)));
		stream.writeInt(format.size);
		endRecord();
	}
	
	/**
	 * Number cell: row, column, a zero word and the double.
	 */
	void writeNumberCell(double value, int row, int column) throws Exception {

		writeOpcode(0x203);
		stream.write((short) row);
		stream.write((short) column);
		stream.write((short)0);
		stream.write(value);
		endRecord();
	}

	void writeIndexRecord(int lineIndex) throws Exception {
		
		writeOpcode(0x100B);
		
		// The explosion value written for a series or a point.
		stream.write((short)lineIndex);
		endRecord();
	}
	
	/**
	 * Writes column and row counts, then the rectangle as four ints, tagged with the child index.
	 */
	void writeAreaRecord(ClipRect section, int columnCount, int rowCount, int idx) throws Exception {
		
		writePair(0x104F, idx);
		stream.write((short)columnCount);
		stream.write((short)rowCount);

		stream.writeInt(section.left);
		stream.writeInt(section.top);
		stream.writeInt(section.width);
		stream.writeInt(section.height);
		endRecord();		
	}
	
	void writeAreaRecordDefault(ClipRect section, int columnCount, int rowCount) throws Exception {

		writeAreaRecord(section, columnCount, rowCount, 0);
	}
	
	void writeRgbColor(int color) throws Exception {
		
		// the colours of the chart formats are RGB values already
		stream.write((byte)((color >> 16) & 0xFF));
		stream.write((byte)((color >> 8) & 0xFF));
		stream.write((byte)(color & 0xFF));
		stream.write((byte)0);
	}
	
	/**
	 * Writes six words in argument order. Error bars and trend lines pass 1, 1, 1, 1, 1, 0, and
	 * writeColumns passes slot types and value counts.
	 */
	void writeSixWords(int ingnored, int br, int minr, int maxr, int bc, int maxc) throws Exception {
		
		writeOpcode(0x1003);
		stream.write((short)ingnored);
		stream.write((short)br);
		stream.write((short)minr);
		stream.write((short)maxr);				
		stream.write((short)bc);
		stream.write((short)maxc);		
		endRecord();
	}
	
	void writeColumns() throws Exception {
		
		// series may be null when the cell sheet has more rows
		int count = dataSource.getColumnCount();
		
		// With a cell sheet, the loop covers every one of its rows, even beyond the series count.
		// Those rows have no CellBorderInfo, so j is their index and they get no formatting.
		if (layout.isEmpty()) {
		
			count = Math.max(count, layout.asText().size());
		}
		
		for (int j = 0; j < count; j++) {
	
			CellBorderInfo current = j < dataSource.getColumnCount() ? dataSource.getColumn(j) : null;
			int idx = current == null ? j : current.getIndex();

			int minc = 1;
			int minr = 1;
			int br = 1;
			int avg = 0;
			int last = 0;
			int width = 0;
			String label = null;
			
			Formula label2 = null;
			Formula width2 = null;
			Formula average2 = null;
			Formula code2 = null;

			CellValue label3 = null;
			CellValue average3 = null;
			CellValue code3 = null;
			
			if (layout.isEmpty()) {
				
				CellSheet sheet = layout.asText();
				
				CellSheet.CellRow row = sheet.getRow(idx);
				
				if (row != null) {

					CellSheet.CellSlot slot = row.getSlot(0);
					CellSheet.CellSlot slot2 = row.getSlot(2);
					
					CellSheet.CellSlot slot3 = row.getSlot(1);
					CellSheet.CellSlot slot4 = row.getSlot(3);
					
					// A row that exists must return slots 1, 2 and 3, because they are read
					// without a null check. Slot 0 supplies only the label reference.
					minc = slot2.type;
					minr = slot3.type;
					br = slot4.type;
					
					avg = slot2.size();
					last = slot3.size();
					width = slot4.size();

					label = !row.matchesDefault(idx)? row.getName(idx).toString() : null;

					label2 = (Formula) slot.ref;
					width2 = (Formula) slot3.ref;
					average2 = (Formula) slot2.ref;
					code2 = (Formula) slot4.ref;
					
					average3 = slot3.formula;
					label3 = slot2.formula;
					code3 = slot4.formula;
				}								
			}
			else {
				
				// Without a cell sheet, all three counts are the series' point count, and 0 when
				// there is no series.
				avg = current == null ? 0 : current.getPointCount();
				last = avg;
				width = avg;
			}
			
			// A slot 2 count of 0 falls back to the slot 1 count.
			if (avg == 0) {avg = last;}
		
			writeSixWords(minc, minr, avg, last, br, width);
			writeStartBlock(0x1033);
			
			// The records for types 1, 2 and 3 take their references from slots 1, 2 and 3 and
			// their literal values from the same slots' formulas. Type 2 writes data type 0 rather
			// than 1 when it has no reference.
			writeHeaderRecord(0, label2 != null ? 2 : 1, false, 0, label2);
			if (label != null) {
					
				writeStringDefault(label);
			}
			writeHeaderRecordWithStyle(1, width2 != null ? 2 : 1, false, 0, width2, average3);
			writeHeaderRecordWithStyle(2, average2 != null ? 2 : 0, false, 0, average2, label3);
			writeHeaderRecordWithStyle(3, code2 != null ? 2 : 1, false, 0, code2, code3);
			
			// The series record and all of its point records share the current xfIndex, which is
			// only raised after the point loop.
			writeBlankCell(0xFFFF, xfIndex, idx);
			
			writeStartBlock(0x1033);

			if (current != null) {
				
				BlockStyle b = current.getFormat();
				
				writeOutlineSettings(current.barShape, current.barTaper);
				
				writeBoxDefault(b.lineFormat);
				writeFont(b.areaFormat);
				
				writeIndexRecord(current.getExplosion());
				writeSeriesFlags(current);
				
				writeRowProperties(b.areaFormat);
				writeBorderStyles(current.getMarkerFormat());
				writeWindowFlags(current.label.getLabelFormat().contents); 				
			}
			writeStartBlock(0x1034);
			
			// formats of single points
			if (current != null) {
	
				int styles = current.getPointCount();
				for (int k = 0; k < styles; k++) {
				
					ChartSeries override = current.getPoint(k);
					
					// A point gets its own records only when it changes the line, area, marker or
					// explosion. An explosion of -1 falls back to the series value.
					if (override.hasLine() || override.hasArea() || override.hasMarker() || override.hasExplosion()) { 
					
						writeBlankCell(k, xfIndex, idx);
						writeStartBlock(0x1033);
						
						BlockStyle b = override.getFormat();
						writeBoxDefault(b.lineFormat);
						writeFont(b.areaFormat);
						
						int h = override.getExplosion();
						writeIndexRecord(h != -1? h : current.getExplosion());
						writeRowProperties(b.areaFormat);

						writeBorderStyles(override.getMarkerFormat());
						writeWindowFlags(override.label.getLabelFormat().contents);
						writeStartBlock(0x1034);
					}
				}
			}
			xfIndex++;
		
			writeRowStyleIndex(current);
		
			if (current != null) {
				
				// With a point legend, every point's legend entry is written. Otherwise only the
				// series entry is written.
				switch (document.usesPointLegend() ? 1 : 0) {
				
					case 0: {
						
						writeValidationRecord(current.legendEntry);
					}
					break;
					
					case 1: {
						
						int styles = current.getPointCount();
						
						for (int k = 0; k < styles; k++) {
							writeValidationRecord(current.getPoint(k).legendEntry);
						}
					}
					break;
				}
			}
			// Closes the series block that was opened right after writeSixWords.
			writeStartBlock(0x1034);
		}		
	}
	
	void writeSeriesFlags(CellBorderInfo value) throws Exception {

		writeOpcode(0x105D);
		
		short bits = 0;
		// Bit 0 is the only bit set, and only when the series is smoothed.
		if (value.flags.smooth) bits |= 1; // smoothed line
		stream.write(bits);
		endRecord();
	}

	void writeGroupSectionEnd(int index) throws Exception {
		
		// Precedes the label cells that writeConditionalFormats writes for the same index.
		writeOpcode(0x1065); // series index
		stream.write((short)index);
		endRecord();
	}
	
	void writeStringCell(String term, int idx) throws Exception {
		
		// A null text writes nothing. The byte after the zero word is whatever prepareString
		// returns, and finishString then writes the string into the record.
		if (term == null) return;
		
		writePair(0x100D, idx);
		stream.write((short)0);
		stream.write((byte)stream.prepareString(term, 0xFF));
		stream.finishString();
		endRecord();
	}
	
	void writeStringDefault(String term) throws Exception {
		
		writeStringCell(term, 0);
	}
	
	/**
	 * With no series the index is 0. A series without a block uses the active block of section 0,
	 * or of section 1 when section 0 has none, so that second section must exist. If neither has
	 * one, 0 is written.
	 */
	void writeRowStyleIndex(CellBorderInfo table) throws Exception {
		
		writeOpcode(0x1045);
		
		int idx = 0;
		if (table != null) {
			
			if (table.getBlock() == null) {
			
				Block min = dataSource.getSection(0).getActiveBlock();
				if (min == null) min = dataSource.getSection(1).getActiveBlock();
				if (min != null) {
					
					idx = findStyleIndex(min);
				}
			}
			else {
				idx = findStyleIndex(table.getBlock());
			}
		}
		stream.write((short)idx);
		endRecord();
	}

	void writeWorkbookRecord(PrintSetup settings) throws Exception {
		
		short book = 0;
		if (settings.leftToRight) book |= 0x1;
		// Bit 0x2 is set when landscape is off, and 0x80 when the page start is not automatic. For
		// example, left to right, landscape and automatic start give 0x1.
		if (!settings.landscape) book |= 0x2;
		if (settings.noPrinterSettings) book |= 0x4;
		if (settings.blackAndWhite) book |= 0x8;
		
		if (!settings.autoPageStart) book |= 0x80;
		
		writeOpcode(0x00A1);
		
		stream.write(settings.paperSize);
		stream.write(settings.scale);
		stream.write((short)settings.firstPageNumber);
		stream.write((short)settings.fitWidth);
		stream.write((short)settings.fitHeight);
		stream.write(book);
		stream.write(settings.horizontalResolution);
		stream.write(settings.verticalResolution);
		stream.write(settings.headerMargin);
		stream.write(settings.footerMargin);
		stream.write((short)settings.copies);
		endRecord();
	}	
	
	/**
	 * Writes a text record with fixed alignment bytes of 2 and 2 and zeroed rectangle fields.
	 * Colour 0 sets the automatic bit, and bits 4 and 5 are always set. A text block with area,
	 * font and the linked header follows, with autoRow passed as the area flag.
	 */
	void writeColumnFormat(LayoutModel format, Formula ref, boolean autoRow) throws Exception {
		
		writeOpcode(0x1025);
		stream.write((byte) 2);
		stream.write((byte) 2);
		stream.write((short) 1);
		int color = format.getColor();
		writeRgbColor(color);

		stream.writeInt(0);
		stream.writeInt(0);
		stream.writeInt(0);
		stream.writeInt(0);
		
		short bits = 0;
		if (color == 0) bits |= 1 << 0;
		bits |= 1 << 4;
		bits |= 1 << 5;
		stream.write(bits);	
		
		stream.write((short)lookupIndex(color, 77));
		stream.write((short)0);
		stream.write((short)0);
		endRecord();
		
		writeStartBlock(0x1033);

		writeAreaRecordDefault(getRangeStore(), 2, 2);

		writeColumnInfoDefault(format);
		writeHeaderRecordFull(0, 1, false, 0, ref, autoRow, null, 0);
		writeStartBlock(0x1034);	
	}
	
	void writeCellRecord(LayoutModel source, LabelFormat merge, Formula ref, String format,
			boolean wordWrap, boolean userDefined, boolean isEmpty, int whichFile, int row, int column) throws Exception {

		short bitFlags = 0;
		int idx = 0;

		// Label contents of 1 switch every record of this text to child index 0xA. All other texts
		// use index 0.
		boolean userRecord = merge != null && merge.contents == 1;
		if (userRecord) {
			
			idx = 0xA;
		}
		writePair(0x1025, idx);
	
		stream.write((byte)TextOrientation.toHorizontalCode(source.orientation.getHorizontalAlignment())); 
		stream.write((byte)TextOrientation.toVerticalCode(source.orientation.getVerticalAlignment()));

		stream.write((short)1);
		
		int color = source.getColor();
		writeRgbColor(color);	
		
		PageSetup padding = source.pageSetup;
		
		stream.writeInt(padding.left);
		stream.writeInt(padding.top);
		stream.writeInt(padding.width);
		stream.writeInt(padding.height);
					
		bitFlags = 1 << 7;
		if (color == 0) bitFlags |= 1 << 0;
		if (userDefined) bitFlags |= 1 << 4;
		if (isEmpty) bitFlags |= 1 << 6;
		
		// label contents
		if (merge != null) {
			
			// Only one content bit is set, by the same precedence as writeWindowFlags. For
			// example, contents 12 set bit 12.
			short type = merge.contents;
			if (type == 10) bitFlags |= 1 << 11;
			else if ((type & 8) != 0) bitFlags |= 1 << 12;
			else if ((type & 4) != 0) bitFlags |= 1 << 2;
			else if ((type & 2) != 0) bitFlags |= 1 << 14;
			else if ((type & 0x10) != 0) bitFlags |= 1 << 13;
		}

		// Rotation occupies bits 8 to 10, on top of bit 7, which is always set.
		bitFlags |= (short)((parseRotation(source.orientation) << 8) & 0x700);
		stream.write(bitFlags);
		stream.write((short)lookupIndex(color, 77));
		
		short style = 0;
		
		// Without word wrap the style is 10 and the text is written as a string record later on.
		// With word wrap the label position is used, and only its low 4 bits are kept. For
		// example, 17 becomes 1.
		if (!wordWrap) {
			
			style = 10;
		}
		else {
			style = merge == null? 0 : merge.position;
		}
		stream.write((short)(style & 0xF));
		
		stream.write((short)parseAngle(source.orientation)); 
		endRecord();

		writeBlockWithIndex(0x1033, idx);
		
		ClipRect range = getRangeStore();
		
		range.setSize(padding.width, padding.height);
		
		// The area record gets the padding's size, and the offset when there is one, or 0,0 when
		// there is not.
		if (padding.hasOffset()) {
		
			Point2 point = padding.getOffset();
			range.setLocation(point.x, point.y);
		}
		else {
			
			range.setLocation(0, 0);
		}
		
		writeAreaRecord(range, 2, 2, idx);
		
		writeColumnInfoDefault(source, idx);
		
		int format2 = source.numberFormat != null ? source.numberFormat.getIndex() : 0;
		writeHeaderRecordFull(0, ref != null ? 2 : 1, source.explicitFormat, format2, ref, false, null, idx);
		
		if (!wordWrap) {
			
			writeStringCell(format, idx);
		}
		
		if (!source.isDefault(true)) {

			writeRangeBlock(source, true, true, idx);
		}
		
		// object the text is linked to
		writePair(0x1027, idx);
		stream.write((short)whichFile);
		stream.write((short)row);
		stream.write((short)column);
		endRecord();
		
		if (merge != null) {
			
			short type = merge.contents;
			// Contents that are a single 2, 4, 8 or 16 add nothing, and neither does 10 without a
			// separator. Everything else, such as 6, writes its type and then the separator text,
			// or a zero word when the separator is missing or the type is 1.
			if (type != 2 && type != 4 && type != 8 && type != 16 && 
				(type != 10 || merge.separator != null)) {
				
				writeOpcode(0x86B);
				
				stream.write((short)0);
				stream.writeInt(0);
				stream.writeInt(0);

				stream.write(type);

				if (merge.separator != null && type != 1) {
					
					stream.writeText(merge.separator);
				}
				else {
					stream.write((short)0);
				}					
				endRecord();
			}			
		}
		writeBlockWithIndex(0x1034, idx);
	}

	void writeExtraSettings() throws Exception {
		
		// Charts only. Flag 0x10 is always set, with bits 0x1, 0x2, 0x4 and 0x20 added from the
		// options.
		if (dataSource.isChart()) {
		
			writeOpcode(0x103A);
		
			CellMetrics options = dataSource.panes;
			
			stream.write((short)options.width);
			stream.write((short)options.height);
			stream.write((short)options.padding);
			stream.write((short)options.scaleX);
			stream.write((short)options.scaleY);
			stream.write((short)options.zoomPercent);
			
			short flags = 0x10;
			if (options.unlocked) flags |= 0x1;
			if (options.heightLocked) flags |= 0x2;
			if (options.scaling) flags |= 0x4;
							
			if (options.wrapped) flags |= 0x20;
			
			stream.write(flags);
			endRecord();
		}
	}

	void writeOutlineSettings(int symbolStyle, int priority) throws Exception {
		
		if (dataSource.isChart()) {
		
			writeOpcode(0x105f);
			// Each byte is 1 when the value differs from 4 or 100 respectively, and 0 otherwise.
			stream.write((byte)(symbolStyle != 4? 1 : 0));
			stream.write((byte)(priority != 100? 1 : 0));
			endRecord();
		}
	}
	
	// writes the trend lines of all series
	void writeDataValidation() throws Exception {
		
		int columns = this.dataSource.getColumnCount();
		for (int j = 0; j < columns; j++) {
		
			CellBorderInfo column = dataSource.getColumn(j);
			int series = column.trendLineCount();
			
			for (int i = 0; i < series; i++) {
				
				TrendLine line = column.getTrendLine(i);
				writeSixWords(1, 1, 1, 1, 1, 0);
				writeStartBlock(0x1033);
				
				boolean hasFormula = line.isCustomLabel();
				
				writeHeaderRecord(0, 1, false, 0, null);
				if (hasFormula) {
					
					writeStringDefault(line.getLabelText());
				}
				writeHeaderRecord(1, 1, false, 0, null);
				writeHeaderRecord(2, 1, false, 0, null);
				writeHeaderRecord(3, 1, false, 0, null);
				
				writeBlankCell(0xFFFF, xfIndex++, 0);
							
				writeStartBlock(0x1033);
				
				if (!line.isDefault()) {
				
					writeBoxDefault(line.lineFormat);
				}
				writeStartBlock(0x1034);
				
				// parent series
				writeOpcode(0x104A);
				stream.write((short)(j + 1));
				endRecord();
				
				writeOpcode(0x104B);
				
				// Kinds 1 and 2 swap and other kinds keep their value. Kind -1 becomes method 0
				// with order 1, method 0 takes the line's order, method 4 its period, and any
				// other method order 2. For example, kind 1 writes method 2 and order 2.
				short method = (line.kind == 1 ? 2 : line.kind == 2 ? 1 : line.kind);
				short order = 2;
				
				switch (method) {
					
					case -1: {
						order = 1; 
						method = 0;
						break;
					}
					
					case 0: {
						order = (short)line.order;
						break;
					}
					
					case 4: {
						order = (short)line.period;
						break;
					}
				}
				
				stream.write((byte)method);
				stream.write((byte)order);

				// A NaN intercept is written as the fixed pair of ints in place of the double, so
				// the record keeps the same length either way.
				if (Double.isNaN(line.value)) {
					
					// intercept not set
					stream.writeInt(-1);					
					stream.writeInt(-65280);
				}
				else {
					
					stream.write(line.value);
				}
				stream.write((byte)(line.equation? 1 : 0));
				stream.write((byte)(line.rSquared? 1 : 0));
				stream.write(line.forward);
				stream.write(line.backward);
				endRecord();
				
				// Without a point legend, each trend line writes its own legend entry.
				if (!this.document.usesPointLegend()) {
					
					writeValidationRecord(line.legendEntry);
				}
				writeStartBlock(0x1034);				
			}
		}
	}
	
	/**
	 * Numbers every block across all sections in order and matches by identity, not equality. For
	 * example, with two blocks in section 0, the first block of section 1 gets 2. A block that is
	 * not found returns -1.
	 */
	private int findStyleIndex(Block cacheRange) {
	
		// the chart groups are numbered over the axis groups in order
		int index = 0;
		for (int i = 0; i < this.dataSource.getSectionCount(); i++) {
		
			SheetState section = this.dataSource.getSection(i);
			for (int j = 0; j < section.getBlockCount(); j++, index++) {
				if (section.getBlock(j) == cacheRange) {
					return index;
				}
			}
		}
		return -1;
	}
}
