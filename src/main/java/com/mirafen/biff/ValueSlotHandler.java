/*
 * Keeps a shape's anchor lock mode under the primary key and its children-locked flag under the
 * secondary key. capture reads both from a shape and marks them defined, restore clears each
 * defined flag whose value a later shape does not match, and applyTo writes the mode and, when
 * defined, the flag back to a shape.
 */
package com.mirafen.biff;

import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.FillContainer;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.model.StateHolder;
import com.mirafen.model.StateHolderBase;

public class ValueSlotHandler extends StateHolderBase implements ValueSlot {
	protected ShapeBounds.AnchorMode state;
	protected boolean pending;

	public ValueSlotHandler(FillContainer dc) {
		super(dc);
	}

	@Override
	public CellArray newInstance(CopyInfo copyInfo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(CopyableValue source, CopyInfo copyInfo) {
		throw new UnsupportedOperationException();
	}

	public ShapeBounds.AnchorMode getState() {
		return state;
	}

	public void setState(ShapeBounds.AnchorMode s) {
		state = s;
		setDefined(primary, true);
	}

	@Override
	public void validateKey(StateHolder.Key key) throws BadArgumentException {
		if (!(key instanceof SlotKey))
			throw new BadArgumentException();
	}

	public void applyTo(FormattedCell obj) {
		SizedState sc = (SizedState)obj.getAnchor();
		// FREE clears both locks, LOCK_Y sets only lockY, LOCK_BOTH sets both; a null state leaves
		// the flags as they were.
		if (state == ShapeBounds.FREE) {
			sc.lockY = false;
			sc.lockX = false;
		} else if (state == ShapeBounds.LOCK_Y) {
			sc.lockY = true;
			sc.lockX = false;
		} else if (state == ShapeBounds.LOCK_BOTH) {
			sc.lockX = true;
			sc.lockY = true;
		}

		obj.touch();
		if (isDefined(secondary))
			obj.children.setLocked(pending);
	}

	public void capture(FormattedCell obj) {
		// primary becomes defined only for anchored shapes, secondary always.
		if (obj.isAnchored())
			setDefined(primary, true);
		setDefined(secondary, true);

		SizedState sc = (SizedState)obj.getHyperlink();
		// lockX without lockY still yields FREE, as does any unanchored shape.
		if (obj.isAnchored() && sc.lockY) {
			if (sc.lockX)
				state = ShapeBounds.LOCK_BOTH;
			else
				state = ShapeBounds.LOCK_Y;

		} else
			state = ShapeBounds.FREE;

		pending = obj.children.isLocked();
	}

	public void restore(FormattedCell obj) {
		// A value stays defined only while every restored shape agrees with it
		if (isDefined(primary)) {
			ShapeBounds.AnchorMode s2;
			SizedState sc = (SizedState)obj.getHyperlink();
			if (obj.isAnchored() && sc.lockY) {
				if (sc.lockX)
					s2 = ShapeBounds.LOCK_BOTH;
				else
					s2 = ShapeBounds.LOCK_Y;
			} else
				s2 = ShapeBounds.FREE;
			// A captured LOCK_Y against a shape in LOCK_BOTH clears primary, and later calls then
			// skip this check.
			setDefined(primary, state == s2);
		}

		if (isDefined(secondary))
			setDefined(secondary, pending == obj.children.isLocked());
	}
}
