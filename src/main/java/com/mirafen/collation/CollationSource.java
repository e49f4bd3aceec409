package com.mirafen.collation;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The environment a workbook and its views share: its language (the locale code that selects
 * resource tables, collation, code page and number conventions), the per-language objects made for
 * it (resource tables, character tables, collators, function indexes), a pool of string parsers,
 * the lock that painting and recalculation take, and the hooks of recalculation (progress,
 * interruption, background scheduling).
 * <p>
 * Language objects derive from {@link CollationBase}; each is registered once and found again by
 * its class id, variant and locale code (the find, lookup and register methods under their
 * several names).
 */
public class CollationSource {
    /** Number conventions of a language. */
    public static class Settings {
        /** Windows language id (1033 for US English). */
        public short languageId;
        public char decimalSeparator = '.';
        public char groupSeparator = ',';
        /** Separates function arguments and list items. */
        public char listSeparator = ',';
        public String currencySymbol = "$";
        /** 0 month-day-year, 1 day-month-year, 2 year-month-day. */
        public int dateOrder;
        public Locale locale = Locale.US;
        /** The conventions numbers are written with; these settings themselves. */
        public Settings numberStyle = this;

        public Settings() {
        }

        public Settings(Locale locale) {
            this.locale = locale;
            java.text.DecimalFormatSymbols symbols = java.text.DecimalFormatSymbols.getInstance(locale);
            decimalSeparator = symbols.getDecimalSeparator();
            groupSeparator = symbols.getGroupingSeparator();
            if (groupSeparator == '\u00a0' || groupSeparator == '\u202f') {
                groupSeparator = ' ';
            }
            listSeparator = decimalSeparator == ',' ? ';' : ',';
            currencySymbol = symbols.getCurrencySymbol();
            String pattern = ((java.text.SimpleDateFormat) java.text.DateFormat
                .getDateInstance(java.text.DateFormat.SHORT, locale)).toPattern();
            int y = pattern.indexOf('y');
            int m = pattern.indexOf('M');
            int d = pattern.indexOf('d');
            dateOrder = y >= 0 && y < m && y < d ? 2 : d >= 0 && d < m ? 1 : 0;
            languageId = FormulaCodec.languageIdOf(locale);
        }

        /** Moves past a currency symbol at the parser's position. */
        public boolean isCurrencySymbol(StringParser p) {
            return currencySymbol != null && !currencySymbol.isEmpty() && p.matchText(currencySymbol);
        }
    }

    /** The number formats of the language. */
    public static class Formats {
        /** Conventions numbers are written with. */
        public Settings numberFormat;
        /** The General format. */
        public NumberFormat defaultFormat;

        Formats(Settings settings) {
            numberFormat = settings;
            defaultFormat = NumberFormat.builtIn(0);
        }

        /** The built-in format of an index (14 a date, 20 a time, ...). */
        public NumberFormat get(short index) {
            return NumberFormat.builtIn(index);
        }

        /**
         * The index of the built-in format a date takes (14), or a date with a time (22) when
         * withTime.
         */
        public short defaultIndex(boolean withTime) {
            return withTime ? (short) 22 : (short) 14;
        }
    }

    /** Work queued on the source (a pivot table to refresh) that runs when the changes end. */
    public interface Pending {
        void applyPending() throws com.mirafen.CellException;
    }

    /** Progress of a long task: counted, and stoppable by interrupting it. */
    private volatile boolean interrupted;
    private long ticks;

    private final Locale locale;
    private final int backEndId;
    private final Settings settings;
    private final Formats formats;
    private int dateSystem;

    private final ArrayList<CollationBase> registry = new ArrayList<CollationBase>();
    private final ArrayList<StringParser> parsers = new ArrayList<StringParser>();
    private final ArrayList<Object> queue = new ArrayList<Object>();
    private final ArrayList<Object> named = new ArrayList<Object>();
    private final ReentrantLock lock = new ReentrantLock();
    private Thread owner;
    private int updateDepth;
    private boolean runningPending;
    private boolean formatsDirty;
    private StringCollator collator;
    private Defaults defaults;
    private TaskQueue taskQueue;
    private CollationContext collationContext;

    /** The environment of the default locale. */
    public CollationSource() {
        this(Locale.getDefault());
    }

    public CollationSource(Locale locale) {
        this.locale = locale;
        this.backEndId = FormulaCodec.encodeLocale(locale);
        this.settings = new Settings(locale);
        this.formats = new Formats(settings);
    }

    // ------------------------------------------------------------------ language

    public Locale getLocale() {
        return locale;
    }

    /** The name of the source's language, as "en_US". */
    public String getName() {
        return locale.toString();
    }

    /** The locale code resource tables and character tables are made for. */
    public int getBackEndId() {
        return backEndId;
    }

    public int getBackend() {
        return backEndId;
    }

    public int defaultBackend() {
        return backEndId;
    }

    public int getCountryCode() {
        return backEndId;
    }

    public int getCodePage() {
        return backEndId;
    }

    public int sourceId() {
        return backEndId;
    }

    public int getSheetCount() {
        return backEndId;
    }

    public int getFlagBits() {
        return backEndId;
    }

    public int getFlags() {
        return backEndId;
    }

    public int getFormatId() {
        return backEndId;
    }

    public int getValue() {
        return backEndId;
    }

    public int getStyleIndex() {
        return backEndId;
    }

    public int getId() {
        return backEndId;
    }

    /** First and last locale code of the source's language range (one code). */
    public int getFirstRef() {
        return backEndId;
    }

    public int getLastRef() {
        return backEndId;
    }

    public Settings settings() {
        return settings;
    }

    public Settings getSettings() {
        return settings;
    }

    public Formats getFormats() {
        return formats;
    }

    /** The character rules of the language. */
    public FallbackFont getCharTable() {
        return FallbackFont.getInstance(this);
    }

    /** The collator of the language (made once). */
    public synchronized StringCollator getCollator() {
        if (collator == null) {
            collator = StringCollator.create(this, backEndId, 0);
        }
        return collator;
    }

    /** 0 for the 1900 date system, 1 for 1904. */
    public int getDateSystem() {
        return dateSystem;
    }

    /** The formula text conventions of a language code (0x20000000 the invariant ones). */
    public ParseContext derive(int code) {
        return new ParseContext(this, code);
    }

    /** The formula text conventions of the source's own language. */
    public ParseContext localResult() {
        return derive(backEndId);
    }

    /** The conventions error values are written with (their names). */
    public ParseContext errorContext() {
        return localResult();
    }

    /**
     * The default document palette as 0xRRGGBB ints: 0-7 the basic colors (the first eight
     * defaults), 8-63 the file format's defaults (ColorPalette's).
     */
    public int[] getPalette() {
        int[] colors = com.mirafen.textlayout.ColorPalette.getDefaultColors();
        int[] palette = new int[colors.length + 8];
        System.arraycopy(colors, 0, palette, 0, 8);
        System.arraycopy(colors, 0, palette, 8, colors.length);
        return palette;
    }

    /** Settings of a source, or the US conventions without one. */
    public static Settings settingsOf(CollationSource source) {
        return source != null ? source.settings : DEFAULT_SETTINGS;
    }

    private static final Settings DEFAULT_SETTINGS = new Settings();

    /** Name of TRUE or FALSE as formulas and cells show them. */
    public static String booleanName(CollationSource source, boolean value) {
        return value ? "TRUE" : "FALSE";
    }

    // ------------------------------------------------------------------ names

    /** Sheet and book names compare without case, by the language's collation. */
    public boolean namesMatch(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return new StringSink(a).compare(this, new StringSink(b), true) == 0;
    }

    public boolean sameString(String a, String b) {
        return namesMatch(a, b);
    }

    public boolean matches(String a, String b) {
        return namesMatch(a, b);
    }

    // ------------------------------------------------------------------ numbers

    /** Appends a number in the General format of the style. */
    public void formatNumber(double value, StringSink sink, Settings style) {
        NumberFormat.formatGeneral(value, style != null ? style : settings, sink);
    }

    /**
     * Appends a number in the General format with the separators of the options' conventions (the
     * invariant ones when their locale code says so).
     */
    public void format(double value, StringSink sink, FormatOptions options) {
        boolean invariant = options != null && (options.locale & 0x20000000) != 0;
        NumberFormat.formatGeneral(value, invariant ? DEFAULT_SETTINGS : settings, sink);
    }

    /** How text is read under the parse flags (with formula options of the same flags). */
    public TextContext context(int flags) {
        return new TextContext(flags);
    }

    /** How dates are read: the order (0 month-day-year, 1 day-month-year, 2 year-month-day). */
    public TextContext context(int dateOrder, int dateFlags) {
        return new TextContext(dateOrder, dateFlags, new FormatOptions(0));
    }

    /** The built-in number formats of workbooks of this source (made once). */
    public synchronized Defaults getDefaults() {
        if (defaults == null) {
            defaults = new Defaults();
        }
        return defaults;
    }

    /** The queue of work the components of this source post to run later (made once). */
    public synchronized TaskQueue getTaskQueue() {
        if (taskQueue == null) {
            taskQueue = new TaskQueue();
        }
        return taskQueue;
    }

    /** The language objects of this source as the components share them (made once). */
    public synchronized CollationContext getCollationContext() {
        if (collationContext == null) {
            collationContext = new CollationContext(this);
        }
        return collationContext;
    }

    public void appendNumber(int value, StringSink sink, Settings style) {
        formatNumber(value, sink, style);
    }

    // ------------------------------------------------------------------ language objects

    /** The registered object of the class id made for variant and locale code, or null. */
    public synchronized CollationBase lookup(int classId, int variant, int backEnd) {
        for (int i = registry.size(); i-- > 0;) {
            CollationBase b = registry.get(i);
            if (b.classId == classId && b.getVariant() == variant && b.getBackEndId() == backEnd) {
                return b;
            }
        }
        return null;
    }

    public CollationBase find(int classId, int variant, int backEnd) {
        return lookup(classId, variant, backEnd);
    }

    public CollationBase findCached(int classId, int variant, int backEnd) {
        return lookup(classId, variant, backEnd);
    }

    public CollationBase findInstance(int classId, int variant, int backEnd) {
        return lookup(classId, variant, backEnd);
    }

    public CollationBase findRecord(int classId, int variant, int backEnd) {
        return lookup(classId, variant, backEnd);
    }

    public CollationBase findResource(int classId, int variant, int backEnd) {
        return lookup(classId, variant, backEnd);
    }

    public CollationBase lookupCached(int classId, int variant, int backEnd) {
        return lookup(classId, variant, backEnd);
    }

    /** Keeps the object for later lookups; an object registered before is replaced. */
    public synchronized void register(CollationBase object) {
        CollationBase old = lookup(object.classId, object.getVariant(), object.getBackEndId());
        if (old != null) {
            registry.remove(old);
        }
        registry.add(object);
    }

    public void addRecord(CollationBase object) {
        register(object);
    }

    public void addResource(CollationBase object) {
        register(object);
    }

    public void cache(CollationBase object) {
        register(object);
    }

    /** Registers an index that is rebuilt when the function registry changes. */
    public void attach(CollationBase index) {
        register(index);
    }

    /** Makes an object (a workbook) known to the source under a name; null removes the name. */
    public synchronized void attach(String name, Object object) {
        for (int i = 0; i < named.size(); i += 2) {
            if (namesMatch((String) named.get(i), name)) {
                named.remove(i);
                named.remove(i);
                break;
            }
        }
        if (object != null) {
            named.add(name);
            named.add(object);
        }
    }

    // ------------------------------------------------------------------ parsers

    /** A parser of the language from the pool; hand it back with release. */
    public StringParser acquireParser() {
        synchronized (parsers) {
            if (!parsers.isEmpty()) {
                return parsers.remove(parsers.size() - 1);
            }
        }
        return new StringParser(this);
    }

    public StringParser obtainParser() {
        return acquireParser();
    }

    /** A parser over the text. */
    public StringParser parserFor(String text) {
        StringParser p = acquireParser();
        p.setText(text);
        return p;
    }

    public StringParser parse(String text) {
        return parserFor(text);
    }

    public StringParser openText(String text) {
        return parserFor(text);
    }

    public StringParser parserFor(StringSink text) {
        StringParser p = acquireParser();
        p.load(text);
        return p;
    }

    public StringParser parserForSink(StringSink text) {
        return parserFor(text);
    }

    public StringParser obtain(String text) {
        return parserFor(text);
    }

    public StringParser createParser() {
        return acquireParser();
    }

    public StringParser createParser(StringSink text) {
        return parserFor(text);
    }

    /** Hands a parser back to the pool. */
    public void release(StringParser parser) {
        if (parser != null) {
            parser.resetRange(null, 0, 0);
            synchronized (parsers) {
                if (parsers.size() < 8) {
                    parsers.add(parser);
                }
            }
        }
    }

    public void recycle(StringParser parser) {
        release(parser);
    }

    public void releaseParser(StringParser parser) {
        release(parser);
    }

    public void closeText(StringParser parser) {
        release(parser);
    }

    // ------------------------------------------------------------------ locking

    /** Locks the source (reentrant) for painting or changing what it holds. */
    public void lock() {
        lock.lock();
    }

    public void unlock() {
        if (lock.getHoldCount() == 1) {
            owner = null;
        }
        lock.unlock();
    }

    /**
     * Releases every hold the calling thread has on the lock (so that a modal dialog can run) and
     * returns their number for restoreLockState.
     */
    public int saveLockState() {
        int holds = lock.getHoldCount();
        if (holds > 0) {
            owner = null;
        }
        for (int i = 0; i < holds; i++) {
            lock.unlock();
        }
        return holds;
    }

    /** True when the calling thread holds the lock. */
    public boolean holdsLock() {
        return lock.isHeldByCurrentThread();
    }

    /** Marks the locking thread as the one that paints and edits while it holds the lock. */
    public void claim() {
        if (lock.isHeldByCurrentThread()) {
            owner = Thread.currentThread();
        }
    }

    // ------------------------------------------------------------------ updates and recalculation

    /** Brackets a change; nested brackets count. */
    public synchronized void beginUpdate() {
        updateDepth++;
    }

    /** Ends a change; when the outermost one ends the queued work runs. */
    public void endUpdate() {
        boolean last;
        synchronized (this) {
            if (updateDepth > 0) {
                updateDepth--;
            }
            last = updateDepth == 0;
        }
        if (last) {
            runPending();
        }
    }

    public synchronized boolean isUpdating() {
        return updateDepth > 0;
    }

    /** One step of a long task. */
    public void tick() {
        ticks++;
    }

    public void advance() {
        tick();
    }

    /** Throws when the running task was asked to stop (and clears the request). */
    public void checkInterrupt() throws InterruptedException {
        if (Thread.interrupted() || interrupted) {
            interrupted = false;
            throw new InterruptedException();
        }
    }

    /** Called when a recalculation ends: the counted steps start again and queued work runs. */
    public void afterRecalc() {
        ticks = 0;
        interrupted = false;
        if (!isUpdating()) {
            runPending();
        }
    }

    /**
     * Runs the queued work (items that are {@link Pending}), oldest first; an item that fails is
     * left for the next run.
     */
    public void runPending() {
        Object[] items;
        synchronized (this) {
            // work queued while the queue runs waits for the next run
            if (runningPending) {
                return;
            }
            runningPending = true;
            items = queue.toArray();
            queue.clear();
        }
        try {
            for (Object item : items) {
                if (item instanceof Pending) {
                    try {
                        ((Pending) item).applyPending();
                    } catch (com.mirafen.CellException e) {
                        enqueue(item);
                    }
                }
            }
        } finally {
            synchronized (this) {
                runningPending = false;
            }
        }
    }

    /** Number formats must be measured again (their texts changed). */
    public void markFormatsDirty() {
        formatsDirty = true;
    }

    /** Queues a pivot table for refresh once; dequeue takes it off again. */
    public synchronized void enqueue(Object item) {
        if (!queue.contains(item)) {
            queue.add(item);
        }
    }

    public synchronized void dequeue(Object item) {
        queue.remove(item);
    }
}
