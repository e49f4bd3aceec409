package com.mirafen.pivot;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Group whose children are the values of its owner cell.
 */
public class RowGroup extends CellGroup {

    /**
     * The owner is fixed once and the second constructor argument is always null here;
     * expandChildren may later re-point a parent row's group at this owner.
     */
    RowGroup( Cell owner ) {
        super( owner, null );
    }

    /**
     * Creates a group for the copy of the owner cell made with the given info.
     */
    @Override
    public CellArray cloneFor( CopyInfo info ) {
        return new RowGroup(
            getOwnerCell().copyFor( info ));
    }

    @Override
    public void writeTo( CopyableValue out, CopyInfo info ) {
        super.writeTo( out, info );
    }

    @Override
    protected CellValue newCellFrom( com.mirafen.collation.Cell source, CollationSource info ) {
        // Always returns null: this group never builds cells from a collation source, its children
        // come only from the owner cell.
        return null;
    }

    @Override
    protected CellValue getFirstChild( int column ) {
        // First child by column is the owner's cell at that index, the same lookup getChildAt
        // uses.
        return getOwnerCell().cellAt( column );
    }

    @Override
    protected CellValue getLastChild( int column ) {
        // Last child by column uses the owner's offset lookup, matching getChildAtOffset.
        return getOwnerCell().cellAtOffset( column );
    }

    @Override
    protected int getChildCount() {
        // Child count and column count are both the owner's size, so the two never differ for this
        // group.
        return getOwnerCell().size();
    }

    @Override
    protected int getColumnCount() {
        return getOwnerCell().size();
    }

    @Override
    protected CellValue getChildAt( int index ) {
        return getOwnerCell().cellAt( index );
    }

    @Override
    protected CellValue getChildAtOffset( int offset ) {
        return getOwnerCell().cellAtOffset( offset );
    }

    @Override
    protected void clearState() {
        // nothing
    }

    @Override
    protected void expandChildren() {
        // Index 0 has no preceding row to link to; only later rows register and attach the sheet
        // row just before their own index.
        int index = getCellIndex();
        if (index > 0) {
            Cell parentRow = getOwnerCell().getSheet().rowAt( index - 1 );
            registerCell( parentRow );
            attachCell( parentRow );
            // The attached row's group is re-owned after attaching, so it resolves children
            // through this group's owner.
            parentRow.getGroup().setOwnerCell( getOwnerCell() );
        }
        // Runs even when no row was attached, so the owner is always ready for writing after
        // expansion.
        getOwnerCell().prepareForWrite();
    }
}
