package com.mirafen.textlayout;

import java.util.ArrayList;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Index of rectangular entries by area. Coordinates are cells: x is the column and y the row.
 * Queries take half-open bounds, so the single cell (x, y) is searched with [x, x+1) by [y, y+1);
 * an entry covers the cells from its left/top to its right/bottom, both inclusive.
 *
 * An entry is indexed under the bounds it has when it is added. Its bounds must not change while
 * it is in the index: it leaves the index, changes, then is added again.
 */
public class SpatialIndex extends AbstractArray
{
	/**
	 * An object kept in the index.
	 */
	public interface Entry
	{
		/**
		 * The kind of an entry. A search that names a kind finds only the entries of that kind.
		 */
		public static class Anchor
		{
		}

		/** the kind of this entry; null for none */
		Anchor getAnchorType();

		/** first row */
		int getTop2();

		/** first column */
		int getLeft();

		/** last row */
		int getBottom();

		/** last column */
		int getRight();

		/** called when the entry has been added to the index */
		void onUpdate(SpatialIndex index);

		/** called when the entry has been taken out of the index */
		void onRefresh(SpatialIndex index);
	}

	/**
	 * A plain entry made by newEntry: a rectangle of a kind.
	 */
	public static class Box implements Entry
	{
		private final Entry.Anchor anchor;
		private final int top, left, bottom, right;

		public Box(int top, int left, int bottom, int right, Entry.Anchor anchor)
		{
			this.top = top;
			this.left = left;
			this.bottom = bottom;
			this.right = right;
			this.anchor = anchor;
		}

		public Entry.Anchor getAnchorType()
		{
			return anchor;
		}

		public int getTop2()
		{
			return top;
		}

		public int getLeft()
		{
			return left;
		}

		public int getBottom()
		{
			return bottom;
		}

		public int getRight()
		{
			return right;
		}

		public void onUpdate(SpatialIndex index)
		{
		}

		public void onRefresh(SpatialIndex index)
		{
		}
	}

	/**
	 * The entries a query found, in the order they were added. The result is a snapshot: entries
	 * may be added to or removed from the index while it is walked.
	 */
	public static class Result
	{
		private final Entry[] found;
		private int next;

		Result(Entry[] found)
		{
			this.found = found;
		}

		public boolean hasNext()
		{
			return next < found.length;
		}

		public Entry next()
		{
			if (next >= found.length)
				throw new java.util.NoSuchElementException();
			return found[next++];
		}

		/**
		 * The entry next() returns next, without moving on; null at the end.
		 */
		public Entry current()
		{
			return next < found.length ? found[next] : null;
		}

		/**
		 * The first entry found, or null when there is none.
		 */
		public Entry first()
		{
			return found.length != 0 ? found[0] : null;
		}

		/**
		 * Ends the walk; the rest of the entries are dropped.
		 */
		public void close()
		{
			next = found.length;
		}
	}

	private ArrayList<Entry> entries = new ArrayList<Entry>();
	/** the bounds of each entry when it was added: top, left, bottom, right */
	private ArrayList<int[]> bounds = new ArrayList<int[]>();

	public SpatialIndex()
	{
	}

	protected SpatialIndex(SpatialIndex source, CopyInfo info)
	{
		super(source, info);
	}

	/**
	 * Copies the entries of the source; each is copied through copyEntry.
	 */
	@Override
	public void copy(CopyableValue source, CopyInfo info)
	{
		SpatialIndex index = (SpatialIndex) source;
		clear();
		for (int i = 0; i < index.entries.size(); i++)
		{
			Entry entry = copyEntry(index.entries.get(i), info);
			if (entry != null)
				add(entry);
		}
		super.copy(source, info);
	}

	/**
	 * The entry that stands for the given one in a copy of this index; the same entry by
	 * default.
	 */
	protected Entry copyEntry(Entry entry, CopyInfo info)
	{
		return entry;
	}

	/**
	 * A plain entry covering [x1, x2) by [y1, y2).
	 */
	protected Entry newEntry(long x1, long y1, long x2, long y2, Entry.Anchor anchor)
	{
		return new Box((int) y1, (int) x1, (int) (y2 - 1), (int) (x2 - 1), anchor);
	}

	public void add(Entry entry)
	{
		if (entry == null)
			return;
		entries.add(entry);
		bounds.add(new int[] { entry.getTop2(), entry.getLeft(), entry.getBottom(), entry.getRight() });
		entry.onUpdate(this);
	}

	/**
	 * Takes the entry out; an entry that is not in the index is left alone.
	 */
	public void remove(Entry entry)
	{
		for (int i = entries.size(); --i >= 0;)
		{
			if (entries.get(i) == entry)
			{
				entries.remove(i);
				bounds.remove(i);
				entry.onRefresh(this);
				return;
			}
		}
	}

	public int size()
	{
		return entries.size();
	}

	@Override
	public boolean isEmpty()
	{
		return entries.isEmpty();
	}

	/**
	 * Takes every entry out of the index.
	 */
	@Override
	public void clear()
	{
		while (!entries.isEmpty())
			remove(entries.get(entries.size() - 1));
	}

	/**
	 * The entries of the kind (any kind for null) that meet [x1, x2) by [y1, y2).
	 */
	public Result query(Entry.Anchor anchor, long x1, long y1, long x2, long y2)
	{
		return query(anchor, x1, y1, x2, y2, x1, y1, x2, y2);
	}

	/**
	 * The entries of the kind (any kind for null) that meet either of the two areas.
	 */
	public Result query(Entry.Anchor anchor, long x1, long y1, long x2, long y2, long x3, long y3,
			long x4, long y4)
	{
		ArrayList<Entry> found = new ArrayList<Entry>();
		for (int i = 0; i < entries.size(); i++)
		{
			Entry entry = entries.get(i);
			if (anchor != null && entry.getAnchorType() != anchor)
				continue;
			int[] b = bounds.get(i);
			if (meets(b, x1, y1, x2, y2) || meets(b, x3, y3, x4, y4))
				found.add(entry);
		}
		return new Result(found.toArray(new Entry[found.size()]));
	}

	private static boolean meets(int[] b, long x1, long y1, long x2, long y2)
	{
		// b holds inclusive cell bounds; the area is half-open.
		return b[1] < x2 && b[3] + 1L > x1 && b[0] < y2 && b[2] + 1L > y1;
	}
}
