package com.mirafen.pivot;

/**
 * Settings of a pivot field's totals.
 */
public class ChainSettings {
	/**
	 * How a field is subtotalled: not at all, by the data fields' own functions, or by the
	 * functions chosen for the field.
	 */
	public static final class Type {
		public static final Type NONE = new Type(0);

		public static final Type AUTOMATIC = new Type(1);

		/**
		 * The totals a field gets by default: the automatic ones.
		 */
		public static final Type DEFAULT = AUTOMATIC;

		public static final Type CUSTOM = new Type(2);

		private final int code;

		private Type(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}
