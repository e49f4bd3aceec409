package com.mirafen.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of another iterator that a condition accepts. Removing through the
 * filter removes the last element it returned from the underlying collection.
 */
public final class IteratorFilter<T> implements Iterator<T>
{
	/**
	 * Says which elements the filter lets through.
	 */
	public interface Condition
	{
		boolean accept(Object element);
	}

	private final Iterator<T> source;
	private final Condition condition;
	private T next;
	private boolean hasNext;

	private IteratorFilter(Iterator<T> source, Condition condition)
	{
		this.source = source;
		this.condition = condition;
		advance();
	}

	/** the elements of source that condition accepts, in their order */
	public static <T> Iterator<T> filter(Iterator<T> source, Condition condition)
	{
		return new IteratorFilter<T>(source, condition);
	}

	private void advance()
	{
		hasNext = false;
		while (source.hasNext())
		{
			T element = source.next();
			if (condition.accept(element))
			{
				next = element;
				hasNext = true;
				return;
			}
		}
		next = null;
	}

	public boolean hasNext()
	{
		return hasNext;
	}

	public T next()
	{
		if (!hasNext)
			throw new NoSuchElementException();
		T element = next;
		advance();
		return element;
	}
}
