package RalriTia;

//
// An object drawn on the chart as a layer. BaseChart sorts its layers by z-order before drawing
// them: layers with a z-order up to 4095 are drawn beneath the chart body, the others on top.
//
public abstract class DrawLayer implements Comparable
{
    //
    // The z-order of the layer. By default a layer is drawn in front of the chart.
    //
    int zOrder = Chart.ChartFrontZ;

    //
    // Sets the z-order of the layer.
    //
    public void setZOrder(int z)
    {
        zOrder = z;
    }

    //
    // Draws the layer.
    //
    abstract void draw(DrawArea d);

    //
    // Layers compare by z-order, so a (stable) sort keeps layers of equal z-order in the order
    // they were added.
    //
    public int compareTo(Object o)
    {
        // Integer.compare avoids the overflow that subtracting two z-orders could give. Comparing
        // with anything but a DrawLayer throws ClassCastException.
        return Integer.compare(zOrder, ((DrawLayer)o).zOrder);
    }
}
