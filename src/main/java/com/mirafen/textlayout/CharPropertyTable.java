/*
 * Classifies characters into per-character property bit sets and uses them for bidirectional
 * layout. getInstanceFor hands out one pooled table per code. computeFlags looks each character up
 * in static 256-entry block arrays that buildBlock fills on first use, sums feature bits into
 * flags[0] and, when asked, adds line-break bits from a BreakIterator. resolveDirection,
 * shapeArabic and applyArabicForms read and rewrite the class field (mask 0x3fe0) of that flag
 * array, and reorderBidi chains them to build the target cell of a BidiParagraph. The flag array
 * must come from computeFlags before any of the later steps run.
 */
package com.mirafen.textlayout;

import com.mirafen.collation.CollationBase;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.Cache;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.StringSinkIterator;

import java.text.BreakIterator;
import java.util.Arrays;
import java.util.Locale;

/**
 * Character property table for text layout. Holds per-character property
 * bits in 256-entry block tables that are built on demand, and uses a
 * {@link BreakIterator} for line-break analysis.
 *
 * <p>Instances are pooled by code and returned by
 * {@link #getInstance(CollationSource)} or {@link #getInstanceFor(int)}.</p>
 *
 * @see TextLayoutBase
 * @see BreakIterator
 */
public class CharPropertyTable extends CollationBase
{
	/**
	 * Process-wide pool of tables keyed by code; all access goes through getInstanceFor under this
	 * object's monitor.
	 */
	private static Cache pool = new Cache(4);
	/**
	 * Shared by every instance whatever its code, since buildBlock fills it from fixed ranges; a
	 * slot may point at another block's array after duplicate elimination, so entries must not be
	 * written once built.
	 */
	private static int[][] blockTables = new int[256][];    // indexed by block number (top 8 bits); entry 256 holds the sum of the block

	/**
	 * Initialized after pool and blockTables, in declaration order; the constructor passes it to
	 * the superclass.
	 */
	private static int platformCode = defaultPlatformCode();

	/**
	 * The code this table was created for.
	 */
	public int cacheKey;

	/**
	 * Line break iterator, created on first use for the locale of {@link #cacheKey}.
	 */
	public BreakIterator lineBreaker;

	protected CharPropertyTable(int key)
	{
		// Passes key as both cache keys of the superclass, the same pair that getInstanceFor looks
		// up in the pool and platform cache.
		super(getPlatformCode(), key, key);
		cacheKey = key;
	}

	/**
	 * @param p the collation platform providing the cached instance
	 * @return character property table for the code page of the given platform.
	 */
	public static CharPropertyTable getInstance(CollationSource p)
	{
		// The platform both supplies the key and receives the resulting table in its own cache.
		return getInstanceFor(p, p.getCodePage());
	}

	/**
	 * @param key the code
	 * @return character property table for the given code
	 */
	public static CharPropertyTable getInstanceFor(int key)
	{
		// Without a platform only the shared pool is consulted, and a zero key falls back to
		// FormulaCodec.backendCount().
		return getInstanceFor(null, key);
	}

	/**
	 * Resolution order is the platform's own cache, then the shared pool, creating and pooling a
	 * new table on a miss; a table found in or added to the pool is also stored in the platform
	 * cache, so the next lookup through that platform skips the lock.
	 */
	public static CharPropertyTable getInstanceFor(CollationSource p, int key)
	{
		if (key == 0)
		{
			// A zero key is replaced by the platform's code page when a platform is given,
			// otherwise by FormulaCodec.backendCount().
			key = (p != null) ? p.getCodePage() : FormulaCodec.backendCount();
		}
		if (!FormulaCodec.isLocalOrPlain(key))
		{
			// Every key that FormulaCodec rejects is mapped to this one fixed code, so all of them
			// share a single table.
			key = 1415342;
		}
		CollationBase cidTemp = null;
		CharPropertyTable table = null;
		if (p != null)
		{
			cidTemp = p.lookupCached(CharPropertyTable.getPlatformCode(), key, key);
		}
		if (cidTemp == null)
		{
			synchronized (pool)
			{
				// Find and add happen under one lock, so two threads asking for the same new key
				// cannot both create and pool a table.
				cidTemp = pool.find(key, key);
				if (cidTemp == null)
				{
					table = new CharPropertyTable(key);
					pool.add(table);
				}
				else
				{
					table = (CharPropertyTable) cidTemp;
				}

				if (p != null)
				{
					p.cache(table);
				}
			}
		}
		else
		{
			table = (CharPropertyTable) cidTemp;
		}

		return table;
	}

	/**
	 * Fills the 256 entries for characters whichBlock<<8 to (whichBlock<<8)+0xff by ORing masks
	 * from fixed ranges; each if tests whether the block overlaps a range, and the mark helpers
	 * clip to the block. Bits are only added, never cleared, so later marks layer onto earlier
	 * ones. For whichBlock 1 (256 to 511) only the 128 to 767 section runs, and its markChars and
	 * markCharList calls return early when their characters lie outside the block.
	 */
	protected void buildBlock(int whichBlock)
	{
		int blockFirst = whichBlock << 8, blockLast = (whichBlock << 8) + 0xff;
		// Entries 0 to 255 hold the property bits; entry 256 receives their sum once marking is
		// done.
		int[] block = new int[257];

		if (blockFirst <= 127)
		{
			markRange(whichBlock, block, 0, 32, 1835008);
			markRange(whichBlock, block, 33, 44, 131072);
			markRange(whichBlock, block, 45, 45, 262144);
			markRange(whichBlock, block, 46, 127, 131072);
			markChars(whichBlock, block, "&&@@AZaz", 32);
			markRange(whichBlock, block, 48, 57, 128);
			markCharList(whichBlock, block, "/", 1024);
			markCharList(whichBlock, block, "#$%+-", 2048);
			markCharList(whichBlock, block, ",.:", 4096);
			markRange(whichBlock, block, 9, 9, 16384);
			markRange(whichBlock, block, 32, 32, 32768);
		}
		if (blockFirst <= 767 && blockLast >= 128)
		{
			markRange(whichBlock, block, 128, 767, 131072);
			markChars(whichBlock, block, "\u00c0\u00d6\u00d8\u00f6\u00f8\u00ff\u0101?", 32);
			markCharList(whichBlock, block, "\u00b2\u00b3\u00b9", 128);
			markChars(whichBlock, block, "\u00a2\u00a5\u00b0\u00b1", 2048);
			markRange(whichBlock, block, 160, 160, 32768);
		}
		if (blockFirst <= 879 && blockLast >= 768)
		{
			markRange(whichBlock, block, 768, 879, 2490400);
			markRange(whichBlock, block, 864, 865, 4194304);
		}
		if (blockFirst <= 1023 && blockLast >= 880)
		{
			markRange(whichBlock, block, 880, 1023, 131104);
		}
		if (blockFirst <= 1279 && blockLast >= 1024)
		{
			markRange(whichBlock, block, 1024, 1279, 131104);
			markRange(whichBlock, block, 1156, 1158, 2359296);
		}
		if (blockFirst <= 1423 && blockLast >= 1280)
		{
			markRange(whichBlock, block, 1280, 1423, 131104);
		}
		if (blockFirst <= 1535 && blockLast >= 1424)
		{
			markRange(whichBlock, block, 1424, 1535, 131136);
			markChars(whichBlock, block, "??????????", 2359296);
		}
		if (blockFirst <= 1791 && blockLast >= 1536)
		{
			markRange(whichBlock, block, 1536, 1791, 196608);
			markChars(whichBlock, block, "??????????", 2359296);
			markChars(whichBlock, block, "??????", 64);
			markRange(whichBlock, block, 1776, 1785, 128);
			markRange(whichBlock, block, 1642, 1642, 2048);
			markChars(whichBlock, block, "????", 256);
			markRange(whichBlock, block, 1548, 1548, 512);
		}
		if (blockFirst <= 2431 && blockLast >= 2304)
		{
			markRange(whichBlock, block, 2304, 2431, 131104);
			markChars(whichBlock, block, "??????????", 2359296);
		}
		if (blockFirst <= 2559 && blockLast >= 2432)
		{
			markRange(whichBlock, block, 2432, 2559, 131104);
			markChars(whichBlock, block, "??????????????", 2359296);
		}
		if (blockFirst <= 2687 && blockLast >= 2560)
		{
			markRange(whichBlock, block, 2560, 2687, 131104);
			markChars(whichBlock, block, "??????????", 2359296);
		}
		if (blockFirst <= 2815 && blockLast >= 2688)
		{
			markRange(whichBlock, block, 2688, 2815, 131104);
			markChars(whichBlock, block, "??????????", 2359296);
		}
		if (blockFirst <= 2943 && blockLast >= 2816)
		{
			markRange(whichBlock, block, 2816, 2943, 131104);
			markChars(whichBlock, block, "????????????", 2359296);
		}
		if (blockFirst <= 3071 && blockLast >= 2944)
		{
			markRange(whichBlock, block, 2944, 3071, 131104);
			markChars(whichBlock, block, "??????????", 2359296);
		}
		if (blockFirst <= 3199 && blockLast >= 3072)
		{
			markRange(whichBlock, block, 3072, 3199, 131104);
			markChars(whichBlock, block, "??????????", 2359296);
		}
		if (blockFirst <= 3327 && blockLast >= 3200)
		{
			markRange(whichBlock, block, 3200, 3327, 131104);
			markChars(whichBlock, block, "??????????", 2359296);
		}
		if (blockFirst <= 3455 && blockLast >= 3328)
		{
			markRange(whichBlock, block, 3328, 3455, 131104);
			markChars(whichBlock, block, "??????????", 2359296);
		}
		if (blockFirst <= 3583 && blockLast >= 3456)
		{
			markRange(whichBlock, block, 3456, 3583, 131104);
		}
		if (blockFirst <= 3711 && blockLast >= 3584)
		{
			markRange(whichBlock, block, 3584, 3711, 67239936);
			markChars(whichBlock, block, "??????", 2359296);
			markChars(whichBlock, block, "????", 32);
		}
		if (blockFirst <= 3839 && blockLast >= 3712)
		{
			markRange(whichBlock, block, 3712, 3839, 67239936);
			markChars(whichBlock, block, "????????", 2359328);
		}
		if (blockFirst <= 4031 && blockLast >= 3840)
		{
			markChars(whichBlock, block, "??????????????????????", 2359328);
		}
		if (blockFirst <= 4351 && blockLast >= 4032)
		{
			markRange(whichBlock, block, 4032, 4351, 131104);
		}
		if (blockFirst <= 4607 && blockLast >= 4352)
		{
			markRange(whichBlock, block, 4352, 4607, 16908320);
		}
		if (blockFirst <= 8351 && blockLast >= 7680)
		{
			markRange(whichBlock, block, 7680, 8351, 131072);
			markRange(whichBlock, block, 7680, 8191, 32);
			markCharList(whichBlock, block, "???", 32);
			markCharList(whichBlock, block, "???", 64);
			markChars(whichBlock, block, "??????", 128);
			markRange(whichBlock, block, 8199, 8199, 1024);
			markCharList(whichBlock, block, "????", 2048);
			markRange(whichBlock, block, 8232, 8233, 8192);
			markChars(whichBlock, block, "????", 32768);
		}
		if (blockFirst <= 8399 && blockLast >= 8352)
		{
			markRange(whichBlock, block, 8352, 8399, 133120);
			markRange(whichBlock, block, 8361, 8361, 262144);
		}
		if (blockFirst <= 8447 && blockLast >= 8400)
		{
			markRange(whichBlock, block, 8400, 8447, 2490400);
		}
		if (blockFirst <= 12287 && blockLast >= 8448)
		{
			markRange(whichBlock, block, 8448, 12287, 131072);
			markRange(whichBlock, block, 8544, 8578, 32);
			markRange(whichBlock, block, 8722, 8723, 2048);
		}
		if (blockFirst <= 12351 && blockLast >= 12288)
		{
			markCharList(whichBlock, block, "\u3008\u300a\u300c\u300e\u3010\u3014\u3016??\u301d", 131072);
			markCharList(whichBlock, block, "\u3000\u3001\u3002\u3003\u3005\u3009\u300b\u300d\u300f\u3011\u3015\u3017??\u301e?", 262144);
			markCharList(whichBlock, block, "\u3000\u3001\u3002?", 524288);
			markCharList(whichBlock, block, "\u3000?", 1048576);
			markRange(whichBlock, block, 12330, 12335, 2359296);
			markChars(whichBlock, block, "\u3000\u3007\u3012\u3012????", 16777216);
			markChars(whichBlock, block, "\u3008\u3011\u3013?", 8388608);
			markRange(whichBlock, block, 12288, 12288, 32768);
		}
		if (blockFirst <= 12447 && blockLast >= 12352)
		{
			markCharList(whichBlock, block, "\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u309d\u309e", 262144);
			markRange(whichBlock, block, 12441, 12444, 2359296);
			markRange(whichBlock, block, 12352, 12447, 16777248);
		}
		if (blockFirst <= 12543 && blockLast >= 12448)
		{
			markRange(whichBlock, block, 12448, 12543, 32);
			markCharList(whichBlock, block, "\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30f5\u30f6?\u30fc\u30fd\u30fe", 262144);
			markChars(whichBlock, block, "??\u30fd\u30fe", 16777216);
			markRange(whichBlock, block, 12540, 12540, 8388608);
		}
		if (blockFirst <= 12591 && blockLast >= 12544)
		{
			markRange(whichBlock, block, 12544, 12591, 16777248);
		}
		if (blockFirst <= 12687 && blockLast >= 12592)
		{
			markRange(whichBlock, block, 12592, 12687, 16908320);
		}
		if (blockFirst <= 44031 && blockLast >= 12688)
		{
			markRange(whichBlock, block, 12688, 44031, 16777248);
		}
		if (blockFirst <= 55215 && blockLast >= 44032)
		{
			markRange(whichBlock, block, 44032, 55215, 16908320);
		}
		if (blockFirst <= 55295 && blockLast >= 55216)
		{
			markRange(whichBlock, block, 55216, 55295, 16777216);
		}
		if (blockFirst <= 56319 && blockLast >= 55296)
		{
			markRange(whichBlock, block, 55296, 56319, 131072);
		}
		if (blockFirst <= 57343 && blockLast >= 56320)
		{
			markRange(whichBlock, block, 56320, 57343, 2490368);
		}
		if (blockFirst <= 63743 && blockLast >= 57344)
		{
			markRange(whichBlock, block, 57344, 63743, 131072);
		}
		if (blockFirst <= 64255 && blockLast >= 63744)
		{
			markRange(whichBlock, block, 63744, 64255, 16777248);
		}
		if (blockFirst <= 64335 && blockLast >= 64256)
		{
			markRange(whichBlock, block, 64256, 64335, 131072);
			markRange(whichBlock, block, 64286, 64286, 2359296);
			markRange(whichBlock, block, 64256, 64279, 32);
		}
		if (blockFirst <= 65023 && blockLast >= 64336)
		{
			markRange(whichBlock, block, 64336, 65023, 196672);
		}
		if (blockFirst <= 65055 && blockLast >= 65024)
		{
			markRange(whichBlock, block, 65024, 65055, 131072);
		}
		if (blockFirst <= 65071 && blockLast >= 65056)
		{
			markRange(whichBlock, block, 65056, 65071, 2490400);
		}
		if (blockFirst <= 65103 && blockLast >= 65072)
		{
			markCharList(whichBlock, block, "\ufe35\ufe37\ufe39\ufe3b\ufe3d\ufe3f\ufe41\ufe43", 131072);
			markCharList(whichBlock, block, "\ufe30\ufe31\ufe33\ufe34\ufe36\ufe38\ufe3a\ufe3c\ufe3e\ufe40\ufe42\ufe44\ufe4f", 262144);
		}
		if (blockFirst <= 65135 && blockLast >= 65104)
		{
			markCharList(whichBlock, block, "??\ufe59\ufe5b\ufe5d", 131072);
			markRange(whichBlock, block, 65119, 65135, 131072);
			markChars(whichBlock, block, "\ufe50\ufe52\ufe54\ufe57", 262144);
			markCharList(whichBlock, block, "\ufe5a\ufe5c\ufe5e", 262144);
		}
		if (blockFirst <= 65136 && blockLast >= 65279)
		{
			markRange(whichBlock, block, 65136, 65279, 196672);
			markRange(whichBlock, block, 65279, 65279, 32768);
		}
		if (blockFirst <= 65519 && blockLast >= 65280)
		{
			markCharList(whichBlock, block, "\uff06\uff08\uff3b\uff5b?\uffe1\uffe5", 131072);
			markRange(whichBlock, block, 65440, 65500, 131072);
			markCharList(whichBlock, block, "\uff01\uff02\uff05\uff07\uff09\uff0c\uff0e\uff1a\uff1b\uff1f\uff3d\uff40\uff5c\uff5d\uff5e????\uffe0?",
			             262144);
			markRange(whichBlock, block, 65383, 65392, 262144);
			markRange(whichBlock, block, 65438, 65439, 2359296);
			markCharList(whichBlock, block, "\uff08\uff09\uff3b\uff3d\uff3f\uff5b\uff5d\uff5e??\uffe3", 8388608);
			markChars(whichBlock, block, "???\uffe2\uffe4?", 16777216);
			markChars(whichBlock, block, "\uff21\uff3a\uff41\uff5a??", 32);
			markRange(whichBlock, block, 65296, 65305, 128);
			markCharList(whichBlock, block, "\uff0e\uff0f", 1024);
			markCharList(whichBlock, block, "\uff03\uff04\uff05\uff0b\uff0d\uffe0\uffe1\uffe5?", 2048);
			markCharList(whichBlock, block, "\uff0c\uff1a", 4096);

			// The extra mark on 65296 to 65305 is decided by the low 11 bits of
			// FormulaCodec.backendCount(), read only when this block is first built.
			if ((FormulaCodec.backendCount() & 0x7ff) == 840)
			{
				markRange(whichBlock, block, 65296, 65305, 131072);
			}
		}
		if (blockLast >= 65520)
		{
			markRange(whichBlock, block, 65520, 65533, 131072);
		}

		/* Count the bits, check the block */
		int bitCounter = 0, is;

		// The sum may overflow int; it serves only as a quick filter, since equal sums are
		// confirmed entry by entry below.
		for (is = 0; is < 256; is++)
		{
			bitCounter += block[is];
		}

		block[256] =
		        bitCounter;    // store the sum for quick duplicate elimination
		// Stored before the search so that, when no identical block exists, this array stays in
		// place.
		blockTables[whichBlock] = block;

		// Looks for an already built block with the same sum and identical 256 entries; on a match
		// this block's slot points at that array and the new one is dropped. Blocks lying wholly
		// inside one markRange span, such as two blocks within 12688 to 44031, end up sharing one
		// array.
		for (is = 0; is < 256; is++)
		{
			int other;

			if (is != whichBlock && blockTables[is] != null && blockTables[is][256] == bitCounter)     // if so, compare arrays for duplicates
			{
				for (other = 0; other < 256; other++)
				{
					if (blockTables[is][other] != block[other])                  // if different, we can quit and keep this one
					{
						break;
					}
				}

				if (other >=
				    256)       // all entries matched: share the other block's table
				{
					blockTables[whichBlock] = blockTables[is];
					break;


				}
			}
		}
	}

	/**
	 * Set the mask bits for the part of the code range [first, last] that lies in whichBlock.
	 */
	protected void markRange(int whichBlock, int[] block, int first,
	                                int last, int mask)
	{
		// Example: whichBlock 4 covers 1024 to 1279, so markRange(4, block, 1156, 1158, m) sets m
		// on offsets 132 to 134 (1156 & 0xFF is 132); a range entirely outside the block returns
		// before touching the array.
		int blockFirst = whichBlock << 8, blockLast = (whichBlock << 8) + 0xff;

		if (first > blockLast || last < blockFirst) // not intersecting
		{
			return;
		}

		if (first < blockFirst)
		{
			first = blockFirst;
		}

		if (last > blockLast)
		{
			last = blockLast;
		}

		for (int i = first; i <= last; i++)
		{
			// first and last have been clipped to the block, so i & 0xFF is the offset within it.
			block[i & 0xFF] |= mask;
		}
	}

	/**
	 * Set the mask bits for each range given as a pair of first and last characters.
	 */
	protected void markChars(int whichBlock, int[] block,
	                                final String ranges, int mask)
	{
		// ranges holds first,last pairs and must be non-empty with even length; the quick reject
		// compares only the first and last characters, then each pair goes through markRange,
		// which clips it to the block.
		int blockFirst = whichBlock << 8, blockLast = (whichBlock << 8) + 0xff;

		if (ranges.charAt(0) > blockLast ||
		    ranges.charAt(ranges.length() - 1) < blockFirst)          // not intersecting
		{
			return;
		}

		for (int i = 0; i < ranges.length(); i += 2)
		{
			markRange(whichBlock, block, ranges.charAt(i), ranges.charAt(i + 1),
			          mask);
		}
	}

	/**
	 * Set the mask bits for each single character of the list.
	 */
	protected void markCharList(int whichBlock, int[] block,
	                                   final String sampleCodes, int mask)
	{
		int sampleCode;
		// sampleCodes must be non-empty; the quick reject reads only its first and last
		// characters, after which each character is checked on its own and out-of-block entries
		// are skipped.
		int blockFirst = whichBlock << 8, blockLast = (whichBlock << 8) + 0xff;

		if (sampleCodes.charAt(0) > blockLast ||
		    sampleCodes.charAt(sampleCodes.length() - 1) < blockFirst)          // not intersecting
		{
			return;
		}

		for (int i = 0; i < sampleCodes.length();
		     i++)
		{
			sampleCode = sampleCodes.charAt(i);
			if (sampleCode >= blockFirst && sampleCode <= blockLast)
			{
				block[sampleCode & 0xFF] |= mask;
			}
		}
	}

	/**
	 * Compute the property bits for each character in the given text. The
	 * first entry also carries flags summarizing the whole text; line break
	 * positions are added with the break iterator when needed.
	 *
	 * @return per-character flag array, or a new array if the input is too small
	 */
	public int[] computeFlags(int flags[], StringSink runText)
	{
		// The caller must keep the returned array: it is replaced, with 64 spare entries, when
		// null or shorter than the text. For example, a text of length 100 and a 50-entry array
		// give a new 164-entry array.
		if (flags == null || flags.length < runText.length())
		{
			flags = new int[runText.length() + 64];
		}

		int or = 0;
		int iMax = runText.length();
		// Entries past the text are zeroed so that scans over the whole array, such as
		// resolveDirection, see no class bits left over from an earlier, longer text.
		Arrays.fill(flags, iMax, flags.length, 0);
		for (int i = 0; i < iMax;
		     i++)       // scan string to set mask bits according to table
		{
			char c = runText.chars[i];
			// Example: c = 0x0663 selects block 6 and offset 0x63; the block is built the first
			// time any of its characters appears.
			int block = c >> 8;
			int ch = c & 0xff;
			if (blockTables[block] == null)
			{
				buildBlock(block);
			}
			int cBits = blockTables[block][ch];
			// Only the bits in 0x58001e0 are collected for the summary flags written to flags[0]
			// after the loop; ASCII digits add 0x20000000, which gates shapeArabic and
			// applyArabicForms.
			or |= (cBits & 0x58001e0);

			if (c >= '0' && c <= '9')
			{
				or |= 0x20000000;
			}

			// When the character has 0x400000, this walks back over earlier entries: the first one
			// lacking 0x200000 gets 0x240000 and ends the walk, an entry lacking 0x400000 sets
			// rtl, and an entry with 0x400000 met after that ends it. flags[i] is written only
			// after the walk, so the walk never sees the current character.
			if ((cBits & 0x400000) != 0)
			{
				int j = i;
				for (boolean rtl = false; j-- > 0;)
				{
					if ((flags[j] & 0x200000) == 0)
					{
						flags[j] |= 0x240000;
						break;
					}

					if ((flags[j] & 0x400000) != 0)
					{
						if (rtl)
						{
							break;
						}
					}
					else
					{
						rtl = true;
					}
				}
			}
			flags[i] = cBits;
		}

		// scan complete: set leading flags for features
		if ((or & 0x140) != 0)
		{
			// flags[0] gets 0x10000000 if any 0x100 or 0x40 bit was seen, and also 0x40000000 when
			// 0x40 was seen but no 0x20, 0x80 or 0x100; these sit above the first character's own
			// bits, which stay in place.
			flags[0] |= 0x10000000;
			if ((or & 0x1a0) == 0)
			{
				flags[0] |= 0x40000000;
			}

		}

		if ((or & 0x1800000) != 0)
		{
			flags[0] |= 0x80000000;
		}


		flags[0] |= (or & 0x20000000);

		// Line breaking runs only if some character carried 0x4000000.
		if ((or & 0x4000000) != 0)
		{
			synchronized (this)
			{
				if (lineBreaker == null)
				{
					String lang = FormulaCodec.toFullName(cacheKey);
					String country = FormulaCodec.toColumnName(cacheKey);
					// The break iterator is built once per table for its code's locale and reused
					// afterwards. Its use is synchronized on the table, as tables are shared through the pool.
					lineBreaker = BreakIterator.getLineInstance(new Locale(lang, country));
				}
				// A break at position n makes character n-1 lose 0x20000 and gain 0x40000;
				// position 0 from first() is skipped. Example: breaks 0, 6 and 11 over an
				// 11-character text mark indices 5 and 10.
				lineBreaker.setText(new StringSinkIterator(runText));
				int pos = lineBreaker.first();
				while (pos != BreakIterator.DONE)
				{
					if (pos > 0)
					{
						flags[pos - 1] = (flags[pos - 1] & (~0x20000)) |
						                 0x40000;
					}
					pos = lineBreaker.next();
				}
			}
		}

		return flags;
	}

	/**
	 * Return the paragraph direction (1 or 2) for the given flags, taken from
	 * the first strongly directional character.
	 */
	public short resolveDirection(int[] flags)
	{
		// Returns 2 at once when computeFlags set 0x40000000. Otherwise the class field (0x3fe0)
		// of each entry is compared exactly: the first 32 returns 1, the first 64 returns 2, and
		// 256 is only remembered. Classes 256, 2048, 32 give 1; classes 256, 2048 give 2; none of
		// these gives 1. The whole array is scanned, including zeroed padding.
		if ((flags[0] & 0x40000000) != 0)
		{
			return 2;
		}

		boolean isRTL = false;
		for (int i = 0, l = flags.length; i <
		                                  l; i++)
		{
			switch (flags[i] & 0x3fe0)
			{
				case 32:
					return 1;
				case 64:
					return 2;
				case 256:
					isRTL = true;
					break;
				default:
					break;
			}
		}

		return isRTL ? (short) 2 : (short) 1;

	}

	public final short resolveDirection(StringSink text)
	{
		// Uses text.length rather than the array length, so spare capacity in chars is ignored.
		return resolveDirectionChars(text.chars, 0, text.length);
	}

	/**
	 * Same rule as resolveDirection(int[]), but it looks the characters from start to start+count
	 * up in the block tables directly, building blocks as needed; count 0 gives 1, and there is no
	 * 0x40000000 shortcut.
	 */
	public short resolveDirectionChars(char[] chars, int start, int count)
	{
		int i, c, qbpBits;
		boolean isRTL = false;
		for (i = start, c = start + count; i <
		                                   c; i++)
		{
			{
				int top = chars[i] >> 8;
				if (blockTables[top] == null)
				{
					buildBlock(top);
				}
				qbpBits = blockTables[top][chars[i] & 0xff];
			}

			switch (qbpBits & 0x3fe0)
			{
				case 32:
					return 1;
				case 64:
					return 2;
				case 256:
					isRTL = true;
					break;
				default:
					break;
			}
		}

		return isRTL ? (short) 2 : (short) 1;

	}

	/**
	 * Resolve the paragraph direction if it is not given and adjust the
	 * classes of digits and separators by their neighbours.
	 *
	 * @return the paragraph direction
	 */
	public short shapeArabic(BidiParagraph b, int[] flags, StringSink chars, short justification)
	{
		// Returns 2 without shaping when flags[0] has 0x40000000, unless direction 1 was asked
		// for; a zero justification is then replaced by resolveDirection(flags).
		if ((flags[0] & 0x40000000) != 0 && justification != 1)
		{
			return 2;
		}

		if (justification == 0)
		{
			justification = resolveDirection(flags);
		}

		// Reclassification runs only with b.shaping and when the text holds an ASCII digit. Each
		// character is judged with its previous and next bits. The next bits are read before
		// flags[i] is rewritten, and the previous bits are the unmodified current bits of the last
		// step, so every decision uses the classes from computeFlags and changes do not cascade.
		if (b.shaping && (flags[0] & 0x20000000) != 0)
		{
			final int iMax = chars.length();
			boolean dirChanged = false;
			boolean arabicCmplx = false;
			// startBits acts as the class of a virtual character before the text: 32, or 64 for
			// direction 2, or 65600 (64 plus 0x10000, which turns arabicCmplx on) when b.language
			// has 50 in its low 11 bits.
			int startBits = 32;
			if (justification == 2)
			{
				switch (b.language & 0x7ff)
				{
					case 50:
						startBits = 65600;
						arabicCmplx = true;
						break;
					default:
						startBits = 64;
						break;
				}
			}
			int curBits = startBits;
			// 8192 stands for the neighbour past either end of the text.
			int nxtBits = (iMax <= 0) ? 8192 : flags[0];
			for (int i = 0; i < iMax; i++)
			{
				int prvBits = curBits;
				int prvType = curBits & 0x3fe0;
				curBits = nxtBits;
				nxtBits = (i >= iMax - 1) ? 8192 : flags[i + 1];
				int nxtType = nxtBits & 0x3fe0;
				// A character with class bit 0x20 or 0x40 resets arabicCmplx from its own 0x10000
				// bit and stays unchanged.
				if ((curBits & 0x60) != 0)
				{
					arabicCmplx = (curBits & 0x10000) != 0;
					continue;
				}

				// Under arabicCmplx a neighbour of class 128 counts as 256 for the tests below.
				if (arabicCmplx)
				{
					if (prvType == 128)
					{
						prvType = 256;
					}

					if (nxtType == 128)
					{
						nxtType = 256;
					}
				}

				// Example with arabicCmplx off: classes 128, 4096, 128 (as for "1,2") make the
				// middle entry fail the 256 test, fall into the 1024 rule and take class 128,
				// setting dirChanged. Class 2048, and a failed 1024 rule, clear the class field at
				// the end of the loop.
				switch (curBits & 0x3fe0)
				{
					case 128:
						if (arabicCmplx)
						{
							flags[i] = (curBits & ~0x3fe0) | 0x100;
							dirChanged = true;
						}
						continue;
					case 512:
						if (prvType == 256 && nxtType == 256)
						{
							flags[i] = (curBits & ~0x3fe0) | 0x100;
							continue;
						}
						// Outside a pair of 256 neighbours, class 512 becomes 0x40 plus 0x10000;
						// the 0x40 bit is what reorderBidi later looks for when inserting a
						// direction mark.
						flags[i] = (curBits & ~0x3fe0) | 0x10000 | 0x40;
						continue;
					case 4096:
						if (prvType == 256 && nxtType == 256)
						{
							flags[i] = (curBits & ~0x3fe0) | 0x100;
							dirChanged = true;
							continue;
						}
						// fall through
					case 1024:
						if ((prvBits & 0x3fe0) == 128 && (nxtBits & 0x3fe0) == 128)
						{
							flags[i] = (curBits & ~0x3fe0) | (arabicCmplx ? 256 : 128);
							dirChanged = true;
							continue;
						}
						break;
					case 2048:
						break;
					default:
						continue;
				}

				flags[i] = curBits & ~0x3fe0;
			}

			if (dirChanged)
			{
				// 0x8000000 tells applyArabicForms that classes were changed.
				flags[0] |= 0x8000000;
			}
		}
		return justification;
	}

	/**
	 * Rewrites characters only when b.language has 50 in its low 11 bits, b.direction is nonzero
	 * and the text holds an ASCII digit, and then only when the direction is 1 or shapeArabic
	 * reported changes. Otherwise sNew is returned as passed, which reorderBidi detects by
	 * reference.
	 */
	public StringSink applyArabicForms(BidiParagraph b, StringSink sNew, int[] flags)
	{
		if (b.direction != 0 && (flags[0] & 0x20000000) != 0)
		{
			switch (b.language & 0x7ff)
			{
				case 50:
				{
					boolean arabicRequiredFormChanges = b.direction == 1;

					if (!arabicRequiredFormChanges && (flags[0] & 0x8000000) == 0)
					{
						break;
					}

					// Edits go into a new StringSink, so the returned reference differs from the
					// argument.
					sNew = new StringSink(sNew);
					int i = 0;
					char c;
					while (i < sNew.length)
					{
						int qbpBits = flags[i];
						// Entries of class 256, or of class 128 when the direction is 1, are
						// converted and then set to class 256.
						if ((qbpBits & 0x3fe0) == 256 ||
						    arabicRequiredFormChanges &&
						    (qbpBits & 0x3fe0) == 128)
						{
							c = sNew.chars[i];
							if (c >= '0' && c <= '9')
							{
								// Example: '3' (0x33) becomes 0x0663.
								sNew.chars[i] = (char) (c + (0x0660 -
								                             '0'));   // digits into Arabic-Indic digits
							}
							else if (c == b.decimalSeparator)
							{
								sNew.chars[i] = (char) 0x066b;
							}
							else if (c == b.listSeparator)
							{
								sNew.chars[i] = (char) 0x060c;
							}

							flags[i] = (qbpBits & ~0x3fe0) | 0x100;
						}

						i++;
					}
					break;
				}
				default:
					break;
			}
		}
		return sNew;
	}

	/**
	 * Reorder a paragraph from logical to visual order.
	 */
	public void reorderBidi(BidiParagraph b, int[] flags)
	{
		// The direction comes from the source run or, when that gives 0, from the flags
		// (resolveDirection if 0x10000000 was set, else 1); b.target is always replaced by a new
		// cell.
		final ActiveCell source = b.source;
		final StringSink olds = source.getText(), news;
		short dir = (short) source.getRunDirection();
		if (dir == 0)
		{
			dir = ((flags[0] & 0x10000000) != 0) ?
			      resolveDirection(flags)
			                                      : 1;
		}

		b.target = new ActiveCell();
		final ActiveCell target = b.target;

		// Without 0x10000000 and with a direction other than 2, only number forms are applied, and
		// b.result is set only when applyArabicForms returned a different StringSink.
		if ((flags[0] & 0x10000000) == 0 &&
		    dir != 2)
			// early out if no complex or special chars
		{
			news = applyArabicForms(b, olds, flags);
			if (news != source.getText())
			{
				target.getFormat().copy(source.getFormat(), null);
				target.setDirection(dir);
				target.setText(news);
				b.result = b.target;
			}
		}
		else
		{
			// shapeArabic must come before applyArabicForms, because the latter reads the classes
			// and the 0x8000000 bit that the former writes.
			dir = shapeArabic(b, flags, olds, dir);

			news = applyArabicForms(b, olds, flags);

			// Now reorder corresponding runs

			target.getFormat().copy(source.getFormat(), null);
			target.setDirection(dir);
			StringSink chars = target.getText();
			chars.clear();
			int nRuns = b.runCount();

			// Leaves room for the text plus the inserted marks.
			chars.ensureCapacity(news.length() * 2);

			// Runs are copied in the order b.getRun returns them; each run that holds a character
			// with 0x40 gets a leading mark, 0x200E for direction 1 and 0x200F otherwise.
			for (int run = 0; run < nRuns; run++)
			{
				BidiParagraph.Run r = b.getRun(run);
				// iPos becomes the run's new start once it is copied, so afterwards the run
				// indexes the target text, not the source or flags. Example: a first run 0 to 2
				// with a 0x40 character and direction 1 becomes a mark plus three characters, with
				// start 0 and end 3.
				int iPos = chars.length;
				boolean tookIt = false;

				for (int rsz = r.start; rsz <= r.end && !tookIt; rsz++)
				{
					if ((flags[rsz] & 0x40) != 0)
					{
						tookIt = true;
					}
				}

				if (tookIt)
				{
					chars.append(
							(char) (dir == 1 ?
							        0x200E :
							        0x200F));   // LRM/RLM
				}

				tookIt = false;
				for (int rsz = r.start; rsz <= r.end; rsz++)
				{
					int cBits = flags[rsz] & 0x3fe0;

					chars.append(news.chars[rsz]);
				}

				if (tookIt)
				{
					chars.append((char) (0x202C));               // PDF
				}

				// point the run at its position in the reordered text
				r.start = iPos;
				r.end = chars.length - 1;
			}

			b.result = b.target;
		}
	}

	public static int getPlatformCode()
	{
		return platformCode;
	}

}
