/*
 * Declares an event target that can be told to refresh.
 */
package com.mirafen.biff;

import com.mirafen.collation.Notifiable;

public interface Refreshable extends Notifiable {
	
	void refresh();

}
