package RalriTia;

/// <summary>
/// A mark on an axis, consisting of a label and a line.
/// </summary>
public class Mark extends DrawableTextBox
{
    //
    // The axis that contains the mark
    //
    private Axis axis = null;

    //
    // The layout of the mark
    //
    double value = 0;
    int markColor = Chart.LineColor;
    /**
     * Field initializers run in textual order, so this copies markColor's initial value and must
     * stay below it.
     */
    int lineColor = markColor;
    int lineWidth = 1;
    boolean drawOnTop = true;
    boolean centered = true;

    //
    // Internal constructor.
    //
    Mark(DrawArea d, Axis axis)
    {
        super(d);
        this.axis = axis;
        // This dispatches to the override below, so centered starts out true.
        setAlignment(-1);
    }

    /// <summary>
    /// Sets the position of the mark on the axis.
    /// </summary>
    /// <param name="value">The data value that corresponds to the mark's position
    /// on the axis.</param>
    public void setValue(double value)
    {
        this.value = value;
    }

    /// <summary>
    /// Sets the colors of the mark.
    /// </summary>
    /// <param name="markColor">The color of the mark.</param>
    /// <param name="fontColor">The font color in the label of the mark. Assigning
    /// -1 will use the markColor as the font color.</param>
    /// <param name="lineColor">The color of the line in the mark. Assigning
    /// -1 will use the markColor as the line color.</param>
    public void setMarkColor(int markColor, int fontColor, int lineColor)
    {
        this.markColor = markColor;
        setFontColor((fontColor == -1) ? markColor : fontColor);
        this.lineColor = (lineColor == -1) ? markColor : lineColor;
    }

    public void setMarkColor(int markColor, int fontColor)
    {
        setMarkColor(markColor, fontColor, -1);
    }

    public void setMarkColor(int markColor)
    {
        setMarkColor(markColor, -1, -1);
    }

    /// <summary>
    /// Sets the width of the line in the mark.
    /// </summary>
    /// <param name="lineWidth">The width of the line in the mark. Assigning 0
    /// will draw no line. The default line width is 1.</param>
    public void setLineWidth(int lineWidth)
    {
        this.lineWidth = lineWidth;
    }

    /// <summary>
    /// Sets if the line of the mark should be drawn on top of the other chart
    /// objects.
    /// </summary>
    /// <param name="drawOnTop">True if the line of the mark should be drawn on
    /// top of the other chart objects. The default is True.
    /// </param>
    public void setDrawOnTop(boolean drawOnTop)
    {
        this.drawOnTop = drawOnTop;
    }

    /// <summary>
    /// Sets the alignment of the label to the tick.
    /// </summary>
    /// <param name="alignment">The alignment of the label to the tick.</param>
    public void setAlignment(int alignment)
    {
        // Only -1 counts as centered; any other alignment clears the flag.
        centered = (alignment == -1);
        super.setAlignment(alignment);
    }

    //
    // Tests if label should be visible
    //
    boolean isLabelVisible()
    {
        return !isEmpty() && (getFontColor() != Chart.Transparent);
    }

    //
    // Tests if line should be visible
    //
    boolean isLineVisible()
    {
        return (lineWidth > 0) && (markColor != Chart.Transparent);
    }

    //
    // Tests if the mark is within the range of the Axis
    //
    boolean isInRange()
    {
        return axis.isInScale(value);
    }

    /// <summary>
    /// Gets the line object representing the line used in the mark.
    /// </summary>
    /// <returns>The line object representing the line used in the mark.</returns>
    public LineObj getLine()
    {
        return new MarkLineObj(this);
    }

    //
    // Get position of mark
    //
    private double getValuePos()
    {
        // When axis.isInverted() holds, the position is measured back from axis.getLength().
        return axis.isInverted() ? axis.getLength() - axis.getCoor(value) :
            axis.getCoor(value);
    }

    //
    // Get the image coor of the mark as an image map "Area" tag.
    //
    public String getImageCoor(int dataPointOffsetX, int dataPointOffsetY)
    {
        // A mark outside the axis range reports an all-zero coordinate array instead of its box.
        return isInRange() ? super.getImageCoor(dataPointOffsetX,
            dataPointOffsetY) : CurveSmoother.coordsText(new int[4], 0, 0);
    }

    //
    // The line object of a mark
    //        
    private class MarkLineObj extends LineObj
    {
        private Mark mark;

        MarkLineObj(Mark m)
        {
            mark = m;
        }

        /**
         * The index is ignored. The mark's current value is read at each call, so the line
         * follows later setValue calls.
         */
        double getValue(int i)
        {
            return mark.getValuePos();
        }
    } //end MarkLineObj	
} //end Mark
