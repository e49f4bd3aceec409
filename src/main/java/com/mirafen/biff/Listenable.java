package com.mirafen.biff;

/**
 * Something the formula engine reports changes of while a recalculation runs (a defined name of
 * the engine, a view pair).
 */
public interface Listenable
{
    /**
     * Told of each changed object; CalcEngine keeps one while it recalculates.
     */
    abstract class Listener
    {
        public abstract void onChanged(Listenable changed);
    }
}
