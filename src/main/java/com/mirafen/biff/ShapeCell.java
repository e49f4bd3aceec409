/*
 * Holds a shape's cell reference, the column and row it was resolved against, and a label, as an
 * identified value. Each change of reference or range draws a fresh id from primaryIds through
 * assignId, and each label change draws one from secondaryIds. setReference parses its text with
 * the host's workbook and options, so both constructors keep the host.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.IdentifiedValue;

public class ShapeCell extends IdentifiedValue implements ShapeIdSource {
    
    private CellRef range;
    private int row;
    private int column;
    private String label;
    private ShapeHost workbook;
    
    /**
     * The copy constructor shares the original's workbook, so setReference works on such a copy.
     */
    protected ShapeCell(final ShapeCell m, CopyInfo copyInfo) {
        super(m, copyInfo);
        workbook = m.workbook;
    }
    
    public ShapeCell(final ShapeHost host) {
        super(host);
        workbook = host;
    }
    
    @Override
    public void resetIdentity() {
        super.resetIdentity();
    }
    
    @Override
    public CellArray newInstance(CopyInfo copyInfo) {
        return new ShapeCell(this,copyInfo);
    }
    
    public String getLabel() {
        return label;
    }
    
    public void setReference(String reference, int column, int row) 
        throws CellException {
        // Parsing runs before assignId, so a CellException leaves the id, range, column and row
        // untouched; a null reference string stores a null range.
        CellRef range = 
            ReferenceValue.parseReference(workbook.getWorkbook(),
                    reference, column, row,
                    workbook.getOptions().derive(536870912));
        this.assignId(primaryIds, true);
        this.range = range;
        this.column=column;
        this.row=row;
    }
    
    public void setLabel(String label) {
        this.assignId(secondaryIds, true);
        this.label = label;
    }   
    
    public CellRef getRange() {
        return range;
    }
    
    public void setRange(CellRef range, int column, int row) {
        this.assignId(primaryIds, true);
        this.range = range;
        this.column=column;
        this.row=row;
    }
    
    @Override
    public String toString() {
        return super.toString();
    }
    
    /** Ensure allocator is of a legal type */
    @Override
    public void checkAllocator(Allocator allocator) 
    throws BadArgumentException {
        // Only IdAllocator instances pass; IdAllocator is the nested class of ShapeIdSource, which
        // this class implements.
        if (!(allocator instanceof IdAllocator)) {
            throw new BadArgumentException();
        }
    }
    
    @Override
    public void copy(CopyableValue source, CopyInfo copyInfo) {
        ShapeCell m = (ShapeCell) source;
        // The range is shared with the source rather than re-created, and these fields are set
        // before super.copy runs.
        range = m.range;
        row = m.row;
        column = m.column;
        label = m.label;
        super.copy(source, copyInfo);
        
    }
    
    @Override
    public int compare(CopyableValue facet, CopyInfo copyInfo) {
        int c = super.compare(facet, copyInfo);
        if (c != 0) return c;
        ShapeCell m = (ShapeCell) facet;
        // Range and label are compared by identity with ==, so two equal labels held in different
        // String objects give 1; the result is only 0 or 1.
        return (range == m.range && row == m.row &&
                column == m.column && label == m.label) ? 0 : 1;
    }
}
