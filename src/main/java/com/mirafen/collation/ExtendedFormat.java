package com.mirafen.collation;


/**
 * The extended format part of a format state: text rotation and alignment, the fill pattern and
 * its colors, and the style the cells are linked to (LINK). The fill shares the keys of the
 * alignment values: ROTATION holds with the pattern, VERTICAL with its foreground and HORIZONTAL
 * with its background color.
 */
public interface ExtendedFormat {
	/**
	 * Names one extended format value.
	 */
	public static final class Key extends Keyed.IdSource {
		private static int next = 0;

		Key() {
		}

		@Override
		public int nextId() {
			return next++;
		}
	}

	Key ROTATION = new Key();
	Key VERTICAL = new Key();
	Key HORIZONTAL = new Key();
	Key LINK = new Key();
}
