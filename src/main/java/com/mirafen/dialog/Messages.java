package com.mirafen.dialog;

import java.util.Arrays;

/**
 * The string table of the sheet dialogs: the texts of titles, labels, buttons and list entries by
 * id (get), and the texts of the messages the dialogs show (getMessage). The texts themselves are
 * not part of this build: every id has an empty value.
 */
final class Messages
{
    /** ids 0 to 301: 0 to 2 the buttons of every dialog, then the texts of each dialog and page */
    private static final String[] texts = emptyTable(302);

    private static final String[] messages = emptyTable(8);

    private Messages()
    {
    }

    /**
     * The text of a title, label, button or list entry; an id outside the table gives "".
     */
    static String get(short id)
    {
        return lookup(texts, id);
    }

    /**
     * The text of a message a dialog shows in a message box.
     */
    static String getMessage(short id)
    {
        return lookup(messages, id);
    }

    private static String lookup(String[] table, short id)
    {
        return id >= 0 && id < table.length ? table[id] : "";
    }

    private static String[] emptyTable(int size)
    {
        String[] table = new String[size];
        Arrays.fill(table, "");
        return table;
    }
}
