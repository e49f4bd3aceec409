package com.mirafen.drawing;

import com.mirafen.collation.StringSink;
import com.mirafen.textlayout.SizeProvider;

/**
 * Draws auto shapes (lines, rectangles, ovals, text boxes): the fill and outline of the shape's
 * geometry, then its text inside it.
 */
class BasicShapeHandler extends SelectionRenderer
{
	BasicShapeHandler(SheetView view)
	{
		super(view);
	}

	@Override
	void drawOverlay(DrawHandler state, ShapeView view)
	{
		FormattedCell shape = view.getShape();
		if (!shape.hasText() || shape.text.getText() == null || shape.text.getText().length() == 0)
			return;
		com.mirafen.textlayout.Rect box = new com.mirafen.textlayout.Rect(view.getRect());
		box.inset(2, 2);
		state.drawText(new TextItem(new StringSink(shape.text.getText()), shape.text.getTextFormat().getFormat(),
				SizeProvider.WORD_WRAP | SizeProvider.ALIGN_LEFT), box);
	}
}
