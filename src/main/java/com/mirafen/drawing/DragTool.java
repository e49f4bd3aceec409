/*
 * Shared base for tools that turn a rectangle dragged inside one pane into a change on the sheet.
 * prepare accepts only presses inside the pane under the pointer, isExtending keeps the end point
 * within the active panes, applyRange paints the preview, and commit hands the final points to the
 * subclass's applyDrag inside undo recording.
 */
package com.mirafen.drawing;

abstract class DragTool extends CellDragOperation {
    private com.mirafen.textlayout.Rect dragRect = new com.mirafen.textlayout.Rect();
    private com.mirafen.textlayout.Rect hoverRect = new com.mirafen.textlayout.Rect();

    DragTool( CellEditHandler handler) {
        super(handler, (short)23, true);
    }

    @Override
    public boolean onStart() {
        super.onStart();
        getSheetView().resetPane(cellIndex);

        return true;
    }


    /**
        Prepare does the extra work required before this editore can be used.
    */
    @Override
    public boolean prepare() {
        if (super.prepare()) {
            SheetView sheet = getSheetView();
            int x = getMouseX();
            int y = getMouseY();
	       int targetIndex = sheet.paneAt(x, y);
	       // The pointer must map to a pane whose layer 3 contains it; a negative index from
	       // paneAt rejects the press.
	       return targetIndex >= 0 && sheet.getPane( targetIndex,
						    3).containsPoint(x,y);
		   }

		   return false;
	   }

    @Override
    protected void applyRange( DrawHandler handler,
						      com.mirafen.textlayout.Point2 start, com.mirafen.textlayout.Point2 end) {
	      SheetView sheet = getSheetView();
	      // The preview is painted into layer 0 of the drag's pane, while hit tests use layer 3.
	      DrawObjectView pane = sheet.getPane(cellIndex, 0);

    	     CellEditHandler selector = getCellHandler();
            short selectionType = selector.getSelectionType();
            short selectionEdge = selector.getSelectedIndex();
	     pane.paintRange( handler, start, end,
										selectionType, selectionEdge,
										 false, acceptsMode(selectionEdge));
	}

	protected abstract void applyDrag(SheetView sheet, CellEditHandler selector) throws com.mirafen.collation.EditException;

       protected abstract int getTargetFlag();
       protected abstract boolean acceptsMode(short type);

       /**
           Applies the drag and records it for undo when enabled.
       */
    	@Override
    	public void commit() {
	    CellEditHandler handler = getCellHandler();

	    try {
		SheetView sheet = getSheetView();
    		SheetHandle view = null;

  	    	// The undo handle is taken before applyDrag changes the sheet and is recorded only if
  	    	// applyDrag throws no EditException.
  	    	if (handler.isUndoEnabled()) {
    		    view = SheetHandle.fromIndex(sheet, getTargetFlag());
    		}

	    	applyDrag(sheet, handler);

    	    	if (view != null)
    			handler.recordUndo(view);

      	      } catch (com.mirafen.collation.EditException  e) {
	    	    // the drag could not be applied
            } finally {
                 handler.clearSelection();
            }

            handler.clearSelection();
        }

        @Override
        protected boolean isExtending() {
          	SheetView sheet = getSheetView();

    	    // The clamping area starts as the drag pane's bounds and grows to cover each other
    	    // active pane of the four.
    	    dragRect.set(sheet.getPane(cellIndex, 3).getBounds());

    	    for (int i=0; i<4; i++)
    	       if (i != cellIndex && sheet.isPaneActive(i)) {
    		   hoverRect.set(sheet.getPane(i, 3).getBounds());
    		   dragRect.union(hoverRect);
    		}

    	      // Unless the mode index is 2, a moved drag is pushed at least 8 units from the start
    	      // on each axis: with start x 100 and a positive delta, an end x of 103 becomes 108;
    	      // with a zero or negative delta, 97 becomes 92.
    	      if (moved && isDirectional()) {
    		  endPoint.x = (deltaPoint.x <= 0)? Math.min(endPoint.x, startPoint.x-8) :
                                             Math.max(endPoint.x, startPoint.x+8);
    		  endPoint.y = (deltaPoint.y <= 0)? Math.min(endPoint.y, startPoint.y-8):
                                           Math.max(endPoint.y, startPoint.y+8);
    	     }

       	   // Clamping into the union comes last, so near an edge it can cancel the 8-unit push.
       	   endPoint.x = Math.min( Math.max(endPoint.x, dragRect.left), dragRect.right);
    	   endPoint.y = Math.min( Math.max(endPoint.y, dragRect.top), dragRect.bottom);

           return false;
         }

        final boolean isDirectional() { return getModeIndex() != 2; }
        final CellEditHandler getCellHandler() { return (CellEditHandler)getHandler(); }
        final short getMode() { return getCellHandler().getSelectionType(); }
        final short getModeIndex() { return getCellHandler().getSelectedIndex(); }
        final SheetView getSheetView() { return (SheetView)getView(); }
    }
