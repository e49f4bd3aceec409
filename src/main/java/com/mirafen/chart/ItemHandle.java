package com.mirafen.chart;

/**
 * The handles of a selected data label: where they are, whether they show (state), and the
 * view that owns them.
 */
public class ItemHandle
{
    /**
     * Whether the handles are shown: 0 hidden, 1 shown, 2 being dragged.
     */
    public static class State
    {
        private short state;

        public short getState()
        {
            return state;
        }

        public void setState(short state)
        {
            this.state = state;
        }
    }

    private final GridView owner;
    private final State state = new State();
    private int left;
    private int top;
    private int width;
    private int height;

    public ItemHandle(GridView owner)
    {
        this.owner = owner;
    }

    public State state()
    {
        return state;
    }

    public GridView getOwner()
    {
        return owner;
    }

    public void moveTo(int left, int top, int width, int height)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public boolean contains(int x, int y)
    {
        return state.getState() != 0 && x >= left && y >= top && x < left + width && y < top + height;
    }
}
