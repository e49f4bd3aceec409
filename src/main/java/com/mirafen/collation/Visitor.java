package com.mirafen.collation;

/**
 * Visits the parts of a model one after the other, e.g. every layout of the labels of a chart.
 */
public interface Visitor {
    void visit(Object item);
}
