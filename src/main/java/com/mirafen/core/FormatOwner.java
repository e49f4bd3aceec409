package com.mirafen.core;

/**
 * An object that owns format records (a style being collected, a drawing's view of its shapes):
 * the records keep it to reach the sheet they format.
 */
public interface FormatOwner
{
}
