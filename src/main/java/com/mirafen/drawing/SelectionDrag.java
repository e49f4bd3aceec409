/*
 * Drag tool used while the handler holds an object selection (type 2): the dragged rectangle goes
 * to renderRange with the selected shape record, and the extra mode flag is never set.
 */
package com.mirafen.drawing;

    class SelectionDrag extends DragTool {
        SelectionDrag( CellEditHandler handler) {
        	super(handler);
	     }

        /**
            Prepare does the extra work required before this editore can be used.
        */
	@Override
	public boolean prepare() {
            return getMode() == 2 && super.prepare();
    	}

 	@Override
 	protected void applyDrag(SheetView sheet, CellEditHandler selector) throws com.mirafen.collation.EditException {
             sheet.renderRange( cellIndex,
					 startPoint, endPoint,
					 selector.getSelectedObject());
    	}

	   @Override
	   protected int getTargetFlag() { return 1073741825; }
	@Override
	protected boolean acceptsMode(short type) { return false; }
    }
