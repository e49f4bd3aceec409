/*
 * Declares four no-argument callbacks: attach, detach, refresh and clear.
 */
package com.mirafen.biff;

public interface ShapeLifecycle {
    
    void onAttach();
    
    void onDetach();
    
    void onRefresh();
    
    void onClear();
    
}
