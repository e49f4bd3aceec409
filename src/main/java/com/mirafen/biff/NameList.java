/*
 * Keeps parsed name sequences for a workbook and uses them to continue runs of text cells on a
 * sheet. The constructor seeds the list from message strings. findFillSource finds the longest
 * backward run of cells that follows one sequence, and fillRange writes that sequence on from the
 * next item, wrapping at its end.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.FallbackFont;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.NameSequence;
import com.mirafen.collation.NestedArray;

public class NameList extends NestedArray
{

	Workbook workbook;

	public void addName(final String s)
	{
		this.setName(this.size(), s);
	}

	public void removeAt(final int n)
	{
		this.remove(n, 1);
		this.shrink();
	}

	public String getName(final int n)
	{
		return new String(((NameSequence)this.items[n]).chars);
	}

	/**
	 * Inserts rather than replaces: insertGap opens slot n and moves later entries up by one, so
	 * passing n equal to size() appends, as addName does.
	 */
	public void setName(final int n, final String s)
	{
		final NameSequence sequence = new NameSequence(
				FallbackFont.getInstance(this.workbook.getCollation()),
				FormulaCodec.newHandleDefault().options);
		sequence.parse(s);
		this.insertGap(n);
		this.items[n] = sequence;
	}

	@Override
	public CellArray newInstance(
			final CopyInfo copyInfo)
	{
		return new NameList(((CopyContext)copyInfo).hasTargetBook()
				? ((CopyContext)copyInfo).getTargetBook() : this.workbook);
	}

	NameList(final Workbook workbook)
	{
		super(NameSequence.class);
		this.workbook = workbook;
		final ErrorMessages forContext = ErrorMessages
				.forContext(workbook.getCollation());
		final int[] array = { 1073741870, 1073741871,
				1073741872, 1073741873, 1073741874,
				1073741875, 1073741876, 1073741877,
				1073741878, 1073741879, 1073741880,
				1073741881 };
		// A string equal to ";" is skipped, so fewer than twelve entries may be added.
		for (int i = 0; i < array.length; ++i)
		{
			final String b = forContext.getString(array[i]);
			if (!b.equals(";"))
			{
				this.addName(b);
			}
		}
	}

	/**
	 * The first n2 writes step i forward, then n3 writes step n forward. n4 and n5 set the
	 * look-back direction and limit. The run found must be at least n6 cells long, or
	 * throwSXException is called with code 1.
	 */
	void fillRange(final Sheet2 region, int i, int n,
			int n2, int n3,
			final int n4, final int n5, final int n6)
			throws CellException
	{
		final NameSequence[] array = new NameSequence[1];
		final int[] array2 = new int[1];
		final int[] array3 = new int[1];
		if (this.findFillSource(region, i, n, array, array2, array3,
				n4, n5) && array3[0] >= n6)
		{
			final int count = array[0].count();
			do
			{
				if (n2 > 0)
				{
					++i;
					--n2;
				}
				else
				{
					++n;
					--n3;
				}
				region.putValue(i, n, array[0].get(array2[0]));
				// Example: with 7 items and a source run ending on item 5, the writes take items
				// 6, 0, 1 and so on.
				array2[0] = (array2[0] + 1) % count;
			}
			while ((n2 | n3) != 0x0);
			return;
		}
		throwSXException((short)1);
	}

	/**
	 * Results come back through one-slot arrays: array[0] holds the best sequence or null,
	 * array2[0] the item after the matched one, and array3[0], when array3 is non-null, the run
	 * length.
	 */
	boolean findFillSource(final Sheet2 region, final int n, final int n2,
			final NameSequence[] array, final int[] array2,
			final int[] array3, final int n3, final int n4)
			throws CellException
	{
		final Cell j = region.getCell(n, n2);
		NameSequence array5 = null;
		int i = 0;
		int n5 = 0;
		if (j != null && j.isString())
		{
			for (int k = 0; k < this.size(); ++k)
			{
				final NameSequence array4 = (NameSequence)this.items[k];
				final int a = array4.count();
				for (int l = 0; l < a; ++l)
				{
					if (array4.matches(j.text, l))
					{
						// walk back over the preceding cells while they continue the sequence
						int n6;
						int n7;
						int n8;
						int n9;
						int n10;
						// At most max(n3, n4) steps are taken, along the first coordinate when n3
						// is non-zero and along the second otherwise, and the run stays shorter
						// than the sequence. Example: a cell on item 2, after cells on items 1 and
						// 0 and then a non-text cell, gives n6 = 3.
						for (n6 = 1, n7 = l, n8 = (
								(n3 <= n4) ? n4 : n3), n9 = n, n10 = n2; n6 < a && n8-- > 0; ++n6)
						{
							if (n3 != 0)
							{
								--n9;
							}
							else
							{
								--n10;
							}
							final Cell k2 = region.getCell(n9, n10);
							if (k2 == null || !k2.isString())
							{
								break;
							}
							if (n7 == 0)
							{
								n7 = a;
							}
							--n7;
							if (!array4.matches(k2.text, n7))
							{
								break;
							}
						}
						// The strict comparison keeps the earlier sequence on a tie, and only the
						// first matching item in each sequence is tried.
						if (n6 > n5)
						{
							i = (l + 1) % a;
							array5 = array4;
							n5 = n6;
						}
						break;
					}
				}
			}
		}
		if (array3 != null)
		{
			array3[0] = n5;
		}
		array[0] = array5;
		array2[0] = i;
		return n5 != 0;
	}

}
