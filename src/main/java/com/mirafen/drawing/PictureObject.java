package com.mirafen.drawing;

import com.mirafen.biff.SelectionState;
import com.mirafen.pattern.PatternTable;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.Span;
import com.mirafen.textlayout.Rect;

import java.io.InputStream;

/**
 * An object that supports pictures as objects.
 */

public class PictureObject extends FormattedCell {

	/**
     * Constructor that copies a picture object.
     *
     * @param that    The picture object.
     * @param context The CopyInfo context.
     */

    protected PictureObject(PictureObject that,
    						CopyInfo context){
    	super(that, context);
    }

	/**
     * Constructor that creates a picture object in a sheet.
     *
     * @param sheet      The sheet related to the picture.
     * @param oid        The object id.
     * @param shapes     A reference to a shape container.
     * @param context    The context object.
     * @throws Exception The exception cause by some internal error.
     */

    public PictureObject(Sheet sheet, int oid, ShapeContainer shapes, com.mirafen.collation.ReadContext context)
    	throws Exception {
    	super(sheet, oid, shapes, (short) 3, false);
    	resetText();
    }

	/**
     * The constructor that takes a handle to a picture. Used internally to represent a
     * picture object.
     *
     * @param sheet  The sheet related to the picture.
     * @param handle A picture handle.
     */

    public PictureObject(Sheet sheet, Anchor handle){
    	super(sheet, handle, (short) 3);
    	resetText();
    }

    /**
     * Create an instance of this class that is a copy of the receiver.
     *
     * @param context the context of the copy.
     */

    @Override
    protected CellArray createCopy(CopyInfo context){
    	return new PictureObject(this, context);
    }

   /**
     * Copies the data and attributes of one object to this object.
     *
     * @param content           the object implementing the content that should
     *                          be copied.
     * @param context the context object provides methods to get references to
     *                          other copied objects.
     */

    @Override
    protected void copyState(CopyableValue content,
    						CopyInfo context){
    	super.copyState(content, context);

        PictureObject that = (PictureObject) content;
        if(that.hasPage()){
        	storePage(that.getPage());
        }
        this.control = that.control;
    }

    private com.mirafen.biff.ControlModel control;

    /**
     * Sets the embedded (ActiveX) control the picture stands for.
     *
     * @param model the control's model: its class and storage.
     */

    public void setControl(com.mirafen.biff.ControlModel model){
    	this.control = model;
    }

    /**
     * Expand the rectangle by the margins of this picture. The
     * expanded rectangle is stored into the <code>result</code> argument.
     *
     * @param rect        the rectangle of the picture.
     * @param result      a rectangle to store the expanded rectangle.
     * @return  <code>true</code> if the expanded rectangle is not
     * contained in <code>rect</code>.
     */

    public boolean computeBounds(Rect rect,
    					Rect result){

        double bottom = getBottomMargin();
        double left = getLeftMargin();
        double right = getRightMargin();
        double top = getTopMargin();
        // Each margin is a fraction of the outer size, so the outer size is the inner size divided
        // by 1 minus both margins; with a width of 80 and margins of 0.1 and 0.1 the outer width
        // is 80 / 0.8 = 100.
        long xScalar = (int) (rect.getWidth() / (1.0 - (left + right)));
		long yScalar = (int) (rect.getHeight() / (1.0 - (top + bottom)));

        // Left and top move outward and right and bottom move outward too; with the example above,
        // 0.1 * 100 = 10 units are added on each side, giving an outer width of 100.
        result.left = rect.left - (int) (left * xScalar);
        result.right = rect.right + (int) (right * xScalar);
        result.top = rect.top - (int) (top * yScalar);
        result.bottom = rect.bottom + (int) (bottom * yScalar);

        // With all margins at zero the result equals rect, so this returns false and the drawer
        // skips clipping.
        return !rect.contains(result);

    }

    /**
      * Get the spacing proportion for the bottom of the picture object.
      * @type double
      */
     public final double getBottomMargin(){
     	return getFloat((short) 257);
     }

     /**
      * Get the spacing proportion for the left of the picture object.
      * @type double
      */
     public final double getLeftMargin(){
     	return getFloat((short) 258);
     }

     /**
      * Get the spacing proportion for the right of the picture object.
      * @type double
      */
     public final double getRightMargin(){
     	return getFloat((short) 259);
     }

     /**
      * Get the spacing proportion for the top of the picture object.
      * @type double
      */
     public final double getTopMargin(){
     	return getFloat((short) 256);
     }

    /**
     * Get the picture stored in this object, or <code>null</code>
     * if there is none.
     */

    public PictureData getPage(){
    	// Property 260 holds the page index plus one, so a stored index of 0 is written as 1 and
    	// read back as pageAt(0).
    	if(hasKey((short) 260)){
    		return getPageStore().pageAt(getRaw((short) 260) - 1);
    	}
    	return null;
    }

    /**
     * Is there a picture stored in this object?
     *
     * @type boolean
     */

    public boolean hasPage(){
    	return hasKey((short) 260);
	}

    /**
     * Get the bytes for the image.
     */

    public byte[] getPageData(){
    	PictureData page = getPage();
    	return page != null ? page.toBytes() : null;
	}


   /**
     * Store the size of the stored picture into <code>span</code>,
     * or 1 by 1 if there is no picture.
     */

    @Override
    public void readExtent(Span span){
    	if(hasPage()){
    		PictureData page = getPage();
    		span.width = page.width;
    		span.height = page.height;
    	}
    	else{
    		// Without a picture the extent is 1 by 1 rather than 0 by 0.
    		span.height = span.width = 1L;
    	}
    }


    /**
     * Store the offset of the stored picture into <code>origin</code>,
     * or 1, 1 if there is no picture.
     */

    @Override
    public void readOffset(Span origin){

    	if(hasPage()){
    		PictureData page = getPage();
    		origin.width = page.offsetX;
    		origin.height = page.offsetY;
    	}
    	else{
    		// Without a picture the offset falls back to 1, 1.
    		origin.height = origin.width = 1L;
    	}
    }

    public final Calculator getPageStore(){
    	return sheet.workbook.calculator;
    }

    public void loadBytes(byte[] bytes){

    	PictureData page = new PictureData(bytes, true);
     	storePage(page);
    	// An existing display size is kept; refresh only runs when the current span is zero in
    	// either dimension.
    	if(!hasSize()){
    		refresh();
    	}
    }

    /**
     * Load the picture from the InputStream. If the picture
     * already has size information that serves as the display size.
     */

    public void loadStream(InputStream stream){
    	Sheet sheet = this.sheet;
    	// Unlike loadBytes, this goes through setPage, which applies the same size check.
    	setPage(new PictureData(Sheet.readAll(stream), false));
		if(!hasSize()){
    	   refresh();
    	}
	}

	public void reset(){
        //nothing to do
	}

    /**
     * Set the spacing at the bottom of the picture as a proportion.
     */

    public final void setBottomMargin(double margin){
    	setFloat((short) 257, margin);
    }

    /**
     * Set the spacing at the left of the picture as a proportion.
     */

    public final void setLeftMargin(double margin){
    	setFloat((short) 258, margin);
    }

	/**
     * Set the spacing at the right of the picture as a proportion.
     */

    public final void setRightMargin(double margin){
    	setFloat((short) 259, margin);
    }

     /**
     * Set the spacing at the top of the picture as a proportion.
     */

    public final void setTopMargin(double margin){
    	setFloat((short) 256, margin);
    }

    @Override
    public boolean hasContent(){
    	return true;
    }

    /**
     * Size the picture object to the extent of the stored picture.
     */

    public void refresh(){
    	// Sizes the object to the stored picture's extent, or to 1 by 1 when no picture is stored.
    	Span s = new Span();
    	readExtent(s);
    	Anchor handle = getHandle();
    	sheet.getEnv().setSize(handle, s.width, s.height);
    	touch();
    }

    void setPageBytes(byte[] data)
    	throws BadArgumentException{
    	PictureData page = new PictureData(data, false);
    	// Only these three formats are accepted; any other type throws before anything is stored.
    	if((page.type == PictureData.FORMAT_R)
    		|| (page.type == PictureData.FORMAT_P)
    		|| (page.type == PictureData.FORMAT_S)){
			setPage(page);
    	}
    	else{
    		throw new BadArgumentException();
    	}
    }

    void setPage(PictureData page){
    	storePage(page);
    	if(!hasSize()){
    		refresh();
    	}
    }

	@Override
	boolean isPrintable(){
		return true;
	}

	private boolean hasSize(){
		Span size = new Span();
		sheet.getEnv().clipSpan(getHyperlink(), size);
		// A span counts as a size only when both dimensions are strictly positive.
		return (size.width > 0L) && (size.height > 0L);
	}

	private void storePage(PictureData theObj){
    	// Adds one to the store index so that getPage can subtract it again; a new page is added
    	// to the store on every call.
    	setValue((short) 260, getPageStore().addPage(theObj) + 1);
    }

    @Override
    public int getDefault(short aProperty){
    	// Defaults for properties 127, 447, 511 and 831 map to keys built in the static block;
    	// every other property is left to the superclass.
    	switch(aProperty){
			case 127:
			return LOCK_KEY;
			case 447:
			return WIDTH_KEY;
			case 511:
			return HEIGHT_KEY;
			case 831:
			return FIXED_KEY;
		}
		return super.getDefault(aProperty);
	}

	/**
     * Format the message text of this picture with the given index.
     *
     * @param beginIndex the index.
     */

    @Override
    public String getDefaultName(int beginIndex){
    	// The index is passed as a decimal string, so index 3 becomes "3".
    	return PatternTable.obtain(refQueueKey()).format(1073741878,
    				Integer.toString(beginIndex));
    }

    public PictureFlags createFlags(){
	    return new PictureFlags();
    }
    
    private static final int LOCK_KEY;
    private static final int WIDTH_KEY;
    private static final int HEIGHT_KEY;
    private static final int FIXED_KEY;
    static
    {
    	LOCK_KEY = setBit((short) 120, 0);
    	// The width default chains keys 444, 445 and 447, nesting each key inside the next.
    	WIDTH_KEY =
    		setBit((short) 447, 
    			setBit((short) 445, 
    				setBit((short) 444, 0)));
    	HEIGHT_KEY =
    		setBit((short) 510,
    			setBit((short) 509, 0));
    	FIXED_KEY = setBit((short) 827, 0);
    }
    

    /*
     * Flags of a picture object.
     */
    public class PictureFlags 
    		extends CellAccessor
    {

    private PictureFlags(){
    	super();
    }

	/**
     * Is the size of the picture fixed?
     * @type boolean
     */

    public boolean isFixedSize(){
    	return PictureObject.this.getBit((short) 827);
    }

    /**
     * Set whether the size of the picture is fixed.
     */

    public void setFixedSize(boolean value){
    	PictureObject.this.setFlag((short) 827, value);
    }

    /**
     * Should the location of the picture move as underlying cells
     * change?
     * @type boolean
     */

    public boolean isFloating(){
    	return PictureObject.this.getBit((short) 120);
    }

    /**
     * Set if the location of the picture should move as underlying cells
     * change.
     */

    public void setFloating(boolean value){
    	PictureObject.this.setFlag((short) 120, value);
    }

		private PictureData page = null;
	}
	
	private SelectionState layer;
	
	public SelectionState getLayer() {
		return layer;
	}	
	public void setLayer(SelectionState layer) {
		this.layer = layer;
	}
	boolean hidden = false;
	public boolean isHidden2() {
		return hidden;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	byte[] data;
	public int value;
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
		// Besides keeping the array, this also stores a new page and can resize the object.
		loadBytes(data);
	}

	@Override
	public FormattedCell.CellAccessor newAccessor() {
		return createFlags();
	}
}
