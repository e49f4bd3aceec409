package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FallbackFont;
import com.mirafen.collation.SortKey;

import java.util.ArrayList;

/**
 * One entry of the function table. Built-in functions are kept by their file index in
 * {@link #byIndex}; every function with a name is also linked into one or both lists of the
 * {@link #registry}, which {@link SortedRangeIndex} sorts by name for the parser.
 *
 * <p>Built-in functions evaluated inline by {@link OpcodeInstruction}, {@link DayCount} and
 * {@link Sum} come from the table below. The classes that implement functions of their own
 * (BuiltinFunction, StatFunction, FinanceFunction, ...) register instances through their
 * package-private constructors; the static initialiser of this class creates them.</p>
 */
public class AnalysisFunction
{
    /**
     * The two lists of named functions: {@link #head} holds the functions registered by name
     * (add-ins and the like), which {@link #lookup} searches; {@link #secondHead} holds the
     * built-in functions of the index table. An entry is in one list at most.
     */
    public static final class Registry
    {
        public AnalysisFunction head;
        public AnalysisFunction secondHead;
        AnalysisFunction tail;
        AnalysisFunction secondTail;
    }

    /** Argument and result classes, as in the class bits of a token. */
    static final byte REF = 32;
    static final byte VALUE = 64;
    static final byte ARRAY = 96;

    /** Index of the entry that calls a function by name (add-in, macro or external). */
    static final int EXTERNAL = 255;

    public static final Registry registry = new Registry();

    /** Raised whenever a list of the registry changes, so that sorted indexes are rebuilt. */
    public static int version;

    /** Built-in entries by file index. */
    public static AnalysisFunction[] byIndex = new AnalysisFunction[512];

    /** Names of all entries; sortIndex and altIndex point into this list. */
    private static final ArrayList<String> names = new ArrayList<String>();

    /** Next entry of the registry list this entry is in. */
    public AnalysisFunction next;
    /** The registry list this entry is in: 0 none, 1 the first, 2 the second. */
    byte listed;

    String name;
    /** Resource id of the function's help text. */
    int nameId;
    public short functionIndex;
    public short functionKind;
    /** Position of the display name in the name list. */
    public int sortIndex;
    /** Position of the file name in the name list. */
    public int altIndex;
    /** Position in a localized name table, or -1 when the function has none. */
    public short sheetIndex = -1;
    /** Position in the add-in name table of the engine, or -1. */
    public int addInIndex = -1;

    public int minArgs;
    public int maxArgs;
    /** Number of arguments a fixed-arity call takes off the stack. */
    public int stackDepth;
    public boolean varArgs;
    /** Fixed-arity entry that is emitted in the variable-argument form. */
    public boolean isOperator;
    /** Evaluated inline by the instruction tokens instead of by this object. */
    public boolean usesInstruction;
    /** Not allowed inside a table formula. */
    public boolean restricted;
    public boolean isVolatile;
    public boolean isRandom;
    public boolean external;

    public int flagBits;
    public int extraBits;
    public short resultSlots;
    public short returnClass = VALUE;
    /** 2 for functions that return a reference. */
    public byte category;
    /** Number format given to a cell that holds this function, or -1. */
    public short formatHint = -1;
    byte[] argClasses;

    /*
     * The built-in table: index, name, minimum and maximum argument count, result class, the
     * classes of the arguments (the last one repeats) and "v" for a volatile function. An empty
     * name is written as "-".
     */
    private static final String[] TABLE =
    {
        "0 COUNT 0 30 V R", "1 IF 2 3 R V R", "2 ISNA 1 1 V V", "3 ISERROR 1 1 V V",
        "4 SUM 0 30 V R", "5 AVERAGE 1 30 V R", "6 MIN 1 30 V R", "7 MAX 1 30 V R",
        "8 ROW 0 1 V R", "9 COLUMN 0 1 V R", "10 NA 0 0 V", "11 NPV 2 30 V V R",
        "12 STDEV 1 30 V R", "13 DOLLAR 1 2 V V", "14 FIXED 1 3 V V", "15 SIN 1 1 V V",
        "16 COS 1 1 V V", "17 TAN 1 1 V V", "18 ATAN 1 1 V V", "19 PI 0 0 V",
        "20 SQRT 1 1 V V", "21 EXP 1 1 V V", "22 LN 1 1 V V", "23 LOG10 1 1 V V",
        "24 ABS 1 1 V V", "25 INT 1 1 V V", "26 SIGN 1 1 V V", "27 ROUND 2 2 V V",
        "28 LOOKUP 2 3 V V R", "29 INDEX 2 4 R R V", "30 REPT 2 2 V V", "31 MID 3 3 V V",
        "32 LEN 1 1 V V", "33 VALUE 1 1 V V", "34 TRUE 0 0 V", "35 FALSE 0 0 V",
        "36 AND 1 30 V R", "37 OR 1 30 V R", "38 NOT 1 1 V V", "39 MOD 2 2 V V",
        "40 DCOUNT 3 3 V R", "41 DSUM 3 3 V R", "42 DAVERAGE 3 3 V R", "43 DMIN 3 3 V R",
        "44 DMAX 3 3 V R", "45 DSTDEV 3 3 V R", "46 VAR 1 30 V R", "47 DVAR 3 3 V R",
        "48 TEXT 2 2 V V", "49 LINEST 1 4 A R R V", "50 TREND 1 4 A R R R V",
        "51 LOGEST 1 4 A R R V", "52 GROWTH 1 4 A R R R V", "56 PV 3 5 V V", "57 FV 3 5 V V",
        "58 NPER 3 5 V V", "59 PMT 3 5 V V", "60 RATE 3 6 V V", "61 MIRR 3 3 V R V",
        "62 IRR 1 2 V R V", "63 RAND 0 0 V v", "64 MATCH 2 3 V V R", "65 DATE 3 3 V V",
        "66 TIME 3 3 V V", "67 DAY 1 1 V V", "68 MONTH 1 1 V V", "69 YEAR 1 1 V V",
        "70 WEEKDAY 1 2 V V", "71 HOUR 1 1 V V", "72 MINUTE 1 1 V V", "73 SECOND 1 1 V V",
        "74 NOW 0 0 V v", "75 AREAS 1 1 V R", "76 ROWS 1 1 V R", "77 COLUMNS 1 1 V R",
        "78 OFFSET 3 5 R R V v", "82 SEARCH 2 3 V V", "83 TRANSPOSE 1 1 A A",
        "86 TYPE 1 1 V V", "97 ATAN2 2 2 V V", "98 ASIN 1 1 V V", "99 ACOS 1 1 V V",
        "100 CHOOSE 2 30 R V R", "101 HLOOKUP 3 4 V V R R V", "102 VLOOKUP 3 4 V V R R V",
        "105 ISREF 1 1 V R", "109 LOG 1 2 V V", "111 CHAR 1 1 V V", "112 LOWER 1 1 V V",
        "113 UPPER 1 1 V V", "114 PROPER 1 1 V V", "115 LEFT 1 2 V V", "116 RIGHT 1 2 V V",
        "117 EXACT 2 2 V V", "118 TRIM 1 1 V V", "119 REPLACE 4 4 V V", "120 SUBSTITUTE 3 4 V V",
        "121 CODE 1 1 V V", "124 FIND 2 3 V V", "125 CELL 1 2 V V R v", "126 ISERR 1 1 V V",
        "127 ISTEXT 1 1 V V", "128 ISNUMBER 1 1 V V", "129 ISBLANK 1 1 V V", "130 T 1 1 V R",
        "131 N 1 1 V R", "140 DATEVALUE 1 1 V V", "141 TIMEVALUE 1 1 V V", "142 SLN 3 3 V V",
        "143 SYD 4 4 V V", "144 DDB 4 5 V V", "148 INDIRECT 1 2 R V v", "150 CALL 1 30 V V R",
        "162 CLEAN 1 1 V V", "163 MDETERM 1 1 V A", "164 MINVERSE 1 1 A A", "165 MMULT 2 2 A A",
        "167 IPMT 4 6 V V", "168 PPMT 4 6 V V", "169 COUNTA 0 30 V R", "183 PRODUCT 0 30 V R",
        "184 FACT 1 1 V V", "189 DPRODUCT 3 3 V R", "190 ISNONTEXT 1 1 V V", "193 STDEVP 1 30 V R",
        "194 VARP 1 30 V R", "195 DSTDEVP 3 3 V R", "196 DVARP 3 3 V R", "197 TRUNC 1 2 V V",
        "198 ISLOGICAL 1 1 V V", "199 DCOUNTA 3 3 V R", "204 USDOLLAR 1 2 V V",
        "205 FINDB 2 3 V V", "206 SEARCHB 2 3 V V", "207 REPLACEB 4 4 V V", "208 LEFTB 1 2 V V",
        "209 RIGHTB 1 2 V V", "210 MIDB 3 3 V V", "211 LENB 1 1 V V", "212 ROUNDUP 2 2 V V",
        "213 ROUNDDOWN 2 2 V V", "214 ASC 1 1 V V", "215 DBCS 1 1 V V", "216 RANK 2 3 V V R V",
        "219 ADDRESS 2 5 V V", "220 DAYS360 2 3 V V", "221 TODAY 0 0 V v", "222 VDB 5 7 V V",
        "227 MEDIAN 1 30 V R", "228 SUMPRODUCT 1 30 V A", "229 SINH 1 1 V V", "230 COSH 1 1 V V",
        "231 TANH 1 1 V V", "232 ASINH 1 1 V V", "233 ACOSH 1 1 V V", "234 ATANH 1 1 V V",
        "235 DGET 3 3 V R", "244 INFO 1 1 V V v", "247 DB 4 5 V V", "252 FREQUENCY 2 2 A R",
        "255 - 1 30 V R", "261 ERROR.TYPE 1 1 V V", "267 REGISTER.ID 2 3 V V",
        "269 AVEDEV 1 30 V R", "279 EVEN 1 1 V V", "285 FLOOR 2 2 V V", "288 CEILING 2 2 V V",
        "294 NORMSDIST 1 1 V V", "298 ODD 1 1 V V", "303 SUMXMY2 2 2 V A", "304 SUMX2MY2 2 2 V A", "305 SUMX2PY2 2 2 V A",
        "307 CORREL 2 2 V A", "308 COVAR 2 2 V A", "309 FORECAST 3 3 V V A", "311 INTERCEPT 2 2 V A",
        "312 PEARSON 2 2 V A", "313 RSQ 2 2 V A", "314 STEYX 2 2 V A", "315 SLOPE 2 2 V A",
        "317 PROB 3 4 V A A V", "318 DEVSQ 1 30 V R", "319 GEOMEAN 1 30 V R",
        "320 HARMEAN 1 30 V R", "321 SUMSQ 0 30 V R", "322 KURT 1 30 V R", "323 SKEW 1 30 V R",
        "324 ZTEST 2 3 V R V", "325 LARGE 2 2 V R V", "326 SMALL 2 2 V R V", "327 QUARTILE 2 2 V R V",
        "328 PERCENTILE 2 2 V R V", "329 PERCENTRANK 2 3 V R V", "330 MODE 1 30 V A",
        "331 TRIMMEAN 2 2 V R V", "336 CONCATENATE 0 30 V V", "337 POWER 2 2 V V",
        "342 RADIANS 1 1 V V", "343 DEGREES 1 1 V V", "344 SUBTOTAL 2 30 V V R",
        "345 SUMIF 2 3 V R V R", "346 COUNTIF 2 2 V R V", "347 COUNTBLANK 1 1 V R",
        "351 DATEDIF 3 3 V V", "354 ROMAN 1 2 V V", "358 GETPIVOTDATA 2 30 V R R V",
        "359 HYPERLINK 1 2 V V", "361 AVERAGEA 1 30 V R", "362 MAXA 1 30 V R",
        "363 MINA 1 30 V R", "364 STDEVPA 1 30 V R", "365 VARPA 1 30 V R", "366 STDEVA 1 30 V R",
        "367 VARA 1 30 V R", "368 - 2 2 V V", "369 - 2 3 V R V R", "480 IFERROR 2 2 V V",
        "481 COUNTIFS 2 255 V R V", "482 SUMIFS 3 255 V R R V", "483 AVERAGEIF 2 3 V R V R",
        "484 AVERAGEIFS 3 255 V R R V", "498 FLOOR.MATH 1 3 V V", "499 FLOOR.PRECISE 1 2 V V",
        "500 CEILING.MATH 1 3 V V", "501 CEILING.PRECISE 1 2 V V", "502 ISO.CEILING 1 2 V V",
        "503 BASE 2 3 V V",
    };

    static
    {
        for (int i = 0; i < TABLE.length; i++)
        {
            AnalysisFunction f = parseEntry(TABLE[i]);
            byIndex[f.functionIndex] = f;
            if (f.name.length() > 0)
                f.link(2);
        }

        // Fixed-arity functions whose inline code sits with the variable-argument kinds.
        byIndex[480].isOperator = true;

        // Number formats that a cell holding these functions takes: 18 the default date, 19 the
        // default date and time.
        byIndex[65].formatHint = 18;
        byIndex[221].formatHint = 18;
        byIndex[74].formatHint = 19;

        // The classes that evaluate functions themselves; each registers its instances.
        new BuiltinFunction();
        new StatFunction();
        new StatisticsFunction();
        new FinanceFunction();
        new AnalysisFunction2();
        new EuroConverter();
        new IfError();
        new CountIfsFunction();
        new SumIfsFunction();
        new AverageIfFunction();
        new AverageIfsFunction();
    }

    private static AnalysisFunction parseEntry(String line)
    {
        String[] part = line.split(" ");
        AnalysisFunction f = new AnalysisFunction();
        f.functionIndex = Short.parseShort(part[0]);
        f.functionKind = f.functionIndex;
        f.setName(part[1].equals("-") ? "" : part[1]);
        f.minArgs = Integer.parseInt(part[2]);
        f.maxArgs = Integer.parseInt(part[3]);
        f.returnClass = classOf(part[4]);
        f.category = (byte) (f.returnClass == REF ? 2 : 1);
        int end = part.length;
        if (part[end - 1].equals("v"))
        {
            f.isVolatile = true;
            end--;
        }
        f.argClasses = new byte[Math.max(end - 5, 1)];
        f.argClasses[0] = VALUE;
        for (int i = 5; i < end; i++)
            f.argClasses[i - 5] = classOf(part[i]);
        f.usesInstruction = true;
        f.flagBits = 0x1020;
        f.setArity();
        return f;
    }

    private static byte classOf(String code)
    {
        switch (code.charAt(0))
        {
            case 'R':
                return REF;
            case 'A':
                return ARRAY;
            default:
                return VALUE;
        }
    }

    /**
     * Creates an object that only registers the instances of a subclass; it is not an entry.
     */
    public AnalysisFunction()
    {
    }

    /**
     * Takes over the built-in entry of the given index: the new object keeps the entry's name,
     * argument counts and classes, replaces it in the index table and in the registry, and is
     * evaluated by its own {@code evaluate} methods.
     */
    public AnalysisFunction(short index)
    {
        AnalysisFunction base = byIndex[index];
        this.functionIndex = index;
        this.functionKind = index;
        if (base != null)
        {
            this.name = base.name;
            this.sortIndex = base.sortIndex;
            this.altIndex = base.altIndex;
            this.minArgs = base.minArgs;
            this.maxArgs = base.maxArgs;
            this.returnClass = base.returnClass;
            this.category = base.category;
            this.argClasses = base.argClasses;
            this.isVolatile = base.isVolatile;
            this.formatHint = base.formatHint;
            this.flagBits = base.flagBits;
            if (base.listed != 0)
                replaceIn(base, this);
        }
        else
        {
            this.name = "";
            this.argClasses = new byte[] { VALUE };
        }
        byIndex[index] = this;
        setArity();
    }

    /**
     * Creates a named function. A function with the calling index 255 is reached through its name
     * only; any other index also fills an empty slot of the index table, so that a function read
     * from a file under an unknown index can be written back.
     *
     * @param name the name, empty for a function that is not known by name
     * @param nameId resource id of the help text
     * @param external the function is called with the calling convention of add-ins: its
     *        arguments reach it as references (a range stays a range), and it reads them itself
     * @param index file index of the function
     * @param minArgs smallest argument count
     * @param maxArgs largest argument count
     * @param localIndex position in a localized name table, or -1
     */
    public AnalysisFunction(String name, int nameId, boolean external, int index, int minArgs,
        int maxArgs, short localIndex)
    {
        setName(name);
        this.nameId = nameId;
        this.external = external;
        this.functionIndex = (short) index;
        this.functionKind = (short) index;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        this.sheetIndex = localIndex;
        this.argClasses = new byte[] { external ? REF : VALUE };
        setArity();
        if (index != EXTERNAL && index >= 0 && index < byIndex.length && byIndex[index] == null)
            byIndex[index] = this;
    }

    private void setName(String text)
    {
        this.name = text;
        synchronized (names)
        {
            this.sortIndex = this.altIndex = names.size();
            names.add(text);
        }
    }

    private void setArity()
    {
        this.varArgs = minArgs != maxArgs;
        this.stackDepth = minArgs;
    }

    /**
     * Returns the text at a position of the name list.
     */
    public static String nameAt(int index)
    {
        synchronized (names)
        {
            return index >= 0 && index < names.size() ? names.get(index) : "";
        }
    }

    public String getName()
    {
        return name;
    }

    /**
     * Links this function into the first list of the registry, where {@link #lookup} and the
     * parser find it by its name. A function without a name is not linked.
     */
    public void register()
    {
        link(1);
    }

    /**
     * Makes this function the entry of its file index, in place of a built-in entry; a function
     * called through the calling index 255 keeps that entry.
     */
    public void initialize()
    {
        if (functionIndex >= 0 && functionIndex < byIndex.length && functionIndex != EXTERNAL)
        {
            byIndex[functionIndex] = this;
            synchronized (registry)
            {
                version++;
            }
        }
    }

    private void link(int list)
    {
        synchronized (registry)
        {
            if (listed != 0 || name == null || name.length() == 0)
                return;
            listed = (byte) list;
            next = null;
            if (list == 1)
            {
                if (registry.tail == null)
                    registry.head = this;
                else
                    registry.tail.next = this;
                registry.tail = this;
            }
            else
            {
                if (registry.secondTail == null)
                    registry.secondHead = this;
                else
                    registry.secondTail.next = this;
                registry.secondTail = this;
            }
            version++;
        }
    }

    /**
     * Puts {@code newer} at the place of {@code older} in the registry list {@code older} is in.
     */
    private static void replaceIn(AnalysisFunction older, AnalysisFunction newer)
    {
        synchronized (registry)
        {
            boolean second = older.listed == 2;
            AnalysisFunction prev = null;
            AnalysisFunction cur = second ? registry.secondHead : registry.head;
            while (cur != null && cur != older)
            {
                prev = cur;
                cur = cur.next;
            }
            if (cur == null)
                return;
            newer.next = older.next;
            newer.listed = older.listed;
            older.next = null;
            older.listed = 0;
            if (prev == null)
            {
                if (second)
                    registry.secondHead = newer;
                else
                    registry.head = newer;
            }
            else
                prev.next = newer;
            if (registry.secondTail == older)
                registry.secondTail = newer;
            if (registry.tail == older)
                registry.tail = newer;
            version++;
        }
    }

    /**
     * Returns the entry of a file index, or null when the index is unknown.
     */
    public static AnalysisFunction forCode(int code)
    {
        return code >= 0 && code < byIndex.length ? byIndex[code] : null;
    }

    /**
     * Finds a registered function by its file name; the comparison ignores letter case as the
     * folding of the engine's character table does.
     *
     * @return the function, or null when no registered function has that name
     */
    public static AnalysisFunction lookup(SortedRangeIndex index, String text, CollationSource source)
    {
        if (text == null || text.length() == 0)
            return null;
        SortKey key = new SortKey(FallbackFont.getInstance(source), text);
        SortKey[] keys = index.keys;
        AnalysisFunction[] nodes = index.nodes;
        int lo = 0;
        int hi = keys.length - 1;
        // The keys are ordered by their first character only, so the search finds the first key
        // with that character and then compares the group one by one.
        while (lo <= hi)
        {
            int mid = (lo + hi) >>> 1;
            if (keys[mid].keys.length == 0 || keys[mid].keys[0] < key.keys[0])
                lo = mid + 1;
            else
                hi = mid - 1;
        }
        for (int i = lo; i < keys.length && keys[i].keys.length > 0
            && keys[i].keys[0] == key.keys[0]; i++)
        {
            if (keys[i].sameAs(key))
                return nodes[i];
        }
        return null;
    }

    /**
     * Sorts the first {@code count} cells by their number, in place.
     */
    public static void sortCells(Cell[] cells, int count, boolean descending)
    {
        // Insertion sort: the arrays are short, and equal values keep their order.
        for (int i = 1; i < count; i++)
        {
            Cell c = cells[i];
            double v = c.value;
            int j = i - 1;
            while (j >= 0 && (descending ? cells[j].value < v : cells[j].value > v))
            {
                cells[j + 1] = cells[j];
                j--;
            }
            cells[j + 1] = c;
        }
    }

    /**
     * Returns the class (32 reference, 64 value, 96 array) in which the argument at the
     * one-based position is evaluated; positions beyond the list take the last class.
     */
    public short argClass(int position)
    {
        if (argClasses == null || argClasses.length == 0)
            return VALUE;
        int i = position - 1;
        if (i >= argClasses.length)
            i = argClasses.length - 1;
        return i < 0 ? VALUE : argClasses[i];
    }

    public boolean isArrayArg(int position)
    {
        return argClass(position) == ARRAY;
    }

    /**
     * An array argument of a function that returns a single value keeps its array class even
     * where a value would be taken.
     */
    public boolean forcesClass(int position)
    {
        return isArrayArg(position) && returnClass != ARRAY;
    }

    /** Whether the argument takes a range or an array (not a single value). */
    public boolean takesRef(int position)
    {
        return argClass(position) != VALUE;
    }

    public short resultClass()
    {
        return returnClass;
    }

    /** Whether the function may not feed the data of a chart. */
    public boolean isRestricted()
    {
        return restricted;
    }

    public boolean isVarArgs()
    {
        return varArgs;
    }

    public short getIndex()
    {
        return functionIndex;
    }

    /**
     * Token flags of a call of this function: bit 2 marks a volatile function.
     */
    public int getFlags()
    {
        return isVolatile || isRandom ? 2 : 0;
    }

    /**
     * The file formats that cannot hold a call of this function (flagBits).
     */
    public int getFlagMaskA()
    {
        return flagBits;
    }

    /**
     * The file formats where a call of this function cuts the formula (extraBits).
     */
    public int getFlagMaskB()
    {
        return extraBits;
    }

    /**
     * Runs a call with the fixed argument count, the arguments on top of the evaluator's stack;
     * the result replaces them in the slot of the first argument.
     */
    public void execute(FormulaEvaluator ev)
    {
        int base = ev.cursor.extra - (stackDepth - 1);
        evaluate(ev, ev.cellPool, base);
        ev.cursor = ev.cellPool[base];
    }

    /**
     * Runs a call with an explicit argument count.
     */
    public void execute(FormulaEvaluator ev, byte argc)
    {
        int count = argc & 0xff;
        int base = ev.cursor.extra - (count - 1);
        evaluateArgs(ev, ev.cellPool, base, count);
        ev.cursor = ev.cellPool[base];
    }

    /**
     * Evaluates a fixed-arity call whose first argument is at {@code base}.
     */
    public void evaluate(FormulaEvaluator ev, CellRange[] args, int base)
    {
        ev.cursor = args[base];
        evaluate(ev, stackDepth);
    }

    /**
     * Evaluates a call of {@code argc} arguments whose first argument is at {@code base}.
     */
    public void evaluateArgs(FormulaEvaluator ev, CellRange[] args, int base, int argc)
    {
        ev.cursor = args[base];
        evaluate(ev, argc);
    }

    /**
     * Evaluates a call with the evaluator's cursor on the first argument, each further argument
     * being the parent of the one before; the result goes into the first argument. An entry
     * without code of its own, such as a function read from a file under an unknown index, gives
     * error 5.
     */
    public void evaluate(FormulaEvaluator ev, int argc)
    {
        ev.cursor.setError((short) 5);
    }

    /**
     * Writes the call text: the name, then the last {@code argc} outputs of the writer in
     * parentheses, all merged into the first of them.
     *
     * @return the writer index of the output that holds the call
     */
    public int render(FormulaWriter writer, int argc, int index)
    {
        int first = index - argc + 1;
        com.mirafen.collation.StringSink out = writer.outputs[first];
        char[] text = displayName(writer).toCharArray();
        if (argc <= 0)
        {
            out.clear();
            out.append(text, 0, text.length);
            out.append('(');
        }
        else if (functionIndex == EXTERNAL)
        {
            // an add-in function: its first operand is its name
            out.append('(');
            for (int i = first + 1; i <= index; i++)
            {
                if (i > first + 1)
                    out.append(writer.argSeparator);
                out.concat(writer.outputs[i]);
            }
        }
        else
        {
            out.insert(new char[] { '(' }, 0, 0, 1);
            out.insert(text, 0, 0, text.length);
            for (int i = first + 1; i <= index; i++)
            {
                out.append(writer.argSeparator);
                out.concat(writer.outputs[i]);
            }
        }
        out.append(')');
        return first;
    }

    /**
     * The name as written in the writer's language: the localized name when the function has
     * one there, otherwise the display name.
     */
    String displayName(FormulaWriter writer)
    {
        if (sheetIndex >= 0 && writer.sheetRef != null)
        {
            String local = writer.sheetRef.nameAt(sheetIndex);
            if (local != null && local.length() > 0)
                return local;
        }
        return nameAt(sortIndex);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
