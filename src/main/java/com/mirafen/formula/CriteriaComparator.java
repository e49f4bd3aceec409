/*
 * Compares a subject value against one criteria value, returning negative, zero or positive.
 * Numbers use a rounded comparison, and booleans and errors compare their numeric codes. Text goes
 * through the wildcard matcher when the criteria is in matched or blank-match mode, or else
 * through the sheet collator picked by the criteria's result index. Inverted criteria compare the
 * subject's formatted text instead of its stored text.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FallbackFont;
import com.mirafen.collation.FormattedString;
import com.mirafen.collation.StringSink;

class CriteriaComparator extends Cell
{
    CriteriaComparator(CriteriaMatcher m)
    {
        criteria = m;
    }

    public int compareWith(Cell subject, CollationSource sourceRef)
    {
        if (isNumber()) return com.mirafen.numeric.MathUtil.compareRounded(number, subject.value);

        if (isText())
        {
            StringSink subject2 = null;
            if (criteria.isInverted())
            {
                FormattedString s = new FormattedString();
                subject.formatTo(s, sourceRef);
                subject2 = s;
            }
            else
                subject2 = subject.text;

            if (criteria.isMatched() || criteria.isBlankMatch())
            {
                // Blank-match mode also lets the pattern match a prefix of the subject, through
                // the flag checked when the pattern runs out.
                return compareWildcard(text, subject2, 0, 0, sourceRef, criteria.isBlankMatch());
            }

            return -1 * criteria.getSheet().getCollator(criteria.getResultIndex())
                .compare(subject2.chars, subject2.getLength(), true);
        }

        if (isBool() || isError())
        {
            if (number < subject.value) return  -1;
            return number <= subject.value ? 0 : 1;
        }

        // Any other kind of criteria value compares equal to every subject.
        return 0;
    }

    // Matches a pattern with '?' and '*' wildcards, where '~' escapes the following character
    private int compareWildcard(StringSink first, StringSink second, int filter, int mask, CollationSource sourceRef, boolean flag)
    {
        // mod is cleared right after a '~' escape, so the next '?' or '*' is compared as a literal
        // character.
        boolean mod = true;
        FallbackFont charTable = sourceRef.getCharTable();
        // Both sides are translated through the source's character table and masked, so they
        // compare in the same normalized form.
        int cha = FallbackFont.charMask(true, false);
        int f = first.length;
        int m = second.length;

        // An empty pattern matches only an empty subject; a non-empty pattern never matches an
        // empty subject.
        if (f == 0) return m != 0 ? -1 : 0;
        if (m == 0) return 1;

        while (true)
        {
            int ch1 = charTable.translate(first.chars[filter]) & cha;
            int ch2 = charTable.translate(second.chars[mask]) & cha;

            char qch1 = (char) ch1;
            // '~?' and '~*' step past the tilde and turn off wildcard meaning for the next
            // character.
            if (qch1 == '~' && filter < f - 1
                && (first.chars[filter + 1] == '?' || first.chars[filter + 1] == '*'))
            {
                ++filter;
                mod = false;
            }
            else
            if (qch1 == '~' && filter < f - 1
                && first.chars[filter + 1] != '?' && first.chars[filter + 1] != '*'
                && first.chars[filter + 1] != '~')
                ++filter;
            else
            if (qch1 == '?' && mod)
            {
                // '?' consumes exactly one subject character of any value.
                ++filter;
                ++mask;
            }
            else
            if (qch1 == '*' && mod)
            {
                // Question marks right after '*' each consume one subject character.
                while (filter < f - 1 && first.chars[filter + 1] == '?')
                {
                    ++filter;
                    ++mask;
                }
                // A trailing '*' matches whatever remains.
                if (filter == f - 1) return 0;
                // Tries every subject position whose character equals the one after '*' (any
                // position if that is '~') and recursively matches the rest; for pattern a*c and
                // subject abc, position 1 (b) fails the test and position 2 (c) matches, so the
                // result is 0.
                int wildMask = charTable.translate(first.chars[filter + 1]) & cha;
                for (; mask < m; ++mask)
                {
                    if ((wildMask == (charTable.translate(second.chars[mask]) & cha)
                        || first.chars[filter + 1] == '~')
                        && compareWildcard(first, second, filter + 1, mask, sourceRef, flag) == 0) return 0;
                }
                return 1;
            }
            else
            if (ch1 != ch2) return  ch1 > ch2 ? 1 : -1;
            else
            {
                // A character mismatch above returns the order of the translated codes; after
                // equal characters, '~~' advances twice so it matches a single '~' in the subject.
                if (qch1 == '~' && filter < f - 1 && first.chars[filter + 1] == '~') ++filter;
                ++filter;
                ++mask;
                mod = true;
            }
            // A pattern that ends first matches only if the subject ended too or the prefix flag
            // is set; otherwise the pattern sorts lower.
            if (filter == f)
            {
                if (mask == m || flag) return 0;
                return -1;
            }
            // A subject that ends first matches only when the last pattern character is an
            // unescaped '*'.
            if (mask == m)
            {
                if (filter == f - 1 && (char)(charTable.translate(first.chars[filter]) & cha) == '*' && mod) return 0;
                return 1;
            }
        }
    }

    /**
     * Supplies the mode flags, sheet and result index that steer text comparison.
     */
    private CriteriaMatcher criteria;
}
