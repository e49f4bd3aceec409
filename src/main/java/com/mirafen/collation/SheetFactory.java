package com.mirafen.collation;

/**
 * Makes the sheets a workbook adds while it is loaded.
 */
public interface SheetFactory {
}
