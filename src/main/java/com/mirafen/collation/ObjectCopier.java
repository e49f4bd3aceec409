package com.mirafen.collation;

/**
 * Copies the shared objects copied values refer to: every reference to the same object gets the
 * same copy within one copy operation (CopyInfo records it), an in-place copy keeps the object.
 */
public final class ObjectCopier {

	private ObjectCopier() {
	}

	/** the copy of ref for the operation info; null for null */
	public static Object copy(CopyRef ref, CopyInfo info) {
		if (ref == null)
			return null;
		if (info == null || info.isInPlace())
			return ref;
		Object copy = info.getCopy(ref);
		if (copy == null) {
			CellArray made = ref.newInstance(info);
			info.register(ref, made);
			made.copy(ref, info);
			copy = made;
		}
		return copy;
	}
}
