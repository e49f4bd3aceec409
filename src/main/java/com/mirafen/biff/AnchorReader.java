package com.mirafen.biff;

import com.mirafen.textlayout.color.ColorElementReader;

import org.w3c.dom.Element;

public class AnchorReader {

	public AnchorReader(DrawingPartWriter context) {
		this.context = context;
	}
	
	DrawingPartWriter context;

	/**
	  Reads the index value of the given element.
	 */
	public int readIndex(Element element) {
		
		// A new ColorElementReader is built from the drawing context on every call.
		return new ColorElementReader(context.getContext()).read(element);
		
	}

}
