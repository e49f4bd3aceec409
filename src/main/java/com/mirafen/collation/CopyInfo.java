package com.mirafen.collation;

import java.util.IdentityHashMap;

/**
 * Passed along every copy of a CopyableValue. It records which copy was made of each original,
 * so that an object reached twice during one copy is copied once and references between copied
 * objects point at the copies, and it carries the options that tell the copy code what kind of
 * copy is made (move, fill, save or restore for undo, shallow, in place, ...).
 *
 * A CopyInfo made from another one shares its table of copies and starts with its options.
 */
public class CopyInfo {

	/** A move: the source goes away once the copy is made. */
	public static final int MOVE = 0x0001;
	/** A fill: cells are copied into neighbouring cells. */
	public static final int FILL = 0x0002;
	/** A copy taken to save state, so a later restoring copy can bring it back. */
	public static final int SAVE = 0x0004;
	/** A copy that restores state saved by an earlier saving copy. */
	public static final int RESTORE = 0x0008;
	/** A shallow copy: owned objects are shared, not copied. */
	public static final int SHALLOW = 0x0010;
	/** The copy replaces the target in place (undo, redo). */
	public static final int IN_PLACE = 0x0020;
	/** Source and target belong to the same document. */
	public static final int SAME_SOURCE = 0x0040;
	/** Source and target are the same sheet. */
	public static final int SAME_SHEET = 0x0080;
	/** Only part of the source is copied. */
	public static final int PARTIAL = 0x0100;
	/** Arrays keep their storage when the source is empty. */
	public static final int KEEP_STORAGE = 0x0200;
	/** Loading is deferred. */
	public static final int LAZY = 0x0400;
	/** The copy is not attached to a document. */
	public static final int DETACHED = 0x0800;
	/** The copy is only read. */
	public static final int READ_ONLY = 0x1000;
	/** No events are sent while copying. */
	public static final int SILENT = 0x2000;
	/** The copy shares its data with the source. */
	public static final int SHARED = 0x4000;
	/** A whole standalone copy, made without a copy context. */
	public static final int FULL = 0x8000;
	/** A lightweight copy: no child components are created. */
	public static final int LIGHTWEIGHT = 0x10000;

	/** original -> copy, shared by every CopyInfo made from the same root */
	private final IdentityHashMap copies;

	private int options;

	private Object holder;

	private int useCount;

	private Object scope;

	/**
	 * A standalone copy with no context: a full copy.
	 */
	public CopyInfo() {
		copies = new IdentityHashMap();
		options = FULL;
	}

	/**
	 * A copy that goes on from base: the table of copies and the options of base are taken over.
	 * Without a base the copy starts empty with no options.
	 */
	public CopyInfo(CopyInfo base) {
		if (base != null) {
			copies = base.copies;
			options = base.options;
			holder = base.holder;
			scope = base.scope;
		} else
			copies = new IdentityHashMap();
	}

	/**
	 * A standalone copy with the given options.
	 */
	public CopyInfo(int options) {
		this();
		this.options = options;
	}

	public final boolean hasOption(int option) {
		return (options & option) != 0;
	}

	public final void setOption(int option, boolean on) {
		if (on)
			options |= option;
		else
			options &= ~option;
	}

	// ---- table of copies

	/**
	 * Records copy as the copy of original. Later lookups of original return it.
	 */
	public void register(Object original, Object copy) {
		if (original != null)
			copies.put(original, copy);
	}

	/**
	 * The copy recorded for original, or null when none was made yet.
	 */
	public Object getCopy(Object original) {
		return original != null ? copies.get(original) : null;
	}

	public boolean hasCopy(Object original) {
		return original != null && copies.containsKey(original);
	}

	/**
	 * The copy recorded for original, or original itself when it was not copied. References to
	 * objects outside the copied set stay as they are.
	 */
	public Object resolve(Object original) {
		Object copy = getCopy(original);
		return copy != null ? copy : original;
	}

	public void forget(Object original) {
		copies.remove(original);
	}

	// ---- the object the copy is made for

	public Object getHolder() {
		return holder;
	}

	public void setHolder(Object holder) {
		this.holder = holder;
	}

	/**
	 * Marks the copy as in use. Each acquire is matched by a release; the last release drops the
	 * table of copies, so the CopyInfo can be used again for another copy.
	 */
	public synchronized void acquire() {
		useCount++;
	}

	public synchronized void release() {
		if (useCount > 0 && --useCount == 0)
			copies.clear();
	}

	// ---- kinds of copy

	public boolean isMove() {
		return hasOption(MOVE);
	}

	/** Same flag as isMove: the clone replaces the source. */
	public boolean isClone() {
		return isMove();
	}

	public boolean isFill() {
		return hasOption(FILL);
	}

	/** Same flag as isFill: cells copied to other cells. */
	public boolean isCellCopy() {
		return isFill();
	}

	public boolean savesState() {
		return hasOption(SAVE);
	}

	public boolean isStore() {
		return savesState();
	}

	public boolean isSaving() {
		return savesState();
	}

	public boolean restoresState() {
		return hasOption(RESTORE);
	}

	public boolean isRestore() {
		return restoresState();
	}

	public boolean isRestoring() {
		return restoresState();
	}

	/**
	 * Transient state (dirty marks and the like) goes with the copy when state is saved or
	 * restored, or when the copy stays in the same sheet.
	 */
	public boolean copiesState() {
		return savesState() || restoresState() || isSameSheet();
	}

	public boolean isShallow() {
		return hasOption(SHALLOW);
	}

	public boolean isFullCopy() {
		return hasOption(FULL);
	}

	public boolean isLightweight() {
		return hasOption(LIGHTWEIGHT);
	}

	public boolean isSharedCopy() {
		return hasOption(SHARED);
	}

	public boolean isInPlace() {
		return hasOption(IN_PLACE);
	}

	public boolean isSameSource() {
		return hasOption(SAME_SOURCE) || hasOption(SAME_SHEET);
	}

	public boolean isSameDocument() {
		return isSameSource();
	}

	public boolean isSameSheet() {
		return hasOption(SAME_SHEET);
	}

	public boolean coversAll() {
		return !hasOption(PARTIAL);
	}

	public boolean keepStorage() {
		return hasOption(KEEP_STORAGE);
	}

	public boolean isLazy() {
		return hasOption(LAZY);
	}

	public boolean isDetached() {
		return hasOption(DETACHED);
	}

	public boolean isReadOnly() {
		return hasOption(READ_ONLY);
	}

	public boolean isSilent() {
		return hasOption(SILENT);
	}

	/**
	 * A real copy, as opposed to state saved or restored for undo.
	 */
	public boolean isCopy() {
		return !savesState() && !restoresState();
	}

	/**
	 * Whether a value is cleared (true) or set (false) by the copy; subclasses that carry such a
	 * choice override both.
	 */
	public boolean isClear() {
		return !isSet();
	}

	public boolean isSet() {
		return !restoresState();
	}
}
