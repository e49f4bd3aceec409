/*
 * Holds an ordered list of chart items for one group and answers element queries by asking the
 * host group and its chart. setHost must run before getTag, setIndices or isEnabled, since each
 * reads host.
 */
package com.mirafen.chart;

import com.mirafen.collation.ObjectArray;

class ChartBuffer
implements ChartElement {

    /**
     * Set only through setHost; left null by the constructor.
     */
    ChartGroup host;
    private ObjectArray items;
    
    
    ChartBuffer() {
        items = new ObjectArray(ChartItem.class);
    }
    
    
    int count() {
        return items.size();
    }
    
    
    ObjectArray getItems() {
        return items;
    }
    

    ChartItem get(int i) {
        return (ChartItem)items.getOrNull(i);
    }

    
    void setHost(ChartGroup cchartgroup) {
        this.host = cchartgroup;
    }
    

    /*
     * Get the GraphicsView.
     */
    private GraphicsView getModel() {
        return this.host.chart.getView();
    }

    /**
     * Override and return a painter if required.
     */
    public Label createPainter(Frame gframe) {
        return null;
    }


    public void setIndices(int[] indices) {
        this.host.setIndices(indices);
    }


    public void applyTo(com.mirafen.textlayout.ShapeCollector m) {
        // Write whole group.
        int i = this.count();
        // Walks from the last item down to index 0, so items are written in reverse order of
        // storage.
        while(i-->0) {
            CellEditState.writeItemTo(m, this.get(i));
        }
    }


    public Object getTag() {
        return getModel();
    }

    public String getTitle() {
        return null;
    }
    
        
    public short getType() {
        return 10;
    }


    public boolean isReadOnly() {
        return false;
    }

    
    /**
     * Enabled only while the host group reports at least one visible entry; zero visible disables
     * it.
     */
    public boolean isEnabled() {
        return this.host.countVisible() > 0;
    }


}
