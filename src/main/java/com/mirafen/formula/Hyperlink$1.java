/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.mirafen.formula;

class Hyperlink$1		
{
}
