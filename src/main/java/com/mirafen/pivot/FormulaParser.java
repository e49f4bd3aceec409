/*
 * Parses references to fields and their items out of formula text, one reference per apply call,
 * and keeps each reference it has seen as a ParsedItem in a list that callers read back by index.
 * apply reads a quoted name and parseToken a bare one; both hand the name to parseTail, which
 * decides whether it is a field, a field with a bracketed item or position, a special name, or a
 * bare item name, and reuses or appends the matching item. After a successful parse getCode
 * returns the state code and getIndex the item matched, while writeEntry and visitEntry turn items
 * back into text or cell values. Name lookups go through package-private methods such as
 * lookupRoot, findCell and hasKey, which SheetFormulaParser overrides.
 */
package com.mirafen.pivot;

import com.mirafen.biff.CellVisitor;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CharRangeTable;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FallbackFont;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;

public class FormulaParser extends AbstractArray implements CellVisitor {

    private final SheetModel owner;
    /**
     * Items found so far; a reference that matches an existing item reuses that slot instead of
     * adding a new one, and currentIndex is left pointing at it.
     */
    private final ParsedItem.ItemArray items = new ParsedItem.ItemArray();
    /**
     * Scratch buffer for the name being read; every parse step overwrites it, so it only holds the
     * latest name.
     */
    private final StringSink token = new StringSink();
    /**
     * Reset to 0 at the start of apply and set to 2176 whenever a reference is accepted; read
     * through getCode.
     */
    private short state;
    private Cell currentTarget;
    /**
     * Slot in items of the item last located, bound or created; -1 after clear or when locateItem
     * finds no field.
     */
    private int currentIndex;
    /**
     * valueB and valueA are filled by accept from the last cell visited.
     */
    private double valueB;
    private double valueA;
    /**
     * When true, parseToken also lets a name start with a sheet character, and SheetFormulaParser
     * reads a leading '#' through parseToken.
     */
    private boolean resolved;
    /**
     * When true, parseTail takes every name as a plain field reference through locateItem and
     * never reads brackets.
     */
    private boolean absolute;

    FormulaParser(SheetModel model, boolean absolute) {
        owner = model;
        this.absolute = absolute;
    }

    final Workbook getBook() {
        return owner.getWorkbook();
    }

    final CollationSource getSettings() {
        return getBook().getCollation();
    }

    final int getItemCount() {
        return items.size();
    }

    final ParsedItem getItem(int index) {
        return items.getItem(index);
    }

    final void clearItems() {
        items.reset();
    }

    final void addItem(ParsedItem item) {
        items.add(item);
    }

    /**
     * Makes this list match the given one: after the resize, a slot that holds no item gets a
     * clone of the source item made with the book's calc settings, and a slot that still holds one
     * has the source copied into it.
     */
    final void copyItemsFrom(ParsedItem.ItemArray list) {
        int count = list.size();
        items.resize(count, false);
        for (int index = 0; index < count; ++index) {
            if (getItem(index)
                == null) {
                items.set(index, list.getItem(index).clone(getBook().getCalcSettings()));
            } else {
                getItem(index)
                .copy(list.getItem(index), null);
            }
        }
    }

    final ParsedItem.ItemArray cloneItems() {
        return (ParsedItem.ItemArray)items.clone(getBook().getCalcSettings());
    }

    final void setItems(ParsedItem.ItemArray other) {
        items.copy(other, null);
    }

    final boolean isResolved() {
        return resolved;
    }

    final void setResolved(boolean value) {
        resolved = value;
    }

    final Cell getCurrentTarget() {
        return currentTarget;
    }

    final void setAbsolute(boolean value) {
        absolute = value;
    }

    final boolean isAbsolute() {
        return absolute;
    }

    final double getValueB() {
        return valueB;
    }

    final void setValueB(double value) {
        valueB = value;
    }

    final double getValueA() {
        return valueA;
    }

    final void setValueA(double value) {
        valueA = value;
    }

    /**
     * Counts fields that have an item with this name, binding an item for each match, so
     * currentIndex ends on the last one. With a current target only that field is checked;
     * otherwise the scan stops once a second match is found, so the result is 0, 1 or 2 and tells
     * none, one and ambiguous apart.
     */
    final int countMatches(StringSink name) {
        int count = 0;
        if (getCurrentTarget() != null) {
            if (bindItem(getCurrentTarget()
                .getKey(), name)) {
                ++count;
            }
        } else {
            int keyCount = getCount();
            for (int index = 0; index < keyCount; ++index) {
                if (bindItem(getKeyAt(index), name) && ++count > 1) {
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Peeks a bare name without moving the parser. It must start with '_', '\\', a start character
     * or, once resolved, a sheet character, and goes on over name characters, '_', '.', '\\', '?'
     * and extra characters. Because index must stay below 255 the name is cut at 255 characters;
     * index ends as the offset of the first character not taken, which parseTail seeks to once it
     * accepts the name. Returns false at once when the first character does not qualify.
     */
    final boolean parseToken(StringParser parser)
    throws ParseException {
        token.clear();
        short first = parser.peek();
        CharRangeTable chars = parser.charTable;
        if ((first == 95 || first == 92 || chars.isStartChar(first) || (isResolved() && chars.isSheetChar(first)))) {
            token.append(parser.charAt(0));
            int index = 0;
            short ch;
            while ((ch = parser.peekAt(++index))
                       != 0) {
                if ((chars.isNameChar(ch) || (ch == 95 || (ch == 46 || (ch == 92 || (ch == 63 || chars.isExtraChar(ch)))))) && index < 255) {
                    token.append(parser.charAt(index));
                } else {
                    break;
                }
            }
            return parseTail(parser, index);
        } else {
            return false;
        }
    }

    /**
     * Absolute mode: finds the field by the name alone and reuses the first item whose target is
     * that field, whatever its kind, or appends a new one whose reference flag is the opposite of
     * absolute.
     */
    private boolean locateItem(StringSink name) {
        currentIndex = -1;
        Cell field = lookupRoot(name);
        if (field != null) {
            int index;
            for (index = 0; index < getItemCount(); ++index) {
                if (field == getItem(index)
                    .getTarget()) {
                    currentIndex = index;
                    break;
                }
            }
            if (currentIndex < 0) {
                ParsedItem item = new ParsedItem();
                item.setTarget(field);
                item.setHasRef(!isAbsolute());
                currentIndex = getItemCount();
                addItem(item);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves name as an item of the field key. On success it reuses a named, non-positional item
     * for the same field and item, or appends one marked as a reference with its cell set, and
     * leaves currentIndex on it; when the field has no such item it returns false without touching
     * currentIndex.
     */
    private boolean bindItem(StringSink key, StringSink name) {
        CellValue value = findCell(key, name);
        if (value == null) {
            return false;
        } else {
            Cell field = lookupRoot(key);
            currentIndex = -1;
            for (int index = 0; index < getItemCount(); ++index) {
                ParsedItem item = getItem(index);
                if (item.getTarget() == field && (item.isEndless() == false && item.getCell() == value)) {
                    currentIndex = index;
                    break;
                }
            }
            if (currentIndex < 0) {
                ParsedItem created = new ParsedItem();
                created.setTarget(field);
                created.setHasRef(true);
                created.setCell(value);
                created.setEndless(false);
                created.setFlagged(false);
                currentIndex = getItemCount();
                addItem(created);
            }
            return true;
        }
    }

    /**
     * Decides what the name in token is, in this order: in absolute mode a field through
     * locateItem; a field key followed by '[' and a position, an unquoted or a quoted item name; a
     * special name; last, a bare item name that must be unique across fields. end is sought to
     * only when the name is taken as a field, a special name or a bare item name; the final false
     * return does not seek.
     */
    private boolean parseTail(StringParser parser, int end)
    throws ParseException {
        if (isAbsolute()) {
            if (locateItem(token)) {
                parser.seek(end);
                state = 2176;
                return true;
            } else {
                // In absolute mode a name that is not a field is an error rather than a false
                // return.
                throw new ParseException(ParseException.MESSAGE);
            }
        }

        {
            if (hasKey(token)) {
                StringSink key = new StringSink(token);
                parser.seek(end);
                validateKey(key);
                // A field key must be followed directly by '['; no spaces are skipped before it.
                short open = parser.next();
                if (open != 91) {
                    throw new ParseException(ParseException.MESSAGE);
                } else {
                    parser.skipSpaces();
                    short next = parser.peek();
                    // A leading '+' or '-' marks a relative position such as Field[+1]; a sheet
                    // character may start either a position or an unquoted item name, which is
                    // decided below.
                    boolean signed = next == 45 || next == 43;
                    if (signed || parser.charTable.isSheetChar(next)) {
                        int start = parser.pos;
                        boolean closed = false;
                        // inRange with the bounds -32764 and 32764 is tried first; the bracket is
                        // taken as a position only if it succeeds and a ']' follows.
                        if (parser.inRange(-32764, 32764)) {
                            parser.skipSpaces();
                            if (parser.acceptChar((short) 93)) {
                                closed = true;
                            }
                        }
                        // A sign promises a number, so a signed bracket that is not a closed
                        // number is an error instead of being read as an item name.
                        if (signed && (closed == false)) {
                            throw new ParseException(ParseException.MESSAGE);
                        }
                        if (closed) {
                            // The number is taken from endPos; a plain position is stored one
                            // lower, so Field[3] is kept as count 2 and appendFormula writes it
                            // back as 2 + 1 = 3, while Field[+1] keeps 1 with the flag set.
                            int position = parser.endPos;
                            if (signed == false) {
                                --position;
                            }
                            currentIndex = -1;
                            Cell field = lookupRoot(key);
                            for (int index = 0; index < getItemCount(); ++index) {
                                ParsedItem item = getItem(index);
                                // A positional item is reused only if field, sign flag and stored
                                // count all agree.
                                if (field == item.getTarget() && (item.isEndless() && (signed == item.isFlagged() && position == item.getCount()))) {
                                    currentIndex = index;
                                    break;
                                }
                            }
                            if (currentIndex < 0) {
                                ParsedItem created = new ParsedItem();
                                created.setTarget(field);
                                created.setHasRef(!isAbsolute());
                                created.setEndless(true);
                                created.setFlagged(signed);
                                created.setCount(position);
                                currentIndex = getItemCount();
                                addItem(created);

                            }
                        } else {
                            // Not a number: rewind to just after '[' and read the raw text up to
                            // ']' as an item name, trimmed; more than 255 characters, or the end
                            // of input before ']', is an error.
                            parser.pos = start;
                            token.clear();
                            short ch;
                            while ((ch = parser.next())
                                       != 0) {
                                if (ch == 93) {
                                    token.trim();
                                    if (bindItem(key, token) == false) {
                                        throw new ParseException(ParseException.MESSAGE);
                                    }
                                    break;
                                }
                                if (token.length() > 255) {
                                    throw new ParseException(ParseException.MESSAGE);
                                }
                                token.append(parser.charAt(-1));
                            }
                            if (ch == 0) {
                                throw new ParseException(ParseException.MESSAGE);
                            }
                        }
                    } else if (next == 39) {
                        short ch;
                        parser.advance();
                        token.clear();
                        while ((ch = parser.next())
                                   != 0) {
                            if (ch != 39) {
                                if (token.length() > 255) {
                                    throw new ParseException(ParseException.MESSAGE);
                                }
                            } else if (parser.peek() == 39) {
                                parser.advance();
                            } else {
                                if (bindItem(key, token) == false) {
                                    throw new ParseException(ParseException.MESSAGE);
                                }
                                parser.skipSpaces();
                                if (parser.acceptChar((short) 93) == false) {
                                    throw new ParseException(ParseException.MESSAGE);
                                }
                                state = 2176;
                                return true;
                            }
                            token.append(parser.charAt(-1));
                        }
                        if (ch == 0) {
                            throw new ParseException(ParseException.MESSAGE);
                        }
                    } else {
                        // Any other first character: the bracket holds an unquoted item name, read
                        // and checked as in the rewind branch above.
                        token.clear();
                        short ch;
                        while ((ch = parser.next())
                                   != 0) {
                            if (ch == 93) {
                                token.trim();
                                if (bindItem(key, token) == false) {
                                    throw new ParseException(ParseException.MESSAGE);
                                }
                                break;
                            }
                            if (token.length() > 255) {
                                throw new ParseException(ParseException.MESSAGE);
                            }
                            token.append(parser.charAt(-1));
                        }
                        if (ch == 0) {
                            throw new ParseException(ParseException.MESSAGE);
                        }
                    }
                    state = 2176;
                    return true;
                }
            }
        }
        // Not a field key: a subclass may claim the name through tryMatchSpecial, which returns
        // false in this class.
        if (tryMatchSpecial(token)) {
            state = 2176;
            parser.seek(end);
            return true;
        } else {
            // A bare item name must belong to exactly one field; two matches is an error. A single
            // match is also rejected when a current target is set and differs from the matched
            // item's field.
            int matches = countMatches(token);
            if (matches > 1) {
                throw new ParseException(ParseException.MESSAGE);
            } else if (matches == 1) {
                if (getCurrentTarget() == null || getCurrentTarget() == getTargetType()) {
                    state = 2176;
                    parser.seek(end);
                    return true;
                } else {
                    throw new ParseException(ParseException.MESSAGE);
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the parser to its non-absolute, unresolved starting state; each item's field, cell
     * and flags are reset before the list is shrunk to zero.
     */
    @Override
    public void clear() {
        super.clear();
        currentIndex = -1;
        absolute = false;
        resolved = false;
        currentTarget = null;
        token.clear();
        for (int index = 0; index < getItemCount(); ++index) {
            getItem(index)
            .clearState();
        }
        items.resize(0, false);
    }

    /**
     * Not supported in this class; SheetFormulaParser overrides it to switch matching of cell-rule
     * names.
     */
    void setRestricted(boolean value) {
        throw new UnsupportedOperationException();
    }

    int getCount() {
        return owner.getCount();
    }

    StringSink getKeyAt(int index) {
        return owner.getCellAt(index).getKey();
    }

    StringSink resolveOffset(StringSink key, int index) {
        return owner.findCellByKey(key).valueAt(index).getText(getSettings());
    }

    boolean hasKey(StringSink key) {
        return owner.findCellByKey(key) != null;
    }

    boolean hasEntry(StringSink key, StringSink name) {
        return owner.findCellByKey(key).indexOf(name) != -1;
    }

    /**
     * True makes appendFormula always write a named item in Field[Item] form.
     */
    boolean allowsDirect() {
        return true;
    }

    Cell lookupRoot(StringSink key) {
        return owner.findCellByKey(key);
    }

    /**
     * Looks the item name up within the field for key and returns its value, or null when the
     * field has no item of that name.
     */
    CellValue findCell(StringSink key, StringSink name) {
        int index;
        Cell field = lookupRoot(key);
        index = field.indexOf(name);
        return index >= 0 ? field.valueAt(index) : null;
    }

    /**
     * Hook run after a field key is accepted and before '[' is read; it does nothing here.
     */
    void validateKey(StringSink key)
    throws ParseException {
    }

    /**
     * Field of the item at currentIndex; parseTail compares it with the current target after a
     * single bare-name match.
     */
    TargetType getTargetType() {
        return getItem(currentIndex)
               .getTarget();
    }

    boolean tryMatchSpecial(StringSink name) {
        return false;
    }

    /**
     * Reads one reference at the parser's position, resetting the state code first. A name in
     * quotes is read here, with the start position put back before any error; any other text goes
     * to parseToken. Returns false when the text is not a reference.
     */
    public boolean apply(StringParser parser)
    throws ParseException {
        state = 0;
        int index = parser.pos;
        if (parser.peek() == 39) {
            // quoted name; a doubled quote stands for one quote
            parser.advance();
            token.clear();
            while (true) {
                short ch;
                if ((ch = parser.next())
                        == 0) {
                    parser.pos = index;
                    throw new ParseException(ParseException.MESSAGE);
                }
                if (ch == 39) {
                    if (parser.peek() != 39) {
                        // next() has already consumed the closing quote, so the end offset passed
                        // on is 0.
                        return parseTail(parser, 0);
                    }
                    parser.advance();
                } else if (token.length() > 255) {
                    parser.pos = index;
                    throw new ParseException(ParseException.MESSAGE);
                }
                token.append(parser.charAt(-1));
            }
        }

        {
            return parseToken(parser);
        }


    }

    public short getCode() {
        return state;
    }

    public int getIndex() {
        return currentIndex;
    }

    public int size() {
        return getItemCount();
    }

    /**
     * Writes the value of the item at index into the given cell through ParsedItem.applyTo.
     */
    public void visitEntry(int index, com.mirafen.collation.Cell value) {
        getItem(index)
        .applyTo(value);
    }

    public void writeEntry(int index, FallbackFont rules, StringSink out) {
        getItem(index)
        .appendFormula(this, rules, out);
    }

    /**
     * Splits a visited cell into two numbers: type 1 sets valueA to the number and type 3 sets it
     * to 0 or 1 (any nonzero becomes 1), both with valueB 0; type 4 stores the value in valueB and
     * leaves valueA as it was; any other type sets valueB to 3.
     */
    public void accept(com.mirafen.collation.Cell value) {
        switch (value.type) {
        case 1:
            valueB = 0.0;
            valueA = value.value;
            break;
        case 3:
            valueB = 0.0;
            valueA = value.value == 0.0 ? 0.0 : 1.0;
            break;
        case 4:
            valueB = value.value;
            break;
        default:
            valueB = 3.0;
        }
    }
}
