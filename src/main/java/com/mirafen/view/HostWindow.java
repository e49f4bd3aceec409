package com.mirafen.view;

/**
 * The window of the application a document window lies in.
 */
public interface HostWindow
{
}
