/*
 * Serializes a SheetModel into its own storage stream as a sequence of numbered records. The order
 * is a 198 sheet header, a 290 record, one block per object, a group of records for each cell,
 * per-row data unless the sheet is summary-only, and an empty record 10 at the end. The static
 * write builds the writer, runs writeSheetBody and then closeStream, so the constructor must
 * succeed before anything is written. Every record is produced through getSink() as a
 * writeRecordHeader, field writes, finishRecord sequence. While cells are written, writeSheetBody
 * sorts the leading columns into header and plain lists, and those lists drive the per-row
 * section.
 */
package com.mirafen.pivot;

import com.mirafen.biff.RecordSink;
import com.mirafen.collation.StringSink;
import com.mirafen.numeric.MathUtil;

/**
 * Writes a sheet model as a stream of records.
 */
public class BiffWriter extends RecordWriter {

    // flag bits for a total's kind index (bits 2 to 4)
    public static final int[] RECORD_OFFSETS = new int[]{
        0 << 2,
        1 << 2,
        2 << 2,
        3 << 2,
        4 << 2,
        5 << 2,
        6 << 2,
        7 << 2
    };
    /**
     * The workbook writer passed in; closeStream compares the current sink against it and skips
     * closing the sink when they are the same object.
     */
    private com.mirafen.biff.BiffWriter sheetOwner;
    /**
     * Set to null when sink construction fails, so closeStream does not close the stream a second
     * time.
     */
    private com.mirafen.storage.StorageStream stream;
    private final SheetModel source;

    /**
     * Writes the pivot cache as its own stream (named by the cache's number) under the parent
     * storage of the workbook file.
     */
    public static void write( com.mirafen.storage.StorageNode parent,
        com.mirafen.biff.BiffWriter dst, SheetModel cache ) throws Exception {
        BiffWriter writer = new BiffWriter( parent, dst, cache );
        try {
            // closeStream sits in the finally block, so the sink and stream are closed whether or
            // not writing throws.
            writer.writeSheetBody();
        } finally {
            writer.closeStream();
        }
    }

    /**
     * The stream is named from the cache index plus one, padded to width 4 by appendPadded, so
     * index 0 gives a name built from the number 1. If the RecordSink constructor throws, the
     * stream is closed and cleared before the exception is rethrown, so no open stream is left
     * behind.
     */
    BiffWriter( com.mirafen.storage.StorageNode parent, 
        com.mirafen.biff.BiffWriter dst, 
        SheetModel src ) throws Exception {
        this.sheetOwner = dst;
        this.source = src;
        StringSink name = new StringSink();
        name.appendPadded( src.getIndex() + 1, 4 );
        stream = parent.createStream( name.toString(), 18 );
        try {
            setSink( new RecordSink( dst, stream, false ) );
        } catch (Exception e) {
            stream.close();
            stream = null;
            throw e;
        }
    }

    /**
     * The sink is closed before the stream it writes into; a null stream, left by a failed
     * constructor, is skipped.
     */
    protected void closeStream() throws Exception {
        if (getSink() != sheetOwner) {
            getSink().close();
        }
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * Maps codes 0, 1, 2 and 3 to 1, 2, 4 and 32768; any other code gives 0.
     * SheetLoader.readSheetHeader maps 1, 2, 4 and 32768 back to 0 through 3.
     */
    protected static int mapAlignment( short algin ) {
        switch (algin) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 32768;
            default:
                return 0;
        }
    }

    protected void writeSheetBody() throws Exception {
        int columnLimit = source.getColumnLimit();
        int rowLimit = source.getRowLimit();
        int cellCount = source.getCellCount();
        // headerColumns and plainColumns hold cell positions below columnLimit, split by header
        // flag. wideColumns runs parallel to headerColumns, so wideColumns[i] describes the column
        // at headerColumns[i].
        int[] headerColumns = new int[columnLimit];
        int headerCount = 0;
        int[] plainColumns = new int[columnLimit];
        int plainCount = 0;
        boolean[] wideColumns = new boolean[columnLimit];
        // The 198 record carries the row limit, index plus one, display flags, a derived
        // per-column value, columnLimit, cellCount, a zero, the alignment code and the user name.
        getSink().writeRecordHeader( 198 );
        getSink().writeInt( rowLimit );
        getSink().writeShort( (short)(source.getIndex() + 1) );
        // Bit layout: grid 1, headers 2, summary-only 4, outlined 8, frozen 16, right-to-left 32.
        int flags = 0;
        if (source.isShowGrid()) {
            flags |= 1;
        }
        if (source.isShowHeaders()) {
            flags |= 2;
        }
        if (source.isSummaryOnly()) {
            flags |= 4;
        }
        if (source.isOutlined()) {
            flags |= 8;
        }
        if (source.isFrozen()) {
            flags |= 16;
        }
        if (source.isRightToLeft()) {
            flags |= 32;
        }
        getSink().writeRawShort( flags );
        // The division is floating point, so a columnLimit of zero does not raise
        // ArithmeticException here.
        getSink().writeShort( 
            (short)(MathUtil.ceilRounded( (double)8192 / columnLimit ) - 1.0D) );
        getSink().writeShort( (short)columnLimit );
        getSink().writeShort( (short)cellCount );
        getSink().writeShort( (short)0 );
        int algin = source.getAlignmentCode();
        // A mapped value of 32768, which comes from code 3, is written as 1; unrecognised codes
        // are written as 0.
        if ((algin = mapAlignment( (short)algin )) == 32768) {
            algin = 1;
        }
        getSink().writeShort( (short)algin );
        // prepareValue is called with 255 and its result is written as a short; writeValues then
        // emits the prepared user name within the same record.
        getSink().writeShort( 
            (short)getSink().prepareValue( source.getUserName(), 255 ) );
        getSink().writeValues();
        getSink().finishRecord();
        // Record 290 holds the refresh date and the object count; the loader reads the date and
        // then reads the count as a row index it discards.
        getSink().writeRecordHeader( 290 );
        getSink().writeDouble( source.getRefreshDate() );
        getSink().writeInt( source.getObjectCount() );
        getSink().finishRecord();
        for (int i = 0; i < source.getObjectCount(); ++i) {
            writeBlock( source.getObject( i ) );
        }
        // prepareForWrite runs before writeCell, and the header check follows writeCell because
        // writeCell resets the header and dirty flags of cells whose index is below columnLimit.
        for (int row = 0; row < cellCount; ++row) {
            Cell cell = source.rowAt( row );
            cell.prepareForWrite();
            writeCell( cell );
            // Only the first columnLimit cells are sorted into the per-row lists; later cells are
            // written as cell records only.
            if (row < columnLimit) {
                if (cell.isHeader()) {
                    headerColumns[headerCount] = row;
                    wideColumns[headerCount++] = cell.isDirty();
                } else {
                    plainColumns[plainCount++] = row;
                }
            }
        }
        // Summary-only sheets end right after the cell records, with no per-row data.
        if (!source.isSummaryOnly()) {
            for (int row = 0; row < rowLimit; ++row) {
                // A 200 record is emitted per row only when at least one header column exists;
                // each header column contributes one index, and a missing value is written as
                // index 0.
                if (headerCount > 0) {
                    getSink().writeRecordHeader( 200 );
                    // one index per header column: two bytes when wide, else one
                    for (int i = 0; i < headerCount; ++i) {
                        int column = headerColumns[i];
                        // The wide flag copies the dirty flag, which writeCell sets when a cell
                        // holds more than 256 values; with 300 values an index can reach 299,
                        // which a single byte cannot hold.
                        if (wideColumns[i]) {
                            CellValue wideValue = source.rowAt( column ).valueAt( row );
                            if (wideValue != null) {
                                getSink().writeShort( (short)wideValue.getIndex() );
                            } else {
                                getSink().writeShort( (short)0 );
                            }
                        } else {
                            CellValue narrowValue = source.rowAt( column ).valueAt( row );
                            if (narrowValue != null) {
                                getSink().writeByte( (byte)narrowValue.getIndex() );
                            } else {
                                getSink().writeByte( (byte)0 );
                            }
                        }
                    }
                    getSink().finishRecord();
                }
                // Plain columns follow the 200 record as complete value records, one per column in
                // position order, through writeValue.
                for (int i = 0; i < plainCount; ++i) {
                    int column = plainColumns[i];
                    Cell cell = source.rowAt( column );
                    CellValue value = cell.valueAt( row );
                    writeValue( value );
                }
            }
        }
        // An empty record 10 marks the end; SheetLoader.processRecords stops its loop on this
        // code.
        getSink().writeRecordHeader( 10 );
        getSink().finishRecord();
    }

    /**
     * Emits a 199 record with flags, six header fields and the style, then an empty-bodied 443
     * record, the group or shared-table content, each value of a header cell, and finally the
     * ListSummary index record when one applies.
     */
    private void writeCell( Cell cell ) throws Exception {
        getSink().writeRecordHeader( 199 );
        if (cell.getIndex() < cell.getSheet().getColumnLimit()) {
            // For cells below the sheet's column limit, an owned or non-embedded cell becomes a
            // header and non-leaf cell, dirty only when it holds more than 256 values; every other
            // such cell becomes a leaf. Cells at or past the limit keep their existing flags.
            if (cell.isOwned() || !cell.isEmbedded()) {
                cell.setHeader( true );
                cell.setLeaf( false );
                cell.setDirty( cell.size() > 256 );
            } else {
                cell.setHeader( false );
                cell.setLeaf( true );
            }
        }
        int flags = 0;
        // Bit 2 is written whenever the cell is not a header, whatever its leaf flag holds.
        if (cell.isHeader()) {
            flags |= 1;
        } else {
            flags |= 2;
        }
        if (cell.isSummary()) {
            flags |= 4;
        }
        if (cell.isAbove()) {
            flags |= 8;
        }
        if (cell.isBelow()) {
            flags |= 16;
        }
        // Because of the short-circuit, getGroup is only consulted for owned cells, and bits 32
        // through 2048 appear only for unowned cells or cells whose group is the root.
        if (!cell.isOwned() || cell.getGroup().isRoot()) {
            if (cell.isHidden()) {
                flags |= 32;
            }
            if (cell.isCollapsed()) {
                flags |= 64;
            }
            if (cell.isLocked()) {
                flags |= 128;
            }
            if (!cell.isVisible()) {
                flags |= 256;
            }
            if (cell.isDirty()) {
                flags |= 512;
            }
            if (!cell.isEnabled()) {
                flags |= 1024;
            }
            if (cell.isStartsOpen()) {
                flags |= 2048;
            }
        }
        if (cell.isEndsOpen()) {
            flags |= 4096;
        }
        if (cell.isSingle()) {
            // Bit 0x8000 is what readFormulaValues tests to create a single cell and enter state
            // 23.
            flags |= 0x8000;
        }
        getSink().writeRawShort( flags );
        // Both branches write six fields in the same order, matching the two shorts and four
        // indexes that readFormulaValues reads back; a single cell stores its own index and the
        // sheet's row limit.
        if (cell.isSingle()) {
            getSink().writeShort( (short)0 );
            getSink().writeShort( (short)cell.getIndex() );
            getSink().writeRawShort( cell.getSheet().getRowLimit() );
            getSink().writeRawShort( 0 );
            getSink().writeRawShort( 0 );
            getSink().writeRawShort( 0 );
        } else {
            writeFormulaHeader( cell.getGroup(), cell.isHeader(), cell );
        }
        getSink().writeShort( (short)getSink().prepareValue( cell.getStyle(), 255 ) );
        getSink().writeValues();
        getSink().finishRecord();
        // The 443 record carries one zero short, which readFormulaExtra reads and discards.
        getSink().writeRecordHeader( 443 );
        getSink().writeShort( (short)0 );
        getSink().finishRecord();
        writeCellContent( cell );
        if (cell.isHeader()) {
            int size = cell.size();
            for (int i = 0; i < size; ++i) {
                writeValue( cell.cellAt( i ) );
            }
        }
        writeCellTrailer( cell );
    }

    /**
     * The defaults use the cell's own size for header cells and 0 otherwise, and each group type
     * then replaces all six fields. For a PivotTotal whose owner starts open, the start is the
     * start cell's index (0 when absent), the end is 0 and the child count comes from the group.
     * When the owner does not start open, the start is 0, the end is the end cell's index and the
     * child count is 0.
     */
    private void writeFormulaHeader( CellGroup group, boolean header, Cell cell ) throws Exception {
        short startIndex = 0;
        short endIndex = 0;
        int itemCount = header ? cell.size() : 0;
        int groupCount = 0;
        int indexCount = 0;
        int childCount = header ? cell.size() : 0;
        if (group != null) {
            Cell owner = group.getOwnerCell();
            if (group instanceof RowGroup) {
                startIndex = (short)group.getStartCell().getIndex();
                endIndex = 0;
                itemCount = owner.isHeader() ? owner.size() : 0;
                groupCount = 0;
                indexCount = 0;
                childCount = owner.isHeader() ? owner.size() : 0;
            } else if (group instanceof PivotTotal) {
                startIndex = (short)(owner.isStartsOpen() ? 
                    (group.getStartCell() != null ? group.getStartCell().getIndex() : 0) : 0);
                endIndex = (short)(owner.isStartsOpen() ? 0 : group.getEndCell().getIndex());
                itemCount = group.getColumnCount();
                groupCount = group.getColumnCount();
                indexCount = 0;
                childCount = owner.isStartsOpen() ? group.getChildCount() : 0;
            } else if (group instanceof LinearBuckets) {
                startIndex = 0;
                endIndex = 0;
                itemCount = group.getColumnCount();
                groupCount = group.getColumnCount();
                indexCount = 0;
                childCount = group.getChildCount();
            } else if (group instanceof ListSummary) {
                startIndex = (short)(group.getStartCell() != null ? group.getStartCell().getIndex() : 0);
                endIndex = (short)group.getEndCell().getIndex();
                itemCount = group.getColumnCount();
                groupCount = group.getColumnCount();
                indexCount = group.getChildCount();
                childCount = 0;
            }
        }
        getSink().writeShort( startIndex );
        getSink().writeShort( endIndex );
        getSink().writeRawShort( itemCount );
        getSink().writeRawShort( groupCount );
        getSink().writeRawShort( indexCount );
        getSink().writeRawShort( childCount );
    }

    /**
     * The group takes priority. A single cell without a group is cast to ExtendedCell, so single
     * cells reaching this branch must be ExtendedCell instances.
     */
    private void writeCellContent( Cell cell ) throws Exception {
        CellGroup group = cell.getGroup();
        if (group != null) {
            writeCellGroup( group );
        } else if (cell.isSingle()) {
            ExtendedCell extended = (ExtendedCell)cell;
            writeSharedTable( extended.getSharedTable() );
        }
    }

    /**
     * Only a ListSummary group produces trailing output, namely the 217 index record.
     */
    private void writeCellTrailer( Cell cell ) throws Exception {
        CellGroup group = cell.getGroup();
        if (group != null) {
            writeIndexed( group );
        }
    }

    /**
     * Summary children are written first, then a 216 flags record. A PivotTotal adds two 206
     * records for min and max and a 204 step record. LinearBuckets adds three 201 records for
     * average, total and weight. The finishRecord at the end closes whichever record is still
     * open.
     */
    private void writeCellGroup( CellGroup group ) throws Exception {
        if (group instanceof PivotSummary) {
            PivotSummary summary = (PivotSummary)group;
            int count = summary.getColumnCount();
            for (int i = 0; i < count; ++i) {
                writeValue( summary.getChildAt( i ) );
            }
            getSink().writeRecordHeader( 216 );
            // Bit 1 is visible and bit 2 is sorted; readFormatCell decodes the same two bits.
            int flags = 0 | (summary.isVisible() ? 1 : 0) | (summary.isSorted() ? 2 : 0);
            if (group instanceof PivotTotal) {
                PivotTotal total = (PivotTotal)summary;
                long min = total.getMinValue();
                long max = total.getMaxValue();
                // The kind index is shifted into bits 2 to 4; kind 5 gives 20, and readFormatCell
                // recovers it with (20 & 28) >> 2 = 5. A kind outside 0 to 7 throws
                // ArrayIndexOutOfBoundsException.
                flags |= RECORD_OFFSETS[total.getKindIndex()];
                getSink().writeRawShort( flags );
                getSink().finishRecord();
                writeLong( min );
                writeLong( max );
                getSink().writeRecordHeader( 204 );
                getSink().writeShort( (short)total.getStep() );
            } else if (group instanceof LinearBuckets) {
                LinearBuckets buckets = (LinearBuckets)summary;
                getSink().writeRawShort( flags );
                getSink().finishRecord();
                getSink().writeRecordHeader( 201 );
                getSink().writeDouble( buckets.computeAverage() );
                getSink().finishRecord();
                getSink().writeRecordHeader( 201 );
                getSink().writeDouble( buckets.computeTotal() );
                getSink().finishRecord();
                getSink().writeRecordHeader( 201 );
                getSink().writeDouble( buckets.getWeight() );
            }
            getSink().finishRecord();
        }
    }

    /**
     * The number of indexes written is the end cell's total count, so the indexes array must hold
     * at least that many entries.
     */
    private void writeIndexed( CellGroup group ) throws Exception {
        if (group instanceof ListSummary) {
            ListSummary list = (ListSummary)group;
            getSink().writeRecordHeader( 217 );
            int count = list.getEndCell().getTotalCount();
            int[] indexes = list.getIndexes();
            for (int i = 0; i < count; ++i) {
                getSink().writeRawShort( indexes[i] );
            }
            getSink().finishRecord();
        }
    }

    /**
     * Dispatch is by runtime type: an ErrorValue is written as its inner value through recursion,
     * and null or any other type writes nothing, since instanceof fails for them.
     */
    private void writeValue( CellValue value ) throws Exception {
        if (value instanceof BlankValue) {
            getSink().writeRecordHeader( 207 );
            getSink().finishRecord();
        } else if (value instanceof BoolValue) {
            BoolValue bool = (BoolValue)value;
            getSink().writeRecordHeader( 202 );
            getSink().writeShort( (short)(bool.getFlag() ? 1 : 0) );
            getSink().finishRecord();
        } else if (value instanceof ErrorValue) {
            ErrorValue error = (ErrorValue)value;
            writeValue( error.getInner() );
        } else if (value instanceof NumberValue) {
            NumberValue number = (NumberValue)value;
            getSink().writeRecordHeader( 201 );
            getSink().writeDouble( number.getNumber() );
            getSink().finishRecord();
        } else if (value instanceof TextValue) {
            TextValue text = (TextValue)value;
            getSink().writeRecordHeader( 203 );
            // A TextValue is stored as a 203 record holding its code converted by
            // ErrorCodes.toRecordCode; the loader routes 203 to readErrorCell.
            getSink().writeShort( com.mirafen.biff.ErrorCodes.toRecordCode( (short)text.getCode() ) );
            getSink().finishRecord();
        } else if (value instanceof StyledValue) {
            StyledValue styled = (StyledValue)value;
            getSink().writeRecordHeader( 205 );
            getSink().writeShort( 
                (short)getSink().prepareValue( styled.getStyle(), 255 ) );
            getSink().writeValues();
            getSink().finishRecord();
        }
    }

    /**
     * Writes the 64 bits most significant first as two 16-bit halves and four bytes;
     * 0x0001000200030405 gives shorts 1 and 2, then bytes 0, 3, 4 and 5.
     */
    private void writeLong( long value ) throws Exception {
        getSink().writeRecordHeader( 206 );
        getSink().writeShort( (short)(value >> 48 & 65535L) );
        getSink().writeShort( (short)(value >> 32 & 65535L) );
        getSink().writeByte( (byte)(value >> 24 & 255L) );
        getSink().writeByte( (byte)(value >> 16 & 255L) );
        getSink().writeByte( (byte)(value >> 8 & 255L) );
        getSink().writeByte( (byte)(value & 255L) );
        getSink().finishRecord();
    }

    @Override
    protected void writeBlock( CellCondition condition ) throws Exception {
        // The condition's handler is cast to SharedTable.Owner, and its shared table is written
        // ahead of the base block; the loader's state-22 readArrayFormula expects the item records
        // followed by a 240 formula record.
        writeSharedTable( (SharedTable.Owner)condition.getHandler() );
        super.writeBlock( condition );
    }

    /**
     * Writes a 249 record with the prepared formula, the item count and the sink's temporary data,
     * then one 246 record per item. Only non-blank items of a table that is not Linked get an
     * extra 248 record.
     */
    protected void writeSharedTable( SharedTable table ) throws Exception {
        getSink().writeRecordHeader( 249 );
        getSink().writeShort( 
            (short)getSink().prepareFormula( table.getFormula(), 0, 0, 0 ) );
        getSink().writeShort( (short)table.getCount() );
        getSink().writeTemp();
        getSink().finishRecord();
        for (int i = 0; i < table.getCount(); ++i) {
            getSink().writeRecordHeader( 246 );
            ParsedItem item = table.getItem( i );
            if (item.isBlank()) {
                // Flag 2 marks the item blank for readAreaEntry; the zero count after the skipped
                // int means no 248 record follows.
                getSink().writeRawShort( 2 );
                getSink().writeInt( -1 );
                getSink().writeShort( (short)0 );
                getSink().finishRecord();
            } else if (table instanceof SharedTable.Linked) {
                getSink().writeRawShort( 0 );
                getSink().writeShort( (short)item.getTarget().getIndex() );
                getSink().writeShort( (short)-1 );
                getSink().writeShort( (short)0 );
                getSink().finishRecord();
            } else {
                getSink().writeRawShort( 0 );
                getSink().writeInt( -1 );
                // The count of 1 tells readAreaEntry that exactly one 248 record follows this one.
                getSink().writeShort( (short)1 );
                getSink().finishRecord();
                getSink().writeRecordHeader( 248 );
                getSink().writeShort( (short)item.getTarget().getIndex() );
                // An endless item stores its count here and any other item stores its cell's
                // index; readArrayEntry reads either into the item's count.
                getSink().writeRawShort( 
                    item.isEndless() ? item.getCount() : item.getCell().getIndex() );
                getSink().writeShort( (short)0 );
                int flags = 0;
                if (item.isEndless()) {
                    flags |= 8;
                }
                if (item.isFlagged()) {
                    flags |= 16;
                }
                getSink().writeRawShort( flags );
                getSink().finishRecord();
            }
        }
    }
}
