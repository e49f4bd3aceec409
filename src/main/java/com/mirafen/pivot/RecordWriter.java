/*
 * Serializes pivot area conditions into a record sink: writeBlock writes one rule record, then
 * writeFilter writes a filter record for each child, then an optional trailing record. setSink has
 * to be called first, because both writers read the sink field directly.
 */
package com.mirafen.pivot;

import com.mirafen.biff.RecordSink;

/**
 * Writes the records of a pivot cache stream into a record sink; writeBlock writes a condition the
 * way RecordParserBase.readFormula reads it.
 */
public class RecordWriter {
	private RecordSink sink;

	public RecordWriter() {
	}

	protected RecordSink getSink() {
		return sink;
	}

	protected void setSink(RecordSink sink) {
		this.sink = sink;
	}

	/**
	 * Writes the condition: its rule record (240), one filter record (242) a child with its items
	 * (245), and the extra record (259) of a condition that names its field by index.
	 */
	protected void writeBlock(CellCondition condition) throws Exception {
		RecordSink out = getSink();
		int count = condition.getCount();
		// Only the low four bits of the kind are kept, in bits 4 to 7, so kind 5 gives 80; the
		// flags below fill bits 8 to 12 and bit 14.
		int ruleFlags = (condition.getKind() & 15) << 4;
		if (condition.isSingle()) {
			ruleFlags |= 256;
		}
		if (condition.isHidden()) {
			ruleFlags |= 512;
		}
		if (condition.isEnabled()) {
			ruleFlags |= 1024;
		}
		if (condition.isStartsOpen()) {
			ruleFlags |= 2048;
		}
		if (condition.isEndsOpen()) {
			ruleFlags |= 4096;
		}
		if (condition.isMatchAll()) {
			ruleFlags |= 16384;
		}
		out.writeRecordHeader(240);
		out.writeByte((byte) 0);
		// The cast to byte keeps the low eight bits, so field index 300 is written as 44.
		out.writeByte((byte) fieldIndexOf(condition));
		out.writeRawShort(ruleFlags);
		out.writeRawShort(condition.isLocked() ? 2 : 0);
		// The count written here matches the number of filter records the loop below writes, one
		// for each child.
		out.writeRawShort(count);
		if (condition.isSingle()) {
			out.writeByte((byte) condition.getStartRow());
			out.writeByte((byte) condition.getStartCol());
			out.writeByte((byte) condition.getEndRow());
			out.writeByte((byte) condition.getEndCol());
		}
		out.finishRecord();
		for (int i = 0; i < count; i++) {
			writeFilter(condition, condition.getChild(i));
		}
		if (condition.isMatchAll()) {
			out.writeRecordHeader(259);
			out.writeShort((short) 0);
			out.writeShort((short) condition.index);
			out.finishRecord();
		}
	}

	private static int fieldIndexOf(CellCondition condition) {
		PivotField target = condition.getTarget();
		if (target instanceof Cell) {
			return ((Cell) target).getIndex();
		}
		if (target instanceof BaseField) {
			return ((BaseField) target).getIndex();
		}
		return 0;
	}

	private void writeFilter(CellCondition condition, PivotFilter filter) throws Exception {
		RecordSink out = getSink();
		// The index stays -2 when the target is neither a Cell nor a FormulaChain; after the mask
		// with 1023 below, it is written as 1022.
		int fieldIndex = -2;
		FilterTarget t = filter.getTarget();
		if (t instanceof Cell) {
			fieldIndex = ((Cell) t).getIndex();
		} else if (t instanceof FormulaChain) {
			fieldIndex = ((FormulaChain) t).getPosition();
		}
		PivotItemFilter items = filter instanceof PivotItemFilter ? (PivotItemFilter) filter : null;
		int itemCount = items != null ? items.getItemCount() : 0;
		// Bits 0 to 9 hold the field index and bit 10 holds the full-row flag of an item filter.
		int fieldFlags = fieldIndex & 1023;
		if (items != null && items.isFullRow()) {
			fieldFlags |= 1024;
		}
		out.writeRecordHeader(242);
		out.writeShort((short) 0);
		out.writeRawShort(fieldFlags);
		out.writeRawShort(items != null ? items.getFlags() : 0);
		out.writeRawShort(itemCount);
		out.finishRecord();
		// Record 245 follows only when the filter has items, and it lists each item's index as a
		// short.
		if (itemCount > 0) {
			out.writeRecordHeader(245);
			for (int i = 0; i < itemCount; i++) {
				out.writeRawShort(items.getItem(i).getIndex());
			}
			out.finishRecord();
		}
	}
}
