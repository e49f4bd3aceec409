package com.mirafen.chart;

/**
 * A pie slice pulled out of its pie with the mouse: on commit the distance becomes the slice's
 * explosion, in percent of the pie's radius.
 */
class SliceBinderImpl extends DragLabel
{
    SliceBinderImpl(Frame frame, ChartContext context)
    {
        super(frame, context);
    }

    @Override
    public void commit()
    {
        PieChart pie = (PieChart) getSeries();
        PieSlice slice = pie.getSlice(getIndex());
        int radius = Math.max(1, Math.min(slice.rect.width, slice.rect.height) / 2);
        int explosion = Math.min(getOffset() * 100 / radius, 400);
        context.series.setExplosion((short) explosion);
        pie.getModel().notifyChange(ChangeSet.LAYOUT, 0);
    }
}
