/*
 * Reads Excel VML shape elements into a FormattedCell: placement flags, anchor, text alignment,
 * style attributes and a font block. applyPlacement is the main path. It ensures the shape has
 * client state, defaults move and size with cells to true, and reads the x:MoveWithCells,
 * x:SizeWithCells, x:LockText, x:Anchor and alignment children before calling the afterImport
 * hook. The anchor goes through applyDimensions, which sets the cell span, measures it through the
 * shape's owning SheetContext and turns the measured rectangle into offsets in computeSize.
 * afterImport, applyStyleMap and beforeImport are empty hooks here.
 */
package com.mirafen.biff;

import com.mirafen.drawing.FormattedCell;
import com.mirafen.textlayout.TextAlign;
import com.mirafen.xml.DomUtil;

import java.util.HashMap;

import org.w3c.dom.Element;

public class ShapeImportBase   {
    
    protected Sheet2 context;
    
    /**
     * Returns the number after the first "_s" in the id attribute, so "_x0000_s1025" gives 1025.
     * It returns -1 when there is no "_s" or when anything throws, including a missing id or
     * non-digit text after the marker.
     */
    public int parseShapeIndex(Element v) {
        final int baseId = 1025;
        try {
            String id = DomUtil.getAttr(v, "id");
            int ix = id.indexOf("_s");
            if (ix == -1) {
                return -1;
            }
            id = id.substring(ix + 2);
            if (id == null)
                return -1;
            return Integer.parseInt(id);
        } catch (Exception e) {
            return -1;
        }
    }
    
    protected boolean applyPlacement(Element excelShape, final FormattedCell shape) {
        
        // Client state is created on first use, since lock text and alignment below write into it.
        ClientState clientState = shape.clientState;
        if (clientState == null) {
            shape.initClientState();
            clientState = shape.clientState;
        }
        
        SizedState sized = (SizedState) shape.getSizedState();
        // Both flags default to true and stay true when their element is absent.
        sized.moveWithCells = true;
        sized.sizeWithCells = true;
        Element moveWith = DomUtil.findChild(excelShape, "x:MoveWithCells");
        if (moveWith != null) {
            String val = DomUtil.getText(moveWith);
            // Empty or missing text counts as true, as does "true" in any case; any other text,
            // such as "False" or "1", gives false.
            sized.moveWithCells = val == null || val.length() == 0
                    || val.equalsIgnoreCase("true");
        }
        Element sizeWith = DomUtil.findChild(excelShape, "x:SizeWithCells");
        if (sizeWith != null) {
            String val = DomUtil.getText(sizeWith);
            sized.sizeWithCells = val == null || val.length() == 0
                    || val.equalsIgnoreCase("true");
        }
        Element anchor = DomUtil.findChild(excelShape, "x:Anchor");
        Element lock = DomUtil.findChild(excelShape, "x:LockText");
        if (lock != null) {
            String val = DomUtil.getText(lock);
            clientState.lockText = val == null || val.length() == 0
                    || val.equalsIgnoreCase("true");
        }
        // The anchor is applied after the placement flags and lock text; its parse errors are
        // caught inside applyDimensions, so this method still returns true.
        if (anchor != null) {
            applyDimensions(shape, anchor);
        }
        Element hAlign = DomUtil.findChild(excelShape, "x:TextHAlign");
        if (hAlign != null) { 
            String format = DomUtil.getText(hAlign);
            // Unrecognized names become code 0 before TextAlign converts them.
            clientState.getLayout().setHorizontal(TextAlign.ofHorizontal(parseHAlign(format)));
        }
        Element vAlign = DomUtil.findChild(excelShape, "x:TextVAlign");
        if (vAlign != null) {
            String format = DomUtil.getText(vAlign);
            clientState.getLayout().setVertical(TextAlign.ofVertical(parseVAlign(format)));
        }
        
        afterImport(excelShape, shape);
        return true;
    }
    
    
    /**
     * Matching ignores case: "Justified" and "Justify" both give 4, "Distributed" gives 7,
     * anything else gives 0, and no name yields 5 or 6.
     */
    int parseHAlign(String format) {
        if (format.equalsIgnoreCase("left"))
                return 1;
        if (format.equalsIgnoreCase("Center"))
            return 2;
        if (format.equalsIgnoreCase("Right"))
            return 3;
        if (format.equalsIgnoreCase("Justified"))
            return 4;
        if (format.equalsIgnoreCase("Justify"))
            return 4;
        if (format.equalsIgnoreCase("Distributed"))
            return 7;
        return 0;
    }
    
    /**
     * Unlike the horizontal table, this one does not list "Justified", so that name gives 0
     * vertically.
     */
    int parseVAlign(String format) {
        
        if (format.equalsIgnoreCase("Top"))
            return 1;
        if (format.equalsIgnoreCase("Center"))
            return 2;
        if (format.equalsIgnoreCase("Bottom"))
            return 3;
        if (format.equalsIgnoreCase("Justify"))
            return 4;
        if (format.equalsIgnoreCase("Distributed"))
            return 7;
        return 0;
    }
    
    protected void afterImport(Element excelShape, FormattedCell shape) {
    }
    
    /**
     * The parsed map goes to applyStyleMap, which does nothing in this class.
     */
    protected void applyStyle(Element excelShape, final FormattedCell shape) {
        HashMap<String,String> map = parseStyle(DomUtil.getAttr(excelShape, "style"));
        applyStyleMap(shape, map);
    }
    
    protected void applyStyleMap(final FormattedCell shape, HashMap<String,String> map) {
    }
    
    protected void beforeImport(Element n, final FormattedCell shape) {
    }
    
    /**
     * Same conversion as in the VML importer: left and bottom truncate pixels to int, right and
     * top keep double pixels; column offsets (left, right) scale by 1024, row offsets by 256.
     */
    public void computeSize(SizedState state, com.mirafen.textlayout.Rect r,
            com.mirafen.textlayout.CellMetrics cm) {
        
        // 1440 twips per inch, 96 pixels per inch
        if ((int) (r.left / 1440.0d * 96.0) == 0) {
            // Below 15 twips the whole-pixel count is 0, so the offset is set to 0 instead of
            // dividing by zero.
            state.leftOffset = 0;
        } else {
            // Left is a column offset scaled by 1024 over whole pixels: left 1440 twips is 96 px,
            // and scaleWidth 48 gives 48*1024/96 = 512.
            int tw = (int) (r.left / 1440.0d * 96.0);
            double dw = cm.scaleWidth * 1024.0;
            dw /= tw;
            state.leftOffset = (short) dw;
        }
        
        if ((int) (r.bottom / 1440.0d * 96.0) == 0) {
            state.bottomOffset = 0;
        } else {
            // Bottom is a row offset scaled by 256: 720 twips is 48 px, and scaleHeight 24 gives
            // 24*256/48 = 128.
            int th = (int) (r.bottom / 1440.0d * 96.0);
            double dh = cm.scaleHeight * 256.0;
            dh /= th;
            state.bottomOffset = (short) dh;
        }
        
        // Right and top are tested in raw twips rather than whole pixels, so any nonzero value
        // divides by its exact pixel width.
        if (r.right == 0) {
            state.rightOffset = 0;
        } else {
            double tw = r.right / 1440.0d * 96.0;
            double dw = cm.scaleRight * 1024.0;
            dw /= tw;
            state.rightOffset = (short) dw;
            
        }
        
        if (r.top == 0) {
            state.topOffset = 0;
        } else {
            double th = r.top / 1440.0d * 96.0;
            // The scaled top is cut to a whole number before dividing: 1440 twips is 96 px, and
            // scaleTop 24 gives 6144/96 = 64.
            double dh = (long) (cm.scaleTop * 256.0);
            dh /= th;
            state.topOffset = (short) dh;
        }
        
    }
    
    /** 
     * Reads the cell coordinates and offsets of an x:Anchor element.
     */
    protected void applyDimensions(final FormattedCell shape, Element anchor) {
        // The anchor text holds eight comma-separated integers read by position: 0 left column, 1
        // its offset, 2 top row, 3 its offset, 4 right column, 5 its offset, 6 bottom row, 7 its
        // offset. For example, "1, 15, 0, 10, 3, 15, 4, 4" spans columns 1 to 3 and rows 0 to 4.
        try {
            String transform = DomUtil.getText(anchor);
            
            transform = transform.trim();
            String[] param = transform.split(",");
            SizedState state = (SizedState) shape.getSizedState();
            
            int top = Integer.parseInt(param[2].trim()); // top
            int left = Integer.parseInt(param[0].trim()); // left
            int bottom = Integer.parseInt(param[6].trim()); // bottom
            int right = Integer.parseInt(param[4].trim()); // right
            
            // The cell span is written to state before the offsets are parsed, so a bad offset
            // leaves the span set without recomputed offsets.
            state.setTopRow(top);
            state.setLeftColumn(left);
            state.setBottomRow(bottom);
            state.setRightColumn(right);
            
            com.mirafen.textlayout.CellMetrics cm = new com.mirafen.textlayout.CellMetrics();
            
            short tTop = (short) Integer.parseInt(param[3].trim()); // topOffset
            short tLeft = (short) Integer.parseInt(param[1].trim()); // leftOffset
            short tBottom = (short) Integer.parseInt(param[7].trim()); // bottomOffset
            short tRight = (short) Integer.parseInt(param[5].trim()); // rightOffset
            
            // The offsets are parsed in the order top, left, bottom, right but handed to
            // setMetrics as left, top, right, bottom.
            cm.setMetrics(tLeft, tTop, tRight, tBottom);
            com.mirafen.textlayout.Rect r = new com.mirafen.textlayout.Rect();
            // The shape's owner must be a SheetContext; measure receives the new Rect, whose
            // fields computeSize then reads.
            SheetContext ctx = (SheetContext) shape.owner;
            ctx.measure(state, r);
            
            computeSize(state, r, cm);
            shape.setSizedState(state);
            
        } catch (Exception e) {
            // Any failure, such as fewer than eight fields or non-numeric text, is printed and
            // setSizedState is skipped.
            e.printStackTrace();
        }
        
    }
    
    /**
     * Splits on ';' and keeps each part that contains ':' as a trimmed key and value, cut at the
     * first ':', so "a:b:c" maps a to "b:c". Parts without ':' are dropped, a later duplicate key
     * wins, and a null style gives an empty map.
     */
    protected HashMap<String,String> parseStyle(String style) {
        HashMap<String,String> map = new HashMap<String,String>();
        if (style != null) {
            String[] elems = style.split(";");
            for (String e : elems) {
                int dd = e.indexOf(':');
                if (dd >= 0) {
                    String k = e.substring(0, dd).trim();
                    String vv = e.substring(dd + 1).trim();
                    map.put(k, vv);
                }
            }
        }
        return map;
    }
    
    /**
     * The style attribute and the div child are handled independently; the div is only searched
     * for its font child.
     */
    protected void applyDivStyle(Element n, final FormattedCell shape) {
        
        if (DomUtil.hasAttr(n, "style")) {
            HashMap<String,String> map = parseStyle(DomUtil.getAttr(n, "style"));
            applyLayoutFlow(shape, map);
        }
        Element div = DomUtil.findChild(n, "div");
        if (div != null) {
            applyFontBlock(div, shape);
        }
    }
    
    private void applyLayoutFlow(final FormattedCell shape, HashMap<String,String> map) {
        String mle = map.get("mso-layout-flow-alt");
        
        String lf = map.get("layout-flow");
    }
    
    private void applyFontBlock(Element n, final FormattedCell shape) {
        
        Element font = DomUtil.findChild(n, "font");
        
        if (font != null) {
            applyFontTag(font, shape);
        }
    }
    
    protected void applyFontTag(Element n, final FormattedCell shape) {
        ClientState clientState = shape.clientState;
        if (clientState == null) {
            shape.initClientState();
            clientState = shape.clientState;
        }
        
        com.mirafen.textlayout.CellFormat cf=clientState.getLayout().getFontAt(0);
        
        if (DomUtil.hasAttr(n, "face")) {
            cf.setFontName(DomUtil.getAttr(n, "face"));
        }
        if (DomUtil.hasAttr(n, "size")) {
            // The size is parsed as a double and truncated, so "10.5" becomes 10; non-numeric text
            // throws NumberFormatException out of this method.
            cf.setFontSize((short) Double
                    .parseDouble(DomUtil.getAttr(n, "size")));
        }
        // Face and size went to the layout's font at index 0; the element's text becomes the shape
        // text, and auto-fit is set to 1.
        shape.setText(DomUtil.getText(n));
        shape.clientState.getLayout().setAutoFit(1);
        
    }
    
}
