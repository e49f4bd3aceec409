/*
 * Holds a drawing object of kind 1 whose state, taken from the constructor's category, picks its
 * variant. The variant decides which defaults applyStyle writes, whether a TextObject is attached,
 * whether the object reports an arrow, and which key getDefaultName uses. Beyond the stored
 * properties, it keeps two short values that serve as arrow settings or as a comment's row and
 * column, plus the text, a hint and an author. copyState carries these over to copies.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.biff.ResizableBounds;
import com.mirafen.biff.ShapeBounds;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.ReadContext;
import com.mirafen.pattern.PatternTable;
import com.mirafen.textlayout.ColorPalette;

public class TextShape extends FormattedCell {   
    
    /**
     * Start arrow type, or the row of a comment's cell; setStartArrow and setNoteRow both write
     * it, as setEndArrow and setNoteColumn write endArrow.
     */
    private short startArrow;
    private short endArrow;
    /**
     * The text as last given to setText; when a TextObject is attached, the same string is also
     * set there.
     */
    private String text;
    public boolean selected;
    private String hint;
    private String author;


    /**
     * The fields declared here are filled afterwards by copyState, not by this constructor.
     */
    protected TextShape(TextShape source, CopyInfo copyInfo) {
        super(source, copyInfo);
    }


    @Override
    protected CellArray createCopy(CopyInfo copyInfo) {
        return new TextShape(this, copyInfo);
    }


    @Override
    protected void copyState(CopyableValue source, CopyInfo copyInfo) {
       
        super.copyState(source, copyInfo);
        
        TextShape text = (TextShape) source;
        this.startArrow = text.startArrow;
        this.endArrow = text.endArrow;
        this.text = text.text;
        this.hint = text.hint;
        this.author = text.author;
    }


    /**
     * The kind passed up is always 1; category becomes the state through initType.
     */
    public TextShape(Sheet sheet, Anchor bounds, short category) {

        super(sheet, bounds, (short) 1);
        
        initType(category);
    }


    public TextShape(Sheet sheet, int sheetIndex, ShapeContainer container, short category, ReadContext path) throws Exception {

        super(sheet, sheetIndex, container, (short) 1, path);        
        initType(category);
    }


    /**
     * Writes default property values by state through setFlag and setValue, with colours given as
     * palette entries 1 and 0 encoded by CellRefUtil.encodeIndex. States 2, 4, 9 and 19 have their
     * own sets, and any other state gets flag 188 plus the two colour values. State 4 is the only
     * one that leaves flag 188 unset. State 2 is the only one that turns FormatWriter.FILLED off
     * and writes no fill colour. State 9 is the only one that also calls writeDefaults.
     */
    public void applyStyle() {
         
        ColorPalette palette = this.sheet.workbook.document.getPalette();
        switch (this.state) {
        
            case 2: {
            
                setFlag((short) 188, true);
                setValue((short) 324, 4);
                setFlag((short) 0x17f, false);
                setFlag(FormatWriter.FILLED, false);
                setValue((short) 0x1c0, CellRefUtil.encodeIndex(palette, 0));
                setFlag((short) 0x1fb, true);
                break;
            }
            
            case 4: {
            
                setValue(FormatWriter.FILL_COLOR, CellRefUtil.encodeIndex(palette, 1));
                setValue((short) 0x1c0, CellRefUtil.encodeIndex(palette, 0));
                setValue((short) 0x1bf, (1 << 4) | (1 << 20));
                setValue((short) 0x3bf, (1 << 1) | (1 << 17));
                break;
            }
            
            case 9: {
                setFlag((short) 188, true);
                setValue(FormatWriter.FILL_COLOR, CellRefUtil.encodeIndex(palette, 1));
                setValue((short) 0x1c0, CellRefUtil.encodeIndex(palette, 0));
                writeDefaults();
                break;
            }
            
            case 19: {
                setFlag((short) 188, true);
                setValue(FormatWriter.FILL_COLOR, CellRefUtil.encodeIndex(palette, 1));
                setValue((short) 0x1bf, 1 << 20);
                setValue((short) 0x1c0, CellRefUtil.encodeIndex(palette, 0));
                break;
            }
            
            default: {
                setFlag((short) 188, true);
                setValue(FormatWriter.FILL_COLOR, CellRefUtil.encodeIndex(palette, 1));
                setValue((short) 0x1c0, CellRefUtil.encodeIndex(palette, 0));
                break;
            }
        }
    }


    public boolean isCircle() {
        return this.state == 4;
    }


    /**
     * True for states 0, 1, 3 and 4.
     */
    @Override
    public boolean hasArrow() {
        return this.state == 0
            || this.state == 1
            || this.state == 3
            || this.state == 4;
    }


    /**
     * States 3 and 4 get a new TextObject in the superclass text field, which setText then keeps
     * in step with the stored string.
     */
    private void initType(short category) {
    
        this.state = category;        
        if (category == 3 || category == 4)
            super.text = new com.mirafen.biff.TextObject();
    }


    /**
     * The cell a comment belongs to (the NOTE record's row and column) and its author. A
     * comment keeps its cell as startArrow (row) and endArrow (column), where the comment writers
     * and Sheet2.getCellNote read it.
     */
    public void setNoteRow(short row) {
        this.startArrow = row;
    }


    public void setNoteColumn(short column) {
        this.endArrow = column;
    }


    public void setAuthor(String author) {
        this.author = author;
    }


    public String getAuthor() {
        return author;
    }


    public void setStartArrow(short startArrow) {
        this.startArrow = startArrow;
    }


    public short getStartArrow() {
        return startArrow;
    }


    public void setEndArrow(short endArrow) {
        this.endArrow = endArrow;
    }


    public short getEndArrow() {
        return endArrow;
    }


    /**
     * After the text is stored, the format's bounds mode is switched to ShapeBounds.FREE and
     * written back. A CellException from getFormat or setFormat is printed and not rethrown, so
     * the text stays set.
     */
    public void setText(String text) {
        
        this.text = text;
        if (super.text != null)
            super.text.setText(text);
        
        try {
            
            ResizableBounds bounds = (ResizableBounds) getFormat();
            bounds.setMode(ShapeBounds.FREE);
            setFormat(bounds);
        }
        catch (CellException e) {
            e.printStackTrace();
        }
    }
    

    public String getText() {
        return text;
    }


    public String getHint() {
        return hint;
    }


    public void setHint(String hint) {
        this.hint = hint;
    }


    /**
     * States 0 to 3 each have their own message key, and any other state uses the base key. The
     * key is formatted from the pattern table with index as its argument.
     */
    @Override
    public String getDefaultName(int index) {
    
        int key = 1073741872;
        switch (this.state) {
        
            case 0: {
                key = 1073741873;
                break;
            }
            
            case 1: {
                key = 1073741874;
                break;
            }
            
            case 2: {
                key = 1073741875;
                break;
            }
            
            case 3: {
                key = 1073741876;
                break;
            }
        }
        
        return PatternTable
            .obtain(refQueueKey())
            .format(key, Integer.toString(index));
    }
}
