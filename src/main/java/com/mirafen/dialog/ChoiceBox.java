package com.mirafen.dialog;

import javax.swing.JComboBox;

/**
 * A choice among the texts of a range of Messages ids. The entries are told apart by position even
 * where their texts are equal.
 */
class ChoiceBox extends JComboBox<ChoiceBox.Entry>
{
    static final class Entry
    {
        private final String text;

        Entry(String text)
        {
            this.text = text;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }

    /** the texts of the ids first to last */
    ChoiceBox(int first, int last)
    {
        for (int id = first; id <= last; id++)
        {
            addItem(new Entry(Messages.get((short) id)));
        }
    }

    /** selects index, kept within the entries */
    void select(int index)
    {
        setSelectedIndex(Math.max(0, Math.min(getItemCount() - 1, index)));
    }
}
