package com.mirafen.collation;

import com.mirafen.pivot.SheetModel;
import com.mirafen.pivot.Worksheet;

/**
 * Holds the cache a pivot sheet is made from and keeps the sheet registered as the cache's
 * listener.
 */
public class ModelHolder {
	private final Worksheet owner;
	private SheetModel model;

	public ModelHolder(Worksheet owner) {
		this.owner = owner;
	}

	public Object get() {
		return model;
	}

	public void set(SheetModel model) {
		if (model == this.model) {
			return;
		}
		if (this.model != null) {
			this.model.removeListener(owner);
		}
		this.model = model;
		if (model != null) {
			model.addListener(owner);
		}
	}

	/**
	 * Takes the other holder's cache: copies of a pivot sheet share their cache.
	 */
	public void copy(ModelHolder other, CopyInfo info) {
		set(other.model);
	}

	public void dispose() {
		set(null);
	}
}
