package RalriTia;

/**
 * A layer that draws high-low-open-close bars: a vertical line from the high
 * to the low value, a tick on one side for the open value and a tick on the
 * other side for the close value.
 */
public class HLOCLayer extends BaseBoxLayer
{
    private int colorMethod = Chart.HLOCDefault;
    /**
     * This is used only by HLOCUpDown, when no earlier item has a close value.
     */
    private double threshold = -Chart.NoValue;
    private int upColor;
    private int downColor;

    /**
     * Sets how the bar colors are chosen.
     *
     * @param colorMethod 0 to use the data set colors, 1 to compare open with
     * close, 2 to compare close with the previous close.
     * @param upColor is the color for Up values.
     * @param downColor is the color for Down values.
     * @param threshold is the value compared with the first close when there
     * is no previous close.
     */
    public void setColorMethod(int colorMethod, int upColor, int downColor, double threshold)
    {
        this.colorMethod = colorMethod;
        this.upColor = upColor;
        this.downColor = downColor;
        this.threshold = threshold;
    }

    /**
     * Sets how the bar colors are chosen.
     *
     * @param colorMethod 0 to use the data set colors, 1 to compare open with
     * close, 2 to compare close with the previous close.
     * @param upColor is the color for Up values.
     * @param downColor is the color for Down values.
     */
    public void setColorMethod(int colorMethod, int upColor, int downColor)
    {
        setColorMethod(colorMethod, upColor, downColor, -Chart.NoValue);
    }

    void prepareLayer()
    {
        if (dataSets.size() > 0)
        {
            // The first data set's color frames the bars. A value of -1 means an automatic color
            // is taken from the chart.
            int borderColor = getDataSet(0).dataColor;
            if (borderColor == -1)
                borderColor = chart.autoColor();
            applyBorderColor(borderColor);
        }
        super.prepareLayer();
    }

    void drawOhlc(ItemPainter painter, int item, int xCoor)
    {
        DataSet dsHigh = getDataSet(0);
        DataSet dsOpen = getDataSet(2);
        DataSet dsClose = getDataSet(3);
        // Chart.NoValue marks a missing value
        double high = getItemValue(0, item);
        double low = getItemValue(1, item);
        double open = getItemValue(2, item);
        double close = getItemValue(3, item);
        int barColor = dsHigh.dataColor;
        switch (colorMethod)
        {
        default:
            break;

        case Chart.HLOCOpenClose:
            // A missing open or close counts as up. Equal values also count as up.
            barColor = open != Chart.NoValue && close != Chart.NoValue && open > close ? downColor : upColor;
            break;

        case Chart.HLOCUpDown:
            barColor = upColor;
            if (close != Chart.NoValue)
            {
                double refThreshold = threshold;
                // This walks back past missing closes to the nearest earlier close. The threshold
                // is used only if every earlier close is missing.
                for (int prev = item - 1; prev >= 0; prev--)
                {
                    double prevClose = getItemValue(3, prev);
                    if (prevClose == Chart.NoValue)
                        continue;
                    refThreshold = prevClose;
                    break;
                }

                // A close equal to the reference counts as up.
                barColor = refThreshold > close ? downColor : upColor;
            }
            break;
        }
        // lines drawn in color Chart.SameAsMainColor take the color chosen above
        drawArea.setColorAlias(barColor, Chart.SameAsMainColor);
        if (high != Chart.NoValue && low != Chart.NoValue)
        {
            int yHigh = getYCoor(high, dsHigh.yAxis);
            int yLow = getYCoor(low, dsHigh.yAxis);
            // The endpoints are put in a fixed order that depends on swapXY, so the line is always
            // drawn in the same direction.
            if (yHigh < yLow ^ swapXY)
            {
                int temp = yHigh;
                yHigh = yLow;
                yLow = temp;
            }
            painter.drawLine(xCoor, yHigh, xCoor, yLow, Chart.SameAsMainColor, lineWidth);
        }
        if (open != Chart.NoValue)
        {
            int yOpen = getYCoor(open, dsHigh.yAxis);
            int xOpen1 = xCoor;
            // The open tick extends left and the close tick right. Both flip when exactly one of
            // swapXY or a reversed x axis holds.
            int xOpen2 = xCoor + (swapXY ^ chart.xAxis().isReversed() ? rightWidth : -leftWidth);
            if (xOpen1 > xOpen2 ^ swapXY)
            {
                int temp = xOpen1;
                xOpen1 = xOpen2;
                xOpen2 = temp;
            }
            // With the default method, each tick keeps its own data set's color. Otherwise it
            // takes the bar color.
            painter.drawLine(xOpen1, yOpen, xOpen2, yOpen, colorMethod == Chart.HLOCDefault ? dsOpen.dataColor : Chart.SameAsMainColor, lineWidth);
        }
        if (close != Chart.NoValue)
        {
            int yClose = getYCoor(close, dsHigh.yAxis);
            int xClose1 = xCoor;
            int xClose2 = xCoor + (swapXY ^ chart.xAxis().isReversed() ? -leftWidth : rightWidth);
            if (xClose1 > xClose2 ^ swapXY)
            {
                int temp = xClose1;
                xClose1 = xClose2;
                xClose2 = temp;
            }
            painter.drawLine(xClose1, yClose, xClose2, yClose, colorMethod == Chart.HLOCDefault ? dsClose.dataColor : Chart.SameAsMainColor, lineWidth);
        }
    }

    String getDataFormat()
    {
        return "x={x}&xLabel={xLabel}&high={high}&low={low}&open={open}&close={close}";
    }

    String getLabelFormat()
    {
        return "{open}\n{high}\n{low}\n{close}";
    }

    /**
     * Keep these in the same order as the data set indices read in drawOhlc: high 0, low 1, open
     * 2, close 3.
     */
    private static final String OHLC_FIELDS[] = {
        "high", "low", "open", "close"
    };

    void fillField(TextTemplate textTemplate, String field, int item, int dataSet, double value)
    {
        if (!fillNamedField(textTemplate, OHLC_FIELDS, field, item))
            super.fillField(textTemplate, field, item, dataSet, value);
    }

}
