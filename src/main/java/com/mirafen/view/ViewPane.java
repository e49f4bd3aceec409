package com.mirafen.view;

/**
 * The native component a window paints in and takes its input from.
 */
public interface ViewPane
{
}
