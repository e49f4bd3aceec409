/*
 * Routes cell edits for a Grid. When the view has a style manager, clear, reset and assign act on
 * its linked value. Otherwise clear and reset format the first selected range, and assignToRange
 * imports tab-separated text at the view's top-left cell. isEditable allows editing only with
 * exactly one active style entry or a style manager, and only when the environment supports the
 * EDITING feature.
 */
package com.mirafen.biff;

import com.mirafen.RangeRef;
import com.mirafen.grid.GridBase;
import com.mirafen.grid.GridFeature;

public class CellEditHelper extends GridBase {

		public void clearLinkedValue(Grid view)
		{
			if(view.getStyleManager()!=null) {
				com.mirafen.link.LinkedValue lv = view.getStyleManager().getLinked();
				if(lv!=null) lv.clear((Object)null);
			} else {
				applyDefaultEdit(view);
			}
		}
		public void resetLinkedValue(Grid view)
		{
			if(view.getStyleManager()!=null) {
				com.mirafen.link.LinkedValue lv = view.getStyleManager().getLinked();
				if(lv!=null) lv.reset((Object)null);
			} else {
				applyDefaultEdit(view);
			}
		}
				
		public static void assignToRange(Grid view,String text)
			throws SheetEditException
		{
			if(view.getStyleManager()!=null)
			{
				com.mirafen.link.LinkedValue lv = view.getStyleManager().getLinked();
				if(lv!=null)
				{
					lv.apply(null);
				}
			}
			else
			{
				// Without a style manager, assigning needs exactly one active style entry; zero or
				// several raise BAD_SELECTION.
				if(view.getActiveStyles().size()!=1)
				{
					throw new SheetEditException(SheetEditException.BAD_SELECTION);
				}

				RangeRef rng = new RangeRef(view.getTopRow(),view.getLeftCol());
				view.getCurrentCell().importText(text,rng,false,false,'\t');
				// The range is passed as its four edges, followed by its first row and column
				// repeated twice.
				view.getActiveStyles().applyRange(rng.getRow1(),rng.getCol1(),rng.getRow2(),rng.getCol2(),rng.getRow1(),rng.getCol1(),rng.getRow1(),rng.getCol1());
			}
		}
		public static boolean isEditable(Grid view)
		{
			return (view.getActiveStyles().size()==1 || view.getStyleManager()!=null) && supportsEditing(view);
		}	
		static boolean supportsEditing(Grid view)
		{
			return view.getEnvironment().getFeatures().supports(GridFeature.EDITING);
		}
		private void applyDefaultEdit(Grid view)
		{
			Sheet2 sheet = view.getCurrentCell();
			SelectionList selection = view.getActiveStyles();
			view.getWorkbook().refresh();
			RangeBase proxy = selection.get(0);	
			RangeBase valueRange = sheet.formatRange(proxy.getTop2(),proxy.getLeft(),proxy.getBottom(),proxy.getRight(),false);
			handleRange(valueRange);
		}	
}
