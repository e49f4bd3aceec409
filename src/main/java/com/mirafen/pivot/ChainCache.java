package com.mirafen.pivot;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lines of an axis by their key, so a record whose items already have a line finds it. Keys
 * can collide, so a line is taken only when its depth, kind and items match too.
 */
public class ChainCache {
	private final HashMap<Long, ArrayList<ChainNode>> lines = new HashMap<Long, ArrayList<ChainNode>>();
	private final ArrayList<Long> keys = new ArrayList<Long>();

	public ChainCache() {
	}

	/**
	 * Keeps the line under its key.
	 */
	public void add(ChainNode node) {
		Long key = Long.valueOf(node.getOffsetValue());
		ArrayList<ChainNode> list = lines.get(key);
		if (list == null) {
			list = new ArrayList<ChainNode>();
			lines.put(key, list);
			keys.add(key);
		}
		list.add(node);
	}

	/**
	 * The line with the key, depth, kind and items, or null; the key holds the collapsed state.
	 */
	public ChainNode find(long key, int depth, short kind, boolean collapsed, ChainNode.ItemList slots) {
		ArrayList<ChainNode> list = lines.get(Long.valueOf(key));
		if (list == null) {
			return null;
		}
		for (ChainNode node : list) {
			if (node.getCol() == depth && node.getKind() == kind
					&& sameItems(node, slots)) {
				return node;
			}
		}
		return null;
	}

	private static boolean sameItems(ChainNode node, ChainNode.ItemList slots) {
		int n = Math.min(node.getLevelCount(), slots.size());
		for (int i = 0; i < n; i++) {
			if (node.getItem(i) != slots.get(i)) {
				return false;
			}
		}
		return node.getLevelCount() == slots.size();
	}

	public int size() {
		int n = 0;
		for (Long k : keys) {
			n += lines.get(k).size();
		}
		return n;
	}

	public void clear() {
		lines.clear();
		keys.clear();
	}
}
