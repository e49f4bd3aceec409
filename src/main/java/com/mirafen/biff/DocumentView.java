/*
 * Carries one set of shape formatting state (text-run layout, the text format in selection, anchor
 * lock state in valueHandler, and rowHandler) and moves it between itself and a FormattedCell.
 * applyToShape pushes the held state onto a shape, readFromShape and applyRange capture it from
 * one, and writeToShape feeds the shape to compare and restore calls. Each of them handles text
 * only when the shape has text, then valueHandler, then rowHandler, and calls a FillContainer
 * method last.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.drawing.FillContainer;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.Workbook2;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

public class DocumentView extends FillContainer {
	ValueSlotHandler valueHandler = new ValueSlotHandler(this);
	ProtectionFormat rowHandler = new ProtectionFormat(this, true);

	public RunLayout layout = new RunLayout(this);
	CellFormatImpl selection = new CellFormatImpl(this);
	Sheet2 book;

	protected DocumentView(Sheet2 sheet, Workbook2 dc) {
		super(dc);
		book = sheet;
	}

	@Override
	protected CellArray createInstance(CopyInfo copyInfo) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void copyValue(CopyableValue source, CopyInfo copyInfo) {
		throw new UnsupportedOperationException();
	}

	public CellFormat2 getSelection() {
		return selection;
	}

	public ValueSlot getValueSlot() {
		return valueHandler;
	}

	@Override
	public void applyToShape(FormattedCell obj) {
		if (obj.hasText()) {
			TextObject ua = obj.text;
			// Apply the layout format to every text run
			if (layout.isDefined() && layout.isModified()) {
				FormatRuns bs = ua.getTextFormat().getRuns();
				int count = bs.size();
				for (int i = 0; i < count; i++) {
					CellFormat cf = new CellFormat(getWorkbook());
					cf.setFormat(bs.get(i));
					layout.applyTo(cf);
					bs.set(i, book.workbook.internFont(cf) );
				}

				bs.finish();
			}

			selection.apply(ua.getTextFormat().getFormat());
			ua.saveState(obj);
		}

		valueHandler.applyTo(obj);
		rowHandler.loadFrom(obj);

		super.applyToShape(obj);
	}

	@Override
	public void readFromShape(FormattedCell obj) throws CellException {
		// Passing -1 for both bounds makes updateRange capture the layout from the whole run list.
		applyRange(obj, -1, -1);
	}

	@Override
	public void writeToShape(FormattedCell obj) throws CellException {
		if (obj.hasText()) {
			TextObject ua = obj.text;
			layout.compare(null, ua.getTextFormat().getRuns());
			ua.loadState(obj);
			selection.restore(ua.getTextFormat().getFormat());
		}

		valueHandler.restore(obj);
		rowHandler.syncWith(obj);

		super.writeToShape(obj);
	}

	public void applyRange(FormattedCell obj, int s, int e) throws CellException {
		if (obj.hasText()) {
			TextObject ua = obj.text;
			updateRange(ua.getTextFormat().getRuns(), s, e);
			ua.loadState(obj);
			selection.capture(ua.getTextFormat().getFormat());
		}

		valueHandler.capture(obj);
		rowHandler.saveTo(obj);

		super.readFromShape(obj);
	}

	private void updateRange(FormatRuns bslist, int s, int e) {
		// A range is used only when s is non-negative and e is not below s; for example (3, 1) or
		// (-1, 5) falls back to capturing every run.
		if (s > -1 && e >= s)
			layout.captureRange(null, bslist, s, e);
		else
			layout.capture(null, bslist);
	}
}
