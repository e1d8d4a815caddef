package RalriTia;

/**
 * Draws the shapes of a layer. Coordinates are layer coordinates; the painter transposes them
 * when the chart swaps the axes.
 */
class LayerPainter
{
    private Layer layer;
    private int depthX;
    private int depthY;

    LayerPainter(Layer layer, int depthX, int depthY)
    {
        this.layer = layer;
        this.depthX = depthX;
        this.depthY = depthY;
    }

    //
    // End the pending polyline
    //
    void flushLines()
    {
        layer.drawArea.flushLines();
    }

    //
    // Add a segment to the pending polyline
    //
    void addLineSegment(int x1, int y1, int x2, int y2, int color, int width)
    {
        // Transposing is done only by swapping the arguments. Segments collect until flushLines
        // ends the polyline.
        if (layer.swapXY)
            layer.drawArea.addLineSegment(y1, x1, y2, x2, color, width);
        else
            layer.drawArea.addLineSegment(x1, y1, x2, y2, color, width);
    }

    //
    // A 1 pixel line
    //
    void drawLine(int x1, int y1, int x2, int y2, int color)
    {
        drawLine((double)x1, (double)y1, (double)x2, (double)y2, color);
    }

    void drawLine(double x1, double y1, double x2, double y2, int color)
    {
        if (layer.swapXY)
            layer.drawArea.line(y1, x1, y2, x2, color, 1);
        else
            layer.drawArea.line(x1, y1, x2, y2, color, 1);
    }

    //
    // The 3D face between the segment (x1, y1) - (x2, y2) and its copy moved back by the depth
    //
    void draw3DSide(int x1, int y1, int x2, int y2, int edgeColor, int fillColor)
    {
        // The depth runs right and up on screen in both orientations.
        int ex = layer.swapXY ? -depthX : depthX;
        int ey = layer.swapXY ? depthY : -depthY;
        drawPolygon(new double[] {x1, x2, x2 + ex, x1 + ex}, new double[] {y1, y2, y2 + ey, y1 + ey}, edgeColor, fillColor);
    }

    //
    // A filled polygon
    //
    void drawPolygon(double[] x, double[] y, int edgeColor, int fillColor)
    {
        if (layer.swapXY)
            layer.drawArea.polygon(y, x, edgeColor, fillColor);
        else
            layer.drawArea.polygon(x, y, edgeColor, fillColor);
    }

    //
    // Whether two colors differ once aliases are resolved
    //
    boolean colorsDiffer(int c1, int c2)
    {
        // Two different color values that resolve to the same ARGB count as equal.
        return layer.drawArea.getARGBColor(c1) != layer.drawArea.getARGBColor(c2);
    }
}
