/*
 * Wraps a CellRef and an optional text string as a copyable value node that the recalc engine can
 * read and re-point. The static parseReference and formatReference convert between text and
 * CellRef through the workbook's recalc engine. Both resolve against the given column and row, use
 * a CollationResult built from the workbook's collation and the option flags, and return null for
 * null input. newInstance, copy and compare support duplication: newInstance gives a node with
 * both fields null, copy fills it, and compare reports whether two nodes differ.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.FormatOptions;
import com.mirafen.collation.ValueNode;

/** Value node holding a cell reference. */
public class ReferenceValue extends
        ValueNode implements CellSource {
    
    /** Parses a reference string; a null string yields null. */
    static CellRef parseReference(
            Workbook context, String reference,
            int col, int row, FormatOptions options)
            throws CellException {
        if (reference == null) return null;
        return context.getRecalcEngine().parse(reference, context,
                null, col, row, 12288,
                null, new com.mirafen.collation.CollationResult(context.getCollation(), options.flags));
    }
    
    /**
     * Formats this node's own reference through formatReference; the result is null when no
     * reference is held.
     */
    String formatCell(Workbook context, int col, int row,
            FormatOptions options) {
        return formatReference(context, reference, col, row, options);
    }
    
    
    static String formatReference(Workbook context, CellRef reference_,
            int col, int row, FormatOptions options) {
        if (reference_ == null) return null;
        
        return context.getRecalcEngine().formatRef(reference_,context,
                null, col, row, new com.mirafen.collation.CollationResult(context.getCollation(), options.flags)).toString();
    }
    
    public CellRef reference;
    
    String text;
    
    @Override
    public CellArray newInstance(CopyInfo copyInfo) {
        return new ReferenceValue();
    }
    
    @Override
    public int compare(CopyableValue source) {
        
        // Returns only 0 (same reference and same text, where two nulls count as equal) or 1,
        // never a negative value; a source of another class fails this cast.
        ReferenceValue r = (ReferenceValue) source;
        
        int c = 0;
        // Example: this reference null and the other non-null sets c to 1; both null leaves c at
        // 0, and the text is checked next.
        if ((reference == null || r.reference == null
                ? (reference == null && r.reference == null
                        ? false
                        : true)
                        : !reference
                        .equals(r.reference))) c = 1;
        if ((text == null || r.text == null ? (text == null && r.text == null
                ? false
                : true) : !text.equals(r.text))) c = 1;
        return c;
    }
    
    @Override
    public void copy(CopyableValue source, CopyInfo copyInfo) {
        ReferenceValue r = (ReferenceValue) source;
        CellRef ref_ = r.reference;
        // The reference is re-created through copyFor, so copyInfo must be a CopyContext or the
        // cast fails; the text string is shared with the source.
        reference = ref_ == null ? null :
                ref_.copyFor((com.mirafen.biff.CopyContext) copyInfo);
        text = r.text;
    }
    
    public CellRef getReference() {
        return reference;
    }
    
    /** the reference, for the recalc engine */
    public SourceTarget getTarget() {
        // A non-null reference that is not a SourceTarget fails this cast; a null reference is
        // returned as null.
        return (SourceTarget) reference;
    }
    
    /** puts back a reference the recalc engine saved */
    public void setTarget(com.mirafen.formula.FormulaCell formula) {
        reference = formula;
    }
    
    /**
     * Whether a copy of the value must be made when the recalc engine re-points the reference
     * after a copy: only values that hold a reference do.
     */
    public boolean needsCopy() {
        return reference != null;
    }
    
    /**
     * Installs withRefence and returns the previous reference, so a caller can restore it with a
     * second swap.
     */
    public CellRef swapReference(CellRef withRefence) {
        CellRef r = reference;
        reference = withRefence;
        return r;
    }
    
}
