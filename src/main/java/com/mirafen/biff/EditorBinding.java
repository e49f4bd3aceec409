/*
 * Binds a copyable value to a control's SelectionState and a short mode. Text, padding, offset and
 * totals are read through to the bound state. updateValue routes a pick by mode, and copyState
 * carries the binding over when the value is copied.
 */
package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.core.CopyableBase;
import com.mirafen.core.CopyableNode;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;

/**
 * Copyable value bound to the editor state of a control.
 */

public class EditorBinding
    extends CopyableBase
{

    private SelectionState state;

    private short mode;

    /**
     * Assigns no fields itself; mode and state come from copyState.
     */
    protected EditorBinding( EditorBinding value, CopyInfo copy )
    {
        super(value, copy);
    }

    protected EditorBinding(SelectionState value, short mode)
    {
        setState(value);
        this.mode = mode;
    }

    protected EditorBinding(SelectionState value)
    {
        // Mode 0 sends picks to setCurrentCount.
        this(value, (short)0);
    }

    @Override
    public
        CellArray
        createCopy( CopyInfo copy )
    {
        return new EditorBinding(this, copy);
    }

    /**
     * Copies the mode and remaps the bound editor state for the copy.
     */
    @Override
    public
        void
        copyState( CopyableValue value,
                   CopyInfo copy )
    {
        EditorBinding binding = (EditorBinding)value;
        mode = binding.mode;
        // Copies the base state first, then points the copy at the remapped counterpart of the
        // original's editor state instead of sharing it.
        super.copyState(value,copy);
        state = (SelectionState)CellReferenceUtil.remap((CopyableNode)binding.state,
                copy);
    }

    // Get the editor state to which this is bound.
    protected
        SelectionState
        getState()
    {
        return state;
    }

    // Set the editor state to which this is bound.
    protected
        void
        setState( SelectionState state )
    {
        this.state = state;
    }

    protected StringSink getText(int column, boolean currentText)
    {
        // Column and flag are passed through to the bound state unchanged.
        return state.getRangeFor(column, currentText);
    }

    protected
        int
        getPadding()
    {
        return state.getPadding();
    }

    protected
        int
        getOffset()
    {
        return state.getOffset();
    }

    protected
        int
        getBaseRowTotal()
    {
        return state.getBaseRowTotal();
    }

    protected
        int
        getBaseColumnTotal()
    {
        return state.getBaseColumnTotal();
    }

    protected
        short
        getMode()
    {
        return mode;
    }

    public void setMode(short code)
    {
        mode = code;
    }

    protected
        void
        refreshBase()
    {
        state.refreshSelections();
    }

    protected
        void
        updateValue(int index, boolean select)
    {

        // Mode 6 refreshes the picked object; every other mode stores the index as the current
        // count.
        if (mode == 6)
            state.refreshObject(index, select);
        else
            state.setCurrentCount(index, select);

    }

}
