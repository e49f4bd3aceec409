package com.mirafen.biff;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringParser;

/**
 * The host the workbooks of one collation (locale) share: the list of open workbooks (formulas
 * of one book may refer to another one by name), the recalc engine they share and the listener
 * that schedules their recalculation.
 */
public class Sheet
{
	/**
	 * Told when the shared workbooks need recalculating; set by the application (a view) that
	 * recalculates in the background.
	 */
	public interface Listener
	{
		/** recalculates every workbook now */
		void recalculate();

		/** a workbook was loaded */
		void recalcLoaded(Workbook book, boolean all, boolean force) throws InterruptedException;

		/** a workbook asks for a recalculation */
		void recalc(Workbook book, boolean all, boolean auto);

		void changed(Workbook book);

		void markDirty(Workbook book);

		/** starts (or resumes) background recalculation */
		void start(boolean restart) throws InterruptedException;

		/** stops background recalculation */
		void stop();
	}

	/**
	 * Wakes the recalculation when a workbook was modified.
	 */
	public class RecalcTask
	{
		private boolean modified;

		public void notifyModified()
		{
			modified = true;
			refreshCalc();
		}
	}

	/**
	 * The cells last copied (mode 1) or cut (mode 2) in a sheet of the host's workbooks, waiting to
	 * be pasted; mode 0 when there are none. The sheets draw a marquee around them.
	 */
	public static class ClipboardState
	{
		private Sheet2 sheet;
		private int row1;
		private int col1;
		private int row2;
		private int col2;
		private int mode;

		/** forgets the range: nothing waits to be pasted */
		public void clear()
		{
			sheet = null;
			row1 = col1 = row2 = col2 = 0;
			mode = 0;
		}

		public int getMode()
		{
			return mode;
		}

		public Sheet2 getSheet()
		{
			return sheet;
		}

		public int getRow1()
		{
			return row1;
		}

		public int getCol1()
		{
			return col1;
		}

		public int getRow2()
		{
			return row2;
		}

		public int getCol2()
		{
			return col2;
		}

		public int getRowCount()
		{
			return mode == 0 ? 0 : row2 - row1 + 1;
		}

		public int getColumnCount()
		{
			return mode == 0 ? 0 : col2 - col1 + 1;
		}
	}

	private static final IdentityHashMap<CollationSource, Sheet> hosts = new IdentityHashMap<CollationSource, Sheet>();

	/**
	 * The host of the workbooks of a collation, made on first use.
	 */
	public static synchronized Sheet forCollation(CollationSource collation)
	{
		Sheet host = hosts.get(collation);
		if (host == null)
		{
			host = new Sheet(collation);
			hosts.put(collation, host);
		}
		return host;
	}

	private final CollationSource collation;
	private final ArrayList<Workbook> books = new ArrayList<Workbook>();
	private final com.mirafen.formula.CalcEngine engine;

	/** schedules the recalculation; null while no application does */
	public Listener listener;
	/** the watcher that lays the workbooks out */
	public SheetListener layout;
	public final RecalcTask recalcTask = new RecalcTask();
	/** the cells copied or cut in the host's workbooks */
	public final ClipboardState clipboard = new ClipboardState();

	public Sheet(CollationSource collation)
	{
		this.collation = collation;
		this.engine = new com.mirafen.formula.CalcEngine();
		engine.initTypes();
		engine.init(this, collation);
	}

	public SheetEvents getRecalcEngine()
	{
		return engine;
	}

	/**
	 * A fresh copy context for copies between the shared workbooks.
	 */
	public CopyContext getCopyContext()
	{
		return new CopyContext();
	}

	public CopyContext cloneContext()
	{
		return new CopyContext();
	}

	// ------------------------------------------------------------------ workbooks

	public synchronized void register(Workbook book)
	{
		if (!books.contains(book))
			books.add(book);
	}

	public synchronized void unregister(Workbook book)
	{
		books.remove(book);
	}

	public synchronized int count()
	{
		return books.size();
	}

	public synchronized Workbook getBook(int index)
	{
		return books.get(index);
	}

	public synchronized boolean contains(Workbook book)
	{
		return books.contains(book);
	}

	public boolean containsBook(Workbook book)
	{
		return contains(book);
	}

	public boolean containsWorkbook(Workbook book)
	{
		return contains(book);
	}

	/**
	 * The open workbook of that name (ignoring case), or null.
	 */
	public synchronized Workbook findWorkbook(String name)
	{
		if (name == null)
			return null;
		for (int i = 0; i < books.size(); i++)
		{
			Workbook book = books.get(i);
			String bookName = book.getName();
			if (bookName != null && bookName.equalsIgnoreCase(name))
				return book;
		}
		return null;
	}

	public Workbook findBook(String name)
	{
		return findWorkbook(name);
	}

	/**
	 * The workbook named by the text the parser has read so far, or null.
	 */
	public Workbook matchWorkbook(StringParser parser)
	{
		return findWorkbook(parser.substring(0, parser.pos));
	}

	// ------------------------------------------------------------------ recalculation

	/**
	 * Recalculates the formulas of the workbook now (when no listener recalculates in the
	 * background).
	 */
	public void recalculate(Workbook book) throws InterruptedException
	{
		engine.refreshBook(book, false, true);
	}

	/**
	 * Asks for a recalculation of the shared workbooks.
	 */
	public void refreshCalc()
	{
		engine.refreshCalc();
		if (listener != null)
			listener.recalculate();
	}

	/**
	 * Tells the listener that a workbook's list of names or sheets changed.
	 */
	public void fireUpdate()
	{
		if (listener != null)
		{
			Workbook[] all;
			synchronized (this)
			{
				all = books.toArray(new Workbook[books.size()]);
			}
			for (int i = 0; i < all.length; i++)
				listener.changed(all[i]);
		}
	}
}
