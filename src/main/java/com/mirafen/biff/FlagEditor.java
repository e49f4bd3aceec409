/*
 * Keeps the one style flag of a cell style state, keyed by EditorOptions.FLAG, on top of the
 * attributes StyleFlags holds. setFlag and setMask write the boolean and mark FLAG as defined;
 * copy and compare add the flag to the inherited copy and comparison.
 */
package com.mirafen.biff;

import com.mirafen.collation.AttributeException;
import com.mirafen.collation.AttributeGroup;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.Keyed;
import com.mirafen.core.FormatOwner;
import com.mirafen.textlayout.StyleFlags;

/**
 * The style flag of a cell style state (EditorOptions.FLAG, bit 0 of a mask).
 */
public class FlagEditor extends StyleFlags
{
	private boolean flag;

	public FlagEditor(FormatOwner owner)
	{
		super(owner);
	}

	protected FlagEditor(FlagEditor source, CopyInfo info)
	{
		super(source, info);
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new FlagEditor(this, info);
	}

	@Override
	public void checkKind(Keyed.IdSource key) throws BadArgumentException
	{
		// Any key but FLAG is rejected with BadArgumentException.
		if (key != EditorOptions.FLAG)
			throw new BadArgumentException();
	}

	@Override
	public boolean hasKey(AttributeGroup.Key key)
	{
		return key == EditorOptions.FLAG;
	}

	@Override
	public boolean isFlagSet()
	{
		return flag;
	}

	@Override
	public void setFlag(boolean flag)
	{
		this.flag = flag;
		setDefined(EditorOptions.FLAG, true);
	}

	@Override
	public void setMask(short mask) throws AttributeException
	{
		// Only bit 0 may be set: mask 1 sets the flag, 0 clears it, and 3 throws
		// AttributeException.
		if ((mask & ~1) != 0)
			throw new AttributeException();
		setFlag((mask & 1) != 0);
	}

	@Override
	public void initDefaults()
	{
		super.initDefaults();
		flag = false;
	}

	@Override
	public void copy(CopyableValue source, CopyInfo info)
	{
		flag = ((FlagEditor) source).flag;
		super.copy(source, info);
	}

	@Override
	public int compare(CopyableValue value, CopyInfo info)
	{
		int result = super.compare(value, info);
		// Once the inherited attributes compare equal, a differing flag gives 1 and never -1, so
		// this tells unequal, not which sorts first.
		return result != 0 ? result : (flag == ((FlagEditor) value).flag ? 0 : 1);
	}
}
