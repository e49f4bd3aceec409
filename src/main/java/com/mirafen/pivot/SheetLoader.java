/*
 * Rebuilds a SheetModel from one sheet stream, record by record. The constructor opens a child
 * stream of the _SX_DB_CUR storage, named from the index padded to width 4, and wraps it in a
 * StreamReader. processRecords then loops: it advances the reader, calls advanceCell and
 * dispatches on the record code until code 10 arrives. A state held in setRecordType (22 at the
 * start, then 20, 21, 23, 24, 25 or 26) decides which records are legal and where each value goes;
 * a record in the wrong state makes StreamReader.throwUnexpected raise an error. operandCount and
 * pendingCount2, compared with lastColumn and lastRow, tell advanceCell when a cell is complete.
 * scopeDepth then moves toward columnLimit, where the loader cycles through the deferred cells.
 */
package com.mirafen.pivot;

import com.mirafen.biff.SheetRange;
import com.mirafen.collation.CollationException;
import com.mirafen.collation.StringSink;
import com.mirafen.text.TextBlock;
import java.io.IOException;

class SheetLoader extends RecordParserBase {

    /**
     * The reader the sheet stream was opened from; closeStream releases the current reader only
     * when it is a different object.
     */
    private com.mirafen.biff.RecordReader book;
    private com.mirafen.biff.SheetLoader sheet2;
    /**
     * Starts at -1, so the first 199 record makes it 0. readArrayStart and the root-level wrap
     * reset it to 0, and at root level it indexes deferredCells.
     */
    private int rowIndex;
    /**
     * The base field count from the header; it sizes cellKinds and deferredCells and bounds the
     * loop in readArrayStart.
     */
    private int columnCount;
    /**
     * Per position: 0 means not a header, 1 a header, and 2 a header marked dirty; readArrayStart
     * reads a wider field for kind 1.
     */
    private int[] cellKinds;
    private int deferredCount;
    /**
     * Positions of non-header cells among the leading columns, in the order they are read; only
     * the first deferredCount entries are filled.
     */
    private int[] deferredCells;
    private int rowNumber;
    /**
     * Stays -1 until the header is read, so atRootLevel cannot be true before then, because
     * scopeDepth starts at 0.
     */
    private int columnLimit = -1;
    /**
     * Counts values taken by the current cell in states 20, 21 and 23; in state 26 it selects the
     * slot (0, 1 or 2) the next value fills.
     */
    private int operandCount;
    /**
     * Counts values taken in states 24 and 25; it carries over when readColorIndices switches to
     * state 20, where advanceCell compares it with lastColumn.
     */
    private int pendingCount2;
    private int lastColumn = -1;
    /**
     * Expected counts read from the latest 199 record; advanceCell resets both to -1 after a
     * match, so the non-negative counters cannot match again until the next 199 record.
     */
    private int lastRow = -1;
    /**
     * Items of the shared table being read; readArrayEntry fills the most recently added item.
     */
    private ParsedItem.ItemArray pendingAreas;
    private Cell currentCell;
    /**
     * Passed to readValue on each 205 record and replaced by whatever block it returns.
     */
    private TextBlock stack =
        new TextBlock();
    private int sheetIndex;
    private SharedTable.Linked sharedTable;
    /**
     * Counts completed levels, starting at 0; reaching columnLimit means root level.
     */
    private int scopeDepth;

    /**
     * Starts in state 22. If opening the stream or building the reader fails, any opened stream is
     * closed and the exception goes to StreamReader.reportError rather than propagating; the
     * storage is closed on both paths.
     */
    SheetLoader( SheetRecordParser sheets, int index ) throws Exception {
        book = sheets.getRecordReader();
        sheetIndex = index;
        setRecordType( (short)22 );
        rowIndex = -1;
        com.mirafen.storage.StorageStream srcDst = null;
        com.mirafen.storage.StorageNode storage = book.getStorage().getChildStorage( "_SX_DB_CUR", 16 );
        StringSink name = new StringSink();
        name.appendPadded( index, 4 );
        try {
            srcDst = storage.getChildStream( name.toString(), 16 );
            setReader( new com.mirafen.biff.StreamReader( book, srcDst ) );
            srcDst.close();
        } catch (Exception e) {
            if (srcDst != null) {
                srcDst.close();
            }
            com.mirafen.biff.StreamReader.reportError( e );
        }
        storage.close();
    }

    /**
     * True once scopeDepth reaches the column limit read from the header.
     */
    private boolean atRootLevel() {
        return scopeDepth == columnLimit;
    }

    /**
     * With 3 deferred cells, a rowIndex of 3 at root level becomes 0, so the walk restarts at the
     * first deferred cell.
     */
    private void wrapIndex() {
        if (atRootLevel() && rowIndex >= deferredCount) {
            rowIndex = 0;
        }
    }

    // At root level steps through the deferred cells; otherwise moves one level
    // down once the current cell has read all of its expected items.
    private void advanceCell() {
        int matched = 0;
        if (atRootLevel()) {
            // Past the last deferred cell the index wraps to the first; null only when there are
            // no deferred cells.
            wrapIndex();
            currentCell = rowIndex >= deferredCount ? 
                null : getSheet().rowAt( deferredCells[ rowIndex++ ] );
        } else {
            // advanceCell runs before each record's handler, so this check sees the counts left by
            // earlier records. With lastColumn 2 and lastRow 0, two values read in state 24 and
            // then a 217 record switching to state 20 make the next record raise scopeDepth. State
            // 23 completes after one operand, which readArrayFormula supplies, and every other
            // state never advances.
            switch (getRecordType()) {
                case 20:
                    matched = pendingCount2 == lastColumn && operandCount == lastRow ? 1 : 0;
                    break;
                case 23:
                    matched = operandCount == 1 ? 1 : 0;
                    break;
                default:
                    break;
            }
            if (matched != 0) {
                lastColumn = -1;
                lastRow = -1;
                scopeDepth++;
                // Entering root level resets rowIndex, so the deferred-cell walk begins at the
                // first entry.
                if (atRootLevel()) {
                    rowIndex = 0;
                }
            }
        }
    }

    /**
     * The record 10 branch passes rowNumber to finishRow and ends the loop. finishLoading runs
     * inside the try, so its failures are wrapped in CollationException too, and any unlisted code
     * throws through throwUnexpected.
     */
    void processRecords( SheetModel sheet ) throws Exception {
        setSheet( sheet );
        boolean running = true;
        try {
            while (running ) {
                getReader().advance();
                advanceCell();
                switch (getReader().getCode()) {
                    case 10:
                        running = false;
                        getSheet().finishRow( rowNumber );
                        break;
                    case 198:
                        readSheetHeader( sheetIndex );
                        break;
                    case 199:
                        readFormulaValues();
                        break;
                    case 200:
                        readArrayStart();
                        break;
                    case 201:
                        readNumber();
                        break;
                    case 202:
                        readBoolCell();
                        break;
                    case 203:
                        readErrorCell();
                        break;
                    case 204:
                        readIntValue();
                        break;
                    case 205:
                        readSharedValue();
                        break;
                    case 206:
                        readMulRk();
                        break;
                    case 207:
                        readBlank();
                        break;
                    case 216:
                        readFormatCell();
                        break;
                    case 217:
                        readColorIndices();
                        break;
                    case 249:
                        readArrayFormula();
                        break;
                    case 290:
                        readFormulaElement();
                        break;
                    case 443:
                        readFormulaExtra();
                        break;
                    default:
                        com.mirafen.biff.StreamReader.throwUnexpected();
                }
            }
            getSheet().finishLoading();
        } catch (Exception e) {
            throw new CollationException( e );
        }
        getReader().release();
    }

    /**
     * Reads the fields in the order BiffWriter lays out its 198 record. The index must equal the
     * argument and the state must still be 22, which makes this the first record accepted. A
     * negative base field count is rejected, one short after the column limit is skipped, and both
     * per-position arrays are sized by the count.
     */
    void readSheetHeader( int index ) throws CollationException, IOException {
        getSheet().setRecordCount( rowNumber = getReader().readRowIndex() );
        if (index != getReader().readShort() || getRecordType() != 22) {
            com.mirafen.biff.StreamReader.throwUnexpected();
        }
        int flags = getReader().readFlags16();
        getSheet().setShowGrid( (flags & 1) != 0 );
        getSheet().setShowHeaders( (flags & 2) != 0 );
        getSheet().setFrozen( (flags & 4) != 0 );
        getSheet().setOutlined( (flags & 8) != 0 );
        getSheet().setSummaryBelow( (flags & 16) != 0 );
        getSheet().setSummaryRight( (flags & 32) != 0 );
        getSheet().setRecordsPerBlock( getReader().readShort() );
        short count;
        getSheet().setBaseFieldCount( count = getReader().readShort() );
        if (count < 0) {
            com.mirafen.biff.StreamReader.throwUnexpected();
        }
        columnCount = count;
        columnLimit = getReader().readShort();
        getSheet().setExpectedFieldCount( columnLimit );
        getReader().readShort();
        int typeCode = getReader().readCount16();
        byte sheetType = 0;
        // Reverses BiffWriter.mapAlignment: 1, 2, 4 and 32768 become 0 through 3, and any other
        // code leaves 0, since the switch has no default.
        switch (typeCode) {
            case 1:
                sheetType = 0;
                break;
            case 2:
                sheetType = 1;
                break;
            case 4:
                sheetType = 2;
                break;
            case 32768:
                sheetType = 3;
        }
        getSheet().setSourceType( sheetType );
        getSheet().setUserName( new StringSink( getReader().readString( getReader().readCount16() ) ) );
        cellKinds = new int[count];
        deferredCells = new int[count];
    }

    /**
     * Accepted only in state 22; the value after the refresh date is read and discarded.
     */
    void readFormulaElement() throws CollationException, IOException {
        if (getRecordType() != 22) {
            com.mirafen.biff.StreamReader.throwUnexpected();
        }
        getSheet().setRefreshDate( getReader().readDouble() );
        getReader().readRowIndex();
    }

    /**
     * Starts a new cell at the next position. It reads flags, two shorts and four indexes, keeping
     * the second index as lastColumn and the fourth as lastRow. Bits 256 and 1024 are inverted, so
     * a set bit means not visible or not enabled, matching how BiffWriter sets them.
     */
    void readFormulaValues() throws CollationException, IOException {
        if (getRecordType() != 22 && getRecordType() != 20 && getRecordType() != 23) {
            com.mirafen.biff.StreamReader.throwUnexpected();
        }
        ++rowIndex;
        int flags = getReader().readFlags16();
        short value1 = getReader().readShort();
        short value2 = getReader().readShort();
        getReader().readIndex();
        lastColumn = getReader().readIndex();
        getReader().readIndex();
        lastRow = getReader().readIndex();
        boolean single = (flags & 32768) != 0;
        currentCell = getSheet().newRow( single );
        currentCell.setHeader( (flags & 1) != 0 );
        currentCell.setLeaf( (flags & 2) != 0 );
        currentCell.setSummary( (flags & 4) != 0 );
        currentCell.setAbove( (flags & 8) != 0 );
        currentCell.setBelow( (flags & 16) != 0 );
        currentCell.setHidden( (flags & 32) != 0 );
        currentCell.setCollapsed( (flags & 64) != 0 );
        currentCell.setLocked( (flags & 128) != 0 );
        currentCell.setVisible( (flags & 256) == 0 );
        currentCell.setDirty( (flags & 512) != 0 );
        currentCell.setEnabled( (flags & 1024) == 0 );
        currentCell.setStartsOpen( (flags & 2048) != 0 );
        currentCell.setEndsOpen( (flags & 4096) != 0 );
        currentCell.setSingle( single );
        currentCell.setText( new StringSink( getReader().readString( getReader().readCount16() ) ) );
        // Single cells go to state 23 and below cells to 25. Other cells go to 20 when their
        // position is under the sheet's column limit and to 24 otherwise; with a limit of 4,
        // position 2 gives 20 and position 5 gives 24.
        setRecordType( single ? 
            (short)23 : (
                currentCell.isBelow() ? (short)25 : (
                    short)(rowIndex < getSheet().getColumnLimit() ? 
                    20 :
                    24) ) );
        if (rowIndex < getSheet().getColumnLimit()) {
            // cellKinds is null until a header record has been read, so a cell record before the
            // header is rejected here, as is one past either array's bounds.
            if (cellKinds == null || rowIndex >= cellKinds.length || deferredCount >= deferredCells.length) {
                com.mirafen.biff.StreamReader.throwUnexpected();
            }
            currentCell.setLevel( lastRow );
            if (currentCell.isHeader()) {
                cellKinds[rowIndex] = currentCell.isDirty() ? 2 : 1;
            } else {
                deferredCells[deferredCount++] = rowIndex;
            }
            currentCell.setRowNumber( rowNumber );
        }
        // A non-single cell names its parent position in value2, which must lie in [0,
        // columnLimit); lastColumn is passed along to bindEntry.
        if (!single) {
            if (value2 < 0 || value2 >= columnLimit) {
                com.mirafen.biff.StreamReader.throwUnexpected();
            }
            Cell parentRow = getSheet().rowAt( value2 );
            currentCell.bindEntry( value1, parentRow, lastColumn );
        }
        // Both counters start from zero for the new cell, ready for the advanceCell check.
        pendingCount2 = operandCount = 0;
    }

    /**
     * Consumes the single short of the 443 record.
     */
    void readFormulaExtra() throws CollationException, IOException {
        getReader().readShort();
    }

    /**
     * States 20 and 21 count the value as an operand and state 24 as pending. State 26 fills slots
     * A, B and C in turn; after C it returns to state 20 with operandCount 0, so three 201 records
     * complete one triplet.
     */
    void readNumber() throws CollationException, IOException {
        double value = getReader().readDouble();
        wrapIndex();
        switch (getRecordType()) {
            case 20:
            case 21:
                currentCell.putNumber( value, atRootLevel() );
                ++operandCount;
                break;
            case 24:
                currentCell.putNumber( value, atRootLevel() );
                ++pendingCount2;
                break;
            case 26:
                switch (operandCount++) {
                    case 0:
                        currentCell.setNumberA( value );
                        break;
                    case 1:
                        currentCell.setNumberB( value );
                        break;
                    case 2:
                        currentCell.setNumberC( value );
                        setRecordType( (short)20 );
                        operandCount = 0;
                }
                break;
            default:
                com.mirafen.biff.StreamReader.throwUnexpected();
        }
    }

    /**
     * All four ints are read before the state check. In state 26, the first two 206 records fill
     * the main and alternate ranges, and a third one throws, since slot 2 must come from a 201 or
     * 204 record.
     */
    void readMulRk() throws CollationException, IOException {
        short first = getReader().readShort();
        short second = getReader().readShort();
        int part1 = getReader().readInt32();
        int part2 = getReader().readInt32();
        int part3 = getReader().readInt32();
        int part4 = getReader().readInt32();
        wrapIndex();
        switch (getRecordType()) {
            case 20:
            case 21:
                currentCell.setRangeFlagged( first, second, part1, part2, part3, part4, atRootLevel() );
                ++operandCount;
                break;
            case 24:
                currentCell.setRangeFlagged( first, second, part1, part2, part3, part4, atRootLevel() );
                ++pendingCount2;
                break;
            case 26:
                switch (operandCount++) {
                    case 0:
                        currentCell.setRange( first, second, part1, part2, part3, part4 );
                        break;
                    case 1:
                        currentCell.setRangeAlt( first, second, part1, part2, part3, part4 );
                        break;
                    case 2:
                        com.mirafen.biff.StreamReader.throwUnexpected();
                }
                break;
            default:
                com.mirafen.biff.StreamReader.throwUnexpected();
        }
    }

    /**
     * In state 24 the value is stored directly when the cell has no parent or the parent already
     * has a matching child; otherwise it becomes a new entry through bindEntry. State 25 appends
     * it with -1.
     */
    void readSharedValue() throws CollationException, IOException {
        stack = (TextBlock)getReader().readValue(
                stack, getReader().readCount16() );
        wrapIndex();
        switch (getRecordType()) {
            case 20:
            case 21:
                currentCell.setValue( stack, atRootLevel() );
                ++operandCount;
                break;
            case 24:
                Cell parent = currentCell.getParentCell();
                if (parent == null || parent.findChild( stack ) != null) {
                    currentCell.setValue( stack, false );
                } else {
                    currentCell.bindEntry( stack, null, 0 );
                }
                ++pendingCount2;
                break;
            case 25:
                currentCell.addValue( stack, -1, false );
                ++pendingCount2;
                break;
            default:
                com.mirafen.biff.StreamReader.throwUnexpected();
        }
    }

    /**
     * Blank, bool and error records follow the same state rules as numbers, except that state 26
     * rejects them.
     */
    void readBlank() throws CollationException, IOException {
        wrapIndex();
        switch (getRecordType()) {
            case 20:
            case 21:
                currentCell.setBlank( atRootLevel() );
                ++operandCount;
                break;
            case 24:
                currentCell.setBlank( atRootLevel() );
                ++pendingCount2;
                break;
            default:
                com.mirafen.biff.StreamReader.throwUnexpected();
        }
    }

    /**
     * Any nonzero short is read as true.
     */
    void readBoolCell() throws CollationException, IOException {
        short value = getReader().readShort();
        wrapIndex();
        switch (getRecordType()) {
            case 20:
            case 21:
                currentCell.setBool( value != 0, atRootLevel() );
                ++operandCount;
                break;
            case 24:
                currentCell.setBool( value != 0, atRootLevel() );
                ++pendingCount2;
                break;
            default:
                com.mirafen.biff.StreamReader.throwUnexpected();
        }
    }

    void readErrorCell() throws CollationException, IOException {
        short code = getReader().readShort();
        wrapIndex();
        switch (getRecordType()) {
            case 20:
            case 21:
                currentCell.setError( code, true, atRootLevel() );
                ++operandCount;
                break;
            case 24:
                currentCell.setError( code, true, atRootLevel() );
                ++pendingCount2;
                break;
            default:
                com.mirafen.biff.StreamReader.throwUnexpected();
        }
    }

    /**
     * Valid only as the third slot of state 26; the short is widened to a double, and the state
     * returns to 20 with operandCount 0, as with a third 201 record.
     */
    void readIntValue() throws CollationException, IOException {
        if (getRecordType() == 26 && operandCount == 2) {
            currentCell.setNumberC( (double)getReader().readShort() );
            setRecordType( (short)20 );
            operandCount = 0;
        } else {
            com.mirafen.biff.StreamReader.throwUnexpected();
        }
    }

    /**
     * Accepted in states 20, 21 and 23, and moves to state 21. Kind 2 reads a short, kind 1 reads
     * an int32, and kind 0 reads nothing. Resetting rowIndex restarts the deferred-cell walk for
     * the row's values.
     */
    void readArrayStart() throws CollationException, IOException {
        if (getRecordType() != 20 && getRecordType() != 
            21 && getRecordType() != 23) {
            com.mirafen.biff.StreamReader.throwUnexpected();
        }
        setRecordType( (short)21 );
        // header columns store one index per row, two bytes wide when marked dirty
        for (int i = 0; i < columnCount; ++i) {
            if (cellKinds[i] > 0) {
                int level = cellKinds[i] != 1 ? 
                    (int)getReader().readShort() : getReader().readInt32();
                getSheet().rowAt( i ).setOutlineLevel( level );
            }
        }
        rowIndex = 0;
    }

    /**
     * Allowed only in state 25; switching to 26 with operandCount 0 sends the following numbers
     * and ranges into slots. Flags 21 give visible, not sorted, and kind (21 & 28) >> 2 = 5.
     */
    void readFormatCell() throws CollationException, IOException {
        if (getRecordType() != 25) {
            com.mirafen.biff.StreamReader.throwUnexpected();
        }
        setRecordType( (short)26 );
        operandCount = 0;
        int flags = getReader().readFlags16();
        CellGroup group = currentCell.getGroup();
        if (group != null && group instanceof PivotSummary) {
            PivotSummary summary = (PivotSummary)group;
            summary.setVisible( (flags & 1) != 0 );
            summary.setSorted( (flags & 2) != 0 );
            if (summary instanceof PivotTotal) {
                ((PivotTotal)summary).setKindIndex( (flags & 28) >> 2 );
            }
        }
    }

    /**
     * Allowed only in state 24; returning to 20 lets advanceCell compare the accumulated
     * pendingCount2. The index count comes from the end cell's size, and the group must be a
     * ListSummary for the cast.
     */
    void readColorIndices() throws CollationException, IOException {
        if (getRecordType() != 24) {
            com.mirafen.biff.StreamReader.throwUnexpected();
        }
        setRecordType( (short)20 );
        int count = currentCell.getGroup().getEndCell().size();
        int[] indexes = new int[count];
        for (int i = 0; i < count; ++i) {
            indexes[i] = getReader().readIndex();
        }
        ((ListSummary)currentCell.getGroup()).setIndexes( indexes );
    }

    /**
     * In state 22 the items belong to an Owner, and a 240 formula record must follow; the
     * condition read from it receives the owner as handler. In state 23 a Linked table is bound to
     * the current single cell and registered under the sheet's next index. Incrementing
     * operandCount is what lets advanceCell end state 23.
     */
    void readArrayFormula() throws Exception {
        if (getRecordType() != 22 && getRecordType() != 
            23) {
            com.mirafen.biff.StreamReader.throwUnexpected();
        }
        SharedTable.Owner owner = null;
        short rangeLength = getReader().readShort();
        short itemCount = getReader().readShort();
        // Passing rangeLength as both row and col keeps the col < row check from failing; only the
        // reader limit can reject it.
        SheetRange range = buildRange( getReader().readSheetIndex(), rangeLength, rangeLength, 0 );
        pendingAreas = new ParsedItem.ItemArray();
        if (getRecordType() == 22) {
            owner = new SharedTable.Owner( range, pendingAreas );
        } else {
            sharedTable = new SharedTable.Linked( (ExtendedCell)currentCell, range, pendingAreas );
            getSheet().addSharedEntry( sharedTable, getSheet().getNextIndex() );
            ((ExtendedCell)currentCell).bindShared( sharedTable );
        }
        for (int i = 0; i < itemCount; ++i) {
            expectRecord( 246 );
            readAreaEntry();
        }
        if (getRecordType() == 22) {
            expectRecord( 240 );
            CellCondition condition = readFormula();
            condition.setHandler( owner );
            getSheet().addCondition( condition );
        }
        ++operandCount;
    }

    /**
     * Returns null when col is zero or negative, or when no sheet loader is available. With base
     * 10, col 6 and a limit of 14, the sum 16 exceeds the limit and throws.
     */
    final SheetRange buildRange( int base, int row, int col, int flag ) throws Exception {
        if (col > 0) {
            if (col < row || base + col > getReader().getLimit()) {
                com.mirafen.biff.StreamReader.throwUnexpected();
            }
            com.mirafen.biff.SheetLoader loader = resolveSheet();
            if (loader != null) {
                return loader.createRangeRef(
                    getReader().buffer,
                    base,
                    row,
                    col,
                    null,
                    0,
                    0,
                    flag );
            }
        }
        return null;
    }

    /**
     * Stores the loader in sheet2 as well as returning it.
     */
    public final com.mirafen.biff.SheetLoader resolveSheet() {
        sheet2 = book.getSheetLoader();
        return sheet2;
    }

    /**
     * Bit 2 marks the item blank. In state 23 the item only gets an index. In state 22 it is added
     * first, so each following 248 record, read by readArrayEntry, can find it as the last item.
     * The 4 skipped bytes and the count mirror the int and short that writeSharedTable writes.
     */
    void readAreaEntry() throws Exception {
        if (getRecordType() != 22 && 
            getRecordType() != 23) {
            com.mirafen.biff.StreamReader.throwUnexpected();
        }
        ParsedItem item = new ParsedItem();
        item.setBlank( (getReader().readFlags16() & 2) != 0 );
        if (getRecordType() == 23) {
            item.setIndex( getReader().readShort() );
            item.setHasRef( false );
            pendingAreas.add( item );
        } else {
            pendingAreas.add( item );
            getReader().skip( 4 );
            int count = getReader().readCount16();
            for (int i = 0; i < count; ++i) {
                expectRecord( 248 );
                readArrayEntry();
            }
        }
    }

    /**
     * Fills the most recently added item: the target index, then the count (cell index or count),
     * 2 skipped bytes and flags, with 8 for endless and 16 for flagged.
     */
    void readArrayEntry() throws Exception {
        if (getRecordType() != 22) {
            com.mirafen.biff.StreamReader.throwUnexpected();
        }
        ParsedItem item = pendingAreas.getItem( pendingAreas.size() - 1 );
        item.setHasRef( true );
        item.setIndex( getReader().readShort() );
        item.setCount( getReader().readIndex() );
        getReader().skip( 2 );
        int flags = getReader().readFlags16();
        item.setEndless( (flags & 8) != 0 );
        item.setFlagged( (flags & 16) != 0 );
    }

    /**
     * The reader is released unless it is the book's own reader.
     */
    void closeStream() throws Exception {
        if (getReader() != book) {
            getReader().release();
        }
    }
}
