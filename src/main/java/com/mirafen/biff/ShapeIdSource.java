package com.mirafen.biff;

import com.mirafen.collation.IdentityBase;

public interface ShapeIdSource extends IdentityBase {
    
    /**
     * Hands out ids from a counter shared by every instance.
     */
    final static class IdAllocator extends Allocator {
        
        /**
         * Static, so both allocators below and every other instance draw from one sequence; it is
         * not synchronized.
         */
        private static int counter = 0;
        
        @Override
        public int next() {
            return counter++;
        }
    }
    
    /**
     * Interface fields are implicitly public static final, so these two allocators are shared by
     * every implementing class.
     */
    IdAllocator primaryIds = new IdAllocator();
    IdAllocator secondaryIds = new IdAllocator();

    /** the part of the reference (drawn from primaryIds) */
    IdAllocator REFERENCE = primaryIds;
    /** the part of the label (drawn from secondaryIds) */
    IdAllocator TEXT = secondaryIds;
    
}
