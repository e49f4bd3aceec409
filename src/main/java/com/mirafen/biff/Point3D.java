/*
 * Holds a point as three public double coordinates.
 */
package com.mirafen.biff;

public class Point3D
{
	public double x;
	public double y;
	public double z;
}
