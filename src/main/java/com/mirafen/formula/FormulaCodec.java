package com.mirafen.formula;

import com.mirafen.core.ExternSheet;
import com.mirafen.biff.FormulaSource;
import com.mirafen.biff.XmlPartFactory;
import com.mirafen.biff.Sheet2;

import java.io.File;
import java.io.IOException;

class FormulaCodec extends RecordBuffer implements com.mirafen.biff.SheetLoader, com.mirafen.biff.Drawing {

    public FormulaCell[] formatBuffer;
    CalcEngine book;
    ExprCompiler evaluator;
    SortedRangeIndex styles;
    int tokenEnd;
    com.mirafen.collation.Cell buffer;
    Hyperlink currentSheet;
    Hyperlink lastSheet;
    com.mirafen.collation.TypedList sheets;
    com.mirafen.collation.TypedList ranges;
    com.mirafen.collation.TypedList externs;
    RangeRef2 lastRange;
    ExternSheet currentExtern;
    com.mirafen.collation.TypedList labels;
    com.mirafen.collation.TypedList titles;
    com.mirafen.collation.TypedList comments;
    com.mirafen.collation.TypedList functions;
    int linkCount;
    int dataEnd;
    int endOffset;
    int nextIndex;
    byte[] scratch;
    Token placeholder;
    static com.mirafen.collation.Cell cifTest;

    @Override
    public com.mirafen.collation.AbstractArray newInstance(com.mirafen.collation.CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(com.mirafen.collation.CopyableValue const1, com.mirafen.collation.CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }

    public final int baseType() {
        return 0;
    }

    public com.mirafen.biff.FormulaSource getCell(int i, int iflags) {
        FormulaCell o = formatBuffer[i];
        if ((iflags & 0x8000) != 0) {
            o = evaluator.resolveRefs(o);
        }
        return o;
    }

    public byte[] getBytes() {
        return data;
    }

    public int getLength() {
        return tokenEnd;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public boolean isFlagged() {
        return valid;
    }

    public int evaluateFormula(com.mirafen.biff.Formula cell, int irow, int icol, int iflags, int itype) {
        int i = 0;
        rowOffset = irow;
        colOffset = icol;
        flags = iflags;
        if (data == null) data = new byte[1024];
        if (chain != null) chain.pos = 0;
        FormulaCell a = (FormulaCell) cell;
        pos = 0;

        if (a.hasFlag1() && !plainRefs) writeInt(0x119);

        for (Token head = a.head; ; head = head.next) {
            if ((itype & head.getFlagMaskA()) != 0) {
                // a token matching both masks is replaced by the placeholder and output restarts
                if ((itype & head.getFlagMaskB()) != 0) {
                    head = placeholder;
                    pos = 0;
                    if (chain != null) chain.pos = 0;
                    i = 2;
                } else {
                    i = 1;
                }
            }
            ensureCapacity(256);
            head.serialize(this);
            removeFixup(head.next);
            for (int j = head.getOperandBits(); j > 0; j--) writeByte(21);
            if (head.next == null) break;
        }
        endOffset = tokenEnd = pos;
        if (chain != null && chain.pos > 0) {
            int k = chain.pos;
            ensureCapacity(k);
            writeBytes(chain.data, k);
            endOffset += k;
        }
        return i;
    }

    public void addName(String s, boolean flag, int i) {
        PluginRef name = new PluginRef(book);
        name.active = flag;
        if (currentSheet.valid) {
            AnalysisFunction ref = AnalysisFunction.lookup(styles, s, book.host);
            name.loader = ref;
            name.className = ref != null && ref.addInIndex >= 0 ? AddInRegistry.get(book.host).nameAt(ref.addInIndex) : s;
        } else name.className = s;
        name.index = i;
        if (extended)
        {
            // a new link is its own engine slot: the name goes into its list once
            int at = currentSheet.links.add(name);
            name.setIndex(lastSheet == currentSheet ? at : lastSheet.links.add(name));
        } else {
            currentExtern.addSlot();
            currentExtern.indices[currentExtern.count - 1] = (short) currentSheet.links.add(name);
        }
    }

    public void addRange(int itag, int iindex, int itype, int iflag1, int iflag2) {
        if (ranges == null)
            ranges = new com.mirafen.collation.TypedList(RangeRef2.class);

        ranges.ensureSize(itag);

        Hyperlink sh = (Hyperlink) sheets.get(itype);
        if (sh.entries.size() > 0) {
            if (iflag1 >= 0)
                iflag1 = sh.getLink(iflag1).getIndex();
            if (iflag2 >= 0)
                iflag2 = sh.getLink(iflag2).getIndex();
        }

        RangeRef2 ref2 = new RangeRef2(sh, iflag1, iflag2);
        ranges.set(iindex, ref2);
        ref2.setIndex(book.makeCellLink(book.sheetSlotAt(sh.getIndex()), iflag1, iflag2).getIndex());
    }

    public com.mirafen.biff.FormulaSource parseFormula(byte[] src, int iporg, int ilen, int ipOff, Sheet2 sheet,
                                       int irowAnchor, int icolAnchor, int iflags) {
        CalcEngine book1 = book;
        ExprCompiler evaluator = this.evaluator;

        data = src;
        pos = iporg;
        tokenEnd = iporg + ilen;
        dataEnd = iporg + ipOff;
        rowOffset = irowAnchor;
        colOffset = icolAnchor;
        flags = iflags;

        int iocolFirst = tokenEnd, frow = 0, fcol = 0, lrow = 0, lcol = 0;
        boolean dynamic = (iflags & 0x4000) != 0;

        // an optional leading area makes the formula dynamic
        if (peekUByte(0) == 1) {
            skip(1);
            dynamic = true;

            skip(readArea(0, true, false));
            frow = firstRow;
            fcol = firstCol;
            lrow = lastRow;
            lcol = lastCol;
        }

        short opIndex = -1;
        evaluator.setup(dynamic);
        currentExtern = null;

        try {
            parse:
            while (pos < tokenEnd) {
                short opcode;
                opcode = readOpcode(opIndex = readFuncIndex());

                switch (opcode) {
                    case 0x0015:
                        evaluator.bumpDepth();
                        break;

                    case 0x0016:
                        evaluator.emitLit((short) 0x16, baseType(), 1);
                        break;

                    case 0x17:
                        readString(buffer.textBuffer(16), false);
                        evaluator.emitOp(buffer, baseType());
                        break;

                    case 25: // attribute token
                        int itype = readUByte();
                        int iincr = readUShort();
                        if ((itype & 0x10) != 0) // SUM
                            evaluator.emitPair(1, baseType());

                        else if ((itype != 0) && ((itype & 0x08) == 0)) {
                            if ((itype & 0x02) != 0)
                                evaluator.emitMark();
                            else {
                                if ((itype & 0x04) != 0) {
                                    evaluator.emitWide();
                                    skip((iincr + 1) * 2);
                                }
                            }
                        } else
                            evaluator.emitFrame();
                        break;

                    case 26:
                        int iextn0 = peekShort(6);
                        currentExtern = getExtern(iextn0);
                        lastRange = readRef(iextn0, iextn0, iextn0);
                        skip(10);
                        break;

                    case 27:
                        currentExtern = null;
                        skip(4);
                        break;

                    case 28:
                        int cto = readUByte();
                        buffer.setError(com.mirafen.collation.Cell.errorFromFileCode(cto));
                        evaluator.emitOp(buffer, baseType());
                        break;

                    case 29:
                        buffer.setBoolean(readUByte() != 0);
                        evaluator.emitOp(buffer, baseType());
                        break;

                    case 0x1e:
                        buffer.setInt(readUShort());
                        evaluator.emitOp(buffer, baseType());
                        break;

                    case 0x1f:
                        buffer.setNumber(readDouble());
                        evaluator.emitOp(buffer, baseType());
                        break;

                    case 32: // array
                        skip(7);
                        com.mirafen.collation.ArrayBlock arrayBlock = new com.mirafen.collation.ArrayBlock();
                        iocolFirst = readArray(iocolFirst, arrayBlock);
                        evaluator.emitRef(arrayBlock, false, opIndex, baseType());
                        break;

                    case 33:

                        evaluator.emitUnary(readUShort(), opIndex, baseType());
                        break;

                    case 34:

                        int targCount = readUByte();

                        int ifun = readUShort();
                        AnalysisFunction function = AnalysisFunction.forCode(ifun);
                        if (function == null)
                            new AnalysisFunction("#FUNC!", -1, true, ifun, 0, 30, (short) -1);

                        evaluator.emitBinary(ifun, targCount, opIndex, baseType());
                        break;

                    case 35:

                        CellRefNode ctext = null;
                        int pVar;
                        pVar = peekUShort(0) - 1;

                        if (!extended)
                        {
                            skip(14);
                            if (lastRange != null) {
                                ctext = new CellRefNode(lastRange, null, lastRange.store.getExternName(currentExtern.indices[pVar]),
                                        (short) 0x39, baseType());
                                ctext.setOpcodeType((short) (opIndex & 0x60));
                            }
                        } else
                            skip(4);

                        evaluator.appendNode(ctext != null ? ctext : new FunctionNode(pool.getOrCreateName(pVar), opIndex, baseType()), 1);
                        break;

                    case 36:
                        skip(readArea(0, false, opcode == 44));
                        evaluator.emitBranch(firstRow, firstCol, relFirstRow, relFirstCol, opIndex, baseType());
                        break;

                    case 37:
                        skip(readArea(0, true, opcode == 45));
                        evaluator.emitSwitch(firstRow, firstCol, lastRow, lastCol, relFirstRow, relFirstCol,
                                relLastRow, relLastCol, opIndex, baseType());
                        break;

                    case 38:
                    case 39:
                    case 40:
                    case 41:
                        skip(ptgSize(opcode));
                        break;

                    case 42:
                    case 43:
                        skip(extended ? ptgSize(opcode) : opcode == 42 ? 3 : opcode == 43 ? 6 : opcode == 60 ? 17 : 20);
                        buffer.setKind((short) 4);
                        evaluator.emitOp(buffer, baseType());
                        break;

                    case 44:
                        ifun = opIndex - 8;
                        skip(readArea(0, false, opcode == 44));
                        evaluator.emitBranch(firstRow, firstCol, relFirstRow, relFirstCol, (short) ifun, baseType());
                        break;

                    case 45:
                        ifun = opIndex - 8;
                        skip(readArea(0, true, opcode == 45));
                        evaluator.emitSwitch(firstRow, firstCol, lastRow, lastCol, relFirstRow, relFirstCol, relLastRow,
                                relLastCol, (short) ifun, baseType());
                        break;

                    case 46:
                    case 47:
                        skip(ptgSize(opcode));
                        break;

                    case 57:

                        iextn0 = peekShort(0);
                        RangeRef2 ref1;
                        if (!extended) {
                            pVar = peekUShort(10) - 1;
                            skip(24);
                            if (iextn0 > 0) {
                                ExternSheet iext = getExtern(iextn0);
                                Hyperlink lsheet1 = book.sheetSlotAt(iext.bookIndex);
                                pVar = iext.indices[pVar];
                                ref1 = book.makeCellLink(lsheet1, -2, -2);
                            } else
                                ref1 = readRef(-1, -2, -2);
                        } else {
                            pVar = peekUShort(2) - 1;
                            skip(6);
                            ref1 = (RangeRef2) ranges.get(iextn0);
                            if (ref1.store.sheet != pool)
                                pVar = ref1.store.getExternName(pVar).getIndex();
                            ref1 = book.cellAt(ref1.getIndex());
                        }

                        com.mirafen.biff.DefinedName text2 = null;
                        PluginRef ret = null;
                        if (ref1.store.sheet == pool)
                            text2 = pool.getOrCreateName(pVar);
                        else
                            ret = ref1.store.getExternName(pVar);

                        evaluator.appendNode(new CellRefNode(ref1, text2, ret, opIndex, baseType()), 1);
                        break;

                    case 58:
                    case 59:
                    case 60:
                    case 61:
                        boolean valid3d = opcode == 59 || opcode == 61;

                        iextn0 = peekShort(0);
                        RangeRef2 ref2;
                        int off;
                        if (!extended) {
                            ref2 = readRef((short) iextn0, peekShort(10), peekShort(12));
                            off = 14;
                        } else {
                            RangeRef2 known;
                            if (ranges != null && (known = (RangeRef2) ranges.get(iextn0)) != null)
                                ref2 = book.cellAt(known.getIndex());
                            else
                                ref2 = book.makeCellLink(book.findLink(pool, false, null, pool), 0, 0);
                            off = 2;
                        }

                        off += readArea(off, valid3d, (iflags & 0x2000) == 0);
                        if (valid3d)
                            evaluator.emitCallEx(ref2, firstRow, firstCol, lastRow, lastCol, relFirstRow, relFirstCol,
                                    relLastRow, relLastCol, opIndex, baseType());
                        else
                            evaluator.emitCall(ref2, firstRow, firstCol, relFirstRow, relFirstCol, opIndex,
                                    baseType());
                        skip(off);
                        break;

                    case 0x0880:
                        evaluator.emitConst(readInt(), baseType());
                        break;

                    case 0x0960:
                        int iname0 = readUShort();
                        DefinedName name = ((0 <= iname0) && (iname0 < functions.size())) ?
                                (DefinedName) functions.get(iname0) : null;
                        evaluator.emitVar(name, opIndex, baseType());
                        break;

                    case 0x0a80:
                        readUShort();
                        break;

                    default:
                        for (Operator op = Operator.head; ; op = op.next) {
                            if (op == null) {
                                // unknown token: the formula becomes an error value
                                evaluator.setup(dynamic);
                                buffer.setKind((short) 8);
                                evaluator.emitOp(buffer, 0);
                                break parse;
                            }

                            if (op.code == opIndex) {
                                evaluator.emitFunc(op, baseType());
                                break;
                            }
                        }
                }
            }

            if ((iflags & 0x8000) != 0) evaluator.flushPending();
            FormulaCell formulaCell = evaluator.finish();
            if (dynamic) formulaCell.setOffsets(book, frow, fcol, lrow, lcol);
            if (formulaCell.hasFlag1()) book1.recalcPending = true;
            return formulaCell;
        } catch (Throwable ex) {
            evaluator.setup(false);
            buffer.setKind((short) 8);
            evaluator.emitOp(buffer, 0);
            return evaluator.finish();
        }

    }

    public void readFormulas(com.mirafen.biff.RecordReader input) throws Exception {
        int i = input.readInt();

        if (i > 0) {
            scratch = new byte[384];
            formatBuffer = new FormulaCell[i];

            for (int j = 0; j < i; j++) {
                int irow = input.readUShort();
                int ipos0 = input.readUShort();
                if (ipos0 > scratch.length)
                    scratch = new byte[ipos0];
                input.readFully(scratch, 0, ipos0);
                formatBuffer[j] = (FormulaCell) parseFormula(scratch, 0, irow, ipos0, null, 0, 0, 0);
            }
        }
    }

    public void addLabel(String s) {
        if (labels == null)
            labels = new com.mirafen.collation.TypedList(XmlPartFactory.class);
        XmlPartFactory dname = new XmlPartFactory(book.host, s);
        labels.add(book.factoryList.put(dname));
        book.formatsDirty = true;
    }

    public void addTitle(String s) {
        if (titles == null)
            titles = new com.mirafen.collation.TypedList(XmlPartFactory.class);
        XmlPartFactory dname = new XmlPartFactory(book.host, s);
        titles.add(book.factoryListB.put(dname));
        book.valuesDirty = true;
    }

    public void addComment(String s) {
        if (comments == null)
            comments = new com.mirafen.collation.TypedList(XmlPartFactory.class);
        XmlPartFactory dname = new XmlPartFactory(book.host, s);
        comments.add(book.factoryListC.put(dname));
        book.stylesDirty = true;
    }

    public void addReference(int i, int j) {
        if (functions == null)
            functions = new com.mirafen.collation.TypedList(DefinedName.class);
        XmlPartFactory l = (i >= 0) ? (XmlPartFactory) titles.get(i) : null;
        XmlPartFactory s = (j >= 0) ? (XmlPartFactory) comments.get(j) : null;
        DefinedName dname = new DefinedName(l, s, book);
        functions.add(book.nameList.put(dname));
    }

    public void addSheet(boolean real, boolean offline, String name, String[] links) {

        if (sheets == null)
            sheets = new com.mirafen.collation.TypedList(Hyperlink.class);
        Hyperlink sh = new Hyperlink(book);
        sh.valid = offline;

        sh.setName(name);

        if (!offline)
            if (real)
                sh.sheet = pool;
            else
                sh.sheet = book.cells.findBook(name);

        int inumLinks = links == null ? 0 : links.length;
        for (int i = 0; i < inumLinks; i++) {
            LinkText sht = new LinkText(book, links[i]);
            sh.entries.add(sht);
            sht.setIndex(i);
        }

        int iindex = book.sheetList.add(sh);
        sh.setIndex(iindex);
        lastSheet = book.sheetSlotAt(iindex);
        lastSheet.attach(pool);

        if (lastSheet != sh) {
            for (int i = 0; i < inumLinks; i++) {
                LinkText sht = sh.getLink(i);
                sht.setIndex(lastSheet.indexOfLink(sht.text));
            }
        }

        sheets.add(currentSheet = sh);
        book.rebuildPending = true;
    }

    public void recalculate(Sheet2 sheet, boolean force) {
        CalcEngine book = this.book;
        int pellets = 0;
        if (force || sheet != null) {
            pellets = 0;
        } else {
            for (int i = pool.getViewCount(); i-- > 0; ) {
                boolean dirty = pool.getView(i).pending != null;
                if (dirty) {
                    pellets = 1;
                    for (int j = 0; j < pool.getSheetCount(); j++)
                        book.makeCell(pool, j, j, pool);
                }
            }
        }

        reserved = false;
        book.sheetList.clearMarks();
        book.moveToFront(pool);
        book.cellList.clearMarks();
        book.factoryList.clearMarks();
        book.factoryListB.clearMarks();
        book.factoryListC.clearMarks();
        book.nameList.clearMarks();

        try {
            pool.rebuild(true, true, sheet, force, false, false, (short) 1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (pellets != 0) {
            for (int j = 0; j < pool.getSheetCount(); j++)
                book.makeCellLink(book.findLink(pool, false, null, pool), j, j).touch();

        }

        if (force) {
            for (int i = book.cellCount(); i-- > 0; ) {
                RangeRef2 range = book.cellAt(i);
                if (range.isUsed()) {
                    Hyperlink s = range.store;
                    s.touch();
                }
            }

            for (int i = book.sheetCount(); i-- > 0; ) {
                Hyperlink s = book.sheetSlotAt(i);
                if (s.isUsed()) {
                    purge(s.links, 0);
                    purge(s.entries, s.entries.size());
                    // the external names kept are written in list order; a call refers to its
                    // position
                    for (int j = 0; j < s.linkCount(); j++)
                        s.getExternName(j).setIndex(j);
                }
            }

            linkCount = book.cellCount();
            book.sheetList.purge(0);
            book.cellList.purge(0);
        } else {
            nextIndex = reserved ? 1 : 0;
            for (int i = 0; i < book.sheetCount(); i++) {
                Hyperlink s = book.sheetSlotAt(i);
                if (s.isUsed())
                    s.setIndex(nextIndex++);

                for (int j = 0; j < s.sheetCount(); j++) {
                    LinkText name = s.getLink(j);
                    if (name.isUsed())
                        name.setIndex(nextIndex++);
                }

                purge(s.links, 0);
            }
        }

        valid |= book.factoryList.purge(0) > 0 && (debug || !this.plainRefs);
        valid |= book.factoryListB.purge(0) > 0 && (debug || !this.plainRefs);
        valid |= book.factoryListC.purge(0) > 0 && (debug || !this.plainRefs);
        valid |= book.nameList.purge(0) > 0 && (debug || !this.plainRefs);
    }

    /** Whether index 0 of the written link table is the workbook's own entry. */
    boolean reserved;

    /**
     * Drops the entries from the index on that writing did not mark used; returns how many went.
     */
    static int purge(com.mirafen.collation.ObjectArray list, int first) {
        int dropped = 0;
        for (int i = list.size(); i-- > first; ) {
            Object entry = list.get(i);
            if (!(entry instanceof com.mirafen.collation.FlagCellBase) || !((com.mirafen.collation.FlagCellBase) entry).isUsed()) {
                list.removeRange(i, 1);
                dropped++;
            }
        }
        return dropped;
    }

    public void resolveAll() {
        recalculate(null, true);
    }

    public void write(com.mirafen.biff.BiffWriter out, com.mirafen.biff.Selection handle) throws Exception {
        ((ExternalRef) handle).writeBiff(out, handle);
    }

    public void writeFormulas(com.mirafen.biff.BiffWriter out) throws Exception {
        com.mirafen.util.PathParser parser = new com.mirafen.util.PathParser();
        CalcEngine book = this.book;

        for (int i = 0; i < book.sheetCount(); i++) {
            Hyperlink sheet = book.sheetSlotAt(i);

            if (sheet.isReferenced()) {
                tokenEnd = 0;
                out.beginRecord(0x01AE);


                if (sheet.sheet == pool) {
                    out.writeShort((short) pool.getSheetCount());
                    out.writeByte((byte) 1);
                    out.writeByte((byte) 4);
                } else if (sheet.valid) {
                    out.writeShort((short) 1);
                    out.writeByte((byte) 1);
                    out.writeByte((byte) 0x3a);
                } else {
                    boolean web = sheet.isUrl();

                    com.mirafen.text.TextBuffer data = new com.mirafen.text.TextBuffer();

                    parser.reset(sheet.getPath());
                    if (web) {
                        data.reset('\u0001');
                        data.append((char) 0x05); // Volume type http:
                        data.append((char) sheet.getPath().length());
                        data.appendString(sheet.getPath());
                    } else {
                        data.reset('\u0001');
                        while (!parser.atEnd()) {
                            char ch = parser.current();
                            boolean separator1 = isPathSeparator(ch);
                            if (separator1) {
                                if (parser.peek(1) == ch) // UNC
                                {
                                    data.append('\u0001');
                                    data.append('@');
                                    parser.advance();
                                } else if (parser.index == 0) // Current volume
                                {
                                    data.append('\u0002');
                                } else {
                                    data.append('\u0003');
                                }
                                parser.advance();
                                continue;
                            }
                            if (((ch == '.') && ((parser.index == 0) || isPathSeparator(parser.peek(-1)) || (parser.peek(-1) == ':')))
                                    && (parser.peek(1) == '.') && isPathSeparator(parser.peek(2))) {
                                data.append('\u0004');
                                parser.index += 3;
                                continue;
                            }
                            if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z'))) {
                                if (parser.peek(1) == ':') {
                                    data.append('\u0001');
                                    data.append(Character.toUpperCase(ch));

                                    parser.index += parser.peek(2) != '\\' ? 2 : 3;
                                    continue;
                                }
                            }
                            data.append(ch);
                            parser.advance();
                        }
                    }

                    out.writeShort((short) sheet.entries.size());
                    out.writeString(data); // external file name

                    for (int k = 0; k < sheet.entries.size(); k++)
                        out.writeString((sheet.getLink(k)).text);
                }

                out.endRecord();

                for (int j = 0; j < sheet.nameCount(); j++) {
                    PluginRef defn = sheet.getExternName(j);
                    if (defn.isReferenced()) {
                        out.beginRecord(0x23);
                        String s = defn.className;

                        out.writeShort((short) (defn.active ? 1 : 0));
                        out.writeInt(0);
                        out.writeByte((byte) out.prepareString(s, 255));
                        out.writePendingString();
                        int k = out.prepareFormula(defn.extra, 0, 0, 0);
                        if (k > 0) {
                            out.writeShort((short) k);
                            out.writeTemp();
                        } else if (sheet.valid)
                            out.writeShort((short) 0);
                        else {
                            out.writeShort((short) 2);
                            out.writeByte((byte) 0x1c); // ptgErr
                            out.writeByte((byte) 0x17);
                        }

                        out.endRecord();
                    }
                }
            }
        }

        int i, k = i = 0;

        int nRefs = book.cellCount();
        while (i < nRefs) {
            if (book.cellAt(i++).isReferenced())
                k++;
        }

        if (k > 0) {
            out.beginRecord(0x17);
            out.writeShort((short) k);
            i = 0;
            while (i < nRefs) {
                RangeRef2 link = book.cellAt(i++);
                if (link.isReferenced()) {
                    Hyperlink h = link.store;
                    out.writeShort((short) h.getIndex());
                    int col = link.startCol;
                    int j = 0;
                    do {
                        if (h.sheet != pool && col >= 0)
                            col = h.getLink(col).getIndex();
                        out.writeShort((short) col);
                        col = link.endCol;
                    } while (++j < 2);
                }
            }
            out.endRecord();
        }
    }

    /**
     * The token id of the ptg at hand: class variants of the one-byte ptgs (0x20, 0x40, 0x60)
     * fold into one case; extended ids (above 0xFF) stay as read.
     */
    short readOpcode(short index) {
        return index > 0xFF ? index : normalizeType(index);
    }

    /**
     * Whether the code names the file formats' fixed (English) function and sheet names rather
     * than the host's language: those codes carry bit 30 (see the constructor).
     */
    static boolean isAnyRefType(int code) {
        return (code & 0x40000000) != 0;
    }

    /** Set when writing drops names or links that nothing uses any more. */
    boolean valid;

    // --- SheetLoader: what the BIFF reader hands the formula engine ---

    public void setVersionInfo(short first, short second) {
        addReference(first, second);
    }

    public void addSupportingBook(boolean selfReference, boolean addIn, String fileName, String[] sheetNames) {
        addSheet(selfReference, addIn, fileName, sheetNames);
    }

    public void addExternSheet(int count, int index, int book, short firstSheet, short lastSheet) {
        addRange(count, index, book, firstSheet, lastSheet);
    }

    public void addExternName(String name, boolean builtIn, int sheetIndex) {
        addName(name, builtIn, sheetIndex);
    }

    public void setLinkPath(String path) {
        addLabel(path);
    }

    public void setLinkFile(String file) {
        addTitle(file);
    }

    public void setLinkSheet(String sheet) {
        addComment(sheet);
    }

    public void readExternalData(com.mirafen.biff.RecordReader reader) throws Exception {
        readFormulas(reader);
    }

    public FormulaSource lookupFormula(int index, int flags) {
        return formatBuffer == null || index < 0 || index >= formatBuffer.length ? null : getCell(index, flags);
    }

    /**
     * Reads a formula's ptgs into a compiled formula (see parseFormula); the range is the first
     * cell of a shared formula when the bytes carry one.
     */
    public com.mirafen.biff.SheetRange createRangeRef(byte[] buffer, int offset, int length, int count, Sheet2 sheet,
                                                       int row, int col, int flags) {
        FormulaCell formula = (FormulaCell) parseFormula(buffer, offset, length, count, sheet, row, col, flags);
        for (Token token = formula == null ? null : formula.head; token != null; token = token.next) {
            if (token.isCellOperand() || token.isAreaOperand()) {
                com.mirafen.biff.Workbook book = pool;
                int first = sheet != null ? sheet.getSheetIndex() : -1, last = first;
                if (token instanceof RefToken) {
                    RangeRef2 ref = ((RefToken) token).ref;
                    if (ref.store.sheet != null)
                        book = ref.store.sheet;
                    first = ref.startCol;
                    last = ref.endCol;
                }
                return new com.mirafen.biff.SheetRange(book, first, token.getFirstRow(), token.getFirstColumn(), last,
                        token.getLastRow(), token.getLastColumn());
            }
        }
        return null;
    }

    public void finishGlobals() throws com.mirafen.util.LinkException {
        resolveLinks();
    }

    public void finishSheet(Sheet2 sheet) throws com.mirafen.util.LinkException {
        formatBuffer = null;
        resolveWith(sheet);
    }

    // --- Drawing: what the BIFF writer asks of the formula engine ---

    public int encode(com.mirafen.biff.Formula formula, int row, int col, int flags, int mask) {
        return evaluateFormula(formula, row, col, flags, mask);
    }

    public byte[] getBuffer() {
        return getBytes();
    }

    public int getBufferLength() {
        return getEndOffset();
    }

    public int getResultLength() {
        return getLength();
    }

    FormulaCodec(CalcEngine book, com.mirafen.biff.Workbook pool, short format, boolean debug) {
        this.book = book;
        evaluator = book.acquireCompiler();
        int iref = book.host.getStyleIndex();

        switch (format) {
            case 1:
                iref = 1073745120;
                break;
            case 2:
                iref = 1073748288;
                break;
            case 3:
                iref = 1073749312;
                break;
        }

        styles = SortedRangeIndex.getOrCreate(book.host, iref);
        this.pool = pool;
        formatType = format;
        extended = format == 2 | format == 5 | (plainRefs = format == 3);
        this.debug = debug;
        buffer = new com.mirafen.collation.Cell();
        rowMask = 1073741823;
        colMask = 32767;
        rowBits = 0;
        colBits = 0;

        switch (format) {
            case 1:
            case 4:
                rowMask = 16383;
                colMask = 255;
                rowBits = -8192;
                colBits = -128;
                break;

            case 2:
            case 5:
                rowMask = 65535;
                colMask = 255;
                rowBits = -32768;
                colBits = -128;
                break;
        }

        cifTest = new com.mirafen.collation.Cell();
        cifTest.setKind((short) 0x7);
        placeholder = new Literal(cifTest, 0);
    }

    int readArray(int ctx, com.mirafen.collation.ArrayBlock array) {
        int ipos = pos;

        pos = ctx;
        int ncols = readUByte() + 1;
        int nrows = readUShort() + 1;

        if (!extended) {
            if ((--ncols) == 0)
                ncols = 256;
            nrows--;
        }

        if ((nrows <= 0) || (ncols <= 0) || (pos + nrows * ncols > dataEnd))
            throw new Error();

        array.resize(nrows, ncols);
        for (int irow = 0; irow < nrows; irow++) {
            com.mirafen.collation.Cell[] row = array.getRow(irow);
            for (int icol = 0; icol < ncols; icol++) {
                com.mirafen.collation.Cell cell = row[icol];
                short type = (short) (readUByte());
                switch (type) {
                    case 1:
                        cell.setNumber(readDouble());
                        break; // number

                    case 2:
                        readString(cell.textBuffer(0), true);
                        break; // string

                    case 0x04:
                        cell.setBoolean(readUByte() != 0);
                        pos += 7;
                        break; // bool

                    case 0x10:
                        cell.setError(com.mirafen.collation.Cell.errorFromFileCode(readUByte()));
                        pos += 7;
                        break; // error

                    default:
                        throw new Error();
                }
            }
        }

        ctx = pos;
        if (ctx > dataEnd) throw new Error();
        pos = ipos;
        return ctx;
    }

    ExternSheet getExtern(int iextn) {
        return (ExternSheet) externs.get(iextn - 1);
    }

    RangeRef2 readRef(int iextn, int irow0, int irow1) {
        Hyperlink sh;
        if (iextn < 0)
            sh = book.findLink(pool, false, null, pool);
        else {
            ExternSheet iext = getExtern(iextn);
            sh = book.sheetSlotAt(iext.bookIndex);
            irow0 = iext.firstSheet;
            irow1 = getExtern(irow1).firstSheet;
        }

        if (irow0 > irow1) {
            int temp = irow0;
            irow0 = irow1;
            irow1 = temp;
        }
        return book.makeCellLink(sh, irow0, irow1);
    }

    public com.mirafen.biff.Selection readNode(com.mirafen.biff.RecordReader input, boolean xcreate) throws com.mirafen.util.LinkException, IOException {
        int ndx = input.recordId();
        ExternalRef name0;
        switch (ndx) {
            case 82:
                String text = input.readString();
                name0 = new ExternalRef(book, (short) 1, text, xcreate);
                break;

            case 0x51:
                int ifile = input.readWord();
                int itext = input.readWord();

                int icol0 = input.readByte() & 0xff;
                int icol1 = input.readByte() & 0xff;

                name0 = new ExternalRef(book, ifile, icol0, itext, icol1, xcreate);
                break;

            case 0x01b5:
                String code = String.valueOf((char) (input.readByte() & 0xff));
                input.skip(3);
                name0 = new ExternalRef(book, (short) 2, code, xcreate);
                break;
            default:
                return null;
        }

        short cbTokens = input.readShort();
        String file = "";

        if (cbTokens > 0)
            file = input.readChars(cbTokens);

        // the first character tells how the encoded file path is laid out
        int i = 0;
        com.mirafen.collation.StringSink payload = null;
        com.mirafen.collation.StringSink reference = new com.mirafen.collation.StringSink();
        boolean scan = false;
        int length = file.length();

        if (length > 0)
            switch (file.charAt(i++)) {
                case 0:
                case ':':
                    break;

                case 1:
                    while (i < length) {
                        char token = file.charAt(i++);

                        switch (token) {
                            case '[':
                                if (scan || (payload != null))
                                    throw new com.mirafen.util.LinkException();
                                scan = true;
                                continue;

                            case ']':
                                if (scan) {
                                    payload = reference;
                                    reference = new com.mirafen.collation.StringSink();
                                    scan = false;
                                }
                                continue;

                            case '\u0001':
                                token = file.charAt(i++);
                                reference.append(token);
                                reference.append(':');
                                reference.append('\\');
                                continue;

                            case '\u0002':
                            case '\u0003':
                                break;

                            case '\u0004':
                                reference.appendString("..");
                                break;

                            case '\u0005':
                            case '\u0006':
                            case '\u0007':
                            case '\b':
                            case '\t':
                                continue;

                            default:
                                reference.append(token);
                                continue;
                        }

                        if (!isPathSeparator(token = reference.lastChar()) && token != '[')
                            reference.append(File.separatorChar);
                    }

                    if (payload == null) {
                        payload = reference;
                        reference = null;
                    }

                    break;

                case 2:
                case 3:
                case 4:
                    reference.appendRange(file, i, length - i);
                    break;

                default:
                    reference.appendRange(file, i - 1, length - (i - 1));
                    break;
            }

        if (reference != null) {
            if (reference.length() == 0)
                reference = null;
        }

        name0.assignNames(book, pool, null,
                payload != null ? payload.toString() : null,
                reference != null ? reference.toString() : null);

        return (ExternalRef) book.hookList.put(name0);
    }

    public void resolveLinks() throws com.mirafen.util.LinkException {
        for (int i = book.hookList.size(); i-- > 0; ) {
            ExternalRef name = (ExternalRef) book.hookList.get(i);
            try {
                name.resolve(book, pool, null);
            } catch (com.mirafen.collation.CollationException e) {
                throw new com.mirafen.util.LinkException();
            }
        }
    }

    public void resolveWith(Sheet2 sheet)
            throws com.mirafen.util.LinkException {
        for (int i = book.hookList.size(); i-- > 0; ) {
            ExternalRef name = (ExternalRef) book.hookList.get(i);
            try {
                name.resolve(book, pool, sheet);
            } catch (com.mirafen.collation.CollationException e) {
                throw new com.mirafen.util.LinkException();
            }
        }
    }
}
