package RalriTia;

import java.util.ArrayList;

/**
 * The base class of the layers of an XY chart. A layer holds data sets and draws them in
 * layer coordinates: layer x runs along the x axis and layer y along the value axis, both in
 * screen pixels. When the chart swaps the axes, layer (x, y) is screen (y, x).
 */
public abstract class Layer
{
    //
    // The data sets of the layer, in the order added
    //
    ArrayList dataSets = new ArrayList();

    //
    // The chart the layer belongs to and its drawing surface
    //
    XYChart chart;
    /**
     * Data labels are created on this surface, so it must be set before setDataLabelStyle is
     * called.
     */
    DrawArea drawArea;

    //
    // Whether the chart draws the x axis vertically
    //
    boolean swapXY = false;

    //
    // Stroke width of the lines of the layer
    //
    int lineWidth = 1;

    //
    // The number of x positions (the length of the longest data set)
    //
    int itemCount = 0;

    //
    // How the data sets combine: 1 = stacked, 4 = percentage, other = overlaid
    //
    int combineMode = 0;

    //
    // The 3D depth of the layer in layer coordinates (x, y)
    //
    int depthX = 0;
    int depthY = 0;

    //
    // Start pixel and length of the x axis in layer coordinates
    //
    int xAxisStart = 0;
    int xAxisLength = 0;

    //
    // The style of the data labels; null for no labels
    //
    private LabelBox dataLabelStyle = null;

    /**
     * Sets the 3D depth of the layer in pixels. The depth is drawn toward the right and up.
     *
     * @param depth The depth in pixels; 0 for a flat layer.
     */
    public void set3D(int depth)
    {
        // Equal x and y depths keep the same look when the chart swaps the axes.
        depthX = depth;
        depthY = depth;
    }

    /**
     * Shows a label with the value next to each data point.
     *
     * @param font The font name or style ("normal", "bold", ...).
     * @param fontSize The font size in points.
     * @param fontColor The font color.
     * @return The label style, for further settings such as the alignment (5 centers the
     * labels of stacked areas in their bands).
     */
    public TextBox setDataLabelStyle(String font, double fontSize, int fontColor)
    {
        // Each call replaces the previous style; the new box is bound to drawArea as it is now.
        dataLabelStyle = new LabelBox(drawArea);
        dataLabelStyle.setFontStyle(font);
        dataLabelStyle.setFontSize(fontSize);
        dataLabelStyle.setFontColor(fontColor);
        return dataLabelStyle;
    }

    //
    // Add a data set to the layer
    //
    DataSet addDataSet(double[] data, int color)
    {
        // Data sets always use chart.yAxis() at the time they are added, so chart must already be
        // set.
        DataSet d = new DataSet(data, color, chart.yAxis());
        dataSets.add(d);
        return d;
    }

    //
    // Get a data set
    //
    DataSet getDataSet(int i)
    {
        return (DataSet)dataSets.get(i);
    }

    //
    // The value of an item of a data set, or NoValue if there is none
    //
    double getItemValue(int dataSet, int item)
    {
        // Indices out of range read as NoValue, so a data set shorter than itemCount shows no
        // value past its end.
        if ((dataSet < 0) || (dataSet >= dataSets.size()))
            return Chart.NoValue;
        double[] values = getDataSet(dataSet).values;
        return ((item >= 0) && (item < values.length)) ? values[item] : Chart.NoValue;
    }

    //
    // Layer x of an x value
    //
    int getXCoor(double x)
    {
        return (int)Math.round(toPixelX(x));
    }

    //
    // Layer y of a value on an axis
    //
    int getYCoor(double v, Axis axis)
    {
        return (int)Math.round(toPixelOnAxis(v, axis));
    }

    double toPixelX(double x)
    {
        return chart.toPixelX(x);
    }

    double toPixelOnAxis(double v, Axis axis)
    {
        return chart.toPixelOnAxis(v, axis);
    }

    //
    // The x value of an item: the item index itself
    //
    double getXValue(int index)
    {
        return index;
    }

    //
    // Layer y of the base line: 0 clamped into the value axis range
    //
    double getZeroY()
    {
        Axis axis = chart.yAxis();
        // The baseline is 0 moved into the axis range. For example, an axis running from 10 to 50
        // puts the baseline at 10.
        return toPixelOnAxis(ChartUtils.clamp(axis.getMinValue(), 0.0, axis.getMaxValue()), axis);
    }

    //
    // The data label style of a point, or null for no label. Data set -1 stands for the stack
    // totals, which get no label.
    //
    LabelBox getDataLabelStyle(int dataSet, int item)
    {
        // -1 marks the stack totals, which never get a label; every real data set shares the one
        // style.
        return (dataSet >= 0) ? dataLabelStyle : null;
    }

    //
    // Draw one data label anchored at the screen point (x, y). A label taller than maxV or wider
    // than maxH (-1 = no limit) is skipped.
    //
    void drawDataLabel(int dataSet, int item, double value, LabelBox style, int x, int y, int alignment, int maxV, int maxH)
    {
        // The text is set before positioning, so the size check below uses the filled text.
        style.setText(fillTemplate(getLabelFormat(), item, dataSet, value));
        style.setAlignedPos(x, y, alignment);
        // A label that is too tall or too wide is skipped entirely, not clipped.
        if (((maxV >= 0) && (style.getHeight() > maxV)) || ((maxH >= 0) && (style.getWidth() > maxH)))
            return;
        style.drawAligned(drawArea, alignment);
    }

    //
    // Sum of the magnitudes of data sets [from, toExcl) at an item
    //
    double magnitudeSum(int from, int toExcl, int item)
    {
        // NoValue items are skipped and negatives count by magnitude. For values -2 and 3 this
        // returns 5.
        double sum = 0;
        for (int k = from; k < toExcl; ++k)
        {
            double v = getItemValue(k, item);
            if (v != Chart.NoValue)
                sum += Math.abs(v);
        }
        return sum;
    }

    //
    // Sum of the magnitudes of the negative values of data sets [from, toExcl) at an item
    //
    double negativeMagnitudeSum(int from, int toExcl, int item)
    {
        // For values -2 and 3 this returns 2. NoValue items and positives add nothing.
        double sum = 0;
        for (int k = from; k < toExcl; ++k)
        {
            double v = getItemValue(k, item);
            if ((v != Chart.NoValue) && (v < 0))
                sum -= v;
        }
        return sum;
    }

    //
    // A painter for this layer with the given depth
    //
    LayerPainter createPainter(int depthX, int depthY)
    {
        return new LayerPainter(this, depthX, depthY);
    }

    //
    // Fill a field from a list of names that follow the data set order
    //
    boolean fillNamedField(TextTemplate t, String[] names, String field, int item)
    {
        // Index k of names is data set k. The first matching name wins; false lets the caller try
        // other fields.
        for (int k = 0; k < names.length; ++k)
        {
            if (names[k].equals(field))
            {
                // A data set with no value at this item formats as an empty string.
                t.setFieldValue(format(t, getItemValue(k, item)));
                return true;
            }
        }
        return false;
    }

    //
    // Draw the layer
    //
    abstract void draw();

    //
    // The hot spot of an item in screen coordinates (x, y pairs), or null
    //
    int[] getHotSpot(int dataSet, int item)
    {
        // The base layer has no hot spots, so appendImageMap writes no areas for it.
        return null;
    }

    //
    // Prepare for layout: count the x positions and give the automatic colors
    //
    void prepareLayer()
    {
        // itemCount is recomputed on every call. Automatic colors are given in data set order, and
        // only to colors still at -1.
        itemCount = 0;
        for (int k = 0; k < dataSets.size(); ++k)
        {
            DataSet d = getDataSet(k);
            itemCount = Math.max(itemCount, d.values.length);
            if (d.dataColor == -1)
                d.dataColor = chart.autoColor();
        }
    }

    //
    // The default image map query
    //
    String getDataFormat()
    {
        return "x={x}&xLabel={xLabel}&dataSet={dataSet}&value={value}";
    }

    //
    // The default data label text
    //
    String getLabelFormat()
    {
        return "{value}";
    }

    //
    // Fill one field of a text template for an item
    //
    void fillField(TextTemplate t, String field, int item, int dataSet, double value)
    {
        if (field.equals("x"))
            t.setFieldValue(format(t, getXValue(item)));
        else if (field.equals("xLabel"))
            t.setFieldValue(chart.xAxis().getLabel(getXValue(item)));
        else if (field.equals("dataSet"))
            t.setFieldValue(String.valueOf(dataSet));
        else if (field.equals("value"))
            t.setFieldValue(format(t, value));
        else
            chart.checkExtraField(t, chart.numberFormat, -1, item, field);
    }

    //
    // A value formatted with the format of the current field; empty for NoValue
    //
    private String format(TextTemplate t, double v)
    {
        // NoValue must not reach the number formatter, so it becomes an empty field.
        return (v == Chart.NoValue) ? "" : chart.numberFormat.format(t.getFieldFormat(), v);
    }

    //
    // A template with its fields filled for an item; null stays null
    //
    String fillTemplate(String template, int item, int dataSet, double value)
    {
        // A null template gives null, for example when no extra attributes are set.
        if (template == null)
            return null;
        TextTemplate t = new TextTemplate(template, 4);
        String field;
        while ((field = t.nextField()) != null)
            fillField(t, field, item, dataSet, value);
        return t.render(chart.numberFormat);
    }

    //
    // The value range the layer needs on its value axis: {min, max}, or null without values
    //
    double[] valueRange()
    {
        // Percentage mode always spans 0 to 100, whatever the data.
        if (combineMode == 4)
            return new double[] {0, 100};
        // A single data set is never stacked, even when combineMode is 1.
        boolean stacked = (combineMode == 1) && (dataSets.size() > 1);
        // These start past every real value, so if nothing is seen, min > max and the method
        // returns null.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int item = 0; item < itemCount; ++item)
        {
            // Stacked layers need every running sum of data sets 0..k
            double sum = 0;
            for (int k = 0; k < dataSets.size(); ++k)
            {
                double v = getItemValue(k, item);
                // A missing value is skipped without resetting the running sum.
                if (v == Chart.NoValue)
                    continue;
                // Stacked values 3, -5, 4 give sums 3, -2, 2, so the range is -2 to 3. Overlaid
                // values use each value by itself.
                sum = stacked ? sum + v : v;
                min = Math.min(min, sum);
                max = Math.max(max, sum);
            }
        }
        return (min <= max) ? new double[] {min, max} : null;
    }

    //
    // Append an image map area for every item that has a hot spot
    //
    void appendImageMap(StringBuffer out, String url, String queryFormat, String extraAttr, int dx, int dy)
    {
        // A null query format falls back to the layer's default query.
        String query = (queryFormat == null) ? getDataFormat() : queryFormat;
        for (int dataSet = 0; dataSet < dataSets.size(); ++dataSet)
        {
            for (int item = 0; item < itemCount; ++item)
            {
                int[] coords = getHotSpot(dataSet, item);
                if (coords == null)
                    continue;
                double value = getItemValue(dataSet, item);
                // The same item, data set and value fill both the query and the extra attributes,
                // so they stay consistent.
                CurveSmoother.appendArea(out, CurveSmoother.coordsText(coords, dx, dy),
                    CurveSmoother.appendQuery(url, fillTemplate(query, item, dataSet, value)),
                    fillTemplate(extraAttr, item, dataSet, value));
            }
        }
    }
}
