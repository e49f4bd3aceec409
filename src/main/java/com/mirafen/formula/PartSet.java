/*
 * A pooled holder for an array of PartWriter objects tagged with a PartType. compare gives 0 when
 * the types are equal and 1 otherwise, so two sets of the same type match whatever their parts
 * are. newInstance makes an empty set of the same type, and copy fills it with a new array holding
 * the same writer references.
 */
package com.mirafen.formula;

import com.mirafen.biff.PartWriter;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.PartType;
import com.mirafen.collation.PooledValue;

public class PartSet extends PooledValue {
    public PartWriter[] parts;
    public PartType type;

    public PartSet(PartType type) { this.type = type; }

	@Override
	public int compare(CopyableValue arg0) {
        PartSet set = (PartSet) arg0;
        return type.equals(set.type) ? 0 : 1;
	}
	@Override
	public CellArray newInstance(CopyInfo context) { return new PartSet(type); }
	@Override
	public void copy(CopyableValue s1, CopyInfo cx) {
        PartSet src = (PartSet)s1;
        PartWriter[] copy = new PartWriter[src.parts.length];
        System.arraycopy(src.parts, 0, copy, 0, src.parts.length);
        this.parts = copy;
	}
}
