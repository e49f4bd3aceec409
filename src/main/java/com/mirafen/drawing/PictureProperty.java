/*
 * Declares the keys for a picture's sizing, scaling, offset, lock and print attributes.
 */
package com.mirafen.drawing;

import com.mirafen.model.PropertySet;

/**
 * Attributes of a drawing of an image.
 *
 */
public interface PictureProperty extends PropertySet{
	
	public static final PropertyKey
		WIDTH_SET = new PropertyKey(),
		HEIGHT_SET = new PropertyKey(),
		SCALE_X = new PropertyKey(),
		SCALE_Y = new PropertyKey(),
		OFFSET_X = new PropertyKey(),
		OFFSET_Y = new PropertyKey(),
		LOCK_POSITION = new PropertyKey(),
		LOCK_SIZE = new PropertyKey(),
		PRINT_FLAG = new PropertyKey();
	
	public final static class PropertyKey extends PropertySet.Key{
		/**
		 * Each nextKey call returns this counter and then increments it, so ids come from one
		 * static counter shared by every PropertyKey.
		 */
		private static int nextId = 0;
		@Override
		public int nextKey(){
			return nextId++;
		}		
	}
}
