package com.mirafen.biff;

/**
 * Fill operation that writes one fixed value into each finished cell and marks touched cells.
 */
class ShapeBinding extends FillOperation {
    
    com.mirafen.collation.NumberFormat target;
    
    ShapeBinding(Sheet2 dst, Range range, com.mirafen.collation.NumberFormat value) {
        super(dst,range);
        target = value;
    }
    
    @Override
    public void adjustCell(CellStyle2 style) {
        style.touched = true;
    }
    
    @Override
    public void finishCell(CellStyle2 refCellStyle) {
        // Every finished cell gets the same target number format object; nothing here copies it.
        refCellStyle.setNumberFormat(target);
        refCellStyle.touched = true;
    }
}
