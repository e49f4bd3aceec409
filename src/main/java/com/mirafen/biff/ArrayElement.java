/*
 * Gives array elements a copy strategy for the collation arrays that hold them. In default copy
 * mode the strategy defers to its base class. Otherwise it reuses the elements already in the
 * target, copying into each one whose source has the same typeId and recycling the rest.
 * Subclasses supply typeId and recycle, and relocation is not supported.
 */
package com.mirafen.biff;

import com.mirafen.collation.CopyInfo;

/**
 * Base class for array elements.
 */
public abstract class ArrayElement extends com.mirafen.collation.AbstractArray {
	/**
	 * Array strategy that copies elements of the same type in place and
	 * recycles the others.
	 */
	public static class ArrayStrategy extends com.mirafen.collation.ArrayCopier.Strategy {
		@Override
		public int resolveCount(int length, int count, CopyInfo info) {
			// A copy that covers all keeps the caller's count; any other copy works over the whole
			// length.
			return info.coversAll() ? count : length;
		}
		@Override
		public void initialize(
			Object[] target,
			Object[] source,
			int length,
			com.mirafen.collation.ObjectArray owner,
			int start,
			CopyInfo info) {
			if (info.isDefault())
				super.initialize(target, source, length, owner, start, info);
		}
		@Override
		public void assign(
			Object[] target,
			Object[] source,
			int count,
			com.mirafen.collation.ObjectArray owner,
			int length,
			CopyInfo info) {
			if (info.isDefault())
				super.assign(target, source, count, owner, length, info);
			else {
				final ArrayElement[] s = (ArrayElement[])source;
				final ArrayElement[] d = (ArrayElement[])target;

				for (int i = 0; i < count; i++) {
					final ArrayElement ts = s[i];
					final ArrayElement td = d[i];

					// Empty target slots stay empty; for example, source types 1,2 over target
					// types 1,3 copy the first and recycle the second.
					if (td != null)
						if (ts != null && ts.typeId() == td.typeId())
							td.copy(ts, info);
						else
							td.recycle();
				}

				// Target elements past count have no source and are recycled.
				for (int i = count; i < length; i++)
					if (d[i] != null)
						d[i].recycle();
			}
		}
		@Override
		public void relocate(
			Object[] s,
			Object[] d,
			int i,
			com.mirafen.collation.ObjectArray owner,
			int length,
			CopyInfo info) {
			throw new UnsupportedOperationException();
		}
	}
	public static final ArrayStrategy s_arrayStrategy = new ArrayStrategy();
	
	ArrayElement() {
	}
	
	ArrayElement(ArrayElement toCopy, CopyInfo info) {
		super(toCopy, info);
	}
	
	/**
	 * Releases this element when it cannot take a copied value.
	 */
	abstract void recycle();
	
	abstract int typeId();
}
