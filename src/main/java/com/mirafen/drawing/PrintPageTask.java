package com.mirafen.drawing;

import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.grid.PrintSettings;
import com.mirafen.view.PrintFilter;
import com.mirafen.view.PrintTask;

import java.awt.print.PrinterJob;

/**
 * Task for printing a page of a sheet view together with
 * its drawing objects.
 */

public class PrintPageTask extends PrintTask{
	
	/**
	 * The view that draws the drawing objects of a printed page.
	 */
	private DrawObjectView pageBuilder;
	
	/**
	 * Create a task that prints a view given a partition of that
	 * view.<p>
	 *
	 * @param view the view to print.
	 * @param partition the panes for each page.
	 */

	public PrintPageTask(SheetView view, 
						 PrintSettings partition,
						 boolean useHeader,
						 PrinterJob aContainer, 
						 PrintFilter boundingFilter){
		super(view, partition, useHeader, aContainer, boundingFilter);
		// The filter passed in must be a SheetPrintFilter, otherwise this cast fails.
		pageBuilder = new DrawObjectView(view, ((SheetPrintFilter) boundingFilter).getContainer());
	}
	
	@Override
	public void printPage(SizeProvider target,
						 int index){
		beginPage();
		try{
			pageBuilder.setClipper((DrawHandler) target);
			Rect aRect = getPageBounds();
			// The page transform is applied inside a saved state so it only affects the drawing
			// objects of this page.
			target.pushState();
			target.applyTransform(getPageTransform());
			pageBuilder.reset();
			pageBuilder.relocate(
					aRect.left, aRect.top, aRect.getWidth(), aRect.getHeight());
			target.popState();
			pageBuilder.clearClipper();
		}
		finally{
			// endPage runs even if drawing throws, so each beginPage is paired with an endPage.
			endPage();
		}
	}
}
