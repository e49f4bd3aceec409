package com.mirafen;

import java.util.Arrays;

/**
 * The table of the program's encoded strings (the clipboard's flavor class and MIME names), read
 * as I.I.I(id). The strings themselves are not part of this build: every id has an empty value.
 */
public final class I {
    /** the table */
    public static final I I = new I();

    /** ids 17974 to 18015 */
    private static final int FIRST_ID = 17974;

    private final String[] texts = new String[42];

    private I() {
        Arrays.fill(texts, "");
    }

    /**
     * The string of id; "" for an id the table does not hold.
     */
    public String I(int id) {
        int index = id - FIRST_ID;
        return index >= 0 && index < texts.length ? texts[index] : "";
    }
}
