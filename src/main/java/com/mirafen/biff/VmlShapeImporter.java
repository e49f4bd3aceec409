/*
 * Imports one VML shape element into a sheet. Checkbox and Drop or List client data go to
 * CheckboxShape or ListShape, which read and build the control and end the import. Every other
 * shape becomes a CellEditor registered on the sheet context and given the element's serialized
 * XML as its title. The editor then passes through the style, extra, image, client-data and
 * textbox steps, in that order. The client-data step hands x:Anchor to applyAnchor and
 * computeSize, which turn the anchor's cell span and offsets into SizedState offsets. markHidden
 * records type id "201" for a shape id in the writer's map.
 */
package com.mirafen.biff;

import com.mirafen.collation.ImportException;
import com.mirafen.xml.DomUtil;
import com.mirafen.xml.ImagePart;

import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class VmlShapeImporter  { 

    public void markHidden(Element v, Sheet2 context,
            DrawingPartWriter writer) throws ImportException {
        String shapeId = DomUtil.getAttr(v, "id");
        context.getContext();
        // Every shape id passed here maps to the same type id "201".
        writer.shapeTypeIds.put(shapeId, "201");
    }
    
    public void importShape(Element v, Sheet2 context, Hashtable extras) throws ImportException {
        // Type names match regardless of case; "Drop" and "List" share ListShape, and these
        // controls return before any CellEditor is created.
        String objectType = getObjectType(v);
        if (objectType != null) {
            if (objectType.equalsIgnoreCase("Checkbox")) {
                CheckboxShape shp = new CheckboxShape();
                shp.read(v, context);
                shp.build(v, null, null,null);
                return;
            } else if (objectType.equalsIgnoreCase("Drop") || objectType.equalsIgnoreCase("List")) {
                ListShape list = new ListShape();
                list.read(v, context);
                list.build(v, null, null,null);
                return;
            }
        }

        SheetContext ctx = context.getContext();

        SizedState state = new SizedState();

        // The layout is flushed before the editor is created. The editor is prepared, added and
        // committed before its object type is set to 20 and the steps below run.
        ctx.getLayout().flushLayout();
        CellEditor editor = new CellEditor(context, state);
        editor.prepare();

        ctx.addEditor(editor);

        ctx.commitShape();
        editor.objectType = 20;
        // store the shape's serialized XML without the XML declaration
        StringWriter sw = new StringWriter();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            DOMSource src = new DOMSource(v);
            StreamResult res = new StreamResult(sw);
            t.transform(src, res);
            String ss = sw.toString();
            // Default Transformer output starts with an XML declaration; keeping the text after
            // the first "?>" leaves only the shape markup, such as "<v:shape ...>...</v:shape>".
            int vv = ss.indexOf("?>");
            ss = ss.substring(vv + 2);
            editor.setTitle(ss);
        } catch (Exception e) {
            // A serialization failure is printed and the title stays unset, and the remaining
            // steps still run.
            e.printStackTrace();
        }

        applyStyle(editor, v);
        applyExtra(editor, v);
        linkImage(editor, v, extras);
        applyClientData(editor, v);
        applyTextbox(editor, v);

    }

    private void linkImage(CellEditor editor, Element v, Hashtable extras) {
        Element imageData = DomUtil.findChild(v, "v:imagedata");
        if (imageData == null)
            return;
        String id = DomUtil.getAttr(imageData, "o:relid");
        if (id != null) {
            // The image part is looked up in extras by its o:relid and stored under the same id in
            // the editor's extras; a shape without v:imagedata or o:relid links nothing.
            ImagePart imgPart = (ImagePart) extras.get(id);
            editor.getExtras().put(id, imgPart);
        }
    }

    private String getObjectType(Element v) {
        Element clientData = DomUtil.findChild(v, "x:ClientData");
        if (clientData == null)
            return null;
        // Returns null when there is no x:ClientData child, which sends the shape down the generic
        // CellEditor path.
        return DomUtil.getAttr(clientData, "ObjectType");
    }

    private void applyTextbox(CellEditor editor, Element v) {
        Element textbox = DomUtil.findChild(v, "v:textbox");
        if (textbox == null)
            return;

        String style = DomUtil.getAttr(textbox, "style");
        // Only the textbox's style attribute is parsed; a missing style attribute yields an empty
        // map.
        Hashtable map = parseStyle(style);
        applyTextFlow(editor, map);
    }

    private void applyTextFlow(CellEditor editor, Hashtable map) {
        String mled = (String) map.get("mso-layout-flow-alt");
        String lf = (String) map.get("layout-flow");
        if (mled == null && (lf != null && lf.equalsIgnoreCase("vertical"))) {
        }
    }

    private void applyClientData(CellEditor editor, Element v) {
        Element clientData = DomUtil.findChild(v, "x:ClientData");
        if (clientData == null)
            return;
        String tentatively = DomUtil.getAttr(clientData, "ObjectType");
        if (tentatively != null) {
            // A Checkbox type sets both the editor's object type and its options type to 11,
            // replacing the 20 set in importShape; "Button" and other types keep 20.
            ShapeOptions so = editor.options;
            if (tentatively.equalsIgnoreCase("Button")) {
            } else if (tentatively.equalsIgnoreCase("Checkbox")) {
                editor.objectType = 11;
                so.type = 11;
            }
        }
        DomUtil.findChild(clientData, "x:MoveWithCells");
        DomUtil.findChild(clientData, "x:SizeWithCells");
        Element anchor = DomUtil.findChild(clientData, "x:Anchor");
        // The x:Anchor child, found or not, is passed to applyAnchor, whose handler prints any
        // failure.
        applyAnchor(editor, anchor);

        DomUtil.findChild(clientData, "x:TextHAlign");
        DomUtil.findChild(clientData, "x:TextVAlign");
    }

    public void computeSize(SizedState state, com.mirafen.textlayout.Rect r,
            com.mirafen.textlayout.CellMetrics cm) {

        // 1440 twips per inch, 96 pixels per inch
        if (r.left == 0) {
            // Left is tested in raw twips here, so only an exact 0 skips the division.
            state.leftOffset = 0;
        } else {
            // Left and bottom truncate pixels to int first; a value under 15 twips gives 0
            // whole pixels, so the unrounded pixel width is used as the divisor instead.
            int tw = (int) (r.left / 1440.0 * 96.0);
            double dw = cm.scaleWidth * 1024.0;
            dw /= tw != 0 ? tw : r.left / 1440.0 * 96.0;
            state.leftOffset = (short) dw;
        }

        if (r.bottom == 0) {
            state.bottomOffset = 0;
        } else {
            int th = (int) (r.bottom / 1440.0 * 96.0);
            double dh = cm.scaleHeight * 256.0;
            // Example of the fallback: bottom 10 twips is 0.667 px, which truncates to 0, so
            // scaleHeight 1 gives 256/0.667 = 384.
            dh /= th != 0 ? th : r.bottom / 1440.0 * 96.0;
            state.bottomOffset = (short) dh;
        }

        if (r.right == 0) {
            state.rightOffset = 0;
        } else {
            // Right and top keep pixels as double; right is a column offset and scales by 1024,
            // top a row offset by 256; e.g. right 2880 twips is 192 px, and scaleRight 96 gives
            // 96*1024/192 = 512.
            double tw = r.right / 1440.0 * 96.0;
            double dw = cm.scaleRight * 1024.0;
            dw /= tw;
            state.rightOffset = (short) dw;

        }

        if (r.top == 0) {
            state.topOffset = 0;
        } else {
            double th = r.top / 1440.0 * 96.0;
            // The scaled top is truncated to a whole number first: top 720 twips is 48 px, and
            // scaleTop 12 gives 3072/48 = 64.
            double dh = (long) (cm.scaleTop * 256.0);
            dh /= th;
            state.topOffset = (short) dh;
        }

    }

    private void applyAnchor(CellEditor editor, Element anchor) {
        try {
            // Anchor fields by index: 0 left column, 1 left offset, 2 top row, 3 top offset, 4
            // right column, 5 right offset, 6 bottom row, 7 bottom offset. Fewer than eight fields
            // or non-numeric text throws, and the exception is caught below.
            String transform = DomUtil.getText(anchor);

            transform = transform.trim();
            String[] param = transform.split(",");
        
            SizedState state = (SizedState) editor.getSizedState();
    
            int top = Integer.parseInt(param[2].trim()); // top
            int left = Integer.parseInt(param[0].trim()); // left
            int bottom = Integer.parseInt(param[6].trim()); // bottom
            int right = Integer.parseInt(param[4].trim()); // right
    
            // Rows and columns are set on state before the offsets are parsed, so a bad offset
            // leaves the span set while setSizedState is never called.
            state.setTopRow(top);
            state.setLeftColumn(left);
            state.setBottomRow(bottom);
            state.setRightColumn(right);
    
            com.mirafen.textlayout.CellMetrics cm = new com.mirafen.textlayout.CellMetrics();
    
            short tTop = (short) Integer.parseInt(param[3].trim()); // topOffset
            short tLeft = (short) Integer.parseInt(param[1].trim()); // leftOffset
            short tBottom = (short) Integer.parseInt(param[7].trim()); // bottomOffset
            short tRight = (short) Integer.parseInt(param[5].trim()); // rightOffset
    
            cm.setMetrics(tLeft, tTop, tRight, tBottom);
            com.mirafen.textlayout.Rect r = new com.mirafen.textlayout.Rect();
            // The editor's owner must be a SheetContext; measure is given the fresh Rect, whose
            // twip fields computeSize then reads.
            SheetContext ctx = (SheetContext) editor.owner;
            ctx.measure(state, r);
        
            computeSize(state, r, cm);
            editor.setSizedState(state);
    
        } catch (Exception e) {
            // Any failure is printed and swallowed, so importShape continues with the textbox
            // step.
            e.printStackTrace();
        }
    }

    private void applyExtra(CellEditor editor, Element clientShape) {
    }

    private void applyStyle(CellEditor editor, Element clientShape) {
        String style = DomUtil.getAttr(clientShape, "style");
        // Only the shape's own style attribute is parsed; the map goes to applyVisibility, which
        // reads the visibility key.
        Hashtable map = parseStyle(style);
        applyVisibility(editor, map);
    }

    private void applyVisibility(CellEditor editor, Hashtable map) {
        String viz = (String) map.get("visibility");
    }

    private Hashtable parseStyle(String style) {
        // Keys and values are trimmed substrings and never null, so Hashtable accepts every entry;
        // "top:1;top:2" keeps top as "2", and a null style gives an empty table.
        Hashtable map = new Hashtable();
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

}
