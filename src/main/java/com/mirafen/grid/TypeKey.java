package com.mirafen.grid;

/**
 * The identity of a kind of undoable action: actions of one kind share one key.
 */
public final class TypeKey
{
	private final Class type;

	public TypeKey(Class type)
	{
		this.type = type;
	}

	public Class getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return type.getName();
	}
}
