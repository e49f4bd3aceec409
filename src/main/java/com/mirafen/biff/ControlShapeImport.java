/*
 * Turns VML control shapes into CellEditor drawings on the sheet being read. readShape stores the
 * sheet context, which readControl then uses to create the editor, add it to the sheet, keep its
 * serialized XML and read its style. applyPlacement then copies the x:ClientData children into the
 * editor, its feature and its placement state. readLength, unitIndex and toPixels convert VML
 * lengths to pixels at 96 dpi.
 */
package com.mirafen.biff;

import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import com.mirafen.core.ReadException;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.xml.XmlReader;
import com.mirafen.xml.XmlUtil;

/**
 * Reads VML drop-down and list box control shapes into CellEditor objects.
 */

public class ControlShapeImport
    extends ShapeImportBase
{

    /**
     * Applies the x:ClientData settings of a control to the editor.
     * @param data
     * @param drawable
     * @return true if data applied.
     */

    @Override
    protected
        boolean
        applyPlacement(Element data,
                       FormattedCell drawable)
    {

        // Without ClientData the shape is already added, but none of its settings are read.
        if (data == null)
            return false;

        CellEditor cell = (CellEditor)drawable;
        CellEditor.EditorState state = (CellEditor.EditorState)cell.getEditorState();
        ControlFeature feature = cell.feature;
        SizedState size = (SizedState)cell.getPlacement();

        String fString = XmlUtil.getAttribute(data, "ObjectType");
        // A list sets type 18 on both the shape and its feature; any other object type keeps the
        // shape type readControl set.
        if (fString.equalsIgnoreCase("List"))
        {
            cell.shapeType = 18;
            feature.type = 18;
        }

        // defaults, reset on every read

        size.moveWithCells = true;
        // Both flags are reset to true before the optional elements are read, so a missing element
        // means true.
        size.sizeWithCells = true;

        Element moveElement = XmlUtil.findChild(data, "x:MoveWithCells");
        if (moveElement != null)
        {
            String moveString = XmlUtil.getText(moveElement);
            // Empty text or a case-insensitive "true" gives true; any other text, such as "1" or
            // "false", gives false.
            size.moveWithCells = (moveString == null || moveString.length() == 0 || moveString.equalsIgnoreCase("true"));
        }

        Element sizeElement = XmlUtil.findChild(data, "x:SizeWithCells");
        if (sizeElement != null)
        {
            String sizeString = XmlUtil.getText(sizeElement);
            size.sizeWithCells = (sizeString == null || sizeString.length() == 0 || sizeString.equalsIgnoreCase("true"));
        }

        Element linkElement = XmlUtil.findChild(data, "x:FmlaLink");
        if (linkElement != null)
            cell.setLinkFormula(XmlUtil.getText(linkElement));

        Element rangeElement = XmlUtil.findChild(data, "x:FmlaRange");
        if (rangeElement != null)
            cell.setRangeFormula(XmlUtil.getText(rangeElement));

        Element anchorElement = XmlUtil.findChild(data, "x:Anchor");
        if (anchorElement != null)
            readAnchor(cell, anchorElement);

        Element autoLineElement = XmlUtil.findChild(data, "x:AutoLine");
        if (autoLineElement != null)
        {
            String autoString = XmlUtil.getText(autoLineElement);
            // Same rule as the move and size flags; autoLine is left unchanged when the element is
            // missing.
            state.autoLine = (autoString == null || autoString.length() == 0 || autoString.equalsIgnoreCase("true"));
        }
        int value = 0;
        Element selElement = XmlUtil.findChild(data, "x:Sel");
        if (selElement != null)
        {
            // The number is truncated to an int before it becomes the selection.
            value = (int)XmlUtil.getNumber(selElement);
            state.setSelection(value,false);
        }

        Element linesElement = XmlUtil.findChild(data, "x:DropLines");
        if (linesElement != null)
        {
            value = (int)XmlUtil.getNumber(linesElement);
            state.setLength(value);
        }

        // Three-D is on unless x:NoThreeD2 is present, whatever that element's text.
        state.setThreeD(true);
       Element threeD = XmlUtil.findChild(data, "x:NoThreeD2");
        if (threeD != null)
        {
            state.setThreeD(false);
        }

        // Single and any unrecognized SelType leave mode 0.
        int selectionMode = 0;
        Element selType = XmlUtil.findChild(data, "x:SelType");
        if (selType != null)
        {
            String selString = XmlUtil.getText(selType);
            if (selString.equalsIgnoreCase("Multi"))
                selectionMode = 1;
            else if (selString.equalsIgnoreCase("Extend"))
                selectionMode = 2;

        }
        Element multiElement = XmlUtil.findChild(data, "x:MultiSel");
        if (multiElement != null)
    {
            String multiSel = XmlUtil.getText(multiElement);
            multiSel = (multiSel == null) ? "" : multiSel.trim();
            // Splitting an empty string yields one empty piece, which the loop skips.
            String[] split = multiSel.split(",");
        boolean[] bs = new boolean[split.length];
            for (int i = 0; i < split.length; i++)
            {
                if (split[i].trim().length() == 0)
                    continue;
                // A non-numeric piece throws NumberFormatException out of this method.
                int lindex = Integer.parseInt(split[i].trim());
                // items come from a sheet range, so a 1-based index lies within the sheet's rows
                if (lindex < 1 || lindex > 1048576)
                    continue;
                // Example: "2,5" starts with length 2; index 2 rebuilds the array at length 2 and
                // sets bs[1], then 5 grows it to length 5 and sets bs[4].
                if (lindex < bs.length)
                    bs[lindex - 1] = true;
                else
                {
                    // grow the array to hold the 1-based index
                    boolean[] newbs = new boolean[lindex];
                    System.arraycopy(bs, 0, newbs, 0, bs.length);
                    bs = newbs;
                    bs[lindex - 1] = true;
                }

            }

           // The selection mode is applied only when a MultiSel list is present.
           state.setMultiSelection(selectionMode, bs);
        }

        return true;
    }

    /**
     * Creates a combo box CellEditor on the current sheet from a VML shape element.
     * @param element
     */
    public
        boolean
        readControl(Element element,
              FormattedCell drawable,
              XmlReader stream,
              String linkKey)
        throws ReadException
    {
        // Uses the context stored by readShape.
        SheetWriter sheet = context.getSheetWriter();

        SizedState size = new SizedState();
        sheet.getSheet().prepareDrawings();
        CellEditor cell = new CellEditor(context, size);

        // Combo type is set before initialize; applyPlacement may later switch it to list type 18.
        cell.shapeType = 20;
        cell.initialize();

        // The shape is added and finished before ClientData is read, so it stays on the sheet even
        // when applyPlacement returns false.
        sheet.addShape(cell);
        sheet.finishShape();

        // keep the shape's XML without the declaration
        StringWriter output = new StringWriter();
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            Source source = new DOMSource(element);
            transformer.transform(source, new StreamResult(output));
            String outputString = output.toString();
            // Drops the "<?xml ... ?>" declaration the identity transform writes in front of the
            // element.
            outputString = outputString.substring(outputString.indexOf("?>") + 2);
            cell.setSourceXml(outputString);
        }
catch (Exception e)
{
    // A serialization failure leaves the source XML unset and reading goes on.
    e.printStackTrace();
}

        if (XmlUtil.hasAttribute(element, "style") == true)
        {
            String style = XmlUtil.getAttribute(element, "style");
            applyStyle(style, cell);
        }

        Element clientElement = XmlUtil.findChild(element, "x:ClientData");
        int maxValue = 1;
        // The result is whether ClientData was found and applied.
        return applyPlacement(clientElement, cell);
    }

    /**
     * Stores the region used when reading controls; creates no shape.
     * @param v
     * @return always null
     */
    public
        FormattedCell
        readShape(Element v,  Sheet2 context)
    {
        // Must run before readControl, which reads the sheet writer from this context.
        this.context = context;
        return null;
    }

    /**
     * Reads the position and size values of a VML style attribute.
     * @param style
     * @param feature
     */

    private void applyStyle(String style, FormattedCell feature)
    {

        SizedState state = (SizedState)feature.getPlacement();
        // parseStyle splits the CSS-like style into property names and values.
        HashMap values = parseStyle(style);

        // Each length is converted to pixels and truncated to an int.
        int margLeft = (int)readLength(values, "margin-left");
        int margTop = (int)readLength(values, "margin-top");
        int width = (int)readLength(values, "width");
        int height = (int)readLength(values, "height");

    }

    /**
     * Reads a length from the style values and converts it to pixels.
     * Values ending in "mm" are millimeters, "pt" points, everything else is taken as pixels.
      * @param values
      * @param pref
     * @return the length in pixels, or 0 if the property is missing
     */
    private
        double
        readLength(HashMap values,
                 String pref)
    {
        double output = 0d;
        Object object = values.get(pref);
        if (object == null)
            return output;
        String valString = (String)object;
        // pref is reused to hold the unit name, with pixels as the default.
        pref = "Pixel";
        if (valString.length() >= 2)
        {
            // Example: "12.5pt" has suffix "pt" and a non-digit last character, so it is cut to
            // "12.5" and read as points: 12.5 * 96 / 72 = 16.67 pixels.
            String suffix = valString.substring(valString.length() - 2);
            String dec = suffix.substring(1, 2);
            boolean numeric = false;
            try
            {
                Double.parseDouble(dec);
                numeric = true;
            }
            catch (Exception ee)
            {
            }
            // A value ending in a digit such as "40" keeps all its characters and is read as 40
            // pixels; any other two-letter suffix is cut but still read as pixels.
            if (numeric == false)
                valString = valString.substring(0, valString.length() - 2); // minus qualifier like "px"

            if (suffix != null && "mm".equals(suffix))
                pref = "Millimeter";
            else if ("pt".equals(suffix))
                pref = "Point";
        }
        // Values shorter than two characters go straight to parsing as pixels.
        output = toPixels(Double.parseDouble(valString), pref);
        return output;

    }

        static int unitIndex(String units)
        {
            int output = 0;
            // An unrecognized name falls through to index 0 (Display).
            if (units.equalsIgnoreCase("Display"))
                output = 0;
            else if (units.equalsIgnoreCase("Document"))
                output = 1;
            else if (units.equalsIgnoreCase("Inch"))
                output = 2;
            else if (units.equalsIgnoreCase("Millimeter"))
                output = 3;
            else if (units.equalsIgnoreCase("Centimeter"))
                output = 4;
            else if (units.equalsIgnoreCase("Pixel"))
                output = 5;
            else if (units.equalsIgnoreCase("Point"))
                output = 6;
            else if (units.equalsIgnoreCase("EMU"))
                output = 7;
            return output;
        }

    static double toPixels(double in, String units)
    {
        double dpi = 96.0;
                            //DISPLAY, DOCUMENT, INCH, MILLIMETER, CENTIMETER, PIXEL, POINT, EMU
        double[] values =  new double[]{dpi/75d, dpi/300d, dpi, dpi/25.4d, dpi/2.54d, 1d, dpi/72d, dpi/72d/12700d
                };
        // Factors are pixels per unit at 96 dpi: 72 points give 96 pixels, and 914400 EMU give 96
        // / 72 / 12700 * 914400 = 96 pixels.
        return in * values[unitIndex(units)];
    }

}
