/*
 * Declares a SheetComponent subtype that adds no members.
 */
package com.mirafen.cursors;

public class DefaultViewBase extends SheetComponent
{

}
