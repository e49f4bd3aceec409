/*
 * Keeps the drawing layers of one document as Sheet objects, together with a calculator, settings
 * derived from the collation source, and a slot array of Releasable entries. Sheets call
 * disposeAll after each change to their records, and call refresh or refreshAll to repaint or lay
 * out again the SheetView entries. recalculate attaches every sheet's cells inside one calculator
 * pass. In copying, prepareCopy and getCopy decide whether a copied sheet gets this workbook or a
 * clone, and copyState merges the lists and counters.
 */
package com.mirafen.drawing;

public class Workbook2 extends com.mirafen.grid.GridObject implements WorkbookHolder{

	public static final Object LOCK = new Object();
	public final Drawable document;
	public boolean dirty = false;
	public int flagBits;
	public int mode;
	public Settings settings;
	com.mirafen.collation.NestedArray sheets;
	public int[] ids;
	public Calculator calculator;
	/**
	 * Null slots are free for addDisposable; disposeAll, refresh and refreshAll each scan the
	 * array from the last slot down.
	 */
	Releasable[] disposables;

	{
		this.disposables = new Releasable[2];
		this.sheets = new com.mirafen.collation.NestedArray(Sheet.class);
		this.ids = new int[8];
		this.mode = 0;
		this.flagBits = 0;
		this.calculator = new Calculator();
	}

	private Workbook2(com.mirafen.collation.CollationSource p, Drawable owner) {
		this.setSource(p);
		this.document = owner;
	}

	public Workbook2(Drawable owner) {
		this(owner.getStyle(), owner);
	}

	protected Workbook2(Workbook2 source, com.mirafen.collation.CopyInfo copyInfo) {
		super(source, copyInfo);
		// Passing the current source back through setSource derives the copy's settings from it,
		// or leaves them null when there is no source.
		this.setSource(this.getSource());
		// The copy points at the document's copy only when copyInfo has copied that document;
		// otherwise it has no document.
		this.document = (source.document != null && source.document.isCopied(copyInfo))
				? (Drawable) source.document.getCopy(copyInfo) : null;
	}

	public void setSource(com.mirafen.collation.CollationSource source) {
		// Cleared first, so a null source leaves no settings from the previous source.
		this.settings = null;
		super.setSource(source);
		if (source != null) {
			this.settings = Settings.forSource(source);
		}

	}

	int sheetCount() {
		return this.sheets.size();
	}

	Sheet getSheet(int idx) {
		return (Sheet) this.sheets.get(idx);
	}

	public boolean isAllValid() {
		for (int idx = 0; idx < this.sheetCount(); ++idx) {
			// Sheet.isReady is true for a locked sheet or one whose records are all visible, so
			// one unready sheet makes the result false; with no sheets it is true.
			if (!this.getSheet(idx).isReady()) {
				return false;
			}
		}

		return true;
	}

	public void recalculate() {
		// Every sheet's cells are attached to this workbook inside a single beginCalculation and
		// endCalculation pair.
		this.calculator.beginCalculation();

		for (int idx = 0; idx < this.sheetCount(); ++idx) {
			this.getSheet(idx).bindWorkbook();
		}

		this.calculator.endCalculation();
	}

	public final com.mirafen.collation.CopyInfo getContext() {
		// Needs a source to have been set, since settings stays null without one.
		return this.settings.getCopyInfo();
	}

	protected com.mirafen.collation.CellArray createCopy(com.mirafen.collation.CopyInfo copyInfo) {
		return new Workbook2(this, copyInfo);
	}

	protected void copyState(com.mirafen.collation.CopyableValue value, com.mirafen.collation.CopyInfo copyInfo) {
		com.mirafen.collation.CopyVisitor visitor = new com.mirafen.collation.CopyVisitor(copyInfo);
		Workbook2 other = (Workbook2) value;
		visitor.getReferences().mapReference(other.document, this.document, copyInfo);
		com.mirafen.collation.CopyVisitor.Merger merger = visitor.getMerger();
		// For an in-place copy with the same source the calculator state is copied over directly;
		// otherwise it is merged like the other fields.
		if (visitor.isInPlace() && copyInfo.isSameSource()) {
			this.calculator.copyState(other.calculator, copyInfo);
		} else {
			merger.merge(other.calculator, this.calculator, copyInfo);
		}

		merger.mergeList(other.sheets, this.sheets, copyInfo);
		this.ids = merger.merge(other.ids, this.ids, copyInfo);
		this.mode = merger.merge(other.mode, this.mode, copyInfo);
		this.flagBits = merger.merge(other.flagBits, this.flagBits, copyInfo);
		// The superclass state is taken after the fields of this class.
		super.copyState(value, copyInfo);
	}

	public void addSheet(Sheet sheet) {
		// Appends without checking for duplicates; register checks first.
		this.sheets.add((Object) sheet);
	}

	public void addSheet(Sheet sheet, int position, com.mirafen.collation.ReadContext context) {
		int count = this.sheets.size();
		// A negative or past-the-end position appends. Otherwise the tail is lifted off, the sheet
		// appended and the tail put back: with [A, B, C] and position 1 the tail is [B, C] and the
		// result is [A, X, B, C].
		if (position < 0 || position >= count) {
			this.sheets.add((Object) sheet);
			return;
		}
		Object[] tail = new Object[count - position];
		for (int idx = position; idx < count; ++idx) {
			tail[idx - position] = this.sheets.get(idx);
		}
		for (Object item : tail) {
			this.sheets.remove(item);
		}
		this.sheets.add((Object) sheet);
		for (Object item : tail) {
			this.sheets.add(item);
		}
	}

	// Reuses a free slot if there is one, otherwise grows the array by two.
	void addDisposable(Releasable disposable) {
		// Takes the highest free slot. When every slot is full, a length-2 array becomes length 4,
		// with the entry at index 2 and index 3 left free.
		for (int slot = this.disposables.length; slot-- > 0;) {
			if (this.disposables[slot] == null) {
				this.disposables[slot] = disposable;
				return;
			}
		}

		Releasable[] grown = new Releasable[this.disposables.length + 2];
		System.arraycopy(this.disposables, 0, grown, 0, this.disposables.length);
		grown[this.disposables.length] = disposable;
		this.disposables = grown;
	}

	void disposeAll() {
		// Entries stay in their slots after release, so each later call releases them again until
		// removeDisposable clears them.
		for (int slot = this.disposables.length; slot-- > 0;) {
			if (this.disposables[slot] != null) {
				this.disposables[slot].release();
			}
		}

	}

	boolean containsSheet(Sheet sheet) {
		return this.sheets.contains(sheet);
	}

	/**
	 * Sheet.onRemoved checks containsSheet before calling this.
	 */
	void removeSheet(Sheet sheet) {
		this.sheets.remove(sheet);
	}

	void removeDisposable(Releasable disposable) {
		int slot = this.disposables.length;

		// Compares by identity and clears every slot holding this entry; the array keeps its
		// length, and addDisposable reuses the freed slots.
		while (slot-- > 0) {
			if (this.disposables[slot] == disposable) {
				this.disposables[slot] = null;
			}
		}

	}

	public Workbook2 getWorkbook() {
		return this;
	}

	/**
	 * Prepares a copy of the objects of a drawing layer that stays with this workbook (the private
	 * copy of a cut or paste): the copy shares the layer's environment and this workbook.
	 */
	public void prepareCopy(Sheet sheet, com.mirafen.collation.CopyInfo copyInfo) {
		// Registering this workbook as its own copy makes getCopy, which the Sheet copy
		// constructor calls, hand back this workbook, so the copied layer shares it.
		copyInfo.register(this, this);
		sheet.getEnv().addCopy(sheet.getEnv(), copyInfo);
	}

	/** the copy of this workbook under copyInfo (made now when there is none) */
	public Workbook2 getCopy(com.mirafen.collation.CopyInfo copyInfo) {
		// A copy registered earlier, for instance by prepareCopy, is returned instead of cloning
		// again; a null copyInfo always clones.
		if (copyInfo != null && copyInfo.hasCopy(this))
			return (Workbook2) copyInfo.getCopy(this);
		return (Workbook2) this.clone(copyInfo);
	}

	/** takes the state of another workbook */
	public void assign(Workbook2 other, com.mirafen.collation.CopyInfo copyInfo) {
		this.copy(other, copyInfo);
	}

	/** the views of the drawing layers show the changed objects */
	public void refresh() {
		for (int slot = this.disposables.length; slot-- > 0;) {
			// Only SheetView entries are repainted; other Releasable entries are passed over, and
			// refreshAll skips them the same way.
			if (this.disposables[slot] instanceof SheetView)
				((SheetView) this.disposables[slot]).repaint();
		}
	}

	/** the views of the drawing layers are laid out again */
	public void refreshAll() {
		for (int slot = this.disposables.length; slot-- > 0;) {
			if (this.disposables[slot] instanceof SheetView)
				((SheetView) this.disposables[slot]).fullRefresh();
		}
	}

	public com.mirafen.collation.CollationSource getCollation() {
		return this.getSource();
	}

	/** lists a drawing layer of the workbook */
	public void register(Sheet sheet) {
		// Keeps each sheet listed once.
		if (!this.containsSheet(sheet))
			this.addSheet(sheet);
	}

	/**
	 * The holder a CopyInfo names when drawing layers are copied with their plain workbook.
	 */
	public static final Object DEFAULT = new Object();
}
