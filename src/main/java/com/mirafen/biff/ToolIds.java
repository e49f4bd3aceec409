package com.mirafen.biff;

/**
 * Shared editor holders for the short values 5, 20 and Short.MAX_VALUE; 5 and 20 are the tool
 * codes that ShapeFactory.create builds views for.
 */
public interface ToolIds {
	public static final EditorShortHolder PRESET_5 = new EditorShortHolder(
			(short) 5);
	public static final EditorShortHolder PRESET_20 = new EditorShortHolder(
			(short) 20);
	public static final EditorShortHolder PRESET_MAX = new EditorShortHolder(
			Short.MAX_VALUE);
}
