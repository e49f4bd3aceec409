package com.mirafen.drawing;

/**
 * The view of an embedded object (a drawing object of kind 2 that shows a component of its own,
 * EmbeddedObject.OffsetView).
 */
public class EmbeddedObject extends FormView
{
}
