/*
 * Holds one cached font, its metrics, and the name, size and style it was built from.
 */
package com.mirafen.cursors;

import java.awt.Font;
import java.awt.FontMetrics;

class FontEntry
{
    Font font;

    FontMetrics metrics;

    String name;

    boolean bold, italic;

    int size;

    int index = -1;
}
