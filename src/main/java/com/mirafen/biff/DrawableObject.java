/*
 * Wraps a drawing shape (a FormattedCell) so that it can sit in a sheet's cell grid and region
 * index. The inner Selector is the record the sheet sees. Its position, size, overlap and
 * spatial-index calls all go to the anchor read from the shape, and each call that moves the
 * anchor ends with notifyRefs on the shape. setShape derives objectType from the shape's style and
 * state, and keeps the shape as the drawing context when it is one. Copies go through the shape's
 * clone or newInstance, and a DrawableObject is made for the copied shape when it has none, so
 * every copied shape gets a wrapper.
 */
package com.mirafen.biff;

import com.mirafen.GRChart;
import com.mirafen.GRObject;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.ArrayBase;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.UnsupportedException;
import com.mirafen.collation.WrappedException;
import com.mirafen.drawing.Anchor;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.ShapeContainer;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SpatialIndex;

public class DrawableObject extends ArrayBase {

	/**
	 * Holds only a link to the next record; all geometry comes from the outer object's current
	 * anchor.
	 */
	private class Selector extends AbstractArray implements CellRecord {
			
		/**
		 * Next record in a singly linked chain: copyFrom sets it, snapshot reads it, and flush
		 * walks and cuts the chain.
		 */
		private CellRecord next;		
		final boolean linked = true;
		
		DrawableObject getOwner(){ return DrawableObject.this; }
		
		@Override
		public CellArray newInstance(CopyInfo u) {
			// A new shape instance is made from the owner's shape. The record returned is the one
			// belonging to that copy's wrapper, which is created first if the copy has none.
			FormattedCell copy = (FormattedCell)shape.newInstance(u);
			if (copy.drawable == null) copy.drawable = new DrawableObject(copy);
			return copy.drawable.getSelector();
		}

		@Override
		public void copy(CopyableValue v, CopyInfo u) 
		{
			DrawableObject source = ((Selector)v).getOwner();
			shape.copy(source.shape,u);
			// The drawing context is cloned rather than shared, and a null source context stays
			// null.
			drawing = source.drawing!=null ? (ObjectContext)source.drawing.clone(u) : null;
		}
		public Flag getStyle() { return OBJECT_KIND; }
		public CellRecord copyWith(CopyInfo u) 
		{
			// A shallow copy returns this same record, so both sides keep working on one anchor.
			if(u.isShallow()) return this;
			FormattedCell copy = (FormattedCell)shape.clone(u);
			if (copy.drawable == null) copy.drawable = new DrawableObject(copy);
			return copy.drawable.getSelector();
		}
		public CellRecord copyAt(CopyInfo u,int dr,int dc) 
		{
			// The clone is moved by dr and dc through setPosition, which shifts its anchor and
			// notifies its shape's references.
			CellRecord cr = (CellRecord)clone(u);
			cr.setPosition(dr, dc);
			return cr;
		}
		public Text getFormat() {
			return (drawing!=null ? drawing.getTextRecord() : null);
		}		
		public CellRecord withFormat(Selection2 region, boolean override) {
			return null;
		}		
		

		public void setPosition(int left,int top) {
			// Each setter below edits the anchor in place and then calls notifyRefs, so dependents
			// of the shape see the new placement.
			DrawableObject.this.getAnchor().shift(left,top);
			DrawableObject.this.shape.notifyRefs();
		}
		public void setSize(int rows,int cols) {
			// rows and cols are added to the bottom and right edges while the top-left stays; e.g.
			// a bottom of 5 with rows 2 becomes 7.
			DrawableObject.this.getAnchor().moveBy(rows, cols);
			DrawableObject.this.shape.notifyRefs();
		}
		public void setWidth(int width) {
			// The value becomes the anchor's left column with a zero offset inside the cell.
			DrawableObject.this.getAnchor().setAnchorLeft(width);
			DrawableObject.this.shape.notifyRefs();
		}
		public void setHeight(int height) {
			// The value becomes the anchor's top row with a zero offset inside the cell.
			DrawableObject.this.getAnchor().setAnchorTop(height);
			DrawableObject.this.shape.notifyRefs();
		}			

		public void setLeft(int left) {
			// The right edge is set to one past the given column with a zero end offset; e.g. 4
			// gives a right edge of 5.
			DrawableObject.this.getAnchor().setAnchorRight(left);
			DrawableObject.this.shape.notifyRefs();			
		}
		public void setTop(int top) {
			// The bottom edge is set to one past the given row with a zero end offset; e.g. 4
			// gives a bottom of 5.
			DrawableObject.this.getAnchor().setAnchorBottom(top);
			DrawableObject.this.shape.notifyRefs();			
		}
		public void setBounds(int left, int top, int right, int bottom) {
			throw new UnsupportedException();			
		}
		public void reset() {
			throw new UnsupportedException();			
		}
		public boolean overlaps(int top, int left, int bottom, int right) {
			// Intersection test in which a zero end offset counts as stopping before the last row
			// or column.
			return DrawableObject.this.getAnchor().overlaps(top,left,bottom,right);
		}
		public boolean overlapsRange(int top, int left, int bottom, int right) {
			// Asks whether the anchor lies wholly inside the given bounds, not merely whether they
			// intersect.
			return DrawableObject.this.getAnchor().containsBounds(top,left,bottom,right);
		}		
		public int getTop2() {
			return DrawableObject.this.getAnchor().getTop2();
		}

		public int getLeft() {
			return DrawableObject.this.getAnchor().getLeft();
		}

		public int getBottom() {
			return DrawableObject.this.getAnchor().getBottom();
		}

		public int getRight() {
			return DrawableObject.this.getAnchor().getRight();
		}
		public Range getRegion() {
			return DrawableObject.this.getAnchor();
		}
		public boolean matchesFlags(boolean colInsert,boolean rowInsert, int row, int col) 
		{
			ObjectAnchor a = DrawableObject.this.getAnchor();
			// colInsert compares the anchor's bottom with row, and rowInsert compares its right
			// with col. A one-row or one-column anchor also matches one place earlier. A match
			// finishes the shape and saves the absolute offsets (only when lockX is set), so that
			// applyFlagPair can rebuild the anchor afterwards.
			if(colInsert && a.getBottom()>=row || 
				rowInsert && a.getRight()>=col ||
				colInsert && a.isSingleRow() && a.getTop()>=row-1 ||
				rowInsert && a.isSingleColumn() && a.getLeft()>=col-1)
			{
				DrawableObject.this.shape.onFinish();
				a.computeOffsets(Sheet2.fromHandle(DrawableObject.this.shape.sheet.getHandle()));
				return true;
			}
			return false;
		}		
		public void applyFlagPair(boolean colInsert, boolean rowInsert, int row, int col) 
		{
			ObjectAnchor a = DrawableObject.this.getAnchor();
			// Same test without the one-row and one-column cases; the saved offsets are applied
			// and then the references are notified.
			if(colInsert && a.getBottom()>=row || 
				rowInsert && a.getRight()>=col)
			{
				a.applyOffsets(Sheet2.fromHandle(DrawableObject.this.shape.sheet.getHandle()));
				DrawableObject.this.shape.notifyRefs();
			}
		}		
		public boolean isEmpty2() {
			return !DrawableObject.this.getAnchor().lockY;
		}
		public boolean setVisible(boolean b) {
			return !DrawableObject.this.getAnchor().lockX;
		}
		public boolean setLocked(boolean b) {return false;}
		public boolean setHidden(boolean b) {return false;}
		public boolean setEnabled(boolean b) {return false;}
		public boolean setSelected(boolean b) {return false;}

		public boolean hasProperty(short key) 
		{
			// A shape whose text contains "delete" answers false. Otherwise only key 7 is granted,
			// and only for an unlocked object whose anchor has lockY clear.
			StringSink buf = new StringSink(DrawableObject.this.shape.getText());
			if(buf!=null && buf.contains("delete")) return false;
			ObjectAnchor a = DrawableObject.this.getAnchor();
			return key==7 && !DrawableObject.this.locked && !a.lockY;
		}
		public boolean isDirty() {
			ObjectAnchor a = DrawableObject.this.getAnchor();
			return !a.lockY || a.lockX;
		}		
		public boolean removeProperty(short key) 
		{			
			StringSink buf = new StringSink(DrawableObject.this.shape.getText());
			if(buf!=null && buf.contains("delete")) return false;
			// A CellEditor shape that is being edited also refuses the removal.
			if(DrawableObject.this.shape instanceof CellEditor && ((CellEditor)DrawableObject.this.shape).getEditing()) {
				return false;
			}
			return key==7;
		}
		public boolean isValid() {
			return false;
		}
		public boolean matches(Selection2 rgn) {
			return false;
		}
		public boolean isFrozen() {
			// Frozen when flag 1 of the sheet environment is clear.
			return !DrawableObject.this.getEnvironment().isFlagSet(1);
		}


		@Override
		public void applyChange(Change change) {}

		@Override
		public void undoChange(Change change) {}

		@Override
		public void redoChange(Change change) {}

		@Override
		public void addChange(Change change) {}

		@Override
		public void removeChange(Change change) {}

		@Override
		public void mergeChange(Change change) {}

		@Override
		public void clearChange(Change change) {}

		@Override
		public void replaceChange(Change change) {}

		@Override
		public void dropChange(Change change) {}

		public final void flush() 
		{
			// Each record's successor is read before its link is cut with copyFrom(null), so the
			// whole chain is unlinked one record at a time; the head link is cleared last.
			CellRecord n;
			for(CellRecord s = next; s!=null; s = n)
			{
				n = s.snapshot();
				s.copyFrom((CellRecord)null);
			}
			next = null;				
		}
		public void copyFrom(CellRecord v) {
			next = v;
		}
		public CellRecord snapshot() {
			return next;
		}
		public void setRange(Sheet2 sheet,boolean cpy) 
		{
			// With cpy, this record itself goes into the given sheet's cell grid. Otherwise the
			// shape is registered with its own sheet, and the given sheet is not used.
			if(cpy)
		    {
				sheet.cellGrid.add(this);
		    }	
		    else
		    {		
		    	DrawableObject.this.shape.sheet.register(DrawableObject.this.shape);
		    }
		}
		public void clearRange(Sheet2 sheet,boolean cpy) 
		{
		    if(cpy)
		    {
		    	sheet.cellGrid.remove(this);
		    }
		    else
		    {
				// A BadArgumentException from unregister is rethrown unchecked as a
				// WrappedException.
				try {
					DrawableObject.this.shape.sheet.unregister(DrawableObject.this.shape);
				} catch (BadArgumentException ex) {
					throw new WrappedException(ex);
				}
		    }
		}
		public SpatialIndex.Entry.Anchor getAnchorType() {
			// The OBJECT_KIND flag serves as the spatial-index anchor type.
			return getStyle();
		}

		public void onUpdate(SpatialIndex index) {
			DrawableObject.this.getAnchor().onUpdate(index);
		}
		public void onRefresh(SpatialIndex index) {
			DrawableObject.this.getAnchor().onRefresh(index);
		}
		public long getArea() {
			return DrawableObject.this.getAnchor().getArea();
		}
		public void writeBounds(Rect y) {
			DrawableObject.this.getAnchor().writeBounds(y);
		}
		public long unionAreaWith(Rect y) {
			return DrawableObject.this.getAnchor().unionAreaWith(y);
		}
		public void growToInclude(Rect y) {
			DrawableObject.this.getAnchor().growToInclude(y);
		}
		public boolean intersectsRect(Rect y) {
			return DrawableObject.this.getAnchor().intersectsRect(y);
		}
		public boolean containsRect(Rect y) {
			return DrawableObject.this.getAnchor().containsRect(y);
		}
	}
	
	/**
	 * Created with the object, so getSelector and entry return the same record for its whole life.
	 */
	private Selector selector = new Selector();

	/**
	 * Cached reference to the shape's anchor; getAnchor replaces it whenever the shape returns a
	 * different one.
	 */
	ObjectAnchor anchor;
	private GRObject graphicObject;
		
	/**
	 * Kind code set by setShape; it stays 30 when no case matches.
	 */
	short objectType;
	public int zOrder;	
	
	boolean visible;
	boolean locked;
	boolean printable;
	boolean movable;	
	
	FormattedCell shape;
	ObjectContext drawing;	
	
	int drawOrder;	
	
	/**
	 * Set together by setCachedData; applyStyle releases the block only when the data is non-null.
	 */
	byte[] cachedData;
	Renderer cachedBlock;	
	
	/**
	 * Defaults: no z-order yet (-1), and visible, printable and movable but not locked.
	 */
	DrawableObject()
	{
			this.zOrder = -1;
			movable = true;
			printable = true;
			visible = true;
			locked = false;
	}
	public DrawableObject(FormattedCell fmt) {
		this();
		setShape(fmt);
	}
	/**
	 * The shape and drawing context are cloned with the same copy info rather than shared.
	 */
	protected DrawableObject(DrawableObject o,CopyInfo u)
	{
		super(o,u);
		this.shape = (FormattedCell)o.shape.clone(u);
		this.drawing = o.drawing!=null ? (ObjectContext) o.drawing.clone(u) : null;
	}
	@Override
	protected CellArray newCopy(CopyInfo u) 
	{
		return new DrawableObject(this,u);
	}
	CellRecord getSelector() { return selector; }

	/**
	 * The id of the object in its sheet (the sheet environment hands it out).
	 */
	public int id;

	/**
	 * True for objects the sheet can not change (an object of a protected sheet part).
	 */
	public boolean readOnly;

	/**
	 * The object kind of the OBJ record the object was read from (1 line, 2 rectangle, 5 chart,
	 * 8 picture, 11 check box, ...).
	 */
	public short type;

	/** OBJ record flags: the object has its default size, its fill and line are automatic */
	public boolean defaultSize;
	public boolean autoFill;
	public boolean autoLine;

	/**
	 * The control the object is, when it is one.
	 */
	public ControlShape container;

	private byte[] macroHeader;
	private FormulaSource macro;

	/**
	 * The macro the object runs: the formula header as read and the formula.
	 */
	public void setMacro(byte[] header, FormulaSource formula)
	{
		this.macroHeader = header;
		this.macro = formula;
	}

	/**
	 * The record that keeps the object in the sheet's region index.
	 */
	public SpatialIndex.Entry entry() { return selector; }

	/**
	 * The handle of the object for programs.
	 */
	public GRObject getObject() { return getGraphicObject(); }

	public void setPrintable(boolean printable) { this.printable = printable; }

	public boolean isPrintable() { return printable; }

	public boolean isLocked() { return locked; }
	
	@Override
	protected void copyState(CopyableValue v, CopyInfo u)
	{		
		DrawableObject s =  (DrawableObject)v;
		this.objectType = s.objectType;
		this.zOrder = s.zOrder;
		this.visible = s.visible;
		this.locked = s.locked;
		this.printable = s.printable;
		this.movable = s.movable;
		// Flags and z-order are copied by value; the shape and drawing go through copyValue with
		// the same copy info.
		this.shape = (FormattedCell)CellReferenceUtil.copyValue((Copyable)s.shape,u);
		this.drawing = (ObjectContext)CellReferenceUtil.copyValue((Copyable)s.drawing,u);
	}
	public GRObject getGraphicObject()
	{
		// Built on the first call and cached: a SheetContext drawing yields a chart handle, and
		// anything else a plain handle around the shape. Later changes to the shape or drawing do
		// not rebuild it.
		if(graphicObject == null)
		{
			if(drawing!=null && drawing instanceof SheetContext)
			{
			graphicObject = new GRChart((SheetContext)drawing);
			}
			else
			{
				graphicObject = new GRObject(shape);
			}
		}
		return graphicObject;
	}
	final Sheet2 getEnvironment() 
	{
	    // The sheet is found from the handle of the shape's own sheet.
	    return Sheet2.fromHandle(shape.sheet.getHandle());
	}
	/**
	 * Returns the z-order of this Object.
     * @return z-order
	 */	
	public int getZOrder()
	{
		return zOrder;
	}
	public Renderer getRange(int index)
	{
		return drawing!=null ? drawing.getRangeAt(index) : null;
	}
	/**
	 * Returns the Stat stored at index 'index' for this Object.
     * @param index index
     * @return the stat, or null when there is no drawing
	 */	
	public Stat getCell(int index) 
	{
		return drawing!=null ? drawing.getStatAt(index) : null;
	}
	public int getItemCount()
	{
		// An object without a drawing context has no items, so callers that loop over getItemCount
		// do nothing.
		return drawing!=null ? drawing.getRowCount() : 0;
	}	
	/**
	 * Sets the locked flag for this object.
     * @param locked whether object is locked
	 */
	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}
	public boolean isMovable() {
		// Movability is read from and written to bit 959 of the shape's flags; the movable field
		// is not consulted here.
		return shape.getBit((short)959);
	}
	public void setMovable(boolean movable) 
	{
		shape.setFlag((short)959,movable);		
	}	
	/**
	 * Sets the Shape field for this object, determines what kind of object this is and updates the objectType field accordingly.
     * @param fmt shape
	 */
	public void setShape(FormattedCell fmt)
	{
		this.shape = fmt;
		this.container = fmt instanceof ControlShape ? (ControlShape) fmt : null;
		// container is set only for a ControlShape. objectType starts at 30 and is replaced only
		// by a matched case: e.g. style 1 with state 0x13 gives 4, style 1 with state 5 keeps 30,
		// and style 3 gives 8.
		objectType = 30;
		switch(fmt.style)
		{
			case(1):
				switch(fmt.state)
				{
					case(0x0):
						objectType = 2;
						break;
						
					case(0x1):
						objectType = 3;
						break;
						
					case(0x2):
						objectType = 1;
						break;
						
					case(0x3):
						objectType = 6;
						break;	
						
					case(0x4):
						objectType = 25;
						break;
						
					case(0x9):
						objectType = 9;
						break;
						
					case(0x13):
						objectType = 4;
						break;
				}
				break;	
			case(2):
				// For style 2 the shape itself becomes the drawing context and supplies the kind.
				// A style-2 shape that is not an ObjectContext keeps 30 and leaves drawing
				// unchanged.
				if(fmt instanceof ObjectContext)
				{
					drawing = (ObjectContext)fmt;
					objectType = drawing.objectKind;
				}										
				break;
			case(3):
				objectType = 8;
				break;
			case(4):
				objectType = 0;
				break;
				
		}
	}	
	
	ObjectAnchor getAnchor()
	{
		// Compared by reference and then cast, so the shape's anchor must be an ObjectAnchor.
		Anchor a = shape.getHyperlink();
		if(anchor!=a) anchor = (ObjectAnchor)a;
		return anchor;
	}
	void flushDrawing()
	{
		if(drawing!=null)
		{
			drawing.onDirty();
		}
	}
	void refreshShape()
	{
		shape.flushImage();
	}
	void applyStyle(short column)
	{
	    // A group recurses into each child that has a wrapper. Any other shape releases each of
	    // its drawing ranges, from last to first.
	    if(shape.isGroup())
	    {
	    	ShapeContainer cont = (ShapeContainer)shape;
	    	for(int i = 0; i < cont.getChildCount(); i++)
	    	{	    		
	    		DrawableObject dvo = cont.get(i).drawable;
	    		if (dvo == null) continue;
	    		dvo.applyStyle(column);
	    	}
	    }
	    else
	    {	
		    int count = getItemCount();
			while (count-- > 0) 
			{
				Renderer block = getRange(count);
				block.release();
			}
	    }
		// The cached block is released only when cached data is present.
		if(cachedData!=null)
		{
			getEnvironment().getBook();
			cachedBlock.release();
		}
		// The shape's raw image is released last, when there is one.
		Renderer p = shape.getRawImage();
		if(p!=null)
		{
			p.release();
		}		
	}
	void setCachedData(byte[] data,Renderer image)
	{
		cachedData = data;
		cachedBlock = image;
	}
	byte[] getCachedData()
	{
		return cachedData;	
	}
	Renderer getCachedBlock()
	{
		return cachedBlock;	
	}
}
