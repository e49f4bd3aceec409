package com.mirafen.biff;

/**
 * A rendering of the data of a drawing object kept for painting (a decoded picture, the laid out
 * rows of an embedded chart); release frees what it holds.
 */
public interface Renderer
{
	public void release();
}
