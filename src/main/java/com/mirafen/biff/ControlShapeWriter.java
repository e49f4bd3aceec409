/*
 * Writes CellEditor controls as VML shapes. write places the shape by the bounds its layout
 * computes and then writes an x:ClientData block with the same element names ControlShapeImport
 * reads. writeHeader declares the shape type _x0000_t201 that every shape written here refers to,
 * so the header must be written before the shapes.
 */
package com.mirafen.biff;

import java.io.StringWriter;

import com.mirafen.drawing.FormattedCell;
import com.mirafen.textlayout.Rect;

/**
 * Writes drop-down and list box controls as VML shapes.
 */

public class ControlShapeWriter
    extends FormatWriter
{

    @Override
    public
        void
        write(StringWriter output,
                 FormattedCell drawable,
                 DrawingPartWriter source)
    {
         CellEditor cell = (CellEditor)drawable;
         SizedState size = (SizedState)cell.getPlacement();
         Rect rect = new Rect();

         // computeBounds fills rect from the placement; the style values are written as unitless
         // numbers.
         cell.owner.getLayout().computeBounds(size, rect);

        String shapeId = "_x0000_s" + cell.getShapeId();
        output.write( "<v:shape id=\"" + shapeId + "\" type=\"#_x0000_t201\""
          + " style=\"position:absolute;margin-left:" + rect.left
            +";margin-top:"+ rect.top
            +";width:"+rect.getWidth()
            +";height:"+rect.getHeight()+"\">");

        writeClientData(output, cell );

        output.write("</v:shape>");
    }

    private void writeClientData(StringWriter output, CellEditor cell)
    {

        CellEditor.EditorState baseState = (CellEditor.EditorState)cell.getEditorState();
        ControlFeature feature = cell.feature;
        SizedState size = (SizedState)cell.getPlacement();
    boolean hasList = false;

        String objectType = "Drop";
        // Feature type 18 is written as a list; any other type is written as a drop-down.
        if (feature.type == 18)
        {
            hasList = true;
            objectType = "List";
        }

        output.write("<x:ClientData ObjectType=\"" + objectType + "\">");


        // Only true flags are written; false omits the element.
        if (size.moveWithCells)
            output.write("<x:MoveWithCells>true</x:MoveWithCells>");

        if (size.sizeWithCells)
            output.write("<x:SizeWithCells>true</x:SizeWithCells>");

        String pixels = formatSize(cell);

        output.write("<x:Anchor>" + pixels+"</x:Anchor>");

        String autoLine = "false";
        if (baseState.autoLine)
            autoLine = "true";
        output.write("<x:AutoLine>" + autoLine + "</x:AutoLine>");

        String expression = cell.getLinkFormula();
        if (expression != null)
            output.write("<x:FmlaLink>" + escapeXml(expression) + "</x:FmlaLink>");

        int count = baseState.getMaxCount();
        int val = baseState.value;
        int min = baseState.minimum;
        int max = baseState.maximum;
        int incr = baseState.increment;
        int page = baseState.page;
        int orientation = baseState.orientation;
        int dx = baseState.dx;
        int dropLines = baseState.getLength();
        int multiSel = baseState.selectionType;
        boolean[] multiSelArray = baseState.selectedItems;

        // fill in defaults; a short item list adjusts the maximum and the page size
        if (max == 0 && hasList==false)
            max = 64;
        if (count > 0 && count < 10 )
            max += 2;
        if (incr == 0)
            incr = 1;
        // Order matters: the default of 10 is overridden when 1 to 9 items exist.
        if (page==0)
            page = 10;
        if (count > 0 && count < 10 )
            page = count + 4;
        if (dx == 0 )
            dx = 16;
        if (dropLines==0)
            dropLines = 8;

        output.write("<x:Val>" + val + "</x:Val>");
        output.write("<x:Min>" + min + "</x:Min>");
        output.write("<x:Max>" + max + "</x:Max>");
        output.write("<x:Inc>" + incr + "</x:Inc>");
        output.write("<x:Page>" + page + "</x:Page>");
        output.write("<x:Dx>" + dx + "</x:Dx>");

        expression = cell.getRangeFormula();
        if (expression != null)
            output.write("<x:FmlaRange>" + escapeXml(expression) + "</x:FmlaRange>");

        // Sel carries getCurrentCount, not the value read into val.
        output.write("<x:Sel>"+baseState.getCurrentCount()+"</x:Sel>");

        if (baseState.isThreeD() == false)
            output.write("<x:NoThreeD2 />");

        // Only list controls can write Multi or Extend; drop-downs always write Single.
        String selType = "Single";
        if (hasList)
        {
            if (multiSel == 1)
                selType = "Multi";
            else if (multiSel == 2)
                selType = "Extend";
        }
        output.write("<x:SelType>" + selType + "</x:SelType>"); // Single, Multi, Extend

        String marks = "";
        // Selected items are written as 1-based indices: [false, true, false, true] gives "2,4",
        // and no true entries omit MultiSel.
        if( hasList && multiSel != 0 )
        {
            int length = multiSelArray.length;
            boolean begin = true;
            for (int i = 0; i < length; i++)
                if (multiSelArray[i] == true)
                {
                    marks += ((begin == true) ? "" : ",") + (i + 1);
                    begin = false;
                }
            if (marks.length() > 0)
                output.write("<x:MultiSel>" + marks + "</x:MultiSel>");
        }

        output.write("<x:LCT>Normal</x:LCT>");

        // Drop style and line count are written only for type 20.
        if (feature.type == 20)
        {
            output.write("<x:DropStyle>Combo</x:DropStyle>");
            output.write("<x:DropLines>" + dropLines + "</x:DropLines>");
        }

        output.write("</x:ClientData>");

    }

    private static String escapeXml(String text)
    {
        // & is replaced first so the entities added afterwards are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public
        void
        writeHeader(StringWriter output)
    {
        // Declares the rectangle shape type that each v:shape references through
        // type="#_x0000_t201".
        output.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\"" +
        " path=\"m,l,21600r21600,l21600,xe\" />");
    }

}
