/*
 * Drag tool used while the handler holds an index selection (type 1): the dragged rectangle
 * becomes a new range shape, and a shape with text is then selected alone and opened for in-place
 * editing.
 */
package com.mirafen.drawing;

class FillHandleDrag extends DragTool {
        FillHandleDrag( CellEditHandler handler)
        {
    		super(handler);
	   }

       /**
           Prepare does the extra work required before this editore can be used.
       */
    	@Override
    	public boolean prepare() {
             return getMode() == 1 && super.prepare();
	    	}

       @Override
       protected void applyDrag(SheetView sheet, CellEditHandler selector) throws com.mirafen.collation.EditException {
 	    short type = getModeIndex();
  	    FormattedCell selected = sheet.addRangeShape(cellIndex, 
	  						startPoint, endPoint, type, acceptsMode(type));

	    if (selected.hasText())
	    {
	       sheet.getSelection().selectOnly(selected, (short)5);
	       sheet.getInPlaceEditor().beginEdit(selected.text, new com.mirafen.textlayout.Rect());
	    }
    	}

       @Override
       protected int getTargetFlag() { return 1073741824; }
       @Override
       protected boolean acceptsMode(short type)
		{
		 // Only index 2 sets the extra flag passed to addRangeShape and to the preview.
		 return type == 2;
	}
    }
