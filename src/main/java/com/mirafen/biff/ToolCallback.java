/*
 * Receives notice when a tool's action starts, finishes or changes.
 */
package com.mirafen.biff;

public interface ToolCallback
{
    void started();

    void finished();

    void changed(int i, int j);
}
