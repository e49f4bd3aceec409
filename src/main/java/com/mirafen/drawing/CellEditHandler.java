/*
 * Routes keyboard and pointer input for drawing objects on a sheet view once the inherited handler
 * chain has declined it. Keys go first to the in-place text editor, then to the editor of the one
 * selected editable view, and finally to built-in Delete and Escape handling. A press is matched
 * against a fixed list of tools, each asked to prepare in turn, with object editors under the
 * pointer tried before the last tool. The selection is kept as a type plus either an index or a
 * shape record, and the drag tools read it to choose their behaviour.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.biff.ShapeRecord;

/**
   CellEditHandler handles keys and drag tracking for drawing cells.
*/

public class CellEditHandler extends com.mirafen.grid.HandlerChain {
    /**
     * The sheet view to which this handler is bound.
     */
    transient  SheetView sheetView;

    /**
     * The current selection type.
     */
    transient  short selectionType = -1;

    /**
     * The current selection index.
     */
    transient  short selectionIndex = -1;

    /**
     * The current selection object.
     */
    transient  ShapeRecord selectionObject = null;

    transient  boolean active = false;

    /**
     * The tools are built once in the constructor and reused for every gesture; findPressTracker
     * fixes the order in which they are tried.
     */
    transient FillHandleDrag rowDrag;

    transient SelectionDrag rangeDrag;

    transient MoveTool fillDrag;

    transient DragTracker moveDrag;

    transient RotateTool resizeDrag;

    transient CellStyleTool scrollDrag;

    transient LineTool autoFill;

    public CellEditHandler(com.mirafen.grid.InputHandler next, SheetView sheetView) {
        super(next, sheetView);
        this.sheetView = sheetView;
        rowDrag = new FillHandleDrag(this);
        rangeDrag = new SelectionDrag(this);
        fillDrag = new MoveTool(this);
        moveDrag = new DragTracker(this);
        resizeDrag = new RotateTool(this);
        scrollDrag = new CellStyleTool(this);
        autoFill = new LineTool(this);
    }

    /**
        Copying is not supported.
    */
    @Override
    protected com.mirafen.collation.CellArray createCopy(com.mirafen.collation.CopyInfo info) {
        // Any attempt to copy this handler fails with UnsupportedOperationException, and copyState
        // below does the same.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void copyState(com.mirafen.collation.CopyableValue source, com.mirafen.collation.CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    /**
        Clears the current selection.
    */
    public void clearSelection() {
        // Only the type is reset; the old index and object stay in their fields, but the getters
        // check the type first, so afterwards they report -1 and null.
        selectionType = -1;
    }

    /**
        Sets the current selection object.
    */
    public void setSelectedObject(ShapeRecord obj) {
        // Type 2 means a shape record is selected and type 1 an index; each setter clears the
        // other slot, and -1 means nothing is selected.
        selectionType = 2;
        selectionObject = obj;
        selectionIndex = -1;
    }

    /**
        Sets the current selection index.
    */
    public void setSelectedIndex(short index) {
        selectionType = 1;
        selectionIndex = index;
        selectionObject = null;
    }

    public InPlaceEditor getEditor() {
        return sheetView.getInPlaceEditor();
    }

    /**
        @return the current selection object.
    */
    public ShapeRecord getSelectedObject() {
        // Returns null unless the type is 2, so an object left behind by clearSelection or
        // setSelectedIndex is never returned.
        return selectionType != 2? null:selectionObject;
    }

    /**
        @return the current selection index.
    */
    public short getSelectedIndex() {
        return selectionType != 1? (short)-1:selectionIndex;
    }

    /**
        @return the current selection type.
    */
    public short getSelectionType() {
        return selectionType;
    }

    /**
     * @return true if this handler or the in-place editor handles the component.
     */
    @Override
    public boolean handles(com.mirafen.ui.EditorComponent editor) {
    	boolean handled = super.handles(editor);

    	// A component in the middle of an in-place edit counts as handled even when no handler in
    	// the chain claims it.
    	if (!handled && getEditor().isEditing(editor))
    	    handled = true;

    	return handled;
    }

    /**
     * Notifies the handler that a virtual key was pressed.
     * @return true if the key was handled otherwise false.
     */
    @Override
    public boolean keyPressed(com.mirafen.ui.EditorComponent editor, int key) {
       boolean handled = super.keyPressed(editor, key);

       if (!handled) {
	       try {
		       // While text is being edited in place, only Escape is acted on here; every other
		       // key stays unhandled.
		       if (getEditor().isEditing(editor)) {
   	               switch (key) {
	   	           case 27: // Escape key
			          // Escape ends the edit, then narrows the selection to its first item with
			          // mode 0.
			          getEditor().endEdit(true);
                      SelectionSet selection = sheetView.getSelection();
                      selection.selectOnly( selection.getAt(0), (short)0);
		              handled = true;
		              break;
		           }
		       } else if (sheetView.getSelection().size() > 0) {
                  // With no edit running and something selected, the single selected view's editor
                  // (see getCellEditor) may take the key before Delete or Escape act on the whole
                  // selection.
                  com.mirafen.grid.InputHandler editor2 = getCellEditor();

                  if (editor2 != null && editor2.keyPressed(editor, key))
                     handled = true;
                  else {
                      switch (key) {
	   	                  case 127: // delete key
	   	                      // 127 removes the selection through the sheet view, while 27 only
	   	                      // empties the selection.
	   	                      sheetView.deleteSelection();
   			              handled = true;
			              break;
  			           case 27: // Escape key
		                  sheetView.getSelection().removeAll();
				          handled = true;
			              break;
                      }
		           }
		       }
	       } catch (CellException e) {
                  // A CellException from any step makes the key count as unhandled.
                  handled = false;
	       }
       }

       return handled;
    }

    /**
     * Notifies the handler that a virtual key was released.
     * @return true if the key was handled otherwise false.
     */
    @Override
    public boolean keyReleased(com.mirafen.ui.EditorComponent editor, int key) {
    	boolean handled = super.keyReleased(editor, key);

        // Releases are only forwarded to the selected view's editor; there is no built-in release
        // handling.
        if (!handled && sheetView.getSelection().size() > 0) {
            com.mirafen.grid.InputHandler editor2 = getCellEditor();

            if (editor2 != null && editor2.keyReleased(editor, key))
                handled = true;
        }

    	return handled;
    }

    /**
     * Notifies the handler that a key was typed.
     * @return true if the key was handled otherwise false.
     */
    @Override
    public boolean keyTyped(com.mirafen.ui.EditorComponent editor, char ch) {
    	boolean handled = super.keyTyped(editor, ch);

    	if (!handled && !getEditor().isEditing(editor) && sheetView.getSelection().size() > 0) {
           com.mirafen.grid.InputHandler editor2 = getCellEditor();

           // If the view's editor declines the character, it stays unhandled while isTyping or
           // isComposing is true, and is otherwise reported handled without any action.
           if (editor2 != null && editor2.keyTyped(editor, ch))
               handled = true;
           else if (isTyping() || isComposing()) {
		        // leave the keystroke unhandled
           } else
	           handled = true;
    	}

    	return handled;
    }

    /**
     * Yields an editor only when exactly one item is selected and its first reference leads to a
     * view that is both editable and selected; any other case, multi-selection included, gives
     * null.
     */
    private com.mirafen.grid.InputHandler getCellEditor() {
        SelectionSet selection = sheetView.getSelection();

        if (selection.size() == 1) {
            FormattedCell.RefNode ref = selection.getAt(0).firstRef();

            if (ref != null) {
               ShapeView obj = ref.getView();

                if (obj != null && obj.isEditable() && obj.isSelected())
                    return obj.getEditor();
            }
        }

        return null;
    }

   /**
      Offers the event to the editors of the views under the pointer.
    */
   private final boolean dispatchToEditors( com.mirafen.grid.InputHandler.Procedure editorProc, com.mirafen.grid.Tracker[] child) {
	   boolean handled = false;
       com.mirafen.grid.PointerLocation location = getLocation();
       int selectionCount = sheetView.getSelection().size();

       // find the pane under the pointer
       int cellIndex = sheetView.paneAt(location.getX(), location.getY());

       // A negative index means the pointer is over no pane, so no editor is consulted.
       if (cellIndex >= 0) {
   	      ShapeView obj = sheetView.getPane( cellIndex, 3).getFirstObject();
          // child is a one-slot out-parameter; its value is saved here and put back when no editor
          // handled the event, so a failed dispatch leaves the caller's tracker as it was.
          com.mirafen.grid.Tracker oldChild = child[0];

   	      while (obj != null) {
   	          // A view is skipped when it is not editable, or when it needs selection and is not
   	          // the one and only selected item.
   	          if (!obj.isEditable() || (obj.needsSelection() && (selectionCount != 1 || !obj.isSelected()))) {
                  if (obj.contains(getLocation().getX(), getLocation().getY())) {
                     handled = false;
                  }
   	          } else if (dispatchToEditor(editorProc, obj.getEditor(), child)) {
                  handled = true;

   	              // Once a view that consumes events has handled it, later views in the list are
   	              // not offered the event.
   	              if (obj.consumesEvents()) {
   	                  break;
   	              }
   	          }

   	          obj = obj.getNext();
   	      }

          if (handled)
              return true;
          else
             child[0] = oldChild;
       }

       return false;
   }

    @Override
    protected boolean findPressTracker(com.mirafen.grid.Tracker[] child) {
        // Trackers found by the chain win; otherwise the first tool whose prepare succeeds goes
        // into child[0]. FillHandleDrag needs selection type 1 and SelectionDrag type 2, so at
        // most one of them applies, and the editor branch leaves child[0] to dispatchToEditors.
        boolean handled = super.findPressTracker(child);

        if (!handled) {
            handled = true;

            if (autoFill.prepare()) {
               child[0] = autoFill;
            } else if (rowDrag.prepare()) {
               child[0] = rowDrag;
            } else if (rangeDrag.prepare()) {
               child[0] = rangeDrag;
            } else if (moveDrag.prepare()) {
               child[0] = moveDrag;
            } else if (resizeDrag.prepare()) {
               child[0] = resizeDrag;
            } else if (scrollDrag.prepare()) {
               child[0] = scrollDrag;
            } else if (dispatchToEditors(pressProc, child)) {
            } else if (fillDrag.prepare()) {
                child[0] = fillDrag;
            } else
                handled = false;
        }

        return handled;
    }

    @Override
    protected boolean findReleaseTracker(com.mirafen.grid.Tracker[] child) {
        boolean handled = super.findReleaseTracker(child);

        if (!handled) {
            handled = true;

            // On release, editors under the pointer come first; if fillDrag accepts the pointer,
            // defaultTracker rather than fillDrag takes the release.
            if (dispatchToEditors(releaseProc, child)) {
            } else if (fillDrag.prepare()) {
                child[0] = defaultTracker;
            } else
                handled = false;
        }

        return handled;
    }

    /**
     * A double click on an object that has text edits the text in place.
     */
    @Override
    public boolean mouseDoubleClicked(com.mirafen.ui.EditorComponent editor, int x, int y) {
        // The click point is stored as the pointer location before fillDrag.prepare is asked.
        getLocation().set(x, y, false, false);
        if (fillDrag.prepare() && fillDrag.current.getShape().hasText()) {
            // The point is passed relative to the view and startEditAt adds the offsets back: a
            // view at left 100, top 40 clicked at (105, 47) gets (5, 7), which becomes (105, 47)
            // again.
            startEditAt(fillDrag.current, x - fillDrag.current.getBounds().left, y - fillDrag.current.getBounds().top);
            return true;
        }
        return next != null && next.mouseDoubleClicked(editor, x, y);
    }

    /** the window's controller, whose in-place editor edits the text of objects */
    com.mirafen.biff.EditHost getHost() {
        return next instanceof com.mirafen.biff.EditHost ? (com.mirafen.biff.EditHost) next : null;
    }

    public boolean startCellEdit(ShapeView view) {
       // Tracking starts only if fillDrag accepts the current pointer, and its onStart result is
       // returned.
       if (fillDrag.prepare()) {
          startTracking(fillDrag);
   	      return fillDrag.onStart();
       }

       return false;
    }

    public void startEditAt(ShapeView view, int ax, int ay) {
       ax += view.getBounds().left;
       ay += view.getBounds().top;
       fillDrag.startPoint.setLocation(ax, ay);
       // fillDrag gets its pane index and target view, and editing is set to true before tracking
       // starts, without a prepare call.
       fillDrag.cellIndex = view.getDrawView().index;
       fillDrag.targetView = view;
       fillDrag.editing = true;
       startTracking(fillDrag);
    }
}
