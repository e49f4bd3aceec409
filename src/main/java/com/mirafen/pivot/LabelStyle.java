package com.mirafen.pivot;

import com.mirafen.collation.StringSink;

/**
 * The item of a field shown as a label of its own rather than as a value: the blank item of a
 * page field showing all items.
 */
public class LabelStyle extends CacheItem {
    public LabelStyle(StringSink label) {
        setText(label);
    }

    @Override
    public boolean isLabelField() {
        return true;
    }
}
