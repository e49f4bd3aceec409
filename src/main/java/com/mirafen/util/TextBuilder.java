package com.mirafen.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringSink;

/**
 * The text the formula functions build (FIXED, DOLLAR, TEXT, ...): a StringSink that can also
 * write a number with a fixed count of decimals in the host's conventions.
 */
public class TextBuilder extends StringSink
{
    public TextBuilder()
    {
    }

    /**
     * Appends the number rounded half away from zero to the decimals, with the host's decimal
     * separator and, when grouping, its group separator every three digits.
     */
    public TextBuilder appendNumber(double value, boolean grouping, int decimals, CollationSource host)
    {
        CollationSource.Settings settings = host != null ? host.getSettings() : null;
        char point = settings != null ? settings.decimalSeparator : '.';
        char group = settings != null ? settings.groupSeparator : ',';
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            appendString(Double.toString(value));
            return this;
        }
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP);
        String plain = rounded.abs().toPlainString();
        int dot = plain.indexOf('.');
        String whole = dot < 0 ? plain : plain.substring(0, dot);
        String fraction = dot < 0 ? "" : plain.substring(dot + 1);
        if (rounded.signum() < 0)
            appendChar('-');
        for (int i = 0; i < whole.length(); i++)
        {
            if (grouping && i > 0 && (whole.length() - i) % 3 == 0)
                appendChar(group);
            appendChar(whole.charAt(i));
        }
        if (fraction.length() > 0)
        {
            appendChar(point);
            appendString(fraction);
        }
        return this;
    }
}
