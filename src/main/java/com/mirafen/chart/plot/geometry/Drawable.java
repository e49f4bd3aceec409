package com.mirafen.chart.plot.geometry;

/**
 * Something a 3-D plot paints in depth order: drawables are sorted by priority (or minimum
 * depth), painted, then given a pass for overlays, and hit-tested at a point.
 */
public interface Drawable
{
    /** The depth the drawable sorts by; larger is painted later, in front. */
    default float getPriority()
    {
        return getMinimum();
    }

    default float getMinimum()
    {
        return 0;
    }

    /** Paints the drawable; the base renders it. */
    default void paint(Projector projector)
    {
        render(projector);
    }

    default void render(Projector projector)
    {
    }

    /** Paints the highlight or selection marks of the drawable. */
    default void paintOverlay(Projector projector)
    {
    }

    default void reset(Projector projector)
    {
    }

    /** Whether the drawable covers the screen point x, y. */
    default boolean contains(int x, int y)
    {
        return false;
    }
}
