package com.mirafen.biff;

import com.mirafen.model.Calculator;
import com.mirafen.chart.Config;
import com.mirafen.chart.PageSetup;
import com.mirafen.chart.Worksheet;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.render.TextRenderer;

class WorkbookContext
{
  private ClipRect rangeStore;

	SheetContext layout;
	Config document;
	Worksheet dataSource;
	TextRenderer renderer;

	private Calculator calculator;
	private PageSetup config;

	boolean readOnly;

  /**
   * Creates the context for the given layout.
   */
  WorkbookContext(SheetContext layout, boolean readOnly)
  {
    this.layout = layout;
    this.readOnly = readOnly;
    document = layout.document;
    dataSource = document.defaultSheet;
    renderer = document.getRenderContext().getRenderer();

    calculator = new Calculator(document);
    config = new PageSetup();
    rangeStore = new ClipRect();
  }

  /**
   * Get Calculator class
   * @return Calculator class
   */
  Calculator getLayout()
  {
	calculator.recalculate();
  	return calculator;
  }

  /**
   * Get PageSetup data
   */
  PageSetup getConfig()
  {
		config.setDirty(false);
		return config;
  }

  /**
   * Get the range store, reset to an empty rectangle.
   */
  ClipRect getRangeStore()
  {
	rangeStore.setBounds(0,0,0,0);
	return rangeStore;
  }
}
