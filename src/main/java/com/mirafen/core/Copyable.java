package com.mirafen.core;

/**
 * An object of a pivot sheet that its copy makes anew: an axis of the sheet.
 */
public interface Copyable {
}
