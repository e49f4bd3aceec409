/*
 * Parses a run of item references against a worksheet, resolving field keys to the sheet's formula
 * chains rather than the model alone, and looks up the value they name. parse calls parseItems,
 * which reads references one at a time with apply and gathers each named item's chain and cell
 * into two parallel lists; text that is not a reference is gathered as literal text and matched as
 * a bare item name. buildFormula then hands those lists and any matched cell rule to the
 * worksheet. The flags from setRawMode, setResolveNames and setEvaluate take effect on the next
 * parse.
 */
package com.mirafen.pivot;

import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;

public class SheetFormulaParser extends FormulaParser {

    private Worksheet sheet;
    private SheetFormulaParser parent;
    private StringSink buffer;
    /**
     * Set through setResolveNames; lets tryMatchSpecial match names of the sheet's cell rules.
     */
    private boolean sheetBound;
    /**
     * lookupB and lookupA get one chain and one cell per named item found, added in pairs, and are
     * emptied at the start of each parseItems call.
     */
    private ChainNode.Builder lookupB;
    private PivotItem.Array lookupA;
    /**
     * Cell rule matched by tryMatchSpecial, or null.
     */
    private DataItem lookupItem;

    SheetFormulaParser(Worksheet worksheet) {
        super(worksheet.getModel(), false);
        sheet = worksheet;
        buffer = new StringSink();
    }

    Worksheet getSheet() {
        return sheet;
    }

    SheetFormulaParser getParent() {
        return parent;
    }

    void setParent(SheetFormulaParser value) {
        parent = value;
    }

    private boolean isSheetBound() {
        return sheetBound;
    }

    /**
     * Each pass empties the item list and reads one reference header. When one is read and names
     * an item, its chain and cell are added and the loop goes on; a positional item fails the
     * whole parse, and a header that adds no item, such as a rule name, is skipped. When none is
     * read, including after any exception, the rest is gathered as literal text. The parser taken
     * from the settings is released in every case.
     */
    boolean parseItems(StringSink text) {

        System.out.println("parseItems Warning!!!");
        if (lookupB == null) {
            lookupB = new ChainNode.Builder();
        }
        if (lookupA == null) {
            lookupA = new PivotItem.Array();
        }
        lookupB.clear();
        lookupA.clear();
        lookupItem = null;

        StringParser parser = getSettings().parserFor(text);
        try {
            while (true) {
                buffer.clear();
                clearItems();
                boolean parsed = false;
                try {
                    parsed = parseItemHeader(parser);
                } catch (Throwable e) {
                    // a failed header is read as plain text below
                }
                if (parsed == false) {
                    buffer.clear();
                    // readLiteral appends to buffer without clearing it, so each round tests a
                    // longer text; rounds go on while the text is not a rule name, or regardless
                    // once a rule was found. countMatches binds into the list emptied this pass,
                    // so a single match is item 0.
                    while (readLiteral(parser) && (buffer.length() > 0) && (lookupItem != null || (tryMatchSpecial(buffer) == false))) {
                        int matches = countMatches(buffer);
                        if (matches == 1) {
                            ParsedItem first = getItem(0);
                            FormulaChain chain = getSheet().getChain(first.getTarget()
                                                                .getIndex());
                            lookupB.add(chain);
                            lookupA.add(chain.getCellAt(first.getCell()
                                                        .getIndex()));
                            break;
                        } else if (matches > 1) {
                            return false;
                        }
                    }
                    // Succeeds only when no literal text is left over and the input is fully read.
                    return buffer.length() == 0 && parser.peekAt(0) == 0;
                }

                {
                    if (getItemCount() == 0) {
                        continue;
                    }
                    ParsedItem current = getItem(getIndex());
                    if (current.isEndless()) {
                        return false;
                    }
                    FormulaChain chain = getSheet().getChain(current.getTarget()
                                                        .getIndex());
                    lookupB.add(chain);
                    lookupA.add(chain.getCellAt(current.getCell()
                                                .getIndex()));

                }
            }
        } finally {
            getSettings().release(parser);
        }
    }

    /**
     * A '#' is read through parseToken only in resolved mode, where failing to read it is an
     * error; otherwise it makes the header fail without restoring the position. Any other text
     * goes to apply, and on false the position from before the skipped spaces is restored.
     */
    private boolean parseItemHeader(StringParser parser)
    throws ParseException {
        int index = parser.pos;
        parser.skipSpaces();
        if (parser.peek() == 35) {
            if (isResolved()) {
                if (parseToken(parser)) {
                    return true;
                }
                parser.pos = index;
                throw new ParseException(ParseException.MESSAGE);
            }

            {
                return false;
            }

        }

        {
            if (apply(parser)) {
                return true;
            }
            parser.pos = index;
            return false;
        }

    }

    /**
     * Appends a run of digits and then a run of other characters to buffer, skipping leading
     * spaces only while buffer is empty. It stops before the next digit or at the end and returns
     * whether anything was read; a quote or '[' returns false even when text was read.
     */
    private boolean readLiteral(StringParser parser) {
        StringSink text = buffer;
        boolean read = false;
        if (text.length() == 0) {
            parser.skipSpaces();
        }
        while (parser.isDigitAt(0)) {
            text.append(parser.take());
            read = true;
        }
        while (parser.isDigitAt(0) == false) {
            short ch = parser.peek();
            if (ch == 0) {
                return read;
            }

            {
                if (ch != 39 && ch != 91) {
                    text.append(parser.take());
                    read = true;
                    continue;
                }

            }

            return false;
        }

        return read;
    }

    com.mirafen.collation.Cell buildFormula() {
        return getSheet().appendItems(lookupItem, lookupB, lookupA);
    }

    @Override
    public void clear() {
        super.clear();
        lookupItem = null;
        sheetBound = false;
        result = null;
    }

    private boolean evaluate = true;
    private CellValue result;

    /**
     * In raw mode the references are kept as they are written: absolute, not resolved.
     */
    void setRawMode(boolean raw) {
        setAbsolute(raw);
    }

    void setResolveNames(boolean resolve) {
        setRestricted(resolve);
    }

    void setEvaluate(boolean evaluate) {
        this.evaluate = evaluate;
    }

    /**
     * Reads the references of the text and, when evaluating, looks the value they name up;
     * false when the text is not a list of references.
     */
    boolean parse(StringSink text) {
        result = null;
        if (!parseItems(text)) {
            return false;
        }
        if (evaluate) {
            com.mirafen.collation.Cell v = buildFormula();
            result = new CellValue();
            // No value from the worksheet is stored as error code 4; a type 4 result carries its
            // own code in value.
            if (v == null) {
                result.setError((short) 4);
            } else if (v.type == 4) {
                result.setError((short) v.value);
            } else {
                result.setNumber(v.value);
            }
        }
        return true;
    }

    /**
     * The value the last parse looked up, or null.
     */
    CellValue getResult() {
        return result;
    }

    @Override
    void setRestricted(boolean value) {
        sheetBound = value;
    }

    @Override
    int getCount() {
        return sheet.getChainCount();
    }

    @Override
    StringSink getKeyAt(int index) {
        return sheet.getChain(index)
               .getRangeOrDefault();
    }

    @Override
    StringSink resolveOffset(StringSink key, int index) {
        return sheet.getChain(sheet.indexOfKey(key))
               .getCellAt(index)
               .getRangeOrDefault();
    }

    @Override
    boolean hasKey(StringSink key) {
        // A key counts if either the model or the sheet's chains know it.
        return super.hasKey(key) || sheet.indexOfKey(key) != -1;
    }

    @Override
    boolean hasEntry(StringSink key, StringSink name) {
        return sheet.getChain(sheet.indexOfKey(key))
               .indexOfRange(name) != -1;
    }

    @Override
    boolean allowsDirect() {
        // False makes appendFormula write a named item as 'Item' alone unless another chain has an
        // item of the same name.
        return false;
    }

    @Override
    Cell lookupRoot(StringSink key) {
        return sheet.getChain(sheet.indexOfKey(key))
               .getModel();
    }

    /**
     * Tries the model first, then the chain's named ranges, returning the field of the matching
     * chain cell or null.
     */
    @Override
    CellValue findCell(StringSink key, StringSink name) {
        int index;
        CellValue value = super.findCell(key, name);
        if (value == null) {
            FormulaChain chain = sheet.getChain(sheet.indexOfKey(key));
            index = chain.indexOfRange(name);
            value = index >= 0 ? chain.getCell(index)
                 .getField() : null;
        }
        return value;
    }

    @Override
    void validateKey(StringSink key)
    throws ParseException {
        // With a current target set, the key's chain must belong to that target's model, or the
        // reference is rejected.
        if (getCurrentTarget() != null) {
            int index = sheet.indexOfKey(key);
            if (getCurrentTarget() != getSheet().getChain(index)
                    .getModel()) {
                throw new ParseException(ParseException.MESSAGE);
            }
        }
    }

    @Override
    TargetType getTargetType() {
        // With no items, the rule matched by tryMatchSpecial is returned as the target.
        if (getItemCount() == 0) {
            return lookupItem;
        }
        return super.getTargetType();
    }

    @Override
    boolean tryMatchSpecial(StringSink name) {
        if (isSheetBound()) {
            int index = sheet.getCellRules()
                         .indexOfKey(name);
            if (index != -1) {
                lookupItem = sheet.getCellRules()
                             .ruleAt(index);
                return true;
            }
        }
        return false;
    }
}
