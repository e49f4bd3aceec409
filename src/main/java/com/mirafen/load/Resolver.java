package com.mirafen.load;

/**
 * Resolves the external references of a workbook while it is loaded.
 */
public interface Resolver
{
}
