package com.mirafen.pivot;

/**
 * Settings of the views that show a pivot sheet.
 */
public class ViewSettings {
	/**
	 * What shows in a view: a pivot sheet gives the bounds of its table.
	 */
	public interface ViewHost {
		com.mirafen.biff.Range getBounds();
	}

	private ViewSettings() {
	}
}
