/*
 * Checks that a code page measures its output before writing it, with a null buffer giving the
 * length needed and a too-short buffer giving that length negated. It also checks that a byte
 * order mark is produced only for the UTF-16 page.
 */
package com.mirafen.collation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Text written in a code page, as record strings and exported text files take it. */
class CodePageTest {

    @Test
    void encoderMeasuresAndRefusesShortBuffers() {
        CellStyle cp1252 = CellStyle.forCode((short) 1252);
        StringSink text = new StringSink("caf\u00e9\u4e00");
        // Five characters give five single bytes; the last has no cp1252 byte and is written as
        // '?'.
        assertEquals(5, cp1252.encode(null, text, 0, text.length));
        assertEquals(-5, cp1252.encode(new byte[4], text, 0, text.length));
        byte[] out = new byte[5];
        assertEquals(5, cp1252.encode(out, text, 0, text.length));
        assertArrayEquals(new byte[] { 'c', 'a', 'f', (byte) 0xE9, '?' }, out);

        CellStyle utf16 = CellStyle.forCode((short) 1200);
        byte[] mark = new byte[2];
        assertEquals(2, utf16.header(mark, text, 0, 0));
        // FF FE is the little-endian UTF-16 byte order mark; cp1252 writes no header.
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFE }, mark);
        assertEquals(0, cp1252.header(new byte[2], text, 0, 0));
        // Two bytes for each of the five characters.
        assertEquals(10, utf16.encode(null, text, 0, text.length));
    }
}
