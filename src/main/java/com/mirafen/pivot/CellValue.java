package com.mirafen.pivot;

import com.mirafen.collation.CellWriter;
import com.mirafen.collation.CollateInfo;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A value of the pivot model: empty, a number, a text, a boolean or an error code. Plain values
 * hold results (a data cell, a GETPIVOTDATA answer); the items of a cache field are the
 * subclasses of CacheItem.
 */
public class CellValue extends ItemField implements PivotElement {
    public static final byte EMPTY = 0;
    public static final byte NUMBER = 1;
    public static final byte TEXT = 2;
    public static final byte BOOLEAN = 3;
    public static final byte ERROR = 4;

    /**
     * The number of a numeric or boolean value (1 or 0).
     */
    public double number;

    protected byte kind = EMPTY;

    protected StringSink text;

    protected short error;

    private int position = -1;

    private boolean defaultVisibility = true;

    private boolean defaultDetail = true;

    /**
     * Display text computed on first use and dropped by update.
     */
    private transient StringSink cachedText;

    public CellValue() {
    }

    public CellValue(CellValue other) {
        copyFrom(other);
    }

    public byte getKind() {
        return kind;
    }

    public boolean isEmpty() {
        return kind == EMPTY;
    }

    public boolean isNumeric() {
        return kind == NUMBER;
    }

    public boolean isText() {
        return kind == TEXT;
    }

    public boolean isBoolean() {
        return kind == BOOLEAN;
    }

    public boolean isError() {
        return kind == ERROR;
    }

    public void setEmpty() {
        kind = EMPTY;
        number = 0;
        text = null;
        error = 0;
        cachedText = null;
    }

    public void setNumber(double value) {
        setEmpty();
        kind = NUMBER;
        number = value;
    }

    public void setText(StringSink value) {
        setEmpty();
        kind = TEXT;
        text = new StringSink(value);
    }

    public void setBoolean(boolean value) {
        setEmpty();
        kind = BOOLEAN;
        number = value ? 1 : 0;
    }

    public void setError(short code) {
        setEmpty();
        kind = ERROR;
        error = code;
    }

    /**
     * Copies the kind and contents of the value, not its place in a cache field.
     */
    public void copyFrom(CellValue value) {
        kind = value.kind;
        number = value.number;
        text = value.text != null ? new StringSink(value.text) : null;
        error = value.error;
        cachedText = null;
    }

    public double getNumber() {
        return number;
    }

    public double getDouble() {
        return number;
    }

    /**
     * The number the value adds to a sum: its number when numeric, 0 otherwise.
     */
    public double numericValue() {
        return kind == NUMBER ? number : 0;
    }

    public short getErrorCode() {
        return error;
    }

    /**
     * The value as a Java object: a Double, a String, a Boolean, a Short error code or null.
     */
    public Object getValue() {
        switch (kind) {
            case NUMBER:
                return Double.valueOf(number);
            case TEXT:
                return text.toString();
            case BOOLEAN:
                return Boolean.valueOf(number != 0);
            case ERROR:
                return Short.valueOf(error);
            default:
                return null;
        }
    }

    /**
     * Sort rank of the kind: numbers, then texts, booleans, errors and empty values last.
     */
    public int getTypeRank() {
        switch (kind) {
            case NUMBER:
                return 0;
            case TEXT:
                return 1;
            case BOOLEAN:
                return 2;
            case ERROR:
                return 3;
            default:
                return 4;
        }
    }

    /**
     * The position of the value among the items of its cache field, or -1 for a plain value.
     */
    public int getPosition() {
        return position;
    }

    protected void setPosition(int position) {
        this.position = position;
        if (getOrdinal() < 0) {
            setOrdinal(position);
        }
    }

    @Override
    public int getIndex() {
        return position;
    }

    public int index() {
        return position;
    }

    /**
     * The id a total or group item takes its caption by; the position for other values.
     */
    public int getId() {
        return position;
    }

    public boolean isMissing() {
        return false;
    }

    public boolean isCalculated() {
        return false;
    }

    public boolean isGroupValue() {
        return false;
    }

    /**
     * True for values shown as a label of their own rather than as their text.
     */
    public boolean isLabelField() {
        return false;
    }

    @Override
    public boolean isDerived() {
        return isCalculated() || isGroupValue();
    }

    public boolean getDefaultVisibility() {
        return defaultVisibility;
    }

    public boolean getDefaultDetail() {
        return defaultDetail;
    }

    /**
     * A selected element is shown by default in the views made from its field.
     */
    @Override
    public void select() {
        defaultVisibility = true;
    }

    /**
     * Drops the display text, so the next getText computes it from the current contents.
     */
    public void update() {
        cachedText = null;
    }

    /**
     * The display text of the value; numbers are written in general form.
     */
    public StringSink getText(CollationSource source) {
        if (cachedText == null) {
            cachedText = new StringSink();
            appendText(cachedText, source);
        }
        return cachedText;
    }

    public StringSink toText(CollationSource source) {
        return new StringSink(getText(source));
    }

    protected void appendText(StringSink out, CollationSource source) {
        switch (kind) {
            case NUMBER:
                out.append(formatNumber(number));
                break;
            case TEXT:
                out.append(text.toString());
                break;
            case BOOLEAN:
                out.append(number != 0 ? "TRUE" : "FALSE");
                break;
            case ERROR:
                out.append(errorText(error));
                break;
            default:
                break;
        }
    }

    /**
     * General number form: up to 15 significant digits without trailing zeros.
     */
    static String formatNumber(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return errorText((short) 6);
        }
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        BigDecimal d = new BigDecimal(value).round(new MathContext(15)).stripTrailingZeros();
        return Math.abs(value) >= 1e-5 && Math.abs(value) < 1e15 ? d.toPlainString() : d.toString();
    }

    /**
     * The text of an error code: 1 #NULL!, 2 #DIV/0!, 3 #VALUE!, 4 #REF!, 5 #NAME?, 6 #NUM!, 7 #N/A.
     */
    static String errorText(short code) {
        switch (code) {
            case 1:
                return "#NULL!";
            case 2:
                return "#DIV/0!";
            case 3:
                return "#VALUE!";
            case 4:
                return "#REF!";
            case 5:
                return "#NAME?";
            case 6:
                return "#NUM!";
            default:
                return "#N/A";
        }
    }

    public void writeTo(CellWriter entry) {
        if (kind == EMPTY) {
            entry.writeBlank();
        } else {
            entry.writeText(getText(null));
        }
    }

    /**
     * Orders by kind rank first, then by contents; texts compare without case.
     */
    public int compare(CellValue other, CollateInfo info) {
        return compareValue(null, other, true, true);
    }

    /**
     * @param ignoreCase compare texts without case
     * @param byKind     order values of different kinds by their kind rank; otherwise they compare
     *                   by their texts
     */
    public int compareValue(CollationSource source, CellValue other, boolean ignoreCase, boolean byKind) {
        int r1 = getTypeRank();
        int r2 = other.getTypeRank();
        if (r1 != r2) {
            if (byKind) {
                return r1 < r2 ? -1 : 1;
            }
            return getText(source).compare(source, other.getText(source), ignoreCase);
        }
        switch (kind) {
            case NUMBER:
            case BOOLEAN:
                return Double.compare(number, other.number);
            case ERROR:
                return Integer.compare(error, other.error);
            case TEXT:
                return text.compare(source, other.text, ignoreCase);
            default:
                return 0;
        }
    }

    /**
     * Values are shared between the copies of a pivot sheet, so a copy context gives the value
     * itself.
     */
    public CellValue getCopy(CopyInfo info) {
        return this;
    }

    public CellValue copyWith(CopyInfo info) {
        return getCopy(info);
    }

    /**
     * Growable list of values, with null slots allowed when sparse.
     */
    public static class ValueList {
        private final ArrayList<CellValue> items = new ArrayList<CellValue>();
        private boolean sparse;

        public ValueList() {
        }

        public int size() {
            return items.size();
        }

        public CellValue get(int index) {
            return items.get(index);
        }

        /**
         * Sets the value at the index, growing the list with null slots as needed.
         */
        public void set(int index, CellValue value) {
            while (items.size() <= index) {
                items.add(null);
            }
            items.set(index, value);
        }

        public void add(Object value) {
            items.add((CellValue) value);
        }

        public void insert(CellValue value, int index) {
            items.add(index, value);
        }

        /**
         * Removes the value at index; with compact false the slot is kept as null.
         */
        public void remove(int index, boolean compact) {
            if (compact || !sparse) {
                items.remove(index);
            } else {
                items.set(index, null);
            }
        }

        public int indexOf(CopyableValue value) {
            return items.indexOf(value);
        }

        public void clear() {
            items.clear();
        }

        /**
         * Clears the list and its sparse mode.
         */
        public void reset() {
            items.clear();
            sparse = false;
        }

        public void ensureCapacity(int capacity) {
            items.ensureCapacity(capacity);
        }

        /**
         * Grows with null slots or shrinks to the given size.
         */
        public void setSize(int size) {
            while (items.size() > size) {
                items.remove(items.size() - 1);
            }
            while (items.size() < size) {
                items.add(null);
            }
        }

        /**
         * Lets removals leave null slots instead of closing the gap.
         */
        public void setSparse() {
            sparse = true;
        }

        /**
         * Sorts the values by kind and contents; null slots go last.
         */
        public void sort() {
            items.sort(Comparator.nullsLast((a, b) -> a.compare(b, null)));
            for (int i = 0; i < items.size(); i++) {
                CellValue v = items.get(i);
                if (v != null) {
                    v.setPosition(i);
                }
            }
        }

        /**
         * Makes this list hold the same values as the source.
         */
        public void copy(ValueList source, CopyInfo info) {
            items.clear();
            sparse = source.sparse;
            copyItems(source, info);
        }

        /**
         * Appends the copies of the source's values.
         */
        public void copyItems(ValueList source, CopyInfo info) {
            for (CellValue v : source.items) {
                items.add(v != null ? v.getCopy(info) : null);
            }
        }

        CellValue[] toArray() {
            return items.toArray(new CellValue[0]);
        }

        @Override
        public String toString() {
            return Arrays.toString(toArray());
        }
    }
}
