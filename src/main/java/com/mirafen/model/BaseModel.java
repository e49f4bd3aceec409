package com.mirafen.model;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyTable;
import com.mirafen.collation.CopyableValue;

/**
 * Base of the document models. A model belongs to a collation source, which supplies its
 * locale, its number formats and the lock that guards reading it from several threads. A copy of
 * a model is filled through copyFields with a table of the objects copied so far.
 */
public abstract class BaseModel extends AbstractArray
{
	private CollationSource collation;

	protected BaseModel()
	{
	}

	/**
	 * Binds the model to its collation source; a model made without one gets a source of its own
	 * for the default locale.
	 */
	protected void initCollation(CollationSource source)
	{
		setCollation(source != null ? source : new CollationSource());
	}

	public CollationSource getCollation()
	{
		return collation;
	}

	public void setCollation(CollationSource source)
	{
		this.collation = source;
	}

	/**
	 * Takes the collation's lock for reading the model; every lockRead is paired with an
	 * unlockRead.
	 */
	public void lockRead()
	{
		if (collation != null)
			collation.lock();
	}

	public void unlockRead()
	{
		if (collation != null)
			collation.unlock();
	}

	/**
	 * Fills this model from the source through copyFields.
	 */
	@Override
	protected void copyFrom(CopyableValue source, CopyInfo info)
	{
		CopyTable table = new CopyTable();
		copyFields(source, info, table);
		super.copyFrom(source, info);
	}

	/**
	 * Copies the fields of the source model; subclasses copy theirs and then call this. The base
	 * shares the source's collation when this model has none.
	 */
	protected void copyFields(CopyableValue source, CopyInfo info, CopyTable table)
	{
		BaseModel model = (BaseModel) source;
		if (collation == null)
			setCollation(model.collation);
	}

	/**
	 * Gives back the spare room of the model's storage; the base keeps none.
	 */
	public void shrink()
	{
	}

	/**
	 * Releases the model and everything it holds.
	 */
	public void destroy()
	{
		clear();
		dispose();
	}
}
