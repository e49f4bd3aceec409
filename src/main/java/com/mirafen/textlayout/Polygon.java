package com.mirafen.textlayout;

/**
 * The screen polygon of a series area or band.
 */
public class Polygon extends java.awt.Polygon
{
}
