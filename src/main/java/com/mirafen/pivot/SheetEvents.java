package com.mirafen.pivot;

/**
 * The events a pivot sheet reports to the workbook's sheet controller.
 */
public class SheetEvents {
	/**
	 * What changed when a pivot sheet asks for a refresh: its selection or its layout.
	 */
	public static final class RefreshKind {
		public static final RefreshKind SELECTION = new RefreshKind(1);

		public static final RefreshKind LAYOUT = new RefreshKind(2);

		private final int code;

		private RefreshKind(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private SheetEvents() {
	}
}
