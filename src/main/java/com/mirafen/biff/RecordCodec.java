/*
 * Converts a style index, a level and a width between plain numbers and raw fields of a
 * FormattedCell; each read method is paired with a write method. Style indexes from 2 to 49 pass
 * through CODE_TABLE, the workbook's code index and its record table.
 */
package com.mirafen.biff;

public class RecordCodec extends com.mirafen.collation.AbstractArray
{
	public final static short[] CODE_TABLE = new short[]{19, 2, 13, 12, 36, 43, 44, 15, 18, 21, 14, 11, 37, 45, 27,
		26, 17, 3, 7, 30, 33, 29, 40, 9, 4, 22, 8, 31, 32, 28, 46, 25, 16, 23, 34, 6, 42, 47, 10, 39, 20, 24, 35, 5,
		41, 48, 49, 38};

	/**
	 * When raw field 384 equals 1, field 390 holds a one-based record slot, whose code is looked
	 * up and mapped through CODE_TABLE. Otherwise bit 443 gives 1 or 0.
	 */
	public static short readStyleIndex(com.mirafen.drawing.FormattedCell item)
	{
		switch (item.getRaw((short) 384))
		{
			case 1:
				return CODE_TABLE[item.sheet.workbook.codeIndex.lookup(
					item.sheet.workbook.recordTable.getAt(item.getRaw((short) 390) - 1).getCode())];
			default:
				return (short) (item.getBit((short) 443) ? 1 : 0);
		}
	}

	/**
	 * With bit 508 clear the level is 255; otherwise the raw code maps to a level, and unlisted
	 * codes give 1.
	 */
	public static short readLevel(com.mirafen.drawing.FormattedCell item)
	{
		if (item.getBit((short) 508))
		{
			switch (item.getRaw((short) 462))
			{
				case 0x2:
					return 3;
				case 0x6:
					return 4;
				case 0x7:
					return 6;
				case 0x8:
					return 5;
				case 0x9:
					return 7;
				case 0xa:
					return 8;
                default:
					return 1;
			}
		}
		else
		{
			return 255;
		}

	}

	/**
	 * Integer division truncates: a raw 1300 reads as 2, and writeWidth(2) stores 1270.
	 */
	public static int readWidth(com.mirafen.drawing.FormattedCell item)
	{
		return item.getRaw((short) 459) / 635;
	}

	/**
	 * Returns the code's position in CODE_TABLE, or 0 when the code is absent.
	 */
	public static int indexOfCode(short code)
	{
		for (int i = 0; i < CODE_TABLE.length; i++)
		{
			if (code == CODE_TABLE[i])
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Index 0, and any value outside 2..49, stores only a flag. Values 2..49 append a record slot
	 * and store its index plus one, which matches the minus one in readStyleIndex.
	 */
	public static void writeStyleIndex(com.mirafen.drawing.FormattedCell item, short index)
	{
		switch (index)
		{
			default:
				item.setValue((short) 384, 0);
				item.setFlag((short) 443, true);
				break;
			case 0:
				item.setValue((short) 384, 0);
				item.setFlag((short) 443, false);
				break;
			case 2:

			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
				item.setIntValue((short) 390, item.sheet.workbook.recordTable.addSlot(
					new com.mirafen.drawing.RecordSlot(item.sheet.workbook.codeIndex.lookup(indexOfCode(index)))) + 1);
				item.setValue((short) 384, 1);
				break;
		}
	}

	/**
	 * Not every level reads back unchanged. Level 2 stores code 2, which readLevel returns as 3.
	 * Levels 4..8 round-trip. Levels 0 and 1 store code 0, which reads back as 1.
	 */
	public static void writeLevel(com.mirafen.drawing.FormattedCell item, int level)
	{
		if (level == 255)
		{
			item.setFlag((short) 508, false);
		}
		else
		{

			int levelCode;
			switch (level)
			{
				case 0:
				case 1:
					levelCode = 0;
					break;
				case 2:
				case 3:
					levelCode = 2;
					break;
				case 4:
					levelCode = 6;
					break;
				case 5:
					levelCode = 8;
					break;
				case 6:
					levelCode = 7;
					break;
				case 7:
					levelCode = 9;
					break;
				case 8:
				case 9:
					levelCode = 10;
					break;
				default:
					levelCode = 0;
					break;
			}
			item.setFlag((short) 508, true);
			item.setValue((short) 462, levelCode);
		}

	}

	public static void writeWidth(com.mirafen.drawing.FormattedCell item, int units)
	{
		item.setValue((short) 459, units * 635);
	}

}
