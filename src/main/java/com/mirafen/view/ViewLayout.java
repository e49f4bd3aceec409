package com.mirafen.view;

import com.mirafen.textlayout.SizeProvider;

/**
 * The layout of what a window shows: it paints itself with the graphics of the window.
 */
public interface ViewLayout
{
    void paint(SizeProvider provider);
}
