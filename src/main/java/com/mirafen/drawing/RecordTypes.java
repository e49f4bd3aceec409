package com.mirafen.drawing;

/**
 * The record types of the drawing records (the container and atom records of the drawing
 * layer of a workbook and of a sheet).
 */
public interface RecordTypes
{
	public static final int DGG_CONTAINER = 0xF000;
	public static final int BSTORE_CONTAINER = 0xF001;
	public static final int SP_CONTAINER = 0xF004;
	public static final int BSE = 0xF007;
	public static final int SP = 0xF00A;
	public static final int OPT = 0xF00B;
	public static final int CLIENT_ANCHOR = 0xF010;
	public static final int CLIENT_DATA = 0xF011;
	public static final int CLIENT_TEXTBOX = 0xF00D;
	public static final int BLIP_FIRST = 0xF018;
	public static final int BLIP_LAST = 0xF117;
}
