/*
 * A pooled pair of PartSets bound to a CalcEngine. resolve maps a pair into the engine of the copy
 * context's workbook: when a copy is required, or a fresh registering context meets a pair with no
 * first set, it interns a new pair whose first set is null and whose second set is an
 * engine-interned PartSet of the same type. It then registers the pair when the context asks for
 * it. Pairs compare equal only when both sets are the same objects, and release also releases both
 * sets.
 */
package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.biff.Listenable;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.PooledValue;

public class ViewPair extends PooledValue implements Listenable {
    public PartSet first, second;
    public CalcEngine engine;
    NestedArray nested;
    boolean marked;

    public ViewPair(PartSet first, PartSet second, CalcEngine engine) {
        this.first = first;
        this.second = second;
        this.engine = engine;
    }

    public ViewPair resolve(CopyContext x) { return resolve(this, x); }
    
    static ViewPair resolve(ViewPair from, CopyContext x) {
        Workbook source = x.getWorkbook();
        if(source != null) {
            CalcEngine engine = (CalcEngine) source.getRecalcEngine();
            if(x.requiresCopy() || (x.shouldRegister() && x.isFresh() && from.first == null)) {
                PartSet first = null;
                PartSet second = null;
                if(from.second != null) {
                    PartSet scratch = new PartSet(from.second.type);
                    // Interning returns an existing set of the same type or the scratch itself;
                    // only a newly added scratch triggers engine.hasRedo().
                    second = (PartSet) engine.partSets.intern(scratch);
                    if(scratch == second) engine.hasRedo();
                }
                ViewPair scratch = new ViewPair(first, second, engine);
                from = (ViewPair) engine.viewPairs.intern(scratch);
            } if(x.shouldRegister()) engine.register(from);
        }
        // Registration is a separate check, applied to the resolved pair whether or not a new one
        // was interned; without a workbook the pair comes back unchanged.
        return from;
	}

	/**
	 * New instances share the same set references, and copy adds nothing to them.
	 */
	@Override
	public CellArray newInstance(CopyInfo context) { return new ViewPair(first, second, engine); }

	@Override
	public void copy(CopyableValue s1, CopyInfo cx) { }

    @Override
    public int compare(CopyableValue arg0) {
        ViewPair set = (ViewPair) arg0;
        return first == set.first && second == set.second ? 0 : 1;
    }

    @Override
    public void release() {
        super.release();
        if(first != null) first.release();
        if(second != null) second.release();
    }
}
