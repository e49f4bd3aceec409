package com.mirafen.view;

/**
 * Told about the printing of the pages of a view (and chooses what a page shows).
 */
public interface PrintFilter
{
}
