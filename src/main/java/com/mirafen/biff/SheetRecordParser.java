/*
 * Reads the records of a chart stream one at a time in parseRecords and writes what they hold into
 * the chart model inherited from WorkbookContext (document, dataSource, layout). Many records only
 * choose a target: an axis, the legend, a block, a pending label or the fill, line and marker
 * formats. A later record then writes into that target, so the order of the records decides where
 * each value lands, and the end-of-block record clears most of these targets. Each series collects
 * its state in a CellState, which is added to stateList when committed. Group-wide formats and
 * chart-type records are then passed on to the committed states whose key matches. Cached point
 * values are gathered per state and written into the series storage only when the end-of-stream
 * record arrives. As a RecordHandler it also decodes an 18 byte anchor and forwards size and value
 * reads to the RecordReader.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.chart.AxisScale;
import com.mirafen.chart.Block;
import com.mirafen.chart.BlockFormat;
import com.mirafen.chart.ChartState;
import com.mirafen.chart.Selection;
import com.mirafen.chart.BlockStyle;
import com.mirafen.chart.Bounds2;
import com.mirafen.chart.CellBorder;
import com.mirafen.chart.CellBorderInfo;
import com.mirafen.chart.ChartCell;
import com.mirafen.chart.ChartContext2;
import com.mirafen.chart.LegendEntry;
import com.mirafen.chart.ChartMath;
import com.mirafen.chart.ContainerCell;
import com.mirafen.chart.ChartSeries;
import com.mirafen.chart.ColumnFormat;
import com.mirafen.chart.LabelFormat;
import com.mirafen.chart.LayoutModel;
import com.mirafen.chart.PageSetup;
import com.mirafen.chart.PrintSetup;
import com.mirafen.chart.RowFormat;
import com.mirafen.chart.SeriesFormat;
import com.mirafen.chart.SeriesOptions;
import com.mirafen.chart.CellEntry;
import com.mirafen.chart.SheetState;
import com.mirafen.chart.TrendLine;
import com.mirafen.chart.CellMetrics;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.CalendarDate;
import com.mirafen.collation.Cell;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.ObjectArray;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.RecordHandler;
import com.mirafen.drawing.Sheet;
import com.mirafen.drawing.SheetAccess;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.FontBasis;
import com.mirafen.textlayout.TextMapping;

/**
 * Reads the records of a chart into the chart model.
 */
class SheetRecordParser extends WorkbookContext implements RecordHandler {

    /**
     * Source of every record: it supplies the current opcode, the data buffer, the read position
     * and the typed reads, and each read moves its position forward.
     */
    RecordReader stream;
    /**
     * Committed CellStates in commit order; a state's index here is also the column it was stored
     * at by placeCell, and the group-wide loops walk this list.
     */
    ObjectArray stateList;
    /**
     * Chart type fixed by the first call to state(), or -1 before that call; a later, different
     * type switches the document to the mixed type without changing this field.
     */
    short currentStyle;
    /**
     * Drawing record reader, created lazily by getDataHelper and reused for every record that
     * holds extended fill properties.
     */
    com.mirafen.drawing.RecordReader helper;

    /** State collected while the records of one series are read. */
    class CellState {

        /**
         * Row of the parent series for trend lines and error bars. bindSheetRow sets it to the
         * series index from the record, and a later record can set it to its stored value minus
         * one. findTableByIndex compares it with the row of each state.
         */
        int row;
        /**
         * Text storage for the series name and its references; ensureSheet creates it lazily, and
         * it is only touched while layout.isEmpty() holds.
         */
        CellSheet.CellRow sheet;
        /**
         * The series this state describes; null until bindSheetRow runs, and commit does nothing
         * while it is still null.
         */
        CellBorderInfo table;
        /**
         * Last trend line built for this state; once it is set, getCellStyle(-1) returns its
         * legend entry instead of the series' own.
         */
        TrendLine trendLine;
        /**
         * Cached value block for register type 2; valuesTwo serves type 1 and valuesThree type 3
         * (see getValues).
         */
        ArrayBlock valuesOne;
        ArrayBlock valuesTwo;
        ArrayBlock valuesThree;
        /**
         * Group key given to commit; the apply methods and applyTo only act when the key they
         * receive equals it.
         */
        short recordKey;
        /**
         * These flags record that a per-series or per-point setting has been read, so group-wide
         * settings that arrive later do not overwrite it; alignSet tracks the fill.
         */
        boolean styleSet;
        boolean alignSet;
        boolean fontSet;
        boolean borderSet;
        boolean textSet;

        /**
         * Adds this state to the parser once its series is bound, stores the series in the column
         * list and keeps the key used to match group-wide records later.
         */
        void commit(short key) {
            if (table != null) {
                // placeCell must run before the add, because it uses the current state count as
                // the column: with two states already committed, the series goes to column 2 and
                // this state becomes index 2.
                placeCell();
                if (layout.isEmpty() && this.sheet != null) {
                    layout.asText().addRow(this.sheet, table.getIndex());
                }
                // A state whose series was never bound is not added, so group formats, chart-type
                // blocks and the final flush never see it.
                SheetRecordParser.this.stateList.add(this);
                this.recordKey = key;
            }
        }

        /** Stores the series at the position of this state, growing the list when needed. */
        void placeCell() {
            // The number of states committed so far is the column position, so series are laid out
            // in commit order.
            int nSheet = getStateCount();
            NestedArray list = dataSource.getColumns();
            // The list grows to exactly one past the new position, for example from 3 to 4 columns
            // when the position is 3.
            if (nSheet >= dataSource.getColumnCount()) {
                list.resize(nSheet + 1, true);
            }
            list.set(nSheet, table);
        }

        /**
         * Applies a group-wide label setting only when no series-level value was read for this
         * state and the record's group key matches the commit key.
         */
        void applyStyleIndex(short index, short key) {
            if (!styleSet && key == recordKey) {
                setStyleIndex(index);
            }
        }

        /**
         * Same rule as applyStyleIndex for the area format: skipped once a series or point fill
         * has been read, or when the group key differs.
         */
        void applyFill(RowFormat fill, short key) {
            if (!alignSet && key == recordKey) {
                setFill(fill);
            }
        }

        /**
         * Same rule for the marker format, guarded by borderSet.
         */
        void applyBorder(CellBorder border, short key) {
            if (!borderSet && key == recordKey) {
                setBorder(border);
            }
        }

        /**
         * Same rule for the line format, guarded by fontSet.
         */
        void applyFont(ColumnFormat font, short key) {
            if (!fontSet && key == recordKey) {
                setFont(font);
            }
        }

        /**
         * Stores the series name from a text record, but only while the layout is empty; textSet
         * is set before the blank check, so getText returns the default text even when slot 0
         * already holds a reference and the string is dropped.
         */
        void setText(String text) {
            if (layout.isEmpty()) {
                ensureSheet();
                textSet = true;
                // only set if blank
                if (sheet.getRef(0) == null) {
                    sheet.setText(text);
                }
            }
        }

        /**
         * Called by state() for every committed state whenever a chart-type record picks a block;
         * only states committed with the block's group key move, and a series already in the
         * target is left where it is.
         */
        void applyTo(Block target, short key) {
            if (key == recordKey) {
                // the series leaves the group it was put in when it was made
                Block old = table.getBlock();
                if (old != null && old != target) {
                    old.removeChild(table);
                }
                if (old != target) {
                    target.getSheet().add(table, target.getKind());
                }
            }
        }

        /** Looks up the series at the given index and remembers the parent index */
        CellBorderInfo bindSheetRow(int y, int x) {
            // the series the records describe are made as they are met
            if (y >= dataSource.getColumnCount()) {
                // Grows the column count to y + 1 before the lookup, for example to 5 when y is 4
                // and only 2 columns exist, so getColumn(y) has a slot to return.
                dataSource.setColumnCount(y + 1);
            }
            table = dataSource.getColumn(y);
            row = x;
            return table;
        }

        /** Sets up any cell storage for this series */
        void ensureSheet() {
            // Only called on paths guarded by layout.isEmpty(), so the text row is made only for
            // that layout.
            if (sheet == null) {
                sheet = layout.asText().newRow();
            }
        }

        /** Returns the legend entry of the series (-1) or of one of its points */
        LegendEntry getCellStyle(int index) {
            // Index -1 selects the series-level entry, or the trend line's entry once buildLayout
            // has run; any other index goes through table.getPoint.
            if (index == -1) {
                return trendLine == null ? table.legendEntry : trendLine.legendEntry;
            }
            return table.getPoint(index).legendEntry;
        }

        /** Returns the series text */
        String getText() {
            // textSet is only set by setText, which has already created the storage, so sheet is
            // present whenever it is read here.
            return textSet ? sheet.getDefaultText() : null;
        }

        /** Returns one of the cached value sets, creating it when needed */
        ArrayBlock getValues(short type, int nSlots) {
            // Type 1 maps to valuesTwo, 2 to valuesOne and 3 to valuesThree. Each block is made
            // once with one row of nSlots cells, sized by the rowCount in force when the first
            // value of that type arrives. Later changes to rowCount do not resize it, and any
            // other type returns null, so the caller drops the value.
            switch (type) {
                case 1:
                    if (valuesTwo == null) {
                        valuesTwo = new ArrayBlock();
                        valuesTwo.resize(1, nSlots);
                    }
                    return valuesTwo;
                case 2:
                    if (valuesOne == null) {
                        valuesOne = new ArrayBlock();
                        valuesOne.resize(1, nSlots);
                    }
                    return valuesOne;
                case 3:
                    if (valuesThree == null) {
                        valuesThree = new ArrayBlock();
                        valuesThree.resize(1, nSlots);
                    }
                    return valuesThree;
                default:
                    return null;
            }
        }

        /** Returns the error bar settings to store properties on */
        CellEntry getOrCreateFormat(short index) {
            // The error bar is stored on the series whose row matches this state's parent row, or
            // on this state's own series when none matches. It is enabled and tied back to this
            // state's series on every call, so repeated records for the same index reuse and
            // update the same entry.
            CellBorderInfo table = findTableByIndex(row);
            if (table == null) {
                table = this.table;
            }
            CellEntry state = table.getEntryByNumber(index);
            state.enabled = true;
            state.setSeries(this.table);
            return state;
        }

        /** Adds a trend line to the series and returns it */
        TrendLine buildLayout() {
            // The trend line is added to the parent series found by row, or to this state's series
            // when none matches. Its label takes the series text, with !textSet passed as the
            // second argument.
            CellBorderInfo table = findTableByIndex(row);
            if (table == null) {
                table = this.table;
            }
            trendLine = table.getTrendLine(table.addTrendLine());
            trendLine.setSeries(this.table);
            trendLine.setCustomLabel(getText(), !textSet, false);
            return trendLine;
        }

        /**
         * Each set method copies the value into the series and raises the matching flag, so later
         * group-wide records skip this series; the mark methods only raise the flag, for records
         * whose value already sits in a point object.
         */
        void setStyleIndex(short index) {
            table.label.getLabelFormat().contents = index;
            markStyleSet();
        }

        void markStyleSet() {
            styleSet = true;
        }

        void setFill(RowFormat fill) {
            table.getFormat().areaFormat.copyFrom(fill);
            markFillSet();
        }

        void markFillSet() {
            alignSet = true;
        }

        void setFont(ColumnFormat font) {
            table.getFormat().lineFormat.copyFrom(font);
            markFontSet();
        }

        void markFontSet() {
            fontSet = true;
        }

        void setBorder(CellBorder border) {
            table.getMarkerFormat().copyFrom(border);
            markBorderSet();
        }

        void markBorderSet() {
            borderSet = true;
        }

        /**
         * Stores a formula reference under the given slot, creating the text storage if needed;
         * when the layout is not empty the reference is dropped.
         */
        void setRecordValue(int type, CellRef label) {
            if (layout.isEmpty()) {
                ensureSheet();
                sheet.setRef(type, label);
            }
        }

        /**
         * Returns the reference stored under the slot, or null when the layout is not empty.
         */
        CellRef getRecordValue(int type) {
            if (layout.isEmpty()) {
                return sheet.getRef(type);
            }
            return null;
        }

        /** Drops trailing empty values and stores the rest in the series */
        void flushValues(short type, ArrayBlock source) throws CellException {
            // Counts empty cells from the end until the first filled one: five cells with the last
            // two empty shrink to three, and all-empty values shrink to zero. The trimmed block is
            // then turned into a reference by the stream's sheet events and stored under the type.
            if (source != null) {
                int nEmptyCount = 0;
                for (int i = source.cells[0].length - 1; i >= 0; i--) {
                    if (source.cells[0][i].isEmpty()) {
                        nEmptyCount++;
                    } else {
                        break;
                    }
                }
                if (nEmptyCount > 0) {
                    source.resize(1, source.cells[0].length - nEmptyCount);
                }
                sheet.setRef(type, stream.getSheetEvents().create(source));
            }
        }

        /** Flushes all cached values into the series */
        void flushAll() throws CellException {
            // Writes the three cached value sets into their slots in the order 2, 1, 3; value sets
            // that were never created are skipped.
            flushValues((short) 2, valuesOne);
            flushValues((short) 1, valuesTwo);
            flushValues((short) 3, valuesThree);
        }
    }

    /**
     * currentStyle starts at -1 so that the first chart-type record fixes the document's chart
     * type.
     */
    SheetRecordParser(SheetContext context, RecordReader reader, boolean sheetScope) {
        super(context, sheetScope);
        stream = reader;
        stateList = new ObjectArray(CellState.class);
        currentStyle = -1;
    }

    /**
     * The handler methods delegate size and value reads to the RecordReader, which keeps its own
     * position and state.
     */
    public int sizeOf(Object key) throws Exception {
        return stream.sizeOf(key);
    }

    /**
     * Binding needs no work here, so this method is empty.
     */
    public void bind(SheetAccess reference, Sheet sheet) {
    }

    /**
     * The anchor needs 18 bytes: a 2 byte flag word followed by four 4 byte little-endian values
     * at offsets 2, 6, 10 and 14 (2 + 4 × 4 = 18). Bit 0x02 of the flags marks the anchor as
     * fixed. A shorter record is reported through stream.fail() before any read.
     */
    public com.mirafen.drawing.Anchor parse(Object key, byte[] buffer, int offset, int length) throws Exception {
        if (length < 18) {
            stream.fail();
        }
        SeriesOptions record = new SeriesOptions();
        record.fixed = (stream.readLittleEndian(buffer, offset, 2) & 0x02) != 0;
        record.left = stream.readLittleEndian(buffer, offset + 2, 4);
        record.top = stream.readLittleEndian(buffer, offset + 6, 4);
        record.right = stream.readLittleEndian(buffer, offset + 10, 4);
        record.bottom = stream.readLittleEndian(buffer, offset + 14, 4);
        return record;
    }

    public FormattedCell readValue(Object key, FormattedCell cell, byte[] buffer, int offset, int length) throws Exception {
        return stream.readValue(key, cell, buffer, offset, length);
    }

    public void fill(Object key, FormattedCell cell, byte[] buffer, int offset, int length) throws Exception {
        stream.fill(key, cell, buffer, offset, length);
    }

    /** Returns the drawing record reader, creating it on first use */
    com.mirafen.drawing.RecordReader getDataHelper() {
        // Created on first use with the stream's drawing parser and this handler, then reused.
        if (helper == null) {
            helper = new com.mirafen.drawing.RecordReader(stream.getDrawingParser(), this);
        }
        return helper;
    }

    int mapRowCol(int value, int offset) {
        // the chart formats keep RGB values: the palette index is looked up in the workbook
        return stream.book.getPalette().getColor(RecordReader.normalizeColor(value, offset));
    }

    /**
     * These two helpers pass the record's line pattern and weight fields to the ColumnFormat
     * encoders.
     */
    int mapColorIndex(int value) {
        return ColumnFormat.encodeLineStyle(value);
    }

    int mapColorValue(int value) {
        return ColumnFormat.encodeAngle(value);
    }

    /**
     * Leaves 0 to 90 unchanged, maps 255 to 91 and turns larger values into negatives, so 135
     * becomes 90 − 135 = −45.
     */
    int mapSpecialIndex(int value) {
        if (value == 255) {
            return 91;
        }
        return value > 90 ? 90 - value : value;
    }

    /**
     * Maps 0, 1 and 2 to 3, 5 and 7 and passes any other value through; the date axis record uses
     * it for its major, minor and base time units.
     */
    short mapHorizontalAlign(short value) {
        switch (value) {
            case 0:
                return (short) 3;
            case 1:
                return (short) 5;
            case 2:
                return (short) 7;
            default:
                return value;
        }
    }

    /** Converts a month (1) or year (2) count since 1900 into a date serial */
    double convertDate(double num, short filter) {
        // For filter 1, a count of 125 splits into 10 whole years and 5 months, so the date is set
        // with month 6, day 1 and year 1900 + 10. Filter 2 uses day 1 of month 1 of year 1900 +
        // num. Any other filter returns num unchanged.
        switch (filter) {
            case 1: {
                CalendarDate date = new CalendarDate();
                date.set((int) (num % 12) + 1, 1, (int) (num / 12) + 1900);
                date.compute();
                num = date.serial;
                break;
            }
            case 2: {
                CalendarDate date = new CalendarDate();
                date.set(1, 1, (int) (num + 1900));
                date.compute();
                num = date.serial;
                break;
            }
            default:
                break;
        }
        return num;
    }

    /** The chart font of a font of the workbook (FONTX records name the workbook's fonts) */
    static com.mirafen.textlayout.ChartFont toChartFont(CellFormat format) {
        // Copies the workbook font's name, style flags and colour; the size is narrowed to a
        // short.
        com.mirafen.textlayout.ChartFont font = new com.mirafen.textlayout.ChartFont();
        font.name = format.name;
        font.height = (short) format.fontSize;
        font.bold = format.bold;
        font.italic = format.italic;
        font.underline = format.underline;
        font.setColor(format.getColor());
        return font;
    }

    /** Converts an unsigned 16.16 fixed point value */
    double toFixedPoint(int value) {
        // Masking with 0xffffffffL keeps the value unsigned, so 0x00018000 gives 98304 / 65536 =
        // 1.5, and a set top bit gives a large positive number instead of a negative one.
        return (value & 0xffffffffL) / (double) 65536;
    }

    /** Reads a 3 byte big-endian value stored in a 4 byte field */
    int readUInt24() throws Exception {
        // The position is read before require, and the field takes 4 bytes while only the first
        // three are combined: bytes 01 02 03 xx give 0x010203 = 66051. Callers here discard the
        // result and use the call to step past the field.
        byte[] data = stream.data;
        int nPosition = stream.position;
        stream.require(4);
        int number = ((data[nPosition] & 0xff) << 16) | ((data[nPosition + 1] & 0xff) << 8) | (data[nPosition + 2] & 0xff);
        stream.position += 4;
        return number;
    }

    /**
     * Loops over records until the end-of-stream record. Local variables carry the current targets
     * from one record to the next, so each case either picks a target or writes into the one a
     * previous record picked.
     */
    void parseRecords() throws Exception {
        // Label being built from a text record; the link record consumes it and clears it again.
        ChartCell cell = null;
        // Label that a following label-format record updates; set by the link record and cleared
        // at the end of the block.
        ChartCell cellUpdate = null;
        ChartSeries series = null;
        SheetState sheetState = null;
        ChartContext2 axis = null;
        LayoutModel model = null;
        LayoutModel model2 = null;
        ContainerCell plot = null;
        // Legend entry chosen by the legend-entry record; while it is set, text colour and font go
        // to its text model, and formula references inside a series are not stored.
        LegendEntry cTypeKey = null;
        // Last block returned by state(); later records for drop bars, block lines and custom
        // points write into it.
        Block block = null;
        // Targets of the marker, area and line format records. Series, axis, frame and
        // line-selection records repoint them, and the end-of-block record clears them.
        CellBorder border = null;
        PageSetup pageSetup = null;
        RowFormat fill = null;
        ColumnFormat font = null;
        CellState current = null;
        CellRef label = null;
        String text = null;
        // Group key of the following chart-type records, compared with each state's commit key to
        // decide which series move or take group formats.
        short group = 0;
        boolean color = false;
        // Scope of the format records: inRange for one point, inCell for one series, inGroup for
        // every committed state with a matching key. The series-format record sets them and the
        // end-of-block record clears them.
        boolean inRange = false;
        boolean inCell = false;
        boolean inGroup = false;
        boolean autoPlotArea = false;
        // Stays true until a default-text record is seen; only then do text records build a new
        // label and the link record attach data labels.
        boolean outsideDefaultText = true;
        boolean autoText = false;
        // Set by its own record so that the next legend record is ignored; cleared again at the
        // end of the block.
        boolean skipFlag = false;
        // Depth of begin/end records; falling back to depth 1 releases the current series state.
        int autoNesting = 0;
        // Number of value slots for newly created cached value blocks, taken from the dimensions
        // record.
        int rowCount = 0;
        // Which cached value set (1, 2 or 3) the following cached value records fill.
        short registerType = 0;

        while (true) {
            // Each case reads only the fields it needs, in record order, and then continues with
            // the next record.
            stream.nextRecord();
            switch (stream.opcode) {
                case 10: {
                    // end of the stream: flush all cached values
                    int nSheets = getStateCount();
                    // Only committed states are flushed, each writing its cached values into its
                    // series before parsing ends.
                    for (int i = 0; i < nSheets; i++) {
                        getState(i).flushAll();
                    }
                    return;
                }
                // The four margin records each store one double into the document's print setup.
                case 38:
                    document.printSetup.leftMargin = stream.readDouble();
                    continue;
                case 39:
                    document.printSetup.rightMargin = stream.readDouble();
                    continue;
                case 40:
                    document.printSetup.topMargin = stream.readDouble();
                    continue;
                case 41:
                    document.printSetup.bottomMargin = stream.readDouble();
                    continue;
                case 51:
                    document.printSetup.printSize = stream.readShort();
                    continue;
                // This record and the sheet scale and sheet flag records are only read in
                // read-only mode; otherwise they are ignored.
                case 93:
                    if (readOnly) {
                        stream.readObject();
                    }
                    continue;
                case 131:
                    document.printSetup.horizontalCenter = stream.readBoolean();
                    continue;
                case 132:
                    document.printSetup.verticalCenter = stream.readBoolean();
                    continue;
                case 160:
                    if (readOnly) {
                        stream.readSheetScale(layout.sheet);
                    }
                    continue;
                // All fields are read first so that the reads stay in record order. First page
                // number, fit sizes and header/footer margins are always kept. Paper size, scale,
                // orientation, colour mode, resolutions, copies and the page start flag are kept
                // only when bit 4 of the options is clear. For example, options 0x0A give
                // blackAndWhite true and landscape false, because bit 2 is set.
                case 161: {
                    PrintSetup setup = document.printSetup;
                    short paperSize = stream.readShort();
                    short scale = stream.readShort();
                    setup.firstPageNumber = stream.readUShort();
                    setup.fitWidth = stream.readUShort();
                    setup.fitHeight = stream.readUShort();
                    int options = stream.readUShort();
                    short horizontalResolution = stream.readShort();
                    short verticalResolution = stream.readShort();
                    setup.headerMargin = stream.readDouble();
                    setup.footerMargin = stream.readDouble();
                    int copies = stream.readUShort();
                    setup.noPrinterSettings = (options & 4) != 0;
                    if (!setup.noPrinterSettings) {
                        setup.paperSize = paperSize;
                        setup.scale = scale;
                        setup.leftToRight = (options & 1) != 0;
                        setup.landscape = (options & 2) == 0;
                        setup.blackAndWhite = (options & 8) != 0;
                        setup.horizontalResolution = horizontalResolution;
                        setup.verticalResolution = verticalResolution;
                        setup.copies = copies;
                        setup.autoPageStart = (options & 0x80) == 0;
                    }
                    continue;
                }
                case 236: {
                    // Moving the position to the record end and setting lastDrawingRecord happen
                    // whether or not the drawing is parsed. In read-only mode the bytes from the
                    // record start are handed to the drawing parser together with the sheet's
                    // current state.
                    int start = stream.position;
                    stream.position = stream.recordLength;
                    stream.lastDrawingRecord = 236;
                    if (readOnly) {
                        stream.position = stream.recordLength;
                        // the objects drawn on the chart sheet go to the sheet's drawing layer
                        stream.getDrawingParser().parse(layout.sheet, layout.sheet.getCurrentState(), stream.data, start, stream.recordLength);
                        stream.lastDrawingRecord = 236;
                    }
                    continue;
                }
                case 512: {
                    // The first int is skipped; the second is clamped into 0 to 0x10000, so −5
                    // becomes 0 and 70000 becomes 65536.
                    stream.readInt();
                    // the row of a cached value is a 16 bit field, so no more slots can be addressed
                    rowCount = Math.max(0, Math.min(stream.readInt(), 0x10000));
                    continue;
                }
                // A cached value is kept only when its state exists, has text storage and has no
                // reference yet for the current register type. One of these records holds a
                // number, the other a string. The value lands in the register's block only when
                // the row is inside the block created with the rowCount of that moment, and values
                // outside it are dropped.
                case 515:
                case 516: {
                    int row = stream.readUShort();
                    int stateIndex = stream.readUShort();
                    CellState state = stateIndex < getStateCount() ? getState(stateIndex) : null;
                    if (state != null && state.sheet != null && state.sheet.getRef(registerType) == null) {
                        stream.readUShort();
                        Cell value = new Cell();
                        if (stream.opcode == 515) {
                            value.setNumber(stream.readDouble());
                        } else if (stream.opcode == 516) {
                            value.setText(stream.readUnicodeString());
                        }
                        ArrayBlock values = state.getValues(registerType, rowCount);
                        if (values != null && row < values.cells[0].length) {
                            values.cells[0][row] = value;
                        }
                    }
                    continue;
                }
                case 574:
                    if (readOnly) {
                        stream.readSheetFlags(stream.book, layout.sheet);
                    }
                    continue;
                // Applies only to a category or series axis: after 2 skipped bytes come the label
                // offset, an ignored short and a flag word whose bit 1 turns the automatic label
                // offset on.
                case 2134:
                    if (axis != null && (axis.isCategoryAxis() || axis.isSeriesAxis())) {
                        stream.skip(2);
                        short labelOffset = stream.readShort();
                        stream.readShort();
                        boolean autoLabel = (stream.readShort() & 1) != 0;
                        SeriesFormat options = axis.getCategoryOptions();
                        options.autoLabelOffset = autoLabel;
                        options.labelOffset = labelOffset;
                    }
                    continue;
                // Applies only to a value axis: the display unit, a custom unit as a double and a
                // flag byte.
                case 2135:
                    if (axis != null && axis.isValueAxis()) {
                        stream.skip(2);
                        short displayUnit = stream.readShort();
                        double customUnit = stream.readDouble();
                        byte unitFlags = (byte) stream.readByte();
                        Bounds2 range = axis.getValueOptions();
                        range.displayUnit = displayUnit;
                        range.customUnit = customUnit;
                        range.unitFlags = unitFlags;
                    }
                    continue;
                // Updates the label chosen by the last link record: 2 bytes and two ints are
                // skipped, then the contents code and a separator, with a length of 0 giving a
                // null separator.
                case 2155:
                    if (cellUpdate != null) {
                        LabelFormat format = cellUpdate.getLabelFormat();
                        stream.skip(2);
                        stream.readInt();
                        stream.readInt();
                        format.contents = stream.readShort();
                        int length = stream.readUShort();
                        format.separator = length <= 0 ? null : stream.readString(length);
                    }
                    continue;
                // The first two 16.16 values are discarded. Width and height are multiplied by 20
                // for the clip rectangle, so 360.5 becomes 7210. The document layout becomes the
                // frame target, with its area and line cleared until a frame record fills them.
                case 4098: {
                    toFixedPoint(stream.readInt());
                    toFixedPoint(stream.readInt());
                    double width = toFixedPoint(stream.readInt());
                    double height = toFixedPoint(stream.readInt());
                    document.clipRect.setSize((int) (width * 20), (int) (height * 20));
                    model = document.layout;
                    model.area.setNone();
                    model.line.setNone();
                    continue;
                }
                // Starts a new series state, which is only added to stateList when the commit
                // record arrives.
                case 4099:
                    current = new CellState();
                    continue;
                // Chooses which object the following format records write into.
                case 4102: {
                    inGroup = false;
                    inCell = false;
                    inRange = false;
                    short point = stream.readShort();
                    short seriesIndex = stream.readShort();
                    short order = stream.readShort();
                    boolean generated = (stream.readShort() & 1) != 0;
                    // Order −3 marks a group-wide format. Outside a series it creates fresh,
                    // detached format objects that the later records fill and then push to the
                    // matching states; inside a series the current targets stay as they are.
                    if (order == -3) {
                        // format shared by all series of the chart group
                        inGroup = current == null;
                        if (inGroup) {
                            fill = new RowFormat();
                            font = new ColumnFormat();
                            border = new CellBorder();
                        }
                        continue;
                    }
                    if (current != null) {
                        // A point index of 0 or more targets that point, binding the series first
                        // if no earlier record did. An index of −1 targets the whole series. Other
                        // negative indexes leave all scope flags cleared and keep the previous
                        // targets.
                        if (point >= 0) {
                            inRange = true;
                            if (current.table == null) {
                                current.bindSheetRow(order, seriesIndex);
                            }
                            series = current.table.getPoint((int) point);
                            fill = series.getFormat().areaFormat;
                            font = series.getFormat().lineFormat;
                            border = series.getMarkerFormat();
                            continue;
                        }
                        if (point == -1) {
                            inCell = true;
                            CellBorderInfo table = current.bindSheetRow(order, seriesIndex);
                            fill = table.getFormat().areaFormat;
                            font = table.getFormat().lineFormat;
                            border = table.getMarkerFormat();
                        }
                    }
                    continue;
                }
                case 4103:
                    // A 4 byte field is skipped, then come the pattern, the weight, a flag word
                    // whose bit 1 means automatic, and the colour. In point scope only fontSet is
                    // raised, because the point's own format was written directly. Series scope
                    // copies the format into the series, and group scope offers it to each
                    // matching state. Otherwise, when the target is the axis's own line, bit 4
                    // sets the axis line's visibility.
                    if (font != null) {
                        readUInt24();
                        int pattern = mapColorIndex(stream.readShort());
                        int weight = mapColorValue(stream.readShort());
                        short flags = stream.readShort();
                        boolean auto = (flags & 1) != 0;
                        int lineColor = mapRowCol(stream.readShort(), 0);
                        if (auto) {
                            font.setAuto();
                        } else {
                            font.set(pattern, lineColor, weight, false);
                        }
                        if (inRange) {
                            current.markFontSet();
                            continue;
                        }
                        if (inCell) {
                            current.setFont(font);
                            continue;
                        }
                        if (inGroup) {
                            int nStates = getStateCount();
                            for (int i = 0; i < nStates; i++) {
                                getState(i).applyFont(font, group);
                            }
                            continue;
                        }
                        if (axis != null && axis.lineFormat == font) {
                            axis.setLineVisible((flags & 4) != 0);
                        }
                    }
                    continue;
                case 4105:
                    // Two 4 byte fields are skipped before the marker type, flags, colours and
                    // size. Flag 0x10 sets the background to −1 and 0x20 the foreground. Bit 1 is
                    // passed on as the last argument, and the scopes are handled as for line
                    // formats.
                    if (border != null) {
                        readUInt24();
                        readUInt24();
                        short markerType = stream.readShort();
                        short flags = stream.readShort();
                        int outMode = 100;
                        int foreground = mapRowCol(stream.readShort(), 0);
                        int background = mapRowCol(stream.readShort(), 1);
                        int size = stream.readInt();
                        if ((flags & 0x10) != 0) {
                            background = -1;
                        }
                        if ((flags & 0x20) != 0) {
                            foreground = -1;
                        }
                        border.set(foreground, background, size, markerType, (flags & 1) != 0);
                        if (inRange) {
                            current.markBorderSet();
                            continue;
                        }
                        if (inCell) {
                            current.setBorder(border);
                            continue;
                        }
                        if (inGroup) {
                            int nStates = getStateCount();
                            for (int i = 0; i < nStates; i++) {
                                getState(i).applyBorder(border, group);
                            }
                        }
                    }
                    continue;
                case 4106:
                    // An automatic pattern wins over pattern 0, which clears the fill. Any other
                    // pattern stores both colours, and the invert-negative flag is applied in
                    // every case. The scopes follow the same rules as line formats.
                    if (fill != null) {
                        readUInt24();
                        readUInt24();
                        short pattern = stream.readShort();
                        short flags = stream.readShort();
                        boolean autoPattern = (flags & 1) != 0;
                        boolean invertNegative = (flags & 2) != 0;
                        int foreground = mapRowCol(stream.readShort(), 1);
                        int background = mapRowCol(stream.readShort(), 1);
                        if (autoPattern) {
                            fill.setAuto();
                        } else if (pattern == 0) {
                            fill.setNone();
                        } else if (pattern == 1) {
                            fill.setColors(foreground, background);
                        } else {
                            fill.setColors(foreground, background);
                        }
                        fill.setInvertNegative(invertNegative);
                        if (inRange) {
                            current.markFillSet();
                            continue;
                        }
                        if (inCell) {
                            current.setFill(fill);
                            continue;
                        }
                        if (inGroup) {
                            int nStates = getStateCount();
                            for (int i = 0; i < nStates; i++) {
                                getState(i).applyFill(fill, group);
                            }
                        }
                    }
                    continue;
                case 4107: {
                    // The explosion value goes to the selected point in point scope, to
                    // dataSource.firstRow in series or group scope, and is dropped otherwise.
                    short explosion = stream.readShort();
                    if (inRange) {
                        series.setExplosion(explosion);
                        continue;
                    }
                    if (!inCell && !inGroup) {
                        continue;
                    }
                    dataSource.firstRow = explosion;
                    continue;
                }
                case 4108: {
                    short flags = stream.readShort();
                    int contents = 0;
                    // The first matching bit wins, tested in the order 1, 4, 2, 0x10, 0x20, so
                    // flags 0x05 give contents 4 and flags 0 give 0.
                    if ((flags & 1) != 0) {
                        contents = 4;
                    } else if ((flags & 4) != 0) {
                        contents = 10;
                    } else if ((flags & 2) != 0) {
                        contents = 8;
                    } else if ((flags & 0x10) != 0) {
                        contents = 2;
                    } else if ((flags & 0x20) != 0) {
                        contents = 16;
                    }
                    if (inRange) {
                        current.markStyleSet();
                        continue;
                    }
                    if (inCell) {
                        current.setStyleIndex((short) contents);
                        continue;
                    }
                    if (inGroup) {
                        int nStates = getStateCount();
                        for (int i = 0; i < nStates; i++) {
                            getState(i).applyStyleIndex((short) contents, group);
                        }
                    }
                    continue;
                }
                case 4109: {
                    // The string length is a single byte after 2 skipped bytes. Inside a series
                    // the string becomes the series name; outside, it waits in text for the next
                    // link record.
                    stream.skip(2);
                    int byteCount = stream.readByte();
                    String value = stream.readString(byteCount);
                    if (current != null) {
                        current.setText(value);
                        continue;
                    }
                    text = value;
                    continue;
                }
                case 4116:
                    // After 16 skipped bytes come the vary-colours bit and the group key used by
                    // the following chart-type records.
                    stream.skip(16);
                    color = (stream.readShort() & 1) != 0;
                    group = stream.readShort();
                    continue;
                case 4117:
                    // Points plot, model and pageSetup at the legend, so the following frame,
                    // text, font and position records apply to it. Only the alignment, the
                    // vertical flag and the bounds are stored from this record.
                    if (!skipFlag) {
                        plot = document.legend;
                        model = plot;
                        pageSetup = plot.margins;
                        plot.setWrapping(true);
                        int x = stream.readInt();
                        int y = stream.readInt();
                        int width = stream.readInt();
                        int height = stream.readInt();
                        short position = (short) stream.readByte();
                        short spacing = (short) stream.readByte();
                        short flags = stream.readShort();
                        boolean autoPosition = (flags & 1) != 0;
                        boolean autoSeries = (flags & 2) != 0;
                        boolean autoX = (flags & 4) != 0;
                        boolean autoY = (flags & 8) != 0;
                        boolean vertical = (flags & 0x10) != 0;
                        plot.setAlignment(position);
                        plot.styleInfo.setVertical(vertical);
                        pageSetup.setBounds(x, y, width, height);
                    }
                    continue;
                case 4119: {
                    short overlap = stream.readShort();
                    short gap = stream.readShort();
                    short flags = stream.readShort();
                    // Bit 1 of the flags picks block type 4 instead of 0; the overlap value is
                    // stored as the block's offset.
                    int barType = (flags & 1) == 0 ? 0 : 4;
                    boolean stacked = (flags & 2) != 0;
                    boolean percent = (flags & 4) != 0;
                    block = state(sheetState, (short) barType, group, color);
                    block.offset = overlap;
                    block.gap = gap;
                    block.stacked = stacked;
                    block.percent = percent;
                    continue;
                }
                case 4120: {
                    block = state(sheetState, (short) 1, group, color);
                    short flags = stream.readShort();
                    block.stacked = (flags & 1) != 0;
                    block.percent = (flags & 2) != 0;
                    continue;
                }
                // A non-zero donut hole picks type 7 instead of 6 and is stored. Bit 2 of the
                // trailing flags sets the visibility of the data source's leader lines.
                case 4121: {
                    short startAngle = stream.readShort();
                    short donutHole = stream.readShort();
                    block = state(sheetState, donutHole != 0 ? (short) 7 : (short) 6, group, color);
                    block.startAngle = startAngle;
                    if (donutHole != 0) {
                        block.donutHole = donutHole;
                    }
                    boolean leaderLines = (stream.readShort() & 2) != 0;
                    dataSource.leaderLines.setVisible(leaderLines);
                    continue;
                }
                case 4122: {
                    short flags = stream.readShort();
                    block = state(sheetState, (short) 2, group, color);
                    block.stacked = (flags & 1) != 0;
                    block.percent = (flags & 2) != 0;
                    continue;
                }
                case 4123: {
                    // Bit 1 of the third short picks type 9 instead of 8; the bubble scale becomes
                    // the block's size percent.
                    short bubbleScale = stream.readShort();
                    stream.skip(2);
                    block = state(sheetState, (stream.readShort() & 1) == 0 ? (short) 8 : (short) 9, group, color);
                    block.sizePercent = bubbleScale;
                    continue;
                }
                case 4124:
                    // Makes the chosen line of the current block visible and points font at it, so
                    // the next line format record styles that line; other selectors change
                    // nothing.
                    switch (stream.readShort()) {
                        case 0: {
                            BlockStyle lines = block.frame.outline;
                            lines.setVisible(true);
                            font = lines.lineFormat;
                            continue;
                        }
                        case 1: {
                            BlockStyle lines = block.frame.fillOutline;
                            lines.setVisible(true);
                            font = lines.lineFormat;
                            continue;
                        }
                        case 2: {
                            BlockStyle lines = block.textFormat.seriesLines;
                            lines.setVisible(true);
                            font = lines.lineFormat;
                            continue;
                        }
                        default:
                            continue;
                    }
                case 4125: {
                    // Axis records that follow write into the axis chosen here. The category axis
                    // is only taken for section 0, and otherwise axis becomes null so later axis
                    // records are skipped. The section itself comes from the last axis group
                    // record.
                    short axisType = stream.readShort();
                    stream.skip(16);
                    if (axisType == 0) {
                        axis = sheetState.getIndex() != 0 ? null : sheetState.getCategoryAxis();
                        continue;
                    }
                    if (axisType == 1) {
                        axis = sheetState.getValueAxis();
                        continue;
                    }
                    if (axisType == 2) {
                        axis = sheetState.getSeriesAxis();
                    }
                    continue;
                }
                case 4126:
                    // Reads three mark and position bytes, skips a byte, a 4 byte field and 16
                    // bytes, then the flags. Flags 0x4024 give automatic rotation (0x20), rotation
                    // type (0x04 >> 2) = 1, reading order 1 from the top two bits, and a mapped
                    // colour because bit 1 is clear. With bit 1 set, the colour is 0.
                    if (axis != null) {
                        axis.majorTicks.mark = (short) stream.readByte();
                        axis.minorTicks.mark = (short) stream.readByte();
                        axis.majorTicks.labelPosition = (short) stream.readByte();
                        stream.readByte();
                        readUInt24();
                        stream.skip(16);
                        short flags = stream.readShort();
                        boolean autoColor = (flags & 1) != 0;
                        int textColor = 0;
                        short colorIndex = stream.readShort();
                        if (!autoColor) {
                            textColor = mapRowCol(colorIndex, 0);
                        }
                        axis.labels.setColor(textColor);
                        boolean autoRotation = (flags & 0x20) != 0;
                        int rotation = (flags & 0x1c) >> 2;
                        int readingOrder = (flags & 0xc000) >> 14;
                        axis.labels.orientation.setAutoRotation(autoRotation);
                        axis.labels.orientation.setRotationType(rotation);
                        axis.labels.orientation.setReadingOrder(readingOrder);
                        int angle = mapSpecialIndex(stream.readShort());
                        axis.labels.orientation.setAngle(angle);
                    }
                    continue;
                case 4127:
                    // Sets scale type 1 and copies every flag. An explicit minimum, maximum, unit
                    // or crossing is stored only when its auto bit is clear, so flags 0x1F store
                    // none of the five doubles.
                    if (axis != null) {
                        axis.setScaleType((short) 1);
                        Bounds2 range = axis.getValueOptions();
                        double minimum = stream.readDouble();
                        double maximum = stream.readDouble();
                        double majorUnit = stream.readDouble();
                        double minorUnit = stream.readDouble();
                        double crossesAt = stream.readDouble();
                        short flags = stream.readShort();
                        range.autoMinimum = (flags & 1) != 0;
                        range.autoMaximum = (flags & 2) != 0;
                        range.autoMajor = (flags & 4) != 0;
                        range.autoMinor = (flags & 8) != 0;
                        range.autoCross = (flags & 0x10) != 0;
                        range.logarithmic = (flags & 0x20) != 0;
                        range.reversed = (flags & 0x40) != 0;
                        range.crossAtMax = (flags & 0x80) != 0;
                        if (!range.autoMinimum) {
                            range.minimum = minimum;
                        }
                        if (!range.autoMaximum) {
                            range.maximum = maximum;
                        }
                        if (!range.autoMajor) {
                            range.majorUnit = majorUnit;
                        }
                        if (!range.autoMinor) {
                            range.minorUnit = minorUnit;
                        }
                        if (!range.autoCross) {
                            range.crossesAt = crossesAt;
                        }
                    }
                    continue;
                case 4128:
                    // crossAtMin is always cleared here; betweenCategories is only written for a
                    // category axis.
                    if (axis != null) {
                        short crossing = stream.readShort();
                        short labelFrequency = stream.readShort();
                        short markFrequency = stream.readShort();
                        short flags = stream.readShort();
                        boolean between = (flags & 1) != 0;
                        boolean crossAtMax = (flags & 2) != 0;
                        boolean reversed = (flags & 4) != 0;
                        SeriesFormat range = axis.getCategoryOptions();
                        range.crossValue = crossing;
                        range.crossAtMin = false;
                        range.labelFrequency = labelFrequency;
                        range.markFrequency = markFrequency;
                        range.crossAtMax = crossAtMax;
                        range.reversed = reversed;
                        if (axis.isCategoryAxis()) {
                            range.betweenCategories = between;
                        }
                    }
                    continue;
                case 4129:
                    // Points font at the axis line, or at the major or minor gridlines. Selector 3
                    // points font and fill at the data source's header area for axis type 0, or at
                    // its footer area for type 1.
                    if (axis != null) {
                        short lineId = stream.readShort();
                        if (lineId == 0) {
                            font = axis.lineFormat;
                            continue;
                        }
                        if (lineId == 1) {
                            font = axis.majorGridlines.lineFormat;
                            continue;
                        }
                        if (lineId == 2) {
                            font = axis.minorGridlines.lineFormat;
                            continue;
                        }
                        if (lineId == 3) {
                            short axisType = axis.getAxisType();
                            if (axisType == 0) {
                                font = dataSource.headerArea.line;
                                fill = dataSource.headerArea.area;
                                continue;
                            }
                            if (axisType == 1) {
                                font = dataSource.footerArea.line;
                                fill = dataSource.footerArea.area;
                            }
                        }
                    }
                    continue;
                case 4132: {
                    // Marks that a default-text record has been seen, so text records that follow
                    // do not create labels. Target 2 picks the document layout and 3 the data
                    // source layout, while other values keep the previous model2.
                    outsideDefaultText = false;
                    short target = stream.readShort();
                    if (target == 2) {
                        model2 = document.layout;
                        continue;
                    }
                    if (target == 3) {
                        model2 = dataSource.layout;
                    }
                    continue;
                }
                case 4133: {
                    // Fields are read in record order: alignments, a skipped short and 4 byte
                    // field, the bounds, the flags, the colour, the position and the angle. The
                    // colour is 0 when bit 1 is set. The colour goes to the first target present:
                    // the legend, then a legend entry, then the default-text model. Only when none
                    // of these is set and no default-text record was seen is a new pending label
                    // built.
                    short alignment = (short) stream.readByte();
                    short verticalAlignment = (short) stream.readByte();
                    stream.readShort();
                    readUInt24();
                    int x = stream.readInt();
                    int y = stream.readInt();
                    int width = stream.readInt();
                    int height = stream.readInt();
                    short flags = stream.readShort();
                    boolean autoColor = (flags & 1) != 0;
                    boolean showKey = (flags & 2) != 0;
                    boolean showValue = (flags & 4) != 0;
                    boolean vertical = (flags & 8) != 0;
                    autoText = (flags & 0x10) != 0;
                    boolean generated = (flags & 0x20) != 0;
                    boolean deleted = (flags & 0x40) != 0;
                    boolean autoMode = (flags & 0x80) != 0;
                    int rotation = (flags & 0x700) >> 8;
                    boolean showLabelAndPercent = (flags & 0x800) != 0;
                    boolean showPercent = (flags & 0x1000) != 0;
                    boolean showBubbleSizes = (flags & 0x2000) != 0;
                    boolean showLabel = (flags & 0x4000) != 0;
                    int colorValue = mapRowCol(stream.readShort(), 0);
                    int textColor;
                    if (autoColor) {
                        textColor = 0;
                    } else {
                        textColor = colorValue;
                    }
                    short position = (short) (stream.readShort() & 0xf);
                    int angle = mapSpecialIndex(stream.readShort());
                    if (plot != null) {
                        plot.setColor(textColor);
                        continue;
                    }
                    if (cTypeKey != null) {
                        cTypeKey.getTextModel().setColor(textColor);
                        continue;
                    }
                    if (model2 != null) {
                        model2.setColor(textColor);
                        continue;
                    }
                    if (outsideDefaultText) {
                        cell = new ChartCell(document);
                        model = cell.getTextLayout();
                        pageSetup = new PageSetup();
                        pageSetup.setBounds(x, y, width, height);
                        LabelFormat format = cell.getLabelFormat();
                        LayoutModel textLayout = cell.getTextLayout();
                        if (!deleted) {
                            // Contents are only set when the label is not deleted, and the first
                            // flag that is on wins: label-and-percent, then percent, value, label
                            // and bubble sizes.
                            int contents = 0;
                            if (showLabelAndPercent) {
                                contents = 10;
                            } else if (showPercent) {
                                contents = 8;
                            } else if (showValue) {
                                contents = 4;
                            } else if (showLabel) {
                                contents = 2;
                            } else if (showBubbleSizes) {
                                contents = 16;
                            }
                            format.contents = (short) contents;
                        }
                        textLayout.orientation.setHorizontalAlignment(TextMapping.toHorizontalAlignment(alignment));
                        textLayout.orientation.setVerticalAlignment(TextMapping.toVerticalAlignment(verticalAlignment));
                        textLayout.setColor(textColor);
                        textLayout.orientation.setRotationType(rotation);
                        short labelPosition = position;
                        // Positions outside 0 to 9 fall back to 0; the position was already masked
                        // to its low 4 bits.
                        if (labelPosition < 0 || labelPosition > 9) {
                            labelPosition = 0;
                        }
                        format.position = labelPosition;
                        textLayout.orientation.setAngle(angle);
                    }
                    continue;
                }
                case 4134: {
                    // The workbook font goes to the first target present: axis labels, legend,
                    // legend entry, default-text model, then the pending label; when none is set
                    // the font is discarded.
                    short index = stream.readShort();
                    CellFormat format = stream.book.getFont(index);
                    if (axis != null) {
                        axis.labels.setFont(toChartFont(format));
                        continue;
                    }
                    if (plot != null) {
                        plot.setFont(toChartFont(format));
                        continue;
                    }
                    if (cTypeKey != null) {
                        cTypeKey.getTextModel().setFont(toChartFont(format));
                        continue;
                    }
                    if (model2 != null) {
                        model2.setFont(toChartFont(format));
                        continue;
                    }
                    if (cell != null) {
                        cell.getTextLayout().setFont(toChartFont(format));
                        continue;
                    }
                    format.discard();
                    continue;
                }
                case 4135: {
                    // Attaches the pending label to its target and then resets the pending state
                    // whatever the link type.
                    short linkType = stream.readShort();
                    int seriesIndex = stream.readUShort();
                    short pointIndex = stream.readShort();
                    switch (linkType) {
                        case 1:
                        case 2:
                        case 3:
                        case 7: {
                            CellSheet cellSheet = layout.asText();
                            LayoutModel view;
                            CellSheet.CellSlot slot;
                            // Type 1 targets the document's cell view, and 2, 3 and 7 target the
                            // value, category and series axis titles. The matching slot comes from
                            // the text layout when there is one. These types expect a preceding
                            // text record to have set cell.
                            if (linkType == 1) {
                                view = document.cellView;
                                slot = cellSheet == null ? null : cellSheet.textCell;
                                autoText = false;
                            } else if (linkType == 2) {
                                view = sheetState.getValueAxis().title;
                                slot = cellSheet == null ? null : cellSheet.getExtra(sheetState.getIndex());
                            } else if (linkType == 3) {
                                view = sheetState.getCategoryAxis().title;
                                slot = cellSheet == null ? null : cellSheet.numericCell;
                            } else {
                                view = sheetState.getSeriesAxis().title;
                                slot = cellSheet == null ? null : cellSheet.altCell;
                            }
                            view.copyFields(cell.getTextLayout());
                            if (pageSetup != null) {
                                view.pageSetup.copyFrom(pageSetup);
                            }
                            // A formula reference wins over literal text, and an auto reference is
                            // only created when neither exists and autoText is still set; type 1
                            // clears autoText first, so its slot never gets one.
                            if (slot != null) {
                                if (label != null) {
                                    slot.setRef(label);
                                    break;
                                }
                                if (text != null) {
                                    slot.setText(text);
                                    break;
                                }
                                if (autoText) {
                                    slot.setRef(document.createReference(1073741850));
                                }
                            }
                            break;
                        }
                        case 4: {
                            // Data labels are only linked while no default-text record is active.
                            // Point index 0 or more targets that point's label, −1 targets the
                            // series label, and other negatives are ignored. A missing series,
                            // when no committed state has that row, ends the case with nothing
                            // changed.
                            if (!outsideDefaultText) {
                                break;
                            }
                            if (pointIndex >= 0) {
                                CellBorderInfo table = findTableByIndex(seriesIndex);
                                if (table == null) {
                                    break;
                                }
                                ChartCell pointLabel = table.getPoint((int) pointIndex).label;
                                cellUpdate = pointLabel;
                                if (cell != null) {
                                    pointLabel.copyFrom(cell);
                                }
                                if (pageSetup != null) {
                                    pointLabel.getTextLayout().pageSetup.copyFrom(pageSetup);
                                }
                                if (text != null) {
                                    pointLabel.getLabelFormat().setText(text, false);
                                }
                                break;
                            }
                            if (pointIndex != -1) {
                                break;
                            }
                            CellBorderInfo table = findTableByIndex(seriesIndex);
                            if (table != null) {
                                ChartCell seriesLabel = table.label;
                                cellUpdate = seriesLabel;
                                seriesLabel.copyFrom(cell);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // These resets ensure that the next label starts without the text, reference,
                    // bounds or auto flag of this one.
                    autoText = false;
                    text = null;
                    cell = null;
                    pageSetup = null;
                    label = null;
                    continue;
                }
                case 4146:
                    // Uses the model picked by an earlier record as the line and fill target;
                    // frame type 4 turns on the shadow. Clearing model means each picked model
                    // takes only one frame record.
                    if (model != null) {
                        font = model.line;
                        fill = model.area;
                        short frameType = stream.readShort();
                        short flags = stream.readShort();
                        boolean autoSize = (flags & 1) != 0;
                        boolean autoPosition = (flags & 2) != 0;
                        font.setShadow(frameType == 4);
                        model = null;
                    }
                    continue;
                case 4147:
                    autoNesting++;
                    continue;
                case 4148:
                    // Every end record clears the targets listed below. The series state is only
                    // released when the depth falls to 1. block, sheetState, group, cell, text,
                    // label and pageSetup survive the end of a block.
                    switch (--autoNesting) {
                        case 1:
                            current = null;
                            break;
                        default:
                            break;
                    }
                    axis = null;
                    model2 = null;
                    cellUpdate = null;
                    series = null;
                    plot = null;
                    cTypeKey = null;
                    border = null;
                    fill = null;
                    font = null;
                    outsideDefaultText = true;
                    autoText = false;
                    skipFlag = false;
                    inGroup = false;
                    inCell = false;
                    inRange = false;
                    color = false;
                    continue;
                case 4149:
                    // Makes the plot area's layout the target of the next frame record.
                    model = dataSource.layout;
                    continue;
                case 4154: {
                    // Three shorts are skipped. Height, depth and gap are stored as scaleX, scaleY
                    // and zoomPercent, and the cluster bit as heightLocked.
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                    short height = stream.readShort();
                    short depth = stream.readShort();
                    short gap = stream.readShort();
                    short flags = stream.readShort();
                    boolean perspective = (flags & 1) != 0;
                    boolean cluster = (flags & 2) != 0;
                    boolean scaling = (flags & 4) != 0;
                    boolean walls2D = (flags & 0x20) != 0;
                    CellMetrics view = dataSource.panes;
                    view.visible = true;
                    view.scaleX = height;
                    view.scaleY = depth;
                    view.zoomPercent = gap;
                    view.heightLocked = cluster;
                    view.scaling = scaling;
                    continue;
                }
                case 4157: {
                    // parts.active separates the first of these records from the second; each one
                    // overwrites the block gap and retargets fill and font.
                    ChartState parts = block.frame;
                    // the first record describes the up bars, the second the down bars
                    Selection bars = parts.active ? parts.fillSelection : parts.selection;
                    parts.active = true;
                    block.gap = stream.readShort();
                    fill = bars.area;
                    font = bars.line;
                    continue;
                }
                case 4158:
                    // These three records each reuse state() for type 1 or 2 and store one flag
                    // bit on the block.
                    block = state(sheetState, (short) 1, group, color);
                    block.axisLabels = (stream.readShort() & 1) != 0;
                    continue;
                case 4159:
                    block = state(sheetState, (short) 2, group, color);
                    block.filled = (stream.readShort() & 1) != 0;
                    continue;
                case 4160:
                    block = state(sheetState, (short) 2, group, color);
                    block.axisLabels = (stream.readShort() & 1) != 0;
                    continue;
                case 4161: {
                    // Grows the sections to index + 1, selects that section for later axis records
                    // and stores its bounds. For section 0 with automatic plot area, pageSetup
                    // points at the plot area so the next position record updates it.
                    short index = stream.readShort();
                    dataSource.ensureSectionCount(index + 1);
                    sheetState = dataSource.getSection(index);
                    int x = stream.readInt();
                    int y = stream.readInt();
                    int width = stream.readInt();
                    int height = stream.readInt();
                    sheetState.getPosition().setBounds(x, y, width, height);
                    if (index == 0 && autoPlotArea) {
                        pageSetup = dataSource.layout.pageSetup;
                    }
                    continue;
                }
                case 4163:
                    // Selects the legend entry of a point, or of the series for −1, and hides it
                    // when bit 1 is set; later text and font records go to its text model.
                    if (current != null) {
                        short index = stream.readShort();
                        short flags = stream.readShort();
                        boolean deleted = (flags & 1) != 0;
                        boolean labelFlag = (flags & 2) != 0;
                        cTypeKey = current.getCellStyle((int) index);
                        cTypeKey.setVisible(!deleted);
                    }
                    continue;
                case 4164: {
                    short flags = stream.readShort();
                    short blankMode = 0;
                    // The blank mode field is optional: a short when 2 or more bytes remain, a
                    // single byte when 1 remains, otherwise 0.
                    if (stream.remaining() >= 2) {
                        blankMode = stream.readShort();
                    } else if (stream.remaining() == 1) {
                        blankMode = (short) stream.readByte();
                    }
                    boolean manualSeries = (flags & 1) != 0;
                    boolean plotVisibleOnly = (flags & 2) != 0;
                    boolean notSizeWithWindow = (flags & 4) != 0;
                    boolean manualPlotArea = (flags & 8) != 0;
                    autoPlotArea = (flags & 0x10) != 0;
                    layout.plotVisibleOnly = plotVisibleOnly;
                    layout.sizeWithWindow = !notSizeWithWindow;
                    dataSource.blankMode = blankMode;
                    dataSource.applyBlankMode();
                    document.markNeedsLayout();
                    continue;
                }
                case 4165:
                    // Commits the current series with the record's key as its group key.
                    if (current != null) {
                        current.commit(stream.readShort());
                    }
                    continue;
                case 4166:
                    dataSource.ensureSectionCount(stream.readShort());
                    continue;
                case 4170:
                    // The stored value is one-based, so 1 becomes row 0; findTableByIndex matches
                    // it against the row of each committed state.
                    if (current != null) {
                        current.row = stream.readShort() - 1;
                    }
                    continue;
                case 4171:
                    // Builds the trend line first so that it exists even if only the type is
                    // known. Type 0 with order 1 becomes −1, and type 0 with another order stores
                    // the order. Type 4 stores the order as the period. The kind then swaps 1 and
                    // 2 and keeps the rest, so 1 gives 2, 2 gives 1 and −1 stays −1.
                    if (current != null) {
                        TrendLine trend = current.buildLayout();
                        short type = (short) stream.readByte();
                        short order = (short) stream.readByte();
                        switch (type) {
                            case 0:
                                if (order == 1) {
                                    type = -1;
                                    break;
                                }
                                trend.order = order;
                                break;
                            case 4:
                                trend.period = order;
                                break;
                            default:
                                break;
                        }
                        trend.kind = type == 1 ? 2 : type == 2 ? 1 : type;
                        trend.value = stream.readDouble();
                        trend.equation = stream.readByte() == 1;
                        trend.rSquared = stream.readByte() == 1;
                        trend.forward = stream.readDouble();
                        trend.backward = stream.readDouble();
                    }
                    continue;
                case 4174:
                    // The workbook format index replaces the axis labels' format and unlinks them
                    // from the source.
                    if (axis != null) {
                        axis.labels.formatIndex = stream.book.indexOfFormat(stream.getFormat(stream.readUShort(), 0, true));
                        axis.labels.sourceLinked = false;
                    }
                    continue;
                case 4175: {
                    // The target depends on which object pageSetup points to. For the plot area,
                    // the bounds are set and automatic layout is turned off. For the legend, mode
                    // 2 fixes its size and width and height are stored times 20. For a pending
                    // label, the offset is stored and the label is only made manual when the
                    // offset is not (0, 0). Only the label case keeps pageSetup for the link
                    // record.
                    stream.readShort();
                    short bottomRightMode = stream.readShort();
                    int x = stream.readInt();
                    int y = stream.readInt();
                    int width = stream.readInt();
                    int height = stream.readInt();
                    boolean keep = false;
                    if (pageSetup == dataSource.layout.pageSetup) {
                        dataSource.layout.pageSetup.setAuto(false);
                        pageSetup.setBounds(x, y, width, height);
                    } else if (plot != null && pageSetup == plot.margins) {
                        pageSetup.setFixedSize(bottomRightMode == 2);
                        plot.setDimension(width * 20, height * 20);
                    } else if (plot == null && pageSetup != null) {
                        pageSetup.setOffset(x, y);
                        if (x != 0 || y != 0) {
                            pageSetup.setAuto(false);
                        }
                        keep = true;
                    }
                    if (!keep) {
                        pageSetup = null;
                    }
                    continue;
                }
                case 4177: {
                    // The first byte selects the slot. The reference is dropped when the
                    // default-text target is the document layout. Inside a series it is stored in
                    // that slot unless a legend entry is selected. Otherwise the pending label
                    // keeps it with its number format, and sourceLinked is true when bit 1 is
                    // clear.
                    int id = stream.readByte();
                    stream.readByte();
                    short flags = stream.readShort();
                    int formatIndex = stream.readUShort();
                    int length = stream.readUShort();
                    CellRef reference = (CellRef) stream.parseFormula(layout.sheet, 0, 0, stream.position, length, stream.remaining(), 0);
                    if (model2 == document.layout) {
                        continue;
                    }
                    if (current != null) {
                        if (cTypeKey == null) {
                            current.setRecordValue(id, reference);
                        }
                        continue;
                    }
                    if (cell != null) {
                        label = reference;
                        LayoutModel textLayout = cell.getTextLayout();
                        textLayout.formatIndex = stream.book.indexOfFormat(stream.getFormat(formatIndex, 0, true));
                        textLayout.sourceLinked = (flags & 1) == 0;
                    }
                    continue;
                }
                case 4187:
                    // Sources 1, 2 and 3 give percent, fixed and standard-deviation bars, 4 gives
                    // a custom bar referencing slot 1, and other sources add nothing. The cap
                    // width is 1 when the tee-top byte is 1.
                    if (current != null) {
                        short barType = (short) stream.readByte();
                        short source = (short) stream.readByte();
                        boolean teeTop = stream.readByte() == 1;
                        stream.skip(1);
                        double value = stream.readDouble();
                        stream.readShort();
                        if (source == 1 || source == 2 || source == 3) {
                            CellEntry errorBar = current.getOrCreateFormat(barType);
                            errorBar.kind = source == 1 ? CellEntry.PERCENT : source == 2 ? CellEntry.FIXED : CellEntry.STD_DEV;
                            errorBar.capWidth = teeTop ? 1 : 0;
                            errorBar.value = value;
                        }
                        if (source == 4) {
                            CellEntry errorBar = current.getOrCreateFormat(barType);
                            errorBar.ref = current.getRecordValue(1);
                            errorBar.kind = CellEntry.CUSTOM;
                            errorBar.capWidth = teeTop ? 1 : 0;
                            errorBar.value = value;
                        }
                    }
                    continue;
                case 4189:
                    // Smoothing is only stored in series scope; elsewhere the record is ignored.
                    if (inCell) {
                        short flags = stream.readShort();
                        current.table.flags.smooth = (flags & 1) != 0;
                    }
                    continue;
                case 4191:
                    // Only in series scope and not in point scope: a non-zero first byte gives
                    // shape 48, otherwise 4, and a non-zero second byte gives taper 1, otherwise
                    // 100.
                    if (!inRange && inCell) {
                        int riser = stream.readByte();
                        int taper = stream.readByte();
                        int shape = riser != 0 ? 48 : 4;
                        int taperValue = taper != 0 ? 1 : 100;
                        current.table.barShape = (short) shape;
                        current.table.barTaper = (short) taperValue;
                    }
                    continue;
                case 4192: {
                    // The five shorts are stored as the font basis of the workbook font they name.
                    short widthBasis = stream.readShort();
                    short heightBasis = stream.readShort();
                    short fontHeightBasis = stream.readShort();
                    short scaleBasis = stream.readShort();
                    short fontIndex = stream.readShort();
                    FontBasis info = new FontBasis();
                    info.widthBasis = widthBasis;
                    info.heightBasis = heightBasis;
                    info.fontHeight = fontHeightBasis;
                    info.scale = scaleBasis;
                    stream.book.getFont(fontIndex).setFontBasis(info);
                    continue;
                }
                case 4193: {
                    // Chooses block type 10 and copies the split settings into its text format;
                    // pie type 2 sets barOfPie. The trailing shadow short is read so the record is
                    // consumed in order.
                    block = state(sheetState, (short) 10, group, color);
                    BlockFormat format = block.textFormat;
                    short pieType = (short) stream.readByte();
                    boolean autoSplit = (short) stream.readByte() == 1;
                    short splitType = stream.readShort();
                    short splitPosition = stream.readShort();
                    short splitPercent = stream.readShort();
                    short secondPieSize = stream.readShort();
                    short gap = stream.readShort();
                    double splitValue = stream.readDouble();
                    boolean shadow = stream.readShort() == 1;
                    format.barOfPie = pieType == 2;
                    format.autoSplit = autoSplit;
                    format.splitType = splitType;
                    format.splitPosition = splitPosition;
                    format.splitPercent = splitPercent;
                    format.splitValue = splitValue;
                    format.secondPieSize = secondPieSize;
                    format.gap = gap;
                    continue;
                }
                case 4194:
                    // Every field is read as an unsigned short. Nothing is stored unless the date
                    // axis bit is set, which switches the axis to scale type 2. Minimum and
                    // maximum go through convertDate with the base unit, and the crossing value is
                    // stored as read. Time units pass through mapHorizontalAlign, and an explicit
                    // base always has count 1.
                    if (axis != null) {
                        double minimum = stream.readUShort();
                        double maximum = stream.readUShort();
                        int majorUnit = stream.readUShort();
                        short majorTimeUnit = stream.readShort();
                        int minorUnit = stream.readUShort();
                        short minorTimeUnit = stream.readShort();
                        short baseTimeUnit = stream.readShort();
                        double crossesAt = stream.readUShort();
                        short flags = stream.readShort();
                        int baseValue = 1;
                        boolean autoMinimum = (flags & 1) != 0;
                        boolean autoMaximum = (flags & 2) != 0;
                        boolean autoMajor = (flags & 4) != 0;
                        boolean autoMinor = (flags & 8) != 0;
                        boolean dateAxis = (flags & 0x10) != 0;
                        boolean autoBase = (flags & 0x20) != 0;
                        boolean autoCross = (flags & 0x40) != 0;
                        boolean autoDate = (flags & 0x80) != 0;
                        if (dateAxis) {
                            // the date scale keeps the category options itself
                            axis.setScaleType((short) 2);
                            AxisScale scale = axis.getDateOptions();
                            scale.minAuto = autoMinimum;
                            if (!autoMinimum) {
                                scale.minValue = convertDate(minimum, baseTimeUnit);
                            }
                            scale.maxAuto = autoMaximum;
                            if (!autoMaximum) {
                                scale.maxValue = convertDate(maximum, baseTimeUnit);
                            }
                            scale.crossAtMin = autoCross;
                            if (!autoCross) {
                                scale.crossValue = crossesAt;
                            }
                            scale.majorAuto = autoMajor;
                            if (!autoMajor) {
                                scale.majorCount = majorUnit;
                                scale.majorUnit = mapHorizontalAlign(majorTimeUnit);
                            }
                            scale.minorAuto = autoMinor;
                            if (!autoMinor) {
                                scale.minorCount = minorUnit;
                                scale.minorUnit = mapHorizontalAlign(minorTimeUnit);
                            }
                            scale.baseAuto = autoBase;
                            if (!autoBase) {
                                scale.baseCount = baseValue;
                                scale.baseUnit = mapHorizontalAlign(baseTimeUnit);
                            }
                        }
                    }
                    continue;
                case 4195:
                    // Makes the next legend record ignored until the end of the block.
                    skipFlag = true;
                    continue;
                case 4196: {
                    // Both 16.16 values are stored unchanged as the data source's growth factors.
                    double growthX = toFixedPoint(stream.readInt());
                    double growthY = toFixedPoint(stream.readInt());
                    dataSource.scaleX = growthX;
                    dataSource.scaleY = growthY;
                    continue;
                }
                case 4197:
                    // Selects the value set that following cached value records fill.
                    registerType = stream.readShort();
                    continue;
                case 4198:
                    // Resets the current fill so that properties from earlier records do not
                    // remain, then lets the drawing helper read the properties from the current
                    // position to the record end. The scopes follow the same rules as area format
                    // records.
                    if (fill != null) {
                        fill.resetProperties();
                        getDataHelper().readProperties(fill.getFillProperties(), (Object) document, stream.data, stream.position, stream.recordLength);
                        if (inRange) {
                            current.markFillSet();
                            continue;
                        }
                        if (inCell) {
                            current.setFill(fill);
                            continue;
                        }
                        if (inGroup) {
                            int nStates = getStateCount();
                            for (int i = 0; i < nStates; i++) {
                                getState(i).applyFill(fill, group);
                            }
                        }
                    }
                    continue;
                case 4199: {
                    // The bit field is (count − 1) / 8 + 1 bytes long, so 10 points take 2 bytes.
                    // The loops start at point count − 1 with bit 0 of the last byte: for 10
                    // points, the last byte sets points 9 down to 2 and bits 0 and 1 of the first
                    // byte set points 1 and 0.
                    short count = stream.readShort();
                    int byteCount = (count - 1) / 8 + 1;
                    int[] bits = new int[byteCount];
                    for (int i = 0; i < byteCount; i++) {
                        bits[i] = stream.readByte();
                    }
                    BlockFormat format = block.textFormat;
                    // the last byte holds the first points, lowest bit first
                    int point = count - 1;
                    for (int i = byteCount - 1; i >= 0; i--) {
                        for (int bit = 0; bit < 8; bit++) {
                            format.setCustomPoint(point, (bits[i] & (int) Math.pow(2.0, bit)) != 0);
                            if (--point < 0) {
                                break;
                            }
                        }
                    }
                    continue;
                }
                case 32313:
                    // One short is read and ignored, and every opcode not listed is skipped.
                    stream.readShort();
                    continue;
                default:
                    continue;
            }
        }
    }

    /** Returns the chart group block of the given type for the axis group and attaches the pending series */
    Block state(SheetState sheetState, short chartType, short group, boolean varyColors) {
        // The first type seen fixes currentStyle and the document type. Any later type that
        // differs from that first one sets the mixed type, and currentStyle keeps the first type,
        // so every later mismatch sets the mixed type again.
        if (currentStyle != chartType) {
            if (currentStyle == -1) {
                currentStyle = chartType;
                document.setChartType(chartType, false, true);
            } else {
                // mixed chart types
                document.setChartType((short) 5, false, true);
            }
        }
        // When the data source reports isChart and ChartMath.supports3D rejects the type, the
        // block of type 0 is used. The document type above still receives the original type.
        if (dataSource.isChart() && !ChartMath.supports3D(chartType)) {
            chartType = 0;
        }
        Block block = sheetState.getBlock(chartType);
        block.varyColors = varyColors;
        // Every committed state is offered the block, but only those with a matching group key
        // move into it.
        int nStates = getStateCount();
        for (int i = 0; i < nStates; i++) {
            getState(i).applyTo(block, group);
        }
        return block;
    }

    CellState getState(int index) {
        // The list stores CellStates only, so the cast always holds.
        return (CellState) stateList.get(index);
    }

    int getStateCount() {
        return stateList.size();
    }

    CellBorderInfo findTableByIndex(int rowID) {
        // Linear search returning the series of the first state whose row matches; null when none
        // does, and callers then fall back to their own series or skip the record.
        int nCount = getStateCount();
        for (int i = 0; i < nCount; i++) {
            CellState state = getState(i);
            if (state.row == rowID) {
                return state.table;
            }
        }
        return null;
    }
}
