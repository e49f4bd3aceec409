package com.mirafen.biff;

/**
 * A handle the recalc engine hands out for a reference it keeps up to date while the workbook
 * changes: a range of a sheet, an external book or an external name (ExternalRef and the
 * engine's own selections). Handles are written with the links of a BIFF file and compared when
 * links are merged.
 */
public interface Selection
{
}
