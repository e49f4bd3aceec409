/*
 * Holds one external-workbook link: its stored name, the workbook it resolves to if any, the sheet
 * names read from it, its external names and the workbooks that refer to it. resolve finds the
 * workbook through the engine's cells by name, rebuilds the sheet entries when the sheet count
 * changed, and remaps the sheet positions of every engine range stored on this link from old
 * entries to new ones before reloading the external names. Builder fills entries and external
 * names in place, and the later public methods are alternative names over the same lists.
 */
package com.mirafen.formula;

import com.mirafen.biff.RangeSet;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;


/**
 * Stores the name of an external workbook together with the sheet names and links taken from it.
 */
public class Hyperlink extends FlagCell
{
	/**
	 * Never null once set through setText; getText reports the resolved workbook's name instead
	 * whenever one is held.
	 */
	private String		  text      = "";
	boolean				  valid;
	boolean				  dirty;
	com.mirafen.biff.Workbook	   sheet;

	CalcEngine			  owner;
	NestedArray			  entries     = new NestedArray( LinkText.class );
	NestedArray			  links       = new NestedArray( PluginRef.class );
	/**
	 * Workbooks that refer to this link; addRef keeps each at most once.
	 */
	NestedArray			  refs        = new NestedArray( com.mirafen.biff.Workbook.class );


	@Override
	public CellArray newInstance( CopyInfo p1 )
	{
		// Returns an empty link on the same engine, which copy then fills.
		return new Hyperlink( owner );
	}

	/**
	 * Works on the enclosing link itself, so build returns that same instance; only newBuilder can
	 * create one.
	 */
	public class Builder
	{
		public Hyperlink build()
		{
			return Hyperlink.this;
		}

		public void setText( String s )
		{
			Hyperlink.this.setText( s );
		}

		public void addTexts( Iterable<String> s )
		{
			for ( String tx : s )
			{
				if ( tx == null )
					throw new AssertionError();

				LinkText e = new LinkText( owner, tx );

				entries.add( e );
				// Each entry's index is its list position when added; repeated names are not
				// merged here, unlike addEntry.
				e.setIndex( entries.size() - 1 );
			}
		}

		public void addLinks( CollationSource c, Iterable<String> links )
		{
			for ( String className : links )
			{
				if ( className == null )
					throw new AssertionError();

				// An existing link with the same class name and index 0 is reused, so the index
				// set below is that link's own position in the list.
				PluginRef ref = findOrAddLink( c, className, 0 );

				ref.setIndex( Hyperlink.this.links.indexOf( ref ) );
			}
		}

		private Builder()
		{
		}
	}

	/**
	 * Returns 0 when equal and 1 otherwise, not an ordering. Stored text is compared only when no
	 * workbook is resolved, and the external names and referring workbooks take no part.
	 */
	@Override
	public int compare( CopyableValue value2 )
	{
		Hyperlink other = (Hyperlink) value2;

		if ( valid != other.valid || sheet != other.sheet
			|| sheet == null && !owner.host.sameString( text, other.text ) )
			return 1;

		int count1 = entryCount();

		if ( count1 != other.entryCount() )
			return 1;

		for ( int index = 0; index < count1; index++ )
			if ( !entryAt( index ).equals( other.entryAt( index ) ) )
				return 1;

		return 0;
	}

	@Override
	public void copy( CopyableValue value2, CopyInfo p2 )
	{
		Hyperlink new_ = (Hyperlink) value2;

		// Entries and external names are copied through the copy context, while the referring
		// workbooks are the same objects as in the source; dirty and owner keep this link's own
		// values.
		entries.copy( new_.entries, p2 );
		links.copy( new_.links, p2 );

		int size = new_.refs.size();

		// The list is sized first so each slot can be set from the back.
		refs.setSize( size, true );

		for ( int index = size; --index >= 0; )
			refs.set( index, new_.refs.get( index ) );

		text = new_.text;
		valid = new_.valid;
		sheet = new_.sheet;
	}

	public String getText()
	{
		return sheet == null ? text : sheet.getName();
	}

	public com.mirafen.biff.Workbook getSheet()
	{
		return sheet;
	}

	public void setText( String text )
	{
		this.text = text == null ? "" : text;
	}

	@Override
	public void reset()
	{
		super.reset();

		entries.clear();
		links.clear();
	}

	public Hyperlink( CalcEngine owner )
	{
		this.owner = owner;
	}

	void resolve( CollationSource c )
	{
		com.mirafen.biff.Workbook currentSheet = sheet;

		if ( currentSheet != null )
		{
			// The name is refreshed first so that a workbook the engine no longer holds can be
			// found again by that name.
			text = currentSheet.getName();

			if ( !owner.cells.containsWorkbook( currentSheet ) )
				currentSheet = null;
		}

		if ( currentSheet == null )
			currentSheet = owner.cells.findWorkbook( text );

		sheet = currentSheet;

		// Entries are rebuilt only when no workbook is found or it is dirty and not embedded;
		// otherwise the entries and external names stay as they are.
		if ( currentSheet == null || currentSheet.isDirty() && !currentSheet.embedded )
		{
			NestedArray text2 = entries;
			boolean sheetIndexing = false;

			if ( currentSheet != null )
			{
				int sheetcount = currentSheet.sheetCount();

				// With an equal count the entries are renamed in place, taking position i to still
				// be sheet i.
				if ( entryCount() == sheetcount )
				{
					for ( int index = sheetcount; --index >= 0; )
						entryAt( index ).setText( currentSheet.getSheetAt( index ).getName() );
				}
				else
				{
					// The old entries are kept while the new list is built, so findIndex below
					// maps each old name to its new sheet position; a name no longer in the
					// workbook keeps -1.
					for ( int index = entryCount(); --index >= 0; )
						entryAt( index ).setIndex( -1 );

					text2 = new NestedArray( LinkText.class );
					text2.setSize( sheetcount, true );

					for ( int index = 0; index < sheetcount; index++ )
					{
						String sheetname = currentSheet.getSheetAt( index ).getName();
						// a new entry stands at its sheet's position (as addEntry numbers them)
						LinkText sheetentry = new LinkText( owner, sheetname );
						sheetentry.setIndex( index );
						text2.set( index, sheetentry );

						int tindex = findIndex( sheetname );

						if ( tindex >= 0 )
							entryAt( tindex ).setIndex( index );
					}

					// Ranges are remapped only when old entries existed. Example: old entries A,
					// B, C and new sheets B, C give A index -1, B 0 and C 1, so a range over
					// positions 1 to 2 becomes 0 to 1, while 0 to 1 becomes -1 on both ends.
					sheetIndexing = entries.size() > 0;

					for ( int index = owner.cellCount(); --index >= 0; )
					{
						RangeRef2 nameext = owner.cellAt( index );

						if ( nameext.store != this )
							continue;

						int startref = nameext.startCol;
						int endref = nameext.endCol;

						if ( sheetIndexing )
						{
							if ( startref >= 0 )
							{
								// A position past the old entries falls back to the last entry.
								if ( startref >= entryCount() )
									startref = entryCount() - 1;

								LinkText entry = entryAt( startref );

								startref = entry.hasIndex() ? entry.getIndex() : -1;
							}

							if ( endref >= 0 )
							{
								if ( endref >= entryCount() )
									endref = entryCount() - 1;

								LinkText nameinfo = entryAt( endref );

								endref = nameinfo.hasIndex() ? nameinfo.getIndex() : -1;
							}
						}

						// -2 at either end marks both ends -2, any other negative marks both -1,
						// and a reversed pair is swapped before being stored as shorts.
						if ( startref == -2 || endref == -2 )
							nameext.startCol = nameext.endCol = -2;
						else if ( startref < 0 || endref < 0 )
							nameext.startCol = nameext.endCol = -1;
						else
						{
							if ( startref > endref )
							{
								int temp = startref;

								startref = endref;
								endref = temp;
							}

							nameext.startCol = (short) startref;
							nameext.endCol = (short) endref;
						}
					}
				}
			}

			// External names are reloaded before the swap below, so they still see the old entries
			// and their new indices.
			for ( int index = 0; index < linkCount(); index++ )
				linkAt( index ).loadClass( c, this, sheetIndexing );

			// When the count matched or no workbook was found, text2 is the same list and this
			// assignment changes nothing.
			entries = text2;
		}
	}

	/**
	 * The index of a newly added entry is not set here; addEntry sets it to its position.
	 */
	int indexOrAdd( String name )
	{
		int index = findIndex( name );

		if ( index < 0 )
		{
			LinkText newentry = new LinkText( owner, name );

			entries.add( newentry );
			index = entries.size() - 1;
		}

		return index;
	}

	/**
	 * Searches from the end, so the last equal name wins; null is treated as the empty string,
	 * names are compared by the host's sameString, and -1 means no match.
	 */
	int findIndex( String name )
	{
		int index = entries.size();

		if ( name == null )
			name = "";

		while ( --index >= 0 && !owner.host.sameString( name, nameAt( index ) ) )
		{
		}

		return index;
	}

	/**
	 * True for the same non-null workbook, or, when none is resolved, for an equal valid flag and
	 * matching non-null text.
	 */
	boolean matches( com.mirafen.biff.Workbook sheet2, boolean valid2, String text2 )
	{
		if ( sheet2 != null && sheet == sheet2 || sheet == null && valid == valid2 && text2 != null
			&& owner.host.sameString( text, text2 ) )
			return true;

		return false;
	}

	/**
	 * Matches by class name and index together, so one name can exist once per index; a miss
	 * appends a newly initialized link.
	 */
	PluginRef findOrAddLink( CollationSource c, String name, int index )
	{
		for ( int temp = 0; temp < linkCount(); temp++ )
		{
			PluginRef testpr = linkAt( temp );

			if ( owner.host.sameString( testpr.className, name ) && testpr.index == index )
				return testpr;
		}

		PluginRef result = new PluginRef( owner );

		result.init( c, name, index, false, this );

		links.add( result );

		return result;
	}

	int linkCount()
	{
		return links.size();
	}

	String nameAt( int index )
	{
		return ( (LinkText) entries.get( index ) ).text;
	}

	public LinkText entryAt( int index )
	{
		return (LinkText) entries.get( index );
	}

	public int entryCount()
	{
		return entries.size();
	}

	com.mirafen.biff.Workbook refAt( int index )
	{
		return (com.mirafen.biff.Workbook) refs.get( index );
	}

	int refCount()
	{
		return refs.size();
	}

	/**
	 * Returns true only when the workbook was not yet held and is added.
	 */
	boolean addRef( com.mirafen.biff.Workbook sheet2 )
	{
		if ( !refs.contains( sheet2 ) )
		{
			refs.add( sheet2 );
			return true;
		}

		return false;
	}

	void removeRef( com.mirafen.biff.Workbook sheet2 )
	{
		int index = refs.indexOf( sheet2 );

		if ( index >= 0 )
			refs.removeRange( index, 1 );
	}

	PluginRef linkAt( int index )
	{
		return (PluginRef) links.get( index );
	}

	@Override
	public boolean setEnabled( boolean flag )
	{
		super.setEnabled( flag );

		for ( int index = entryCount(); --index >= 0; )
			entryAt( index ).setEnabled( flag );

		return flag;
	}

	/**
	 * Needs a resolved workbook whenever entries exist, because each entry's sheet is fetched from
	 * it by position. The link ends enabled when any entry ends enabled.
	 */
	public void applyFilter( boolean flag, RangeSet filter )
	{
		enabled = false;

		for ( int index = entryCount(); --index >= 0; )
		{
			boolean result = flag && filter.contains( sheet.getSheetForce( index ) );

			enabled |= entryAt( index ).setEnabled( result );
		}
	}

	/**
	 * A negative bound counts as flagged whenever the link is enabled; otherwise any enabled entry
	 * in the inclusive range decides.
	 */
	public boolean hasFlagged( int index1, int index2 )
	{
		if ( !enabled )
			return false;

		if ( index1 < 0 || index2 < 0 )
			return true;

		for ( int index = index1; index <= index2; index++ )
			if ( entryAt( index ).getEnabled() )
				return true;

		return false;
	}

	/**
	 * Tests the stored text, not a resolved workbook's name, with a case-sensitive prefix check.
	 */
	public boolean isUrl()
	{
		return text.startsWith( "http" ) || text.startsWith( "ftp" );
	}

	// Names the engine and the file codec use for the same link members.

	public com.mirafen.biff.Workbook getBook()
	{
		return sheet;
	}

	public String getName()
	{
		return getText();
	}

	public void setName( String name )
	{
		setText( name );
	}

	/**
	 * The workbook's path or URL as written into a SUPBOOK record.
	 */
	public String getPath()
	{
		return getText();
	}

	public String getBookName()
	{
		return getText();
	}

	public void update( CollationSource c )
	{
		resolve( c );
	}

	public int dependentCount()
	{
		return refCount();
	}

	public com.mirafen.biff.Workbook dependentAt( int index )
	{
		return refAt( index );
	}

	public boolean addDependent( com.mirafen.biff.Workbook book )
	{
		return book != null && addRef( book );
	}

	public void removeDependent( com.mirafen.biff.Workbook book )
	{
		removeRef( book );
	}

	/**
	 * The workbook (one being read) refers to the link: a workbook other than the linked one is
	 * kept among the link's dependents.
	 */
	public void attach( com.mirafen.biff.Workbook book )
	{
		if ( book != sheet )
			addRef( book );
	}

	/**
	 * Adds a sheet name at the end unless the link holds it; returns its position.
	 */
	public int addEntry( String name )
	{
		// Also renumbers an existing entry, so an entry found by name gets its own position as
		// index.
		int index = indexOrAdd( name );
		entryAt( index ).setIndex( index );
		return index;
	}

	public int sheetCount()
	{
		return entryCount();
	}

	public LinkText getLink( int index )
	{
		return entryAt( index );
	}

	public String nameOf( int index )
	{
		return nameAt( index );
	}

	public int indexOf( String name )
	{
		return findIndex( name );
	}

	public int indexOfLink( String name )
	{
		return findIndex( name );
	}

	/**
	 * Counts external names, not sheet entries.
	 */
	public int nameCount()
	{
		return linkCount();
	}

	public PluginRef getExternName( int index )
	{
		return linkAt( index );
	}

	/**
	 * The external name of the link (an add-in function or a name of the other workbook), added
	 * when absent; index is the sheet it is scoped to, or -1.
	 */
	public PluginRef findReference( String name, CollationSource c, int index )
	{
		return findOrAddLink( c, name, index );
	}

	public PluginRef createPluginRef( CollationSource c, String name, int index )
	{
		return findOrAddLink( c, name, index );
	}

	public Builder newBuilder()
	{
		return new Builder();
	}

}
