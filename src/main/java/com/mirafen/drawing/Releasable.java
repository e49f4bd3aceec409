/*
 * Callback that Workbook2.disposeAll invokes on each registered entry.
 */
package com.mirafen.drawing;

public interface Releasable {
	void release();
}
