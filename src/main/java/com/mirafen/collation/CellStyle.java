package com.mirafen.collation;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * The character encoding of a Windows code page (1252 Western, 1251 Cyrillic, 932 Japanese, ...,
 * 1200 UTF-16): text is turned into the bytes that file records and password hashes are made of.
 */
public class CellStyle {
    /** The code page. */
    public final short codePage;
    private final Charset charset;

    protected CellStyle(short codePage, Charset charset) {
        this.codePage = codePage;
        this.charset = charset;
    }

    /** The encoding of a code page; an unknown one encodes as 1252. */
    public static CellStyle forCode(short codePage) {
        int cp = codePage & 0xffff;
        Charset charset = null;
        if (cp == 1200) {
            charset = Charset.forName("UTF-16LE");
        } else {
            for (String name : new String[] { "windows-" + cp, "x-windows-" + cp, "Cp" + cp, "x-IBM" + cp }) {
                try {
                    if (Charset.isSupported(name)) {
                        charset = Charset.forName(name);
                        break;
                    }
                } catch (IllegalArgumentException e) {
                    // try the next name
                }
            }
        }
        if (charset == null) {
            charset = Charset.forName("windows-1252");
            cp = 1252;
        }
        return new CellStyle((short) cp, charset);
    }

    /**
     * Encodes count characters of text from offset into out; characters the code page lacks
     * become '?'. Returns the number of bytes written; with a null out only the number needed,
     * and with an out too small for them the negated number needed (nothing is written).
     */
    public int encode(byte[] out, StringSink text, int offset, int count) {
        CharsetEncoder encoder = charset.newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer bytes;
        try {
            bytes = encoder.encode(CharBuffer.wrap(text.chars, offset, count));
        } catch (java.nio.charset.CharacterCodingException e) {
            throw new WrappedException(e);
        }
        return copyOut(bytes.array(), bytes.limit(), out);
    }

    public int encodeInto(byte[] out, StringSink text, int offset, int count) {
        return encode(out, text, offset, count);
    }

    /**
     * The bytes a text file in the code page starts with: the byte-order mark of UTF-16, nothing
     * for the other code pages. Same protocol as encode (text, offset and count are not read).
     */
    public int header(byte[] out, StringSink text, int offset, int count) {
        byte[] mark = (codePage & 0xffff) == 1200 ? new byte[] { (byte) 0xFF, (byte) 0xFE } : new byte[0];
        return copyOut(mark, mark.length, out);
    }

    private static int copyOut(byte[] bytes, int length, byte[] out) {
        if (out == null) {
            return length;
        }
        if (out.length < length) {
            return -length;
        }
        System.arraycopy(bytes, 0, out, 0, length);
        return length;
    }

    /** Decodes bytes of the code page. */
    public String decode(byte[] data, int offset, int count) {
        return new String(data, offset, count, charset);
    }
}
