package RalriTia;

import java.util.Vector;

/**
 * A chart with an x axis and a value (y) axis, drawn with area and HLOC layers in a plot area.
 */
public class XYChart extends BaseChart
{
    //
    // The plot area; its size is worked out at layout when setPlotArea was not called
    //
    private boolean plotAreaSet = false;
    private int plotLeft;
    private int plotTop;
    private int plotWidth;
    private int plotHeight;
    private int plotBgColor = Chart.Transparent;
    private int plotEdgeColor = Chart.Transparent;
    private int hGridColor = 0xc0c0c0;
    private int vGridColor = Chart.Transparent;

    private Axis xAxis;
    private Axis yAxis;
    private boolean swapXY = false;

    //
    // The layers in the order added
    //
    private Vector layers = new Vector();

    /**
     * Creates an XY chart.
     *
     * @param width The width of the chart in pixels.
     * @param height The height of the chart in pixels.
     * @param bgColor The background color.
     * @param edgeColor The border color.
     * @param raisedEffect The 3D border effect: raised when positive, sunken when negative.
     */
    public XYChart(int width, int height, int bgColor, int edgeColor, int raisedEffect)
    {
        setSize(width, height);
        setBackground(bgColor, edgeColor, raisedEffect);
        xAxis = new Axis(this);
        yAxis = new Axis(this);
    }

    public XYChart(int width, int height, int bgColor, int edgeColor)
    { this(width, height, bgColor, edgeColor, 0); }

    public XYChart(int width, int height, int bgColor)
    { this(width, height, bgColor, Chart.Transparent, 0); }

    public XYChart(int width, int height)
    { this(width, height, Chart.BackgroundColor, Chart.Transparent, 0); }

    /**
     * Sets the position, size and colors of the plot area.
     *
     * @param x The left of the plot area.
     * @param y The top of the plot area.
     * @param width The width of the plot area.
     * @param height The height of the plot area.
     * @param bgColor The fill color.
     * @param edgeColor The border color.
     * @param hGridColor The color of the horizontal grid lines.
     * @param vGridColor The color of the vertical grid lines.
     */
    public void setPlotArea(int x, int y, int width, int height, int bgColor, int edgeColor, int hGridColor,
        int vGridColor)
    {
        plotAreaSet = true;
        plotLeft = x;
        plotTop = y;
        plotWidth = width;
        plotHeight = height;
        plotBgColor = bgColor;
        plotEdgeColor = edgeColor;
        this.hGridColor = hGridColor;
        this.vGridColor = vGridColor;
    }

    public void setPlotArea(int x, int y, int width, int height, int bgColor, int edgeColor, int hGridColor)
    { setPlotArea(x, y, width, height, bgColor, edgeColor, hGridColor, Chart.Transparent); }

    public void setPlotArea(int x, int y, int width, int height, int bgColor, int edgeColor)
    { setPlotArea(x, y, width, height, bgColor, edgeColor, 0xc0c0c0); }

    public void setPlotArea(int x, int y, int width, int height, int bgColor)
    { setPlotArea(x, y, width, height, bgColor, Chart.Transparent); }

    public void setPlotArea(int x, int y, int width, int height)
    { setPlotArea(x, y, width, height, Chart.Transparent); }

    /**
     * The x axis.
     */
    public Axis xAxis()
    {
        return xAxis;
    }

    /**
     * The value axis.
     */
    public Axis yAxis()
    {
        return yAxis;
    }

    /**
     * Draws the chart horizontally: the x axis vertical and the value axis horizontal.
     */
    public void swapXY(boolean swap)
    {
        swapXY = swap;
    }

    /**
     * Adds an area layer with one data set.
     */
    public AreaLayer addAreaLayer(double[] data, int color)
    {
        return addAreaLayer(new double[][] {data}, new int[] {color}, 0);
    }

    /**
     * Adds an area layer with several data sets.
     *
     * @param data The values of each data set; Chart.NoValue marks a gap.
     * @param colors The color of each data set; -1 for an automatic color.
     * @param combineMode 1 to stack the data sets, 4 to stack them as percentages of their
     * total, any other value to overlay them.
     */
    public AreaLayer addAreaLayer(double[][] data, int[] colors, int combineMode)
    {
        AreaLayer layer = (AreaLayer)attachLayer(new AreaLayer(), combineMode);
        for (int k = 0; k < data.length; ++k)
            layer.addDataSet(filterData(data[k]), ((colors != null) && (k < colors.length)) ? colors[k] : -1);
        return layer;
    }

    /**
     * Adds a high-low-open-close layer.
     *
     * @param color The color of the bars; -1 for an automatic color.
     */
    public HLOCLayer addHLOCLayer(double[] high, double[] low, double[] open, double[] close, int color)
    {
        HLOCLayer layer = (HLOCLayer)attachLayer(new HLOCLayer(), 0);
        // The data sets are added in the order high, low, open, close, and only the high set
        // carries the color.
        layer.addDataSet(filterData(high), color);
        layer.addDataSet(filterData(low), -1);
        layer.addDataSet(filterData(open), -1);
        layer.addDataSet(filterData(close), -1);
        return layer;
    }

    private Layer attachLayer(Layer layer, int combineMode)
    {
        layer.chart = this;
        // The layer keeps the drawArea current at this call.
        layer.drawArea = drawArea;
        layer.combineMode = combineMode;
        layers.add(layer);
        return layer;
    }

    //
    // Screen position of an x value: screen x, or screen y when swapped
    //
    double toPixelX(double x)
    {
        return xAxis.toPixel(x);
    }

    //
    // Screen position of a value along an axis
    //
    double toPixelOnAxis(double v, Axis axis)
    {
        return axis.toPixel(v);
    }

    //
    // Place the axes around the plot area and prepare the layers
    //
    void layoutElements()
    {
        if (!plotAreaSet)
        {
            // Default margins are 40 left, 20 top, 20 right and 30 bottom. A 600x400 chart gets a
            // 540x350 plot at (40,20).
            plotLeft = 40;
            plotTop = 20;
            plotWidth = width - 60;
            plotHeight = height - 50;
        }
        // The right and bottom edges are inclusive pixels, so the axes start at the bottom left
        // pixel and their lengths are one less than the size.
        int bottom = plotTop + plotHeight - 1;
        xAxis.setLayout(plotLeft, bottom, swapXY ? Chart.Left : Chart.Bottom, (swapXY ? plotHeight : plotWidth) - 1);
        yAxis.setLayout(plotLeft, bottom, swapXY ? Chart.Bottom : Chart.Left, (swapXY ? plotWidth : plotHeight) - 1);
        for (int k = 0; k < layers.size(); ++k)
        {
            Layer layer = (Layer)layers.get(k);
            // swapXY is copied at every layout, so a swapXY call made after layers are added still
            // takes effect. It is set before prepareLayer runs.
            layer.swapXY = swapXY;
            layer.prepareLayer();
            // When swapped the x axis runs down the left edge, so it starts at the plot top.
            layer.xAxisStart = swapXY ? plotTop : plotLeft;
            layer.xAxisLength = xAxis.getLength();
        }
    }

    //
    // Scale the axes from the data of the layers
    //
    void layoutContent()
    {
        int count = 0;
        boolean hasBoxes = false;
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int k = 0; k < layers.size(); ++k)
        {
            Layer layer = (Layer)layers.get(k);
            // The x axis spans the longest layer; shorter layers leave the end positions empty.
            count = Math.max(count, layer.itemCount);
            hasBoxes |= layer instanceof BaseBoxLayer;
            double[] range = layer.valueRange();
            if (range != null)
            {
                min = Math.min(min, range[0]);
                max = Math.max(max, range[1]);
            }
            // Areas are filled down to the zero line
            if (layer instanceof AreaLayer)
            {
                min = Math.min(min, 0);
                max = Math.max(max, 0);
            }
        }
        // Box layers get half an item more on each side, so the end items fit.
        xAxis.setScale(hasBoxes ? -0.5 : 0, hasBoxes ? count - 0.5 : count - 1, false, 1);
        yAxis.setScale(min, max, true, 0);

        // Items take 80% of the space of one x position
        int itemWidth = (int)(Math.abs(xAxis.getOffset(1) - xAxis.getOffset(0)) * 0.8);
        for (int k = 0; k < layers.size(); ++k)
        {
            if (layers.get(k) instanceof BaseBoxLayer)
            {
                BaseBoxLayer layer = (BaseBoxLayer)layers.get(k);
                // leftWidth, the center pixel and rightWidth add up to itemWidth: 40 gives 20 and
                // 19. With itemWidth 0, Math.max keeps rightWidth at 0 instead of -1.
                layer.leftWidth = itemWidth / 2;
                layer.rightWidth = Math.max(0, itemWidth - 1 - layer.leftWidth);
            }
        }
    }

    //
    // Draw the plot area, the layers and the axes
    //
    void drawElements()
    {
        int right = plotLeft + plotWidth - 1;
        int bottom = plotTop + plotHeight - 1;
        // The background is filled first so that zones, grid and layers paint over it. The border
        // is drawn after the layers so it stays on top.
        drawArea.rect(plotLeft, plotTop, right, bottom, Chart.Transparent, plotBgColor);

        // Size of the plot area across each axis
        int xCross = yAxis.getLength();
        int yCross = xAxis.getLength();
        xAxis.drawZones(drawArea, plotLeft, bottom, xCross);
        yAxis.drawZones(drawArea, plotLeft, bottom, yCross);
        // Horizontal grid lines belong to the vertical axis
        yAxis.drawGrid(drawArea, plotLeft, bottom, yCross, swapXY ? vGridColor : hGridColor);
        xAxis.drawGrid(drawArea, plotLeft, bottom, xCross, swapXY ? hGridColor : vGridColor);
        // The marks are drawn in two passes, one before the layers and one after them.
        xAxis.drawMarks(drawArea, plotLeft, bottom, xCross, false);
        yAxis.drawMarks(drawArea, plotLeft, bottom, yCross, false);

        for (int k = 0; k < layers.size(); ++k)
            ((Layer)layers.get(k)).draw();

        drawArea.rect(plotLeft, plotTop, right, bottom, plotEdgeColor, Chart.Transparent);
        xAxis.renderer.layout(xAxis, drawArea);
        yAxis.renderer.layout(yAxis, drawArea);
        xAxis.drawMarks(drawArea, plotLeft, bottom, xCross, true);
        yAxis.drawMarks(drawArea, plotLeft, bottom, yCross, true);
    }

    //
    // The image map of the data points. queryFormat null uses each layer's default query.
    //
    String buildImageMap(String url, String queryFormat, String extraAttr, int dx, int dy)
    {
        // "{disable}" turns the image map off and skips drawing the chart.
        if ((url != null) && url.equals("{disable}"))
            return null;
        // The hot spots are recorded when the layers are drawn.
        makeChart();
        StringBuffer ret = new StringBuffer();
        for (int k = 0; k < layers.size(); ++k)
            ((Layer)layers.get(k)).appendImageMap(ret, url, queryFormat, extraAttr, dx, dy);
        return ret.toString();
    }
}
