/*
 * Declares callbacks for refresh, drag enter and leave with a cached string, a name change at a
 * row, and an added object.
 */
package com.mirafen.biff;

import com.mirafen.GRObject;
import com.mirafen.collation.StringSink;

public interface RuleListener {

	public void onRefresh();

	public boolean onDragEnter(StringSink cachedValue, boolean updateModel);

	public boolean onNameChange(String oldName, int row);

	public boolean onDragLeave(StringSink cachedValue, boolean updateModel);

	public void onObjectAdded(GRObject object);

}
