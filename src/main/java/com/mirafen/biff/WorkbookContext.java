package com.mirafen.biff;

import com.mirafen.chart.Config;
import com.mirafen.chart.PageSetup;
import com.mirafen.chart.Worksheet;
import com.mirafen.textlayout.ClipRect;

class WorkbookContext
{
  private ClipRect rangeStore;

	SheetContext layout;
	Config document;
	Worksheet dataSource;

	private PageSetup config;

	boolean readOnly;

  /**
   * Creates the context for the given layout.
   */
  WorkbookContext(SheetContext layout, boolean readOnly)
  {
    this.layout = layout;
    this.readOnly = readOnly;
    document = layout.getEngine();
    dataSource = document.getWorksheet();

    config = new PageSetup();
    rangeStore = new ClipRect();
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
