package com.mirafen.pivot;

/**
 * The context of a pointer tool that drags pivot fields.
 */
public interface PointerEvent extends GridContext {
}
