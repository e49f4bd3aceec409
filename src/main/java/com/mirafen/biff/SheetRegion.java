/*
 * Models a rectangle on a sheet that registers itself in that sheet's cellGrid spatial index.
 * dirty follows cellGrid's onUpdate and onRefresh callbacks. While dirty is set, each bounds
 * mutator takes the region out of cellGrid, changes the bounds and puts it back. setBounds hands
 * the area over to children from computeChildren, which reset later settles together with their
 * siblings. flush cuts a chain of parent links.
 */
package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.SpatialIndex;

public class SheetRegion extends Range implements CellRecord
{

	private final Sheet2 sheet;
	private final Flag anchor;
	/**
	 * Fixed at construction and copied unchanged. The property methods below each test one of its
	 * bits.
	 */
	private final int flags;
	private transient boolean updating;
	private transient boolean notifying;
	private transient CellRecord parent;
	private transient RangeArray children;
	/**
	 * Set by setBounds, and by clearRange when b is false. setRange clears it again.
	 */
	private transient boolean detached;
	private boolean dirty;

	protected SheetRegion(final SheetRegion sheetRegion,
			final CopyInfo copyInfo)
	{
		// Transient fields are not copied here, so updating, dirty and detached start false. copy
		// may bring dirty across afterwards.
		super(sheetRegion, copyInfo);
		this.sheet = CellReferenceUtil.copyRef(
				sheetRegion.sheet, copyInfo);
		this.anchor = sheetRegion.anchor;
		this.flags = sheetRegion.flags;
	}

	public SheetRegion(final Sheet2 sheet, final int col,
			final int row, final int col2, final int row2,
			final Flag anchor, final int flags)
	{
		super(col, row, col2, row2);
		this.sheet = sheet;
		this.anchor = anchor;
		this.flags = flags;
		this.updating = true;
		this.dirty = false;
		this.notifying = false;
	}

	@Override
	public void copy(final CopyableValue copyableValue,
			final CopyInfo copyInfo)
	{
		super.copy(copyableValue, copyInfo);
		final SheetRegion sheetRegion = (SheetRegion)copyableValue;
		// dirty moves over only when copyInfo carries state, and a dirty copy on the same sheet is
		// marked attached.
		if (copyInfo.copiesState())
		{
			this.dirty = sheetRegion.dirty;
			if (copyInfo.isSameSheet() && this.dirty)
			{
				this.detached = false;
			}
		}
	}

	protected Sheet2 getSheet()
	{
		return this.sheet;
	}

	@Override
	public SpatialIndex.Entry.Anchor getAnchorType()
	{
		return this.anchor;
	}

	public Flag getStyle()
	{
		return this.anchor;
	}

	public void relink(final Range cellRange)
	{
		this.updating = false;
		// dirty is saved before clearRange, so the choice to add the region back does not depend
		// on anything the removal changes. Removing first means cellGrid never holds the region
		// while its bounds change. The mutators below follow the same order.
		final boolean dirty = this.dirty;
		if (this.dirty)
		{
			this.clearRange(this.sheet, true);
		}
		super.assignFrom(cellRange);
		if (dirty)
		{
			this.setRange(this.sheet, true);
		}
		this.updating = true;
	}

	@Override
	public void assignFrom(final Range cellRange)
	{
		// Routes assignment through relink, so it gets the same remove and re-add handling.
		this.relink(cellRange);
	}

	@Override
	public CellArray newInstance(final CopyInfo copyInfo)
	{
		return new SheetRegion(this, copyInfo);
	}

	public CellRecord copyWith(final CopyInfo copyInfo)
	{
		return (CellRecord)this.clone(copyInfo);
	}

	public CellRecord copyAt(final CopyInfo copyInfo, final int n,
			final int n2)
	{
		final CellRecord cellRecord = (CellRecord)this.clone(copyInfo);
		cellRecord.setPosition(n, n2);
		return cellRecord;
	}

	public Text getFormat()
	{
		return null;
	}

	public CellRecord withFormat(final Selection2 cellRange,
			final boolean b)
	{
		assert false;
		return null;
	}

	protected void onAttach()
	{
	}

	protected void onDetach()
	{
	}

	protected RangeArray computeChildren(final int n, final int n2, final int n3,
			final int n4)
	{
		return null;
	}

	protected CellRecord findSibling()
	{
		return null;
	}

	public boolean isDirty2()
	{
		return this.dirty;
	}

	public boolean isDetached()
	{
		return this.detached;
	}

	/**
	 * Whether the region is still attached to its sheet.
	 */
	public boolean isActive()
	{
		return !this.detached;
	}

	/**
	 * The bounds of the region.
	 */
	public Range getRange()
	{
		// Returns the region itself, not a copy.
		return this;
	}

	@Override
	public void onUpdate(final SpatialIndex baseObservable)
	{
		super.onUpdate(baseObservable);
		// Only callbacks from this sheet's cellGrid change dirty; callbacks from any other index
		// only reach super.
		if (baseObservable == this.sheet.cellGrid)
		{
			this.dirty = true;
		}
	}

	@Override
	public void onRefresh(final SpatialIndex baseObservable)
	{
		super.onRefresh(baseObservable);
		if (baseObservable == this.sheet.cellGrid)
		{
			this.dirty = false;
		}
	}

	public void setPosition(final int n, final int n2)
	{
		this.updating = false;
		final boolean dirty = this.dirty;
		if (this.dirty)
		{
			this.clearRange(this.sheet, true);
		}
		super.shift(n, n2);
		if (dirty)
		{
			this.setRange(this.sheet, true);
		}
		this.updating = true;
	}

	public void setSize(final int n, final int n2)
	{
		this.updating = false;
		final boolean dirty = this.dirty;
		if (this.dirty)
		{
			this.clearRange(this.sheet, true);
		}
		// Grows the region by deltas. Example: bottom 5 and right 3 with setSize(2, 1) become 7
		// and 4.
		this.setBottom(this.getBottom() + n);
		this.setRight(this.getRight() + n2);
		if (dirty)
		{
			this.setRange(this.sheet, true);
		}
		this.updating = true;
	}

	public void setWidth(final int top)
	{
		this.updating = false;
		final boolean dirty = this.dirty;
		if (this.dirty)
		{
			this.clearRange(this.sheet, true);
		}
		// Sets the top edge through setTop2. setHeight, setLeft and setTop below set the left,
		// bottom and right edges the same way.
		this.setTop2(top);
		if (dirty)
		{
			this.setRange(this.sheet, true);
		}
		this.updating = true;
	}

	public void setHeight(final int left)
	{
		this.updating = false;
		final boolean dirty = this.dirty;
		if (this.dirty)
		{
			this.clearRange(this.sheet, true);
		}
		this.setLeft2(left);
		if (dirty)
		{
			this.setRange(this.sheet, true);
		}
		this.updating = true;
	}

	public void setLeft(final int bottom)
	{
		this.updating = false;
		final boolean dirty = this.dirty;
		if (this.dirty)
		{
			this.clearRange(this.sheet, true);
		}
		this.setBottom(bottom);
		if (dirty)
		{
			this.setRange(this.sheet, true);
		}
		this.updating = true;
	}

	public void setTop(final int right)
	{
		this.updating = false;
		final boolean dirty = this.dirty;
		if (this.dirty)
		{
			this.clearRange(this.sheet, true);
		}
		this.setRight(right);
		if (dirty)
		{
			this.setRange(this.sheet, true);
		}
		this.updating = true;
	}

	@Override
	public void setBounds2(final int bounds2, final int bounds3, final int bounds4,
			final int bounds5)
	{
		this.updating = false;
		final boolean dirty = this.dirty;
		if (this.dirty)
		{
			this.clearRange(this.sheet, true);
		}
		super.setBounds2(bounds2, bounds3, bounds4, bounds5);
		if (dirty)
		{
			this.setRange(this.sheet, true);
		}
		this.updating = true;
	}

	@Override
	public void setCell(final int col, final int row)
	{
		// Makes a one-cell region. The remove and re-add happen inside setBounds2.
		this.setBounds2(col, row, col, row);
	}

	@Override
	public void expandToInclude(final RangeBase rangeRef2)
	{
		this.updating = false;
		final boolean dirty = this.dirty;
		if (this.dirty)
		{
			this.clearRange(this.sheet, true);
		}
		super.expandToInclude(rangeRef2);
		if (dirty)
		{
			this.setRange(this.sheet, true);
		}
		this.updating = true;
	}

	public final void setBounds(final int n, final int n2, final int n3,
			final int n4)
	{
		// The region is not added back. It is marked detached, and if it was dirty, the children
		// from computeChildren are registered in its place, last first. children is read here only
		// when dirty. reset depends on these children, so setBounds must come before it.
		final boolean dirty = this.dirty;
		if (this.dirty)
		{
			this.clearRange(this.sheet, true);
		}
		this.detached = true;
		this.children = this.computeChildren(n, n2, n3, n4);
		if (dirty)
		{
			int i = this.children.size();
			while (i-- > 0)
			{
				((CellRecord)this.children.get(i)).setRange(this.sheet,
						true);
			}
		}
	}

	public void reset()
	{
		// The first pass removes dirty children from cellGrid and records whether any were
		// removed. Siblings are re-added only in that case, and only those that are not dirty.
		// children is cleared at the end, so each reset needs its own earlier setBounds.
		int n = 0;
		int n2;
		for (n2 = this.children.size(); n2-- > 0;)
		{
			final SheetRegion sheetRegion = (SheetRegion)this.children
					.get(n2);
			if (sheetRegion.dirty)
			{
				sheetRegion.clearRange(this.sheet, true);
				n = 1;
			}
		}
		// distinct siblings of the children that are still attached
		final RangeArray rangeArray = new RangeArray();
		for (n2 = this.children.size(); n2-- > 0;)
		{
			final SheetRegion sheetRegion2 = (SheetRegion)this.children
					.get(n2);
			if (!sheetRegion2.detached)
			{
				final CellRecord sibling = sheetRegion2.findSibling();
				if (sibling != null && rangeArray.indexOf(sibling) == -1)
				{
					rangeArray.add((Object)sibling);
				}
			}
		}
		if (n != 0)
		{
			int n3;
			for (n3 = rangeArray.size(); n3-- > 0;)
			{
				final SheetRegion sheetRegion3 = (SheetRegion)rangeArray
						.get(n3);
				if (!sheetRegion3.dirty)
				{
					sheetRegion3.setRange(this.sheet, true);
				}
			}
		}
		this.children = null;
	}

	public boolean matchesFlags(final boolean b, final boolean b2, final int n,
			final int n2)
	{
		return false;
	}

	public void applyFlagPair(final boolean b, final boolean b2, final int n,
			final int n2)
	{
	}

	public boolean isEmpty2()
	{
		// These tests read fixed bits of flags and do not look at their arguments. Bit 0 is used
		// for isEmpty2, then bits 1 to 7 for setVisible through removeProperty in order, skipping
		// isDirty, which always returns false. Each returns true when its bit is clear, while
		// isValid returns true when bit 8 is set.
		return (this.flags & 0x1) == 0x0;
	}

	public boolean setVisible(final boolean b)
	{
		return (this.flags & 0x2) == 0x0;
	}

	public boolean setLocked(final boolean b)
	{
		return (this.flags & 0x4) == 0x0;
	}

	public boolean setHidden(final boolean b)
	{
		return (this.flags & 0x8) == 0x0;
	}

	public boolean setEnabled(final boolean b)
	{
		return (this.flags & 0x10) == 0x0;
	}

	public boolean setSelected(final boolean b)
	{
		return (this.flags & 0x20) == 0x0;
	}

	public boolean hasProperty(final short n)
	{
		return (this.flags & 0x40) == 0x0;
	}

	public boolean isDirty()
	{
		return false;
	}

	public boolean removeProperty(final short n)
	{
		return (this.flags & 0x80) == 0x0;
	}

	public boolean isValid()
	{
		return (this.flags & 0x100) != 0x0;
	}

	public boolean matches(final Selection2 cellRange)
	{
		return false;
	}

	public boolean isFrozen()
	{
		return false;
	}

	public void applyChange(final Change change) throws com.mirafen.collation.SheetException
	{
	}

	public void undoChange(final Change change) throws com.mirafen.collation.SheetException
	{
	}

	public void redoChange(final Change change) throws com.mirafen.collation.SheetException
	{
	}

	public void addChange(final Change change) throws com.mirafen.collation.SheetException
	{
	}

	public void removeChange(final Change change) throws com.mirafen.collation.SheetException
	{
	}

	public void mergeChange(final Change change) throws com.mirafen.collation.SheetException
	{
	}

	public void clearChange(final Change change) throws com.mirafen.collation.SheetException
	{
	}

	public void replaceChange(final Change change) throws com.mirafen.collation.SheetException
	{
	}

	public void dropChange(final Change change) throws com.mirafen.collation.SheetException
	{
	}

	public final void flush()
	{
		CellRecord parent;
		// Each link's next parent is read through snapshot before copyFrom(null) cuts it, since
		// the walk would otherwise stop after one step. Afterwards every link and this region have
		// a null parent.
		for (CellRecord cellRecord = this.parent; cellRecord != null; cellRecord = parent)
		{
			parent = cellRecord.snapshot();
			cellRecord.copyFrom((CellRecord)null);
		}
		this.parent = null;
	}

	public void copyFrom(final CellRecord parent)
	{
		this.parent = parent;
	}

	public CellRecord snapshot()
	{
		return this.parent;
	}

	public void setRange(final Sheet2 region, final boolean b)
	{
		// detached is cleared before the region joins the grid. onAttach runs only when b is true,
		// and the mutators above always pass true.
		this.detached = false;
		this.attachTo(region);
		if (b)
		{
			this.onAttach();
		}
	}

	public void clearRange(final Sheet2 region, final boolean b)
	{
		// notifying blocks re-entry while detachFrom runs. With b false, onDetach runs and the
		// region becomes detached. With b true, the region leaves cellGrid but detached keeps its
		// value.
		if (this.isDetached() || this.notifying)
		{
			return;
		}
		this.notifying = true;
		if (!b)
		{
			this.onDetach();
			this.detached = true;
		}
		this.detachFrom(region);
		this.notifying = false;
	}

	public void attachTo(final Sheet2 region)
	{
		region.cellGrid.add((SpatialIndex.Entry)this);
	}

	public void detachFrom(final Sheet2 region)
	{
		// Removes the region from its own sheet's cellGrid, whichever sheet is passed in, while
		// attachTo adds it to the grid of the sheet passed in.
		this.sheet.cellGrid.remove(this);
	}

}
