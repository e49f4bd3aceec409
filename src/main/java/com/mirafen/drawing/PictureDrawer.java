/*
 * Draws a picture shape's stored graphic into the shape's rectangle. When computeBounds reports
 * that the margin-expanded bounds go past that rectangle, the graphic is drawn at those bounds and
 * clipped to the rectangle.
 */
package com.mirafen.drawing;

import com.mirafen.textlayout.Rect;

public class PictureDrawer extends SelectionRenderer {
	private Rect bounds = new Rect();
	PictureDrawer(SheetView view) {
		super(view);
	}
	@Override
	void drawPicture(DrawHandler context, ShapeView drawingOp) {
		PictureObject picObject = (PictureObject)drawingOp.getShape();
		if(picObject.hasPage()){
			PictureData page = picObject.getPage();
			if(page == null) return;
			PictureGraphic graphic = page.graphicFor(drawingOp.getPage());
			Rect rect = drawingOp.getRect();
			// The bounds field is reused as computeBounds' output on every call; the push and pop
			// around the clip restore the context's previous clip.
			if(picObject.computeBounds(rect, bounds)){
				context.pushState();
				context.clip(rect);
				context.drawGraphic(graphic, bounds);
				context.popState();
			}
			else{
				context.drawGraphic(graphic, rect);
			}
		}
	}
}
