package com.mirafen;

/**
 * Holder of the base of copyable persistent objects (Copyable) and the context a copy is made in
 * (CopyContext).
 */
public class CopySupport {
    /**
     * The context of one copy operation, handed through every copy and compare of the objects
     * taking part in it.
     */
    public static class CopyContext {
    }

    /**
     * A copyable object: duplicate(CopyContext) makes a copy, compare(Copyable, CopyContext)
     * compares (0 for equal), copy(Copyable, CopyContext) takes the state of another object, and
     * release() releases what the object holds once it is no longer used.
     */
    public abstract static class Copyable {
        protected Copyable() {
        }

        /**
         * Releases the object. A plain value holds nothing that needs releasing; objects that hold
         * resources or windows override this.
         */
        public void release() {
        }
    }
}
