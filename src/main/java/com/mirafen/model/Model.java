package com.mirafen.model;

/**
 * A document model that views show and edit: a workbook.
 */
public interface Model
{
}
