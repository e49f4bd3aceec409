/*
 * Links two cells by item position, with indexMap mapping each entry index of the second cell to
 * an item index of the first. The left and right accessors expose each side by index, by order and
 * by count, and findMatch never matches by key. rebuildLinks uses indexMap to link items and to
 * add the first cell's items in the second cell's order. unlinkNode splices this link's node out
 * of a chain of linked cells.
 */
package com.mirafen.pivot;

import com.mirafen.collation.ArrayUtil;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.KeyValue;

public class SeriesLinkPair extends CellLink {
	/**
	 * Needs an entry for every entry index of the second cell before rebuildLinks runs; copyFrom
	 * takes it through ArrayUtil.copy.
	 */
	private transient int[] indexMap;
	
	SeriesLinkPair(Cell left, Cell right) {
		super(left, right);
	}

	@Override
	public CellArray createCopy(CopyInfo info) {
		return new SeriesLinkPair(getFirst().copy(info), 
							getSecond().copy(info));
	}

	@Override
	public void copyFrom(CopyableValue value, CopyInfo info) {
		SeriesLinkPair other = (SeriesLinkPair)value;
		
		indexMap = ArrayUtil.copy(other.indexMap);
		
		super.copyFrom(value, info);
	}

	@Override
	protected CellItem rightAt(int index) {
		return getSecond().getItem(index);
	}

	@Override
	protected CellItem rightAtOffset(int offset) {
		return getSecond().getItemByOrder(offset);
	}

	@Override
	protected int rightSize() {
		return getSecond().getItemCount();
	}

	@Override
	protected CellItem leftAt(int index) {
		return getFirst().getItem(index);
	}

	@Override
	protected CellItem leftAtOffset(int offset) {
		return getFirst().getItemByOrder(offset);
	}

	@Override
	protected int leftSize() {
		return getFirst().getItemCount();
	}

	protected void setIndexMap(int[] rank) {
		indexMap = (rank);
	}

	protected int[] getIndexMap() {
		return indexMap;
	}

	@Override
	protected CellItem findMatch(KeyValue key, CollationSource collation) {
		return null;
	}

	@Override
	protected void rebuildLinks() {
		Cell left = getFirst();
		
		int count = getPendingCount();
		
		// Pending items get a new cell in the first cell's group, chained after this link with the
		// first cell as its previous node.
		if(count > 0) {
			Cell created = left.getGroup().createCell(count);
			
			linkTo(created);
			setNextNode(created);
			
			created.getLink().setPreviousNode(left);
		}
		
		Cell right = getSecond();
		
		int index;
		
		// Only first-cell items that are LinkedItem are linked, each to the second cell's entry at
		// the same position; e.g. indexMap[0] = 4 links left item 4 to right item 0.
		for(int i = 0, size = right.getEntryCount(); i < size; ++i) {
			CellItem relative = left.getItem(indexMap[i]);
		
			if (relative instanceof LinkedItem) {
				CellItem middle = right.getItem(i);
				
				LinkedItem midBase = (LinkedItem)relative;
				
				midBase.link(middle);
			}
		}
		
		// Walks the group's size in the second cell's order and adds the mapped first-cell item
		// each time, so items are added to the first cell in that order.
		for(int i = 0, size = left.getGroup().getSize(); i < size; ++i) {
			CellItem middle = right.getItemByOrder(i);
			
			index = indexMap[middle.getIndex()];
			
			left.add(left.getItem(index));
		}
	}

	@Override
	protected void unlinkNode() {
		Cell left = getFirst();
		Cell node = getNode();
		
		CellLink relative = node.getLink();
		
		Cell next = getNextNode();
		
		// The node's link now skips to the next node. With no next node and the node being the
		// second cell, its link is cleared. The group refreshes the first cell in every case.
		relative.setNextNode(next);
		relative.linkTo(next);
		
		if(next != null) {
			next.getLink().setPreviousNode(node);
		}
		else if(node == getSecond()) {
			node.setLink((CellLink) null);
		}
		
		left.getGroup().refresh(left);
	}
}
