package com.mirafen.collation;

/**
 * Told when what it shows must be redrawn.
 */
public interface UpdateListener {
	/**
	 * What changed: the kind of update and the area, when known.
	 */
	public static class Event {
		private final int kind;

		public Event(int kind) {
			this.kind = kind;
		}

		public int getKind() {
			return kind;
		}
	}

	void refreshAll(Event op, Object context);
}
