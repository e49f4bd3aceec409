package com.mirafen.collation;

/**
 * An object that the copies of its users share instead of copying it (a workbook, a font, a
 * format): when a user is copied, a reference to a shared object is mapped to the copy made of
 * it under the same CopyInfo, and left as it is when none was made.
 */
public interface SharedObject {
}
