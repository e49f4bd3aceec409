package com.mirafen.biff;

/**
 * Something the formula evaluator computes on demand while it evaluates a formula that refers to
 * it, such as a defined name: it holds a formula and caches the last result with the generation
 * and the priority it was computed at.
 */
public abstract class CellEntry
{
    /** The cached result; set by the owner to a value of the recalc engine. */
    public CellValue result;
    /** Recalc priority; 65535 while not yet known. */
    private int priority = 65535;
    /** Evaluation generation the result was computed in. */
    private int stamp;

    /**
     * The formula that computes the entry.
     */
    public abstract Formula getFormula();

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public int getStamp()
    {
        return stamp;
    }

    public void setStamp(int stamp)
    {
        this.stamp = stamp;
    }
}
