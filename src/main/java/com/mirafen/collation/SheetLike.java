package com.mirafen.collation;

/**
 * An object placed on a sheet like a sheet of its own: a pivot sheet.
 */
public interface SheetLike {
}
