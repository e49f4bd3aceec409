package com.mirafen;

/**
 * Holder of the base of copyable persistent objects (N) and the context a copy is made in (C_2).
 */
public class K {
    /**
     * The context of one copy operation, handed through every copy and compare of the objects
     * taking part in it.
     */
    public static class C_2 {
    }

    /**
     * A copyable object: I(C_2) makes a copy, I(N, C_2) compares (0 for equal), copy(N, C_2)
     * takes the state of another object, and Y() releases what the object holds once it is no
     * longer used.
     */
    public abstract static class N {
        protected N() {
        }

        /**
         * Releases the object. A plain value holds nothing that needs releasing; objects that hold
         * resources or windows override this.
         */
        public void Y() {
        }
    }
}
