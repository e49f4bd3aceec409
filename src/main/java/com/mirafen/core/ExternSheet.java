package com.mirafen.core;

/**
 * One entry of a BIFF5 EXTERNSHEET table as the formula codec reads it: the supporting book it
 * points into, its sheet, and the positions the book's external names got in the engine.
 */
public class ExternSheet
{
    /** Index of the supporting book (SUPBOOK) in the engine's link table. */
    public int bookIndex;

    /** The sheet inside that book; -1 when the entry names the book only. */
    public int firstSheet = -1;

    /** Engine positions of the external names read for this entry, in file order. */
    public short[] indices = new short[4];

    /** How many of {@link #indices} are in use. */
    public int count;

    public ExternSheet()
    {
    }

    public ExternSheet(int bookIndex, int firstSheet)
    {
        this.bookIndex = bookIndex;
        this.firstSheet = firstSheet;
    }

    /**
     * Makes room for one more name position; the new one is indices[count - 1].
     */
    public void addSlot()
    {
        if (count == indices.length)
        {
            short[] grown = new short[count * 2];
            System.arraycopy(indices, 0, grown, 0, count);
            indices = grown;
        }
        indices[count++] = -1;
    }
}
