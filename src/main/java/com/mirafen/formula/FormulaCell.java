/*
 * Represents a formula as a singly linked list of Token objects from head, with the tokens' flags
 * merged into flags and a hash cached from the tokens. Copying goes through resolveFor, copyFor
 * and copy, which rebuild the list for a CopyContext and pass it to the target engine's
 * adjustFormula; sameAs compares flags, hash and then each token. A one-token formula can be read
 * as a reference: applyTo moves or sets a Range and getRange and getFont return the sheet or
 * defined name. Token changes must reset the cached hash, as setOffsets does.
 */
package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.biff.DefinedName;
import com.mirafen.biff.Range;
import com.mirafen.biff.RefSource;
import com.mirafen.biff.Resolvable;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.SheetEvents;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

public class FormulaCell extends CellTypeFlags implements Resolvable, RefSource, com.mirafen.biff.FormulaSource, com.mirafen.biff.SourceTarget, com.mirafen.biff.CellRef
{

    /**
     * hashCode, resolveFor, setOffsets, copy and the row and column getters dereference it without
     * a null check.
     */
    public Token    head;

    /**
     * recomputeFlags keeps the top three bits (0xe0000000) and rebuilds the rest from the tokens;
     * setFlags clears bit 0x20000000.
     */
    public int      flags;

    public FormulaCell next;

    /**
     * 0 means not yet computed, so a formula whose hash works out to 0 is recomputed on each call.
     */
    public int      hash;

    /**
     * Returns this formula, or a shared copy of it when one of its tokens
     * needs copying for the given context.
     */
    public Resolvable resolveFor(CopyContext pe)
    {
        if (pe.isIdentity())
        {
            return this;
        }
        else if (!pe.copyAll())
        {
            // Without copyAll, a copy is made only if some token reports needsRecalc for the
            // context; otherwise this instance is shared.
            Token term = head;
            do
            {
                if (term.needsRecalc(pe))
                {
                    return ((CalcEngine)pe.getTargetBook()
                            .getRecalcEngine()).adjustFormula(copyFor(pe));
                }
            }
            while ((term = term.next) != null);
            return this;
        }
        // copyAll always yields a fresh copy passed through the target engine's adjustFormula.
        return ((CalcEngine)pe.getTargetBook().getRecalcEngine()).adjustFormula(copyFor(pe));
    }


    public boolean equals(CopyableValue jj)
    {
        // The argument must be a FormulaCell; any other CopyableValue fails the cast.
        return sameAs((FormulaCell)jj);
    }


    // applies a single reference token to the range; false for anything else
    public boolean applyTo(Range range)
    {
        if (head == null || head.next != null)
        {
            return false;  
        }

        switch (head.getOpcodeClass())
        {
        case 0x24:
        case 0x3a:
            // A relative row is added as an offset to both ends and wrapped into 20 bits; e.g.
            // rows 3..3 with offset 2 become 5..5, while a stored -4 gives 1048575.
            if (head.isRowRelative())
            {
                int delta = head.getFirstRow();
                range.setTop2((range.getTop2() + delta) & 0xfffff);
                range.setBottom((range.getBottom() + delta) & 0xfffff);
            }
            else
            {
                // An absolute row collapses the range to that single row.
                range.setTop2(head.getFirstRow());
                range.setBottom(head.getFirstRow());
            }

            if (head.isColumnRelative())
            {
                int delta = head.getFirstColumn();
                // Columns wrap into 14 bits (0..16383) the same way.
                range.setLeft2((range.getLeft() + delta) & 0x3fff);
                range.setRight((range.getRight() + delta) & 0x3fff);
            }
            else
            {
                range.setLeft2(head.getFirstColumn());
                range.setRight(head.getFirstColumn());
            }
            return true;

        case 0x3b:
        // Each of the four bounds has its own relative flag, so a range can mix relative and
        // absolute ends.
        case 0x25:
            if (head.isRowRelative())
            {
                range.setTop2((range.getTop2() + head.getFirstRow()) & 0xfffff);
            }
            else
            {
                range.setTop2(head.getFirstRow());
            }
            if (head.isColumnRelative())
            {
                range.setLeft2((range.getLeft() + head.getFirstColumn()) & 0x3fff);
            }
            else
            {
                range.setLeft2(head.getFirstColumn());
            }
            if (head.isLastRowRelative())
            {
                range.setBottom((range.getBottom() + head.getLastRow()) & 0xfffff);
            }
            else
            {
                range.setBottom(head.getLastRow());
            }
            if (head.isLastColumnRelative())
            {
                range.setRight((range.getRight() + head.getLastColumn()) & 0x3fff);
            }
            else
            {
                range.setRight(head.getLastColumn());
            }
            return true;
        }
        return false;
    }


    public DefinedName getFont()
    {
        if (head == null || head.next != null)
        {
            return null;  
        }

        // Only a single token of class 35 or 0x39 yields a defined name; anything else gives null.
        switch (head.getOpcodeClass())
        {
        case 35:
            return ((FunctionNode)head).name;

        case 0x39:
            return ((CellRefNode)head).name;
        }
        return null;
    }


    public Sheet2 getRange()
    {
        RangeRef2 rr;

        if (head == null || head.next != null)
        {
            return null;   
        }

        // All three classes fall through to the shared lookup below.
        switch (head.getOpcodeClass())
        {
        case 0x39:

        case 0x3a:

        case 0x3b:
            rr = head.getRangeRef();
            if (rr.store.sheet != null)
            {
                // The sheet is picked by the reference's startCol; a store without a sheet gives
                // null.
                return rr.store.sheet.getSheetForce(rr.startCol);
            }
            break;
        }
        return null;
    }


    public int hashCode()
    {
        // Built only while the cache is 0; each token adds itself through mixHash.
        if (hash == 0)
        {
            Token term = head;
            do
            {
                term.hashInto(this);
            }
            while ((term = term.next) != null);
        }
        return hash;
    }


    public final void mixHash(int aNum)
    {
        // Example: mixing 5 then 7 into 0 gives 5 and then 43 * 5 + 7 = 222.
        hash = 43 * hash + aNum;
    }


    public final boolean hasFlag4()
    {
        return (flags & 0x4) != 0;
    }


    public final boolean hasFlag1()
    {
        return (flags & 0x1) != 0;
    }


    public final boolean hasFlag40000()
    {
        return (flags & 0x40000) != 0;
    }


    public final boolean hasFlag2()
    {
        return (flags & 0x2) != 0;
    }


    public final boolean hasFlag8()
    {
        return (flags & 0x8) != 0;
    }


    public final boolean hasNoBasicFlags()
    {
        // True when bit 0x1 and bits 0x10 to 0x100 are all clear (mask 0x1f1).
        return (flags & 0x1f1) == 0;
    }


    public final boolean hasFlag8000()
    {
        return (flags & 0x8000) != 0;
    }


    /**
     * head must be a RelativeOffsetRecord; the cast fails otherwise.
     */
    public void setOffsets(SheetEvents ew,
            int fr,
            int fc,
            int lr,
            int lc)
    {
        // take the formula out of the engine's index while it changes,
        // then put it back if it was there
        RelativeOffsetRecord rec = ((RelativeOffsetRecord)head);
        CalcEngine ff = (CalcEngine)ew;
        boolean spliced = ff.cellIndex.remove(this);

        rec.rowOffset = fr;
        // fc and lc are stored as short, so only their low 16 bits are kept.
        rec.colOffset = (short)fc;
        rec.colOffsetBase = lr;
        rec.rowOffsetBase = (short)lc;
        // Reset so the hash is rebuilt from the new offsets when intern puts the formula back.
        this.hash = 0;

        if (spliced)
        {
            ff.cellIndex.intern(this);
        }
    }


    /**
     * A shared formula (read once for a block of cells) starts with the block's offsets.
     */
    /**
     * Whether the engine's formula table found no use of the formula since its last pass.
     */
    public boolean isStale()
    {
        return !isUsed();
    }

    /**
     * The formula's position among the live formulas of the table (used when they are written).
     */
    public void assignIndex(int index)
    {
        setIndex(index);
    }

    public com.mirafen.biff.CellRef copyWith(CopyContext context)
    {
        return (com.mirafen.biff.CellRef) resolveFor(context);
    }

    /**
     * Moves the range by the single reference the formula is; false when it is something else.
     */
    public boolean getRange(Range range)
    {
        return applyTo(range);
    }

    public boolean toRange(Range range)
    {
        return applyTo(range);
    }

    /**
     * An array formula (entered over a block of cells) starts with the block it covers, as a
     * shared formula does.
     */
    public boolean isArrayFormula()
    {
        return isShared();
    }

    /**
     * Drops what the formula keeps from its last evaluation (see FormulaCache); a plain formula
     * keeps nothing.
     */
    public void clearRefs()
    {
    }

    /**
     * Whether the formula calls HYPERLINK (function 359): its cell shows a link.
     */
    public boolean isHyperlinkFormula()
    {
        // An empty token list just returns false; only NameArgRecord and NameRefRecord tokens are
        // examined, and the first hit ends the search.
        for (Token t = head; t != null; t = t.next)
        {
            AnalysisFunction f = t instanceof NameArgRecord ? ((NameArgRecord) t).name
                : t instanceof NameRefRecord ? ((NameRefRecord) t).name : null;
            if (f != null && f.functionIndex == 359)
                return true;
        }
        return false;
    }

    /**
     * The formula is entered over the block (an array formula).
     */
    public void setArrayRange(SheetEvents events, int firstRow, int firstCol, int lastRow, int lastCol)
    {
        // Array and shared ranges are stored alike, in the head record's offsets.
        setOffsets(events, firstRow, firstCol, lastRow, lastCol);
    }

    public boolean isShared()
    {
        return head instanceof RelativeOffsetRecord;
    }

    public void setSharedRange(SheetEvents events, int firstRow, int firstCol, int lastRow, int lastCol)
    {
        setOffsets(events, firstRow, firstCol, lastRow, lastCol);
    }

    /**
     * Formulas that refer through the engine's shared link tables (3-D and external references)
     * are re-resolved when a workbook's engine state is copied (ChangeTracker).
     */
    public boolean isTracked()
    {
        return (flags & 0x40000) != 0;
    }

    public void updateDirty()
    {
        enabled = false;
        Token term = head;
        // enabled turns true at the first token reporting it and stays false for an empty list;
        // later tokens aren't consulted.
        while (term != null && !(this.enabled = term.getEnabled()))
        {
            term = term.next;
        }

    }


    protected int setFlags(int aFlags)
    {
        // Clears bit 0x20000000 and returns the stored value.
        return flags = (aFlags & 0xdfffffff);
    }


    final boolean sameAs(FormulaCell cell)
    {
        // Unequal flags or hashes rule out equality before any token is compared.
        if (flags != cell.flags || hashCode() != cell.hashCode())
        {
            return false;
        }

        Token s = cell.head;
        Token t = head;

        while (t != null)
        {
            if (s == null
                    || !t.sameAs(s))
            {
                return false;
            }
            s = s.next;
            t = t.next;
        }
        // A longer other list fails here.
        return s == null;
    }


    public void release()
    {
        // Goes on only when markReleased() returns true; then the base class and each token are
        // released.
        if (!markReleased())
        {
            return;  
        }

        super.release();

        for (Token term = head; term != null; term = term.next)
        {
            term.release();
        }
    }


    public final int getFirstRow()
    {
        return head.getFirstRow();
    }


    public final int getLastRow()
    {
        return head.getLastRow();
    }


    public final int getFirstCol()
    {
        return head.getFirstColumn();
    }


    public final int getLastCol()
    {
        return head.getLastColumn();
    }


    static final int combineFlags(Token aHead)
    {
        // OR of every token's flags; an empty list gives 0.
        int combinedFlags = 0;
        while (aHead != null)
        {
            combinedFlags |= aHead.getFlags();
            aHead = aHead.next;
        }
        return combinedFlags;
    }


    void recomputeFlags()
    {
        flags = (flags & 0xe0000000) |
                FormulaCell.combineFlags(head);
    }


    public Resolvable copyTo(CopyContext pe)
    {
        // Returns the same instance without copying, unlike copyFor.
        return this;
    }


    @Override
    public String toString()
    {
        return super.toString();
    }


    public CellArray newInstance(CopyInfo nr)
    {
        return new FormulaCell();
    }


    public FormulaCell copyFor(CopyContext pe)
    {
        // The new instance's hash stays 0, so it is rebuilt from the copied tokens on first use.
        FormulaCell fc = new FormulaCell();
        fc.copy(this, pe);
        return fc;
    }


    public void copy(CopyableValue jj, CopyInfo nr)
    {
        FormulaCell fc = (FormulaCell)jj;
        CopyContext fs = (CopyContext)nr;

        Token term2 = fc.head;
        // The source head must be non-null; each source token is converted with withContext and
        // appended in order.
        Token term = term2.withContext(fs);

        head = term;
        while ((term2 = term2.next) != null)
        {
            Token term4 = term2.withContext(fs);

            // Before a copy is appended, each token already in the new list is asked to replace
            // the source token with its copy; e.g. for A→B→C, A' is updated for B', then A' and B'
            // for C'.
            Token term3 = head;
            while (term3 != null)
            {
                term3.replaceNext(term2,
                        term4);
                term3 = term3.next;
            }

            term.next = term4;
            term = term4;
        }
        // Flags come from the source, minus the bit setFlags clears.
        setFlags(fc.flags);
    }

}
