package com.mirafen.biff;

import com.mirafen.collation.CopyInfo;

/**
 * Links a source and a target at workbook, sheet or row level. The high bits of flags record how
 * the base copy was made.
 */
public abstract class EditorAbstractBinding extends CopyInfo {

    private final static int
    	DEFAULT_STATE = 1;

    protected Sheet2
    	sourceCell,
    	targetCell;

    private Workbook
    	sourceRange,
    	targetRange;

    private Cell
    	sourceRow,
    	targetRow;

    private int
        flagsDefault = 1,
        bindState    = 1,
        rowIndex;

    private short flags = 0;

    public EditorAbstractBinding() {
        this(null);
    }

    protected EditorAbstractBinding(CopyInfo base) {
        super(base);
        // Bit 0x8000 marks a clone and 0x4000 a cell copy; isClone and isCellCopy read these bits
        // back.
        if (base != null)
            if (base.isClone())
                flags|=0x8000;
            else if (base.isCellCopy())
                flags|=0x4000;
    }

    public EditorAbstractBinding(Workbook a, Workbook b) {
        this();
        bindRanges(a, b);
    }

    public EditorAbstractBinding(Sheet2 a, Sheet2 b) {
        this();
        bindCells(a, b);
    }

    public boolean isSourceSame() {
        return ((flags == 0) && (bindState == 0));
    }

    public boolean isTargetSame() {
        return ((flags == 0) && (flagsDefault == 0));
    }

    public boolean isRowSame() {
        return ((flags == 0) && (rowIndex == 0));
    }

    public final boolean isTargetNull() {
        return (targetRange == null);
    }

    /**
     * Note the order of the arguments: a becomes the target and b the source. bindState is 1 only
     * when both are the same workbook.
     */
    protected void bindRanges(Workbook a, Workbook b) {
        sourceRange = b;
        targetRange = a;
        flagsDefault = 0;
        bindState   = (sourceRange != targetRange) ? 0 : 1;
        // The copy is attached only when the two workbooks differ.
        if (b != a)
            register(b, a);
    }

    /**
     * bindRanges sets flagsDefault to 0, so it must run first; flagsDefault is then put back to 1
     * when both sheets are the same.
     */
    protected void bindCells(Sheet2 a, Sheet2 b) {
        bindRanges(a.workbook, b.workbook);
        targetCell = a;
        sourceCell = b;
        if (b == a) {
            flagsDefault = DEFAULT_STATE;
        } else {
            register(b, a);
        }
    }

    protected void bindRows(Cell a, Cell b) {
        bindRanges(a.workbook, b.workbook);
        sourceRow = b;
        targetRow = a;
        // rowIndex is 1 when source and target are the same row and 0 otherwise; unbindRows
        // returns it to 1.
        rowIndex = (b != a) ? 0 : 1;
    }

    protected void unbindRows() {
        targetRow = null;
        sourceRow = null;
        rowIndex = 1;
    }

    protected short getFlags() {
        return flags;
    }

    public void setFlags(short f) {
        flags = f;
    }

    @Override
    public boolean isClone() {
        // Tests every bit above 0x7fff, which for a short means bit 0x8000, the sign bit.
        return (flags & ~0x7fff) != 0;
    }

    @Override
    public boolean isCellCopy() {
        return (flags & 0x4000) != 0;
    }

    public Sheet2 getSourceCell() {
        return sourceCell;
    }

    public Sheet2 getTargetCell() {
        return targetCell;
    }

    public Workbook getSourceRange() {
        return sourceRange;
    }

    public Workbook getTargetRange() {
        return targetRange;
    }
}
