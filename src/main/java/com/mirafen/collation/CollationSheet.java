package com.mirafen.collation;

/**
 * The sheet-level collation of a document: what a chart object asks its document for when it
 * formats and compares the texts of its data.
 */
public interface CollationSheet {
}
