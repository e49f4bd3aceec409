/*
 * Compares text with the US collation tables through StringSink.compare, reduced to -1, 0 or 1.
 * Letters decide first, then accents, then case, and hyphens count only in a case-sensitive
 * compare. The same CollationSource also drives duplicate detection in a unique ArrayBuilder and
 * the quoting rules for sheet names.
 */
package com.mirafen.collation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Ordering of text by the collation tables: letters, then accents, then case. */
class StringCollationTest {
    private final CollationSource source = new CollationSource(Locale.US);

    private int compare(String a, String b, boolean ignoreCase) {
        return Integer.signum(new StringSink(a).compare(source, new StringSink(b), ignoreCase));
    }

    @Test
    void caseBreaksTiesOnlyWhenItCounts() {
        assertEquals(0, compare("Zebra", "zebra", true));
        // lower case sorts first when case counts
        assertEquals(-1, compare("zebra", "Zebra", false));
        // a difference in the letters wins over case
        assertEquals(-1, compare("apple", "Banana", false));
    }

    @Test
    void accentsCountAfterTheLetters() {
        // Unaccented text sorts first when the letters match, but a later letter still wins over
        // an accent, so "résumé" sorts before "rf".
        assertEquals(-1, compare("resume", "r\u00e9sum\u00e9", true));
        assertEquals(-1, compare("r\u00e9sum\u00e9", "rf", true));
        // The sharp s compares equal to "ss" when case is ignored.
        assertEquals(0, compare("stra\u00dfe", "strasse", true));
    }

    @Test
    void symbolsSortBeforeDigitsAndDigitsBeforeLetters() {
        // The symbol '#' sorts before the digit '1'.
        assertEquals(-1, compare("#1", "1", true));
        assertEquals(-1, compare("9", "a", true));
        // text is compared character by character, not as numbers
        assertEquals(-1, compare("10", "9", true));
        // Empty text sorts before any letter.
        assertEquals(-1, compare("", "a", true));
    }

    @Test
    void hyphensOnlyBreakTies() {
        assertEquals(0, compare("co-op", "coop", true));
        // With case counting, the hyphen breaks the tie.
        assertTrue(compare("coop", "co-op", false) != 0);
    }

    @Test
    void aUniqueListWithACollationKeepsOneOfTheValuesItFindsEqual() {
        ArrayBuilder list = new ArrayBuilder(Cell.class);
        // The CollateInfo makes the list compare entries by this collation, so entries that differ
        // only in case count as equal.
        list.init(true, false, new CollateInfo(source));
        assertEquals(0, list.add(new Cell("Zebra")));
        // "zebra" matches the stored "Zebra", so the index of the entry already kept, 0, is
        // returned and nothing is added.
        assertEquals(0, list.add(new Cell("zebra")));
        assertEquals(1, list.add(new Cell("apple")));
        assertEquals(2, list.size());
    }

    @Test
    void sheetNamesNeedQuotesWhenTheyLeaveTheNameCharacters() {
        FallbackFont rules = FallbackFont.getInstance(source);
        assertEquals(false, rules.needsQuotes("Sheet1"));
        assertEquals(true, rules.needsQuotes("My Sheet"));
        // Text made only of name characters can still need quotes, as "A1" and "2021" both do.
        assertEquals(true, rules.needsQuotes("A1"));
        assertEquals(true, rules.needsQuotes("2021"));
    }
}
