package com.mirafen.collation;

/**
 * A part of a format state that holds some of its attributes: for each of its keys it tells
 * whether the attribute is defined, that is set by the user or the same in every cell read.
 */
public interface AttributeHolder {
	/** whether the attribute named by key is defined; keys of other holders are never defined */
	boolean isSet(AttributeGroup.Key key);

	/** marks the attribute named by key defined or undefined; its value stays */
	void setDefined(AttributeGroup.Key key, boolean defined);
}
