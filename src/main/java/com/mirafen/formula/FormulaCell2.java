package com.mirafen.formula;

import com.mirafen.biff.CellSource;
import com.mirafen.biff.CellStyle2;
import com.mirafen.biff.CopyContext;
import com.mirafen.biff.Formula;
import com.mirafen.biff.Sheet2;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;

public class FormulaCell2 extends com.mirafen.biff.Cell implements CellSource
{
    static StringBuffer buffer = new StringBuffer();
    static StringSink lookup = new StringSink();

    public FormulaCell2 prev;
    public FormulaCell2 next;

    public int row;
    public short column;

    public FormulaCell formula;

    protected FormulaCell2(FormulaCell2 src, CopyInfo info)
    {
        super(src, info);
    }

    /**
     * A full copy clones this cell. A deep copy of a cell with one shared-formula record goes to
     * the superclass. Any other copy makes a new cell in the target.
     */
    @Override
    public CellArray newInstance(CopyInfo info)
    {
        if (info != null && info.isFullCopy())
            return new FormulaCell2(this, info);

        // The cast needs a CopyContext whenever info is not a full copy.
        CopyContext copyContext = (CopyContext) info;

        if (copyContext.isDeepCopy() && hasSharedFormula())
        {
            return super.newInstance(info);
        }

        // a copy bound to no sheet (the undo snapshot of a workbook) stays on the cell's sheet
        return new FormulaCell2(copyContext.getTarget() != null ? copyContext.getTarget() : book, null);
    }

    @Override
    public void copy(CopyableValue obj, CopyInfo info)
    {
        if (info != null && info.isFullCopy())
        {
            FormulaCell2 source = (FormulaCell2) obj;

            this.row = source.row;
            this.column = source.column;

            super.copy(source, info);

            // The formula is shared with the source, not duplicated.
            this.formula = source.formula;
        }
        else
            super.copy(obj, info);
    }

    @Override
    protected com.mirafen.biff.Cell copyInto(com.mirafen.biff.Cell cell, CopyInfo destination)
    {
        cell.copy(this, destination);
        return cell;
    }

    /**
     * True only when the formula has exactly one record and its opcode class is 2688.
     */
    private boolean hasSharedFormula()
    {
        if (formula == null || formula.head == null || formula.head.next != null)
            return false;

        return formula.head.getOpcodeClass() == 2688;
    }

    @Override
    protected void copyContents(com.mirafen.biff.Cell cell, CopyContext context)
    {
        super.copyContents(cell, context);

        FormulaCell2 other = (FormulaCell2) cell;

        row = other.row;
        column = other.column;

        FormulaCell otherFormula = other.formula;

        // A shared formula stores its base cell's position. Cells other than the base point at the
        // base cell's formula in this book instead of keeping their own copy.
        if (otherFormula.hasFlag8())
        {
            RelativeOffsetRecord record = (RelativeOffsetRecord) otherFormula.head;

            if (row != record.rowOffset || column != record.colOffset)
            {
                // share the formula of the base cell, copying it first if needed

                FormulaCell2 baseCell = (FormulaCell2) other.book.getCell(record.rowOffset, record.colOffset);
                FormulaCell2 thisBaseCell = (FormulaCell2) book.getCell(record.rowOffset, record.colOffset);

                // The base cell is created on first use, with a copy of the source base formula,
                // so later cells that share it reuse that one copy.
                if (thisBaseCell == null)
                {
                    thisBaseCell = (FormulaCell2) book.createCell(record.rowOffset, record.colOffset, false, true, true);
                    thisBaseCell.formula = (FormulaCell) (baseCell.getFormula().copyFor(context));  // Lazy creation
                }

                formula = thisBaseCell.formula;
                return;
            }
        }

        // The base cell itself, and cells without a shared formula, get their own copy of the
        // formula.
        formula = otherFormula.copyFor(context);
    }

    @Override
    public final int getColumn()
    {
        return column;
    }

    @Override
    public final Formula getFormula()
    {
        return formula;
    }

    @Override
    public final int getRow()
    {
        return row;
    }

    @Override
    public final boolean isDirty()
    {
        return formula.hasFlag4();
    }

    @Override
    public boolean needsRecalc()
    {
        return getRecalcLevel() >= 2;
    }

    /**
     * The cell belongs to an array formula (entered over a block) when its formula holds the
     * block.
     */
    @Override
    public boolean isArrayFormula()
    {
        return formula != null && formula.isArrayFormula();
    }

    @Override
    public com.mirafen.biff.Range getArrayRange()
    {
        if (!isArrayFormula())
            return null;
        RelativeOffsetRecord block = (RelativeOffsetRecord) formula.head;
        return new com.mirafen.biff.Range(block.getFirstRow(), block.getFirstColumn(), block.getLastRow(), block.getLastColumn());
    }

    /** a formula cell holds its formula (hasFlag8 of the formula tells a shared or array block) */
    @Override
    public final boolean hasFormula()
    {
        return formula != null;
    }

    @Override
    public final void setFormula(Formula formula)
    {
        this.formula = (FormulaCell) formula;
    }

    /**
     * Returns the old formula and resets the style index to the pool default.
     */
    public final Formula replaceFormula(Formula formula)
    {
        Formula replacedFormula = this.formula;
        this.formula = (FormulaCell) formula;

        setStyleIndex(book.getWorkbook().getDefaultStyle().getCode());

        return replacedFormula;
    }

    @Override
    public final void setPosition(int row, int col)
    {
        this.row = row;
        this.column = (short) col;
    }

    FormulaCell2(Sheet2 sheet, CellStyle2 style)
    {
        super(sheet, style);

        // Sheets of kind 2 get style flags 12288; all other sheets get 8192.
        this.styleFlags = sheet.sheetType != 2 ? (short) 8192 : (short) 12288;
        setStyleIndex(0xFFFF);
        // priority 65535 marks a cell not evaluated yet (see FormulaEvaluator.runLoop)
        setPriority(65535);
    }

    FormulaCell2(Sheet2 sheet, CellStyle2 style, int rowIndex, int columnIndex)
    {
        super(sheet, style);

        this.styleFlags = sheet.sheetType != 2 ? (short) 8192 : (short) 12288;
        setStyleIndex(0xFFFF);

        this.row = rowIndex;
        this.column = (short) columnIndex;
        setPriority(65535);
    }

    @Override
    public void markDirty(boolean dirty, boolean rename)
    {
        super.markDirty(dirty, rename);

        // Marking the cell dirty drops the formula's cached references.
        if (dirty)
            formula.clearRefs();
    }

    /** The recalc driver's bucket the cell is in (0, 1 or 2). */
    private byte level;

    /** Set from the start to the end of the cell's evaluation (see isPending). */
    private boolean evaluating;

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = (byte) level;
    }

    /**
     * Marks the start of the cell's evaluation: a formula that reads the cell while this lasts
     * reads it in a circle.
     */
    public void beginEval()
    {
        evaluating = true;
    }

    public void endEval()
    {
        evaluating = false;
    }

    @Override
    public boolean isPending()
    {
        return evaluating || super.isPending();
    }

    /**
     * Volatile formulas (NOW, RAND, ...) are evaluated on every recalculation.
     */
    public boolean isVolatile()
    {
        return formula != null && formula.hasFlag1();
    }

    public void markDirty()
    {
        markDirty(true, false);
    }

    public void clearDirty()
    {
        markDirty(false, false);
    }

    public void setErrorCode(short code)
    {
        setError(code);
    }

    /**
     * Keeps a text, boolean, error or empty result of the formula as the cell's value.
     */
    public void storeResult(CellRange result)
    {
        type = result.type;
        number = result.value;
        text = result.type == Cell.TEXT && result.text != null ? new StringSink(result.text) : null;
    }

    /**
     * The number format the cell is displayed with, or the general format.
     */
    public com.mirafen.collation.NumberFormat getNumberFormat()
    {
        com.mirafen.collation.NumberFormat format = style != null ? style.numberFormat : null;
        return format != null ? format : new com.mirafen.collation.NumberFormat(0, false);
    }

    public void setTarget(FormulaCell formula)
    {
        this.formula = formula;
    }

    public com.mirafen.biff.SourceTarget getTarget()
    {
        return formula;
    }

    void setValue(Cell source)
    {
        // If both are numbers only the value is copied. Otherwise the whole cell state is assigned
        // from the source.
        if (isNumber() && source.isNumber())
            number = source.value;
        else
            assignFrom(source);
    }

}
