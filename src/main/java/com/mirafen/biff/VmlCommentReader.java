/*
 * Reads VML comment shapes into a region's current sheet. readComment adds a record of type 4 with
 * a new Anchor and applies the visibility from the style attribute. It then reads x:ClientData,
 * taking the anchor cells and offsets plus the row and column, and removes the record when there
 * is no ClientData. readShapeType records a shape type id in the part writer's table. Anchor spans
 * and offsets are derived from the sheet's rectangle for the anchor cells.
 */
package com.mirafen.biff;

import com.mirafen.drawing.TextShape;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.Scale;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.PackageException;
import com.mirafen.s.DomUtil;

import java.util.Hashtable;

import org.w3c.dom.Element;

public class VmlCommentReader {

	public void readShapeType(Element elem,Sheet2 region,DrawingPartWriter partWriter) throws PackageException{
		String id = DomUtil.getAttribute(elem, "id");
		
		Sheet sheet = region.getCurrentState();						
		
		// Every shape type id is mapped to the same value "202", whatever the element holds.
		partWriter.shapeTypeIds.put(id,"202");				
	}


	public void readComment(Element elem,Sheet2 region) throws PackageException {
		int nComment = 0;
		Sheet sheet = region.getCurrentState();

		// The record is added before anything is parsed, so it exists on the sheet while the later
		// steps run.
		TextShape ts = (TextShape) sheet.addRecordOfType((short) 4,new Anchor());
		applyStyle(ts, elem);
		applyClientData(ts, elem);
		// This returns false only when x:ClientData is missing; a bad row or column number throws
		// instead, because those parse calls are not caught.
		boolean visible = readClientData(ts, elem);
		
		applyTextBox(ts, elem);				
		if(!visible){
			// no client data: drop the comment
			try{				
				sheet.removeRecord(ts);
			}catch (BadArgumentException ignore1) {}
		}
	}	
	
	private void applyTextBox(TextShape ts,Element elem){
		Element child = DomUtil.findChild(elem,"v:textbox");
		if(child == null){
			return;
		}		
		
		// style
		Hashtable options = parseStyle(DomUtil.getAttribute(child,"style"));
		applyFlow(ts,options);
	}
	
	private void applyFlow(TextShape ts,Hashtable options){		
		
		// examine options in order of decreasing precedence and stop at the first one found		
		String prop = (String)options.get("mso-layout-flow-alt");						
		
		// When mso-layout-flow-alt is present, layout-flow is not looked at.
		if(prop == null){
			prop = (String)options.get("layout-flow");
			if(prop != null){
				if(prop.equalsIgnoreCase("vertical")){
					// vertical flow is recognised but not applied
				}
			}
		}
	}
	
	
	/*
	 * <x:ClientData ObjectType="Note">
		   <x:MoveWithCells/>
		   <x:SizeWithCells/>
		   <x:Anchor>
		    5, 151, 1, 4, 7, 15, 5, 0</x:Anchor>
		   <x:AutoFill>False</x:AutoFill>
		   <x:Row>5</x:Row>
		   <x:Column>1</x:Column>
		   <x:TextHAlign>Left</x:TextHAlign>
		   <x:TextVAlign>Center</x:TextVAlign>
		  </x:ClientData>
	
	 */
	private boolean readClientData(TextShape ts, Element elem) {
		boolean visible = true;
		Element child = DomUtil.findChild(elem,"x:ClientData");
		if(child == null)
			return false;
		
		Element moveWithCells = DomUtil.findChild(child,"x:MoveWithCells");
		Element sizeWithCells = DomUtil.findChild(child,"x:SizeWithCells");
		Element anchor = DomUtil.findChild(child,"x:Anchor");
		
		readAnchor(ts,anchor);
		
		Element row = DomUtil.findChild(child,"x:Row");
		int r = 0;
		if(row  != null){
			String v = DomUtil.getText(row);
			// The row goes into setStartArrow and the column into setEndArrow; CommentsWriter
			// reads them back with getStartArrow and getEndArrow to form the cell reference.
			r = Integer.parseInt(v);
			ts.setStartArrow((short)r);
		}
		
		Element col = DomUtil.findChild(child,"x:Column");
		int c = 0;
		if(col != null){
			String v = DomUtil.getText(col);
			c = Integer.parseInt(v);
			ts.setEndArrow((short)c);				
		}			

		double ox = (double)(c+1.5);
		double oy = (double)(r+0.5);
		double rx = (double)(c+4);
		double ry = (double)(r+5);

		Element horizalign = DomUtil.findChild(child,"x:TextHAlign");
		Element vertalign = DomUtil.findChild(child,"x:TextVAlign");

		
		return visible;
	}

	
	
	public void computeOffsets(Anchor anchor,Rect rect,Scale scale){ 
		// Each span is scale times 1024 divided by the rectangle size times 96/1440, truncated to
		// int. A width of 2880 gives 192, so a scale width of 15 gives 15*1024/192 = 80. When that
		// truncated size is 0, the unrounded size is used as the divisor.
		if (rect.width == 0) anchor.widthSpan = 0;
		else anchor.widthSpan = (short)( ((int)(scale.width*1024d/((int)((rect.width/1440d)*96d) != 0 ? (int)((rect.width/1440d)*96d) : (rect.width/1440d)*96d))) );

		if (rect.height == 0) anchor.heightSpan = 0;
		else anchor.heightSpan = (short)(((int)(scale.height*1024d/((int)((rect.height/1440d)*96d) != 0 ? (int)((rect.height/1440d)*96d) : (rect.height/1440d)*96d))));			

		// Offsets use 256 instead of 1024 and divide by the unrounded size; the top numerator is
		// truncated to long before dividing, while the left one is not.
		if (rect.left == 0) anchor.leftOffset = 0;
		else anchor.leftOffset = (short)((int)(scale.left*256d/(double)((rect.left/1440d)*96d)));

		if (rect.top == 0) anchor.topOffset = 0;
		else anchor.topOffset = (short)(((long)(scale.top*256d)/(double)((rect.top/1440d)*96d)));
	}
	
	/**
	 * The code reads indices 0, 2, 4, 6 as left column, top row, right column and bottom row, and
	 * 1, 3, 5, 7 as their offsets. So "5, 151, 1, 4, 7, 15, 5, 0" gives columns 5 to 7, rows 1 to
	 * 5, and offsets 151/4/15/0. With fewer than eight values, a failure after the four setters
	 * leaves the cell bounds set but the spans and offsets unchanged.
	 */
	private void readAnchor(TextShape ts,Element v){
		// Any parse or index failure is printed and swallowed, so a bad anchor leaves the comment
		// in place.
		try{			
			String s = DomUtil.getText(v).trim();					
			String[] args = s.split(",");
			Anchor anchor = (Anchor)ts.getAnchor();
			
			int tlCol = Integer.parseInt(args[0].trim());
			int tlRow = Integer.parseInt(args[2].trim());
			int brCol = Integer.parseInt(args[4].trim());
			int brRow = Integer.parseInt(args[6].trim());
			anchor.setLeft(tlCol);
			anchor.setTop(tlRow);
			anchor.setRight(brCol);
			anchor.setBottom(brRow);
			
			Scale scale = new Scale();
			
			
			// cell + offsets							
			int leftOffset = Integer.parseInt(args[1].trim());
			int topOffset = Integer.parseInt(args[3].trim());
			int right = Integer.parseInt(args[5].trim());
			int bottom = Integer.parseInt(args[7].trim());
			
			// Scale.set takes top, left, bottom and right in that order, so args 3, 1, 7 and 5 are
			// passed in that sequence.
			scale.set((short)topOffset,(short)leftOffset,(short)bottom,(short)right);
						
			Rect rect = new Rect();
			((Sheet)ts.owner).computeRect(anchor,rect);
			computeOffsets(anchor,rect,scale);
			ts.setAnchor(anchor);								
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void applyClientData(TextShape ts, Element elem) {
	
	}
	
	private void applyStyle(TextShape ts,Element comment){
		Hashtable options = parseStyle(DomUtil.getAttribute(comment, "style"));				
		applyVisibility(ts,options);
	}		
	
	private void applyVisibility(TextShape ts,Hashtable options){		
		String visibility = (String) options.get("visibility");
		if (visibility != null) {
			// Only "visible", in any case, turns selection on; any other value turns it off, and a
			// missing visibility leaves it as it was.
			ts.selected = visibility.equalsIgnoreCase("visible");
		}
	}
	
	private Hashtable parseStyle(String style){
		Hashtable result = new Hashtable();
		if(style != null){
			// Each pair is split at its first colon, so "a:b:c" gives a = "b:c". Pairs without a
			// colon are skipped, and a later name overwrites an earlier one, so
			// "visibility:hidden;visibility:visible" ends with visible. A null style gives an
			// empty table.
			String[] pairs = style.split(";");
			for(int i=0; i<pairs.length;i++){
				String pair = pairs[i];
				int ix = pair.indexOf(':');
				if(ix >= 0){
					String name = pair.substring(0,ix);					
					String value = pair.substring(ix+1);
					name = name.trim();
					value = value.trim();
					result.put(name, value);					
				}				
			}
		}
		return result;
	}
}
