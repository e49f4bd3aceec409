package com.mirafen.collation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Edits of text buffers as the text functions make them. */
class StringSinkTest {

    @Test
    void replaceAndSubstitute() {
        StringSink s = new StringSink("abcdef");
        s.replace(1, 3, new StringSink("XY"));
        assertEquals("aXYef", s.toString());
        s.setText("a-b-c");
        s.replace(new StringSink("-"), new StringSink("+"), 2);
        assertEquals("a-b+c", s.toString());
        s.replace(new StringSink("-"), new StringSink("--"), 0);
        assertEquals("a--b+c", s.toString());
    }

    @Test
    void keepPartsOfTheText() {
        StringSink s = new StringSink("spreadsheet");
        s.keepRange(6, 100);
        assertEquals("sheet", s.toString());
        s.keepRange(10, 2);
        assertEquals("", s.toString());
        s.setText("spreadsheet");
        s.keepRight(5);
        assertEquals("sheet", s.toString());
        s.keepLeft(2);
        assertEquals("sh", s.toString());
    }

    @Test
    void insertAndCleanUp() {
        StringSink s = new StringSink("B1");
        s.insertChar('$', 0);
        s.insertChar('$', 2);
        assertEquals("$B$1", s.toString());
        s.setText("  two   words ");
        s.collapseSpaces();
        assertEquals("two words", s.toString());
        s.setText("a\u0001b\n");
        s.clean();
        assertEquals("ab", s.toString());
        s.setText("hello wORLD");
        s.proper();
        assertEquals("Hello World", s.toString());
    }

    @Test
    void searchWithAndWithoutWildcards() {
        StringSink text = new StringSink("abcXYdef");
        assertEquals(3, text.search(null, 0, new StringSink("x?d"), 0, true, true, null));
        assertEquals(-1, text.search(null, 0, new StringSink("x?d"), 0, false, false, null));
        assertEquals(-1, text.search(null, 4, new StringSink("x"), 0, true, true, null));
        int[] end = new int[1];
        assertEquals(0, text.search(null, 0, new StringSink("*d"), 0, true, true, end));
        assertEquals(6, end[0]);
        assertEquals(1, new StringSink("a*b").search(null, 0, new StringSink("~*"), 0, true, true, null));
    }

    @Test
    void growingLengthGivesClearFlags() {
        StringSink s = new StringSink();
        s.setLength(4);
        s.setFlag(2, true);
        assertTrue(s.isSet(2));
        assertFalse(s.isSet(1));
        assertFalse(s.isSet(9));
    }

    @Test
    void numbersAreWrittenInTheShortestForm() {
        StringSink s = new StringSink();
        s.append(3.0).append(' ').append(0.1 + 0.2).append(' ').append(-1234.5).append(' ').append(1e20);
        assertEquals("3 0.3 -1234.5 1E+20", s.toString());
    }
}
