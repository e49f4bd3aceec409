/*
 * A float x, y, z vector of the 3-D plot space as a copyable array value; copy takes another
 * Vector3's components, then lets the base class copy its part.
 */
package com.mirafen.textlayout;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * A vector of the 3-D plot space.
 */
public class Vector3 extends AbstractArray
{
	public float x;
	public float y;
	public float z;

	public Vector3()
	{
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new Vector3();
	}

	@Override
	public void copy(CopyableValue value, CopyInfo info)
	{
		// Any value that is not a Vector3 throws ClassCastException here.
		Vector3 v = (Vector3) value;
		x = v.x;
		y = v.y;
		z = v.z;
		super.copy(value, info);
	}
}
