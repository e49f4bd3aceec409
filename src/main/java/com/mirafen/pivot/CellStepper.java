/*
 * Hit-tests and applies a pivot line step along one axis: axis 1 uses code 26, and any other axis
 * uses 27. A successful hitTest stores the worksheet, spill range, span, item index and span
 * offset that apply then uses, so apply must follow a hitTest that returned true. A miss clears
 * the stored references.
 */
package com.mirafen.pivot;

import com.mirafen.biff.CursorKind;
import com.mirafen.biff.SelectionList;
import com.mirafen.biff.Sheet2;

class CellStepper extends CellAction
{
	private int itemIndex;
	private boolean bulk;
	private SpillRange spill;
	private short axis;
	private Worksheet worksheet;
	private CellSpan span;
	private int spanOffset;

	CellStepper(GridContext context, short axis)
	{
		super(context, axis == 1 ? (short)26 : (short)27, CursorKind.DEFAULT_KIND);
		this.axis = axis;
	}

	@Override
	public boolean hitTest()
	{
		if (isReady())
		{

			// In bulk mode, used only for axis 1 with auto spill, the pointer's position within
			// the cell is ignored.
			bulk = axis == 1 && context.getView().getSpillHost().isAutoSpill();

			boolean exceeding = false;
			Sheet2 canvas = context.getWorkbook().getActiveSheet();
			switch (axis)
			{
				case 1 :
					// The fractional part of the pointer offset decides the hit; for example,
					// offsetY 4.3 over cell 4 leaves 0.3, which exceeds 0.25, so without bulk mode
					// the pointer misses.
					exceeding = cellOffsets.getOffsetY() - cellOffsets.getIntY() > 0.25;
					break;
				default :
					exceeding = cellOffsets.getOffsetX() - cellOffsets.getIntX() > 0.4;
					break;
			}

			if (bulk || !exceeding)
			{
				int count = canvas.getSpillCount();
				// Worksheets are checked from last to first, so the last one that matches wins.
				while (count-- > 0)
				{
					worksheet = canvas.getWorksheetAt(count);
					spill = (SpillRange)worksheet.getSpill(axis);
					switch (axis)
					{
						case 1 :
							itemIndex = this.cellOffsets.getIntX() - worksheet.getLeftIndex();
							break;
						default :
							itemIndex = this.cellOffsets.getIntY() - worksheet.getTopIndex();
							break;
					}

					if (itemIndex >= 0 && itemIndex < spill.itemCount())
					{
						span = spill.getItem(itemIndex);

						switch (axis)
						{
							case 1 :
								spanOffset = this.cellOffsets.getIntY() - worksheet.getTopIndex() + spill.effectiveCount();
								break;
							default :
								spanOffset = this.cellOffsets.getIntX() - worksheet.getLeftIndex() + spill.effectiveCount();
								break;
						}

						// The pointer hits when it is on the first cell across the line, or within
						// the span's own item count.
						if (spanOffset >= 0 && (spanOffset == 0 || spanOffset < span.getCol()))
						{
							return true;
						}
					}
				}
			}
		}

		worksheet = null;
		spill = null;
		span = null;
		return false;
	}

	@Override
	public boolean apply()
	{
		SelectionList select = this.getCurrentSheet().getSelection();
		SpillHost spillShell = this.context.getView().getSpillHost();
		spill.setSpanOffset(spanOffset);

		// When state is not 1 and the pointer cell is already selected, nothing is applied, but
		// the span offset is still set and super.apply still runs.
		if (this.getState() != 1
			&& select.containsCell(this.cellOffsets.getIntY(), this.cellOffsets.getIntX()))
		{
			// Do Nothing
		}
		else
		{
			if (bulk)
			{
				spillShell.applyBulk(spill, itemIndex, spanOffset);
			}
			else
			{
				spillShell.applyAt(spill, itemIndex, spanOffset);
			}
		}
		super.apply();
		return true;
	}
}
