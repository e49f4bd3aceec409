/*
 * Parses a single-cell or range reference from a StringParser. For each end it stores the numbers
 * and the marker bits in two-slot arrays, then writes the bounds through setBounds2. parseRange
 * calls parseCell once per end, and parseAndAttach and parseToResult build on parseRange. When
 * parseCell or parseRange rejects the text, they put the scanner back where the attempt began.
 */
package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringParser;

public class RangeParser extends Range
{

	boolean hasRange;
	// per end of the range: bit 0 and bit 1 mark absolute ('$') parts, bits 2 and 3 missing parts
	byte[] flags;
	/**
	 * As the assignments in parseCell make them, cols[n] receives the zero-based row number and
	 * rows[n] the zero-based column.
	 */
	int[] cols;
	int[] rows;

	public RangeParser()
	{
		this.flags = new byte[2];
		this.cols = new int[2];
		this.rows = new int[2];
	}

	@Override
	public CellArray newInstance(
			final CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(
			final CopyableValue copyingCompatible,
			final CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * n selects the end. A missing row defaults to 0 for end 0 and to 1048575 for end 1, and a
	 * missing column to 0 or 16383, so an end with no row spans every row.
	 */
	boolean parseCell(
			final StringParser scanner, final int n)
	{
		final com.mirafen.collation.CharRangeTable charRangeTable = scanner.charTable;
		final int n2 = scanner.pos;
		byte b = 0;
		boolean absolute = scanner.accept((short)36);
		int parseColumn = parseColumn(scanner);
		if (parseColumn >= 0)
		{
			if (absolute)
			{
				b |= 0x1;
			}
			absolute = scanner.accept((short)36);
		}
		else
		{
			// With no column, bits 0 and 3 are both set.
			b |= 0x9;
		}
		final int parseRow = parseRow(scanner);
		if (parseRow >= 0)
		{
			if (absolute)
			{
				b |= 0x2;
			}
		}
		else
		{
			// A '$' marker with nothing after it sets parseColumn to -1, so the text fails the
			// check below.
			if (absolute)
			{
				parseColumn = -1;
			}
			b |= 0x6;
		}
		if (parseRow >= 0 || parseColumn >= 0)
		{
			final short r = scanner.peek();
			// The reference is refused when the next character could continue a name, so it is
			// never taken from the front of a longer name.
			if (!charRangeTable.isNameChar(r) && r != 95 && r != 92
					&& r != 63 && r != 33
					&& !charRangeTable.isNameStart(r))
			{
				this.flags[n] = b;
				this.cols[n] = ((parseRow < 0)
						? ((n == 0) ? 0 : 1048575)
						: parseRow);
				this.rows[n] = ((parseColumn < 0)
						? ((n == 0) ? 0 : 16383)
						: parseColumn);
				return true;
			}
		}
		scanner.pos = n2;
		return false;
	}

	/**
	 * Reads folded codes 65 to 90 as a base-26 number that has no zero digit, and returns the
	 * result zero-based. Any value outside 1..16384 gives -1 and leaves pos where it was. Example:
	 * 65 then 65 gives 1*26 + 1 = 27, which is returned as 26.
	 */
	static int parseColumn(
			final StringParser scanner)
	{
		int n;
		long n2;
		for (n = scanner.pos, n2 = 0L; n < scanner.end; ++n)
		{
			final short r = scanner.charTable.fold(scanner.chars[n]);
			if (r > 90 || r < 65)
			{
				break;
			}
			n2 = n2 * 26L + r - 65L + 1L;
		}
		if (n2 > 0L && n2 <= 16384L)
		{
			scanner.pos = n;
		}
		else
		{
			n2 = 0L;
		}
		return (int)n2 - 1;
	}

	static int parseRow(
			final StringParser scanner)
	{
		return scanner.readNumber(1, 1048576) ? (scanner.intValue - 1) : -1;
	}

	public boolean parseAndAttach(final StringParser scanner,
			final Range cellRange, final boolean b)
	{
		if (this.parseRange(scanner, b))
		{
			cellRange.assignFrom(this);
			return true;
		}
		return false;
	}

	public boolean parseRange(final StringParser scanner, final boolean b)
	{
		boolean b2 = false;
		this.hasRange = false;
		final int n = scanner.pos;
		if (this.parseCell(scanner, 0))
		{
			final int n2 = scanner.pos;
			if (!scanner.atEnd())
			{
				final short c = (short) scanner.chars[scanner.pos];
				if (c == 58 || c == 46)
				{
					++scanner.pos;
					if (!scanner.atEnd())
					{
						// A single 46 separator sets b2, which later allows only ends that have no
						// missing parts. A doubled 46 carries no such limit.
						if (c == 46)
						{
							if (scanner.chars[scanner.pos] == 46)
							{
								++scanner.pos;
							}
							else
							{
								b2 = true;
							}
						}
						if (this.parseCell(scanner, 1))
						{
							if (b)
							{
								if (this.cols[0] > this.cols[1])
								{
									final int n3 = this.cols[0];
									this.cols[0] = this.cols[1];
									this.cols[1] = n3;
									// The XOR takes the bit in which the two ends differ and flips
									// it in both, so bit 1 travels with the swapped values. Bit 0
									// is swapped the same way with rows below.
									final byte b3 = (byte)((this.flags[0] ^ this.flags[1])
											& 0x2);
									this.flags[0] ^= b3;
									this.flags[1] ^= b3;
								}
								if (this.rows[0] > this.rows[1])
								{
									final int n6 = this.rows[0];
									this.rows[0] = this.rows[1];
									this.rows[1] = n6;
									final byte b4 = (byte)((this.flags[0] ^ this.flags[1])
											& 0x1);
									this.flags[0] ^= b4;
									this.flags[1] ^= b4;
								}
							}
							this.hasRange = true;
						}
					}
				}
			}
			// Without a second end, only a complete cell (bits 2 and 3 clear) is accepted, and pos
			// goes back to just after it, which undoes a separator that had no cell after it. A
			// range needs both ends to lack the same parts.
			if (!this.hasRange)
			{
				if ((this.flags[0] & 0xC) == 0x0)
				{
					this.flags[1] = this.flags[0];
					this.cols[1] = this.cols[0];
					this.rows[1] = this.rows[0];
					scanner.pos = n2;
					this.setBounds2(this.cols[0], this.rows[0],
							this.cols[1], this.rows[1]);
					return true;
				}
			}
			else if ((this.flags[0] & 0xC) == (this.flags[1] & 0xC) && (!b2
					|| (this.flags[0] & 0xC) == 0x0))
			{
				this.setBounds2(this.cols[0], this.rows[0], this.cols[1],
						this.rows[1]);
				return true;
			}
		}
		scanner.pos = n;
		return false;
	}

	public boolean parseToResult(final StringParser scanner,
			final Cell2 cell2)
	{
		// Only a single complete cell counts. The scanner keeps the position that parseRange
		// reached even when b is turned to false here.
		boolean b = this.parseRange(scanner, false);
		if (this.hasRange || (this.flags[0] & 0xC) != 0x0)
		{
			b = false;
		}
		if (b)
		{
			cell2.row = this.getTop2();
			cell2.col = this.getLeft();
		}
		return b;
	}

	/**
	 * These four methods read the '$' bits and return true when the bit is clear: bit 0 for left
	 * and right, bit 1 for top and bottom.
	 */
	public boolean isLeftAnchored()
	{
		return (this.flags[0] & 0x1) == 0x0;
	}

	public boolean isRightAnchored()
	{
		return (this.flags[1] & 0x1) == 0x0;
	}

	public boolean isValid()
	{
		return this.hasRange;
	}

	public boolean isTopAnchored()
	{
		return (this.flags[0] & 0x2) == 0x0;
	}

	public boolean isBottomAnchored()
	{
		return (this.flags[1] & 0x2) == 0x0;
	}

}
