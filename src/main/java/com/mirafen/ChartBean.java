package com.mirafen;

/**
 * A component of this library that shows a chart (the chart bean, JChart).
 */
public interface ChartBean {
}
