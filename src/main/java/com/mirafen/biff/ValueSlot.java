/*
 * State holder contract for an anchor mode, with two shared keys whose defined flags
 * implementations track.
 */
package com.mirafen.biff;

import com.mirafen.model.StateHolder;

public interface ValueSlot extends StateHolder {
	final class SlotKey extends StateHolder.Key {
	    /**
	     * Shared by every SlotKey, so successive next calls on any key return 0, 1, 2 and so on.
	     */
	    private static int counter = 0;
		@Override
		public int next() {
			return counter++;
		}
	}

	public SlotKey primary = new SlotKey();
	public SlotKey secondary = new SlotKey();

	public ShapeBounds.AnchorMode getState();
	public void setState(ShapeBounds.AnchorMode s);
}
