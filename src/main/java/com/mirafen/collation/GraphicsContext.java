package com.mirafen.collation;

/**
 * Font and colour in effect while a model object is drawn.
 */
public class GraphicsContext {
    public java.awt.Font font;
    public java.awt.Color color;

    public GraphicsContext() {
    }

    public GraphicsContext(java.awt.Font font, java.awt.Color color) {
        this.font = font;
        this.color = color;
    }
}
