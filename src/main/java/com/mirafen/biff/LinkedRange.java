package com.mirafen.biff;

import com.mirafen.collation.ItemList;

/**
 * Nodes form a singly linked chain through next. The last node has a null next.
 */
class LinkedRange
{
	ItemList list = new ItemList();
	int index;
	LinkedRange next;
}
