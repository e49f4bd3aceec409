package com.mirafen.collation;

/**
 * A value whose parts get ids from allocators (the allocators are constants of the subinterface).
 */
public interface IdentityBase {
}
