package com.mirafen.stream;

import com.mirafen.biff.RecordBuffer;

/**
 * Record input in the compact form, where a record starts with a one-byte tag instead of its id
 * and length: the tag is an index into recordTypes, and recordSizes gives the fixed length of
 * the data (-1 when an explicit length follows the tag).
 */
public interface RecordInput
{
	/** the record ids of the tags */
	int[] recordTypes = RecordBuffer.CODES.clone();

	/** the fixed data lengths of the tags; -1 for a length given with the record */
	int[] recordSizes = sizes(RecordBuffer.CODES.length);

	private static int[] sizes(int count)
	{
		int[] sizes = new int[count];
		java.util.Arrays.fill(sizes, -1);
		return sizes;
	}
}
