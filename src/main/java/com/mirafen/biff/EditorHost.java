package com.mirafen.biff;

/**
 * Marker interface.
 */
public interface EditorHost {
}
