/*
 * Writes a check-box drawing object as VML markup. writeHeader emits the type-201 shape type, and
 * write emits one v:shape per object with a text box and an x:ClientData block. Layout flow comes
 * from the text orientation, while the anchor, move and size flags, alignment, checked state and
 * linked formula go into the client data. write needs a shape that is a CellEditor whose cell
 * state is a SelectionState and whose anchor is an ObjectAnchor, since writeClientData casts to
 * all three.
 */
package com.mirafen.biff;

import com.mirafen.drawing.FormattedCell;
import com.mirafen.textlayout.Alignment;
import com.mirafen.textlayout.CellFormat;
import java.io.StringWriter;

public class VmlCheckboxWriter extends FormatWriter {
	
    protected VmlCheckboxWriter(){}
    
	protected String layoutStyle(FormattedCell dvo) {
		String style = "mso-direction-alt:auto";
		TextObject text = dvo.text;
		if(text != null){			
			// Orientation 1 and 2 add vertical flow with a top-to-bottom or bottom-to-top
			// alternative. Orientation 3 adds vertical flow only, and any other value keeps the
			// base style.
			switch(text.getTextFormat().getOrientation()) {

			case 1:
				style += ";layout-flow:vertical";
				style += ";mso-layout-flow-alt:top-to-bottom";
				break;

			case 2:
				style += ";layout-flow:vertical";
				style += ";mso-layout-flow-alt:bottom-to-top";
				break;
				
			case 3:
				style += ";layout-flow:vertical";
				break;		
			default: 
				break;
			}	
		}
		return style;
	}
	@Override
	public void write (StringWriter out, FormattedCell dvo,DrawingPartWriter dal) {
		String style = layoutStyle(dvo);
		// The id suffix is the object's index, so e.g. index 3 gives _x0000_s3; the type points at
		// the shape type written by writeHeader.
		out.write("<v:shape id=\"_x0000_s" + dvo.getIndex() +
				"\" type=\"#_x0000_t201\" style=\""+ style +"\" "+
				"filled=\"f\" stroked=\"f\" o:insetmode=\"auto\">");		
		writeTextBox(out,dvo);
		writeClientData(out,dvo);
		out.write("</v:shape>");
	}
	private void   writeTextBox (StringWriter out, FormattedCell dvo) {
		TextObject to = dvo.text;
		if(to == null) return;
		out.write("<v:textbox style=\"mso-direction-alt:auto\">");
		out.write("<div style=\"text-align:left\">");
		String text = to.getText();
		// Only the first run's font name and size are used for the whole text; null or empty text
		// gives an empty div.
		if(text != null && text.length()>0){
			CellFormat format = to.getTextFormat().getRunFormat(0);
			out.write("<font face=\""+escapeXml(String.valueOf(format.fontName))+"\" size=\""+format.fontSize+"\" color=\"auto\">"+escapeXml(text)+"</font>");
		}
		out.write("</div>");
		out.write("</v:textbox>");
	}
	private void writeClientData(StringWriter out, FormattedCell dvo) {
		CellEditor editor = (CellEditor)dvo;
		SelectionState state = (SelectionState)editor.getCellState();
		ObjectAnchor a = (ObjectAnchor)editor.getAnchor();
		// isRedrawPaused decides the three-dimensional setting, and getMode supplies the Checked
		// value, which is written as a number.
		boolean checked = state.isRedrawPaused();
		byte option = state.getMode();
		TextObject text = dvo.text;		
		out.write("<x:ClientData ObjectType=\"Checkbox\">");
		if(a.moveWithCells) out.write("<x:MoveWithCells>true</x:MoveWithCells>");
		if(a.sizeWithCells) out.write("<x:SizeWithCells>true</x:SizeWithCells>");
		String anchorFlat = formatSize(dvo);
		out.write("<x:Anchor>" + anchorFlat + "</x:Anchor>");
		// Like writeTextBox, this step skips alignment when dvo.text is null. An alignment of 1 writes
		// no element.
		if(text != null){
		// Alignment codes are converted through Alignment before naming, and both checks are
		// skipped when the object has no text.
		int align = Alignment.toHorizontal(text.getTextFormat().getHorizontalAlign());
		if(align != 1){
			String hName = horizontalAlignName(align);	
			out.write("<x:TextHAlign>" + hName + "</x:TextHAlign>");
		}
		align = Alignment.toVertical(text.getTextFormat().getVerticalAlign());
		if(align != 1){
			String vName = verticalAlignName(align);
			out.write("<x:TextVAlign>" + vName + "</x:TextVAlign>");
		}		
		}
		out.write("<x:AutoFill>False</x:AutoFill>");
		out.write("<x:AutoLine>False</x:AutoLine>");
		out.write("<x:Checked>" + option + "</x:Checked>");
		String fmla = editor.getFormula();
		if(fmla != null)
			out.write("<x:FmlaLink>"+escapeXml(fmla)+"</x:FmlaLink>");
		// NoThreeD is written only when that flag is false.
		if(! checked) out.write("<x:NoThreeD />");
		out.write("</x:ClientData>");		
	}
	/**
	 * Replaces the five XML special characters with their entity references and copies every other
	 * character unchanged.
	 */
	private static String escapeXml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
	/**
	 * Codes 1 to 4 and 7 have their own names, and any other code falls back to Center;
	 * writeClientData never asks for code 1.
	 */
	String horizontalAlignName(int alignment) {
        switch (alignment) 
        {
        	case 1:
            	return "left";

            case 2:
                return "Center";
        	
            case 3:
                return "Right";

            case 4:
            	return "Justify";

            case 7:
                return "Distributed";
            	
            default: 
                return "Center";

        }
	}
	String verticalAlignName(int alignment){
        switch (alignment) 
        {
        	case 1:
            	return "Top";

            case 2:
                return "Center";
        	
            case 3:
                return "Bottom";

            case 4:
            	return "Justify";

            case 7:
                return "Distributed";
            	
            default: 
                return "Center";

        }
	}
	@Override
	public void writeHeader(StringWriter out) {
		// The coordsize and path describe the rectangle that write refers to through #_x0000_t201.
		out.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\" " +
				"path=\"m,l,21600r21600,l21600,xe\" />");
	}

}
