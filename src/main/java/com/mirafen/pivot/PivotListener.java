package com.mirafen.pivot;

import com.mirafen.biff.Range;

/**
 * Interface implemented by a class that captures changes to the pivot table.
 */
public interface PivotListener
{
	/**
	 * State setters do nothing by default. setFieldIndex, setFormat and setDefaultSubtotal throw,
	 * so a subclass that receives them must override them and must also supply getCount and
	 * getItem.
	 */
	abstract class PivotListenerAdapter implements PivotListener
	{
		@Override
        public void setFieldIndex( int index )
		{
			throw new UnsupportedOperationException();
		}

		@Override
        public void setRowLimit( int limit )
		{
		}
		
		@Override
        public void setShowHeaders( boolean show )
		{
		}
		
		@Override
        public void setCompact( boolean compact )
		{
		}
		
		@Override
        public void setOutline( boolean outline )
		{
		}
		
		@Override
        public void setShowTotals( boolean total )
		{
		}
		
		@Override
        public void setAutoFormat( boolean autoformat )
		{
		}
		
		@Override
        public void setShowDrill( boolean drill )
		{
		}

		@Override
        public void setFormat( Range format )
		{
			throw new UnsupportedOperationException();
		}
		
		@Override
        public void setEnabled( boolean on )
		{
		}
		
		@Override
        public void setDataPosition( int position )
		{
		}
		
		@Override
        public void setDefaultSubtotal( int subtotal )
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * The package-private constructor limits subclasses to this package.
		 */
		PivotListenerAdapter()
		{
		}
	}

	/**
	 * Sets the row limit.
	 * @param limit number of rows/columns to show
	 */
	void setRowLimit( int limit );

	/**
	 * Show headings state changed.
	 * @param show true to show headings, false not to show.
	 */
	void setShowHeaders( boolean show );

	/**
	 * Compact state changed.
	 * @param compact compact state
	 */
	void setCompact( boolean compact );

	/**
	 * Outline state changed.
	 * @param outline true to show outline, false not to show.
	 */
	void setOutline( boolean outline );

	/**
	 * Show totals state changed.
	 * @param total true to show totals, false not to show.
	 */
	void setShowTotals( boolean total );

	/**
	 * Auto format state changed.
	 * @param autoformat true to show auto format, false not to show.
	 */
	void setAutoFormat( boolean autoformat );

	/**
	 * Drill state changed.
	 * @param drill true to show drill, false not to show.
	 */
	void setShowDrill( boolean drill );

	/**
	 * Field index has changed.
	 * @param index of field
	 */
	void setFieldIndex( int index );

	/**
	 * Format range has changed.
	 * @param format updated range
	 */
	void setFormat( Range format );

	/**
	 * Enabled state changed.
	 * @param on true to enable, false to disable
	 */
	void setEnabled( boolean on );

	/**
	 * Update position of data fields on the axis
	 * @param index of data field
	 */
	void setDataPosition( int index );

	/**
	 * Called when the default subtotal changes.
	 * @param subtotal new default subtotal
	 */
	void setDefaultSubtotal( int subtotal );

	/**
	 * Number of entries in this list
	 * @return number of entries in the list
	 */
	int getCount( );

	/**
	 * Returns the entry at the specified index.
	 * @param index index of the entry
	 * @param row true if row, false if column
	 * @return item at the specified index
	 */
	ListEntry getItem( int index, boolean row );
}
