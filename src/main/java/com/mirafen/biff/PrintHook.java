/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package com.mirafen.biff;

public interface PrintHook {
}
