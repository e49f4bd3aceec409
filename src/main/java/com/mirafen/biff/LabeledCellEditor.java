package com.mirafen.biff;

import com.mirafen.render.SizeValue;
import com.mirafen.textlayout.SizeProvider;

/**
 * A drawing object inside a chart window that shows a label (a button, a check box) and
 * measures the size its label needs.
 */
public interface LabeledCellEditor {
   void measureLabel(SizeProvider target, SizeValue prefSize);
}
