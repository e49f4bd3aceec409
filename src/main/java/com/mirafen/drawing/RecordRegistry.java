package com.mirafen.drawing;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.Uid;
import com.mirafen.collation.ValueFactory;

import java.util.ArrayList;

/**
 * The pictures kept apart from the drawing records (BinaryResource) that were read under one
 * collation source, found by their index in the picture store or by their id.
 */
public class RecordRegistry
{
	private static final ValueFactory registries = new ValueFactory()
	{
		@Override
		protected Object create(CollationSource source)
		{
			return new RecordRegistry();
		}
	};

	private final ArrayList<BinaryResource> resources = new ArrayList<BinaryResource>();

	public static RecordRegistry forSource(CollationSource source)
	{
		return (RecordRegistry) registries.get(source);
	}

	public synchronized void add(BinaryResource resource)
	{
		if (!resources.contains(resource))
			resources.add(resource);
	}

	public synchronized BinaryResource getByIndex(int index)
	{
		for (BinaryResource resource : resources)
			if (resource.index == index)
				return resource;
		return null;
	}

	public synchronized BinaryResource findByUid(Uid uid)
	{
		for (BinaryResource resource : resources)
			if (resource.getToken().matches(uid))
				return resource;
		return null;
	}
}
