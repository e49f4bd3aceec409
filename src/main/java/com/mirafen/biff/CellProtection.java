package com.mirafen.biff;

/**
 * What keeps a drawing object in step with the cells it shows (FormattedCell.protection): when
 * the workbook refreshes its cells (CellRefreshListener.refreshCells), update brings the object's
 * shown state up to date for the sheet given.
 */
public interface CellProtection
{
	void update(short sheet);
}
