package com.mirafen.drawing;

/** 
    Draw Handler is responsible for drawing graphics within a view.

 */

public abstract class DrawHandler extends com.mirafen.textlayout.LayoutRenderer
{
    /**
     * Private instances are reused; incoming styles and states are copied in, so callers' objects
     * are never kept or changed.
     */
    private ShapeStyle drawState = new ShapeStyle();
    private DrawLayoutState layoutState = new DrawLayoutState();

    // Drawing operations

    public abstract void drawGraphic( Graphic graphic,  com.mirafen.textlayout.Bounds clip);
    public abstract void drawText( TextItem text,  com.mirafen.textlayout.Bounds clip);
    public abstract void drawTextCell( TextItem text,  com.mirafen.textlayout.Bounds clip);

    @Override
    public void setStyle( com.mirafen.textlayout.Style style)
    {
       // Only ShapeStyle goes through the copying path; other styles use the base behavior.
       if (style instanceof ShapeStyle)
	 setDrawState((ShapeStyle)style);
       else super.setStyle(style);
    }

    public void setDrawState( ShapeStyle style)
    {
       drawState.copyFrom( style);
       // The base renderer then points at the internal copy instead of the caller's style.
       this.style = drawState;
    }

    @Override
    public void setState( com.mirafen.textlayout.LayoutState state)
    {
       if (state instanceof DrawLayoutState)
	 setLayoutState((DrawLayoutState)state);
       else super.setState(state);
    }

    public void setLayoutState( DrawLayoutState state)
    {
       layoutState.copyFrom(state);
       // The base renderer then points at the internal copy of the layout state.
       this.state = layoutState;
    }
}
