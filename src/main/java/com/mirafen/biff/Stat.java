package com.mirafen.biff;

/**
 * The summary of one row of the data an embedded object shows (what the object keeps of it for
 * painting).
 */
public interface Stat extends Renderer
{
}
