/*
 * Holds one cell format record: its format, value holder, reference, header, colour, flag and
 * option fields, with a link to another record and a parent record. compare reports equality as 0
 * and difference as 1, not an ordering. Within one book it matches shared objects by identity;
 * across books (CopyContext.isCrossBook) it uses equals and maps colours through each book's font
 * table. assign copies every field and, across books, translates the format, holder and reference
 * through the target's pools and remaps colours. applyLink copies only the attribute groups whose
 * set flags are true on the linked record.
 */
package com.mirafen.biff;

import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.FlagSet;
import com.mirafen.textlayout.FontTable;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyableArrayState;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.RefHolder;

public class CellFormatState extends CopyableArrayState {
	public CellFormat format;

	public RefHolder valueHolder;
	/**
	 * Transient, so it is not kept by serialisation, while valueHolder is.
	 */
	transient ReferenceValue reference;

	short valueIndex;
	short formatIndex;

	public byte styleBits;
	public ColorIndex fgColor = new ColorIndex(0);
	public ColorIndex bgColor = new ColorIndex(0);

	public int rowCount;
	public int colCount;

	private short kindCode;
	private int extent;

	public short alignment;
	public short typeCode;
	public short level;
	public boolean alignFlag;
	public FlagSet flagsObj;
	public boolean primaryOption;
	public boolean secondaryOption;
	public boolean headerOption;
	boolean extraOption;
	private boolean pending;
	public boolean rotated;
	public boolean styleOption;

	// which attribute groups are taken over by applyLink
	public boolean valueSet;
	public boolean formatSet;
	public boolean headerSet;
	public boolean flagsSet;
	public boolean colorsSet;
	public boolean optionsSet;

	short parentIndex;

	public CellFormatState linked;
	CellFormatState parentRef;
	transient CellFormatState cachedLink;
	transient CellFormatState cachedParent;

	/**
	 * dirty and combined are plain markers set and cleared by the methods below; no other code
	 * here reads them.
	 */
	boolean dirty;
	boolean combined;
	
	@Override
	public CellArray createInstance( CopyInfo copyContext )
	{
		return new CellFormatState();
	}
	
	@Override
	public int compare( CopyableValue source, CopyInfo copyContext )
	{
		CopyContext context = (CopyContext)copyContext;
		CellFormatState other = (CellFormatState)source;
		
		// A null copy context counts as a same-book comparison.
		boolean isCrossBook = context != null && context.isCrossBook();
		
		boolean flagsMatch = true;
		if ( isCrossBook )
		{
			// Across books both links must be null, or both set and equal; a single null link
			// fails the match.
			if ( linked == null && other.linked == null )
				flagsMatch = true;
			else if ( linked == null || other.linked == null )
				flagsMatch = false;
			else
				flagsMatch = linked.equals( other.linked );
		}
		
		if ( isCrossBook )
		{
			flagsMatch = format.equals( other.format ) 
				&& flagsMatch
				&& valueHolder.equals( other.valueHolder )
				&& reference.equals( other.reference );
		}
		else 
		{
			// Within one book the shared objects must be the very same instances, and valueIndex
			// must match as well; across books valueIndex is not compared.
			flagsMatch &=	format == other.format 
							&& linked == other.linked
							&& valueHolder == other.valueHolder
							&& reference == other.reference
							&& valueIndex == other.valueIndex;
		}
		
		flagsMatch = flagsMatch
				&& primaryOption == other.primaryOption 
		     	&& secondaryOption == other.secondaryOption
				&& headerOption == other.headerOption
				&& extraOption == other.extraOption
				&& pending == other.pending
				&& (
					parentRef == this
					|| parentRef == ReferenceUtil.resolve( (Copyable)other.parentRef, copyContext )
				)
				&& rotated == other.rotated
				&& styleOption == other.styleOption
				&& kindCode == other.kindCode
				&& extent == other.extent
				&& alignment == other.alignment
				&& typeCode == other.typeCode
				&& level == other.level
				&& alignFlag == other.alignFlag
				&& valueSet == other.valueSet
				&& formatSet == other.formatSet
				&& headerSet == other.headerSet
				&& flagsSet == other.flagsSet
				&& colorsSet == other.colorsSet
				&& optionsSet == other.optionsSet
		     	&& styleBits == other.styleBits;
		
		if ( isCrossBook )
		{
			// Colours match when this colour's index, looked up in the target font table, gives
			// the same handle as the other's index in the source font table, so different indices
			// can still match.
			flagsMatch = flagsMatch
				&& context.getTarget().getFontTable().lookup( fgColor.getValue() ) 
						  	== context.getSource().getFontTable().lookup( other.fgColor.getValue() )
				&& context.getTarget().getFontTable().lookup( bgColor.getValue() ) 
				  	== context.getSource().getFontTable().lookup( other.bgColor.getValue() );

		}
		else
		{
			flagsMatch = flagsMatch
						&& fgColor.equals( other.fgColor ) 
						&& bgColor.equals( other.bgColor );
		}
		
		boolean result = flagsMatch
			&& flagsObj.matches( other.flagsObj )
			&& rowCount == other.rowCount
			&& colCount == other.colCount;
		
		
		// Any single differing field returns 1.
		return result ? 0 : 1;
	}
	
	
	
	/**
	 * Sets the properties of this object to match properties from the given other
	 * object.
	 */
	@Override
	public void assign( CopyableValue source, CopyInfo copyContext )
	{
		CellFormatState other = (CellFormatState)source;
		CopyContext context = (CopyContext)copyContext; 
		
		format = other.format;
		linked = other.linked;
		valueHolder = other.valueHolder;
		reference = other.reference;
		valueIndex = other.valueIndex;
		styleBits = other.styleBits;
		rowCount = other.rowCount;
		colCount = other.colCount;
		// Colours are copied, not shared, so later changes to one record's colour do not reach the
		// source.
		fgColor = other.fgColor.copy();
		bgColor = other.bgColor.copy();
		kindCode = other.kindCode;
		extent = other.extent;
		alignment = other.alignment;
		typeCode = other.typeCode;
		level = other.level;
		alignFlag = other.alignFlag;
		// flagsObj is copied into the existing object, which the constructor always creates.
		flagsObj.copy( other.flagsObj );
		formatIndex = other.formatIndex;
		primaryOption = other.primaryOption;
		secondaryOption = other.secondaryOption;
		headerOption = other.headerOption;
		extraOption = other.extraOption;
		pending = other.pending;
		parentIndex = other.parentIndex;
		// The parent is replaced by its copy in the copy context, so copied records point to
		// copied parents.
		parentRef = ( other.parentRef != null )
			? (CellFormatState)other.parentRef.getCopy( copyContext )
			: null;
		rotated = other.rotated;
		styleOption = other.styleOption;
		valueSet = other.valueSet;
		formatSet = other.formatSet;
		headerSet = other.headerSet;
		flagsSet = other.flagsSet;
		colorsSet = other.colorsSet;
		optionsSet = other.optionsSet;
		
		// context is dereferenced without a null check, so assign needs a CopyContext.
		if ( context.isCrossBook() )
		{
			format = (CellFormat)context.getTarget().formatPool
				.translate( context.getSource().formatPool, format, context );
			valueHolder = (RefHolder)context.getTarget().holderPool
				.translate( context.getSource().holderPool, valueHolder, context );
			reference = (ReferenceValue)context.getTarget().referencePool
				.translate( context.getSource().referencePool, reference, context );
			
			
			FontTable targetFonts = context.getTarget().getFontTable();
			FontTable sourceFonts = context.getSource().getFontTable();
			
			// If the target table maps the index to a different handle, a target index is found
			// for the source handle and cast to a byte; when both lookups agree the colour is
			// kept.
			int handle = sourceFonts.lookup( fgColor.getValue() );
			if ( targetFonts.lookup( fgColor.getValue() ) != handle )
			{
				fgColor = new ColorIndex(
					(byte)targetFonts.find( handle, 1 ) );
			}
			
			handle = sourceFonts.lookup( bgColor.getValue() );
			if ( targetFonts.lookup( bgColor.getValue() ) != handle )
			{
				bgColor = new ColorIndex(
					(byte)targetFonts.find( handle, 0 ) );
			}
			
			
		}
		
		// Cached link and parent are cleared so they are worked out again for the new values.
		cachedLink = null;
		cachedParent = null;
	}
	
	public boolean isOptionsSet()
	{
		return optionsSet;
	}
	
	public RefHolder getValueHolder()
	{
		return valueHolder;
	}
	
	public CellFormat getFormat()
	{
		return format;
	}
	
	public boolean isPrimaryOption()
	{
		return primaryOption;
	}
	
	public boolean isRotated()
	{
		return rotated;
	}
	
	public short getTypeCode()
	{
		return typeCode;
	}
	
	public short getKindCode()
	{
		return kindCode;
	}
	
	public int getExtent()
	{
		return extent;
	}

	/**
	 * Rolls up this record and, if present, its linked record.
	 */
	@Override
	public void rollUp()
	{
		super.rollUp();
		// The check against this stops a record linked to itself from recursing without end.
		if ( linked != null && linked != this )
			linked.rollUp();
	}
	
	CellFormatState()
	{
		// flagsObj is created here so that assign and applyLink can copy into it.
		flagsObj = new FlagSet();
	}

	void init( CellFormat format, RefHolder valueHolder,
			ReferenceValue reference, boolean primaryOption, boolean secondaryOption, boolean extraOption,
			boolean pending, int parent, CellFormatState parentRef,
			short kindCode, int extent, boolean rotated, short alignment,
			short typeCode, boolean alignFlag, short level, boolean valueSet,
			boolean formatSet, boolean headerSet, boolean flagsSet, boolean colorsSet, boolean optionsSet,
			int styleBits, int fgColor, int bgColor,
			boolean styleOption)
	{
		this.format = format;
		// init always clears the link and resets valueIndex to 0; headerOption and formatIndex
		// keep their previous values.
		this.linked = null;
		this.valueHolder = valueHolder;
		this.reference = reference;
		valueIndex = 0;

		this.primaryOption = primaryOption;
		this.secondaryOption = secondaryOption;
		this.extraOption = extraOption;
		this.pending = pending;
		parentIndex = (short)parent;

		this.parentRef = parentRef;

		this.kindCode = kindCode;
		this.extent = extent;
		this.rotated = rotated;
		this.styleOption = styleOption;
		this.alignment = alignment;
		this.typeCode = typeCode;
		this.alignFlag = alignFlag;
		this.level = level;
		this.valueSet = valueSet;
		this.formatSet = formatSet;
		this.headerSet = headerSet;
		this.flagsSet = flagsSet;
		this.colorsSet = colorsSet;
		this.optionsSet = optionsSet;
		// The int arguments are cast to bytes, so a value of 300 is stored as 44.
		this.styleBits = (byte)styleBits;
		this.fgColor = new ColorIndex( (byte)fgColor );
		this.bgColor = new ColorIndex( (byte)bgColor );
		
		this.flagsObj.init(	0, 0, 0,
							0, 0, 0,
							0, 0, 0,
							0, false, false);
	}

	short getEffectiveKind()
	{
		short kc = kindCode;
		// A non-zero kindCode is returned as it is; only kind 0 with a non-zero typeCode is
		// derived, so typeCode 91 gives 2, typeCode -5 gives 3, and typeCode 7 gives 1.
		if ( kc == 0 && typeCode != 0 )
		{
			if ( typeCode == 91 )
				kc = 2;
			else if ( typeCode < 0 )
				kc = 3;
			else
				kc = 1;
		}
		return kc;
	}

	boolean isBasicKind()
	{
		// True only when typeCode is 0 and kindCode is at most 2 or equals 6, so kind 3 or 7 is
		// not basic.
		return typeCode == 0
			&& (kindCode <= 2
				|| kindCode == 6);
	}

	boolean isOpenKind()
	{
		// Needs an unrotated record with typeCode 0 and kindCode 2, 3 or 6.
		return !rotated
			&& typeCode == 0
			&& (kindCode == 2
				|| kindCode == 3
				|| kindCode == 6);
	}

	void applyLink( CellFormatState link )
	{
		if ( link.valueSet )
		{
			valueSet = true;
			valueHolder = link.valueHolder;
			reference = link.reference;
			valueIndex = link.valueIndex;
		}

		if ( link.formatSet )
		{
			formatSet = true;
			format = link.format;
		}

		if ( link.headerSet )
		{
			headerSet = true;
			rotated = link.rotated;
			kindCode = link.kindCode;
			extent = link.extent;
			alignment = link.alignment;
			typeCode = link.typeCode;
			alignFlag = link.alignFlag;
			level = link.level;
			headerOption = link.headerOption;
		}

		if ( link.flagsSet )
		{
			flagsSet = true;
			flagsObj.copy( link.flagsObj );
		}

		if ( link.colorsSet )
		{
			colorsSet = true;
			styleBits = link.styleBits;
			// Unlike assign, the linked record's colour objects are shared here, not copied.
			fgColor = link.fgColor;
			bgColor = link.bgColor;
		}

		if ( link.optionsSet )
		{
			optionsSet = true;
			primaryOption = link.primaryOption;
			secondaryOption = link.secondaryOption;
		}
	}
	
	public void setFormat( CellFormat c )
	{
		format = c;
	}
	
	public void setKindCode( short kind )
	{
		kindCode = kind;
		
		// Only kinds 1 and 3 keep an extent: setKindCode(2) sets extent to 0.
		if ( kindCode != 1 && kindCode != 3 )
			extent = 0;
	}
	
	public void setExtent( int parent )
	{
		extent = parent;
		// A non-zero extent forces a kind that cannot hold one to 1; with kind 2, setExtent(5)
		// leaves kind 1 and extent 5, while kinds 1, 3 and 7 stay unchanged.
		if ( extent != 0
			&& kindCode != 1
			&& kindCode != 3
			&& kindCode != 7 )
		{
			kindCode = 1;
		}
	}
	
	void assignValueHolder( RefHolder v )
	{
		valueHolder = v;
	}
	
	public void setReference( ReferenceValue reference )
	{
		this.reference = reference;
	}
	
	public void setColors( int kind, ColorIndex text, ColorIndex fill )
	{
		styleBits = (byte)kind;
		fgColor = text;
		bgColor = fill;
	}
	
	public void setValueHolder( RefHolder v )
	{
		valueHolder = v;
	}
	
	
	public ReferenceValue getReference()
	{
		return reference;
	}

	void clearDirty()
	{
		dirty = false;
	}

	final boolean isDirty()
	{
		return dirty;
	}

	void markDirty()
	{
		dirty = true;
	}

	void clearCombined()
	{
		combined = false;
	}

	final boolean isCombined()
	{
		return combined;
	}

	void markCombined()
	{
		combined = true;
	}

	boolean isPending()
	{
		return pending;
	}

	void setPending( boolean value )
	{
		pending = value;
	}

	/**
	 * Raw byte form with its modified and pending flags; this class only declares them and does
	 * not read them.
	 */
	public byte[] rawBytes = null;
	
	public boolean rawModified = false;

	public boolean rawPending = false;
}
