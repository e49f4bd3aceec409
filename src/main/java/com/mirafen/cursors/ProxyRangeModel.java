/*
 * Exposes a RangeState as a Swing BoundedRangeModel by forwarding each getter and setter to it,
 * while keeping the change listeners here. The setters do not call fireStateChanged, so listeners
 * hear of a change only when a caller fires it.
 */
package com.mirafen.cursors;

import com.mirafen.range.RangeSource;
import com.mirafen.range.RangeState;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class ProxyRangeModel implements RangeSource, BoundedRangeModel
{

    public ProxyRangeModel( RangeState src )
    {
        source = src;
    }

    public int getValue()
    {
        return source.getValue();
    }

    public int getExtent()
    {
        return source.getExtent();
    }

    public int getMinimum()
    {
        return source.getMinimum();
    }

    public int getMaximum()
    {
        return source.getMaximum();
    }

    public void setValue( int val )
    {
        source.setValue( val );
    }

    public void setExtent( int extent )
    {
        source.setExtent( extent );
    }

    public void setMinimum( int min )
    {
        source.setMinimum( min );
    }

    public void setMaximum( int max )
    {
        source.setMaximum( max );
    }

    public void setValueIsAdjusting( boolean adj )
    {
        source.setValueIsAdjusting( adj );
    }

    public boolean getValueIsAdjusting()
    {
        return source.getValueIsAdjusting();
    }

    public void setRangeProperties( int value, int extent, int min, int max, boolean adjusting )
    {
        source.setRangeProperties( value, extent, min, max, adjusting );
    }

    public void addChangeListener( ChangeListener change )
    {
        changeListeners.add( ChangeListener.class, change );
    }

    public void removeChangeListener( ChangeListener change )
    {
        changeListeners.remove( ChangeListener.class, change );
    }

    public void fireStateChanged()
    {
        Object[] listeners = changeListeners.getListenerList();
        // EventListenerList stores pairs of class and listener, so i is the class and i+1 the
        // listener; going backwards notifies the newest listeners first.
        for( int i = listeners.length - 2; i >= 0; i -= 2 )
        {
            if( listeners[i] == ChangeListener.class )
            {
                // One ChangeEvent is created lazily and reused, because its only state is the
                // source; with no listeners none is ever built.
                if( changeEvent == null )
                {
                    changeEvent = new ChangeEvent( this );
                }
                ( (ChangeListener)listeners[i + 1] ).stateChanged( changeEvent );
            }
        }
    }

    protected transient ChangeEvent changeEvent = null;

    protected EventListenerList changeListeners = new EventListenerList();

    /**
     * The state that every getter and setter forwards to; it is fixed at construction.
     */
    private final transient RangeState source;

} // class ProxyRangeModel
