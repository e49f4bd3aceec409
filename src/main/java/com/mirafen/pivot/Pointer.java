package com.mirafen.pivot;

/**
 * The context of a pointer tool that picks pivot areas under the pointer.
 */
public interface Pointer extends GridContext {
}
