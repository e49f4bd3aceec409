package com.mirafen.biff;

import com.mirafen.drawing.FormattedCell;

import java.util.ArrayList;

/**
 * The drawing objects read from one drawing record (a sheet's objects or the pictures of its
 * headers and footers), in their order in the file.
 */
public class DrawingRecord extends ArrayList<FormattedCell>
{
	private static final long serialVersionUID = 1L;
}
