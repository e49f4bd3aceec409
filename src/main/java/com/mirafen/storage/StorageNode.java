package com.mirafen.storage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A storage of a compound document: named streams and storages below it.
 */
public class StorageNode {
	/** Mode bit: create the child when it does not exist. */
	public static final int CREATE = 0x1000;

	private final String name;
	private final LinkedHashMap<String, Object> children = new LinkedHashMap<String, Object>();
	private boolean closed;

	public StorageNode(String name) {
		this.name = name;
	}

	/**
	 * The storage of the name; it is made when it does not exist.
	 */
	public StorageNode getChildStorage(String childName, int mode) {
		Object c = children.get(childName);
		if (!(c instanceof StorageNode)) {
			c = new StorageNode(childName);
			children.put(childName, c);
		}
		return (StorageNode) c;
	}

	/**
	 * The stream of the name; a missing stream reads as empty.
	 */
	public StorageStream getChildStream(String childName, int mode) {
		Object c = children.get(childName);
		if (c instanceof StorageStream) {
			return (StorageStream) c;
		}
		if ((mode & CREATE) != 0) {
			return createStream(childName, mode);
		}
		return new StorageStream(childName, new byte[0]);
	}

	/**
	 * A new empty stream of the name, replacing one of that name.
	 */
	public StorageStream createStream(String childName, int mode) {
		StorageStream s = new StorageStream(childName);
		children.put(childName, s);
		return s;
	}

	/**
	 * Adds a stream read from a document.
	 */
	public void putStream(String childName, byte[] data) {
		children.put(childName, new StorageStream(childName, data));
	}

	/**
	 * The streams and storages below this one, by name.
	 */
	public Map<String, Object> getChildren() {
		return children;
	}

	public void close() {
		closed = true;
	}
}
