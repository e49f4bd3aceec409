package com.mirafen.editor;

import com.mirafen.drawing.FormView;

/**
 * The component that shows and edits a form control over the sheet.
 */
public interface FormControl
{
	/** the container the component lies in */
	public FormView.OffsetView getView();

	/** lays out the text of the control for its current size */
	public void layoutText();

	/** shows the current state of the control */
	public void refresh();

	/** removes the component */
	public void destroy();
}
