/*
 * Orders character arrays by collation elements from a weight table, where each element holds a
 * primary weight in bits 0-16, a secondary in bits 17-25 and a tertiary in bits 26-30; comparison
 * goes by primaries, then secondaries (forwards or backwards as the table says), then tertiaries.
 * advance and retreat turn characters into elements through a CharCursor, resolving contractions
 * and expansions, and a KeyBuffer holds one pattern's elements for comparing against many strings.
 * Every call resets and overwrites the shared cursor and buffer fields. initialize with a nonzero
 * strength must come before any comparison, and containsRange must load keys before compareRange
 * uses them.
 */
package com.mirafen.collation;

/** Table-driven collator that compares character arrays by primary,
  * secondary and tertiary weights, using cursor objects that walk the
  * strings forwards or backwards. */
public class StringCollator extends CollationBase {
    /** CRC-16 nibble table used by {@link #computeKey}. */
    protected static int[] checksumTable = {
        0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
        0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400,};
    /**
     * Computed once at class load by computeDefaultOptions; the no-argument constructor passes it
     * to the superclass and getDefaultOptions returns it.
     */
    private static int defaultOptions = computeDefaultOptions();
    /**
     * The superclass receives options, strength and decomposition, and initialize then stores
     * strength and decomposition again and, for a nonzero strength, builds the table, cursors and
     * key buffer.
     */
    protected StringCollator(int options, CollationSource table, int strength, int decomposition) {
        super(options, strength, decomposition);
        initialize(table, strength, decomposition);
    }
    /** Creates a collator with the default options and no table. */
    protected StringCollator() {
        // Passes strength 0, so initialize builds nothing here; the cursors, key buffer, table and
        // weight arrays stay null until initialize runs again with a nonzero strength, as create
        // does.
        this(defaultOptions, null, 0, 0);
    }
    /**
     * Can be called again to switch table or strength; with strength 0 only strength and
     * decomposition change, and any table, cursors and buffer built before are kept.
     */
    public void initialize(CollationSource table, int strength, int decomposition) {
        this.strength = strength;
        this.decomposition = decomposition;
        if (strength != 0) {
            this.table = FallbackFont.getInstance(table, strength);
            sourceCursor = new CharCursor();
            targetCursor = new CharCursor();
            keys = new KeyBuffer();
            // The table's Latin-1 array, dense-range array and range bounds are referenced from
            // fields here, and advance and retreat read them from these fields rather than through
            // the table.
            latin1Weights = this.table.latin1Weights;
            rangeWeights = this.table.rangeWeights;
            rangeStart = this.table.rangeStart;
            rangeEnd = this.table.rangeEnd;
        }
    }
    public static StringCollator create(CollationSource table, int strength, int decomposition) {
        // The constructor runs initialize once with strength 0, which builds nothing, so the call
        // below does the real setup.
        StringCollator collator = new StringCollator();
        collator.initialize(table, strength, decomposition);
        return collator;
    }
    /** Loads the keys of the first end characters of chars. */
    public final boolean contains(char[] chars, int end, boolean caseSensitive) {
        return containsRange(chars, 0, end, caseSensitive);
    }
    /** Same as {@link #contains(char[], int, boolean)} but only
      * uses the max characters of the array starting at offset.
      * Returns true if caseSensitive is set and a '?' or '*' is found. */
    public boolean containsRange(char[] chars, int offset, int max, boolean caseSensitive) {
        // scanKeys reads its elements from sourceCursor, so the buffer ends up with this range's
        // elements; later calls rebind sourceCursor, and the buffer is what keeps the pattern.
        sourceCursor.setBuffer(chars, offset, max);
        return keys.scanKeys(this, caseSensitive);
    }
    /** Compares the first end characters of chars with the loaded keys. */
    public final int compareTo(char[] chars, int end, boolean caseSensitive) {
        return compareRange(chars, 0, end, caseSensitive);
    }
    /** Same as {@link #compareTo(char[], int, boolean)} but only
      * uses the max characters of the array starting at offset. */
    public int compareRange(char[] chars, int offset, int max, boolean caseSensitive) {
        int key1, key2;
        // Rebinding sourceCursor leaves the key buffer alone, so the keys from an earlier
        // containsRange stay the other side of the comparison; a negative result means chars sorts
        // before them, positive after.
        sourceCursor.setBuffer(chars, offset, max);
        sourceCursor.resetForward();
        keys.resetForward();
        // find first difference
        while (advance(sourceCursor)) {
            // Only the 17 primary bits are kept, in place on the cursor, and elements whose
            // primary is 0 are skipped; the later passes reset the cursor, so the masked value is
            // not reused.
            if ((sourceCursor.weight &= 0x1ffff) == 0)
                continue;
            // For each source primary the keys are advanced past zero-primary entries to their
            // next primary; running out of keys first makes chars the longer string, so the result
            // is 1.
            while (true)
                if (advance(keys)) {
                    if ((keys.value &= 0x1ffff) == 0)
                        continue;
                    if (sourceCursor.weight != keys.value)
                        return sourceCursor.weight - keys.value;
                    break;
                } else
                    return 1;
        }
        // The source is exhausted, so any key with a nonzero primary left means chars is a prefix;
        // chars "ab" against the keys of "abc" reaches here with 'c' left and returns -1 if 'c'
        // has a nonzero primary.
        while (advance(keys))
            if ((keys.value & 0x1ffff) != 0)
                return -1;
        // a table flag of 1 compares secondary weights from the end
        if (table.secondaryDirection == 1) {
            // Both sides start from their last element, and the direction flag is read from the
            // table on each call.
            sourceCursor.resetBackward();
            keys.resetBackward();
            // Each round pulls one secondary weight from each side, 0 only at the end; the first
            // unequal pair decides by subtraction, which cannot overflow since both values are at
            // most 0x3fe0000.
            while ((key1 = previousPrimaryWeight(sourceCursor)) != 0) {
                key2 = previousPrimaryWeight(keys);
                if (key2 != key1)
                    return key1 - key2;
            };
            // The source ran out of secondaries; one more on the key side means chars sorts first.
            if (previousPrimaryWeight(keys) != 0)
                return -1;
        } else {
            // Both sides start again from their first element for the forward secondary pass.
            sourceCursor.resetForward();
            keys.resetForward();
            // find secondary difference
            while ((key1 = nextPrimaryWeight(sourceCursor)) != 0) {
                key2 = nextPrimaryWeight(keys);
                if (key2 != key1)
                    return key1 - key2;
            };
            if (nextPrimaryWeight(keys) != 0)
                return -1;
        }
        // With caseSensitive the tertiary bits of both sides go through CharRangeTable.mapTertiary
        // before comparing; without it the raw bits 26-30 are compared. Equality at all three
        // levels gives 0.
        if (caseSensitive) {
            sourceCursor.resetForward();
            keys.resetForward();
            while ((key1 = CharRangeTable.mapTertiary(nextTertiaryWeight(sourceCursor))) != 0) {
                key2 = CharRangeTable.mapTertiary(nextTertiaryWeight(keys));
                if (key2 != key1)
                    return key1 - key2;
            }
            if (CharRangeTable.mapTertiary(nextTertiaryWeight(keys)) != 0)
                return -1;
        } else {
            sourceCursor.resetForward();
            keys.resetForward();
            while ((key1 = nextTertiaryWeight(sourceCursor)) != 0) {
                key2 = nextTertiaryWeight(keys);
                if (key2 != key1)
                    return key1 - key2;
            }
            if (nextTertiaryWeight(keys) != 0)
                return -1;
        }
        return 0;
    }
    /** Compares the first end1 characters of chars1 with the
      * first end2 characters of chars2. */
    public final int compareStrings(char[] chars1, int end1, char[] chars2, int end2, boolean caseSensitive) {
        // Offsets of 0 on both arrays, so each whole prefix is compared.
        return compareStringRanges(chars1, 0, end1, chars2, 0, end2, caseSensitive);
    }
    /* Produces a CRC-16 hash of the primary weights of the string,
       with the length in the top byte */
    public int computeKey(char[] chars, int end) {
        // key holds a 16-bit CRC; each table entry is at most 0xFFFF and the shifted part at most
        // 0xFFF, so it never grows past bit 15.
        int key = 0;
        sourceCursor.setBuffer(chars, 0, end);
        sourceCursor.resetForward();
        while (advance(sourceCursor)) {
            // Only the primary bits feed the hash, so strings differing only in secondary or
            // tertiary weights get the same CRC part.
            int w = sourceCursor.weight & 0x1ffff;
            for (int b = 0; b < 4; b++) {
                // Bytes go from most to least significant; since w is at most 0x1ffff, the first
                // byte is always 0 and the second is 0 or 1.
                int c = (w >>> (8 * (3 - b))) & 0xff;
                // Each byte is folded in two four-bit steps, low nibble first and high nibble
                // second, each shifting the key right by 4 and XORing table entries for the key's
                // low nibble and the data nibble.
                int low = ((key >> 4) & 0xfff) ^ checksumTable[key & 0xf] ^ checksumTable[c & 0xf];
                key = ((low >> 4) & 0xfff) ^ checksumTable[low & 0xf] ^ checksumTable[(c >> 4) & 0xf];
            }
        }
        // The character count lands in bits 24 and up, above the 16 CRC bits; for end 3 and CRC
        // 0x1234 the key is 0x03001234.
        return key | (end << 24);
    }
    /** Same as {@link #compareStrings(char[], int, char[], int, boolean)} but only
      * uses max1 characters of chars1 starting at offset1 and
      * max2 characters of chars2 starting at offset2. */
    public int compareStringRanges(char[] chars1, int offset1, int max1, char[] chars2, int offset2, int max2, boolean caseSensitive) {
        // Same three passes as compareRange, but the other side is targetCursor over chars2
        // instead of the loaded keys, so the key buffer is left untouched.
        sourceCursor.setBuffer(chars1, offset1, max1);
        targetCursor.setBuffer(chars2, offset2, max2);
        sourceCursor.resetForward();
        targetCursor.resetForward();
        // find first primary difference
        while (advance(sourceCursor)) {
            if ((sourceCursor.weight &= 0x1ffff) == 0)
                continue;
            // Running out of target elements before a source primary is matched returns 1: chars1
            // is the longer string.
            while (true)
                if (advance(targetCursor)) {
                    if ((targetCursor.weight &= 0x1ffff) == 0)
                        continue;
                    if (sourceCursor.weight != targetCursor.weight)
                        return sourceCursor.weight - targetCursor.weight;
                    break;
                } else
                    return 1;
        }
        // chars1 is exhausted; a remaining nonzero target primary makes chars1 a prefix of chars2,
        // giving -1.
        while (advance(targetCursor))
            if ((targetCursor.weight & 0x1ffff) != 0)
                return -1;
        // a table flag of 1 compares secondary weights from the end
        int key1, key2;
        // Secondary weights are compared from the last element backwards when the table flag is 1,
        // otherwise from the first forwards.
        if (table.secondaryDirection == 1) {
            sourceCursor.resetBackward();
            targetCursor.resetBackward();
            while ((key1 = previousPrimaryWeight(sourceCursor)) != 0) {
                key2 = previousPrimaryWeight(targetCursor);
                if (key2 != key1)
                    return key1 - key2;
            };
            if (previousPrimaryWeight(targetCursor) != 0)
                return -1;
        } else {
            sourceCursor.resetForward();
            targetCursor.resetForward();
            // find secondary difference
            while ((key1 = nextPrimaryWeight(sourceCursor)) != 0) {
                key2 = nextPrimaryWeight(targetCursor);
                if (key2 != key1)
                    return key1 - key2;
            };
            if (nextPrimaryWeight(targetCursor) != 0)
                return -1;
        }
        // The tertiary pass runs only after primaries and secondaries were all equal.
        if (caseSensitive) {
            sourceCursor.resetForward();
            targetCursor.resetForward();
            while ((key1 = CharRangeTable.mapTertiary(nextTertiaryWeight(sourceCursor))) != 0) {
                key2 = CharRangeTable.mapTertiary(nextTertiaryWeight(targetCursor));
                if (key2 != key1)
                    return key1 - key2;
            }
            if (CharRangeTable.mapTertiary(nextTertiaryWeight(targetCursor)) != 0)
                return -1;
        } else {
            sourceCursor.resetForward();
            targetCursor.resetForward();
            while ((key1 = nextTertiaryWeight(sourceCursor)) != 0) {
                key2 = nextTertiaryWeight(targetCursor);
                if (key2 != key1)
                    return key1 - key2;
            }
            if (nextTertiaryWeight(targetCursor) != 0)
                return -1;
        }
        return 0;
    }
    /** Compares the first end1 characters of chars1 with the first
      * end2 characters of chars2 at a single level. */
    public final int compareWithStrength(int strength, char[] chars1, int end1, char[] chars2, int end2, boolean caseSensitive) {
        return compareWithStrengthRange(strength, chars1, 0, end1, chars2, 0, end2, caseSensitive);
    }
    /** Compares at a single level: 0 primary, 1 secondary, 2 tertiary.
      * Any other level compares as equal. */
    public int compareWithStrengthRange(int strength, char[] chars1, int offset1, int max1, char[] chars2, int offset2, int max2, boolean caseSensitive) {
        // The cursors are bound once; each case then resets them in the direction it needs.
        sourceCursor.setBuffer(chars1, offset1, max1);
        targetCursor.setBuffer(chars2, offset2, max2);
        int key1, key2;
        // Each case looks at one level only, so strings with different primaries can still return
        // 0 at level 1 or 2.
        switch (strength) {
            case 0:
                // find first difference
                sourceCursor.resetForward();
                targetCursor.resetForward();
                while (advance(sourceCursor)) {
                    if ((sourceCursor.weight &= 0x1ffff) == 0)
                        continue;
                    while (true)
                        if (advance(targetCursor)) {
                            if ((targetCursor.weight &= 0x1ffff) == 0)
                                continue;
                            if (sourceCursor.weight != targetCursor.weight)
                                return sourceCursor.weight - targetCursor.weight;
                            break;
                        } else
                            return 1;
                }
                while (advance(targetCursor))
                    if ((targetCursor.weight & 0x1ffff) != 0)
                        return -1;
                // The primary case returns directly and never reaches the other levels.
                return 0;
            case 2:
                if (caseSensitive) {
                    sourceCursor.resetForward();
                    targetCursor.resetForward();
                    while ((key1 = CharRangeTable.mapTertiary(nextTertiaryWeight(sourceCursor))) != 0) {
                        key2 = CharRangeTable.mapTertiary(nextTertiaryWeight(targetCursor));
                        if (key2 != key1)
                            return key1 - key2;
                    }
                    if (CharRangeTable.mapTertiary(nextTertiaryWeight(targetCursor)) != 0)
                        return -1;
                } else {
                    sourceCursor.resetForward();
                    targetCursor.resetForward();
                    while ((key1 = nextTertiaryWeight(sourceCursor)) != 0) {
                        key2 = nextTertiaryWeight(targetCursor);
                        if (key2 != key1)
                            return key1 - key2;
                    }
                    if (nextTertiaryWeight(targetCursor) != 0)
                        return -1;
                }
                // No tertiary difference found, so control falls to the final return 0.
                break;
            case 1:
                // a table flag of 1 compares secondary weights from the end
                if (table.secondaryDirection == 1) {
                    sourceCursor.resetBackward();
                    targetCursor.resetBackward();
                    while ((key1 = previousPrimaryWeight(sourceCursor)) != 0) {
                        key2 = previousPrimaryWeight(targetCursor);
                        if (key2 != key1)
                            return key1 - key2;
                    };
                    if (previousPrimaryWeight(targetCursor) != 0)
                        return -1;
                } else {
                    sourceCursor.resetForward();
                    targetCursor.resetForward();
                    while ((key1 = nextPrimaryWeight(sourceCursor)) != 0) {
                        key2 = nextPrimaryWeight(targetCursor);
                        if (key2 != key1)
                            return key1 - key2;
                    };
                    if (nextPrimaryWeight(targetCursor) != 0)
                        return -1;
                }
                break;
            default:
                // Any other level returns 0 without reading either string.
                break;
        }
        return 0;
    }
    /**
     * Returns the next nonzero secondary weight, or 0 at the end; cursor.weight always holds one
     * element of look-ahead, and its value 0 after a reset makes the first call advance.
     */
    public int nextPrimaryWeight(CharCursor cursor) {
        int ignoreVerticalMarks = 0;
        do {
            // A weight of 0 means nothing is buffered yet, so the cursor advances; at the end the
            // method returns 0.
            if (cursor.weight == 0)
                if (advance(cursor))
                    continue;
                else
                    return 0;
            // The current element's secondary bits are taken before the look-ahead advance
            // overwrites cursor.weight.
            int result = cursor.weight & 0x3fe0000;
            // a following element without primary weight supplies the secondary weight
            if (advance(cursor)
                && (cursor.weight & 0x1ffff) == 0
                && result == 0x400000
                && (cursor.weight & 0x3fe0000) != 0) {
                // A base element with secondary 0x400000 followed by one with primary 0 and
                // secondary 0x60000 yields 0x60000, and both elements are consumed.
                result = cursor.weight & 0x3fe0000;
                advance(cursor);
            };
            // An element without secondary bits gives nothing, and the loop goes on with the
            // look-ahead element already in cursor.weight.
            if (result == 0) continue;
            return result;
        } while (true);
    }
    /**
     * Same steps as the CharCursor version, reading stored weights from the buffer with keys.value
     * as the look-ahead.
     */
    public int nextPrimaryWeight(KeyBuffer keys) {
        int ignoreVerticalMarks = 0;
        do {
            if (keys.value == 0)
                if (advance(keys))
                    continue;
                else
                    return 0;
            int result = keys.value & 0x3fe0000;
            // a following element without primary weight supplies the secondary weight
            if (advance(keys)
                && (keys.value & 0x1ffff) == 0
                && result == 0x400000
                && (keys.value & 0x3fe0000) != 0) {
                result = keys.value & 0x3fe0000;
                advance(keys);
            };
            if (result == 0) continue;
            return result;
        } while (true);
    }
    /**
     * Backward counterpart: when a zero-primary element with secondary bits is preceded by a base
     * element whose secondary is 0x400000, that base element is skipped and the later element's
     * secondary is returned.
     */
    public int previousPrimaryWeight(CharCursor cursor) {
        int ignoreVerticalMarks = 0;
        do {
            if (cursor.weight == 0)
                if (retreat(cursor))
                    continue;
                else
                    return 0;
            // The whole weight is kept so the primary check below can see it; result is then
            // narrowed to the secondary bits.
            int result = cursor.weight;
            if (retreat(cursor)
                && (result & 0x1ffff) == 0
                && (result &= 0x3fe0000) != 0
                && (cursor.weight & 0x3fe0000) == 0x400000)
                    retreat(cursor);
            // Only the secondary bits are returned, whether or not the element has a primary
            // weight.
            result &= 0x3fe0000;
            // A zero result loops with the preceding element already in cursor.weight.
            if (result != 0) return result;
        } while (true);
    }
    /**
     * Same steps as the CharCursor version, stepping back through the stored weights.
     */
    public int previousPrimaryWeight(KeyBuffer keys) {
        int ignoreVerticalMarks = 0;
        do {
            if (keys.value == 0)
                if (retreat(keys))
                    continue;
                else
                    return 0;
            int result = keys.value;
            if (retreat(keys)
                && (result & 0x1ffff) == 0
                && (result &= 0x3fe0000) != 0
                && (keys.value & 0x3fe0000) == 0x400000)
                    retreat(keys);
            result &= 0x3fe0000;
            if (result != 0) return result;
        } while (true);
    }
    /**
     * Uses the same look-ahead and merge test as nextPrimaryWeight, but when a merge applies it
     * keeps the base element's tertiary bits and only skips the following element.
     */
    public int nextTertiaryWeight(CharCursor cursor) {
        int secondary = 0;
        do {
            if (cursor.weight == 0)
                if (advance(cursor))
                    continue;
                else
                    return 0;
            int result = cursor.weight;
            if (advance(cursor)
                && (cursor.weight & 0x1ffff) == 0
                && (result & 0x3fe0000) == 0x400000
                && (cursor.weight & 0x3fe0000) != 0)
                    advance(cursor);
            // Keeps bits 26-30; elements without them are passed over.
            result = result & 0x7c000000;
            if (result != 0) return result;
        } while (true);
    }
    /**
     * Same steps as the CharCursor version, over the stored weights.
     */
    public int nextTertiaryWeight(KeyBuffer keys) {
        int secondary = 0;
        do {
            if (keys.value == 0)
                if (advance(keys))
                    continue;
                else
                    return 0;
            int result = keys.value;
            if (advance(keys)
                && (keys.value & 0x1ffff) == 0
                && (result & 0x3fe0000) == 0x400000
                && (keys.value & 0x3fe0000) != 0)
                    advance(keys);
            result = result & 0x7c000000;
            if (result != 0) return result;
        } while (true);
    }
    public boolean advance(CharCursor cursor) {
        // Elements still pending from an expansion are served first, one per call, before the next
        // character is read.
        if (cursor.weightIndex < cursor.weightEnd)
            cursor.weight = table.expansions[cursor.weightIndex++];
        else if (cursor.pos < cursor.limit) {
            // The character is consumed here; a matched contraction may move pos further.
            char c = cursor.chars[cursor.pos++];
            // Latin-1 and the table's dense range are looked up directly,
            // other characters through the rows of 1024 entries
            if (c < '\u0100')
                cursor.weight = latin1Weights[c];
            else if (c <= rangeEnd && c >= rangeStart)
                cursor.weight = rangeWeights[c - rangeStart];
            else {
                // c >>> 10 picks one of 64 rows; a null row gives a weight built from the
                // character itself, so c 0x4e00 gets primary 0x14e00, secondary 0x400000 and
                // tertiary bit 0x8000000, with bit 31 clear so no contraction or expansion
                // follows.
                int[] defaultRow = table.rows[c >>> 10];
                cursor.weight = defaultRow != null ?
                    defaultRow[c & 0x3ff]
                    : (c | 0x10000 | 0x400000 | 0x8000000);
            }
            // Bit 31 marks a weight that is not final: with bit 30 clear its low 16 bits index a
            // contraction chain, with bit 30 set an expansion.
            if ((cursor.weight & 0x80000000) != 0)
                if ((cursor.weight & 0x40000000) == 0) {
                    // contraction: search the chain for the following characters
                    int searchIndex = cursor.weight & 0xffff;
                    // currentChar is the character after the one just read, or 0 at the end of the
                    // range; nextChar, the one after that, is read lazily, with 0xffff meaning not
                    // read yet.
                    int currentChar = 0;
                    int nextChar = 0xffff;
                    if (cursor.pos < cursor.limit)
                        currentChar = cursor.chars[cursor.pos];
                    do {
                        // Each chain entry's high 16 bits index the next entry and 0xffff0000 ends
                        // the chain; low bits other than 0xffff name one following character,
                        // while 0xffff means the next word holds two, the first in its low and the
                        // second in its high 16 bits.
                        int weightEnd = table.contractions[searchIndex];
                        if (weightEnd == 0xffff0000)
                            break;
                        int cluster1 = weightEnd & 0xffff;
                        if (cluster1 != 0xffff) {
                            if (cluster1 == currentChar) {
                                // one following character matched
                                cursor.pos += 1;
                                break;
                            }
                        } else {
                            int secondStart = table.contractions[++searchIndex];
                            int cluster2 = secondStart & 0xffff;
                            if (cluster2 == currentChar) {
                                if (nextChar == 0xffff)
                                    nextChar = cursor.pos + 1 < cursor.limit ? cursor.chars[cursor.pos + 1] : 0;
                                if (secondStart >>> 16 == nextChar) {
                                    // two following characters matched
                                    cursor.pos += 2;
                                    break;
                                }
                            }
                        }
                        searchIndex = weightEnd >>> 16;
                    } while (true);
                    // The weight is the word right after the matched entry, or after the end
                    // marker when nothing matched; for a two-character entry searchIndex already
                    // points at its second word.
                    cursor.weight = table.contractions[++searchIndex];
                } else { // expansion
                    // Low 16 bits give the first index and bits 16-20 the count; for index 40 and
                    // count 3 this call returns expansions[40] and the next two calls return 41
                    // and 42.
                    cursor.weightIndex = cursor.weight & 0xffff;
                    cursor.weightEnd = cursor.weightIndex + ((cursor.weight & 0x1f0000) >>> 16);
                    cursor.weight = table.expansions[cursor.weightIndex++];
                }
        } else {
            // At the end weight becomes 0, which the weight readers treat as no element.
            cursor.weight = 0;
            return false;
        }
        return true;
    }
    public boolean advance(KeyBuffer keys) {
        // pos stays at size once exhausted, so further calls keep returning false until a reset.
        if (keys.pos >= keys.size) {
            keys.value = 0;
            return false;
        }
        keys.value = keys.keys[keys.pos++];
        return true;
    }
    public boolean retreat(CharCursor cursor) {
        // A pending backward expansion runs while weightIndex is above weightEnd; resetBackward
        // sets both to 0, so nothing is pending at the start.
        if (cursor.weightIndex > cursor.weightEnd)
            cursor.weight = table.expansions[cursor.weightIndex--];
        else if (cursor.pos >= cursor.start) {
            // pos starts at limit - 1 and runs down to start; at start, pos drops to start - 1
            // after this read.
            char c = cursor.chars[cursor.pos--];
            // Latin-1 and the table's dense range are looked up directly,
            // other characters through the rows of 1024 entries
            if (c < '\u0100')
                cursor.weight = latin1Weights[c];
            else if (c <= rangeEnd && c >= rangeStart)
                cursor.weight = rangeWeights[c - rangeStart];
            else {
                int defaultRow[] = table.rows[c >>> 10];
                cursor.weight = defaultRow != null ?
                    defaultRow[c & 0x3ff]
                    : c | 0x10000 | 0x400000 | 0x8000000;
            }
            if ((cursor.weight & 0x80000000) != 0)
                if ((cursor.weight & 0x40000000) == 0) {
                    // contraction: search the chain for the preceding characters
                    int searchIndex = cursor.weight & 0xffff;
                    // nextChar is the character before the one just read, 0 at start; currentChar,
                    // the one before that, is read lazily with 0xffff as not read yet, and the
                    // chain is matched against these preceding characters.
                    int nextChar = 0;
                    int currentChar = 0xffff;
                    if (cursor.pos >= cursor.start)
                        nextChar = cursor.chars[cursor.pos];
                    do {
                        int weightEnd = table.contractions[searchIndex];
                        if (weightEnd == 0xffff0000)
                            break;
                        int cluster1 = weightEnd & 0xffff;
                        if (cluster1 != 0xffff) {
                            if (cluster1 == nextChar) {
                                // one preceding character matched
                                cursor.pos -= 1;
                                break;
                            }
                        } else {
                            int secondStart = table.contractions[++searchIndex];
                            int cluster2 = secondStart & 0xffff;
                            if (cluster2 == nextChar) {
                                if (currentChar == 0xffff)
                                    currentChar = cursor.pos - 1 >= cursor.start ? cursor.chars[cursor.pos - 1] : 0;
                                if (secondStart >>> 16 == currentChar) {
                                    // two preceding characters matched
                                    cursor.pos -= 2;
                                    break;
                                }
                            }
                        }
                        searchIndex = weightEnd >>> 16;
                    } while (true);
                    // As going forwards, the weight is the word after the matched entry or after
                    // the end marker.
                    cursor.weight = table.contractions[++searchIndex];
                } else { // expansion
                    // weightEnd is one below the first index and weightIndex the last, so for
                    // index 40 and count 3 this returns expansions[42], then 41 and 40, stopping
                    // when weightIndex reaches 39.
                    cursor.weightEnd = (cursor.weight & 0xffff) - 1;
                    cursor.weightIndex = cursor.weightEnd + ((cursor.weight & 0x1f0000) >>> 16);
                    cursor.weight = table.expansions[cursor.weightIndex--];
                }
        } else {
            // Below start there is nothing left; weight 0 signals the end to the weight readers.
            cursor.weight = 0;
            return false;
        }
        return true;
    }
    public boolean retreat(KeyBuffer keys) {
        // resetBackward sets pos to size - 1, so an empty buffer starts at -1 and returns false at
        // once.
        if (keys.pos < 0) {
            keys.value = 0;
            return false;
        }
        keys.value = keys.keys[keys.pos--];
        return true;
    }
    public static int getDefaultOptions() { return defaultOptions; }
    /** Locale code of the table (0 until initialized) and decomposition mode. */
    public int strength, decomposition;
    /**
     * sourceCursor serves every call; targetCursor only the two-string comparisons.
     */
    public StringCollator.CharCursor sourceCursor, targetCursor;
    /**
     * Filled by containsRange and read by compareRange; it keeps the last loaded pattern until the
     * next load.
     */
    public StringCollator.KeyBuffer keys;
    public int[] latin1Weights, rangeWeights;
    public FallbackFont table;
    /**
     * Characters from rangeStart to rangeEnd inclusive are looked up in rangeWeights at c -
     * rangeStart.
     */
    public char rangeStart, rangeEnd;
    /**
     * Stores the weights produced from one string, in order, so they can be stepped forwards and
     * backwards like a CharCursor.
     */
    public static class KeyBuffer {
        /** Loads the keys of the collator's source cursor. If caseSensitive
          * is set, returns true as soon as a '?' or '*' is found. */
        public boolean scanKeys(StringCollator table, boolean caseSensitive) {
            // Only the low 26 bits, primary and secondary, of the '?' and '*' weights are
            // compared, so tertiary bits and flags do not affect the match.
            int ignoreBit = 0x3ffffff & table.latin1Weights['?'];
            int secondIgnoreBit = 0x3ffffff & table.latin1Weights['*'];
            StringCollator.CharCursor test = table.sourceCursor;
            // The array is reused when it holds at least limit entries and otherwise replaced by
            // one of twice the cursor's limit; limit counts from the start of the array, not from
            // the offset.
            if (keys == null || keys.length < test.limit)
                keys = new int[test.limit * 2];
            size = 0;
            int key;
            test.resetForward();
            while (table.advance(test)) {
                if (caseSensitive) {
                    key = test.weight & 0x3ffffff;
                    // Returns with only the elements before the wildcard stored and size set to
                    // their count.
                    if (key == ignoreBit || key == secondIgnoreBit)
                        return true;
                }
                // Expansions can yield more elements than characters, so a full array grows by
                // limit entries and keeps the stored ones.
                if (size >= keys.length) {
                    int[] newKeys = new int[size + test.limit];
                    System.arraycopy(keys, 0, newKeys, 0, size);
                    keys = newKeys;
                }
                // The whole weight is stored, tertiary bits included, so all three comparison
                // levels can read it later.
                keys[size++] = test.weight;
            }
            return false;
        }
        /**
         * value 0 makes the next weight reader advance before using it.
         */
        public void resetForward() {
            pos = 0;
            value = 0;
        }
        public void resetBackward() {
            pos = size - 1;
            value = 0;
        }
        /**
         * pos is the next index to read in the current direction, and size counts the stored
         * weights.
         */
        public int value, pos, size;
        public int[] keys;
    }
    /**
     * Walks chars from start inclusive to limit exclusive, holding the current element in weight
     * and, while an expansion is pending, its index range in weightIndex and weightEnd.
     */
    public static class CharCursor {
        /**
         * Only binds the range; a reset must follow before reading.
         */
        public void setBuffer(char[] chars, int offset, int max) {
            this.chars = chars;
            start = offset;
            limit = offset + max;
        }
        /**
         * Clearing weightIndex and weightEnd drops any expansion left pending from the last walk.
         */
        public void resetForward() {
            weightEnd = 0;
            weightIndex = 0;
            pos = start;
            weight = 0;
        }
        public void resetBackward() {
            weightEnd = 0;
            weightIndex = 0;
            // pos starts at the last character, and retreat stops once it drops below start.
            pos = limit - 1;
            weight = 0;
        }
        public char[] chars;
        public int start, limit, pos;
        public int weightEnd, weightIndex, weight;
    }
}
