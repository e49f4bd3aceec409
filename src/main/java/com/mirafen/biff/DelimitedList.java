package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.AbstractArray;

/**
 * List of strings stored as one char array with a single delimiter char between items and none at
 * either end; a null array means the list is empty.
 */
class DelimitedList extends AbstractArray {

    char[] chars;
    char   delimiter;

    DelimitedList(char d) {
        delimiter = d;
    }

    /**
     * Takes its own copy of the chars, so later edits to either list do not affect the other.
     */
    DelimitedList(DelimitedList source) {
        if (source.chars != null) {
            chars = new char[source.chars.length];
            System.arraycopy(source.chars, 0, chars, 0, chars.length);
        }
        delimiter = source.delimiter;
    }

    void clearChars() {
        chars = null;
    }

    String getItem(int i) throws CellException {
        int o = itemOffset(i);
        int l = itemLengthAt(o);
        return new String(chars, o, l);
    }

    void append(String s) throws CellException {
        insertItem(count(), s);
    }

    /**
     * Valid positions run from 0 to count(); position count() appends. Example: with "a,b",
     * inserting "x" at 1 gives offset 2 and a length of 3+1+1, so the result is "a,x,b". Inserting
     * into an empty list adds no delimiter.
     */
    void insertItem(int i, String s) throws CellException {
        int n = count();
        if ( (i < 0) || (i > n)) {
            throwBadArgument();
            return;
        }
        int l = (chars == null) ? 0 : chars.length;
        int o = (i >= n) ? l : itemOffset(i); //the offset where the item is inserted
        int m = s.length();
        // One extra char is reserved for the delimiter, but only when the list already has items.
        char[] chs = new char[l + m + ( (n <= 0) ? 0 : 1)];
        if (o > 0)
            System.arraycopy(chars, 0, chs, 0, o);
        int ch = o;
        if ( (i == n) && (n > 0)) //append
            chs[ch++] = delimiter;
        s.getChars(0, m, chs, ch);
        ch += m;
        if (i < n) //insert
            chs[ch++] = delimiter;
        if (l > o)
            System.arraycopy(chars, o, chs, ch, l - o);
        setChars(chs);
    }

    /**
     * Removing the last item also drops the delimiter before it. Example: with "a,b", removing
     * item 1 moves o from 2 to 1, so two chars go and "a" is left.
     */
    void removeItem(int i) throws CellException {
        int o = itemOffset(i);
        int n = o;
        if ( (i != 0) && (i == count() - 1))
            o--;
        while ( (n < chars.length) && (chars[n++] != delimiter))
            ; // noop
        char[] chs = new char[chars.length - (n - o)];
        System.arraycopy(chars, 0, chs, 0, o);
        System.arraycopy(chars, n, chs, o, chars.length - n);
        setChars(chs);
    }

    /**
     * Null or empty text clears the list, so count() is 0 afterwards.
     */
    void setText(String s) {
        if ( (s == null) || (s.length() == 0))
            clearChars();
        else
            setChars(s.toCharArray());
    }

    String getText() {
        return (chars == null) ? "" : new String(chars);
    }

    int itemLengthAt(int o) {
        int p = o;
        while ( (p < chars.length) && (chars[p] != delimiter)) {
            p++;
        }
        return p - o;
    }

    /**
     * Returns the start of item i. It throws CellException (2) when the list is null or i is past
     * the last item.
     */
    int itemOffset(int i) throws CellException {
        if (chars != null) {
            int j = i;
            for (int n = 0; n < chars.length; n++) {
                if (j-- == 0)
                    return n;
                while ( (n < chars.length) && (chars[n] != delimiter))
                    n++;
                if ( (j == 0) && (n < chars.length))
                    return n + 1;
            }
        }
        throw new CellException((short) 2);
    }

    /**
     * Counts items by skipping over each delimiter; a null array counts as 0.
     */
    int count() {
        int n = 0;
        if (chars != null) {
            int p = 0;
            while (p < chars.length) {
                n++;
                while ( (p < chars.length) && (chars[p++] != delimiter))
                    ; // noop
            }
        }
        return n;
    }

    void setChars(char[] chs) {
        chars = chs;
    }

}
