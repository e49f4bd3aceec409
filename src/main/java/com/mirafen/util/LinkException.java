package com.mirafen.util;

/**
 * A link to another file (a consolidation source or an external book path) that cannot be read.
 */
public class LinkException extends Exception
{
    public LinkException()
    {
    }
}
