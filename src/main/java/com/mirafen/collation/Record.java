package com.mirafen.collation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the localized resource tables (chart texts, default names, pivot captions). A table
 * class keeps its resource keys in a static String[] (keys) and its texts in a parallel array;
 * a resource is addressed by an id made of a base (0x40000000 for texts) plus its index. Each
 * table class gets a cache id from nextId, under which a CollationSource keeps its instance.
 */
public class Record extends CollationBase {

	/**
	 * A table that hands out texts by id (getString).
	 */
	public interface TextSource {
		String getString(int id);
	}

	/**
	 * A table that hands out texts by id (getText).
	 */
	public interface Listener {
		String getText(int id);
	}

	/**
	 * Makes the localized variant of a table class.
	 */
	public interface Factory {
		Object create(Class type, int backend) throws InstantiationException, IllegalAccessException;
	}

	protected static final Factory factory = new Factory() {
		public Object create(Class type, int backend)
			throws InstantiationException, IllegalAccessException {
			return InstanceFactory.create(type, backend);
		}
	};

	private String[] keys;

	public Record(int cacheId) {
		super(cacheId, 0, 0);
	}

	/**
	 * A new cache id for a table class.
	 */
	public static int nextId() {
		return nextClassId();
	}

	/**
	 * The index of resource id in the tables when id lies in the range that starts at base,
	 * else -1.
	 */
	public int findIndex(int id, int base) {
		int index = id - base;
		return index >= 0 && index < getKeys().length ? index : -1;
	}

	public final int resolveIndex(int id, int base) {
		return findIndex(id, base);
	}

	/**
	 * The key of resource id (the resource name), or null.
	 */
	public String getName(int id) {
		int index = findIndex(id, 0x40000000);
		return index >= 0 ? getKeys()[index] : null;
	}

	/**
	 * The text of resource id, or null. Texts and inline data (type 11: cursors) share the
	 * table's one text array.
	 */
	public String getString(short type, int id) {
		if (this instanceof TextSource)
			return ((TextSource) this).getString(id);
		if (this instanceof Listener)
			return ((Listener) this).getText(id);
		return null;
	}

	/**
	 * The binary data of resource id (an inline image), or null.
	 */
	public byte[] getBytes(int id) {
		String contents = getString((short) 0, id);
		return contents != null && contents.length() > 0 ? toBytes(contents, 0) : null;
	}

	/**
	 * The bytes packed in text from index start on, one byte per character.
	 */
	public static byte[] toBytes(String text, int start) {
		int length = Math.max(0, text.length() - start);
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
			bytes[i] = (byte) text.charAt(start + i);
		return bytes;
	}

	/**
	 * name with prefix put in front of it; a missing prefix leaves name as it is.
	 */
	public static String qualify(String prefix, String name) {
		return prefix == null ? name : prefix + name;
	}

	/**
	 * The resource keys of this table class: its static String[] of keys.
	 */
	private String[] getKeys() {
		if (keys == null) {
			String[] found = new String[0];
			for (Class type = getClass(); type != Record.class && type != null; type = type.getSuperclass()) {
				Field[] fields = type.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					Field field = fields[i];
					if (Modifier.isStatic(field.getModifiers()) && field.getType() == String[].class
						&& field.getName().toLowerCase().endsWith("keys")) {
						try {
							field.setAccessible(true);
							String[] value = (String[]) field.get(null);
							if (value != null && value.length > found.length)
								found = value;
						}
						catch (IllegalAccessException e) {
							// not readable: not a key table
						}
						catch (RuntimeException e) {
							// not readable: not a key table
						}
					}
				}
				if (found.length > 0)
					break;
			}
			keys = found;
		}
		return keys;
	}
}
