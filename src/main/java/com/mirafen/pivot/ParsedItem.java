/*
 * Holds one parsed reference: a field with either a named item of it or a position in it, or a
 * constant with no field. FormulaParser creates and fills these while reading text, resolve fills
 * in a missing field or item from a SheetModel, applyTo writes the item's value into a cell, and
 * appendFormula writes the reference back as text. Copies go through copyValues, which maps the
 * field and item with the same CopyInfo.
 */
package com.mirafen.pivot;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.ItemBase;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.FallbackFont;
import com.mirafen.collation.StringSink;

public class ParsedItem extends ItemBase {

    private boolean blank;
    private Cell target;
    /**
     * Field index in the model, used by resolve when target is null.
     */
    private int index;
    private boolean hasRef;
    private boolean endless;
    private CellValue cell;
    /**
     * For a positional item the 0-based position, or the signed offset when flagged; for a named
     * item resolve reads the item at this index.
     */
    private int count;
    private boolean flagged;
    /**
     * Value written by applyTo; a nonzero offset takes its place.
     */
    private double valueNum;
    private double offset;

    public boolean isBlank() {
        return blank;
    }

    public void setBlank(boolean value) {
        blank = value;
    }

    protected Cell getTarget() {
        return target;
    }

    protected void setTarget(Cell value) {
        target = value;
    }

    protected void setIndex(int value) {
        index = value;
    }

    protected boolean hasRefFlag() {
        return hasRef;
    }

    protected void setHasRef(boolean value) {
        hasRef = value;
    }

    protected boolean isEndless() {
        return endless;
    }

    protected void setEndless(boolean value) {
        endless = value;
    }

    protected CellValue getCell() {
        return cell;
    }

    protected void setCell(CellValue value) {
        cell = value;
    }

    protected int getCount() {
        return count;
    }

    protected void setCount(int value) {
        count = value;
    }

    protected boolean isFlagged() {
        return flagged;
    }

    protected void setFlagged(boolean value) {
        flagged = value;
    }

    /**
     * Setting a number clears any offset, so applyTo writes the number until setOffset is called
     * again.
     */
    protected void setNumber(double value) {
        valueNum = value;
        offset = 0.0;
    }

    protected void setOffset(double value) {
        offset = value;
    }

    /**
     * The field the reference names.
     */
    protected Cell getField() {
        return target;
    }

    /**
     * True for a positional item: Field[3] or Field[+1].
     */
    protected boolean isRelative() {
        return hasRef && endless;
    }

    /**
     * True for a relative position: Field[+1] or Field[-1].
     */
    protected boolean isOffset() {
        return flagged;
    }

    /**
     * The position or the offset of a positional item.
     */
    protected int getOffset() {
        return count;
    }

    /**
     * The named item.
     */
    protected CellValue getItemField() {
        return cell;
    }

    /**
     * True for a constant: a reference to no field.
     */
    protected boolean isConstant() {
        return blank || target == null;
    }

    @Override
    public CellArray createInstance(CopyInfo copyInfo) {
        return new ParsedItem();
    }

    @Override
    public void copyValues(CopyableValue source, CopyInfo copyInfo) {
        ParsedItem other = (ParsedItem)source;
        blank = other.blank;
        hasRef = other.hasRef;
        endless = other.endless;
        count = other.count;
        flagged = other.flagged;
        index = other.index;
        valueNum = other.valueNum;
        offset = other.offset;
        super.copyValues(source, copyInfo);
        // Field and item are mapped through copyWith with the same CopyInfo after the base values
        // are copied; a null link stays null.
        target = other.target != null ? other.target.copyWith(copyInfo) : null;
        cell = other.cell != null ? other.cell.copyWith(copyInfo) : null;
    }

    /**
     * Resets the reference flags and links only; count, index, number and offset keep their
     * values.
     */
    protected void clearState() {
        blank = false;
        target = null;
        hasRef = false;
        endless = false;
        cell = null;
        flagged = false;
    }

    /**
     * Blank items need nothing. A missing field is taken from the model by index, and a named item
     * (reference flag set, not positional) gets its cell from the field at position count.
     */
    protected void resolve(SheetModel model) {
        if (blank) {
            return;
        }
        if (target == null) {
            target = model.getCellAt(index);
        }
        if (hasRefFlag() && (isEndless() == false)) {
            setCell(target.valueAt(getCount()));
        }
    }

    /**
     * A blank item only sets the cell's type. Otherwise a nonzero offset wins and is written as an
     * int, dropping any fraction; an offset of exactly 0 cannot be told from none, so valueNum is
     * written.
     */
    protected void applyTo(com.mirafen.collation.Cell value) {
        if (blank) {
            value.setType((short) 4);
        } else if (offset != 0.0) {
            value.setInteger((int)offset);
        } else {
            value.setNumber(valueNum);
        }
    }

    /**
     * Writes the reference into out, which is cleared first: a blank item as a fixed text from the
     * settings' page cache, a plain field as its key, a positional item as Key[n] or Key[+n], and
     * a named item as Key[Item] or, when the parser disallows that and no other field has an item
     * of that name, as 'Item' alone. A key or name is quoted when rules say it needs quotes or its
     * first character's class is not safe.
     */
    void appendFormula(FormulaParser parser, FallbackFont rules, StringSink out) {
        out.clear();
        if (blank) {
            out.append(com.mirafen.resources.pivot.text.PageCache.obtain(parser.getSettings()).getText(0x40000002));
            return;
        }

        {
            StringSink key = parser.getKeyAt(target.getIndex());
            if (hasRefFlag() == false) {
                boolean quoted = rules.needsQuotes(key) || rules.isSafe(rules.classOf(key.charAt(0))) == false;
                if (quoted) {
                    out.append('\'');
                }
                out.appendName(rules, key, quoted);
                if (quoted) {
                    out.append('\'');
                }
            } else {

                {
                    StringSink name = null;
                    boolean qualified = isEndless();
                    if (qualified == false) {
                        name = parser.resolveOffset(key, getCell()
                                               .getIndex());
                        if (name == null) {
                            throw new AssertionError();
                        }
                        // The base parser always qualifies; otherwise the short form is kept
                        // unless another key, compared by identity, also has an entry with this
                        // name.
                        qualified = parser.allowsDirect();
                        if (qualified == false) {
                            for (int i = 0; i < parser.getCount(); ++i) {
                                StringSink otherKey = parser.getKeyAt(i);
                                if (otherKey != key && parser.hasEntry(otherKey, name)) {
                                    qualified = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (qualified) {
                        boolean keyQuoted = rules.needsQuotes(key) || rules.isSafe(rules.classOf(key.charAt(0))) == false;
                        if (keyQuoted) {
                            out.append('\'');
                        }
                        out.appendName(rules, key, keyQuoted);
                        if (keyQuoted) {
                            out.append('\'');
                        }
                        out.append('\133');
                        if (isEndless() == false) {
                            boolean nameQuoted = rules.needsQuotes(name) || rules.isSafe(rules.classOf(name.charAt(0))) == false;
                            if (nameQuoted) {
                                out.append('\'');
                            }
                            out.appendName(rules, name, nameQuoted);
                            if (nameQuoted) {
                                out.append('\'');
                            }
                        } else {
                            // A flagged offset of zero or more gets an explicit '+'; a plain
                            // position is written one higher than stored, so count 2 is written as
                            // 3.
                            if (isFlagged() && (count >= 0)) {
                                out.append('+');
                            }
                            parser.getSettings()
                                                    .formatNumber(isFlagged() ? (double)count : (count + 1), out, parser.getSettings()
                                                                  .getFormats()
                                                                  .numberFormat);
                        }
                        out.append('\135');
                    } else {
                        // The short form is always quoted.
                        out.append('\'');
                        out.appendName(rules, name, true);
                        out.append('\'');
                    }
                }
            }
        }
    }

    public static class ItemArray extends NestedArray {

        /**
         * Typed view of the backing array, set in setArray, so getItem needs no cast.
         */
        private ParsedItem[] items;

        @Override
        protected CellArray newList(CopyInfo copyInfo) {
            return new ItemArray();
        }

        @Override
        protected void setArray(Object[] array) {
            super.setArray(array);
            items = (ParsedItem[])array;
        }

        protected ParsedItem getItem(int index) {
            return items[index];
        }

        public ItemArray() {
            super(ParsedItem.class);
        }
    }
}
