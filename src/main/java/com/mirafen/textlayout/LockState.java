package com.mirafen.textlayout;

import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.FlaggedRecord;
import com.mirafen.collation.Keyed;
import com.mirafen.core.FormatOwner;

/**
 * The protection of a format state: whether the cells are locked and whether their formulas are
 * hidden, each defined once set or while all cells read agree on it.
 */
public abstract class LockState extends FlaggedRecord
{
	/**
	 * Names the two protection values.
	 */
	public static final class Key extends Keyed.IdSource
	{
		private static int next = 0;

		Key()
		{
		}

		@Override
		public int nextId()
		{
			return next++;
		}
	}

	public static final Key LOCKED = new Key();
	public static final Key HIDDEN = new Key();

	private boolean locked = true;
	private boolean hidden;

	protected LockState(FormatOwner owner)
	{
		super(owner);
	}

	protected LockState(LockState source, CopyInfo info)
	{
		super(source, info);
		locked = source.locked;
		hidden = source.hidden;
	}

	@Override
	public void checkKind(Keyed.IdSource key) throws BadArgumentException
	{
		if (!(key instanceof Key))
			throw new BadArgumentException();
	}

	@Override
	public void initDefaults()
	{
		super.initDefaults();
		locked = true;
		hidden = false;
	}

	@Override
	public void copy(CopyableValue source, CopyInfo info)
	{
		LockState other = (LockState) source;
		locked = other.locked;
		hidden = other.hidden;
		super.copy(source, info);
	}

	@Override
	public int compare(CopyableValue value, CopyInfo info)
	{
		int result = super.compare(value, info);
		if (result != 0)
			return result;
		LockState other = (LockState) value;
		return locked == other.locked && hidden == other.hidden ? 0 : 1;
	}
}
