package com.mirafen.pivot;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

import java.time.LocalDateTime;
import java.util.TreeMap;

/**
 * A grouping of a date field by a unit of time: the kind index picks the unit (1 seconds,
 * 2 minutes, 3 hours, 4 days, 5 months, 6 quarters, 7 years). Each date falls in the group of its
 * unit value; dates before the start and after the end fall in the first and last groups.
 */
public class PivotTotal extends PivotSummary {
	private double start;
	private double end;
	private int kindIndex = 4;

	public PivotTotal(Cell owner, Cell target) {
		super(target, owner != target ? owner : null, 0, target.size());
	}

	@Override
	public CellArray newInstance(CopyInfo info) {
		return new PivotTotal(getTarget(), getTarget());
	}

	@Override
	public void copyFrom(CopyableValue source, CopyInfo info) {
		PivotTotal other = (PivotTotal) source;
		start = other.start;
		end = other.end;
		kindIndex = other.kindIndex;
		super.copyFrom(source, info);
	}

	public int getKindIndex() {
		return kindIndex;
	}

	public void setKindIndex(int kindIndex) {
		this.kindIndex = kindIndex;
	}

	/**
	 * The number of units a group spans.
	 */
	public int getStep() {
		return Math.max(1, (int) getWeight());
	}

	/**
	 * The start date packed as year (16 bits), month (16), day, hour, minute and second (8 each).
	 */
	public long getMinValue() {
		return pack(start);
	}

	public long getMaxValue() {
		return pack(end);
	}

	private static long pack(double serial) {
		LocalDateTime t = new DateValue(serial).toDateTime();
		return ((long) t.getYear() << 48) | ((long) t.getMonthValue() << 32) | ((long) t.getDayOfMonth() << 24)
				| ((long) t.getHour() << 16) | ((long) t.getMinute() << 8) | t.getSecond();
	}

	@Override
	protected double computeTotal() {
		return end;
	}

	@Override
	protected double computeAverage() {
		return start;
	}

	@Override
	protected void setTotal(double value) {
		end = value;
	}

	@Override
	protected void setAverage(double value) {
		start = value;
	}

	/**
	 * The unit value of the date: its second, minute, hour, day, month, quarter or year.
	 */
	long unitOf(double serial) {
		LocalDateTime t = new DateValue(serial).toDateTime();
		switch (kindIndex) {
			case 1:
				return t.getSecond();
			case 2:
				return t.getMinute();
			case 3:
				return t.getHour();
			case 5:
				return t.getMonthValue();
			case 6:
				return (t.getMonthValue() - 1) / 3 + 1;
			case 7:
				return t.getYear();
			default:
				return t.getDayOfMonth();
		}
	}

	/**
	 * Makes one group item per unit value the target's dates take, in order.
	 */
	@Override
	protected void rebuildBuckets() {
		clearItems();
		TreeMap<Long, CellValue> groups = new TreeMap<Long, CellValue>();
		int count = getSourceItemCount();
		for (int i = 0; i < count; i++) {
			CellValue item = getSourceItem(i);
			if (item != null && item.isNumeric()) {
				long unit = unitOf(clamp(item.getNumber())) / getStep() * getStep();
				if (!groups.containsKey(unit)) {
					NumberValue g = new NumberValue(unit);
					groups.put(unit, g);
				}
			}
		}
		for (CellValue g : groups.values()) {
			g.setPosition(getItemCount());
			addItem(g);
		}
		for (int i = 0; i < count; i++) {
			CellValue item = getSourceItem(i);
			setSecondary(i, item != null && item.isNumeric()
					? groups.get(unitOf(clamp(item.getNumber())) / getStep() * getStep()) : null);
		}
	}

	private double clamp(double serial) {
		return start < end ? Math.max(start, Math.min(end, serial)) : serial;
	}

	@Override
	protected CellValue bucketOf(com.mirafen.collation.Cell value, CollationSource settings) {
		if (!value.isNumber()) {
			return null;
		}
		long unit = unitOf(clamp(value.value)) / getStep() * getStep();
		for (int i = 0; i < getItemCount(); i++) {
			CellValue g = getItem(i);
			if (g.getNumber() == unit) {
				return g;
			}
		}
		return null;
	}

	@Override
	protected void release() {
		clearItems();
		getTarget().setBucketed(false);
	}
}
