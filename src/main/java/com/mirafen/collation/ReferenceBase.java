package com.mirafen.collation;

/**
 * Helpers for copying the objects a copied object refers to. Each object is copied once per
 * CopyInfo: a second request for the same object gives the copy made by the first.
 */
public class ReferenceBase {
	/**
	 * Makes the objects that refer to a copied object.
	 */
	public interface Factory {
	}

	/**
	 * The copy of the value for the copy described by info: the copy made before, a clone of a
	 * copyable value, or the value itself when it cannot be copied.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T copyValue(T value, CopyInfo info) {
		if (value == null || info == null)
			return value;
		Object made = info.getCopy(value);
		if (made != null)
			return (T) made;
		if (value instanceof CopyableValue)
			return (T) ((CopyableValue) value).clone(info);
		return value;
	}

	public static <T> T copy(T value, CopyInfo info) {
		return copyValue(value, info);
	}

	public static <T> T copyRef(T value, CopyInfo info) {
		return copyValue(value, info);
	}

	public static <T> T copyOf(T value, CopyInfo info) {
		return copyValue(value, info);
	}

	public static <T> T copyShared(T value, CopyInfo info) {
		return copyValue(value, info);
	}

	public static <T> T copyNode(T value, CopyInfo info) {
		return copyValue(value, info);
	}

	public static <T> T copyContent(T value, CopyInfo info) {
		return copyValue(value, info);
	}

	public static <T> T cloneValue(T value, CopyInfo info) {
		return copyValue(value, info);
	}

	public static <T> T cloneObject(T value, CopyInfo info) {
		return copyValue(value, info);
	}

	/**
	 * The object that stands for the value in the copy: its copy when one was made, else the
	 * value itself. Nothing is copied.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T resolve(T value, CopyInfo info) {
		return info == null ? value : (T) info.resolve(value);
	}

	/**
	 * Fills target with the copies of the source's elements.
	 */
	public static <T> void copyAll(T[] source, T[] target, CopyInfo info) {
		int n = Math.min(source.length, target.length);
		for (int i = 0; i < n; i++)
			target[i] = copyValue(source[i], info);
	}
}
