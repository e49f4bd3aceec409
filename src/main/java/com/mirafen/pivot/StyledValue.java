package com.mirafen.pivot;

import com.mirafen.collation.StringSink;

/**
 * A text item of a cache field (SXSTRING).
 */
public class StyledValue extends CacheItem {
    public StyledValue(StringSink value) {
        setText(value);
    }

    /**
     * The text of the item.
     */
    public StringSink getStyle() {
        return text;
    }
}
