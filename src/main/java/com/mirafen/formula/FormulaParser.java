/*
 * Parses formula text into a token list by recursive descent, keeping all parse state in fields.
 * parseFormula reads the option bits and the locale separators, then calls lex for the first token
 * and parseBinary for the whole expression. lex leaves each token and its payload in token,
 * literalBuf, cellOffset, refTarget and related fields, and parseOperand and parseFunctionCall
 * read them before the next lex call overwrites them. Code is emitted through a compiler borrowed
 * from the engine for one parse. optimizeResult then checks the result's shape against the low
 * flag bits and may rebuild it as a plain reference formula.
 */
package com.mirafen.formula;

import com.mirafen.CellException;
import com.mirafen.biff.CellVisitor;
import com.mirafen.biff.DefinedName;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeParser;
import com.mirafen.biff.ReferenceException;
import com.mirafen.biff.Region;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.TableDefinition;
import com.mirafen.biff.TableIndex;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CharRangeTable;
import com.mirafen.collation.Cell;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.ParseContext;
import com.mirafen.collation.SortKey;
import com.mirafen.collation.Separator;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fields from token to cellOffset form the scratch state of the current token. lex overwrites
 * them and parseOperand consumes them, so their values hold only until the next lex call.
 */
class FormulaParser extends ReferenceCursor {
    /** Link of the engine's pool of idle instances. */
    FormulaParser next;
    /**
     * Raw option bits from parseFormula. optimizeResult treats bits 0x7FF as the result shapes the
     * caller accepts: a single cell needs any of 0x7, an area any of 0x6, a region or operand list
     * 0x4, and other lone operands 0x8 or 0x10. Bit 0x800 turns off the reference-chain check.
     */
    int flags;
    boolean arrayFlag;
    boolean allowUndefined;
    boolean rowMode;
    boolean useDefaultSheet;
    boolean sheetFromCell;
    boolean noRelativeOffset;
    boolean allowErrors;
    /**
     * Operand class the current context asks for. It is 64 at top level in row mode and 32
     * otherwise; inside a function call it comes from argClass for each argument. adjustStyle
     * moves reference and function tokens toward it.
     */
    short styleCode;
    boolean forceStyle;
    /**
     * Code of the last token lex read. Codes from 16385 up are structural: 16385 is '(', 16386 is
     * ')', 16387 is an argument separator, 16388 is an operator (held in nameMatch), 16392 is '{'
     * and 16393 is end of input. Lower codes are operands whose payload sits in other fields.
     */
    short token;
    /**
     * Depth of open function-call parentheses. lex reports the argument separator as 16387 only
     * while this is nonzero. At top level, or inside grouping parentheses (which reset it to 0),
     * the separator is left to matchCustomToken, which can match it as an operator.
     */
    int nestingLevel;
    /**
     * Operator that lex matched for token 16388; parseBinary reads its priority, prefix, postfix
     * and spaced settings.
     */
    Operator nameMatch;
    AnalysisFunction currentFunc;
    /**
     * Sheet index range chosen by the last sheet prefix, with refStart <= refEnd after
     * parseSheetRef. A value of -1 marks a book found only through lookupSheet with no matching
     * sheet; -2 marks a reference to the workbook as a whole.
     */
    int refStart;
    int refEnd;
    /**
     * First error code raised during the current parse; parseFormula resets it to 0, and callers
     * read it after the exception.
     */
    short errorCode;
    RangeRef2 refTarget;
    /**
     * Suggested format index for the result, written to the caller's array[0]; -1 means none. It
     * comes from the first referenced cell that has a format (hasResult then blocks later ones) or
     * from the called function's formatHint.
     */
    short resultIndex;
    boolean hasResult;
    DefinedName currentBinding;
    PluginRef nameRef;
    com.mirafen.formula.DefinedName funcRef;
    /**
     * Coordinates of the last reference matched, with relative parts stored as offsets from the
     * start cell. optimizeResult also uses it as an output buffer when it rebuilds a reference.
     */
    Range cellOffset;
    StringParser lexer;
    CharRangeTable charTable;
    StringSink stringBuf;
    Cell literalBuf;
    RangeParser refFlags;
    CalcEngine engine;
    ExprCompiler emitter;
    ParseContext formulaSpec;
    SortedRangeIndex funcTable;
    Separator colSeparator;
    Separator altColSeparator;
    Separator rowSeparator;
    /**
     * Characters the union operator (code 16) is matched against in matchCustomToken, in place of
     * the operator's own text.
     */
    char[] separators;
    /**
     * Class (32, 64 or 96) of the last emitted operand or operator, set after each emit.
     */
    int resultStyle;
    /**
     * When set, lex offers unmatched operand text to it and skips sheet references, plain
     * references and names. Array constants and restricted functions then raise error 18.
     */
    CellVisitor tableRef;
    /**
     * Array state: 0 when array evaluation is off, and 1 where the context itself takes an array
     * (top level outside row mode, or an array argument). It is 2 inside operands nested under
     * such a context. adjustStyle reads it to decide whether to raise or lower a token's class.
     */
    int arrayState;
    /**
     * Whether the current operand position applies implicit intersection. It is true everywhere
     * outside row mode; in row mode it is true only under arrayFlag, as set in parseFunctionCall.
     * adjustStyle raises function tokens to class 96 when it is set.
     */
    boolean implicitIntersect;
    FormulaParser parentParser;
    boolean arrayFormula;
    TableIndex tableIndex;
    boolean dirty;

    FormulaParser(final CalcEngine engine) {
        this.dirty = false;
        this.engine = engine;
        this.cellOffset = new Range();
        this.lexer = new StringParser(this.engine.host);
        this.stringBuf = new StringSink();
        this.literalBuf = new Cell();
        this.refFlags = new RangeParser();
        this.charTable = this.lexer.charTable;
    }

    /**
     * Records only the first code of a parse and always throws, so no caller continues past a
     * call. Callers find the reason in errorCode.
     */
    void raiseError(final short errorCode) throws ReferenceException {
        if (this.errorCode == 0) {
            this.errorCode = errorCode;
        }
        throw new ReferenceException(ReferenceException.BAD_STYLE);
    }

    /**
     * Rebuilt from every sheet's tables on each parse, so structured references see the current
     * tables. It stays null when no sheet has a table, and a null index makes lex skip
     * matchStructuredRef.
     */
    void indexTables() {
        if (this.source != null) {
            this.tableIndex = null;
            final int count = this.source.getSheetCount();
            final ArrayList<TableDefinition> list = new ArrayList<TableDefinition>();
            final HashMap<String, List<TableDefinition>> map = new HashMap<String, List<TableDefinition>>();
            for (int i = 0; i < count; ++i) {
                TableIndex.collect(this.source.getSheet(i).getTables(), list, map);
            }
            if (list.size() > 0) {
                this.tableIndex = new TableIndex(list, map);
            }
        }
    }

    void emitName(final Operator operator) {
        this.emitter.emitFunc(operator, this.defaultOffset());
    }

    /**
     * Parses one formula and returns its compiled form, or throws ReferenceException when the text
     * is not exactly one complete expression. The emitter is borrowed for the call and released in
     * the finally block, also on failure. array[0] receives resultIndex from that finally block on
     * every exit.
     */
    FormulaCell parseFormula(final StringParser string, int flags, final short[] array, final ParseContext formulaSpec) throws ReferenceException {
        // this flag value marks an array formula and is turned back into plain flags
        if (flags == -12288) {
            // Negating -12288 gives 12288, which is 0x3000. That sets the row-mode bit 0x2000 and
            // the allowUndefined bit 0x1000, so an array formula is parsed in row mode with
            // undefined names allowed.
            flags = -flags;
            this.arrayFormula = true;
        }
        else {
            this.arrayFormula = false;
        }
        this.flags = flags;
        this.emitter = this.engine.acquireGraphics();
        try {
            this.indexTables();
            this.resultIndex = -1;
            this.hasResult = false;
            this.arrayFlag = ((flags & 0x4000) != 0x0);
            this.emitter.setup(this.arrayFlag);
            this.errorCode = 0;
            this.lexer.set(string);
            this.rowMode = ((flags & 0x2000) != 0x0);
            this.useDefaultSheet = ((flags & 0x100000) != 0x0);
            this.noRelativeOffset = ((flags & 0x200000) != 0x0);
            this.sheetFromCell = (0x0 != (flags & 0x10000));
            // Outside row mode the top level asks for class 32 with array state 1; in row mode it
            // asks for class 64 with array state 0.
            this.styleCode = (this.rowMode ? (short)64 : (short)32);
            this.allowUndefined = ((flags & 0x1000) != 0x0);
            this.forceStyle = false;
            this.allowErrors = ((flags & 0x40000) != 0x0);
            this.implicitIntersect = !this.rowMode;
            this.arrayState = (this.rowMode ? 0 : 1);
            this.formulaSpec = formulaSpec;
            // When isAnyRefType accepts the locale code, fixed separators replace the locale's
            // own: ',' both separates arguments and acts as union, and ';' separates array rows.
            if (!FormulaCodec.isAnyRefType(this.formulaSpec.localeCode)) {
                this.colSeparator = this.formulaSpec.argSeparator;
                this.separators = this.formulaSpec.separatorChars;
                this.altColSeparator = this.formulaSpec.unionSeparator;
                this.rowSeparator = this.formulaSpec.rowSeparator;
            }
            else {
                this.colSeparator = (this.altColSeparator = new Separator(this.engine.host, formulaSpec.sheetCode, ','));
                this.rowSeparator = new Separator(this.engine.host, formulaSpec.sheetCode, ';');
                (this.separators = new char[1])[0] = ',';
            }
            this.funcTable = SortedRangeIndex.getOrCreate(this.engine.host, formulaSpec.sheetCode);
            this.nestingLevel = 0;
            // lex returns false on empty input. Success also requires the expression to end
            // exactly at end of input (16393), so text left over, as in 1), reaches the throw
            // below.
            if (this.lex((short) 0)) {
                this.parseBinary(9);
                if (this.token == 16393) {
                    // Bit 0x8000 asks the emitter to flush pending output before the result is
                    // finished and checked.
                    if ((flags & 0x8000) != 0x0) {
                        this.emitter.flushPending();
                    }
                    return this.optimizeResult();
                }
            }
        }
        finally {
            if (this.emitter != null) {
                this.engine.releaseGraphics(this.emitter);
            }
            this.emitter = null;
            if (array != null) {
                array[0] = this.resultIndex;
            }
        }
        throw new ReferenceException(ReferenceException.BAD_STYLE);
    }

    /**
     * Checks the finished formula against the result shapes allowed by bits 0x7FF and returns it
     * unchanged when it fits. It tries three shapes: references joined by union, a single operand,
     * and operands joined by union (only with bit 0x4). If none fits, the formula is evaluated at
     * the start cell and rebuilt as a plain cell, area or region reference, or INVALID_RESULT is
     * thrown.
     */
    private FormulaCell optimizeResult() throws ReferenceException {
        final FormulaCell formulaCell = this.emitter.finish();
        if ((this.flags & 0x7FF) == 0x0) {
            return formulaCell;
        }
        checks: {
            // A reference chain is evaluated to learn its real shape. Bit 0x800 skips this step,
            // and such formulas go on to the later checks.
            if (formulaCell.head.isReference() && (this.flags & 0x800) == 0x0) {
                // references must alternate with union operators
                Token separator;
                for (Token next = formulaCell.head.next; next != null; next = separator.next) {
                    if (!next.isReference()) {
                        break checks;
                    }
                    separator = next.next;
                    if (separator == null || separator.opcode != 16) {
                        break checks;
                    }
                }
                final CellRange range = (CellRange)this.engine.evaluate(formulaCell, this.format, this.getStartRow(), this.getStartColumn(), false);
                // For A1 with flags 0x1, 0x1 & 0x7 is nonzero and the formula is kept. With only
                // 0x8 it falls through, and the rebuild below also rejects a single cell, so
                // INVALID_RESULT is thrown.
                if (range.isSingleCell()) {
                    if ((this.flags & 0x7) == 0x0) {
                        break checks;
                    }
                }
                else if (range.isArea() || range.isSelection()) {
                    if ((this.flags & 0x6) == 0x0) {
                        break checks;
                    }
                }
                else if (range.isRegion()) {
                    if ((this.flags & 0x4) == 0x0) {
                        break checks;
                    }
                }
                else {
                    break checks;
                }
                return formulaCell;
            }
            // A one-token operand is accepted by its kind: a cell operand needs any of bits 0x7,
            // an area any of 0x6, opcode class 32 bit 0x10, and other operands without basic flags
            // bit 0x8.
            if (formulaCell.head.next == null && formulaCell.head.isOperand()) {
                if (formulaCell.head.isCellOperand()) {
                    if ((this.flags & 0x7) != 0x0) {
                        return formulaCell;
                    }
                }
                else if (formulaCell.head.isAreaOperand()) {
                    if ((this.flags & 0x6) != 0x0) {
                        return formulaCell;
                    }
                }
                else if (formulaCell.head.getOpcodeClass() == 32) {
                    if ((this.flags & 0x10) != 0x0) {
                        return formulaCell;
                    }
                }
                else if (formulaCell.hasNoBasicFlags() && (this.flags & 0x8) != 0x0) {
                    return formulaCell;
                }
            }
            else {
                // Several operands pass only with bit 0x4, and the loop demands operand, union,
                // operand and so on to the very end.
                if (!formulaCell.head.isOperand() || (this.flags & 0x4) == 0x0) {
                    break checks;
                }
                Token following;
                for (Token next2 = formulaCell.head.next; next2 != null; next2 = following.next) {
                    if (!next2.isOperand()) {
                        break checks;
                    }
                    following = next2.next;
                    if (following == null || following.opcode != 16) {
                        break checks;
                    }
                }
                return formulaCell;
            }
        }
        // Released here because the rebuild below does not use it. Nulling the field keeps
        // parseFormula's finally block from releasing it a second time.
        this.engine.releaseGraphics(this.emitter);
        this.emitter = null;
        // Evaluates at the start cell and re-encodes the resulting range directly. For example, a
        // formula whose value is one cell becomes a plain reference to that cell when any of bits
        // 0x7 is set.
        final CellRange range2 = (CellRange)this.engine.evaluate(formulaCell, this.format, this.getStartRow(), this.getStartColumn(), false);
        if (range2.isSingleCell()) {
            if ((this.flags & 0x7) != 0x0) {
                range2.fillRange(this.cellOffset);
                return (FormulaCell)this.engine.buildFormula(range2.getSheet(), this.source, this.cellOffset);
            }
        }
        else if (range2.isArea() || range2.isSelection()) {
            if ((this.flags & 0x6) != 0x0) {
                range2.fillRange(this.cellOffset);
                return (FormulaCell)this.engine.buildFormula(range2.getSheet(), this.source, this.cellOffset);
            }
        }
        else if (range2.isRegion() && (this.flags & 0x4) != 0x0) {
            final Region n = range2.getRegion();
            return (FormulaCell)this.engine.buildRegionFormula(range2.getSheet(), this.source, n);
        }
        throw new ReferenceException(BadArgumentException.INVALID_RESULT);
    }

    /**
     * Moves past an operator to its operand. A ')' or an argument separator right after an
     * operator, as in 1+), is error 1.
     */
    void advance() throws ReferenceException {
        this.lex((short)0);
        if (this.token == 16386 || this.token == 16387) {
            this.raiseError((short)1);
        }
    }

    /**
     * Parses an expression whose operators have priority up to n, with operands at level 0. A
     * prefix operator of priority n recurses at the same level, so repeated prefixes nest.
     * Otherwise the left side is parsed at n-1, and the loop takes each following operator of
     * priority n, grouping left to right: a-b-c emits a, b, -, c, -. Operators are always emitted
     * after their operands.
     */
    void parseBinary(final int n) throws ReferenceException {
        if (this.token == 16388 && n == this.nameMatch.priority && this.nameMatch.prefix) {
            final Operator nameMatch = this.nameMatch;
            this.advance();
            this.parseBinary(n);
            this.emitName(nameMatch);
            this.resultStyle = (nameMatch.spaced ? 32 : 64);
        }
        else {
            if (n > 0) {
                this.parseBinary(n - 1);
            }
            else {
                // Operands under an operator see array state 2 instead of 1, restored afterwards,
                // so adjustStyle can tell nested operands from the top of an array context.
                final int arrayState = this.arrayState;
                this.arrayState = ((arrayState != 0) ? 2 : 0);
                this.parseOperand();
                this.arrayState = arrayState;
            }
            while (this.token == 16388 && n == this.nameMatch.priority) {
                final Operator nameMatch2 = this.nameMatch;
                // A postfix operator has no right operand. lex(1) lets the next token be another
                // operator, including a space read as intersection.
                if (nameMatch2.postfix) {
                    this.emitName(nameMatch2);
                    this.resultStyle = (nameMatch2.spaced ? 32 : 64);
                    this.lex((short)1);
                }
                else {
                    final int arrayState2 = this.arrayState;
                    this.arrayState = ((arrayState2 != 0) ? 2 : 0);
                    this.advance();
                    if (n > 0) {
                        this.parseBinary(n - 1);
                    }
                    else {
                        this.parseOperand();
                    }
                    this.arrayState = arrayState2;
                    this.emitName(nameMatch2);
                    this.resultStyle = (nameMatch2.spaced ? 32 : 64);
                }
            }
        }
    }

    /**
     * Returns 0, so every emit call in this class receives offset 0.
     */
    int defaultOffset() {
        return 0;
    }

    /**
     * Takes the format of the referenced cell as the result format hint, at most once per parse.
     * Relative parts of cellOffset are offsets from the start cell, so they are added back and
     * wrapped to 20 row bits and 14 column bits. Start row 10 with a stored top of 0xFFFFD gives
     * (10 + 0xFFFFD) & 0xFFFFF = 7.
     */
    void resolveReference(final Sheet2 sheet) {
        if (sheet != null && !this.hasResult) {
            final com.mirafen.biff.Cell cell = sheet.getCell(this.refFlags.isTopAnchored() ? ((this.getStartRow() + this.cellOffset.getTop2()) & 0xFFFFF) : this.cellOffset.getTop2(), this.refFlags.isLeftAnchored() ? ((this.getStartColumn() + this.cellOffset.getLeft()) & 0x3FFF) : this.cellOffset.getLeft());
            if (cell != null) {
                this.resultIndex = (short)sheet.getWorkbook().indexOfFormat(cell.getFormat().getFormatRef());
                // A negative index from indexOfFormat leaves hasResult false, so a later reference
                // can still supply the hint.
                this.hasResult = (this.resultIndex >= 0);
            }
        }
    }

    /**
     * Uses the current function's formatHint when no format has been found yet. The hint values 18
     * and 19 are not used as they stand but are mapped through defaultIndex(false) and
     * defaultIndex(true).
     */
    void resolveSpecialFunction() {
        if (this.currentFunc != null && this.resultIndex < 0) {
            this.resultIndex = this.currentFunc.formatHint;
            switch (this.resultIndex) {
                case 18: {
                    this.resultIndex = this.source.getCollationSource().getFormats().defaultIndex(false);
                    break;
                }
                case 19: {
                    this.resultIndex = this.source.getCollationSource().getFormats().defaultIndex(true);
                    break;
                }
            }
        }
    }

    /**
     * Emits one operand from the token lex left, then reads the next token in operator position.
     * Tokens below 16385 are first mapped by normalizeType. Each case reads the payload lex
     * stored: literalBuf for literals, cellOffset and refFlags for references, refTarget for
     * sheet-qualified ones. Each sets resultStyle to the class of what it emitted.
     */
    void parseOperand() throws ReferenceException {
        boolean b = true;
        tokenSwitch:
        switch ((this.token >= 16385) ? this.token : normalizeType(this.token)) {
            // String (23), number (28), boolean (29) and error (31) literals, as lex stores them
            // in literalBuf.
            case 23:
            case 28:
            case 29:
            case 31: {
                this.emitter.emitOp(this.literalBuf, this.defaultOffset());
                this.resultStyle = 64;
                break;
            }
            case 2464: {
                this.emitter.emitVar(this.funcRef, this.token, this.defaultOffset());
                this.resultStyle = 32;
                break;
            }
            // A function or name call prepared by the matchers. The format hint is taken before
            // the arguments are parsed, while currentFunc still names this function.
            case 33:
            case 34: {
                this.resolveSpecialFunction();
                this.parseFunctionCall();
                break;
            }
            case 6424: {
                final boolean b2 = false;
                final boolean b3 = false;
                final boolean b4 = false;
                final boolean b5 = false;
                final int tableId = this.tableIndex.tableId;
                final int firstColumn = this.tableIndex.firstColumn;
                final int lastColumn = this.tableIndex.lastColumn;
                final int itemFlags = this.tableIndex.itemFlags;
                final int options = this.tableIndex.options;
                this.emitter.emitCallFull(this.refTarget, tableId, firstColumn, lastColumn, itemFlags, options, this.cellOffset.getTop2(), this.cellOffset.getLeft(), this.cellOffset.getBottom(), this.cellOffset.getRight(), !this.noRelativeOffset && b5, !this.noRelativeOffset && b3, !this.noRelativeOffset && b4, !this.noRelativeOffset && b2, (short)59, this.defaultOffset());
                this.resultStyle = 32;
                break;
            }
            // Sheet-qualified cell forms. When refStart names an existing sheet of the target
            // workbook, that sheet supplies the format hint.
            case 58:
            case 60: {
                this.emitter.emitCall(this.refTarget, this.cellOffset.getTop2(), this.cellOffset.getLeft(), !this.noRelativeOffset && this.refFlags.isTopAnchored(), !this.noRelativeOffset && this.refFlags.isLeftAnchored(), this.token, this.defaultOffset());
                this.resultStyle = 32;
                if (this.refTarget.store.sheet != null && this.refStart >= 0 && this.refStart < this.refTarget.store.sheet.getSheetCount()) {
                    this.resolveReference(this.refTarget.store.sheet.getSheet(this.refStart));
                    break;
                }
                break;
            }
            case 36: {
                this.emitter.emitBranch(this.cellOffset.getTop2(), this.cellOffset.getLeft(), !this.noRelativeOffset && this.refFlags.isTopAnchored(), !this.noRelativeOffset && this.refFlags.isLeftAnchored(), this.token, this.defaultOffset());
                this.resultStyle = 32;
                this.resolveReference(this.format);
                break;
            }
            case 37: {
                this.emitter.emitSwitch(this.cellOffset.getTop2(), this.cellOffset.getLeft(), this.cellOffset.getBottom(), this.cellOffset.getRight(), !this.noRelativeOffset && this.refFlags.isTopAnchored(), !this.noRelativeOffset && this.refFlags.isLeftAnchored(), !this.noRelativeOffset && this.refFlags.isBottomAnchored(), !this.noRelativeOffset && this.refFlags.isRightAnchored(), this.token, this.defaultOffset());
                this.resultStyle = 32;
                this.resolveReference(this.format);
                break;
            }
            case 2176: {
                this.emitter.emitTriple(this.token, this.tableRef.getIndex(), this.defaultOffset());
                this.resultStyle = 64;
                break;
            }
            case 2688: {
                this.resultStyle = 64;
                break;
            }
            // Parenthesised subexpression. nestingLevel is 0 inside, so a separator is not taken
            // as an argument separator of an enclosing call, and it is restored afterwards. An
            // empty () is error 1 and a missing ')' is error 2.
            case 16385: {
                final int nestingLevel = this.nestingLevel;
                this.nestingLevel = 0;
                this.lex((short)0);
                if (this.token == 16386) {
                    this.raiseError((short)1);
                }
                this.parseBinary(9);
                if (this.token != 16386) {
                    this.raiseError((short)2);
                }
                this.emitter.bumpDepth();
                this.nestingLevel = nestingLevel;
                break;
            }
            case 59: {
                this.emitter.emitCallEx(this.refTarget, this.cellOffset.getTop2(), this.cellOffset.getLeft(), this.cellOffset.getBottom(), this.cellOffset.getRight(), !this.noRelativeOffset && this.refFlags.isTopAnchored(), !this.noRelativeOffset && this.refFlags.isLeftAnchored(), !this.noRelativeOffset && this.refFlags.isBottomAnchored(), !this.noRelativeOffset && this.refFlags.isRightAnchored(), this.token, this.defaultOffset());
                this.resultStyle = 32;
                this.resultStyle = 32;
                if (this.refTarget.store.sheet != null && this.refStart >= 0 && this.refStart < this.refTarget.store.sheet.getSheetCount()) {
                    this.resolveReference(this.refTarget.store.sheet.getSheet(this.refStart));
                    break;
                }
                break;
            }
            case 35: {
                this.emitNameRef(false);
                this.resultStyle = 32;
                break;
            }
            case 57: {
                this.emitNameRef(true);
                this.resultStyle = 32;
                break;
            }
            // Array constant in braces. It holds only literals, with columns split by
            // altColSeparator and rows by rowSeparator, and it ends at '}'. Every row must match
            // the first row's width, so {1,2;3} fails at the second row (1 column against 2) with
            // error 1.
            case 16392: {
                if (this.tableRef != null) {
                    this.raiseError((short)18);
                }
                int n = 0;
                int n2 = 0;
                int n3 = 0;
                final ArrayBlock array = new ArrayBlock();
                while (true) {
                    this.lex((short)0);
                    switch (this.token) {
                        case 23:
                        case 28:
                        case 29:
                        case 31: {
                            // The block grows on demand: the item at row n, column n3 needs at
                            // least n+1 rows and n3+1 columns.
                            if (n >= array.getRowCount() || n3 >= array.getColumnCount()) {
                                array.resize(n + 1, n3 + 1);
                            }
                            array.getItem(n, n3).setFrom(this.literalBuf);
                            ++n3;
                            this.lexer.skipSpaces();
                            final short q = this.lexer.next();
                            if (q != this.altColSeparator.value) {
                                if (q != this.rowSeparator.value && q != 125) {
                                    this.raiseError((short)1);
                                    break;
                                }
                                // n counts finished rows, and the first row fixes the width n2
                                // that later rows must match.
                                if (n++ == 0) {
                                    n2 = n3;
                                }
                                else if (n3 != n2) {
                                    this.raiseError((short)1);
                                }
                                // closing brace ends the array constant
                                if (q == 125) {
                                    this.emitter.emitRef(array, true, this.adjustStyle(this.currentFunc, (short)64), this.defaultOffset());
                                    this.resultStyle = 96;
                                    break tokenSwitch;
                                }
                                n3 = 0;
                                break;
                            }
                            break;
                        }
                        default: {
                            this.raiseError((short)1);
                            return;
                        }
                    }
                }
            }
            // A separator or ')' where an operand was expected, such as an argument slot handed on
            // by parseFunctionCall. Nothing is emitted, and because b is false the token is left
            // for the caller rather than read past.
            case 16386:
            case 16387: {
                b = false;
                break;
            }
            default: {
                this.raiseError((short)1);
                break;
            }
        }
        if (b) {
            this.lex((short)1);
        }
    }

    /**
     * Appends a name operand. False uses the local binding in currentBinding. True builds a node
     * tied to the refTarget link store and nameRef, as used for names reached through another
     * workbook and for add-in function names.
     */
    void emitNameRef(final boolean b) {
        if (!b) {
            this.emitter.appendNode(new FunctionNode(this.currentBinding, this.token, this.defaultOffset()), 1);
        }
        else {
            this.emitter.appendNode(new CellRefNode(this.refTarget.store, this.currentBinding, this.nameRef, this.token, this.defaultOffset()), 1);
        }
    }

    /**
     * Parses the parenthesised argument list after a function token and emits the call. For each
     * argument it sets styleCode, forceStyle, arrayState and implicitIntersect from the function's
     * argument description and restores them afterwards, so nested calls keep their own settings.
     * Argument counts are checked against minArgs and maxArgs, except for add-in functions
     * (EXTERNAL), which take any count.
     */
    void parseFunctionCall() throws ReferenceException {
        final AnalysisFunction currentFunc = this.currentFunc;
        final boolean b = currentFunc.functionIndex == AnalysisFunction.EXTERNAL;
        // An add-in named sumifs, compared without case, gets class 32 for every argument instead
        // of per-argument classes.
        final boolean b2 = currentFunc.functionIndex == AnalysisFunction.EXTERNAL && this.currentBinding != null && this.currentBinding.getName() != null && this.currentBinding.getName().equalsIgnoreCase("sumifs");
        final short j = currentFunc.functionIndex;
        final short token = this.token;
        int n = 0;
        ++this.nestingLevel;
        final short styleCode = this.styleCode;
        if (this.tableRef != null && currentFunc.restricted) {
            this.raiseError((short)18);
        }
        // The function token must be followed directly by '(' (16385), else error 3.
        if (!this.lex((short)0) || this.token != 16385) {
            this.raiseError((short)3);
        }
        while (true) {
            if (b2) {
                this.styleCode = 32;
            }
            else {
                this.styleCode = currentFunc.argClass(n + 1);
            }
            this.forceStyle = currentFunc.forcesClass(n + 1);
            final int arrayState = this.arrayState;
            if (currentFunc.isArrayArg(n + 1)) {
                this.arrayState = 1;
            }
            else if (this.arrayState == 1) {
                this.arrayState = 2;
            }
            final boolean implicitIntersect = this.implicitIntersect;
            // Outside row mode intersection stays on. In row mode it holds only under arrayFlag,
            // where it carries over from the outer level or is turned on by an array argument.
            // Category 2 functions turn off both array state and intersection for their arguments.
            this.implicitIntersect = (!this.rowMode || (this.arrayFlag && (this.implicitIntersect || currentFunc.isArrayArg(n + 1))));
            if (currentFunc.category == 2) {
                this.arrayState = 0;
                this.implicitIntersect = false;
            }
            if (!this.lex((short)0)) {
                break;
            }
            // A ')' right after a separator: in f(1,) a second, empty argument is counted and
            // literal 22 is emitted for it. In f() n is 0, nothing is emitted, and a function
            // needing arguments stops here to fail with error 7 below.
            if (this.token == 16386) {
                if (n != 0) {
                    ++n;
                    this.emitter.emitLit((short)22, this.defaultOffset(), 1);
                }
                if (!b && n < currentFunc.minArgs) {
                    break;
                }
            }
            else if (!b && n == currentFunc.maxArgs) {
                this.raiseError((short)2);
            }
            else {
                // A separator in argument position is an empty argument and becomes literal 22,
                // unless it would fill the last allowed slot; parseBinary and parseOperand then
                // take it.
                if (this.token != 16387 || (!b && n + 1 >= currentFunc.maxArgs)) {
                    this.parseBinary(9);
                }
                else {
                    this.emitter.emitLit((short)22, this.defaultOffset(), 1);
                }
                ++n;
            }
            this.implicitIntersect = implicitIntersect;
            this.arrayState = arrayState;
            // Functions with index 1 and 100 get an extra instruction after each argument:
            // emitMark (for 1) or emitWide (for 100) after the first, and emitFrame after each
            // later one.
            if (j == 1 || j == 100) {
                if (n != 1) {
                    this.emitter.emitFrame();
                }
                else if (j == 1) {
                    this.emitter.emitMark();
                }
                else {
                    this.emitter.emitWide();
                }
            }
            if (this.token != 16387) {
                break;
            }
            if (!b && n == currentFunc.maxArgs) {
                this.raiseError((short)2);
            }
        }
        if (!b) {
            if (n < currentFunc.minArgs) {
                this.raiseError((short)7);
            }
            else if (n > currentFunc.maxArgs) {
                this.raiseError((short)2);
            }
        }
        if (this.token != 16386) {
            this.raiseError((short)2);
        }
        // Fixed-count functions are emitted without a count; others get n, plus one for an add-in,
        // whose name was emitted as an extra first operand. An add-in called with two arguments is
        // emitted with count 3.
        if (!b && currentFunc.minArgs == currentFunc.maxArgs) {
            this.emitter.emitUnary(j, token, this.defaultOffset());
            this.resultStyle = currentFunc.resultClass();
        }
        else {
            if (b) {
                ++n;
            }
            this.emitter.emitBinary(j, n, token, this.defaultOffset());
            this.resultStyle = currentFunc.resultClass();
        }
        this.styleCode = styleCode;
        this.forceStyle = false;
        --this.nestingLevel;
        // Nested calls overwrite currentFunc while the arguments are parsed, so it is put back for
        // callers that read this function.
        this.currentFunc = currentFunc;
    }

    /**
     * Reads the next token into token and the payload fields. n is 0 where an operand is expected
     * and 1 where an operator is. Only operand position tries literals, names and references; only
     * operator position takes a space as intersection. Returns false at end of input, where token
     * becomes 16393. Every token passes through adjustStyle before returning.
     */
    boolean lex(final short n) throws ReferenceException {
        final AnalysisFunction currentFunc = this.currentFunc;
        final int n2 = this.lexer.pos;
        // a space before the next token may be the intersection operator
        final boolean implicitIntersect = n == 1 && this.lexer.accept((short)32);
        this.lexer.skipSpaces();
        boolean b = true;
        final short r = this.lexer.peek();
        scan: {
            // Locale error names are tried before anything else, and only in operand position.
            if (n == 0 && this.lexer.matchAny(this.formulaSpec.errorNames)) {
                this.literalBuf.setError(this.lexer.matchedValue);
                this.token = 31;
            }
            else if (r == this.colSeparator.value && this.nestingLevel != 0) {
                this.token = 16387;
                this.lexer.advance();
            }
            else if (r == 123) {
                this.token = 16392;
                this.lexer.advance();
            }
            else if (r == 40) {
                // In operator position a space before '(' is the intersection operator. pos is set
                // just past the space, so the next lex reads the '(' again.
                if (implicitIntersect) {
                    this.token = 16388;
                    this.nameMatch = Operator.findByCode((short)15);
                    this.lexer.pos = n2 + 1;
                }
                else {
                    this.token = 16385;
                    this.lexer.advance();
                }
            }
            else if (r == 41) {
                this.token = 16386;
                this.lexer.advance();
            }
            else if (r == 34) {
                // String literal: a doubled quote stands for one quote, so "a""b" yields a"b.
                // Without a closing quote it is error 5, unless in an array formula, where end of
                // input closes it. A character arriving when more than 255 are already collected
                // is error 6. On these errors pos goes back to before the string.
                this.lexer.advance();
                final StringSink sink = this.literalBuf.beginString(0);
                while (true) {
                    short q;
                    if ((q = this.lexer.next()) == 0) {
                        if (!this.arrayFormula) {
                            this.lexer.pos = n2;
                            this.raiseError((short)5);
                        }
                        this.token = 23;
                        break;
                    }
                    else if (q == 34) {
                        if (this.lexer.peek() != 34) {
                            this.token = 23;
                            break;
                        }
                        this.lexer.advance();
                    }
                    else if (sink.length > 255) {
                        this.lexer.pos = n2;
                        this.raiseError((short)6);
                    }
                    sink.append(this.lexer.charAt(-1));
                }
            }
            else {
                // A '#'-prefixed error literal, accepted when allowErrors is set. If the text is
                // not one, pos is restored so the '#' can still match something else.
                if (this.allowErrors && r == 35) {
                    final int n3 = this.lexer.pos;
                    if (this.lexer.accept((short)35) && this.lexer.matchErrorLiteral()) {
                        this.literalBuf.setError(this.lexer.matchedValue);
                        this.token = 31;
                        break scan;
                    }
                    this.lexer.pos = n3;
                }
                if (r != 0) {
                    // Operator text is tried only when the character cannot start a name, so names
                    // win over operators that begin with a letter. A matched operator ends the
                    // scan with token 16388.
                    if (this.charTable.isNameStart(r) || !this.matchCustomToken(n)) {
                        if (n == 0) {
                            // Operand matchers run in fixed order and the first success wins:
                            // built-in functions, sheet-prefixed references (matchRange), plain
                            // references (matchDefinedName), structured table references, then
                            // names. When tableRef is set it shuts out references and names and
                            // gets its own turn; a number is the last try.
                            if (this.matchBuiltinFunction() || (this.tableRef == null && this.matchRange()) || (this.tableRef == null && this.matchDefinedName(false)) || (this.tableIndex != null && this.matchStructuredRef(this.source, null)) || (this.tableRef == null && this.matchWorkbookName(this.source, null))) {
                                break scan;
                            }
                            if (this.tableRef != null && this.tableRef.apply(this.lexer)) {
                                this.token = this.tableRef.getCode();
                                break scan;
                            }
                            if (this.literalBuf.parseNumber(this.lexer)) {
                                this.token = 28;
                                break scan;
                            }
                        }
                        else if (implicitIntersect) {
                            this.token = 16388;
                            this.nameMatch = Operator.findByCode((short)15);
                            this.lexer.pos = n2 + 1;
                            break scan;
                        }
                        // Nothing matched, so error 1 is raised with pos back at the token start.
                        this.lexer.pos = n2;
                        this.raiseError((short)1);
                        this.token = 16393;
                        b = false;
                    }
                }
                else {
                    this.token = 16393;
                    b = false;
                }
            }
        }
        this.token = this.adjustStyle(currentFunc, this.token);
        return b;
    }

    /**
     * Moves a token between classes 32, 64 and 96 by adding or subtracting 32. Only tokens whose
     * class bits (0x60) equal 64 are touched. The function tokens 65 and 66 follow the current
     * function's returnClass and category; others follow styleCode, arrayState, implicitIntersect
     * and forceStyle. For example, 68 becomes 100 when raised and 36 when lowered.
     */
    short adjustStyle(final AnalysisFunction analysisFunction, short token) {
        if ((token & 0x60) == 0x40) {
            final boolean b = token == 65 || token == 66;
            // In row mode without arrayFlag the token follows the requested styleCode. A bare 64
            // that would be lowered to 32 becomes 64 or 96 according to arrayState instead.
            if (this.rowMode && !this.arrayFlag) {
                if (this.styleCode == 96 && (!b || this.currentFunc.returnClass == 96)) {
                    token += 32;
                }
                else if (this.styleCode == 32 && (!b || this.currentFunc.returnClass == 32)) {
                    if ((token -= 32) == 32) {
                        token = ((this.arrayState == 0) ? (short)64 : (short)96);
                    }
                }
                else if (this.styleCode == 64 && !b && this.arrayState == 2) {
                    token += 32;
                }
                else if (token == 64 && !b && this.arrayState != 0) {
                    token = 96;
                }
            }
            else if ((b && this.currentFunc.category != 2 && (this.implicitIntersect || (this.styleCode == 96 && (this.currentFunc.returnClass == 96 || this.currentFunc.returnClass == 79)))) || (!b && (this.arrayState == 2 || this.styleCode == 96 || (token == 64 && this.arrayState == 1) || this.forceStyle))) {
                token += 32;
            }
            else if (this.styleCode == 32 && ((!b || (b && this.currentFunc.category == 2)) && ((this.arrayState == 0 && token != 64) || this.arrayState == 1))) {
                token -= 32;
            }
        }
        return token;
    }

    /**
     * Tries each operator from Operator.head against the text at the lexer, comparing case-folded
     * characters. The first operator that matches and fits the position wins: prefix operators
     * only where an operand is expected (n 0), others only after an operand. On success nameMatch
     * holds the operator and its text is consumed.
     */
    boolean matchCustomToken(final short n) {
        this.nameMatch = Operator.head;
        while (this.nameMatch != null) {
            final char[] array = (this.nameMatch.code != 16) ? this.nameMatch.text : this.separators;
            int n2;
            for (n2 = 0; n2 != array.length && this.charTable.fold(array[n2]) == this.lexer.peekAt(n2); ++n2) {}
            if (n2 == array.length && ((n != 0) ? (!this.nameMatch.prefix) : this.nameMatch.prefix)) {
                this.lexer.skip(n2);
                this.token = 16388;
                return true;
            }
            this.nameMatch = this.nameMatch.next;
        }
        return false;
    }

    /**
     * Checks the rest of one candidate name after its first character, which the caller already
     * compared. If '(' follows, possibly after spaces, it becomes a function token and currentFunc
     * is set: 66 for variable argument counts and add-ins, else 65. Otherwise a complete TRUE or
     * FALSE becomes a boolean literal. Nothing is consumed when it returns false.
     */
    boolean matchFunctionName(final AnalysisFunction currentFunc, final SortKey key) {
        int n = 1;
        short ch;
        while (true) {
            ch = this.lexer.peekAt(n);
            if (n == key.keys.length) {
                break;
            }
            if (key.keys[n] != this.charTable.fold((char)ch)) {
                return false;
            }
            ++n;
        }
        // The character right after the name. If it could continue a name, as in TRUEX, the text
        // is not a boolean literal.
        final boolean nameChar = this.charTable.isNameChar(ch);
        while (this.lexer.isSpaceAt(n)) {
            ++n;
        }
        if (this.lexer.peekAt(n) == 40) {
            this.currentFunc = currentFunc;
            if (currentFunc.functionIndex == AnalysisFunction.EXTERNAL) {
                // An add-in function is called through index 255 with its name as the first
                // operand, as a name found by lookup is (matchWorkbookName).
                this.token = 57;
                this.refTarget = this.engine.createLinkRef(this.engine.createLink(null, true, "", this.source), -2, -2);
                this.nameRef = this.refTarget.store.findOrAddLink(this.source.getCollationSource(), currentFunc.getName(), -1);
                this.currentBinding = null;
                this.emitNameRef(true);
            }
            // an add-in is called with a variable count (its name is the first operand)
            this.token = (currentFunc.varArgs || currentFunc.functionIndex == AnalysisFunction.EXTERNAL ? ((short)66) : 65);
            this.lexer.skip(n);
            return true;
        }
        // TRUE and FALSE without parentheses are boolean literals
        if (!nameChar) {
            if (currentFunc.functionIndex == 34) {
                this.literalBuf.setBoolean(true);
                this.token = 29;
                this.lexer.skip(n);
                return true;
            }
            if (currentFunc.functionIndex == 35) {
                this.literalBuf.setBoolean(false);
                this.token = 29;
                this.lexer.skip(n);
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the text up in two function-name tables sorted by first folded character, secondKeys
     * before firstKeys. Each table is scanned to the first name whose first character is not below
     * the input's, then every name sharing that character is tried with matchFunctionName. A
     * higher first character means that table has no match.
     */
    boolean matchBuiltinFunction() {
        final short r = this.charTable.fold(this.lexer.peekChar());
        final SortKey[] names = this.funcTable.secondKeys;
        final AnalysisFunction[] functions = this.funcTable.secondNodes;
        int i = 0;
    scan:
        while (i < names.length) {
            if (r <= names[i].keys[0]) {
                while (i < names.length) {
                    if (r != names[i].keys[0]) {
                        break scan;
                    }
                    if (this.matchFunctionName(functions[i], names[i])) {
                        return true;
                    }
                    ++i;
                }
                break;
            }
            ++i;
        }
        final SortKey[] altNames = this.funcTable.firstKeys;
        final AnalysisFunction[] altFunctions = this.funcTable.firstNodes;
        for (int j = 0; j < altNames.length; ++j) {
            if (r <= altNames[j].keys[0]) {
                while (j < altNames.length) {
                    if (r != altNames[j].keys[0]) {
                        return false;
                    }
                    if (this.matchFunctionName(altFunctions[j], altNames[j])) {
                        return true;
                    }
                    ++j;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Finds the first entry whose text matches at the parser and is followed by end of text or
     * ':'. A title that is only the start of a longer name is rejected, and pos is restored before
     * the next entry is tried.
     */
    private LinkText findArea(final Hyperlink hyperlink, final StringParser stringParser) {
        for (int i = 0; i < hyperlink.entryCount(); ++i) {
            final LinkText entry = hyperlink.entryAt(i);
            final int n = stringParser.pos;
            if (entry != null && stringParser.matchText(entry.text)) {
                switch (stringParser.peekChar()) {
                    case '\0':
                    case ':': {
                        return entry;
                    }
                    default: {
                        stringParser.pos = n;
                        continue;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves the bracketed book text when no open workbook has that name. It tries a known link
     * by name, then a number: 0 links the formula's own workbook, and other values use
     * getSheetAtIndex. Failing those, it creates a new link named by the text. Non-numeric text
     * that names no link gives null. The borrowed parser is recycled on every path after it is
     * taken.
     */
    private Hyperlink lookupSheet(final String s) {
        Hyperlink link = this.engine.findLinkByName(s);
        if (link != null) {
            return link;
        }
        final StringParser parser = this.engine.host.parserFor(s);
        if (!parser.parseInt()) {
            this.engine.host.recycle(parser);
            return null;
        }
        if (parser.intValue == 0) {
            link = this.engine.createLink(this.source, false, null, this.source);
            this.engine.host.recycle(parser);
            return link;
        }
        link = this.engine.getSheetAtIndex(parser.intValue);
        if (link != null) {
            this.engine.host.recycle(parser);
            return link;
        }
        this.engine.host.recycle(parser);
        return this.engine.createLink(null, false, s, this.source);
    }

    /**
     * Returns the engine's link for a workbook. On first use it creates the link with one entry
     * per sheet title in sheet order, which findArea later matches, and calls beginEvents; an
     * existing link is returned as it is.
     */
    private Hyperlink resolveSheet(final Workbook sheet) {
        Hyperlink link = this.engine.findLink(sheet);
        if (link == null) {
            link = this.engine.createLink(sheet, false, null, this.source);
            for (int i = 0; i < sheet.getSheetCount(); ++i) {
                link.addEntry(sheet.getSheet(i).getTitle());
            }
            this.engine.beginEvents();
        }
        return link;
    }

    /**
     * Parses a sheet prefix such as [Book]Sheet1:Sheet3 into a link and sets refStart and refEnd
     * to its sheet index range. The optional bracket part picks the workbook, from open workbooks
     * first and lookupSheet second; without it the formula's own workbook is used. Returns null
     * when the text names no known sheet.
     */
    private Hyperlink parseSheetRef(final StringParser stringParser) {
        Hyperlink hyperlink = null;
        final int n = stringParser.pos;
        boolean b = false;
        final int open = stringParser.indexOf((short)91);
        if (open >= 0) {
            stringParser.substring(0, open);
            final int close = stringParser.indexOf((short)93);
            if (close < 0) {
                return null;
            }
            // For [Book]S the brackets sit at 0 and 5, so the name starts at 1 and is close-1-open
            // = 4 characters long: Book.
            final String bookName = stringParser.substring(open + 1, close - 1 - open);
            final Workbook workbook = this.engine.cells.findWorkbook(bookName);
            if (workbook != null) {
                hyperlink = this.resolveSheet(workbook);
            }
            if (hyperlink == null) {
                hyperlink = this.lookupSheet(bookName);
                if (hyperlink == null) {
                    return null;
                }
                // b marks a book reached only through lookupSheet. Its sheets are not listed here,
                // so an unmatched sheet name is accepted below with both indexes set to -1.
                b = true;
            }
            stringParser.pos = close + 1;
        }
        else {
            hyperlink = this.resolveSheet(this.source);
        }
        final LinkText area = this.findArea(hyperlink, stringParser);
        if (area == null) {
            if (b) {
                this.refStart = (this.refEnd = -1);
                return hyperlink;
            }
            final Workbook workbook2;
            // With no bracket part and no sheet title matched, the whole prefix may still name a
            // workbook. Such references use -2 for both sheet indexes.
            if (stringParser.pos == n && (workbook2 = this.engine.cells.matchWorkbook(stringParser)) != null) {
                this.refStart = (this.refEnd = -2);
                return this.resolveSheet(workbook2);
            }
            return null;
        }
        else {
            LinkText linkText;
            if (stringParser.atEnd()) {
                linkText = area;
            }
            else {
                // findArea accepts a title only when end of text or ':' follows, so anything else
                // here contradicts it.
                if (stringParser.peek() != 58) {
                    throw new AssertionError();
                }
                stringParser.advance();
                linkText = this.findArea(hyperlink, stringParser);
                if (linkText == null) {
                    return null;
                }
            }
            hyperlink.entries.refresh();
            // Ordered so that refStart <= refEnd: Sheet3:Sheet1 with indexes 2 and 0 becomes 0..2.
            if ((this.refStart = area.getSheetIndex()) > (this.refEnd = linkText.getSheetIndex())) {
                final int refStart = this.refStart;
                this.refStart = this.refEnd;
                this.refEnd = refStart;
            }
            return hyperlink;
        }
    }

    /**
     * Parses a cell or area reference at the lexer into cellOffset and refFlags and sets the
     * token. It uses 68 for a cell and 69 for an area, or 90 and 91 when b says a sheet prefix is
     * present. useDefaultSheet qualifies an unprefixed reference with the current sheet.
     */
    boolean matchDefinedName(boolean b) {
        if (this.refFlags.parseAndAttach(this.lexer, this.cellOffset, true)) {
            if (!b && this.useDefaultSheet && this.format != null) {
                final int v = this.format.getIndex();
                this.refTarget = this.engine.createRangeRef(this.source, v, v, this.source);
                b = true;
            }
            this.token = (b ? ((short)90) : 68);
            // Relative parts are stored as offsets from the start cell, wrapped to 20 row bits and
            // 14 column bits. Row 7 seen from start row 10 is (7 - 10) & 0xFFFFF = 0xFFFFD.
            // noRelativeOffset keeps absolute coordinates.
            if (!this.noRelativeOffset) {
                if (this.refFlags.isTopAnchored()) {
                    this.cellOffset.setTop2((this.cellOffset.getTop2() - this.getStartRow()) & 0xFFFFF);
                }
                if (this.refFlags.isLeftAnchored()) {
                    this.cellOffset.setLeft2((this.cellOffset.getLeft() - this.getStartColumn()) & 0x3FFF);
                }
            }
            if (this.refFlags.isValid()) {
                this.token = (b ? ((short)91) : 69);
                if (!this.noRelativeOffset) {
                    if (this.refFlags.isBottomAnchored()) {
                        this.cellOffset.setBottom((this.cellOffset.getBottom() - this.getStartRow()) & 0xFFFFF);
                    }
                    if (this.refFlags.isRightAnchored()) {
                        this.cellOffset.setRight((this.cellOffset.getRight() - this.getStartColumn()) & 0x3FFF);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Collects a sheet prefix up to '!' into stringBuf, allowing a quoted form where '' stands for
     * one quote, as in 'It''s'!A1. It resolves the prefix with parseSheetRef and parses what
     * follows as a reference, a name or a number (token 60). On failure pos returns to the start,
     * so later matchers see the same text.
     */
    boolean matchRange() {
        boolean b = false;
        final int n = this.lexer.pos;
        boolean b2 = this.lexer.accept((short)39);
        this.stringBuf.clear();
        while (true) {
            short q = this.lexer.next();
            if (b2 && q == 39) {
                q = this.lexer.next();
                if (q == 39) {
                    this.stringBuf.append('\'');
                    continue;
                }
                // After a closing quote only '!' may follow; anything else means this is not a
                // sheet prefix.
                if (q != 33) {
                    break;
                }
                b2 = false;
            }
            if (!b2 && q == 33) {
                final StringParser parser = this.engine.host.parserForSink(this.stringBuf);
                final Hyperlink parseSheetRef = this.parseSheetRef(parser);
                if (parseSheetRef == null) {
                    final int open = parser.indexOf((short)91);
                    final int close = parser.indexOf((short)93);
                    // an unclosed workbook bracket: the '!' belongs to the name
                    if (open >= 0 && close < 0) {
                        this.engine.host.recycle(parser);
                        this.stringBuf.append(this.lexer.charAt(-1));
                        continue;
                    }
                }
                this.engine.host.recycle(parser);
                if (parseSheetRef != null) {
                    this.refTarget = this.engine.createLinkRef(parseSheetRef, this.refStart, this.refEnd);
                    b = (this.matchDefinedName(true) || this.matchWorkbookName(parseSheetRef.sheet, this.refTarget.store));
                    if (!b && (b = this.literalBuf.parseNumber(this.lexer))) {
                        this.token = 60;
                    }
                }
            }
            else if (q != 0) {
                this.stringBuf.append(this.lexer.charAt(-1));
                continue;
            }
            break;
        }
        if (!b) {
            this.lexer.pos = n;
        }
        return b;
    }

    /**
     * Records a name that does not exist yet as a new entry in the link's list, with the scope
     * sheet index or -1, and sets token 89.
     */
    private void defineName(final String s, final Hyperlink hyperlink, final Sheet2 sheet2) {
        (this.nameRef = new PluginRef(this.engine)).className = s;
        this.nameRef.index = ((sheet2 != null) ? sheet2.getIndex() : -1);
        hyperlink.links.add((Object)this.nameRef);
        this.token = 89;
    }

    /**
     * Matches a defined name of up to 255 name characters, including '_', '\', '.' and '?'. It
     * looks in the given workbook, or through the hyperlink when a sheet prefix or sheetFromCell
     * supplies one. A name in the formula's own workbook keeps its binding; one reached through
     * another workbook becomes a link entry. A name followed by '(' becomes a call (token 34)
     * after its name operand is emitted.
     */
    boolean matchWorkbookName(final Workbook sheet, Hyperlink hyperlink) {
        boolean b = false;
        int n = 0;
        final short r = this.lexer.peek();
        short ch;
        if (r == 95 || r == 92 || this.charTable.isNameStart(r)) {
            do {
                ch = this.lexer.peekAt(++n);
            } while ((this.charTable.isNameChar(ch) || ch == 95 || ch == 46 || ch == 92 || ch == 63 || this.charTable.isNameExtra(ch)) && n < 255);
        }
        if (n != 0) {
            final String s = new String(this.lexer.chars, this.lexer.pos, n);
            Sheet2 format = this.format;
            if (hyperlink == null && this.sheetFromCell) {
                this.refEnd = (this.refStart = this.format.getIndex());
                this.refTarget = this.engine.createRangeRef(sheet, this.refStart, this.refEnd, this.source);
                hyperlink = this.refTarget.store;
            }
            // A name gets a sheet scope only when the prefix names exactly one existing sheet. A
            // prefix over several sheets, or over a whole workbook, looks it up without one.
            if (hyperlink != null) {
                if (this.refStart >= 0 && this.refStart == this.refEnd && hyperlink.sheet != null) {
                    format = hyperlink.sheet.getSheet(this.refStart);
                }
                else {
                    format = null;
                }
            }
            if (sheet == null) {
                if (!this.allowUndefined) {
                    throw new AssertionError();
                }
                this.defineName(s, hyperlink, format);
                this.lexer.skip(n);
                this.lexer.skipSpaces();
                b = true;
            }
            else {
                // When the name is unknown and allowUndefined is set, it is created through
                // setCellText and looked up again. A CellException leaves it unknown.
                this.currentBinding = sheet.lookupName(s, format);
                if (this.currentBinding == null && this.allowUndefined) {
                    try {
                        sheet.setCellText(null, null, 0, 0, s, null, sheet.getCollationSource().context(536870912));
                        this.currentBinding = sheet.lookupName(s, format);
                    }
                    catch (CellException ex) {}
                }
                if (this.currentBinding != null) {
                    this.lexer.skip(n);
                    if (hyperlink != null) {
                        final DefinedName currentBinding = this.currentBinding;
                        if (hyperlink.sheet == this.source) {
                            this.nameRef = null;
                        }
                        else {
                            this.nameRef = hyperlink.findOrAddLink(sheet.getCollationSource(), s, (format != null) ? format.getIndex() : -1);
                            this.currentBinding = null;
                        }
                        // A name without a value is referenced at workbook level (-2, -2) rather
                        // than on a sheet range.
                        if (currentBinding.value == null && (this.refTarget.startCol != -2 || this.refTarget.endCol != -2)) {
                            this.refTarget = this.engine.createRangeRef(hyperlink.sheet, -2, -2, this.source);
                        }
                        this.token = 89;
                    }
                    else {
                        this.token = 67;
                    }
                    b = true;
                    // Name followed by '(': a prefixed name is called through function 255. A
                    // local name that is also a known add-in function, and not a command, is
                    // called as that add-in. Any other local name is called as itself through 255.
                    if (this.lexer.peek() == 40) {
                        if (hyperlink != null) {
                            this.currentFunc = AnalysisFunction.byIndex[255];
                            this.emitNameRef(true);
                        }
                        else if ((this.currentFunc = AnalysisFunction.lookup(this.funcTable, s, this.engine.host)) != null && !this.currentBinding.command) {
                            this.token = 57;
                            this.refTarget = this.engine.createLinkRef(this.engine.createLink(null, true, "", this.source), -2, -2);
                            this.nameRef = this.refTarget.store.findOrAddLink(sheet.getCollationSource(), s, -1);
                            this.currentBinding = null;
                            this.emitNameRef(true);
                        }
                        else {
                            this.currentFunc = AnalysisFunction.byIndex[255];
                            this.emitNameRef(false);
                        }
                        this.token = 34;
                    }
                }
                else if (hyperlink == null) {
                    // An unknown, unprefixed name followed by '(' may still be an add-in function
                    // that funcTable knows.
                    this.lexer.skip(n);
                    this.lexer.skipSpaces();
                    if (this.lexer.peek() == 40 && (this.currentFunc = AnalysisFunction.lookup(this.funcTable, s, this.engine.host)) != null) {
                        this.token = 57;
                        this.refTarget = this.engine.createLinkRef(this.engine.createLink(null, true, "", this.source), -2, -2);
                        this.nameRef = this.refTarget.store.findOrAddLink(sheet.getCollationSource(), s, -1);
                        this.currentBinding = null;
                        this.emitNameRef(true);
                        b = true;
                        this.token = 34;
                    }
                }
            }
        }
        return b;
    }

    /**
     * Matches a table reference in three forms: [Spec] inside the table containing the start cell,
     * Name[Spec] for a table found by name, or a bare table name. The bracket text goes to
     * tableIndex.resolve, whose bounds fill cellOffset, with a range on the table's sheet and
     * token 6424. For T[[x],[y]], j is 7, the length of [x],[y], and skipping j+n = 8 also
     * consumes the final ']'.
     */
    boolean matchStructuredRef(final Workbook sheet, final Hyperlink hyperlink) {
        boolean b = false;
        int n = 1;
        final int n2 = this.lexer.pos;
        int i = 0;
        int j = 0;
        TableDefinition table = null;
        final short r = this.lexer.peek();
        if (r == 91) {
            // startRow and startColumn locate the formula's own cell, so an unqualified [Spec]
            // works only inside a table.
            if (this.tableIndex.hasTableAt(this.format, this.startRow, this.startColumn)) {
                table = this.tableIndex.tableAt(this.format, this.startRow, this.startColumn);
                this.lexer.advance();
                j = this.findBracketEnd(this.lexer.pos, this.lexer.pos) - this.lexer.pos;
            }
        }
        else {
            short ch;
            if (r == 95 || r == 92 || this.charTable.isNameStart(r)) {
                do {
                    ch = this.lexer.peekAt(++i);
                } while ((this.charTable.isNameChar(ch) || ch == 95 || ch == 46 || ch == 92 || ch == 63 || this.charTable.isNameExtra(ch)) && i < 255);
            }
            if (i != 0) {
                final String s = new String(this.lexer.chars, this.lexer.pos, i);
                Sheet2 format = this.format;
                if (sheet != null) {
                    table = this.tableIndex.findTable(s);
                    if (table != null) {
                        this.lexer.skip(i);
                        b = true;
                        this.lexer.skipBlanks();
                        if (this.lexer.peek() == 91) {
                            this.lexer.advance();
                            j = this.findBracketEnd(this.lexer.pos, this.lexer.pos) - this.lexer.pos;
                        }
                        else {
                            // A bare table name has no brackets: n 0 and j 0 leave the text after
                            // it unconsumed and hand resolve an empty specification.
                            n = 0;
                        }
                    }
                }
            }
        }
        if (j >= 0 && table != null) {
            final Sheet2 sheet2 = table.getSheet();
            final StringParser parser = this.engine.host.parserFor(new String(this.lexer.chars, this.lexer.pos, j));
            final Range bounds = this.tableIndex.resolve(table, parser, this.startRow, this.startColumn);
            if (bounds == null) {
                // a column the table does not have: the reference is #REF! (error 4)
                this.literalBuf.setError((short)4);
                this.token = 31;
                this.lexer.skip(j + n);
                return true;
            }
            // The bounds from resolve replace cellOffset, and the range targets the table's sheet
            // in the formula's own workbook.
            this.cellOffset.setBounds2(bounds.getTop2(), bounds.getLeft(), bounds.getBottom(), bounds.getRight());
            b = true;
            final int v = sheet2.getIndex();
            this.refTarget = this.engine.createRangeRef(this.source, v, v, this.source);
            this.token = 6424;
            this.lexer.skip(j + n);
        }
        if (!b) {
            this.lexer.pos = n2;
        }
        return b;
    }

    /**
     * Returns the index of the ']' closing the bracket opened just before n2, and restores pos. n
     * is where the next '[' search starts and n2 where the next ']' search starts. While a '['
     * comes before the ']', both searches move past them. In T[[x],[y]] from index 2: '[' at 2
     * precedes ']' at 4, '[' at 6 precedes ']' at 8, then no '[' remains and ']' at 9 is returned.
     */
    int findBracketEnd(final int n, final int n2) {
        final int n3 = this.lexer.pos;
        this.lexer.pos = n;
        final int open = this.lexer.indexOf((short)91);
        final int n4 = open + 1;
        this.lexer.pos = n2;
        int close = this.lexer.indexOf((short)93);
        final int n5 = close + 1;
        // a nested bracket opens before this one closes: skip the inner pair
        if (open > 0 && open < close) {
            close = this.findBracketEnd(n4, n5);
        }
        this.lexer.pos = n3;
        return close;
    }
}
