/*
 * Wraps a formula cell so that a resolved copy, interned by the calc engine and registered with
 * each defined name it uses, is built on demand and then reused. resolveSelf builds that copy
 * whenever none is held or the held one has any bit of 0x80020000 set, and clearRefs drops it so
 * the next resolve rebuilds it. Shared copy contexts receive the resolved formula itself, while
 * other copies get a new wrapper around this one.
 */
package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.biff.Resolvable;
import com.mirafen.collation.NestedArray;

public class FormulaCache extends FormulaCell
{
	final CalcEngine	  owner;
	FormulaCell			  cached;

	public FormulaCache( CalcEngine owner, FormulaCell source )
	{
		this( owner, source, new CopyContext() );
	}

	public FormulaCache( CalcEngine owner, FormulaCell source, com.mirafen.biff.CopyContext j )
	{
		copy( source, j );

		this.owner = owner;
	}

	/**
	 * The copy is built again on the next resolve.
	 */
	@Override
	public void clearRefs()
	{
		cached = null;
	}

	@Override
	protected int setFlags( int newFlags )
	{
		// Each flag update keeps bit 0x20000000 set on the wrapper, and the combined value is both
		// stored and returned.
		return flags = super.setFlags( newFlags ) | 0x20000000;
	}

	@Override
	public FormulaCell copyFor( com.mirafen.biff.CopyContext j )
	{
		if ( j.isShared() )
			return (FormulaCell) resolveSelf( j );

		return new FormulaCache( owner, this, j );
	}

	public Resolvable resolveSelf( CopyContext newLocation )
	{
		if ( cached == null || ( cached.flags & 0x80020000 ) != 0 )
		{
			// Without a target location the owner engine and a fresh copy context are used.
			CalcEngine engine = newLocation != null ? (CalcEngine) newLocation.getBook().getRecalcEngine() : owner;
			CopyContext j = newLocation != null ? newLocation : new CopyContext();

			FormulaCell result = super.copyFor( j );

			result.flags |= 0x40000000;

			FormulaCell interned = engine.adjustFormula( result );

			if ( interned != result )
			{
				result.head = null;
			}

			// register the interned formula with every defined name it refers to
			for ( Token t = interned.head; t != null; t = t.next )
				if ( normalizeType( t.opcode ) == 2464 )
				{
					DefinedNameRef nameref = (DefinedNameRef) t;
					DefinedName ref = nameref.defName;

					if ( ref.dependents == null )
						ref.dependents = new NestedArray( FormulaCell.class );

					if ( !ref.dependents.contains( interned ) )
						ref.dependents.add( interned );
				}

			cached = interned;
		}

		return cached;
	}

}
