package com.mirafen.biff;

/**
 * A style state that writes style changes back to cells (CellStyle). Its value part (ShapeCell)
 * parses the references it holds in the state's workbook with the workbook's options.
 */
public interface StyleWriter extends ShapeHost
{
}
