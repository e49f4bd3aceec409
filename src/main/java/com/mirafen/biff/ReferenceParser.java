package com.mirafen.biff;

import com.mirafen.collation.StringParser;

/**
 * Reads the text of a reference (what INDIRECT is given): an optional sheet ("Sheet1!",
 * "'My sheet'!", "Sheet1:Sheet3!"), then a cell, a range, whole columns or rows in A1 or R1C1
 * style, or a defined name. After a successful parse the parser stands after the reference.
 */
public class ReferenceParser
{
    /** Whether what was read covers more than one cell or is a whole row or column run. */
    public static class RefInfo
    {
        boolean area;

        public boolean isArea()
        {
            return area;
        }
    }

    /** The workbook of the reference (the given sheet's when the text names none). */
    public Workbook book;

    /** The sheets named by the text; null when it names none. */
    public Sheet2 firstSheet;
    public Sheet2 lastSheet;

    /** The defined name read, or null when the text is a cell reference. */
    public DefinedName definedName;

    /** The cells read. */
    public Range range = new Range();

    public RefInfo refInfo = new RefInfo();

    public void reset()
    {
        book = null;
        firstSheet = lastSheet = null;
        definedName = null;
        range = new Range();
        refInfo.area = false;
    }

    public boolean parseA1(StringParser p, Sheet2 sheet, boolean strict)
    {
        return parse(p, sheet, false);
    }

    public boolean parseR1C1(StringParser p, Sheet2 sheet, boolean strict)
    {
        return parse(p, sheet, true);
    }

    private boolean parse(StringParser p, Sheet2 sheet, boolean r1c1)
    {
        reset();
        int start = p.pos;
        book = sheet != null ? sheet.workbook : null;
        if (!readSheets(p) )
        {
            p.pos = start;
            return false;
        }
        int afterSheets = p.pos;
        int[] first = r1c1 ? readR1C1(p) : readA1(p);
        if (first != null)
        {
            int[] last = first;
            if (p.peekChar() == ':')
            {
                int colon = p.pos;
                p.advance();
                last = r1c1 ? readR1C1(p) : readA1(p);
                if (last == null || (first[0] < 0) != (last[0] < 0) || (first[1] < 0) != (last[1] < 0))
                {
                    p.pos = colon;
                    last = first;
                }
            }
            if (first[0] < 0 && first[1] < 0)
            {
                p.pos = start;
                return false;
            }
            int top = first[0] < 0 ? 0 : Math.min(first[0], last[0]);
            int bottom = first[0] < 0 ? 1048575 : Math.max(first[0], last[0]);
            int left = first[1] < 0 ? 0 : Math.min(first[1], last[1]);
            int right = first[1] < 0 ? 16383 : Math.max(first[1], last[1]);
            range.setBounds2(top, left, bottom, right);
            refInfo.area = top != bottom || left != right;
            if ((first[0] < 0 || first[1] < 0) && first == last || nameCharAt(p))
            {
                // A lone column letter or row number is no reference; it, "A1B" or "R1C1x"
                // may be a name.
                p.pos = afterSheets;
            }
            else
            {
                return true;
            }
        }
        p.pos = afterSheets;
        int nameStart = p.pos;
        while (nameCharAt(p))
            p.advance();
        if (p.pos == nameStart || book == null)
        {
            p.pos = start;
            return false;
        }
        String name = p.substring(nameStart, p.pos - nameStart);
        definedName = book.findName(name, firstSheet != null ? firstSheet : sheet);
        if (definedName == null)
            definedName = book.findName(name, null);
        if (definedName == null)
        {
            p.pos = start;
            return false;
        }
        return true;
    }

    private static boolean nameCharAt(StringParser p)
    {
        char c = p.peekChar();
        return c != 0 && (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '\\' || c == '?');
    }

    /**
     * Reads "Sheet!", "'Sheet name'!" or "First:Last!" when the text starts with one; true also
     * when it names no sheet, false when it names a sheet the book lacks.
     */
    private boolean readSheets(StringParser p)
    {
        int start = p.pos;
        String first = readSheetName(p);
        String last = first;
        if (first != null && p.peekChar() == ':')
        {
            p.advance();
            last = readSheetName(p);
        }
        if (first == null || last == null || p.peekChar() != '!')
        {
            p.pos = start;
            return true;
        }
        p.advance();
        if (book == null)
            return false;
        firstSheet = book.findSheet(first);
        lastSheet = book.findSheet(last);
        return firstSheet != null && lastSheet != null;
    }

    private static String readSheetName(StringParser p)
    {
        if (p.peekChar() == '\'')
        {
            StringBuilder name = new StringBuilder();
            p.advance();
            while (!p.atEnd())
            {
                char c = p.nextChar();
                if (c == '\'')
                {
                    if (p.peekChar() != '\'')
                        return name.toString();
                    p.advance();
                }
                name.append(c);
            }
            return null;
        }
        int start = p.pos;
        while (!p.atEnd())
        {
            char c = p.peekChar();
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '.'))
                break;
            p.advance();
        }
        return p.pos > start ? p.substring(start, p.pos - start) : null;
    }

    /**
     * Reads "$A$1", "A", "1" (column or row only: -1 for the missing part); null when nothing
     * fits.
     */
    private static int[] readA1(StringParser p)
    {
        int start = p.pos;
        if (p.peekChar() == '$')
            p.advance();
        int col = 0, letters = 0;
        while (letters < 3 && Character.isLetter(p.peekChar()) && p.peekChar() < 128)
        {
            col = col * 26 + (Character.toUpperCase(p.nextChar()) - 'A' + 1);
            letters++;
        }
        if (letters > 0 && p.peekChar() == '$')
            p.advance();
        int row = 0, digits = 0;
        while (digits < 7 && Character.isDigit(p.peekChar()))
        {
            row = row * 10 + (p.nextChar() - '0');
            digits++;
        }
        if (letters == 0 && digits == 0 || col > 16384 || digits > 0 && (row < 1 || row > 1048576))
        {
            p.pos = start;
            return null;
        }
        return new int[] { digits > 0 ? row - 1 : -1, letters > 0 ? col - 1 : -1 };
    }

    /**
     * Reads "R1C1", "R", "C2" (absolute row and column numbers); null when nothing fits.
     */
    private static int[] readR1C1(StringParser p)
    {
        int start = p.pos;
        int row = -1, col = -1;
        if (Character.toUpperCase(p.peekChar()) == 'R')
        {
            p.advance();
            row = readNumber(p);
            if (row < 1 || row > 1048576)
            {
                p.pos = start;
                return null;
            }
            row--;
        }
        if (Character.toUpperCase(p.peekChar()) == 'C')
        {
            p.advance();
            col = readNumber(p);
            if (col < 1 || col > 16384)
            {
                p.pos = start;
                return null;
            }
            col--;
        }
        if (p.pos == start)
            return null;
        return new int[] { row, col };
    }

    private static int readNumber(StringParser p)
    {
        int value = 0, digits = 0;
        while (digits < 8 && Character.isDigit(p.peekChar()))
        {
            value = value * 10 + (p.nextChar() - '0');
            digits++;
        }
        return digits == 0 ? -1 : value;
    }
}
