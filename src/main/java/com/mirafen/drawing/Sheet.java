package com.mirafen.drawing;

import com.mirafen.biff.ShapeRecord;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.OwnedElement;

import java.io.InputStream;

public class Sheet extends OwnedElement {
	/**
	 * Created in the initialiser, so every constructor, the copy constructor included, has one.
	 */
	private final IndexAllocator snapshot;
	private SheetAccess env;
	boolean locked = false;
	private boolean hidden;
	private final java.util.concurrent.locks.ReentrantLock accessLock = new java.util.concurrent.locks.ReentrantLock();
	private final com.mirafen.collation.NestedArray records;
	private SheetState state;
	private ShapeContainer cells;
	public final Workbook2 workbook;

	{
		this.snapshot = new IndexAllocator(this);
		this.records = new com.mirafen.collation.NestedArray(ShortRange.class);
	}

	public Sheet(SheetAccess env, Workbook2 workbook) {
		this.workbook = workbook;
		this.env = env;
		this.cells = new ShapeContainer(this, (ShapeContainer) null);
	}

	/**
	 * This constructor leaves cells null until setCells is called; findRecordByKeySafe allows for
	 * that.
	 */
	public Sheet(SheetAccess env, Workbook2 workbook, int attributes, com.mirafen.collation.ReadContext options) {
		this.workbook = workbook;
		this.env = env;
	}

	protected Sheet(Sheet source, CopyInfo copyInfo) {
		super(source, copyInfo);
		// The workbook comes from the same copy pass, so a sheet and its workbook are copied
		// together.
		this.workbook = source.workbook.getCopy(copyInfo);
	}

	void setCells(ShapeContainer cells, com.mirafen.collation.ReadContext options) {
		this.cells = cells;
	}

	protected com.mirafen.collation.CellArray newCopy(CopyInfo copyInfo) {
		return new Sheet(this, copyInfo);
	}

	public final com.mirafen.collation.ElementOwner getOwner() {
		return this.env;
	}

	protected com.mirafen.collation.CopyableElement copyElement(CopyInfo copyInfo) {
		Sheet copy = (Sheet) this.clone(copyInfo);
		// A copied sheet registers itself with its copied workbook so the workbook lists it.
		copy.workbook.addSheet(copy);
		return copy;
	}

	protected void copyOwned(com.mirafen.collation.ElementOwner owner, CopyInfo copyInfo, boolean linked) {
		super.copyOwned(owner, copyInfo, linked);
		if (linked) {
			Sheet other = (Sheet) owner;
			this.workbook.assign(other.workbook, copyInfo);
		}

	}

	protected void copyFields(CopyableValue value, CopyInfo copyInfo) {
		super.copyFields(value, copyInfo);
		Sheet other = (Sheet) value;
		this.snapshot.copy(other.snapshot, copyInfo);
		this.env = (SheetAccess) other.env.copyFor(copyInfo);
		this.cells = (ShapeContainer) CellRefUtil.copyOf((CopyableValue) other.cells, copyInfo);
	}

	protected SheetState createState() {
		return new SheetState();
	}

	public void addRecord(FormattedCell record) {
		this.insertRecord(record, this.getRecordCount());
	}

	/**
	 * Puts the object at the position of the top level list; the sheet environment gives it an id
	 * and lists it with the objects of the sheet.
	 */
	public void insertRecord(FormattedCell record, int position) {
		this.cells.insertChild(record, position);
		if (record.drawable == null)
			record.drawable = new com.mirafen.biff.DrawableObject(record);
		record.markRemoved(false);
		this.getEnv().removeCell(record);
		this.getEnv().moveCell(record);
	}

	public FormattedCell addRecordOfType(short type, Anchor anchor) throws com.mirafen.collation.DocumentException {
		// Each add method flushes the environment before building the shape and calls syncWorkbook
		// after it is inserted.
		this.getEnv().flush();
		TextShape shape = new TextShape(this, anchor, type);
		shape.applyStyle();
		this.addRecord(shape);
		TextShape result = shape;
		this.syncWorkbook();
		return result;
	}

	public FormattedCell addRecordFrom(ShapeRecord source, Anchor anchor) throws com.mirafen.collation.DocumentException {
		this.getEnv().flush();
		ImportedShape shape = source.createShape(this, anchor);
		shape.setDefaultFlags();
		this.addRecord(shape);
		ImportedShape result = shape;
		this.syncWorkbook();
		return result;
	}

	public FormattedCell addNewRecord(Anchor anchor) throws com.mirafen.collation.DocumentException {
		this.getEnv().flush();
		PictureObject picture = new PictureObject(this, anchor);
		picture.setPage(new PictureData(null, false));
		picture.reset();
		this.addRecord(picture);
		PictureObject result = picture;
		this.syncWorkbook();
		return result;
	}

	public FormattedCell addRecordFromBytes(byte[] data, Anchor anchor)
			throws com.mirafen.collation.DocumentException, com.mirafen.collation.BadArgumentException {
		this.getEnv().flush();
		PictureObject picture = new PictureObject(this, anchor);
		picture.setPageBytes(data);
		picture.reset();
		this.addRecord(picture);
		PictureObject result = picture;
		this.syncWorkbook();
		return result;
	}

	public FormattedCell addRecordFromStream(InputStream stream, Anchor anchor)
			throws com.mirafen.collation.DocumentException, com.mirafen.collation.BadArgumentException {
		this.getEnv().flush();
		// readAll may return null when the stream cannot be read; that null goes on to
		// addRecordFromBytes.
		byte[] data = readAll(stream);
		return this.addRecordFromBytes(data, anchor);
	}

	// Returns null when the stream could not be read.
	static byte[] readAll(InputStream stream) {
		byte[] data = null;

		try {
			// Reads until the end of the stream, so a stream that delivers data in pieces is read
			// whole.
			int available = stream.available();
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(Math.max(available, 32));
			byte[] buffer = new byte[8192];
			int count;
			while ((count = stream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			data = out.toByteArray();
		} catch (Exception ignored) {
			;
		}

		return data;

	}

	public boolean hasRecords() {
		// Counts registered id ranges, not the shapes in cells.
		return this.records.size() > 0;
	}

	public void removeRecord(FormattedCell record) throws com.mirafen.collation.BadArgumentException {
		// The record is updated in the environment before it is removed, while indexOf can still
		// find it.
		this.attachRecord(record, true);
		this.cells.children.removeRange(this.indexOf(record), 1);
		record.markRemoved(true);
		this.syncWorkbook();
		this.notifyChanged();
	}

	public FormattedCell findRecordByKey(int key) {
		int position = this.getRecordCount();

		FormattedCell record;
		do {
			// Searches from the last record backwards, so with duplicate keys the highest position
			// wins; returns null when none match.
			if (position-- <= 0) {
				return null;
			}

			record = this.getRecord(position);
		} while (key != record.getIndex());

		return record;
	}

	public FormattedCell findRecordByKeySafe(int key) {
		// Same search as findRecordByKey, but also copes with a sheet whose cells were never set.
		if (this.cells == null) {
			return null;
		} else {
			int position = this.getRecordCount();

			FormattedCell record;
			do {
				if (position-- <= 0) {
					return null;
				}

				record = this.getRecord(position);
			} while (key != record.getIndex());

			return record;
		}
	}

	public Marker getState() {
		// Created on first use.
		if (this.state == null) {
			this.state = this.createState();
		}

		return this.state;
	}

	public SheetAccess getEnv() {
		return this.env;
	}

	public ShapeContainer getCells() {
		return this.cells;
	}

	public int getRecordCount() {
		return this.cells.getChildCount();
	}

	void attachRecord(FormattedCell record, boolean update) {
		record.onFinish();
		record.modified = true;
		if (update) {
			this.getEnv().updateCell(record);
		}

	}

	protected void onRemoved() {
		if (this.workbook.containsSheet(this)) {
			this.workbook.removeSheet(this);
		}

		this.notifyChanged();
	}

	public int indexOf(FormattedCell record) throws com.mirafen.collation.BadArgumentException {
		return this.cells.requireIndexOf(record);
	}

	public void refresh() {
		this.workbook.refresh();
	}

	public FormattedCell getRecord(int idx) {
		return this.cells.get(idx);
	}

	public void refreshAll() {
		this.workbook.refreshAll();
	}

	public void notifyChanged() {
		this.getEnv().reindex();
	}

	// New ids continue after the start index of the last registered range.
	public short allocateId(short kind) {
		// The first id is 1; after that each id is the last range's start plus one, e.g. last
		// start 7 gives 8. The cast to short wraps after 32767.
		short id = 1;
		if (this.records.size() > 0) {
			id = (short) (((ShortRange) this.records.get(this.records.size() - 1)).startIndex + 1);
		}

		this.records.add((Object) new ShortRange(id, kind));
		return id;
	}

	public com.mirafen.collation.NestedArray getAttributes() {
		return this.records;
	}

	void addAttribute(ShortRange range, com.mirafen.collation.ReadContext options) {
		this.records.add((Object) range);
	}

	public void bindWorkbook() {
		this.cells.attach(this.workbook);
	}

	public void syncWorkbook() {
		// Releases every disposable held by the shared workbook, not only those tied to this
		// sheet.
		this.workbook.disposeAll();
	}

	public void setLocked(boolean val) {
		this.locked = val;
	}

	public boolean isReady() {
		// A locked sheet counts as ready without checking its records.
		if (this.locked) {
			return true;
		} else {
			for (int idx = 0; idx < this.getRecordCount(); ++idx) {
				// Any invisible record makes the sheet not ready; isAllValid in the workbook
				// relies on this.
				if (!this.getRecord(idx).isVisible()) {
					return false;
				}
			}

			return true;
		}
	}

	IndexAllocator getSnapshot() {
		return this.snapshot;
	}

	/** the selections of the windows that show the layer (each SelectionSet adds itself) */
	final java.util.Set<SelectionSet> selections = java.util.Collections
			.newSetFromMap(new java.util.WeakHashMap<SelectionSet, Boolean>());

	/** true while a window of the layer has the object selected */
	boolean isSelected(FormattedCell cell) {
		for (SelectionSet selection : this.selections)
			if (selection.items.indexOf(cell) >= 0)
				return true;
		return false;
	}

	public void lock() {
		this.accessLock.lock();
	}

	public void unlock() {
		this.accessLock.unlock();
	}

	/**
	 * The environment of the layer; Sheet2.fromHandle gives the sheet back from it.
	 */
	public SheetAccess getHandle() {
		return this.env;
	}

	/**
	 * The top level list of the objects (a group holding them).
	 */
	public ShapeContainer getFirst() {
		return this.cells;
	}

	public ShapeContainer getShapes() {
		return this.cells;
	}

	public ShapeContainer getGroup() {
		return this.cells;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	/**
	 * A hidden layer belongs to a hidden sheet: its objects are not drawn.
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Lists an object of this layer again (the object of a cell record put back on the sheet).
	 */
	public void register(FormattedCell record) {
		if (this.cells.indexOf(record) < 0)
			this.addRecord(record);
	}

	public void unregister(FormattedCell record) throws com.mirafen.collation.BadArgumentException {
		if (this.cells.indexOf(record) >= 0)
			this.removeRecord(record);
	}

	public void removeShape(FormattedCell record) throws com.mirafen.collation.BadArgumentException {
		this.removeRecord(record);
	}

	/**
	 * Brings an object up to date after its properties were changed from outside: it is indexed
	 * again and its views are rebuilt.
	 */
	public void applyShape(FormattedCell record) {
		if (record.sheet != this)
			return;
		if (!record.isAttached())
			this.addRecord(record);
		this.getEnv().validateCell(record);
		record.notifyRefs();
	}

	/**
	 * Drops what the views of the objects keep for painting.
	 */
	public void flush() {
		for (int idx = 0; idx < this.getRecordCount(); ++idx)
			this.getRecord(idx).onFinish();
		this.syncWorkbook();
	}

	/**
	 * An anchor for a rectangle given in points.
	 */
	Anchor anchorFor(com.mirafen.textlayout.Rect points) {
		ClientAnchor anchor = new ClientAnchor();
		com.mirafen.textlayout.Rect emu = new com.mirafen.textlayout.Rect(points.left * 12700, points.top * 12700,
				points.right * 12700, points.bottom * 12700);
		this.getEnv().offsetBounds(anchor, emu);
		return anchor;
	}

	/**
	 * Adds an auto shape at a rectangle given in points. The kind is the object kind that
	 * Sheet2.addObject passes and GRObject.getType reports (1 line, 2 rectangle, 3 oval, 4 arc,
	 * 6 text box, 9 polygon, 25 comment note); the shape gets the subtype that
	 * DrawableObject.setShape reads back as that kind. Other kinds are taken as the subtype.
	 */
	public FormattedCell addShape(short type, com.mirafen.textlayout.Rect points) throws com.mirafen.collation.DocumentException {
		short subtype;
		switch (type) {
			case 1: subtype = 2; break;
			case 2: subtype = 0; break;
			case 3: subtype = 1; break;
			case 4: subtype = 19; break;
			case 6: subtype = 3; break;
			case 25: subtype = 4; break;
			default: subtype = type;
		}
		return this.addRecordOfType(subtype, this.anchorFor(points));
	}

	/**
	 * Adds a form control at a rectangle given in points.
	 */
	public FormattedCell addControl(short type, com.mirafen.textlayout.Rect points) throws com.mirafen.collation.DocumentException {
		this.getEnv().flush();
		// kind 0 is a check box (Sheet2.addObject: GRObject type 1)
		com.mirafen.biff.CellEditor control = type == 0
				? new com.mirafen.biff.CheckBoxEditor(com.mirafen.biff.Sheet2.fromHandle(this.env), null,
						(ClientAnchor) this.anchorFor(points), false)
				: new com.mirafen.biff.CellEditor(com.mirafen.biff.Sheet2.fromHandle(this.env),
						(Bounds) this.anchorFor(points));
		((FormattedCell) control).state = type;
		if (control.getRow() == null || control.getRow().indexOf(control) < 0)
			this.addRecord(control);
		this.syncWorkbook();
		return control;
	}

	/**
	 * Adds an empty picture object at a rectangle given in points.
	 */
	public FormattedCell addPicture(com.mirafen.textlayout.Rect points) throws com.mirafen.collation.DocumentException {
		return this.addNewRecord(this.anchorFor(points));
	}

	/**
	 * Puts back the objects of a copy of this layer (an undo record): the objects of the layer are
	 * replaced by copies of the objects of saved.
	 */
	void restoreFrom(Sheet saved) {
		for (int idx = this.getRecordCount(); idx-- > 0;) {
			FormattedCell record = this.getRecord(idx);
			this.attachRecord(record, true);
			record.markRemoved(true);
		}
		this.cells.children.clear();
		com.mirafen.collation.CopyInfo info = new com.mirafen.collation.CopyInfo();
		info.register(saved, this);
		info.register(saved.getCells(), this.cells);
		info.register(saved.workbook, this.workbook);
		for (int idx = 0; idx < saved.getRecordCount(); idx++) {
			FormattedCell record = (FormattedCell) saved.getRecord(idx).clone(info);
			this.addRecord(record);
		}
		this.syncWorkbook();
		this.notifyChanged();
	}

	public class SheetState implements Marker {
	}
}
