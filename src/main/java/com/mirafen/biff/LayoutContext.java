/*
 * Contract a layout pass uses: prepare a DrawHandler, measure with it given two integers, and
 * report a Canvas and a count.
 */
package com.mirafen.biff;

import com.mirafen.drawing.DrawHandler;
import com.mirafen.graphics.Canvas;

public interface LayoutContext {

	void prepare(DrawHandler drawHandler);

	int measure(DrawHandler drawHandler, int p1, int p2);

	Canvas getCanvas();

	int count();

}
