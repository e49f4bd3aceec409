package com.mirafen.collation;

/**
 * The attributes of a format state, each named by a key. A holder of attributes (AttributeHolder)
 * tells for each of its keys whether the attribute is defined; the keys are compared by identity.
 */
public final class AttributeGroup {
	private AttributeGroup() {
	}

	/**
	 * Names one attribute. Keys that hand out ids (Keyed.IdSource, biff.Allocator) are keys too.
	 */
	public static class Key {
		private final String name;

		public Key(String name) {
			this.name = name;
		}

		protected Key() {
			this(null);
		}

		@Override
		public String toString() {
			return name != null ? name : super.toString();
		}
	}
}
