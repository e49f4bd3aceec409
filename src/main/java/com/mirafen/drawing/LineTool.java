package com.mirafen.drawing;

import com.mirafen.collation.EditException;
import com.mirafen.textlayout.Point2;

public class LineTool
		extends ShapeTool
{
	
	LineTool(CellEditHandler ce) {
		super(ce, (short) 34, false);
	}

    @Override
    public boolean prepare() {
    	boolean b = super.prepare();
    	// a control used without being selected (a drop-down button, a check box) keeps the cell
    	// selection: its editor takes the press
    	if (b && !current.needsSelection())
    		return false;
    	if (b) {
    		b = false;
    		try {
    			SheetView sheet = (SheetView)getView();
    			sheet.model.select(current.getShape(), (short) 0);
    		} catch (EditException _ignore) {
    			b = true;
				setTool(current.isSelected() ? (short) 0 : (short) 34);
			}
    	}
		return b;
	}

	@Override
	protected void commit() throws EditException, CellErrorCodes
	{
	}

	@Override
	protected void applyRange(DrawHandler handler, Point2 startPoint, Point2 endPoint)
	{
    }

	@Override
	protected boolean isExtending()
	{
		return false;
	}
 

}
