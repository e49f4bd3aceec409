/*
 * Keeps the ordered list of data ranges of a pivot worksheet and turns their summaries into sheet
 * cells. prepare lays out the primary data block, an optional secondary block and the merge bounds
 * from the worksheet's bounds, while attachTo, addRangeAt and removeRange keep the range list in
 * step with the formula chains that own the ranges. computeResults walks the visible row and
 * column header pairs, asks computeOperand for the summary held by the shared StatCalculator,
 * applies the range's display variant (differences, ratios, running totals or shares of totals)
 * and writes the result. Records reach the calculator through addCell, which queues them until
 * flushCells runs from render, addTotal, addPair or propagate. The inner SelectionView exposes the
 * range list as one field an axis can hold.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.Range;
import com.mirafen.biff.CellStyle2;
import com.mirafen.biff.EditorCellState;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.Sheet2;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationException;
import com.mirafen.collation.CollationKeys;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Manages multiple ranges within a single worksheet.
 */
public class RangeSelection extends SelectionBase {
    /**
     * Preset results that computeOperand copies into its state when the calculator lacks the flag
     * for a header's function; it indexes the table by header kind, which is function plus 2.
     * Slots 0 and 1 are never filled and slot 3 is set to null, so only kinds 2 and 4 through 12
     * hold a cell.
     */
    private static Cell[]         opTable            = new Cell[13];

    private static Cell zeroNumber = new Cell();

    private static Cell           twoNumber;

    static {
        // Kinds 2 and 5 through 8 share the integer-zero cell, and kinds 4 and 9 through 12 share
        // the error-2 cell; the code only reads these shared cells through copyFrom.
        zeroNumber.setInt( 0 );
        twoNumber = new Cell();
        twoNumber.setError( (short)2 );
        opTable[2] = zeroNumber;
        opTable[3] = null;
        opTable[4] = twoNumber;
        opTable[5] = zeroNumber;
        opTable[6] = zeroNumber;
        opTable[7] = zeroNumber;
        opTable[8] = zeroNumber;
        opTable[9] = twoNumber;
        opTable[10] = twoNumber;
        opTable[11] = twoNumber;
        opTable[12] = twoNumber;
    }

    /**
     * Scratch range reused by gatherConditions to intersect a reference with mergeBounds; it
     * carries nothing between calls.
     */
    private final Range                          bounds = new Range();

    /**
     * Row header whose tile updateAnchors or updateAnchor spreads; applyToPair and applyToSingle
     * compare every visited line against it to skip the anchor's own cell.
     */
    private ChainNode                       anchorA;

    /**
     * Column header paired with anchorA by updateAnchors; only applyToPair reads it.
     */
    private ChainNode                       anchorB;

    // Items of the header entry currently being matched
    private Slot[]                              cellFormulas;
    /**
     * Per-line flags filled by markItems while applyConditions runs: true when any level of the
     * line holds a selected PivotItem. lookupHelper indexes them by line position, and they are
     * null outside that call.
     */
    private boolean[]                            rowFlags;
    private boolean[]                            colFlags;

    /**
     * Reset to false before each applyConditionAt call in applyConditions; it is read back only
     * through isChanged.
     */
    private boolean                                         changed;

    // Operand for merge operations
    private Cell                                accum;
    /**
     * accum holds the value of the cell being computed and operand the base or total it is
     * compared with; computeResults creates both on its first pass with ranges and reuses them for
     * every cell, so neither keeps a meaningful value between calls.
     */
    private Cell                                operand;

    /**
     * Shared summary store: records are accumulated into it, computeOperand and copyRangeValue
     * read it, and clearRanges or resetWith reinitialize it.
     */
    private final StatCalculator calc = new StatCalculator( worksheet() );

    /**
     * Bound over region() in prepare; its region is the block computeResults fills and the view
     * viewFor returns for any index but 1.
     */
    private Area                                 primaryRange;
    /**
     * Present only when the worksheet has a secondary part; viewCount, isPrimaryCell, entryAt and
     * the secondary layout in computeResults all test it for null.
     */
    private Area                                 secondaryRange;

    /**
     * Area that merge conditions cover, set in prepare; null when there are two or more ranges and
     * the primary axis has no fields, in which case gatherConditions adds no merge condition.
     */
    private Range                            mergeBounds;

    /**
     * Finder over the worksheet rules, created on the first lookupHelper call and kept afterwards.
     */
    RuleList.RuleFinder                                  rangeHelper;

    /**
     * Ordered data ranges; a range's position here is the order value flagged header lines refer
     * to, so moving or removing entries changes which range such a header selects.
     */
    private final DataItem.RangeList                          ranges = new DataItem.RangeList();

    RangeSelection(Worksheet sheet) {
        super( sheet, 1073741892 );
    }

    /**
     * Cloning support
     */
    @Override
    protected SelectionBase cloneFor(CopyInfo info) {
        // The clone belongs to the worksheet that info maps this selection's worksheet to; its
        // range list is filled afterwards by copyFrom.
        return new RangeSelection( (Worksheet)worksheet().getCell(info) );
    }

    @Override
    protected void copyFrom(CopyableValue from, CopyInfo info) {
        // The source's ranges are copied through info before the base class copies its own state.
        RangeSelection rs = (RangeSelection)from;
        ranges.copy( rs.ranges, info );
        super.copyFrom( from, info );
    }

    protected boolean isChanged() {
        return changed;
    }

    protected void setChanged(boolean b) {
        changed = b;
    }

    @Override
    protected void prepare() throws CollationException, CellException {
        // The data block is sized before anything reads region(): computeCellRange and
        // applyRangeBounds take the worksheet's row and column counts and bounds, and primaryRange
        // is then bound to the resulting region.
        super.prepare();
        Worksheet ws = worksheet();
        Range bnds = ws.getBounds();

        computeCellRange( 
        	ws.getRowCount(),
        	ws.getColumnCount(),
        	bnds.getBottom(), bnds.getRight());
        applyRangeBounds( bnds.getTop(), bnds.getLeft(), bnds.getBottom(), bnds.getRight());


        primaryRange = bindRange( region(), false, 0, 0, 0, false );

        int rangeCount = rangeCount();

        // The secondary area starts at the bounds' top-left and spans as many rows as primaryRows
        // has fields, one fewer when secondaryRows has fields, across every column up to
        // getColumnCount() - 1. For example, with 3 primary fields, 1 secondary field and top 4,
        // it covers rows 4 to 6.
        if ( ws.hasSecondary() )
        {
            int secondRowCount = ws.primaryRows().getCount();
            int mergedSecondRows = ws.secondaryRows().getCount();
            // With no primary fields the count stays zero and the area is the single top row.
            if (secondRowCount != 0)
            {
                secondRowCount -= (mergedSecondRows != 0 ? 1 : 0 );
            }
            else
            {
                secondRowCount = 0;
            }

            secondaryRange = bindRange( 
                bnds.getTop(),
            	bnds.getLeft(), 
                bnds.getTop() + secondRowCount,
            	ws.getColumnCount() - 1, 
            	false, 
            	0, 
            	0, 
            	0,
                false );

            // With exactly one range the cell range is moved to the top-left of the bounds.
            if ( rangeCount == 1 )
            {
                setCellRange( bnds.getTop(), bnds.getLeft() );
            }
        }
        else
        {
            secondaryRange = null;
        }

        // Merge bounds exist when there is at most one range or the primary axis has fields; they
        // start at the bounds' top-left and end one row above the last worksheet row, or two rows
        // above when secondaryRows has fields. For example, 20 worksheet rows give bottom 19, or
        // 18 with secondary fields.
        if ( rangeCount < 2 || ws.primaryRows().getCount() > 0 )
        {
            // The same Range object is reused across prepare calls and only its edges are
            // reassigned.
            if ( mergeBounds == null )
            {
                mergeBounds = new Range();
            }

            mergeBounds.setTop2( bnds.getTop() );
            mergeBounds.setLeft2( bnds.getLeft() );
            
            int mergedSecondRows = ws.secondaryRows().getCount();

            mergeBounds.setBottom( ws.getRowCount() - (mergedSecondRows <= 0 ? 1 : 2) );
            mergeBounds.setRight( ws.getColumnCount() - 1 );
        }
        else
        {
            mergeBounds = null;
        }
    }

    @Override
    protected Area viewFor(int index) {
        // Index 1 is the secondary area, which is null when viewCount is 1; every other index maps
        // to the primary area.
        return index != 1 ? primaryRange : secondaryRange;
    }

    @Override
    protected int viewCount() {
        return secondaryRange != null ? 2 : 1;
    }

    /**
     * Return the entry at the specified <code>row</code> and <code>column</code>.
     * 
     * @param row the row of the cell.
     * @param column the column of the cell.
     * @return the entry at the specified row and column, or null if there is no entry.
     */
    @Override
    protected BaseField entryAt(int row, int column) {
        int rangeCount = rangeCount();

        // A cell in the secondary area yields the values view's first item when there is exactly
        // one range and null otherwise; the primary area is not checked for such a cell.
        if ( secondaryRange != null && secondaryRange.getRegion().containsCell( row, column ) )
        {
            if ( rangeCount == 1 )
            {
                return currentView().rawAt( 0 );
            }
        }
        else if ( primaryRange.getRegion().containsCell( row, column ) )
        {
            // In the primary area a single range is returned directly, while with several ranges
            // the item comes from the axis that owns the values view, looked up by cell position.
            if ( rangeCount == 1 )
            {
                return rangeAt( 0 );
            }
            if ( rangeCount > 1 )
            {
                return ((SpillRange)currentView().getOwnerSelection()).getItem( row, column );
            }
        }
        else if ( !worksheet().hasSecondary() )
        {
            DataItem range = rangeAt( column - worksheet().primaryRows().region()
                .getLeft() );

            if ( range != null )
            {
                return range;
            }
        }

        return null;
    }

    @Override
    protected void attachEntry(BaseField entry) throws CollationException, RangeException, CellException {
        // Entries attached through this override are always marked flagged after the base class
        // records them.
        super.attachEntry( entry );
        entry.setFlagged( true );
    }

    /**
     * If "p" is not a DataItem, a range is created for it and it is detached from "other".
     */
    @Override
    protected void attachTo(SelectionBase other, BaseField p, int index, boolean flagged) throws CollationException,
        RangeException, CellException
    {
        DataItem rp;
        final Worksheet ws = worksheet();

        // Duplicate checks run only when the worksheet has rules: an entry owned by another
        // selection, or already the owner of one of the ranges here, is refused with
        // MergeException.DUPLICATE.
        if ( ws.getRules().size() > 0 )
        {
            if ( p.getOwnerSelection() != null && p.getOwnerSelection() != other )
            {
                throw new MergeException( MergeException.DUPLICATE );
            }

            // The same entry can't be added twice
            for ( int i = 0; i < rangeCount(); i++ )
            {
                if ( p == rangeAt( i ).getOwner() )
                {
                    throw new MergeException( MergeException.DUPLICATE );
                }
            }
        }

        // Transient entries are not attached
        if ( p.isTransient() )
        {
            return;
        }

        // An index outside 0..size is replaced by the size, counted before any range is created
        // below; with 2 ranges and index -1, index becomes 2.
        if ( index > ranges.size() || index < 0 )
        {
            index = ranges.size();
        }

        // If it happens to be a range, we can add it right away
        if ( p.isRangeKind() )
        {
            // A range entry is placed as it is; nothing new is created for it.
            rp = (DataItem)p;
        }
        else
        {
            // Remove from current owner
            if ( other != null && other != this )
            {
                // The chain leaves its previous selection before a range is built from it.
                other.detachEntry( p,  false );
            }

            rp = addRange( (FormulaChain)p );

            // Reaching exactly two ranges notifies the worksheet's cell rules with the values view
            // and the layout.
            if ( rangeCount() == 2 )
            {
                ws.getCellRules().setChanged( null, currentView(), ws.getLayout() );
            }
        }

        // A target at the last position is lowered by one because removing the range shrinks the
        // list first; with 3 ranges, the range at 0 and index 3, it is removed and re-added at 2,
        // the new end.
        if ( indexOfRange( rp ) != index )
        {
            // Remove any old position
            if ( index == ranges.size() )
            {
                index--;
            }
            ranges.remove( rp );

            ranges.add( rp, index );
        }

        // The entry is flagged even when no move was needed; applyChanges runs only when the
        // caller asks, and the worksheet is refreshed in every case that got this far.
        p.setFlagged( true );

        if ( flagged )
        {
            p.applyChanges();
        }

        ws.refresh();
    }

    @Override
    protected void detachEntry(BaseField entry,  boolean flagged)
        throws CollationException, CellException
    {
        // A field entry takes all of its ranges with it; a range entry is removed on its own
        // through removeRange.
        if ( !entry.isRangeKind() )
        {
            super.detachEntry( entry, false );

            entry.setFlagged( false );
            boolean sawItem = false;

            // Also remove any existing ranges currently associated with this entry
            for ( int i = rangeCount(); --i >= 0; )
            {
                // Walking from the end keeps the indexes still to be visited valid while
                // ranges.remove shrinks the list.
                DataItem r = ranges.get( i );
                if ( r.getOwner() == entry )
                {
                    sawItem = true;
                    ranges.remove( r );
                }

            }

            // When removing this entry's ranges leaves exactly one, the values view is detached
            // from the selection that holds it.
            if ( sawItem && ranges.size() == 1 )
            {
                SelectionView view = currentView();
                view.getOwnerSelection().detachEntry( view , true);
            }
        }
        else
        {
            removeRange( (DataItem)entry );
        }

        // applyChanges runs on the entry only when flagged is true.
        if ( flagged )
        {
            entry.applyChanges();
        }

    }

    @Override
    protected BaseField rawAt(int index) {
        return ranges.get( index );
    }

    /**
     * Fetched from the worksheet on each call rather than kept here.
     */
    protected final SelectionView currentView() {
        return worksheet().getSelectionView();
    }

    protected DataItem addRange(final FormulaChain other)
        throws CollationException, RangeException, CellException
    {
        final com.mirafen.pivot.Cell cell = other.getCell();

        // The mask is 0 when the chain's cell is neither locked nor blank and 1 otherwise; it
        // feeds both the cache key and the new DataItem.
        return addRangeAt( other, !cell.isLocked() && !cell.isBlank() ? (short)0 : (short)1, 0, null );
    }

    /**
     * Returns a key for the range that no other range uses yet.
     */
    protected StringSink resolveKey(final FormulaChain other, short flagMask, StringSink flags)
    {
        // Without a supplied name the base key combines the worksheet's cache key for the mask
        // with the chain's key text.
        if ( flags == null )
        {
            flags = new StringSink( CollationKeys.combine(
            	worksheet().getCacheKey(flagMask), 
                other.getKey().toString() ) );

        }

        // key keeps a copy of the base so each retry can rebuild flags from it.
        final StringSink key = newSink();

        key.set( flags );

        // Append an increasing ordinal until the key is unused
        int size = 1;
        int rangeIndex = 0;
        // The base is tried first, then the base with 2, 3 and so on appended, until indexOfKey
        // finds no range using it; if the base and the base with 2 are taken, the result is the
        // base with 3 appended. flags itself is rewritten, so a caller-supplied sink comes back
        // changed.
        while ( rangeIndex != -1 )
        {
            if ( size > 1 )
            {
                flags.set( key );
                flags.appendInt( size );
            }

            rangeIndex = ranges.indexOfKey( flags );
            size++;
        }

        return flags;
    }

    protected DataItem addRangeAt(FormulaChain entry, final short flagMask, final int clip,
            StringSink flags)
        throws CollationException, RangeException, CellException
    {
        // The same formula may appear more than once; resolveKey gives each range a distinct key.
        if ( indexOfCell( entry ) < 0 )
        {
            // The chain is attached only the first time; later ranges from the same chain reuse
            // that attachment.
            attachEntry( entry );
        }

        flags = resolveKey( entry, flagMask, flags );

        // clip reaches the DataItem unchanged; addDataItem supplies its showAs value here and its
        // function as the mask.
        DataItem range = new DataItem( entry, flagMask, clip, flags );

        insertRange( range );

        return range;
    }

    /**
     * Adds the range without attaching its chain or notifying anything, unlike addRangeAt.
     */
    public void insertRange(DataItem range) {
        ranges.addItem( (Object)range );
    }

    protected void removeRange(DataItem aRange)
        throws CollationException, CellException
    {
        // The range is removed and finished before the owner check, so the loop below sees only
        // the remaining ranges.
        ranges.remove( aRange );
        aRange.finish();

        FormulaChain p = aRange.getOwner();

        // Is the formula chain still used by another range?
        final int rangeCount = rangeCount();
        // The chain stays attached while any remaining range still has it as owner; clearing p
        // records that.
        for ( int i = 0; i < rangeCount; i++ )
        {
            if ( rangeAt( i).getOwner() == p )
            {
                p = null;
                break;
            }
        }

        // If we are done with it, then detach it
        if ( p != null )
        {
            // detachEntry on the chain also strips ranges still pointing at it, and by now there
            // are none.
            detachEntry( p,  true );
        }

        // Down to one range, the values view is detached from whichever selection holds it.
        if ( ranges.size() == 1 )
        {
            SelectionView view = currentView();
            view.getOwnerSelection().detachEntry( view , true);
        }

    }

    protected DataItem rangeAt(int index) {
        return ranges.at( index );
    }

    protected int indexOfRange(BaseField entry) {
        return ranges.indexOf( entry );
    }

    protected int rangeCount() {
        return ranges.size();
    }

    protected int indexOfKey(StringSink flags) {
        return ranges.indexOfKey( flags );
    }

    /**
     * Returns the highest index whose owner chain's key compares equal to flags, or -1; the
     * collation rules come from the sheet of the last range's owner and serve every comparison. An
     * empty list returns -1 without reading any rules.
     */
    protected int findLastKey(StringSink flags) {
        int index = rangeCount();
        int id = -1;
        CollationSource root = null;

        while ( --index >= 0 )
        {
            DataItem r = rangeAt( index );
            final FormulaChain p = r.getOwner();
            if ( root == null )
            {
                root = r.getOwner().getSheet().getCollationRules();
            }

            if ( p.getKey().compare( root, flags, true ) == 0 )
            {
                id = index;
                break;
            }
        }

        return id;
    }

    protected void moveRange(int source, int target) {
        // ranges.move takes the target first and the source second, with a count of one.
        ranges.move( target, source, 1 );
    }

    @Override
    protected void clear() {
        // Drops the range items only; the calculator keeps its data, unlike clearRanges and
        // resetWith.
        ranges.clearItems();
    }

    protected final void clearRanges() throws RangeException {
        ranges.clearItems();
        // Passing null restarts the calculator without an axis; resetWith passes one instead.
        calc.initialize( null );
    }

    protected final void resetWith(SpillRange items) throws RangeException {
        ranges.clearItems();
        calc.initialize( items );
    }

    @Override
    protected boolean isRangeMode() {
        return true;
    }

    @Override
    protected short getKindCode() {
        return 4;
    }

    @Override
    protected boolean isCovered(int row, int column) {
        // Secondary-area cells count as covered in addition to whatever the base class covers.
        return isPrimaryCell( row, column ) || super.isCovered( row, column );
    }

    /**
     * Whether the cell lies in the secondary range.
     */
    protected boolean isPrimaryCell(int row, int column) {
        return secondaryRange != null && secondaryRange.getRegion().containsCell( row, column );
    }

    //---------------------------------------------------------------------------------------------
    // computeResults()
    //---------------------------------------------------------------------------------------------

    @Override
    protected void computeResults() {
        Worksheet ws = worksheet();
        StyleSource renderer = ws.getRenderer();

        int rangeCount = rangeCount();

        // With no ranges the worksheet bounds shrink to the primary area and no data cell is
        // written; the secondary layout below still runs.
        if ( rangeCount <= 0 )
        {
            ws.setBounds( this.primaryRange.getRegion() );
        }
        else
        {
            Sheet2 sheet = sheet();
            // The two scratch cells are created once and then reused for every cell of every pass.
            if ( accum == null )
            {
                accum = new Cell();
                operand = new Cell();
            }

            // Rows come from secondaryRows and columns from primaryRows; itemCount bounds the
            // loops, while countItems gives the line totals used to find total rows and columns
            // for variants 5 to 8.
            SpillRange rowRange = ws.secondaryRows();
            SpillRange columnRange = ws.primaryRows();
            int rowItemCount = rowRange.itemCount();
            int columnItemCount = columnRange.itemCount();
            int rowTotal = rowRange.countItems();
            int columnTotal = columnRange.countItems();
            Range region = this.primaryRange.getRegion();

            // Cache the properties of every range before walking the cells
            int[] kinds = new int[rangeCount];
            FormulaChain[] sources = new FormulaChain[rangeCount];
            SelectionBase[] owners = new SelectionBase[rangeCount];
            int[] fieldIndexes = new int[rangeCount];
            PivotItem[] formats = new PivotItem[rangeCount];
            int[] sourcePositions = new int[rangeCount];

            // Only variants 1 to 4 read a base field: its chain, the selection owning that chain,
            // and its position there when that owner is a SpillRange. Variant 4 takes no field
            // index or format item, so those slots stay 0 and null.
            for ( int index = 0; index < rangeCount; index++ )
            {
                DataItem range = rangeAt( index );
                int kind = kinds[index] = range.getVariant();

                if ( kind == 1 || kind == 3 || kind == 2 || kind == 4 )
                {
                    sources[index] = range.getSource();
                    owners[index] = sources[index].getOwnerSelection();

                    if ( owners[index] instanceof SpillRange )
                    {
                        sourcePositions[index] = owners[index].indexOfCell( sources[index] );
                    }

                    if ( kind != 4 )
                    {
                        fieldIndexes[index] = range.getFieldIndex();
                        formats[index] = range.getFormatInfo();
                    }
                }
            }

            // The current range starts as range 0. A flagged row header switches it to the range
            // at its order value and a flagged column header overrides that for its cell; the
            // choice carries over to later cells until another flagged header changes it.
            int rangeIndex = 0;
            DataItem range = rangeAt( 0 );
            int kind = kinds[0];
            FormulaChain source = sources[0];
            SelectionBase owner = owners[0];
            int fieldIndex = fieldIndexes[0];
            PivotItem format = formats[0];
            int sourcePosition = sourcePositions[0];

            for ( int row = 0; row < rowItemCount; row++ )
            {
                int sheetRow = region.getTop() + row;
                // Sheet rows past 65535 and sheet columns past 255 are skipped entirely, neither
                // computed nor cleared.
                if ( sheetRow <= 65535 )
                {
                    ChainNode rowEntry = rowRange.getItem( row );
                    // Hidden rows, and hidden columns below, are skipped the same way.
                    if ( !rowEntry.isHidden() )
                    {
                        int rowIndex = rowEntry.getIndex();
                        // A row with index -1 still has its cells cleared below but is never
                        // computed.
                        if ( rowIndex != -1 && rowEntry.hasFlag() )
                        {
                            rangeIndex = rowEntry.getOrderValue();
                            range = rangeAt( rangeIndex );
                            kind = kinds[rangeIndex];
                            source = sources[rangeIndex];
                            owner = owners[rangeIndex];
                            sourcePosition = sourcePositions[rangeIndex];
                            fieldIndex = fieldIndexes[rangeIndex];
                            format = formats[rangeIndex];
                        }

                        for ( int column = 0; column < columnItemCount; column++ )
                        {
                            int sheetColumn = region.getLeft() + column;
                            if ( sheetColumn <= 255 )
                            {
                                ChainNode columnEntry = columnRange.getItem( column );
                                if ( !columnEntry.isHidden() )
                                {
                                    if ( rowIndex != -1 && columnEntry.getIndex() != -1 )
                                    {
                                        if ( columnEntry.hasFlag() )
                                        {
                                            rangeIndex = columnEntry.getOrderValue();
                                            range = rangeAt( rangeIndex );
                                            kind = kinds[rangeIndex];
                                            source = sources[rangeIndex];
                                            owner = owners[rangeIndex];
                                            sourcePosition = sourcePositions[rangeIndex];
                                            fieldIndex = fieldIndexes[rangeIndex];
                                            format = formats[rangeIndex];
                                        }

                                        // computed decides at the end whether accum is written; a
                                        // case that leaves it false blanks the cell.
                                        boolean computed = false;
                                        switch ( kind )
                                        {
                                            // Variant 0 shows the summary as is, unless
                                            // computeOperand reports 2.
                                            case 0:
                                                if ( computeOperand( row, column, accum ) != 2 )
                                                {
                                                    computed = true;
                                                }
                                                break;

                                            case 1:
                                            case 2:
                                            case 3:
                                            {
                                                // Variants 1 to 3 compare the cell with a base item.
                                                // A state of 2 blanks the cell unless a cells-type
                                                // header meets an anchored axis on the other side; a
                                                // column entry with isCells() true keeps going when
                                                // the row axis is anchored, and a cells-type row
                                                // when the column axis is.
                                                int state = computeOperand( row, column, accum );
                                                if ( state == 2 && (!columnEntry.isCells() || !rowRange.isAnchored())
                                                     && (!rowEntry.isCells() || !columnRange.isAnchored()) )
                                                {
                                                    break;
                                                }

                                                // The base field must sit on one of the two axes,
                                                // otherwise the cell gets error 7. For a column-axis
                                                // base field the branch below settles the cell and
                                                // always leaves the switch, so the row logic after
                                                // it runs only for a row-axis base field.
                                                if ( owner != rowRange )
                                                {
                                                    if ( owner != columnRange )
                                                    {
                                                        accum.setError( (short)7 );
                                                        computed = true;
                                                        break;
                                                    }

                                                    // Blank: columns that are not run heads and either
                                                    // are neither open-end nor insertable or do not
                                                    // reach the base level, and open-end columns of
                                                    // variants 1 and 3 with fieldIndex -1 or -2 that do
                                                    // not go past the base level or the data field
                                                    // level.
                                                    if ( !columnRange.isRunHead( columnEntry )
                                                         && (!columnEntry.isOpenEnd() && !columnRange.isInsertable( columnEntry )
                                                             || columnEntry.getLevelCount() <= sourcePosition)
                                                         || columnEntry.isOpenEnd() && (kind == 1 || kind == 3)
                                                            && (fieldIndex == -1 || fieldIndex == -2)
                                                            && (columnEntry.getLevelCount() <= sourcePosition
                                                                || columnEntry.getLevelCount() <= columnRange.getDataFieldLevel()) )
                                                    {
                                                        break;
                                                    }

                                                    // A column whose item at the base level is the base
                                                    // item compares with itself: variants 1 and 3 stay
                                                    // blank, variant 2 shows 1.0 for a non-zero number
                                                    // and error 2 for zero, and any other non-error
                                                    // value becomes error 2 only when computeOperand
                                                    // returned 1. A flagged open-end column of variant 2
                                                    // above the data field level with a relative base is
                                                    // treated the same.
                                                    if ( fieldIndex != -1 && fieldIndex != -2 && columnEntry.getItemAt( sourcePosition ) == format
                                                         || (fieldIndex == -1 || fieldIndex == -2) && kind == 2 && columnEntry.isOpenEnd()
                                                            && columnEntry.hasFlag()
                                                            && columnEntry.getLevelCount() - 1 < columnRange.getDataFieldLevel() )
                                                    {
                                                        if ( kind != 2 )
                                                        {
                                                            break;
                                                        }
                                                        if ( accum.isNumeric() )
                                                        {
                                                            if ( accum.value == 0.0 )
                                                            {
                                                                accum.setError( (short)2 );
                                                            }
                                                            else
                                                            {
                                                                accum.value = 1.0;
                                                            }
                                                        }
                                                        else if ( !accum.isError() )
                                                        {
                                                            if ( state != 1 )
                                                            {
                                                                break;
                                                            }
                                                            accum.setError( (short)2 );
                                                        }
                                                        computed = true;
                                                        break;
                                                    }

                                                    // fieldIndex -1 looks backward for the nearest
                                                    // earlier column, -2 forward for the nearest later
                                                    // one, and any other value for the first column
                                                    // whose item at the base level is the base item. A
                                                    // candidate must match the current header's level
                                                    // count, flag, order value, outline and kind, not be
                                                    // a total, and agree on every other level; match
                                                    // ends at columnItemCount when nothing qualifies.
                                                    int match;
                                                    if ( fieldIndex == -1 )
                                                    {
                                                        match = column;
                                                        columnBackward: while ( true )
                                                        {
                                                            int previous = match;
                                                            match = previous - 1;
                                                            if ( previous <= 0 )
                                                            {
                                                                break;
                                                            }
                                                            ChainNode other = columnRange.getItem( match );
                                                            if ( other.getLevelCount() == columnEntry.getLevelCount()
                                                                 && other.isFlagged() == columnEntry.isFlagged()
                                                                 && other.getOrderValue() == columnEntry.getOrderValue() && !other.isTotal()
                                                                 && other.isOutline() == columnEntry.isOutline()
                                                                 && other.getKind() == columnEntry.getKind() )
                                                            {
                                                                while ( true )
                                                                {
                                                                    int level = other.getLevelCount();
                                                                    while ( true )
                                                                    {
                                                                        int remaining = level;
                                                                        level = remaining - 1;
                                                                        if ( remaining > 0 )
                                                                        {
                                                                            if ( columnRange.rawAt( level ) == source
                                                                                 || other.getItemAt( level ) == columnEntry.getItemAt( level ) )
                                                                            {
                                                                                continue;
                                                                            }
                                                                            int next = match;
                                                                            match = next - 1;
                                                                            if ( next > 0 )
                                                                            {
                                                                                other = columnRange.getItem( match );
                                                                                if ( other.getLevelCount() == columnEntry.getLevelCount()
                                                                                     && other.isFlagged() == columnEntry.isFlagged()
                                                                                     && other.getOrderValue() == columnEntry.getOrderValue()
                                                                                     && !other.isTotal()
                                                                                     && other.isOutline() == columnEntry.isOutline()
                                                                                     && other.getKind() == columnEntry.getKind() )
                                                                                {
                                                                                    break;
                                                                                }
                                                                                continue columnBackward;
                                                                            }
                                                                            if ( match >= 0 )
                                                                            {
                                                                                break columnBackward;
                                                                            }
                                                                            match = columnItemCount;
                                                                            if ( kind != 2 || !columnEntry.isOpenEnd() || !columnEntry.hasFlag()
                                                                                 || columnEntry.getLevelCount() - 1 <= columnRange.getDataFieldLevel() )
                                                                            {
                                                                                break columnBackward;
                                                                            }
                                                                            if ( accum.isNumeric() || accum.isError() )
                                                                            {
                                                                                if ( accum.isNumeric() )
                                                                                {
                                                                                    if ( accum.value == 0.0 )
                                                                                    {
                                                                                        accum.setError( (short)2 );
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        accum.value = 1.0;
                                                                                    }
                                                                                }
                                                                                computed = true;
                                                                            }
                                                                        }
                                                                        if ( match < 0 )
                                                                        {
                                                                            match = columnItemCount;
                                                                            if ( kind == 2 && columnEntry.isOpenEnd() && columnEntry.hasFlag()
                                                                                 && columnEntry.getLevelCount() - 1 > columnRange.getDataFieldLevel() )
                                                                            {
                                                                                if ( !accum.isNumeric() && !accum.isError() )
                                                                                {
                                                                                    continue columnBackward;
                                                                                }
                                                                                if ( accum.isNumeric() )
                                                                                {
                                                                                    if ( accum.value == 0.0 )
                                                                                    {
                                                                                        accum.setError( (short)2 );
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        accum.value = 1.0;
                                                                                    }
                                                                                }
                                                                                computed = true;
                                                                                continue columnBackward;
                                                                            }
                                                                        }
                                                                        break columnBackward;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // A failed backward search reports columnItemCount;
                                                        // for a flagged open-end column of variant 2 deeper
                                                        // than the data field level, a number becomes 1.0
                                                        // (error 2 when zero), an error is kept, and both
                                                        // are written, while any other value leaves the cell
                                                        // blank.
                                                        if ( match < 0 )
                                                        {
                                                            match = columnItemCount;
                                                            if ( kind == 2 && columnEntry.isOpenEnd() && columnEntry.hasFlag()
                                                                 && columnEntry.getLevelCount() - 1 > columnRange.getDataFieldLevel() )
                                                            {
                                                                if ( !accum.isNumeric() && !accum.isError() )
                                                                {
                                                                    break;
                                                                }
                                                                if ( accum.isNumeric() )
                                                                {
                                                                    if ( accum.value == 0.0 )
                                                                    {
                                                                        accum.setError( (short)2 );
                                                                    }
                                                                    else
                                                                    {
                                                                        accum.value = 1.0;
                                                                    }
                                                                }
                                                                computed = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    else if ( fieldIndex == -2 )
                                                    {
                                                        columnForward: for ( match = column + 1; match < columnItemCount; match++ )
                                                        {
                                                            ChainNode other = columnRange.getItem( match );
                                                            if ( other.getLevelCount() == columnEntry.getLevelCount()
                                                                 && other.isFlagged() == columnEntry.isFlagged()
                                                                 && other.getOrderValue() == columnEntry.getOrderValue() && !other.isTotal()
                                                                 && other.isOutline() == columnEntry.isOutline()
                                                                 && other.getKind() == columnEntry.getKind() )
                                                            {
                                                                int level = other.getLevelCount();
                                                                do
                                                                {
                                                                    int remaining = level;
                                                                    level = remaining - 1;
                                                                    if ( remaining <= 0 )
                                                                    {
                                                                        break columnForward;
                                                                    }
                                                                }
                                                                while ( columnRange.rawAt( level ) == source
                                                                        || other.getItemAt( level ) == columnEntry.getItemAt( level ) );
                                                            }
                                                        }
                                                        // Running past the last column applies the same
                                                        // variant-2 rule: a number becomes 1.0 or error 2
                                                        // when zero, an error is kept and written, and other
                                                        // values blank the cell.
                                                        if ( match == columnItemCount && kind == 2 && columnEntry.isOpenEnd() && columnEntry.hasFlag()
                                                             && columnEntry.getLevelCount() - 1 > columnRange.getDataFieldLevel() )
                                                        {
                                                            if ( !accum.isNumeric() && !accum.isError() )
                                                            {
                                                                break;
                                                            }
                                                            if ( accum.isNumeric() )
                                                            {
                                                                if ( accum.value == 0.0 )
                                                                {
                                                                    accum.setError( (short)2 );
                                                                }
                                                                else
                                                                {
                                                                    accum.value = 1.0;
                                                                }
                                                            }
                                                            computed = true;
                                                            break;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        columnAny: for ( match = 0; match < columnItemCount; match++ )
                                                        {
                                                            ChainNode other = columnRange.getItem( match );
                                                            if ( other.getLevelCount() == columnEntry.getLevelCount()
                                                                 && other.isFlagged() == columnEntry.isFlagged()
                                                                 && other.getOrderValue() == columnEntry.getOrderValue() && !other.isTotal()
                                                                 && other.isOutline() == columnEntry.isOutline()
                                                                 && other.getKind() == columnEntry.getKind() )
                                                            {
                                                                int level = other.getLevelCount();
                                                                do
                                                                {
                                                                    int remaining = level;
                                                                    level = remaining - 1;
                                                                    if ( remaining <= 0 )
                                                                    {
                                                                        break columnAny;
                                                                    }
                                                                }
                                                                while ( columnRange.rawAt( level ) != source
                                                                        ? other.getItemAt( level ) == columnEntry.getItemAt( level )
                                                                        : other.getItemAt( level ) == format );
                                                            }
                                                        }
                                                    }

                                                    // With a base column found, the base value is read
                                                    // at the same row and the matched column. Variant 2
                                                    // divides, so 120 against a base of 100 gives 1.2;
                                                    // variant 3 gives (value - base) / base, here 0.2;
                                                    // variant 1 subtracts, here 20, an empty value
                                                    // becoming minus the base unless the column is
                                                    // cells-type. A base that is unreadable, not a
                                                    // number or zero gives error 2 for variants 2 and 3,
                                                    // while subtraction treats an unreadable or empty
                                                    // base as 0.
                                                    if ( match < columnItemCount )
                                                    {
                                                        if ( kind == 2 )
                                                        {
                                                            if ( !accum.isError() )
                                                            {
                                                                if ( computeOperand( row, match, operand ) == 0 && operand.isNumeric()
                                                                     && operand.value != 0.0 )
                                                                {
                                                                    if ( accum.isEmpty() )
                                                                    {
                                                                        accum.setNumber( 0.0 );
                                                                    }
                                                                    accum.value /= operand.value;
                                                                    break;
                                                                }
                                                                accum.setError( (short)2 );
                                                            }
                                                            break;
                                                        }
                                                        if ( kind == 3 )
                                                        {
                                                            if ( !accum.isError() )
                                                            {
                                                                if ( computeOperand( row, match, operand ) == 0 && operand.isNumeric()
                                                                     && operand.value != 0.0 )
                                                                {
                                                                    if ( operand.isError() )
                                                                    {
                                                                        accum.copyFrom( operand );
                                                                        break;
                                                                    }
                                                                    if ( !accum.isNumeric() )
                                                                    {
                                                                        accum.setNumber( 0.0 );
                                                                    }
                                                                    accum.value -= operand.value;
                                                                    accum.value /= operand.value;
                                                                    break;
                                                                }
                                                                accum.setError( (short)2 );
                                                            }
                                                            break;
                                                        }
                                                        if ( state == 2 )
                                                        {
                                                            break;
                                                        }
                                                        if ( computeOperand( row, match, operand ) != 0 || operand.isEmpty() )
                                                        {
                                                            operand.setNumber( 0.0 );
                                                        }
                                                        if ( accum.isEmpty() )
                                                        {
                                                            if ( columnEntry.isCells() )
                                                            {
                                                                break;
                                                            }
                                                            accum.setNumber( -operand.value );
                                                            break;
                                                        }
                                                        if ( !accum.isError() )
                                                        {
                                                            if ( operand.isError() )
                                                            {
                                                                accum.copyFrom( operand );
                                                                break;
                                                            }
                                                            if ( !accum.isNumeric() )
                                                            {
                                                                accum.setNumber( 0.0 );
                                                            }
                                                            accum.value -= operand.value;
                                                        }
                                                        break;
                                                    }

                                                    // No base column found for variant 2 with a relative
                                                    // base: an open-end column whose kind is not 1 and
                                                    // has no calculator flag becomes error 2 when the
                                                    // row is neither flagged nor cells-type, an
                                                    // unflagged column that is not open-end leaves accum
                                                    // untouched, and otherwise accum becomes 1.0.
                                                    if ( kind == 2 && (fieldIndex == -2 || fieldIndex == -1) )
                                                    {
                                                        if ( columnEntry.isOpenEnd() && !rowEntry.isFlagged() && !rowEntry.isCells()
                                                             && columnEntry.getKind() != 1
                                                             && !calc.hasFlag( columnEntry.getKind() - 2 )
                                                             && (accum.isNumeric() || accum.isError()) )
                                                        {
                                                            accum.setError( (short)2 );
                                                            break;
                                                        }
                                                        if ( !columnEntry.isFlagged() && (!columnEntry.isOpenEnd() || rowEntry.isCells() && !accum.isNumeric()) )
                                                        {
                                                            break;
                                                        }
                                                        accum.setNumber( 1.0 );
                                                        break;
                                                    }
                                                    // A named base item that no column holds gives error
                                                    // 7; a relative base that found nothing clears
                                                    // accum.
                                                    if ( fieldIndex != -2 && fieldIndex != -1 )
                                                    {
                                                        accum.setError( (short)7 );
                                                        break;
                                                    }
                                                    accum.clear();
                                                    break;
                                                }

                                                // Row-axis base field: the same rules as for
                                                // columns, applied along the rows with the row
                                                // header, rowRange and its data field level.
                                                if ( !rowRange.isRunHead( rowEntry )
                                                     && (!rowEntry.isOpenEnd() && !rowRange.isInsertable( rowEntry )
                                                         || rowEntry.getLevelCount() <= sourcePosition)
                                                     || rowEntry.isOpenEnd() && (kind == 1 || kind == 3) && (fieldIndex == -1 || fieldIndex == -2)
                                                        && (rowEntry.getLevelCount() <= sourcePosition
                                                            || rowEntry.getLevelCount() <= rowRange.getDataFieldLevel()) )
                                                {
                                                    break;
                                                }

                                                if ( fieldIndex != -1 && fieldIndex != -2 && rowEntry.getItemAt( sourcePosition ) == format
                                                     || (fieldIndex == -1 || fieldIndex == -2) && kind == 2 && rowEntry.isOpenEnd()
                                                        && rowEntry.hasFlag() && rowEntry.getLevelCount() - 1 < rowRange.getDataFieldLevel() )
                                                {
                                                    if ( kind != 2 )
                                                    {
                                                        break;
                                                    }
                                                    if ( accum.isNumeric() )
                                                    {
                                                        if ( accum.value == 0.0 )
                                                        {
                                                            accum.setError( (short)2 );
                                                        }
                                                        else
                                                        {
                                                            accum.value = 1.0;
                                                        }
                                                    }
                                                    else if ( !accum.isError() )
                                                    {
                                                        if ( state != 1 )
                                                        {
                                                            break;
                                                        }
                                                        accum.setError( (short)2 );
                                                    }
                                                    computed = true;
                                                    break;
                                                }

                                                int match;
                                                // The backward search steps up from row - 1 with the
                                                // column rules; when it fails for a flagged open-end
                                                // row of variant 2 deeper than the data field level,
                                                // a number becomes 1.0 or error 2 and is written, an
                                                // error is written as is, and other values leave the
                                                // cell blank.
                                                if ( fieldIndex == -1 )
                                                {
                                                    match = row;
                                                    while ( true )
                                                    {
                                                        int previous = match;
                                                        match = previous - 1;
                                                        if ( previous <= 0 )
                                                        {
                                                            break;
                                                        }
                                                        ChainNode other = rowRange.getItem( match );
                                                        if ( other.getLevelCount() == rowEntry.getLevelCount()
                                                             && other.isFlagged() == rowEntry.isFlagged()
                                                             && other.getOrderValue() == rowEntry.getOrderValue() && !other.isTotal()
                                                             && other.isOutline() == rowEntry.isOutline()
                                                             && other.getKind() == rowEntry.getKind() )
                                                        {
                                                            int level = other.getLevelCount();
                                                            int remaining;
                                                            do
                                                            {
                                                                remaining = level;
                                                                level = remaining - 1;
                                                            }
                                                            while ( remaining > 0
                                                                    && (rowRange.rawAt( level ) == source
                                                                        || other.getItemAt( level ) == rowEntry.getItemAt( level )) );
                                                            if ( remaining <= 0 )
                                                            {
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if ( match < 0 )
                                                    {
                                                        match = rowItemCount;
                                                        if ( kind == 2 && rowEntry.isOpenEnd() && rowEntry.hasFlag()
                                                             && rowEntry.getLevelCount() - 1 > rowRange.getDataFieldLevel() )
                                                        {
                                                            if ( !accum.isNumeric() && !accum.isError() )
                                                            {
                                                                break;
                                                            }
                                                            if ( accum.isNumeric() )
                                                            {
                                                                if ( accum.value == 0.0 )
                                                                {
                                                                    accum.setError( (short)2 );
                                                                }
                                                                else
                                                                {
                                                                    accum.value = 1.0;
                                                                }
                                                                computed = true;
                                                                break;
                                                            }
                                                            if ( accum.isError() )
                                                            {
                                                                computed = true;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                else if ( fieldIndex == -2 )
                                                {
                                                    rowForward: for ( match = row + 1; match < rowItemCount; match++ )
                                                    {
                                                        ChainNode other = rowRange.getItem( match );
                                                        if ( other.getLevelCount() == rowEntry.getLevelCount()
                                                             && other.isFlagged() == rowEntry.isFlagged()
                                                             && other.getOrderValue() == rowEntry.getOrderValue() && !other.isTotal()
                                                             && other.isOutline() == rowEntry.isOutline()
                                                             && other.getKind() == rowEntry.getKind() )
                                                        {
                                                            int level = other.getLevelCount();
                                                            do
                                                            {
                                                                int remaining = level;
                                                                level = remaining - 1;
                                                                if ( remaining <= 0 )
                                                                {
                                                                    break rowForward;
                                                                }
                                                            }
                                                            while ( rowRange.rawAt( level ) == source
                                                                    || other.getItemAt( level ) == rowEntry.getItemAt( level ) );
                                                        }
                                                    }
                                                    // The same outcome applies when the forward search
                                                    // over rows runs past the last row.
                                                    if ( match == rowItemCount && kind == 2 && rowEntry.isOpenEnd() && rowEntry.hasFlag()
                                                         && rowEntry.getLevelCount() - 1 > rowRange.getDataFieldLevel() )
                                                    {
                                                        if ( !accum.isNumeric() && !accum.isError() )
                                                        {
                                                            break;
                                                        }
                                                        if ( accum.isNumeric() )
                                                        {
                                                            if ( accum.value == 0.0 )
                                                            {
                                                                accum.setError( (short)2 );
                                                            }
                                                            else
                                                            {
                                                                accum.value = 1.0;
                                                            }
                                                            computed = true;
                                                            break;
                                                        }
                                                        if ( accum.isError() )
                                                        {
                                                            computed = true;
                                                        }
                                                        break;
                                                    }
                                                }
                                                else
                                                {
                                                    rowAny: for ( match = 0; match < rowItemCount; match++ )
                                                    {
                                                        ChainNode other = rowRange.getItem( match );
                                                        if ( other.getLevelCount() == rowEntry.getLevelCount()
                                                             && other.isFlagged() == rowEntry.isFlagged()
                                                             && other.getOrderValue() == rowEntry.getOrderValue() && !other.isTotal()
                                                             && other.isOutline() == rowEntry.isOutline()
                                                             && other.getKind() == rowEntry.getKind() )
                                                        {
                                                            int level = other.getLevelCount();
                                                            do
                                                            {
                                                                int remaining = level;
                                                                level = remaining - 1;
                                                                if ( remaining <= 0 )
                                                                {
                                                                    break rowAny;
                                                                }
                                                            }
                                                            while ( rowRange.rawAt( level ) != source
                                                                    ? other.getItemAt( level ) == rowEntry.getItemAt( level )
                                                                    : other.getItemAt( level ) == format );
                                                        }
                                                    }
                                                }

                                                // With a base row found, the base value is read at
                                                // that row in the same column and combined as in the
                                                // column case.
                                                if ( match < rowItemCount )
                                                {
                                                    if ( kind == 2 )
                                                    {
                                                        if ( !accum.isError() )
                                                        {
                                                            if ( computeOperand( match, column, operand ) == 0 && operand.isNumeric()
                                                                 && operand.value != 0.0 )
                                                            {
                                                                if ( accum.isEmpty() )
                                                                {
                                                                    accum.setNumber( 0.0 );
                                                                }
                                                                accum.value /= operand.value;
                                                                break;
                                                            }
                                                            accum.setError( (short)2 );
                                                        }
                                                        break;
                                                    }
                                                    if ( kind == 3 )
                                                    {
                                                        if ( !accum.isError() )
                                                        {
                                                            if ( computeOperand( match, column, operand ) == 0 && operand.isNumeric()
                                                                 && operand.value != 0.0 )
                                                            {
                                                                if ( operand.isError() )
                                                                {
                                                                    accum.copyFrom( operand );
                                                                    break;
                                                                }
                                                                if ( !accum.isNumeric() )
                                                                {
                                                                    accum.setNumber( 0.0 );
                                                                }
                                                                accum.value -= operand.value;
                                                                accum.value /= operand.value;
                                                                break;
                                                            }
                                                            accum.setError( (short)2 );
                                                        }
                                                        break;
                                                    }
                                                    if ( state == 2 )
                                                    {
                                                        break;
                                                    }
                                                    if ( computeOperand( match, column, operand ) != 0 || operand.isEmpty() )
                                                    {
                                                        operand.setNumber( 0.0 );
                                                    }
                                                    if ( accum.isEmpty() )
                                                    {
                                                        if ( rowEntry.isCells() )
                                                        {
                                                            break;
                                                        }
                                                        accum.setNumber( -operand.value );
                                                        break;
                                                    }
                                                    if ( !accum.isError() )
                                                    {
                                                        if ( operand.isError() )
                                                        {
                                                            accum.copyFrom( operand );
                                                            break;
                                                        }
                                                        if ( !accum.isNumeric() )
                                                        {
                                                            accum.setNumber( 0.0 );
                                                        }
                                                        accum.value -= operand.value;
                                                    }
                                                    break;
                                                }

                                                // The fallbacks mirror the column case with the
                                                // roles of the row and column headers swapped.
                                                if ( kind == 2 && (fieldIndex == -2 || fieldIndex == -1) )
                                                {
                                                    if ( rowEntry.isOpenEnd() && !columnEntry.isFlagged() && !columnEntry.isCells()
                                                         && rowEntry.getKind() != 1 && !calc.hasFlag( rowEntry.getKind() - 2 )
                                                         && (accum.isNumeric() || accum.isError()) )
                                                    {
                                                        accum.setError( (short)2 );
                                                        break;
                                                    }
                                                    if ( !rowEntry.isFlagged() && (!rowEntry.isOpenEnd() || columnEntry.isCells() && !accum.isNumeric()) )
                                                    {
                                                        break;
                                                    }
                                                    accum.setNumber( 1.0 );
                                                    break;
                                                }
                                                if ( fieldIndex != -2 && fieldIndex != -1 )
                                                {
                                                    accum.setError( (short)7 );
                                                    break;
                                                }
                                                accum.clear();
                                                break;
                                            }

                                            case 4:
                                            {
                                                // Variant 4 keeps a running total: an empty summary
                                                // counts as 0, and the value already written in the
                                                // sheet for the nearest earlier matching line is
                                                // added. Rows and columns are visited in increasing
                                                // order, so that cell was written earlier in this
                                                // pass; summaries 5, 3 and 4 on matching rows are
                                                // written as 5, 8 and 12.
                                                int state = computeOperand( row, column, accum );
                                                if ( accum.isEmpty() )
                                                {
                                                    accum.setNumber( 0.0 );
                                                }

                                                // Left blank: lines above the base field's level,
                                                // lines that are not run heads and either are
                                                // neither open-end nor insertable or do not reach
                                                // the base level, and cells-type columns whose
                                                // summary returned 2.
                                                if ( owner == rowRange )
                                                {
                                                    if ( rowEntry.getLevelCount() - 1 < sourcePosition || !rowRange.isRunHead( rowEntry )
                                                         && (!rowEntry.isOpenEnd() && !rowRange.isInsertable( rowEntry )
                                                             || rowEntry.getLevelCount() <= sourcePosition)
                                                         || columnEntry.isCells() && state == 2 )
                                                    {
                                                        break;
                                                    }
                                                    // Only lines at least as deep as the base field, and
                                                    // on an anchored axis deep enough to pass its data
                                                    // field level, add a predecessor; the others show
                                                    // their own summary.
                                                    if ( rowEntry.getLevelCount() - 1 > sourcePosition
                                                         && (!rowRange.isAnchored() || rowEntry.getLevelCount() > rowRange.getDataFieldLevel())
                                                         || rowEntry.getLevelCount() - 1 == sourcePosition
                                                            && (!rowRange.isAnchored() || sourcePosition >= rowRange.getDataFieldLevel()) )
                                                    {
                                                        // Add the value of the previous matching row
                                                        int match = row;
                                                        // A predecessor needs the same level count and
                                                        // either both flagged with equal order value,
                                                        // outline and kind and not a total, or both open-end
                                                        // with equal order value and kind; levels of the
                                                        // base field or of transient fields are skipped when
                                                        // comparing items.
                                                        while ( true )
                                                        {
                                                            int previous = match;
                                                            match = previous - 1;
                                                            rowPrevious:
                                                            {
                                                                if ( previous > 0 )
                                                                {
                                                                    ChainNode other = rowRange.getItem( match );
                                                                    if ( other.getLevelCount() == rowEntry.getLevelCount()
                                                                         && (other.isFlagged() && rowEntry.isFlagged()
                                                                             && other.getOrderValue() == rowEntry.getOrderValue() && !other.isTotal()
                                                                             && other.isOutline() == rowEntry.isOutline()
                                                                             && other.getKind() == rowEntry.getKind()
                                                                             || other.isOpenEnd() && rowEntry.isOpenEnd()
                                                                                && other.getOrderValue() == rowEntry.getOrderValue()
                                                                                && other.getKind() == rowEntry.getKind()) )
                                                                    {
                                                                        int level = other.getLevelCount();
                                                                        do
                                                                        {
                                                                            int remaining = level;
                                                                            level = remaining - 1;
                                                                            if ( remaining <= 0 )
                                                                            {
                                                                                break rowPrevious;
                                                                            }
                                                                        }
                                                                        while ( rowRange.rawAt( level ) == source || rowRange.rawAt( level ).isTransient()
                                                                                || other.getItemAt( level ) == rowEntry.getItemAt( level ) );
                                                                    }
                                                                    continue;
                                                                }
                                                            }
                                                            // An error in the predecessor cell replaces the
                                                            // total with that error code; a value that is
                                                            // neither error nor number adds nothing.
                                                            if ( match >= 0 )
                                                            {
                                                                com.mirafen.pivot.CellValue value = sheet.getValue( region.getTop() + match,
                                                                    region.getLeft() + column );
                                                                if ( value != null )
                                                                {
                                                                    if ( value.isError() )
                                                                    {
                                                                        accum.setError( value.getErrorCode() );
                                                                        break;
                                                                    }
                                                                    if ( value.isNumeric() )
                                                                    {
                                                                        accum.value += value.number;
                                                                    }
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                else if ( owner == columnRange )
                                                {
                                                    // Column-axis base field: the same walk along the
                                                    // columns, reading the predecessor from the current
                                                    // sheet row; here a cells-type row blocks the cell
                                                    // for any state but 0.
                                                    if ( columnEntry.getLevelCount() - 1 < sourcePosition || !columnRange.isRunHead( columnEntry )
                                                         && (!columnEntry.isOpenEnd() && !columnRange.isInsertable( columnEntry )
                                                             || columnEntry.getLevelCount() <= sourcePosition)
                                                         || rowEntry.isCells() && state != 0 )
                                                    {
                                                        break;
                                                    }
                                                    if ( columnEntry.getLevelCount() - 1 > sourcePosition
                                                         && (!columnRange.isAnchored() || columnEntry.getLevelCount() > columnRange.getDataFieldLevel())
                                                         || columnEntry.getLevelCount() - 1 == sourcePosition
                                                            && (!columnRange.isAnchored() || sourcePosition >= columnRange.getDataFieldLevel()) )
                                                    {
                                                        // Add the value of the previous matching column
                                                        int match = column;
                                                        while ( true )
                                                        {
                                                            int previous = match;
                                                            match = previous - 1;
                                                            columnPrevious:
                                                            {
                                                                if ( previous > 0 )
                                                                {
                                                                    ChainNode other = columnRange.getItem( match );
                                                                    if ( other.getLevelCount() == columnEntry.getLevelCount()
                                                                         && (other.isFlagged() && columnEntry.isFlagged()
                                                                             && other.getOrderValue() == columnEntry.getOrderValue() && !other.isTotal()
                                                                             && other.isOutline() == columnEntry.isOutline()
                                                                             && other.getKind() == columnEntry.getKind()
                                                                             || other.isOpenEnd() && columnEntry.isOpenEnd()
                                                                                && other.getOrderValue() == columnEntry.getOrderValue()
                                                                                && other.getKind() == columnEntry.getKind()) )
                                                                    {
                                                                        int level = other.getLevelCount();
                                                                        do
                                                                        {
                                                                            int remaining = level;
                                                                            level = remaining - 1;
                                                                            if ( remaining <= 0 )
                                                                            {
                                                                                break columnPrevious;
                                                                            }
                                                                        }
                                                                        while ( columnRange.rawAt( level ) == source
                                                                                || columnRange.rawAt( level ).isTransient()
                                                                                || other.getItemAt( level ) == columnEntry.getItemAt( level ) );
                                                                    }
                                                                    continue;
                                                                }
                                                            }
                                                            if ( match >= 0 )
                                                            {
                                                                com.mirafen.pivot.CellValue value = sheet.getValue( sheetRow, region.getLeft() + match );
                                                                if ( value != null )
                                                                {
                                                                    if ( value.isError() )
                                                                    {
                                                                        accum.setError( value.getErrorCode() );
                                                                        break;
                                                                    }
                                                                    if ( value.isNumeric() )
                                                                    {
                                                                        accum.value += value.number;
                                                                    }
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    // A base field on neither axis gives error 7.
                                                    accum.setError( (short)7 );
                                                }
                                                // Every variant-4 cell that reaches this point is
                                                // written, including errors and unchanged summaries.
                                                computed = true;
                                                break;
                                            }

                                            case 5:
                                                // Variant 5 divides the cell by the total column of
                                                // its row. A summary that returns 2 blanks the cell
                                                // unless one of the headers is flagged, and an empty
                                                // one counts as 0.
                                                if ( computeOperand( row, column, accum ) == 2 && !columnEntry.isFlagged() && !rowEntry.isFlagged() )
                                                {
                                                    break;
                                                }
                                                if ( accum.isEmpty() )
                                                {
                                                    accum.setNumber( 0.0 );
                                                }
                                                if ( accum.isNumeric() )
                                                {
                                                    // The total column is the last line, or on an
                                                    // anchored column axis the current range's one among
                                                    // the last rangeCount lines: with 12 column lines, 3
                                                    // ranges and range 1, column 10.
                                                    int totalColumn = columnTotal - 1;
                                                    if ( columnRange.isAnchored() )
                                                    {
                                                        totalColumn = columnTotal + rangeIndex - rangeCount();
                                                    }
                                                    // A total that returns 2 leaves the cell blank;
                                                    // otherwise divideBy gives the share or an error,
                                                    // and non-numeric values are written as they are.
                                                    if ( computeOperand( row, totalColumn, operand ) == 2 )
                                                    {
                                                        break;
                                                    }
                                                    divideBy( accum, operand );
                                                }
                                                computed = true;
                                                break;

                                            // Variant 6 is the same with the total row of the
                                            // column.
                                            case 6:
                                                if ( computeOperand( row, column, accum ) == 2 && !columnEntry.isFlagged() && !rowEntry.isFlagged() )
                                                {
                                                    break;
                                                }
                                                if ( accum.isEmpty() )
                                                {
                                                    accum.setNumber( 0.0 );
                                                }
                                                if ( accum.isNumeric() )
                                                {
                                                    int totalRow = rowTotal - 1;
                                                    if ( rowRange.isAnchored() )
                                                    {
                                                        totalRow = rowTotal + rangeIndex - rangeCount();
                                                    }
                                                    if ( computeOperand( totalRow, column, operand ) == 2 )
                                                    {
                                                        break;
                                                    }
                                                    divideBy( accum, operand );
                                                }
                                                computed = true;
                                                break;

                                            // Variant 7 divides by the grand total cell; only one
                                            // coordinate moves to the range's own total line, the
                                            // column one when the column axis is anchored.
                                            case 7:
                                                if ( computeOperand( row, column, accum ) == 2 && !columnEntry.isFlagged() && !rowEntry.isFlagged() )
                                                {
                                                    break;
                                                }
                                                if ( accum.isEmpty() )
                                                {
                                                    accum.setNumber( 0.0 );
                                                }
                                                if ( accum.isNumeric() )
                                                {
                                                    int totalRow = rowTotal - 1;
                                                    int totalColumn = columnTotal - 1;
                                                    if ( columnRange.isAnchored() )
                                                    {
                                                        totalColumn = columnTotal + rangeIndex - rangeCount();
                                                    }
                                                    else if ( rowRange.isAnchored() )
                                                    {
                                                        totalRow = rowTotal + rangeIndex - rangeCount();
                                                    }
                                                    if ( computeOperand( totalRow, totalColumn, operand ) == 2 )
                                                    {
                                                        break;
                                                    }
                                                    divideBy( accum, operand );
                                                }
                                                computed = true;
                                                break;

                                            // Variant 8 computes value times grand total divided
                                            // by the row total and by the column total: 10 with
                                            // grand total 200, row total 40 and column total 50
                                            // gives 10 * 200 / 40 / 50 = 1.0. It blanks a cell
                                            // whose summary returned 2 when a cells-type header
                                            // meets an open-end or cells-type header.
                                            case 8:
                                                if ( computeOperand( row, column, accum ) == 2
                                                     && (columnEntry.isCells() && rowEntry.isOpenEnd() || rowEntry.isCells() && columnEntry.isOpenEnd()
                                                         || rowEntry.isCells() && columnEntry.isCells()) )
                                                {
                                                    break;
                                                }
                                                if ( accum.isEmpty() )
                                                {
                                                    accum.setNumber( 0.0 );
                                                }
                                                if ( accum.isNumeric() )
                                                {
                                                    int totalRow = rowTotal - 1;
                                                    int totalColumn = columnTotal - 1;
                                                    if ( columnRange.isAnchored() )
                                                    {
                                                        totalColumn = columnTotal + rangeIndex - rangeCount();
                                                    }
                                                    else if ( rowRange.isAnchored() )
                                                    {
                                                        totalRow = rowTotal + rangeIndex - rangeCount();
                                                    }
                                                    // The grand total must return state 0, otherwise the
                                                    // cell is blank; an error from any total replaces
                                                    // the result, a row or column total that returns 2
                                                    // skips that division, and a non-numeric one gives
                                                    // error 2.
                                                    if ( computeOperand( totalRow, totalColumn, operand ) != 0 )
                                                    {
                                                        break;
                                                    }
                                                    if ( operand.isError() )
                                                    {
                                                        accum.copyFrom( operand );
                                                    }
                                                    else if ( operand.isNumeric() )
                                                    {
                                                        accum.value *= operand.value;
                                                        if ( computeOperand( row, totalColumn, operand ) != 2 )
                                                        {
                                                            if ( operand.isError() )
                                                            {
                                                                accum.copyFrom( operand );
                                                            }
                                                            else if ( operand.isNumeric() )
                                                            {
                                                                divideBy( accum, operand );
                                                                if ( accum.isNumeric() && computeOperand( totalRow, column, operand ) != 2 )
                                                                {
                                                                    if ( operand.isError() )
                                                                    {
                                                                        accum.copyFrom( operand );
                                                                    }
                                                                    else if ( operand.isNumeric() )
                                                                    {
                                                                        divideBy( accum, operand );
                                                                    }
                                                                    else
                                                                    {
                                                                        accum.setError( (short)2 );
                                                                    }
                                                                }
                                                            }
                                                            else
                                                            {
                                                                accum.setError( (short)2 );
                                                            }
                                                        }
                                                    }
                                                }
                                                computed = true;
                                                break;

                                            default:
                                                break;
                                        }

                                        // Only computed cells are written from accum, in the
                                        // current range's style; every other visible cell with
                                        // both indexes set gets a null value styled for the range.
                                        if ( computed )
                                        {
                                            writeCell( renderer, sheetRow, sheetColumn, range );
                                        }
                                        else
                                        {
                                            sheet.setCellValue( sheetRow, sheetColumn, null,
                                                renderer.getCell( sheetRow, sheetColumn, range ), false );
                                        }
                                    }
                                    else
                                    {
                                        // Cells whose row or column header has index -1 are
                                        // cleared with the plain cell style.
                                        sheet.setCellValue( sheetRow, sheetColumn, null,
                                            renderer.getCell( sheetRow, sheetColumn ), false );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        //----------------------------------------------------------------------------
        // Secondary layout
        //----------------------------------------------------------------------------

        if ( secondaryRange != null )
        {
            // Every secondary cell is restyled and given a null value, except the top-left one,
            // which shows the key of the single range when there is exactly one.
            final Range sec = secondaryRange.getRegion();
            DataItem range = rangeCount != 1 ? null : rangeAt( 0 );
            int firstRow = sec.getTop();
            int firstColumn = sec.getLeft();
            int lastRow = sec.getBottom();
            int lastColumn = sec.getRight();

            for ( int row = firstRow; row <= lastRow; row++ )
            {
                for ( int col = firstColumn; col <= lastColumn; col++ )
                {
                    final CellStyle2 style = renderer.getCell( row, col );
                    final StringSink key = range != null && row == firstRow && col == firstColumn
                                            ? range.getKey()
                                            : null;
                    sheet().setCellValue( row, col, key, style, false );
                }
            }
        }
    }

    /**
     * Divides accum by totals; an error in totals is copied, a zero or non-numeric total gives error 2.
     */
    private static void divideBy(Cell accum, Cell totals) {
        if ( totals.isError() )
        {
            accum.copyFrom( totals );
        }
        else if ( totals.isNumeric() && totals.value != 0.0 )
        {
            accum.value /= totals.value;
        }
        else
        {
            accum.setError( (short)2 );
        }
    }

    /**
     * Computes the value at the given header row and column into state.
     * 
     * @return 0 if a value was computed, 1 if the result is empty, 2 if it cannot be computed
     */
    private int computeOperand(int row, int column, Cell state) {
        Worksheet ws = worksheet();
        SpillRange rowReport = ws.secondaryRows();
        SpillRange columnReport = ws.primaryRows();

        ChainNode rowHeader = rowReport.getItem( row );
        int rowIndex = rowHeader.getIndex();
        // A header counts as cells-type when it is a cells or open-end line, insertable, a lead
        // span, or flagged on an axis with no fields while there is one range. Which headers are
        // cells-type picks one of the three branches below.
        boolean rowCells = rowHeader.isCells() || rowHeader.isOpenEnd() || rowReport.isInsertable( rowHeader )
            || rowHeader.isLeadSpan() || rowHeader.isFlagged() && rowReport.getCount() == 0 && rangeCount() == 1;

        ChainNode columnHeader = columnReport.getItem( column );
        int columnIndex = columnHeader.getIndex();
        boolean columnCells = columnHeader.isCells() || columnHeader.isOpenEnd()
            || columnReport.isInsertable( columnHeader ) || columnHeader.isLeadSpan()
            || columnHeader.isFlagged() && columnReport.getCount() == 0 && rangeCount() == 1;

        // The state is cleared first, so an early return of 2, or a branch that computes nothing,
        // leaves it empty; without an early return the result is 1 for an empty state and 0
        // otherwise.
        state.clear();

        if ( rowCells && columnCells )
        {
            // anchored is the row axis when it is anchored, else the column axis when that one is,
            // else null; anchor is that axis's header, other the opposite header, and the range is
            // the one at the anchor's order value, or range 0 without an anchored axis.
            SpillRange anchored = rowReport.isAnchored() ? rowReport : columnReport.isAnchored() ? columnReport : null;
            ChainNode anchor = rowReport.isAnchored() ? rowHeader : columnReport.isAnchored() ? columnHeader : null;
            ChainNode other = rowReport.isAnchored() ? columnHeader : columnReport.isAnchored() ? rowHeader : null;
            DataItem range = rangeAt( anchored == null ? 0 : anchor.getOrderValue() );
            int fieldIndex;
            int function;

            // When at least one header is neither cells nor open-end, the function comes from a
            // header kind or from the range: kind 1 stands for the range's own function and any
            // other kind k for function k - 2, so kind 5 gives function 3.
            if ( !rowHeader.isCells() && !rowHeader.isOpenEnd() || !columnHeader.isCells() && !columnHeader.isOpenEnd() )
            {
                if ( !rowHeader.isCells() && !rowHeader.isOpenEnd() && !columnHeader.isCells() && !columnHeader.isOpenEnd() )
                {
                    // Both headers plain: the range's field and function are used unchanged.
                    fieldIndex = range.getOwner().getCell().getIndex();
                    function = range.getFunction();
                }
                else
                {
                    com.mirafen.pivot.Cell field = range.getOwner().getCell();
                    fieldIndex = field.getIndex();
                    ChainNode plain = !rowHeader.isOpenEnd() && !rowHeader.isCells() ? rowHeader : columnHeader;

                    // A special owner always uses function 0.
                    if ( range.getOwner().isSpecial() )
                    {
                        function = 0;
                    }
                    else if ( plain == anchor )
                    {
                        // A summary field uses function 2; otherwise the kind of the header
                        // opposite the anchor decides.
                        if ( field.isSummary() )
                        {
                            function = 2;
                        }
                        else
                        {
                            function = (anchor != rowHeader ? rowHeader : columnHeader).getKind();
                        }

                        if ( function == 1 )
                        {
                            function = range.getFunction();
                        }
                        else
                        {
                            function -= 2;
                        }
                    }
                    else if ( anchored == null )
                    {
                        // Without an anchored axis and no open-end header, the cells-type header's
                        // kind decides; with an open-end header and a non-1 kind on both sides,
                        // the kind of the header that is not a lead span is used.
                        if ( !rowHeader.isOpenEnd() && !columnHeader.isOpenEnd() )
                        {
                            if ( !rowHeader.isCells() && !columnHeader.isCells() )
                            {
                                function = range.getFunction();
                            }
                            else
                            {
                                function = (rowHeader.isCells() ? rowHeader.getKind() : columnHeader.getKind()) - 2;
                            }
                        }
                        else if ( rowHeader.getKind() != 1 && columnHeader.getKind() != 1 )
                        {
                            function = (rowHeader.isLeadSpan() ? columnHeader.getKind() : rowHeader.getKind()) - 2;
                        }
                        else
                        {
                            function = range.getFunction();
                        }
                    }
                    else
                    {
                        // Here the anchor is the cells-type header, so its kind decides the
                        // function.
                        function = (!rowHeader.isCells() && !rowHeader.isOpenEnd() ? columnHeader : rowHeader).getKind();
                        if ( function == 1 )
                        {
                            function = range.getFunction();
                        }
                        else
                        {
                            function -= 2;
                            // When calc.hasFlag is false for the function, the preset for its kind
                            // is copied and reported as a value.
                            if ( !calc.hasFlag( function ) )
                            {
                                state.copyFrom( opTable[function + 2] );
                                return 0;
                            }
                        }
                    }
                }
            }
            else if ( range.getOwner().isSpecial() )
            {
                // Both headers cells-type with a special owner: function 0, refused with 2 when
                // there is no anchor and neither header has kind 1, or when the anchor and the
                // other header both carry their own functions.
                fieldIndex = range.getOwner().getCell().getIndex();
                function = 0;

                if ( anchor == null )
                {
                    if ( rowHeader.getKind() != 1 && columnHeader.getKind() != 1 )
                    {
                        return 2;
                    }
                }
                else if ( anchor.isCells() && (other.isCells() || other.getKind() != 1)
                          || anchor.isOpenEnd() && anchor.getKind() != 1
                             && (other.isCells() || other.isOpenEnd() && other.getKind() != 1) )
                {
                    return 2;
                }
            }
            else if ( anchor == null )
            {
                // No anchored axis: two non-1 kinds must agree, two kind-1 headers use range 0's
                // function, and a single non-1 kind gives its function, returning the preset
                // without a calculator check when the function exceeds 1 unless one header is
                // cells and the other open-end.
                fieldIndex = rangeAt( 0 ).getOwner().getCell().getIndex();

                if ( rowHeader.getKind() != 1 && columnHeader.getKind() != 1 )
                {
                    if ( (function = rowHeader.getKind() - 2) != columnHeader.getKind() - 2 )
                    {
                        return 2;
                    }
                }
                else if ( rowHeader.getKind() == 1 && columnHeader.getKind() == 1 )
                {
                    function = rangeAt( 0 ).getFunction();
                }
                else
                {
                    function = (rowHeader.getKind() != 1 ? rowHeader.getKind() : columnHeader.getKind()) - 2;
                    if ( (!rowHeader.isCells() || !columnHeader.isOpenEnd())
                         && (!columnHeader.isCells() || !rowHeader.isOpenEnd()) && function > 1 )
                    {
                        state.copyFrom( opTable[function + 2] );
                        return 0;
                    }
                }
            }
            else
            {
                com.mirafen.pivot.Cell field = range.getOwner().getCell();
                fieldIndex = field.getIndex();

                // Anchor cells-type: a special owner returns 1 at once, and otherwise the non-1
                // kind decides, with conflicting kinds on both headers refused as 2.
                if ( anchor.isCells() )
                {
                    short rowKind = rowHeader.getKind();
                    short columnKind = columnHeader.getKind();

                    if ( range.getOwner().isSpecial() )
                    {
                        return 1;
                    }

                    if ( rowKind == 1 )
                    {
                        function = columnKind - 2;
                    }
                    else if ( columnKind == 1 )
                    {
                        function = rowKind - 2;
                    }
                    else if ( (function = rowKind - 2) != columnKind - 2 )
                    {
                        return 2;
                    }
                }
                else
                {
                    // Anchor open-end: a non-1 kind on the other header wins, refused when it
                    // disagrees with a non-1 anchor kind on a non-summary field; otherwise a non-1
                    // anchor kind applies, returning the preset when calc lacks its flag, and two
                    // kind-1 headers use the range's function.
                    short anchorKind = anchor.getKind();

                    if ( other.getKind() != 1 )
                    {
                        function = other.getKind() - 2;
                        if ( !field.isSummary() && anchorKind != 1 && function != anchorKind - 2 )
                        {
                            return 2;
                        }
                    }
                    else if ( anchorKind != 1 )
                    {
                        function = anchorKind - 2;
                        if ( !calc.hasFlag( function ) )
                        {
                            state.copyFrom( opTable[anchorKind] );
                            return 0;
                        }
                    }
                    else
                    {
                        function = range.getFunction();
                    }
                }
            }

            // The final compute flag is true here and in the single-side branch, while
            // copyRangeValue passes false.
            calc.compute( state, rowIndex, columnIndex, fieldIndex, function, true );
        }
        else if ( !rowCells && !columnCells )
        {
            // Neither header cells-type: a value is copied only when each header is a run head,
            // flagged and locked, or flagged on an axis with no fields; otherwise the state stays
            // empty and 1 is returned. With several ranges, the range is the item at the data
            // field level of the row header when the row axis is anchored, otherwise of the column
            // header.
            if ( (rowReport.isRunHead( rowHeader ) || rowHeader.isFlagged() && rowHeader.isLocked()
                  || rowHeader.isFlagged() && rowReport.getCount() == 0)
                 && (columnReport.isRunHead( columnHeader ) || columnHeader.isFlagged() && columnHeader.isLocked()
                     || columnHeader.isFlagged() && columnReport.getCount() == 0) )
            {
                copyRangeValue( state, rowIndex, columnIndex, rangeCount() != 1
                    ? rowReport.isAnchored()
                        ? (DataItem)rowHeader.getItemAt( rowReport.getDataFieldLevel() )
                        : (DataItem)columnHeader.getItemAt( columnReport.getDataFieldLevel() )
                    : rangeAt( 0 ) );
            }
        }
        else
        {
            // Exactly one header is cells-type: cellReport and cellHeader belong to it,
            // otherReport and otherHeader to the plain side.
            SpillRange cellReport = rowCells ? rowReport : columnReport;
            SpillRange otherReport = rowCells ? columnReport : rowReport;
            ChainNode cellHeader = rowCells ? rowHeader : columnHeader;
            ChainNode otherHeader = rowCells ? columnHeader : rowHeader;
            int fieldIndex;
            int function;

            // On an anchored cells-type axis the range is the header's item at the data field
            // level; kinds 1 and 13 and outline headers fall back to the range's function.
            if ( cellReport.isAnchored() )
            {
                DataItem range = (DataItem)cellHeader.getItemAt( cellReport.getDataFieldLevel() );
                fieldIndex = range.getOwner().getCell().getIndex();
                function = cellHeader.getKind() != 13 && cellHeader.getKind() != 1 && !cellHeader.isOutline()
                    ? cellHeader.getKind() - 2
                    : (int)range.getFunction();

                // A special owner cannot take a header function, so a cells line, or an open-end
                // line of a kind other than 1, returns 2.
                if ( range.getOwner().isSpecial()
                     && (cellHeader.isCells() || cellHeader.isOpenEnd() && cellHeader.getKind() != 1) )
                {
                    return 2;
                }
            }
            else if ( otherReport.isAnchored() )
            {
                // On an anchored plain axis the range comes from the plain header; a cells-type
                // header's non-1 kind picks the function, refused with 2 for a special owner.
                DataItem range = (DataItem)otherHeader.getItemAt( otherReport.getDataFieldLevel() );
                fieldIndex = range.getOwner().getCell().getIndex();

                if ( !cellHeader.isOpenEnd() && !cellHeader.isCells() )
                {
                    function = range.getFunction();
                }
                else
                {
                    function = cellHeader.getKind();
                    if ( function == 1 )
                    {
                        function = range.getFunction();
                    }
                    else
                    {
                        if ( range.getOwner().isSpecial() )
                        {
                            return 2;
                        }
                        function -= 2;
                    }
                }
            }
            else
            {
                // With no anchored axis range 0 is used; a kind of 1 means function 0 for a count
                // field and 1 otherwise.
                DataItem range = rangeAt( 0 );
                com.mirafen.pivot.Cell field = range.getOwner().getCell();
                fieldIndex = field.getIndex();

                if ( cellHeader.isOpenEnd() && cellHeader.getKind() != 1 || cellHeader.isCells() )
                {
                    if ( range.getOwner().isSpecial() )
                    {
                        return 2;
                    }
                    function = cellHeader.getKind();
                    if ( function == 1 )
                    {
                        function = field.isCount() ? 0 : 1;
                    }
                    else
                    {
                        function -= 2;
                    }
                }
                else
                {
                    function = range.getFunction();
                }
            }

            calc.compute( state, rowIndex, columnIndex, fieldIndex, function, true );
        }

        return state.isEmpty() ? 1 : 0;
    }

    /**
     * Reads the plain summary of the range's own field and function at the given line indexes,
     * with the last compute flag false.
     */
    protected void copyRangeValue(Cell accum, int rowTarget, int colTarget, DataItem range) {
        int fieldIndex = range.getOwner().getCell().getIndex();
        short function = range.getFunction();
        calc.compute( accum, rowTarget, colTarget, fieldIndex, function, false );
    }

    /**
     * The arguments go to calc.getStatistic in the same order; evaluate fills these slots with a
     * line id, a kind, a cache field and a function.
     */
    protected double computeValue(int column, int row, int rowCount, int colCount, boolean intersecting) {
        return calc.getStatistic( 
        	column,
        	row, 
        	rowCount, 
        	colCount, 
        	intersecting );
    }

    private void writeCell(StyleSource renderer, int row, int column, DataItem range) {
        // Numbers take the style built from the range and its number format.
        if ( accum.isNumeric() )
        {
            final CellStyle2 style = renderer.getCell(
            	row, 
            	column, 
            	range, 
            	range.getFormat() );
            sheet().setNumericValue( row, column, accum.value, style, false );
        }
        else
        {
            final CellStyle2 style = renderer.getCell( row, column );

            // An empty result shows 0, or the worksheet's null string where it shows one.
            if ( accum.isEmpty() )
            {
                if ( !worksheet().isShowNullString() )
                    sheet().setNumericValue( row, column, 0.0, style, false );
                else
                    sheet().setCellValue( row, column, worksheet().getNullStringSink(), style, false );
            }
            else
            {
                // Anything neither numeric nor empty is shown as an error, a non-error value first
                // being turned into error 3.
                StringSink key = worksheet().getErrorStringSink();

                if ( !accum.isError() )
                {
                    accum.setError( (short)3 );
                }

                // With the error string shown, an empty error string is written as a null value;
                // otherwise accum.value is written cast to a short.
                if ( worksheet().isShowErrorString() )
                {
                    if ( key != null && key.isEmpty() )
                    {
                        key = null;
                    }
                    sheet().setCellValue( row, column, key, style, false );
                }
                else
                {
                    sheet().setShortValue( row, column, (short)(int)accum.value, style, false );
                }
            }
        }
    }

    protected void fillAnchors(ChainNode rowFormula, ChainNode colFormula, int anchored) {
        // Nothing is accumulated while there are no ranges. A null column line counts as column 0;
        // flushCells passes the column line as rowFormula and the row line as colFormula, so the
        // column index comes first.
        if ( rangeCount() == 0 )
        {
            return;
        }

        final int rowIndex = rowFormula.getIndex();
        final int colIndex = colFormula != null ? colFormula.getIndex() : 0;

        calc.accumulate( rowIndex, colIndex, anchored );
    }

    protected void updateAnchors(ChainNode rowEntry, ChainNode colEntry) {
        // Runs only for lines that both have indexes and whose flagged range, if any, has no
        // anchors yet; the anchors are kept in fields because the recursive helpers compare every
        // visited pair with them.
        if ( rangeCount() != 0 && rowEntry.getIndex() != -1 && colEntry.getIndex() != -1
             && (!rowEntry.hasFlag() || rangeAt( rowEntry.getOrderValue() ).getAnchorCount() <= 0)
             && (!colEntry.hasFlag() || rangeAt( colEntry.getOrderValue() ).getAnchorCount() <= 0) )
        {
            anchorA = rowEntry;
            anchorB = colEntry;

            // The anchor pair's tile and offset are read once and handed to every merge.
            final double[] values = calc.getTile( rowEntry.getIndex(), colEntry.getIndex() );
            final int tileIndex = calc.tileOffset( rowEntry.getIndex(), colEntry.getIndex() );

            applyToRange( anchorA, values, tileIndex );
        }
    }

    private void applyToRange(final ChainNode rowRange, final double[] tile, final int tileIndex) {
        // Recurses over the whole header tree
        if ( rowRange.getIndex() != -1 )
        {
            // Lines with index -1 are passed through without merging, but the lines linked from
            // them are still visited.
            applyToPair( rowRange, anchorB, tile, tileIndex );
        }
        if ( rowRange.getPrev() != null )
        {
            applyToRange( (ChainNode)rowRange.getPrev(), tile, tileIndex );
        }
        if ( rowRange.getNext() != null )
        {
            applyToRange( (ChainNode)rowRange.getNext(), tile, tileIndex );
        }
    }

    private void applyToPair(final ChainNode rowEntry, final ChainNode columnRanges, final double[] tile,
            final int tileIndex)
    {
        // The anchor pair itself is skipped, as is any pair where both lines are run heads; a
        // column with index -1 is not merged. mergeTiles receives the visited pair's tile first
        // and the anchor tile second.
        if ( (rowEntry != anchorA || columnRanges != anchorB)
             && (!worksheet().secondaryRows().isRunHead( rowEntry ) || !worksheet().primaryRows().isRunHead( columnRanges )) )
        {
            int r = rowEntry.getIndex();
            int c = columnRanges.getIndex();
            if ( c != -1 )
            {
                calc.mergeTiles( calc.getTile( r, c ), calc.tileOffset( r, c ), tile, tileIndex );
            }
        }

        if ( columnRanges.getPrev() != null )
        {
            applyToPair( rowEntry, (ChainNode)columnRanges.getPrev(), tile, tileIndex );
        }
        
        if ( columnRanges.getNext() != null )
        {
            applyToPair( rowEntry, (ChainNode)columnRanges.getNext(), tile, tileIndex );
        }
    }

    protected void updateAnchor(ChainNode rowEntry) {
        // Single-axis form of updateAnchors: column 0 stands for the whole line.
        if ( rangeCount() != 0 && rowEntry.getIndex() != -1
             && (!rowEntry.hasFlag() || rangeAt( rowEntry.getOrderValue() ).getAnchorCount() <= 0) )
        {
            anchorA = rowEntry;

            final double[] values = calc.getTile( rowEntry.getIndex(), 0 );
            final int tileIndex = calc.tileOffset( rowEntry.getIndex(), 0 );

            applyToSingle( anchorA, values, tileIndex );
        }
    }

    private void applyToSingle(final ChainNode rowEntry, final double[] tile, final int tileIndex) {
        // The anchor itself and run-head lines are not merged.
        if ( rowEntry != anchorA && !worksheet().secondaryRows().isRunHead( rowEntry ) )
        {
            int r = rowEntry.getIndex();
            if ( r != -1 )
            {
                calc.mergeTiles( calc.getTile( r, 0 ), calc.tileOffset( r, 0 ), tile, tileIndex );
            }
        }

        if ( rowEntry.getPrev() != null )
        {
            applyToSingle( (ChainNode)rowEntry.getPrev(), tile, tileIndex );
        }
        if ( rowEntry.getNext() != null )
        {
            applyToSingle( (ChainNode)rowEntry.getNext(), tile, tileIndex );
        }
    }

    protected void bindWorksheet(Worksheet ws) {
        // Each range re-reads its settings from the given worksheet; reconnectTable passes a
        // caller-supplied one.
        for ( int i = 0; i < ranges.size(); i++ )
        {
            ranges.get( i ).initFrom( ws );
        }
    }

    @Override
    protected boolean checkSelection(int firstRow, int firstColumn, int lastRow, int lastColumn) throws RangeException {
        // A selection spanning more than one row and more than one column is invalid. A single row
        // or column is then valid only when its first cell lies outside region() and inside the
        // secondary area, so with no secondary area every selection fails.
        boolean invalid = firstRow != lastRow && firstColumn != lastColumn;
        if ( !invalid )
        {
            invalid = !(!region().containsCell( firstRow, firstColumn ) && secondaryRange != null
                        && secondaryRange.getRegion().containsCell( firstRow, firstColumn ));
        }
        if ( invalid )
        {
            throw new RangeException( RangeException.INVALID_SELECTION );
        }
        return true;
    }

    @Override
    protected boolean commitEdit(int row, int column, EditorCellState state) {
        // The edited text, taken with the worksheet's collation rules, replaces the key of the
        // first range; the call always reports success.
        StringSink key = newSink();
        key.append( state.getFormatState().getText( worksheet().getCollationRules() ) );
        ranges.get( 0 ).setKey( key );
        return true;
    }

    protected boolean hasDuplicateOwners() {
        // Every pair of ranges is compared once; true as soon as two share an owner chain, false
        // for zero or one range.
        int count = rangeCount();
        for ( int i = 0; i < count; i++ )
        {
            DataItem range = rangeAt( i );
            for ( int j = i + 1; j < count; j++ )
            {
                if ( range.getOwner() == rangeAt( j ).getOwner() )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the header position of the item the reference points to.
     * 
     * @return the row in the high and the column in the low 32 bits, -1 or -2 if not found
     */
    protected long locateItem(int row, int column, ParsedItem ref, int mode) {
        com.mirafen.pivot.Cell field = ref.getField();
        FormulaChain chain = worksheet().fieldAt( field.getIndex() );
        // The field is looked up on the row axis first; mode 2 skips that, so the column axis is
        // searched. position is the field's level on the axis where it was found.
        int position = mode != 2 ? worksheet().secondaryRows().indexOfCell( chain ) : -1;
        boolean onRows = position >= 0;
        if ( !onRows )
        {
            position = worksheet().primaryRows().indexOfCell( chain );
        }
        SpillRange headers = onRows ? worksheet().secondaryRows() : worksheet().primaryRows();
        PivotItem item;

        // An absolute reference names the item by index, an offset reference steps from the
        // current line's item at the field's level, and any other relative reference takes the
        // visible item at the offset.
        if ( !ref.isRelative() )
        {
            item = chain.getItemByIndex( ref.getItemField().getIndex() );
        }
        else if ( ref.isOffset() )
        {
            int offset = ref.getOffset();
            // An offset of 0 does not resolve: the worksheet is marked for a pending refresh and
            // dirty, and -1 is returned.
            if ( offset == 0 )
            {
                worksheet().getRefreshState().setPending( true );
                worksheet().setDirty( true );
                return -1L;
            }
            item = chain.offsetItem( (PivotItem)headers.getItem( onRows ? row : column ).getItemAt( position ), offset );
        }
        else
        {
            item = chain.getVisibleItem( ref.getOffset() );
        }

        if ( item == null )
        {
            return -1L;
        }

        // cellFormulas is allocated only by applyConditions, so this runs only inside that method;
        // the current line's items are copied and the field's level is replaced with the resolved
        // item.
        ChainNode entry = headers.getItem( onRows ? row : column );
        for ( int k = 0; k < entry.getLevelCount(); k++ )
        {
            cellFormulas[k] = entry.getItemAt( k );
        }
        cellFormulas[position] = item;

        int count = headers.countItems();
        int levels = entry.getLevelCount();
        int match;
        // The target is the first plain line (not cells, open-end, lead span or total) with the
        // same level count whose items all equal that pattern; -2 means no line matched.
        for ( match = 0; match < count; match++ )
        {
            ChainNode other = headers.getItem( match );
            if ( other.getLevelCount() == levels && !other.isCells() && !other.isOpenEnd() && !other.isLeadSpan() && !other.isTotal() )
            {
                int level;
                for ( level = 0; level < levels && other.getItemAt( level ) == cellFormulas[level]; level++ )
                {
                }
                if ( level == levels )
                {
                    break;
                }
            }
        }

        if ( match == count )
        {
            return -2L;
        }
        return (long)(!onRows && mode != 2 ? row : match) << 32 | (!onRows && mode != 2 ? match : column);
    }

    private void markItems(SpillRange headers, boolean[] flags) {
        // A null axis leaves the flags as they are; otherwise each flag is reset and set when any
        // level of its line holds a selected PivotItem. flags needs room for countItems entries.
        if ( headers != null )
        {
            int count = headers.countItems();
            for ( int i = 0; i < count; i++ )
            {
                flags[i] = false;
                ChainNode entry = headers.getItem( i );
                for ( int j = 0; j < entry.getLevelCount(); j++ )
                {
                    Slot part = entry.getItemAt( j );
                    if ( part instanceof PivotItem && ((PivotItem)part).isSelected() )
                    {
                        flags[i] = true;
                    }
                }
            }
        }
    }

    private CellCondition lookupHelper(int row, int column, int mergeType) {
        if ( rangeHelper == null )
        {
            rangeHelper = worksheet().getRules().createFinder( worksheet() );
        }

        // mergeType 0 asks about the cell when its row or column is flagged; mergeType 1 asks with
        // (row, -1) and any other type with (-1, row), both only for flagged rows. Every other
        // case returns null without a lookup.
        if ( mergeType == 0 )
        {
            if ( rowFlags[row] || colFlags[column] )
            {
                return rangeHelper.findFrom( row, column );
            }
        }
        else if ( rowFlags[row] )
        {
            return rangeHelper.findFrom(
            	mergeType != 1 ? -1 : row, 
                mergeType != 1 ? row : -1 );
        }

        return null;
    }

    protected void applyConditions(SpillRange headers) {
        // Nothing runs without ranges or worksheet rules.
        if ( rangeCount() != 0 && worksheet().getRules().size() != 0 )
        {
            // With headers given, only that axis is walked and its field slots stand in for
            // columns: columnCount is its level count and entries come from rawAt. Without
            // headers, the worksheet's row and column axes form the grid.
            SpillRange rows = headers != null ? headers : worksheet().secondaryRows();
            SpillRange columns = headers != null ? null : worksheet().primaryRows();
            int rowCount = rows.countItems();
            int columnCount = headers != null ? headers.getCount() : columns.countItems();
            int rowLevels = rows.getCount();
            int columnLevels = headers != null ? 0 : columns.getCount();

            // cellFormulas gets one slot per level of the deeper axis for locateItem; rowFlags and
            // colFlags get one slot per line.
            cellFormulas = new Slot[rowLevels <= columnLevels ? columnLevels : rowLevels];
            rowFlags = new boolean[rowCount];
            markItems( rows, rowFlags );

            // anyColumn lets an unflagged row be visited when some column is flagged.
            boolean anyColumn = false;
            colFlags = new boolean[columnCount];
            if ( columns != null )
            {
                markItems( columns, colFlags );
                for ( int c = 0; c < columnCount; c++ )
                {
                    if ( colFlags[c] )
                    {
                        anyColumn = true;
                        break;
                    }
                }
            }

            for ( int r = 0; r < rowCount; r++ )
            {
                ChainNode rowEntry = rows.getItem( r );
                // A row qualifies when it is not cells, open-end or total, is a lead span only on
                // an axis with no field or a single transient one, is flagged itself or has some
                // flagged column, and, when flagged, is a data item of its axis.
                if ( !rowEntry.isCells() && !rowEntry.isOpenEnd() && !rowEntry.isTotal()
                     && (!rowEntry.isLeadSpan() || rows.getCount() <= 1 && (rows.getCount() != 1 || rows.rawAt( 0 ).isTransient()))
                     && (rowFlags[r] || anyColumn) && (!rowEntry.isFlagged() || rows.isDataItem( rowEntry )) )
                {
                    for ( int c = 0; c < columnCount; c++ )
                    {
                        if ( headers == null )
                        {
                            ChainNode columnEntry = columns.getItem( c );
                            // In grid mode a column qualifies by the same plain-line rules, and
                            // the pair needs its row or its column flagged.
                            if ( !columnEntry.isCells() && !columnEntry.isOpenEnd() && !columnEntry.isTotal()
                                 && (!columnEntry.isLeadSpan()
                                     || columns.getCount() <= 1 && (columns.getCount() != 1 || columns.rawAt( 0 ).isTransient()))
                                 && (rowFlags[r] || colFlags[c]) )
                            {
                                setChanged( false );
                                applyConditionAt( r, c, -1, null, 0 );
                            }
                        }
                        else
                        {
                            // In single-axis mode a field slot qualifies when it is not transient,
                            // is conditional and its row is flagged; the merge type is 1 for a row
                            // axis and 2 otherwise.
                            BaseField entry = rows.rawAt( c );
                            if ( !entry.isTransient() && rowFlags[r] && ((FormulaChain)entry).isConditional() )
                            {
                                setChanged( false );
                                applyConditionAt( r, c, -1, (FormulaChain)entry, headers.isRowAxis() ? 1 : 2 );
                            }
                        }
                    }
                }
            }

            // The scratch arrays are released, so they are null again outside this method.
            cellFormulas = null;
            rowFlags = null;
            colFlags = null;
        }
    }

    protected void applyConditionAt(int row, int column, int index, FormulaChain chain, int mergeType) {
        // index and chain reach calc.evaluate only when lookupHelper finds a condition.
        CellCondition condition = lookupHelper( row, column, mergeType );
        if ( condition != null )
        {
            calc.evaluate( row, column, condition, index, chain, mergeType );
        }
    }

    @Override
    protected void gatherConditions(ConditionList list, RangeBase ref) {
        Worksheet ws = worksheet();
        // A reference covering all of mergeBounds adds a whole merge condition. A partial overlap
        // adds one limited to the intersection, in offsets from mergeBounds' top-left, with last
        // row and column set only when the overlap stops short of the bottom or right edge. Bounds
        // rows 4 to 20 and columns 2 to 9 against rows 6 to 10 and columns 1 to 5 give first row
        // 2, first column 0, last row 6 and last column 3.
        if ( mergeBounds != null )
        {
            if ( ref.containsRange( mergeBounds ) )
            {
                list.add( CellCondition.createMerge( ws, false ) );
            }
            else if ( ref.intersects( mergeBounds ) )
            {
                CellCondition condition = CellCondition.createMerge( ws, true );
                bounds.assign( ref );
                bounds.intersect( mergeBounds );
                condition.setFirstRow( bounds.getTop() - mergeBounds.getTop() );
                condition.setFirstColumn( bounds.getLeft() - mergeBounds.getLeft() );
                if ( bounds.getBottom() < mergeBounds.getBottom() )
                {
                    condition.setLastRow( bounds.getBottom() - mergeBounds.getTop() );
                }
                if ( bounds.getRight() < mergeBounds.getRight() )
                {
                    condition.setLastColumn( bounds.getRight() - mergeBounds.getLeft() );
                }
                list.add( condition );
            }
        }

        // Ranges add a range condition only when the reference covers the whole data region; a
        // partial overlap adds nothing here.
        if ( rangeCount() > 0 )
        {
            Range region = region();
            if ( ref.containsRange( region ) )
            {
                list.add( CellCondition.createRange( ws, false, false ) );
            }
            else if ( !ref.intersects( region ) )
            {
            }
        }
    }

    protected void invalidateRanges() {
        for ( int i = 0; i < rangeCount(); i++ )
        {
            rangeAt( i ).invalidate();
        }
    }

    /**
     * True when any range's owner chain is special; needsPropagation answers with this.
     */
    protected boolean hasSpecialRanges() {
        for ( int i = 0; i < rangeCount(); i++ )
        {
            if ( rangeAt( i ).getOwner().isSpecial() )
            {
                return true;
            }
        }
        return false;
    }

    protected void applySpecialCell(int row, int column) {
        ChainNode rowEntry = worksheet().secondaryRows().getItem( row );
        ChainNode columnEntry = worksheet().primaryRows().getItem( column );
        // Runs when both lines have indexes and the range they resolve to is special: the row's
        // flagged range first, then the column's, then range 0 when it is the only range. That
        // range's formula cell entries are recomputed for the cell.
        if ( rowEntry.getIndex() != -1 && columnEntry.getIndex() != -1
             && (rangeCount() == 1 && rangeAt( 0 ).getOwner().isSpecial()
                 || rowEntry.hasFlag() && rangeAt( rowEntry.getOrderValue() ).getOwner().isSpecial()
                 || columnEntry.hasFlag() && rangeAt( columnEntry.getOrderValue() ).getOwner().isSpecial()) )
        {
            DataItem range;
            if ( rowEntry.hasFlag() && rangeAt( rowEntry.getOrderValue() ).getOwner().isSpecial() )
            {
                range = rangeAt( rowEntry.getOrderValue() );
            }
            else if ( columnEntry.hasFlag() && rangeAt( columnEntry.getOrderValue() ).getOwner().isSpecial() )
            {
                range = rangeAt( columnEntry.getOrderValue() );
            }
            else
            {
                range = rangeAt( 0 );
            }
            calc.recalcDependents( row, column, ((FormulaCell)range.getOwner().getCell()).entries(), null, 0 );
        }
    }

    protected void applySpecialRow(int index, SpillRange headers, int mode) {
        ChainNode entry = headers.getItem( index );
        if ( entry.getIndex() != -1 && rangeCount() != 0 )
        {
            // With headers in range mode only range 0 is checked; otherwise the loop runs
            // rangeCount times, each time on the range at the entry's order value.
            int count = headers.isRangeMode() ? 1 : rangeCount();
            for ( int i = 0; i < count; i++ )
            {
                DataItem range = rangeAt( !headers.isRangeMode() && rangeCount() > 0 ? entry.getOrderValue() : i );
                if ( range.getOwner().isSpecial() )
                {
                    calc.recalcDependents( index, 0, ((FormulaCell)range.getOwner().getCell()).entries(), headers, mode );
                }
            }
        }
    }

    /**
     * Returns the first range whose owner is the chain, or -1; a chain with several ranges reports
     * its earliest.
     */
    protected int indexOfOwner(FormulaChain chain) {
        for ( int i = 0; i < rangeCount(); i++ )
        {
            if ( rangeAt( i ).getOwner() == chain )
            {
                return i;
            }
        }
        return -1;
    }

    protected void linkEntries(ChainNode rowEntry, ChainNode columnEntry) {
        // calc.updateLinked takes the column entry first.
        calc.updateLinked( columnEntry, rowEntry );
    }

    protected void assignEntry(SpillRange headers, ChainNode entry, DataItem range) {
        calc.updateRow( headers, entry, range );
    }

    public DataItem tryAddRange(FormulaChain chain) {
        // A CellException from adding turns into a null result.
        try
        {
            return addRange( chain );
        }
        catch ( CellException e )
        {
            return null;
        }
    }

    //---------------------------------------------------------------------------------------------
    // The data area as the pivot sheet, its axes and the record readers reach it: the data fields
    // are the ranges, the summaries are kept by the calculator.
    //---------------------------------------------------------------------------------------------

    private boolean enabled = true;

    /**
     * Set when addRecord or addCell takes a record, cleared by endLayout and resetCells;
     * hasLiveCells reports it.
     */
    private boolean live;

    /**
     * Records waiting for their lines to be placed, each held as row line, column line and record
     * number; flushCells consumes them and resetCells discards them.
     */
    private final java.util.ArrayList<Object[]> pendingCells = new java.util.ArrayList<Object[]>();

    /**
     * The accessors below expose the same range list under several names; their counts and
     * positions agree with rangeCount and rangeAt.
     */
    public int getValueCount() {
        return rangeCount();
    }

    public PivotValue getValueAt(int index) {
        return rangeAt( index );
    }

    public DataItem getDataItem(int index) {
        return rangeAt( index );
    }

    public int getConditionCount() {
        return rangeCount();
    }

    public int getItemCount() {
        return rangeCount();
    }

    public int ruleCount() {
        return rangeCount();
    }

    public DataItem ruleAt(int index) {
        return rangeAt( index );
    }

    public DataField getField(int index) {
        return rangeAt( index );
    }

    public int indexOfValue(PivotValue value) {
        return ranges.indexOf( value );
    }

    public void ensureCapacity(int count) {
        ranges.ensureCapacity( count );
    }

    /**
     * The position of the data field whose name is the text, or -1.
     */
    public int indexOf(com.mirafen.collation.TextBuffer text) {
        return indexOfCaption( new StringSink( text.toString() ) );
    }

    public int indexOfName(StringSink name) {
        return indexOfKey( name );
    }

    /**
     * The position of the data field whose name or caption is the text, or -1.
     */
    public int indexOfCaption(StringSink caption) {
        // Keys are matched first; only when no range has the key are the labels compared with the
        // worksheet's collation source, the loop stopping at the first match.
        int index = indexOfKey( caption );
        for ( int i = 0; index < 0 && i < rangeCount(); i++ )
        {
            if ( rangeAt( i ).getLabel( true ).compare( worksheet().getCollationSource(), caption, true ) == 0 )
            {
                index = i;
            }
        }
        return index;
    }

    /**
     * Adds a data field summarizing the field by the function (0 sum to 10 varp), shown as showAs;
     * a null name takes the function's caption of the field.
     */
    public DataItem addDataItem(FormulaChain field, short function, int showAs, StringSink name) throws CellException {
        DataItem item = addRangeAt( field, function, showAs, name );
        // As in attachTo: when the count reaches two, the cell rules are notified.
        if ( rangeCount() == 2 )
        {
            worksheet().getCellRules().setChanged( null, currentView(), worksheet().getLayout() );
        }
        return item;
    }

    /**
     * Moves the data field at the position from to the position to.
     */
    public void move(int from, int to) {
        moveRange( from, to );
    }

    /**
     * The values field: the field that stands for the data fields on an axis.
     */
    public SelectionView getDataLabel() {
        return currentView();
    }

    public RangeSelection getView() {
        return this;
    }

    /**
     * The field whose label or value is at the cell.
     */
    public ArrayBase.Cell getCellAt(int row, int column) {
        // Entries that are not ArrayBase cells, and null, fall back to the values view.
        BaseField entry = entryAt( row, column );
        return entry instanceof ArrayBase.Cell ? (ArrayBase.Cell)entry : currentView();
    }

    public void copy(RangeSelection source, CopyInfo info) {
        copyFrom( source, info );
        // copyFrom does not carry enabled, so it is copied here.
        enabled = source.enabled;
    }

    /**
     * The number format a data field of the function takes when it has none of its own: the format
     * of its field, except for counts, which take none.
     */
    public StringSink defaultFormat(FormulaChain base, short function, StringSink format) {
        if ( function == 1 || function == 6 )
        {
            return format;
        }
        StringSink own = base.getFormat();
        return own != null ? own : format;
    }

    /**
     * Called when the second data field arrives: the values field takes its place on the axis the
     * layout keeps it on.
     */
    protected void setChanged(SelectionBase from, SelectionView view, Object layout) throws CellException {
        // Only a values view without an owner is placed, at the worksheet's data position on its
        // data axis; a view that is already placed is left alone.
        if ( view.getOwnerSelection() == null )
        {
            worksheet().getDataAxis().attachTo( from, view, worksheet().getDataPosition(), false );
        }
    }

    //---------------------------------------------------------------------------------------------
    // Totals of the lines of one axis, for sorting and filtering its items by value
    //---------------------------------------------------------------------------------------------

    /**
     * Starts totalling the lines of the axis.
     */
    public void beginLayout(SpillRange axis) throws RangeException {
        // Calls clearItems on the range list and restarts the calculator on this axis.
        resetWith( axis );
    }

    public void endLayout() {
        // Only live goes false here; the totals stay in the calculator.
        live = false;
    }

    /**
     * Adds the values of the record to the totals of the line.
     */
    public void addRecord(CellSpan line, CellSpan other, int record) {
        // The line's id, not its position, addresses the calculator; id -1 or an empty range list
        // accumulates nothing.
        int id = ((ChainNode)line).getId();
        if ( rangeCount() > 0 && id != -1 )
        {
            calc.accumulate( id, 0, record );
            live = true;
        }
    }

    /**
     * Computes the value of the calculated data field for the line.
     */
    public void addFormulaValue(SpillRange axis, CellSpan line, PivotValue value) {
        // Every position holding the line is recomputed, and only for a special source field; the
        // merge type is 1 for row-mode axes and 2 otherwise.
        int count = axis.itemCount();
        for ( int i = 0; i < count; i++ )
        {
            if ( axis.getItem( i ) == line && value.getSourceField().isSpecial() )
            {
                calc.recalcDependents( i, 0, ((FormulaCell)value.getSourceField().getCell()).entries(), axis,
                    axis.isRowMode() ? 1 : 2 );
            }
        }
    }

    /**
     * Ends the totals of an item line: they are added to the totals of the lines that total it.
     */
    public void finishItem(CellSpan line) {
        // mergeTiles receives each child's tile first and the line's tile second, skipping
        // children without an id and those sharing the line's id.
        ChainNode node = (ChainNode)line;
        if ( rangeCount() == 0 || node.getId() == -1 )
        {
            return;
        }
        double[] tile = calc.getTile( node.getId(), 0 );
        int offset = calc.tileOffset( node.getId(), 0 );
        for ( int i = 0; i < node.childCount(); i++ )
        {
            ChainNode total = node.childAt( i );
            if ( total.getId() != -1 && total.getId() != node.getId() )
            {
                calc.mergeTiles( calc.getTile( total.getId(), 0 ), calc.tileOffset( total.getId(), 0 ), tile, offset );
            }
        }
    }

    /**
     * Hides the lines of the axis the conditions of the pivot sheet filter out.
     */
    public void applyFilters(SpillRange axis) {
        // Runs applyConditions in single-axis mode on the axis.
        applyConditions( axis );
    }

    /**
     * True when a data field shows a running total (display 4).
     */
    public boolean hasRunningTotals() {
        for ( int i = 0; i < rangeCount(); i++ )
        {
            if ( rangeAt( i ).getVariant() == 4 )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the totals of the line at the index into running totals: the totals of the line before
     * it on the axis are added.
     */
    public void computeRunning(int index, SpillRange axis, int direction) {
        // Position 0 and positions past the last line are ignored, as are lines without ids and
        // neighbours whose getCol differ; the line's own tile is passed to mergeTiles first and
        // the previous line's second.
        if ( index <= 0 || index >= axis.itemCount() )
        {
            return;
        }
        ChainNode line = axis.getItem( index );
        ChainNode previous = axis.getItem( index - 1 );
        if ( line.getId() == -1 || previous.getId() == -1 || line.getCol() != previous.getCol() )
        {
            return;
        }
        calc.mergeTiles( calc.getTile( line.getId(), 0 ), calc.tileOffset( line.getId(), 0 ),
            calc.getTile( previous.getId(), 0 ), calc.tileOffset( previous.getId(), 0 ) );
    }

    /**
     * The total of the data field at the position for the line with the id, as lines sorted by the
     * field's values are ordered (sort 1 descending).
     */
    public double evaluate(int lineId, int kind, int cacheField, int position, int sort) {
        // No ranges or a negative line id give 0; otherwise the function of the range at the
        // position is passed, with the sort value turned into a boolean.
        if ( rangeCount() == 0 || lineId < 0 )
        {
            return 0;
        }
        return computeValue( lineId, kind, cacheField, rangeAt( position ).getFunction(), sort != 0 );
    }

    //---------------------------------------------------------------------------------------------
    // Summaries of the data cells
    //---------------------------------------------------------------------------------------------

    /**
     * Drops every summary and starts the summaries of the whole table.
     */
    public void resetCells() throws CellException {
        // Pending records go with the summaries, so a later flush sums nothing from before the
        // reset.
        clearRanges();
        pendingCells.clear();
        live = false;
    }

    /**
     * Adds the values of the record to the cell of the row line and the column line. The lines
     * take their places only once every record was read, so the record is summed then.
     */
    public void addCell(CellSpan row, CellSpan column, int record) {
        // Records are only queued and reach the calculator at the next flushCells, after the lines
        // have their places; with no ranges the record is ignored.
        if ( rangeCount() > 0 )
        {
            pendingCells.add( new Object[] { row, column, Integer.valueOf( record ) } );
            live = true;
        }
    }

    /**
     * Sums the records read since the last layout into the cells of the lines they fall in; lines
     * that did not keep a place on their axis are left out.
     */
    private void flushCells() {
        // A record counts only when both its lines still sit at their own index on their axes; it
        // is then added for every pair of lines sharing the row id and the column id. A row id
        // held by 2 row lines and a column id held by 1 column line gives 2 fillAnchors calls.
        if ( pendingCells.isEmpty() )
        {
            return;
        }
        SpillRange rows = worksheet().secondaryRows();
        SpillRange columns = worksheet().primaryRows();
        java.util.HashMap<Integer, java.util.List<ChainNode>> rowLines = linesById( rows );
        java.util.HashMap<Integer, java.util.List<ChainNode>> columnLines = linesById( columns );
        for ( Object[] cell : pendingCells )
        {
            ChainNode row = (ChainNode)cell[0];
            ChainNode column = (ChainNode)cell[1];
            if ( isPlaced( rows, row ) && isPlaced( columns, column ) )
            {
                // The record counts in the cells of every data field: the lines of the other data
                // values share the line's id.
                for ( ChainNode r : sameLines( rowLines, row ) )
                {
                    for ( ChainNode c : sameLines( columnLines, column ) )
                    {
                        fillAnchors( c, r, ((Integer)cell[2]).intValue() );
                    }
                }
            }
        }
        // The queue empties after one flush, so each record is summed once.
        pendingCells.clear();
    }

    private static java.util.HashMap<Integer, java.util.List<ChainNode>> linesById(SpillRange axis) {
        java.util.HashMap<Integer, java.util.List<ChainNode>> lines = new java.util.HashMap<Integer, java.util.List<ChainNode>>();
        for ( int i = 0; i < axis.itemCount(); i++ )
        {
            ChainNode line = axis.getItem( i );
            if ( line.getId() != -1 )
            {
                // Lines are grouped by id in axis order; lines with id -1 are left out.
                lines.computeIfAbsent( Integer.valueOf( line.getId() ), k -> new java.util.ArrayList<ChainNode>() ).add( line );
            }
        }
        return lines;
    }

    private static java.util.List<ChainNode> sameLines(java.util.HashMap<Integer, java.util.List<ChainNode>> lines, ChainNode line) {
        // A line whose id is -1 or absent from the map stands alone.
        java.util.List<ChainNode> same = line.getId() != -1 ? lines.get( Integer.valueOf( line.getId() ) ) : null;
        return same != null ? same : java.util.Collections.singletonList( line );
    }

    private static boolean isPlaced(SpillRange axis, ChainNode line) {
        int index = line.getIndex();
        // Placed means the line still sits at the position its index names.
        return index >= 0 && index < axis.itemCount() && axis.getItem( index ) == line;
    }

    /**
     * Fills the cell of a row and a column line from the pinned items of filtered calculated
     * fields.
     */
    public void addTotal(CellSpan row, CellSpan column) {
        // Pending records are summed before the cell is linked.
        flushCells();
        if ( rangeCount() > 0 && row.getIndex() != -1 && column.getIndex() != -1 )
        {
            calc.updateLinked( column, row );
        }
    }

    /**
     * Computes the calculated fields of the cell of a row and a column line.
     */
    public void addPair(CellSpan row, CellSpan column) {
        // Pending records are summed before the pair is computed.
        flushCells();
        if ( rangeCount() > 0 && row.getIndex() != -1 && column.getIndex() != -1 )
        {
            linkEntries( (ChainNode)row, (ChainNode)column );
        }
    }

    /**
     * The axis the lines being totalled are on, or null for the whole table.
     */
    public void setTotalsSource(SpillRange source) throws CellException {
        // A null source leaves the calculator as it is.
        if ( source != null )
        {
            resetWith( source );
        }
    }

    /**
     * True when a data field is a calculated field, whose cells are computed once all records were
     * summed.
     */
    public boolean needsPropagation() {
        return hasSpecialRanges();
    }

    /**
     * Computes the calculated data field of the cell of the row line and the column line at the
     * positions.
     */
    public void propagate(int row, int column) {
        // Pending records are summed before the calculated field is recomputed.
        flushCells();
        applySpecialCell( row, column );
    }

    /**
     * True when a record was summed.
     */
    public boolean hasLiveCells() {
        return live && rangeCount() > 0;
    }

    //---------------------------------------------------------------------------------------------
    // The cells of the data area
    //---------------------------------------------------------------------------------------------

    public Range getRange() {
        return region();
    }

    /**
     * Computes the bounds of the data area for the new layout; the formats of the old one are
     * dropped with them.
     */
    public void clearRules() {
        // If prepare throws, the region is set to -1, -1, -2, -2, with bottom and right below top
        // and left.
        try
        {
            prepare();
        }
        catch ( CellException e )
        {
            region().setBounds2( -1, -1, -2, -2 );
        }
    }

    /**
     * Writes the values of the data area into the sheet.
     */
    public void render() {
        // Pending records are summed even while rendering is disabled; computeResults runs only
        // when enabled.
        flushCells();
        if ( enabled )
        {
            computeResults();
        }
    }

    public void collectConditions(ConditionList list, RangeBase range) {
        gatherConditions( list, range );
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Drops the data fields whose field was deleted and takes the others into the sheet again.
     */
    public void relink() {
        // Walking from the end keeps the indexes still to be visited valid while ranges are
        // removed; a range whose removal throws is still taken out of the list, and every
        // remaining range then rebinds to the worksheet.
        for ( int i = rangeCount(); --i >= 0; )
        {
            DataItem range = rangeAt( i );
            if ( range.getOwner().isDeleted() )
            {
                try
                {
                    removeRange( range );
                }
                catch ( CellException e )
                {
                    ranges.remove( range );
                }
            }
        }
        bindWorksheet( worksheet() );
    }

    public void reconnectTable(Worksheet sheet) {
        bindWorksheet( sheet );
    }

    public boolean validateMove(int firstRow, int firstColumn, int lastRow, int lastColumn) {
        try
        {
            // The RangeException of checkSelection is reported as false.
            return checkSelection( firstRow, firstColumn, lastRow, lastColumn );
        }
        catch ( RangeException e )
        {
            return false;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Handler
    //---------------------------------------------------------------------------------------------

    @Override
    public short getKind() {
        return getKindCode();
    }

    @Override
    public int indexOf(FormulaChain field) {
        return indexOfOwner( field );
    }

    /**
     * Drops the data fields made from the field.
     */
    public void removeNode(FormulaChain field, boolean release) {
        try
        {
            // release is passed as the flagged argument, so applyChanges runs on the field only
            // when it is true.
            detachEntry( field, release );
        }
        catch ( CellException e )
        {
            // A field that cannot be taken out keeps its data fields.
        }
    }

    /**
     * Adds a data field made from the field at the position.
     */
    @Override
    public void moveNode(CellHandler from, BaseField field, int position) {
        try
        {
            // A handler that is not a SelectionBase counts as no previous owner, and applyChanges
            // is requested in every case.
            attachTo( from instanceof SelectionBase ? (SelectionBase)from : null, field, position, true );
        }
        catch ( CellException e )
        {
            // A field the data area refuses stays where it was.
        }
    }

    @Override
    public void detachNode(FormulaChain field) {
        removeNode( field, false );
    }

    @Override
    public boolean acceptsItem(FormulaChain field, PivotItem item) {
        // Any non-null item is accepted for any field.
        return item != null;
    }

    @Override
    public boolean contains(int row, int column) {
        return isCovered( row, column );
    }

    @Override
    public boolean occupies(int row, int column) {
        // Unlike contains, reports false while there are no ranges.
        return rangeCount() > 0 && isCovered( row, column );
    }

    @Override
    public boolean edit(int row, int column, EditorCellState state) throws CellException {
        // Only secondary cells can be edited, and commitEdit always succeeds there.
        return isPrimaryCell( row, column ) && commitEdit( row, column, state );
    }

    /**
     * The range list seen as one field an axis can hold: count, rawAt and indexOfPart all read the
     * enclosing selection's ranges, so the view holds no items of its own.
     */
    public class SelectionView extends BaseField implements ArrayBase.Cell {
        /**
         * Set by activate and cleared by deactivate; activate does nothing while it is set.
         */
        boolean active = false;

        @Override
        public CellArray cloneFor(CopyInfo info) {
            // The clone is created on the selection info maps to, over the worksheet info maps
            // this view's sheet to.
            final Worksheet ws = (Worksheet)this.getSheet().getCell( info );
            return ((RangeSelection)getCell( info )).new SelectionView( ws );
        }

        @Override
        public int getOrder() {
            return -2;
        }

        @Override
        protected void refreshAll() {
            // Each range refreshes itself; the view has nothing else to refresh.
            final int size = count();
            for ( int i = 0; i < size; i++ )
            {
                rawAt( i ).refreshAll();
            }
        }

        private RangeSelection getOuter() {
            return RangeSelection.this;
        }

        @Override
        protected boolean isTransient() {
            return true;
        }

        @Override
        public StringSink getKey() {
            // Without a key of its own the view uses the sheet's root sink.
            StringSink ns = super.getKey();
            if ( ns == null )
                ns = this.getSheet().getRoot();
            return ns;
        }

        @Override
        protected void initFrom(Worksheet other) {
        }

        /**
         * Apply the current contents of the view to the underlying model
         */
        @Override
        protected void applyChanges() throws CollationException, CellException {
            // A view without an owner clears all ranges when there are two or more; one with an
            // owner stores the owner's kind code and its position on the sheet, the last position
            // stored as -1. With 4 fields on the axis, position 3 is stored as -1 and position 1
            // as 1.
            if ( getOwnerSelection() == null )
            {
                if ( count() > 1 )
                {
                    RangeSelection.this.ranges.clear();
                    RangeSelection.this.clearAll();
                }
            }
            else
            {
                getSheet().setSource( getOwnerSelection().getKindCode() );
                int index = getOwnerSelection().indexOfCell( this );
                getSheet().setPosition( index != getOwnerSelection().getCount() - 1 ? index : -1 );
            }
        }

        @Override
        protected int count() {
            return getOuter().rangeCount();
        }

        protected int indexOf(DataItem range) {
            return indexOfPart( (Slot)range );
        }

        @Override
        protected DataItem rawAt(int index) {
            return getOuter().rangeAt( index );
        }

        /**
         * Clears the existing item state, but not the field set.
         */
        @Override
        protected void reset() {
            super.reset();
            // The ranges' items are cleared after the base reset; the ranges themselves remain.
            RangeSelection.this.ranges.clearItems();
        }

        @Override
        protected boolean isRoot() {
            return true;
        }

        @Override
        protected boolean isReadOnly() {
            return true;
        }

        @Override
        protected boolean isExpandable() {
            return false;
        }

        @Override
        protected boolean isPersistent() {
            return true;
        }

        @Override
        public Slot entryAt(int index) {
            // Integer.MAX_VALUE selects the default item, range 0, instead of a position.
            return index != Integer.MAX_VALUE ? rawAt( index ) : getDefault();
        }

        @Override
        protected int indexOfPart(Slot p) {
            return RangeSelection.this.ranges.indexOf( p );
        }

        @Override
        protected int size() {
            return count();
        }

        @Override
        void activate() {
            // Locks every range from last to first and then the default range, which is range 0
            // once more.
            if ( !active )
            {
                int size = count();
                while ( --size >= 0 )
                {
                    rawAt( size ).lockIt();
                }

                getDefault().lockIt();
                active = true;
            }
        }

        @Override
        void deactivate() {
            // Unlocks every range and the default whether or not the view was active.
            int size = count();
            while ( --size >= 0 )
            {
                rawAt( size ).unlock();
            }
            getDefault().unlock();
            active = false;
        }

        @Override
        boolean isActive() {
            return active;
        }

        @Override
        public boolean toggleFlags(final int value) {
            boolean moved = false;
            final int size = count();

            // 0x0F locks all through activate, 0x00 unlocks all and relocks the only range when
            // there is one, and 0x08 unlocks all and locks the last range; moved reports whether
            // anything was locked.
            if ( value == 0x0F )
            {
                activate();

                moved = true;
            }
            else if ( value == 0x00 )
            {
                deactivate();

                if ( size == 1 )
                {
                    rawAt( 0 ).lockIt();
                    moved = true;
                }
            }
            else if ( value == 0x08 )
            {
                deactivate();

                if ( size > 0 )
                {
                    rawAt( size - 1 ).lockIt();
                    moved = true;
                }
            }
            // Alternating pattern: bit 0 for the first entry, then bits 1 and 2, bit 3 for the last
            else
            {
                // Bit 0 decides the first range, the middle ranges alternate between bits 1 and 2,
                // and the last range needs its own phase bit and bit 3. With 4 ranges and 0x0B,
                // ranges 0, 1 and 3 are locked and range 2 is not; with one range only bits 0 and
                // 3 count.
                deactivate();

                boolean flagValue = (value & 0x01) != 0;
                boolean phase = false;
                int index = 0;
                DataItem prev = rawAt( 0 );

                while ( ++index < size )
                {
                    final DataItem curr = rawAt( index );

                    if ( flagValue )
                    {
                        prev.lockIt();
                        moved = true;
                    }

                    prev = curr;
                    // flagValue now belongs to curr; the alternation starts at bit 1 for the
                    // second range.
                    flagValue = (value & (phase ? 0x04 : 0x02)) != 0;
                    phase = !phase;
                }

                if ( flagValue && (value & 0x08) != 0 )
                {
                    prev.lockIt();
                    moved = true;
                }
            }

            return moved;
        }

        //-----------------------------------------------------------------------------------------
        // The values field as a field of an axis
        //-----------------------------------------------------------------------------------------

        private StringSink name;

        /**
         * Shift applied by itemAt; release and a setSheetRange call without keep reset it to 0.
         */
        private int offset;

        public StringSink getName() {
            return name;
        }

        public void setName(StringSink name) {
            this.name = name;
        }

        /**
         * The data fields take their formats again.
         */
        public void reloadFormula() {
            refreshAll();
        }

        public RangeSelection getView() {
            return RangeSelection.this;
        }

        public int indexOfValue(PivotValue value) {
            return RangeSelection.this.indexOfValue( value );
        }

        @Override
        public int getItemCount() {
            return count();
        }

        @Override
        public PivotValue getItem(int index) {
            return rawAt( index );
        }

        public PivotValue getValue(int index) {
            return rawAt( index );
        }

        /**
         * The data field from the offset on at the index, kept within the data fields.
         */
        public PivotValue itemAt(int index) {
            // The shifted index is clamped to the data fields: with offset 2 and 3 ranges, index 5
            // gives 7 and then range 2, and index -4 gives range 0.
            int i = Math.max( 0, index + offset );
            return rawAt( Math.min( i, count() - 1 ) );
        }

        public int getOffset() {
            return offset;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        /**
         * The names of the data fields.
         */
        public Names getNames() {
            // A new Names is made on each call; it holds no state.
            return new Names();
        }

        @Override
        public boolean isDataField() {
            return true;
        }

        @Override
        public ArrayBase getOwner() {
            SelectionBase owner = getOwnerSelection();
            // Owners that are not ArrayBase report null.
            return owner instanceof ArrayBase ? (ArrayBase)owner : null;
        }

        @Override
        public void setOwner(ArrayBase owner) {
            setHandler( owner );
        }

        @Override
        public void setOwner(SpillRange owner) {
            setHandler( owner );
        }

        /**
         * The values field is the field an axis marks as locked.
         */
        @Override
        public boolean isLocked() {
            return true;
        }

        @Override
        public boolean isRange() {
            return true;
        }

        @Override
        public Slot getAllItem() {
            // Range 0 stands for all items; null when there are no ranges.
            return count() > 0 ? rawAt( 0 ) : null;
        }

        @Override
        protected DataItem getDefault() {
            return count() > 0 ? rawAt( 0 ) : null;
        }

        @Override
        public boolean showsAllItems() {
            return true;
        }

        @Override
        public String getCaption() {
            // A set name wins over the label; with neither, the caption is the empty string.
            StringSink label = name != null ? name : getLabel();
            return label != null ? label.toString() : "";
        }

        @Override
        public void update() {
            refreshAll();
        }

        @Override
        public void release() {
            offset = 0;
        }

        @Override
        public void setSheetRange(Sheet2 sheet, int top, int left, int bottom, int right, boolean keep) {
            // Only the offset is affected; keep true preserves it.
            if ( !keep )
            {
                offset = 0;
            }
        }

        /**
         * The names of the data fields, searched by text.
         */
        public class Names {
            /**
             * 0 when a data field has the name, -1 otherwise.
             */
            public int find(com.mirafen.collation.CollationSource source, com.mirafen.collation.TextBuffer text,
                boolean ignoreCase) {
                // Returns 0 rather than the position when a range matches; source and ignoreCase
                // are not used, since the enclosing indexOf compares keys and labels its own way.
                return RangeSelection.this.indexOf( text ) >= 0 ? 0 : -1;
            }
        }

        SelectionView(Worksheet ws) {
            super(ws);
        }
    }
}
