package com.mirafen.biff;

/**
 * Fill operation that writes one fixed value into each finished cell and marks touched cells.
 */
class ShapeBinding extends FillOperation {
    
    com.mirafen.collation.FormatCombination target;
    
    ShapeBinding(Sheet2 dst, Range range, com.mirafen.collation.FormatCombination value) {
        super(dst,range);
        target = value;
    }
    
    @Override
    public void adjustCell(CellStyle2 style) {
        style.touched = true;
    }
    
    @Override
    public void finishCell(CellStyle2 refCellStyle) {
        // Every finished cell gets the same target value object; nothing here copies it.
        refCellStyle.value = target;
        refCellStyle.touched = true;
    }
}
