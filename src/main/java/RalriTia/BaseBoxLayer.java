package RalriTia;

/**
 * The base class of layers that draw one box-like item per x position, such as HLOC bars.
 */
public abstract class BaseBoxLayer extends Layer
{
    //
    // Pixel extent of an item left and right of its x center, in layer x
    //
    int leftWidth = 0;
    int rightWidth = 0;

    /**
     * Draws lines in layer coordinates, transposed when the chart swaps the axes.
     */
    class ItemPainter
    {
        void drawLine(int x1, int y1, int x2, int y2, int color, int width)
        {
            // With swapped axes, layer x is screen y, so each point is passed with its coordinates
            // exchanged.
            if (swapXY)
                drawArea.line(y1, x1, y2, x2, color, width);
            else
                drawArea.line(x1, y1, x2, y2, color, width);
        }
    }

    //
    // Use a border color for the data sets that have no color of their own
    //
    void applyBorderColor(int color)
    {
        for (int k = 0; k < dataSets.size(); ++k)
        {
            // -1 marks a data set with no color of its own. Sets that already have a color keep
            // it.
            if (getDataSet(k).dataColor == -1)
                getDataSet(k).dataColor = color;
        }
    }

    //
    // Draw one item at its x coordinate
    //
    abstract void drawOhlc(ItemPainter painter, int item, int xCoor);

    void draw()
    {
        ItemPainter painter = new ItemPainter();
        for (int item = 0; item < itemCount; ++item)
        {
            double x = getXValue(item);
            // Items without an x value are skipped entirely and take no position.
            if (x != Chart.NoValue)
                drawOhlc(painter, item, getXCoor(x));
        }
        // The data labels go over all the items, each above its high value (data set 0)
        for (int item = 0; item < itemCount; ++item)
        {
            // A second pass, so that items drawn later cannot cover the labels of earlier ones.
            LabelBox style = getDataLabelStyle(0, item);
            double high = getItemValue(0, item);
            if ((style == null) || (getXValue(item) == Chart.NoValue) || (high == Chart.NoValue))
                continue;
            int x = getXCoor(getXValue(item));
            int y = getYCoor(high, getDataSet(0).yAxis);
            // With swapped axes the high value lies to the right, so the label goes to the right
            // of it, aligned Left.
            if (swapXY)
                drawDataLabel(0, item, high, style, y, x, Chart.Left, -1, -1);
            else
                drawDataLabel(0, item, high, style, x, y, Chart.BottomCenter, -1, -1);
        }
    }

    //
    // One hot spot per item, reported for data set 0: the box over the item's value range
    //
    int[] getHotSpot(int dataSet, int item)
    {
        if ((dataSet != 0) || (getXValue(item) == Chart.NoValue))
            return null;
        // The extremes let the first value set both ends. If every value is NoValue, top stays
        // above bottom and the item has no hot spot.
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int k = 0; k < dataSets.size(); ++k)
        {
            double v = getItemValue(k, item);
            if (v == Chart.NoValue)
                continue;
            // Every data set is mapped on the y axis of data set 0, the same one the labels use.
            int y = getYCoor(v, getDataSet(0).yAxis);
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
        }
        if (top > bottom)
            return null;
        int x = getXCoor(getXValue(item));
        // Returns left, top, right, bottom. With swapped axes the box runs along screen x.
        return swapXY ? new int[] {top, x - leftWidth, bottom, x + rightWidth} :
            new int[] {x - leftWidth, top, x + rightWidth, bottom};
    }
}
