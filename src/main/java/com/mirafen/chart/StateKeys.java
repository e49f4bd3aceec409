package com.mirafen.chart;

/**
 * Names of the state tables a plot layout keeps about what it drew.
 */
public final class StateKeys
{
    /** Centre and radius of each pie of a pie chart. */
    public static final String PIE_GROUP = "pieGroup";

    private StateKeys()
    {
    }
}
