package com.mirafen.collation;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the formula functions take from a host's conventions: the default number of decimals of
 * DOLLAR and the way a currency amount is written around its number.
 */
public class EvalConfig {
    private static final Map<CollationSource, EvalConfig> configs = new WeakHashMap<>();

    /** Decimals DOLLAR writes when it is not told. */
    public int precision = 2;

    /** The currency symbol of the host's language. */
    public String currencySymbol = "$";

    public EvalConfig(CollationSource host) {
        CollationSource.Settings settings = host != null ? host.getSettings() : null;
        if (settings != null && settings.currencySymbol != null)
            currencySymbol = settings.currencySymbol;
    }

    /**
     * The host's configuration (made once per host).
     */
    public static synchronized EvalConfig of(CollationSource host) {
        EvalConfig config = configs.get(host);
        if (config == null)
            configs.put(host, config = new EvalConfig(host));
        return config;
    }

    /**
     * Starts a negative amount: "(" and, for a currency, its symbol.
     */
    public void appendNegativePrefix(StringSink text, boolean currency) {
        text.appendChar('(');
        if (currency)
            text.appendString(currencySymbol);
    }

    public void appendNegativeSuffix(StringSink text, boolean currency) {
        text.appendChar(')');
    }

    /**
     * Starts a positive amount: the currency symbol.
     */
    public void appendPrefix(StringSink text, int kind) {
        text.appendString(currencySymbol);
    }

    public void appendSuffix(StringSink text, int kind) {
    }
}
