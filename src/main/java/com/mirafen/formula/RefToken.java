/*
 * Base for formula tokens that point at a shared range of sheet positions on an external link.
 * Tokens are equal only when they share the same range object, and disposing one releases it.
 * resolveRef maps the range into a copy target, creating or reusing a link in the target engine
 * and translating sheet positions by name; writeTo renders the book and sheet prefix of a
 * reference, and serialize writes the link's sheet positions in binary form.
 */
package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FallbackFont;
import com.mirafen.collation.StringSink;

public abstract class RefToken extends Token
{
	public RangeRef2	ref;

	@Override
	public int getFlags()
	{
		return super.getFlags() | 0x40000;
	}

	@Override
	public boolean sameAs( Token other )
	{
		if ( !super.sameAs( other ) )
			return false;

		RefToken ref2 = (RefToken) other;

		// Identity of the shared range object, not equality of its fields.
		return ref == ref2.ref;
	}

	@Override
	public void hashInto( FormulaCell result )
	{
		super.hashInto( result );

		result.mixHash( ref.hashCode() );
	}

	@Override
	public void dispose()
	{
		ref.release();
	}

	@Override
	public boolean getEnabled()
	{
		return ref.enabled;
	}

	public RefToken( RangeRef2 ref, short opcode, int operand )
	{
		super( opcode, operand );

		this.ref = ref;
	}

	public RangeRef2 resolveRef( CopyContext j )
	{
		Hyperlink owner = ref.store;
		// Local means a single local copy of a one-sheet reference into the source book whose
		// position is the source sheet's own.
		boolean local = j.isSingle() && j.isLocal() && owner.sheet == j.getSourceBook()
			&& ref.startCol == ref.endCol && ref.startCol == j.getSourceSheet().getSheetIndex();

		if ( local || j.isPending() )
		{
			if ( j.isTranslating() )
			{
				CalcEngine engine = (CalcEngine) j.getSourceBook().getRecalcEngine();
				CalcEngine engine2 = (CalcEngine) j.getBook().getRecalcEngine();
				// A local reference is re-pointed at the target sheet with an empty name.
				String nameval = local ? "" : owner.getText();
				int startref = local ? j.getTargetSheet().getSheetIndex() : ref.startCol;
				int endref = local ? startref : ref.endCol;
				com.mirafen.biff.Workbook osheet = null;

				// The target book itself is used when local or when a cross-book copy meets a
				// reference into the source book; otherwise a book with the link's name is looked
				// up in the target engine.
				if ( local || j.isCrossBook() && owner.sheet == j.getSourceBook() )
					osheet = j.getBook();
				else
					osheet = engine2.cells.findWorkbook( nameval );

				Hyperlink ext2 = engine2.findOrCreate( osheet, owner.valid, nameval, j.getBook() );

				// A new empty link is filled by resolving against a non-embedded workbook, else by
				// copying the source entries.
				if ( ext2.entryCount() == 0 )
				{
					if ( osheet != null && !osheet.embedded )
						ext2.resolve( j.getBook().getCollation() );
					else
						ext2.entries.copy( owner.entries, j );
				}

				// Positions are translated by sheet name, giving -1 for a name absent from the new
				// link, except in a cross-book copy whose link lands on the target book itself,
				// where positions are kept.
				if ( !j.isCrossBook() || osheet != j.getBook() )
				{
					if ( startref >= 0 )
						startref = ext2.findIndex( owner.entryAt( startref ).text );

					if ( endref >= 0 )
						endref = ext2.findIndex( owner.entryAt( endref ).text );
				}

				return engine2.rangeFor( ext2, startref, endref );
			}

			// Without translation, a non-embedded target book other than the source is added as a
			// dependent of the link, and notified only on the first addition.
			if ( !j.getBook().embedded && j.getSourceBook() != j.getBook() )
				if ( ref.store.addRef( j.getBook() ) )
					j.getBook().notifyUpdate();
		}

		return ref;
	}

	@Override
	public void writeTo( FormulaWriter w )
	{
		Workbook context = w.source;
		RangeRef2 ref = this.ref;
		String book = null;
		String start = null;
		String end = null;
		short startref = ref.startCol;
		short endref = ref.endCol;
		Hyperlink ext = ref.store;

		// An end of -1 renders the error literal with code 4 and no prefix.
		if ( startref == -1 || endref == -1 )
		{
			CollationSource c = context.getCollation();

			w.outputs[++w.index].append( com.mirafen.collation.Cell.errorLiteral( 4 ) );
			return;
		}

		// A reference into the book being written omits the book name; a negative start then uses
		// the active sheet's name, and an end is written only when above the start.
		if ( ext.sheet == context )
		{
			if ( startref >= 0 )
			{
				start = context.getSheetAt( startref ).getName();

				if ( endref > startref )
					end = context.getSheetAt( endref ).getName();
			}
			else
				start = context.getActiveName();
		}
		else
		{
			book = ext.getText();
			if ( startref >= 0 )
			{
				start = ext.entryAt( startref ).text;

				if ( endref > startref )
					end = ext.entryAt( endref ).text;
			}
		}

		writeRef( w, book, start, end );
	}

	/**
	 * The prefix is quoted when either sheet name needs quoting or both are present, or when any
	 * name needs quoting and the kind is not 15. Kind 15 writes the book as a bracketed number, 0
	 * for the written book and the link's index otherwise. Example: book Data with sheets Jan and
	 * Mar outside kind 15 is wrapped in quotes because both sheets are present, with Data in
	 * brackets, the sheets joined by a colon and ! last.
	 */
	void writeRef( FormulaWriter w, String book, String start, String end )
	{
		Workbook context = w.source;
		int kind = context.getDocProps().getKind();
		boolean xlsx = kind == 15;
		StringSink output = w.outputs[++w.index];
		FallbackFont font = FallbackFont.getInstance( w.sheet.host, w.context.fontFlags );
		boolean quote = font.needsQuote( book ) || font.needsQuote( start ) || font.needsQuote( end );
		boolean spacedups = font.needsQuote( start ) || font.needsQuote( end ) || start != null
			&& end != null;
		boolean ok = spacedups || quote && !xlsx;

		if ( ok )
			output.appendChar( '\'' );

		if ( book != null )
		{
			if ( xlsx )
			{
				Hyperlink ext = ref.store;

				output.appendChar( '[' );
				output.appendInt( ext.sheet == context ? 0 : ext.getIndex() );
				output.appendChar( ']' );
			}
			else
			{
				if ( start != null )
					output.appendChar( '[' );

				output.appendName( font, book, quote );

				if ( start != null )
					output.appendChar( ']' );
			}
		}

		if ( start != null )
		{
			output.appendName( font, start, quote );

			if ( end != null )
			{
				output.appendChar( ':' );
				output.appendName( font, end, quote );
			}
		}

		if ( ok )
			output.appendChar( '\'' );
		output.appendChar( '!' );
	}

	@Override
	public void serialize( RecordBuffer O )
	{
		O.writeRefIndexEx( getOpcodeValue() );

		RangeRef2 ref = this.ref;

		// The extended form writes only the range's index.
		if ( O.extended )
			O.writeShort( ref.getIndex() );
		else
		{
			Hyperlink ext = ref.store;
			int startref = ref.startCol;
			int endref = ref.endCol;

			if ( ext.sheet == O.pool )
			{
				int ixals = -1;
				int size = ext.entries.size();

				// Positions outside the entries become -1 on both ends and leave ixals at -1;
				// otherwise ixals is minus the start entry's index plus one, e.g. -3 for index 2,
				// written as an unsigned short.
				if ( startref < 0 || startref >= size || endref < 0 || endref >= size )
					startref = endref = -1;
				else
					ixals = -( ext.entryAt( startref ).getIndex() + 1 );

				O.writeUShort( ixals );
				O.writeZeros( 6 );
				O.writeUShort( 1 );
				O.writeUShort( startref );
				O.writeUShort( endref );
			}
			else
			{
				// Positions become entry index plus one, e.g. entries with indices 0 and 1 give 1
				// and 2; a pair of -2 is kept and any other negative becomes -1 on both ends.
				if ( startref >= 0 && endref >= 0 )
				{
					startref = ext.entryAt( startref ).getIndex() + 1;
					endref = ext.entryAt( endref ).getIndex() + 1;
				}
				else if ( startref != -2 || endref != -2 )
					startref = endref = -1;

				O.writeUShort( startref );
				O.writeZeros( 10 );
				O.writeUShort( endref );
			}
		}
	}

}
