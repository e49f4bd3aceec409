package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.action.ActionRunner;
import com.mirafen.collation.ModelException;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.view.GridAction;

/**
 * A drag operation over cells.<p>
 *
 * This base class manages a cell dragging operation that
 * is under way. When the button is released
 * this command commits the result.
 */

public abstract class CellDragOperation extends GridAction{
	
	Point2 
		startPoint = new Point2(), 
		endPoint = new Point2(),
		anchorPoint = new Point2(), 
		deltaPoint = new Point2();
	
	boolean active = false, moved = false;	
	int cellIndex;
	
	/**
	 * Create an action object that is to be active over the grid.
	 */	
	CellDragOperation(CellEditHandler c,
					short actionCommand,
					boolean direct){
		// Direct mode is enabled only when both the caller asks for it and the model allows direct
		// edits.
		super(c, actionCommand, direct && c.getView().model.isDirectEditEnabled());
	}	

	/**
	 * Create an action object that is to be active over the grid.
	 * @param c the context of the view.
	 * @param actionCommand the id.
	 * @param direct is this valid in direct edit mode?
	 * @param key the key of the action.
	 */	
	CellDragOperation(CellEditHandler c,
					short actionCommand,
					boolean direct, 
					ActionRunner.Key key){
		super(c, actionCommand, 
						direct 
						&& c.getView().model.isDirectEditEnabled(), key);
	}
	
	/**
	 * Begins to drag out the cells affected. Records the cell
	 * this location lies in as the start point.
	 *
	 * @return <code>true</code>
	 */

	@Override
	public boolean onStart(){
		SheetView view = (SheetView) getView();
		int x = getColumn();
		int y = getRow();
		startPoint.set(x, y);
		active = true;
		return true;
	}	

	/**
	 * Commit the changes that have occurred in response to the
	 * dragging operation.
	 */
	
	protected abstract void commit()
		throws CellException;
				
	/**
	 * Default implementation for acquiring a container that will
	 * layout the target for dragging out the selection.
	 *
	 * @return a layout container.
	 */
	
	protected DrawHandler createEditor(){ 
		SheetView view = ((SheetView) getView());
		SizeProvider container = view.createSurface();
		container.setSize(view.getPane(getCellIndex(),
								1).getBounds());
		return (DrawHandler) container;
	}	

	protected int getCellIndex(){
		return cellIndex;
	} 

	protected void updateRange(Point2 fromPoint, 
							Point2 toPoint){
		DrawHandler aDrawHandler = createEditor();
		applyRange(aDrawHandler, fromPoint, toPoint);
		commitEdit(aDrawHandler);
	}
	


	/**
	 * Applies the range from the start to the end point.
	 */
	
	protected abstract void applyRange(DrawHandler aRegion,
			Point2 fromPoint, Point2 toPoint);
	
	
	/*
	 * Determine the index of the cell under the current location.
	 * 
	 * @return true tracking should start
	 */
	
	@Override
	public boolean prepare(){
		cellIndex = ((SheetView) getView()).getCellIndex(
			getColumn(), getRow());
			
		return true;
	}

	@Override
	public boolean track(){
		boolean wasMoved = moved;
		// The previous end point is kept so the old range can be redrawn and the change detected.
		anchorPoint.copyFrom(endPoint);
		int x = getColumn();
		int y = getRow();
		endPoint.set(x, y);
		
		deltaPoint.set(endPoint.x - startPoint.x, 
					   endPoint.y - startPoint.y);
		if(isExtending()){
			endPoint.set(startPoint.x + deltaPoint.x, 
						 startPoint.y + deltaPoint.y);
		}
		else{
			deltaPoint.set(endPoint.x - startPoint.x, 
						   endPoint.y - startPoint.y);			  
		}
		if(!moved ){
			// The drag counts as moved only after the pointer is more than one cell from the start
			// in either direction; once set, moved stays true until execute clears it.
			moved = (deltaPoint.x < -1)
					|| (deltaPoint.x > 1)
					|| (deltaPoint.y < -1)
					|| (deltaPoint.y > 1);
		}
		if(moved){
			// The range is redrawn when the end cell changes, and once on the first move even if
			// the cell is unchanged.
			if(!endPoint.equals(anchorPoint)
				|| (!wasMoved)){
				onBeforeUpdate();
				DrawHandler aDrawHandler = createEditor();
				applyRange(aDrawHandler,
							startPoint, endPoint);
				// After the first move, the previous range is applied again on the same editor
				// together with the new one before the edit is committed.
				if(wasMoved){
					applyRange(aDrawHandler, 
							startPoint, anchorPoint);
				}
				commitEdit(aDrawHandler);
			}			
		} 
	    return true;
	}
		
	@Override
	public void shiftBy(int xOff, int yOff){
		// Start and end are shifted together, so the dragged extent stays the same.
		startPoint.add(xOff,	yOff);
		endPoint.add(xOff, yOff);
	}
	
	protected void commitEdit(DrawHandler editor){
		editor.popState();
		((SheetView) getView()).renderEditor(editor);
	}
		
	/**
	 * Are the bounds extending or dragged?
	 *
	 * @return  <code>true</code> if the bounds are extending.
	 */

	protected abstract boolean isExtending();
	
	protected void onBeforeUpdate(){}
	
	protected void onCancel(){}
	
	@Override
	public boolean execute(){
		if(moved){
			try{
				onCancel();
				// commit only runs if the superclass did not already handle the action; the final
				// range is still applied either way.
				boolean handled = super.execute();
				updateRange(startPoint, endPoint);
				if(!handled){
					commit();
				}			
			}catch(CellException e){
				//suppress cell exceptions 
			}			
		}
		else{
			super.execute();
		}
		// The state is reset on every path, including when a CellException is suppressed.
		moved = false;
		active = false;
	    return true;
	}
	
	@Override
	public boolean isActive(){
		return active;
	}
	
	@Override
	protected ActionRunner createRunner(ActionRunner.Action action){
		return new ShapeBinding(this, action);
	}
}
