/*
 * Abstract position that subclasses describe through getRow and getTop.
 */
package com.mirafen.biff;

import com.mirafen.collation.BaseValue;

/**
 * Position.
 */

public abstract class Position extends BaseValue {
    public abstract int getTop();

    public abstract int getRow();

}
