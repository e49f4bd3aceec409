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

    public abstract void drawGraphic( Graphic graphic,  com.mirafen.textlayout.Rect clip);
    public abstract void drawText( TextItem text,  com.mirafen.textlayout.Rect clip);
    public abstract void drawTextCell( TextItem text,  com.mirafen.textlayout.Rect clip);

    @Override
    public void setStyle( com.mirafen.textlayout.Border2 style)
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

    public DrawLayoutState getDrawLayoutState()
    {
       return layoutState;
    }

    /**
     * Fills a drawing object's geometry at the rectangle with the fill of the current layout
     * state (the base of the object); open outlines (lines) are not filled.
     */
    public void moveTo( ShapeGeometry geometry, com.mirafen.textlayout.Rect rect)
    {
       if (geometry == null || rect == null || geometry.isOpen() || !layoutState.isFilled())
	 return;
       setColor(layoutState.getFillColor());
       fill(geometry.getShape(rect.left, rect.top));
    }

    /**
     * Draws the outline of a drawing object's geometry at the rectangle, with the line of the
     * current draw state (drawn over the fill).
     */
    public void fillAt( ShapeGeometry geometry, com.mirafen.textlayout.Rect rect)
    {
       if (geometry == null || rect == null || !drawState.isVisible())
	 return;
       setColor(drawState.getColor());
       draw(geometry.getShape(rect.left, rect.top));
    }
}
