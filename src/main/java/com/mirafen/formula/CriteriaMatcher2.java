/*
 * Tests values against one criterion. setCriteria caches a number or boolean criterion as it is,
 * or parses text, taking a leading comparison operator and caching the rest; matches compares a
 * value with the cache under that operator. setCriteria must run before matches, and the value's
 * type is restored after any coercion made to compare.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringParser;

class CriteriaMatcher2
{
    short operator;
    Cell valueCache;
    StringParser comparator;
    CollationSource context;
    
    /**
     * The row index becomes the operator code, named in matches as 0 LE, 1 GE, 2 NE, 3 LT, 4 EQ
     * and 5 GT; as setCriteria takes the first row that matches, the two-character rows are tried
     * first.
     */
    static final short[][] operatorTable =
    {    
        {    '<', '='  },
        {    '>', '='  },
        {    '<', '>'  },
        {    '<' },  
        {    '=' },
        {    '>' }
    };

    CriteriaMatcher2(CollationSource collation)
    {
        this.valueCache = new Cell();
        this.comparator = new StringParser(collation);
        context = collation;
    }
    
    void setCriteria(CellRange context)
    {
        // Number and boolean criteria return with this equality operator.
        operator = 4; // EQ

        if (context.isNumber())
        {
            valueCache.setNumber(context.value);
            return;
        }
        else if (context.isBoolean())
        {
            valueCache.copyValue(context);
            return;
        }
        
        comparator.parse(context.text);

        for (short i = 0; i < 6; i++)
            if (comparator.matchesAny(operatorTable[i]))
            {
                operator = i;
                break;
            }

        if (valueCache.parseInto(this.context, comparator, null))
            return;
            
        // When parseInto fails, an empty remainder with no cached text clears the cache; anything
        // else is cached as parsed from the remainder.
        if (valueCache.text == null && comparator.length() == 0)
        {
            valueCache.clear();
        }
        else
        {
            valueCache.parseFrom(comparator);
        }
    }
    
    /** Holds the value of a sheet cell while it is matched. */
    private final Cell sheetValue = new Cell();

    /**
     * Matches the value of a sheet cell; an absent cell does not match.
     */
    boolean matches(com.mirafen.biff.Cell cell, boolean exactMatch)
    {
        if (cell == null)
            return false;
        CellRange.load(sheetValue, cell);
        return matches(sheetValue, exactMatch);
    }

    boolean matches(Cell value, boolean exactMatch)
    {
        // An empty value never matches, whatever the operator.
        if (value.isEmpty())
            return false;
            
        // Saved so that a type changed by coerceNumber is restored on every return.
        byte savedType = value.type;

        if (valueCache.isNumber())
            value.coerceNumber(context);

        // Values of different types can only match through NE: without exactMatch a non-numeric
        // text value matches "<>5" but not "5"; with exactMatch, NE also needs cache type 1 and
        // original value type 2.
        if (value.type != valueCache.type)
        {
            if (exactMatch)
            {
                boolean result = operator == 2 /* NE */ && valueCache.type == 1 && savedType == 2;

                value.type = savedType;
                return result;
            }
            else
            {

                boolean result = operator == 2 /* NE */;
                value.type = savedType;
                return result;
            }
        }

        int compareResult = value.compareValue(context, valueCache); 

        switch (operator)
        {
            case 0: // LE:
            {
                boolean result = compareResult <= 0;
                value.type = savedType;
                return result;
            }

            case 1: // GE:
            {
                boolean result = compareResult >= 0;
                value.type = savedType;
                return result;
            }

            case 2: // NE:
            {
                boolean result = compareResult != 0;
                value.type = savedType;
                return result;
            }

            case 3: // LT:
            {
                boolean result = compareResult < 0;
                value.type = savedType;
                return result;
            }

            case 4: // EQ:
            {
                boolean result = compareResult == 0;
                value.type = savedType;
                return result;
            }

            default:
            {
                boolean result = compareResult > 0;
                value.type = savedType;
                return result;
            }
        }
    }

}
