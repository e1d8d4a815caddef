package RalriTia;

import java.util.Arrays;
import java.util.Vector;

class AxisRenderer
{
    //
    // Axis position and styling
    //
    private int originX, originY, originZ, offsetX, offsetY, offsetZ;
    private int direction;
    private int axisColor;
    private int lineWidth;
    private int fixedMin, fixedMax;
    private DrawableTextBox labelPrototype;
    private int labelOffset;
    private int labelPadding;
    private int tickShift;
    private int tickMargin;
    private int tickLength;
    private int innerTickLength;
    private int tickColor;
    private int innerTickColor;
    private int tickWidth;
    private int innerTickWidth;
    private double angle;
    private boolean forceVisible;
    private AxisTitleBox titleBox;
    boolean inside;
    private Vector marks;
    private Vector zones;

    //
    // A colored range along the axis
    //
    private static class Zone
    {
        double start;
        double end;
        int color;

        Zone(double start1, double end1, int color1)
        {
            start = start1;
            end = end1;
            color = color1;
        }
    }

    //
    // Used to represent the spans of labels
    //
    private static class Span
    {
        int start;
        int end;

        Span(int start1, int end1)
        {
            start = start1;
            end = end1;
        }
    }


    //
    // AxisRenderer should not be instantiated by the user
    //
    AxisRenderer(DrawArea d)
    {
        inside = false;
        labelPadding = 3;
        tickShift = 0;
        tickMargin = 0;
        originX = originY = originZ = 0;
        offsetX = offsetY = offsetZ = 0;
        forceVisible = false;
        // The axis starts as radial (5). isVertical is true only for 4 and 6, and isHorizontal for
        // every other value.
        direction = 5;
        angle = 0;
        axisColor = Chart.LineColor;
        lineWidth = 1;
        // Integer.MAX_VALUE marks a limit as unset. The title layout checks for it, and
        // isNearLimit never matches it.
        fixedMin = fixedMax = Integer.MAX_VALUE;
        labelOffset = 1;
        labelPrototype = new DrawableTextBox(d);
        labelPrototype.setAlignment(-1);
        tickLength = 4;
        innerTickLength = 3;
        tickColor = Chart.LineColor;
        // 0xffffffff is -1 as an int. Inner ticks therefore start out using the outer tick's color
        // and width, as drawTick shows.
        innerTickColor = 0xffffffff;
        tickWidth = 1;
        innerTickWidth = 0xffffffff;
        titleBox = new AxisTitleBox(d);
        titleBox.setFontStyle("bold");
        titleBox.setFontSize(8.0);
        titleBox.setAlignment(-1);
        titleBox.setFontAngle(AxisTitleBox.autoAngleMark);
        marks = new Vector();
        zones = new Vector();
    }

    //
    // Set the axis to be on the inside of the chart
    //
    void setInside(boolean isInside)
    {
        inside = isInside;
    }

    //
    // Set the axis to always be visible
    //
    void setForceVisible(boolean visible)
    {
        forceVisible = visible;
    }

    //
    // Is the axis nontrivial?
    //
    boolean hasContent()
    {
        // A title counts when titleBox.isEmpty() is false. layoutAxis and layoutProjectedAxis return
        // early only when this is false and there are no ticks.
        return forceVisible || (marks.size() > 0) || !titleBox.isEmpty();
    }

    //
    // Set the axis origin
    //
    void setOrigin(int x, int y, int z)
    {
        originX = x;
        originY = y;
        originZ = z;
    }

    //
    // Set the offset relative to the axis origin
    //
    void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    //
    // Get the final axis origin
    //
    int getX()
    {
        return originX + offsetX;
    }

    //
    // Get the final axis origin
    //
    int getY()
    {
        return originY + offsetY;
    }

    //
    // Set the direction of the axis
    //
    void setDirection(int direction)
    {
        this.direction = direction;
    }

    //
    // Get the direction of the axis
    //
    int getDirection()
    {
        return direction;
    }

    //
    // Is the axis vertical (left or right)
    //
    boolean isVertical()
    {
        return (direction == 4) || (direction == 6);
    }

    //
    // Is the axis a horizontal axis (neither vertical nor radial)
    //
    private boolean isHorizontal()
    {
        return !isVertical() && !isRadial();
    }

    //
    // Is the axis a radial axis
    //
    private boolean isRadial()
    {
        return direction == 5;
    }

    //
    // Set the fixed range for the axis
    //
    void setFixedRange(int min, int max)
    {
        fixedMin = min;
        fixedMax = max;
    }

    //
    // Set the radial angle to draw the axis
    //
    void setAngle(double degrees)
    {
        angle = ChartUtils.mod(degrees, 360.0);
    }

    //
    // Set the axis, label and title color
    //
    void setColors(int color, int labelColor, int titleColor, int tickLineColor)
    {
        // If not otherwise specified, the title text color is the same as the label text
        // color
        if (titleColor == 0xffffffff)
            titleColor = labelColor;
        // If ticks color not otherwise specified, the ticks color is the same as the line
        // color
        if (tickLineColor == 0xffffffff)
            tickLineColor = color;
        //
        axisColor = color;
        labelPrototype.setFontColor(labelColor);
        titleBox.setFontColor(titleColor);
        tickColor = tickLineColor;
    }

    //
    // Set the axis line width.
    //
    void setLineWidth(int width)
    {
        lineWidth = width;
    }

    //
    // Get the axis line width
    //
    int getLineWidth()
    {
        return lineWidth;
    }

    //
    // Set the tick length
    //
    void setTickLength(int length)
    {
        tickLength = length;
        // The inner tick gets half the length, rounded away from zero. Java division truncates
        // toward zero, so the extra 1 pushes odd lengths outward: 5 gives 3, 4 gives 2, -5 gives
        // -3, -4 gives -2.
        if(length >= 0)
            innerTickLength = (length + 1) / 2;
        else
            innerTickLength = (length - 1) / 2;
    }

    //
    // Set the tick length individually to different values
    //
    void setTickLengths(int length, int innerLength)
    {
        // The inner length is taken exactly as given, with no halving.
        tickLength = length;
        innerTickLength = innerLength;
    }

    //
    // Set the tick width
    //
    void setTickWidths(int width, int innerWidth)
    {
        tickWidth = width;
        innerTickWidth = innerWidth;
    }

    //
    // Set the tick color
    //
    void setTickColors(int color, int innerColor)
    {
        tickColor = color;
        innerTickColor = innerColor;
    }

    //
    // Set the label offset
    //
    void setLabelOffset(int offset)
    {
        labelOffset = offset;
    }

    //
    // Set the tick shift
    //
    void setTickShift(int shift, int margin)
    {
        tickShift = shift;
        tickMargin = margin;
    }

    //
    // Set the label font
    //
    TextBox setLabelFont(String fontName, double fontSize, int fontColor, double fontAngle)
    {
        labelPrototype.setFontStyle(fontName);
        labelPrototype.setFontSize(fontSize);
        labelPrototype.setFontColor(fontColor);
        labelPrototype.setFontAngle(fontAngle);
        return labelPrototype;
    }

    //
    // Get the label prototype
    //
    TextBox getLabelBox()
    {
        return labelPrototype;
    }

    //
    // Get the label gap depending on the label angle and the axis direction
    //
    int getLabelGap()
    {
        // The sign is dropped and the angle folded into 0 to 180, so -90 and 270 both give 90.
        double angle0 = Math.abs(labelPrototype.getFontAngle()) % 180.0;
        // Vertical axes, and radial axes within 60 degrees of straight up or down, use the first
        // rule; all other axes use the second.
        if (isVertical() || (isRadial() && (((angle >= 300.0) || (angle <= 60.0)) || ((angle >= 120.0) && (angle <= 240.0)))))
            return ChartUtils.inRange(75.1, angle0, 104.9) ? 50 : 20;
        else
            return ChartUtils.inRange(15.0, angle0, 165.0) ? 20 : 50;
    }

    //
    // Set the axis title
    //
    TextBox setTitle(String title, String fontName, double fontSize, int fontColor)
    {
        titleBox.setText(title);
        if(ChartUtils.isEmpty(fontName))
            fontName = "bold";
        titleBox.setFontStyle(fontName);
        titleBox.setFontSize(fontSize);
        titleBox.setFontColor(fontColor);
        return titleBox;
    }

    //
    // Set the layout of the labels around the axis
    //
    void setLabelLayout (int side, int padding)
    {
        titleBox.setAlignment(side);
        labelPadding = padding;
    }

    //
    // Add a mark to the axis
    //
    Mark addMark(DrawArea d, Axis axis, double pos, int color, String label, String font, double size)
    {
        Mark m = new Mark(d, axis);
        m.value = pos;
        m.setMarkColor(color);
        m.setText(label);
        m.setFontStyle(font);
        m.setFontSize(size);
        marks.addElement(m);
        return m;
    }

    //
    // Get a mark
    //
    Mark getMark(int index)
    {
        // Indices out of range give null instead of throwing.
        return((index < 0) || (index >= marks.size())) ? null : (Mark) marks.get(index);
    }

    //
    // Add a zone to the axis
    //
    void addZone(double startPos, double endPos, int color)
    {
        zones.add(new Zone(startPos, endPos, color));
    }

    //
    // Lay out the axis. If a DrawArea is given, the axis is drawn as well.
    //
    Bounds layout(Axis axis, DrawArea d)
    {
        // Radial axes take their own path. Every other direction goes through layoutAxis, as
        // horizontal unless the axis is vertical.
        if (isRadial())
            return layoutRadialAxis(axis, d);
        else
            return layoutAxis(axis, d, isHorizontal());
    }

    //
    // Draw the marks for horizontal axis
    //
    void drawMarks(DrawArea d, Axis axis, int x, int y, int len, int depthX, int depthY, boolean drawOnTop, boolean withDepth)
    {
        for(int i = 0; i < marks.size(); i++)
        {
            Mark m = (Mark) marks.elementAt(i);
            if((m.drawOnTop == drawOnTop) && m.isInRange())
            {
                int ay = y - axis.getCoor(m.value);
                if(m.isLineVisible())
                {
                    // Marks behind the plot are drawn on the back wall, shifted depthX to the right
                    // and depthY up. A connector joins them to the axis whenever there is any depth.
                    if(!drawOnTop)
                    {
                        d.line(x + depthX, ay - depthY, x + depthX + len, ay - depthY, m.markColor, m.lineWidth);
                        if((depthX > 0) || (depthY > 0))
                            d.line(x, ay, x + depthX, ay - depthY, m.markColor, m.lineWidth);
                    } else
                        if(!withDepth)
                        {
                            // Without depth, a single line covers the axis length plus depthX.
                            d.line(x, ay, x + len + depthX, ay, m.markColor, m.lineWidth);
                        } else
                        {
                            // With depth, the front line stops at len, and the diagonal carries it
                            // back to the wall.
                            d.line(x, ay, x + len, ay, m.markColor, m.lineWidth);
                            if((depthX > 0) || (depthY > 0))
                                d.line(x + len, ay, x + len + depthX, ay - depthY, m.markColor, m.lineWidth);
                        }
                }
                if(!m.centered || (axis.getLabelTable() != null))
                {
                    int alignment = m.getAlignment();
                    if(m.centered)
                        alignment = axis.getDirection() == 6 ? Chart.TopRight : Chart.TopLeft;
                    int tx = (x + 1) + DrawArea.alignedX(len - 1, alignment);
                    int ty = (ay - m.lineWidth / 2) + DrawArea.alignedY(m.lineWidth, alignment);
                    if(!drawOnTop)
                    {
                        tx += depthX;
                        ty -= depthY;
                    }
                    alignment = CurveSmoother.flipVertical(alignment);
                    m.setAlignedPos(tx, ty, alignment);
                    m.drawAligned(d, alignment);
                }
            }
        }

    }

    //
    // Draw the marks for horizontal axis with the axis on the opposite side
    //
    void drawMarksOpposite(DrawArea d, Axis axis, int x, int y, int len, int depthX, int depthY, boolean drawOnTop, boolean withDepth)
    {
        for(int i = 0; i < marks.size(); i++)
        {
            Mark m = (Mark) marks.elementAt(i);
            if((m.drawOnTop == drawOnTop) && m.isInRange())
            {
                int ax = x + axis.getCoor(m.value);
                if(m.isLineVisible())
                {
                    // As in drawMarks, lines behind the plot sit on the back wall shifted by depthX
                    // and depthY; here they run upward from the axis over len.
                    if(!drawOnTop)
                    {
                        d.line(ax + depthX, y - depthY, ax + depthX, (y - depthY) - len, m.markColor, m.lineWidth);
                        if((depthX > 0) || (depthY > 0))
                            d.line(ax, y, ax + depthX, y - depthY, m.markColor, m.lineWidth);
                    } else
                        if(!withDepth)
                        {
                            d.line(ax, y, ax, (y - depthY) - len, m.markColor, m.lineWidth);
                        } else
                        {
                            d.line(ax, y, ax, y - len, m.markColor, m.lineWidth);
                            if((depthX > 0) || (depthY > 0))
                                d.line(ax, y - len, ax + depthX, (y - len) - depthY, m.markColor, m.lineWidth);
                        }
                }
                if(!m.centered || (axis.getLabelTable() != null))
                {
                    int alignment = m.getAlignment();
                    if(m.centered)
                        alignment = axis.getDirection() == 8 ? Chart.TopLeft : Chart.BottomLeft;
                    int tx = (ax - m.lineWidth / 2) + DrawArea.alignedX(m.lineWidth, alignment);
                    int ty = (y - len + 1) + DrawArea.alignedY(len - 1, alignment);
                    if(!drawOnTop)
                    {
                        tx += depthX;
                        ty -= depthY;
                    }
                    alignment = CurveSmoother.flipHorizontal(alignment);
                    m.setAlignedPos(tx, ty, alignment);
                    m.drawAligned(d, alignment);
                }
            }
        }

    }

    //
    // Draw the radial marks
    //
    void drawRadialMarks(DrawArea d, Axis axis, int cx, int cy, double angles[], boolean drawOnTop)
    {
        for(int i = 0; i < marks.size(); i++)
        {
            Mark mark = (Mark) marks.elementAt(i);
            if((mark.drawOnTop == drawOnTop) && mark.isInRange())
                RadialAxis.drawMarkRing(d, cx, cy, axis.getCoor(mark.value), angles, mark.markColor, mark.lineWidth);
        }

    }

    //
    // Draw the zones parallel to the axis
    //
    void drawZones(DrawArea d, Axis axis, int x, int y, int len, int depthX, int depthY)
    {
        for(int i = 0; i < zones.size(); i++)
        {
            Zone z = (Zone) zones.elementAt(i);
            int startPos = ChartUtils.clamp(0, axis.getCoor(z.start), axis.getLength());
            int endPos = ChartUtils.clamp(0, axis.getCoor(z.end), axis.getLength());
            // The zone fills the back wall between its two end positions. The side strip from the
            // axis to the wall is drawn only when there is depth.
            d.rect(x + depthX, (y - endPos) - depthY, x + depthX + len, (y - depthY) - startPos, z.color, z.color);
            if((depthX > 0) || (depthY > 0))
                d.surface(x, y - startPos, x, y - endPos, depthX, depthY, z.color, z.color);
        }

    }

    //
    // Draw the zones parallel to the axis with the axis on the opposite side
    //
    void drawZonesOpposite(DrawArea d, Axis axis, int x, int y, int len, int depthX, int depthY)
    {
        for(int i = 0; i < zones.size(); i++)
        {
            Zone z = (Zone) zones.elementAt(i);
            int startPos = ChartUtils.clamp(0, axis.getCoor(z.start), axis.getLength());
            int endPos = ChartUtils.clamp(0, axis.getCoor(z.end), axis.getLength());
            d.rect(x + depthX + startPos, y - depthY, x + depthX + endPos, (y - depthY) - len, z.color, z.color);
            if((depthX > 0) || (depthY > 0))
                d.surface(x + startPos, y, x + endPos, y, depthX, depthY, z.color, z.color);
        }

    }

    //
    // Draw the radial zones
    //
    void drawRadialZones(DrawArea d, Axis axis, int cx, int cy, double angles[])
    {
        for(int i = 0; i < zones.size(); i++)
        {
            Zone z = (Zone) zones.elementAt(i);
            RadialAxis.drawZoneRing(d, cx, cy, ChartUtils.clamp(0, axis.getCoor(z.start), axis.getLength()), ChartUtils.clamp(0, axis.getCoor(z.end), axis.getLength()), angles, z.color);
        }

    }

    //
    // Format labels at regular intervals
    //
    String formatLabels(Axis axis, String url, String queryFormat, String extraAttr, int x, int y)
    {
        // The exact string {disable} turns off the output and returns null rather than an empty
        // string.
        if((url != null) && url.equals("{disable}"))
            return null;
        url = CurveSmoother.appendQuery(url, CurveSmoother.orDefault(queryFormat, "value={value}" + '&' + "label={label}"));
        if(axis.getLabelTable() != null)
            return formatTableLabels(axis, url, extraAttr, x, y);
        StringBuffer result = new StringBuffer();
        double ticks[] = axis.getTicks();
        for(int i = 0; i < ticks.length; i++)
        {
            DrawableTextBox b = axis.getTickInfo(ticks[i]).getLabelBox();
            if(b != null)
                CurveSmoother.appendArea(result, CurveSmoother.coordsText(b.imageCoords(), x, y), axis.fillTemplate(url, ticks[i], 2),
                    axis.fillTemplate(extraAttr, ticks[i], 1));
        }

        return result.toString();
    }

    //
    // Format labels from a table
    //
    private String formatTableLabels(Axis axis, String url, String extraAttr, int x, int y)
    {
        StringBuffer result = new StringBuffer();
        CDMLTable table = axis.getLabelTable();
        int i = 0;
        int j = 0;
        int numRows = table.getRowCount();
        int numCols = table.getColCount();
        if(!isVertical())
        {
            // The first row whose style text carries the *! tag holds the label cells. Each tagged
            // column supplies the value after the tag.
            // getCell takes the column index first.
            for(i = 0; (i < numRows) && !isSpecialLabel(((DrawableTextBox)
                table.getRowStyle(i)).getText()); i++);
            if(i < numRows)
            {
                for(j = 0; j < numCols; j++)
                {
                    String columnTag = ((DrawableTextBox) table.getColStyle(j)).getText();
                    if(!isSpecialLabel(columnTag))
                        continue;
                    double columnValue = ChartUtils.parseNumber(columnTag.substring(2));
                    CurveSmoother.appendArea(result, CurveSmoother.coordsText(table.getCell(j,
                        i).imageCoords(), x, y), axis.fillTemplate(url, columnValue, 2), axis.fillTemplate(extraAttr, columnValue, 1));
                }

            }
        } else
        {
            // Vertical axes swap the roles: the first tagged column holds the cells, and tagged
            // rows supply the values.
            for(j = 0; (j < numCols) && !isSpecialLabel(((DrawableTextBox)
                table.getColStyle(j)).getText()); j++);
            if(j < numCols)
            {
                for(i = 0; i < numRows; i++)
                {
                    String rowTag = ((DrawableTextBox) table.getRowStyle(i)).getText();
                    if(!isSpecialLabel(rowTag))
                        continue;
                    double rowValue = ChartUtils.parseNumber(rowTag.substring(2));
                    CurveSmoother.appendArea(result, CurveSmoother.coordsText(table.getCell(j,
                        i).imageCoords(), x, y), axis.fillTemplate(url, rowValue, 2), axis.fillTemplate(extraAttr, rowValue, 1));
                }

            }
        }
        return result.toString();
    }

    //
    // Format mark labels
    //
    String formatMarkLabels(Axis axis, int n, int stackIdx, String url, String queryFormat, String extraAttr, int x, int y)
    {
        // An n below 1 is treated as 1, which also keeps the divisions below from dividing by
        // zero.
        if(n <= 0)
            n = 1;
        // Adding the origin here means the x and y passed in are taken relative to the axis.
        x += getX();
        y += getY();
        if((url != null) && url.equals("{disable}"))
            return null;
        url = CurveSmoother.appendQuery(url, CurveSmoother.orDefault(queryFormat, "value={value}" + '&' + "label={label}"));
        double axisLength = axis.getLength();
        // There is a rounding tolerance only when axis.getScaleType() is 2: one hundredth of the range per
        // slice. A range from 0 to 1000 in 5 slices gives 2.
        double tolerance = (axis.getScaleType() != 2) ? 0 : Math.abs(axis.getMaxValue() - axis.getMinValue()) / (n *
            100);
        StringBuffer result = new StringBuffer();
        for(int i = 0; i < n; i++)
        {
            // The axis is cut into n equal slices, and each slice reports the value at its middle.
            // With a length of 300 and n of 3 the midpoints are 50, 150 and 250.
            double point1 = (axisLength * i) / n;
            double point2 = (axisLength * (i + 1)) / n;
            double scaleValue = (point1 + point2) / 2;
            scaleValue = ChartUtils.quantize(axis.getValueAt(scaleValue), tolerance);
            CurveSmoother.appendArea(result, CurveSmoother.coordsText(getLabelOffsets(point1, point2, stackIdx), x, y),
                axis.fillTemplate(url, scaleValue, 2), axis.fillTemplate(extraAttr, scaleValue, 1));
        }

        return result.toString();
    }

    //
    // Get the label offset coordinates for linear scale
    //
    private int[] getLabelOffsets(double start, double end, int stackIdx)
    {
        double angle0 = ChartUtils.mod(angle, 360.0);
        // Angles that are not multiples of 90 rotate the span by sin and cos. At 30 degrees, a
        // start of 100 gives x of about 50 and y of about -87 before ChartUtils.round. Multiples of 90 take
        // the exact integer branches below and carry no sin or cos rounding.
        if(isRadial() && ((angle0 % 90) != 0))
        {
            double rad = Math.toRadians(angle0);
            double ax = Math.cos(rad);
            double ay = Math.sin(rad);
            return CurveSmoother.segmentArea((int) ChartUtils.round(start * ay), (int) ChartUtils.round(-start * ax), (int) ChartUtils.round(end * ay), (int) ChartUtils.round(-end * ax), stackIdx);
        }
        int startPos = (int) ChartUtils.round(start);
        int endPos = (int) ChartUtils.round(end);
        // Vertical axes, and radial axes at 0, run upward (negative y). Horizontal axes, and
        // radial axes at 90, run right. Radial 180 runs down, and every remaining angle, which is
        // 270, runs left.
        return ((isVertical() || (isRadial() && (angle0 == 0.0)))) ?
            CurveSmoother.segmentArea(0, -startPos, 0, -endPos, stackIdx) : ((isHorizontal() || (isRadial() && (angle0 == 90)))) ? CurveSmoother.segmentArea(startPos, 0, endPos, 0, stackIdx) : (angle0 == 180) ?
            CurveSmoother.segmentArea(0, startPos, 0, endPos, stackIdx) : CurveSmoother.segmentArea(-startPos, 0, -endPos, 0, stackIdx);
    }

    //
    // Lay out the axis with labels
    //
    private Bounds layoutAxis(Axis axis, DrawArea d, boolean horizontal)
    {
        CDMLTable table = axis.getLabelTable();
        if(table != null)
            return layoutLabelTable(axis, d, horizontal);
        //
        // Some temp variables
        //
        Bounds bounds = new Bounds();
        bounds.include(0, 0);
        if(horizontal)
            bounds.include(axis.getLength(), 0);
        else
            bounds.include(0, -axis.getLength());
        int i;
        // Every tick's stored box is reset before layout, and only labels drawn at the end are
        // stored back. A tick whose label is suppressed, or laid out with no DrawArea, ends with
        // null.
        double ticks[] = axis.getTicks();
        //
        // If nothing to draw, just return the axis size.
        //
        if(!hasContent() && ((ticks == null) || (ticks.length == 0)))
            return bounds;
        //
        // Clear all old tick labels
        //
        for(i = 0; i < ticks.length; i++)
            axis.getTickInfo(ticks[i]).setLabelBox(null);
        //
        // Draw the axis line
        //
        if((d != null) && !inside)
            drawAxisLine(d, axis, horizontal);
        //
        // Find out where to draw the labels to get the required layout.
        //
        int dir = ((direction == 4) || (direction == 8) ? -1 : 1);
        // True when the label offset, combined with the axis side, points to the positive side.
        // The extra dir term makes a zero offset count as positive. With dir 1, offsets of 0 and
        // up give true; with dir -1, only offsets of -1 and below do.
        boolean isLeftOrBottom = labelOffset * dir * 2 + dir > 0;
        int offset = labelOffset;
        // Tick length is added only when it points the same way as the label offset. Labels then
        // clear ticks on their own side but are not pushed away by ticks on the other side. An
        // offset of 1 with ticks of 4 gives 5, and with dir -1 the result is -5.
        if(((labelOffset >= 0) && (tickLength >= 0)) || ((labelOffset < 0) && (tickLength <
            0)))
            offset += tickLength;
        offset *= dir;
        //
        // The offset of labels
        //
        double labelPos = axis.getLabelOffset();
        double gridPos = axis.getGridOffset();
        // This local shadows the field. The full offset, ticks included, is used when labels sit
        // on the grid lines with no tick shift, or when the axis is inside. Otherwise labels sit
        // at the bare this.labelOffset, turned by dir.
        int labelOffset = ((gridPos == labelPos) && (tickShift == 0)) ||
            inside ? offset : this.labelOffset * dir;
        //
        // Include the axis ticks
        //
        int mintick = Math.min(dir * tickLength, dir * innerTickLength);
        // Both tick lengths, turned by dir, widen the bounds across the axis. Inner ticks may lie
        // on either side.
        int maxtick = Math.max(dir * tickLength, dir * innerTickLength);
        bounds.include((horizontal ? 0 : mintick), (horizontal ? mintick :
            0));
        bounds.include((horizontal ? 0 : maxtick), (horizontal ? maxtick :
            0));
        //
        // Place the marks
        //
        for(i = 0; i < marks.size(); i++)
        {
            Mark mark = (Mark) marks.get(i);
            // Mark labels are placed here if they are centered, or if the axis is inside
            if((!mark.centered) && !inside)
                continue;
            if(!mark.isInRange())
                continue;
            if(!mark.isLabelVisible())
                continue;
            if(mark.centered)
                alignLabel(axis, mark, axis.getCoor(mark.value), offset, isLeftOrBottom, horizontal, 0);
            else
            {
                // If the line width is wide, move the mark out of the line
                int lineOffset = lineWidth * dir;
                //
                // Get the required pos
                //
                int alignment = mark.getAlignment();
                // On a vertical axis, alignments 1, 4 and 7 take the smallest of 0, the line
                // offset and the label offset. Alignments 2, 5 and 8 sit at half the line offset,
                // and all others take the largest. With lineWidth 3, dir 1 and offset 5 these give
                // 0, 1 and 5.
                if(!horizontal)
                {
                    int maxlen = Math.max(Math.max(0, lineOffset), offset);
                    int pos1 = -axis.getCoor(mark.value);
                    switch(alignment)
                    {
                        case Chart.BottomLeft:
                        case Chart.Left:
                        case Chart.TopLeft:
                            maxlen = Math.min(Math.min(0, lineOffset), offset);
                            break;

                        case Chart.BottomCenter:
                        case Chart.Center:
                        case Chart.TopCenter:
                            maxlen = lineOffset / 2;
                            break;

                        default:
                            break;
                    }
                    placeLabel(mark, maxlen, pos1, CurveSmoother.flipBoth(alignment));
                } else
                {
                    // On a horizontal axis, alignments 4 to 6 sit at half the line offset and 7 to
                    // 9 take the smallest value. The same numbers as above apply.
                    int pos2 = axis.getCoor(mark.value);
                    int maxlen = Math.max(Math.max(0, lineOffset), offset);
                    switch(alignment)
                    {
                        case Chart.Left:
                        case Chart.Center:
                        case Chart.Right:
                            maxlen = lineOffset / 2;
                            break;

                        case Chart.TopLeft:
                        case Chart.TopCenter:
                        case Chart.TopRight:
                            maxlen = Math.min(Math.min(0, lineOffset), offset);
                            break;

                        default:
                            break;
                    }
                    placeLabel(mark, pos2, maxlen, CurveSmoother.flipBoth(alignment));
                }
            }
            expandBounds(bounds, mark);
        }
        //
        // Labels at the regular intervals around the axis
        //
        double crossAt = axis.getExtraTickValue();
        // When labelPrototype.getFontColor() is Chart.Transparent, neither tick labels nor ticks
        // are drawn, because tick drawing lives inside this block.
        if(labelPrototype.getFontColor() != Chart.Transparent)
        {
            int alignment = getLabelAlignment(labelPrototype, isLeftOrBottom, horizontal);
            //
            // Compute the label positions before actually drawing them so we can
            // resolve label conflicts.
            //
            DrawableTextBox labels[] = new DrawableTextBox[ticks.length];
            Span labelSpans[] = new Span[ticks.length];
            int priorities[] = new int[ticks.length];
            // Use -1 to indicate not drawing this label. Other values represent label
            // priorities; of two overlapping labels, the one with the larger value is
            // kept.
            Arrays.fill(priorities, -1);
            for(i = 0; i < ticks.length; i++)
            {
                double value = ticks[i];
                TickInfo tick = axis.getTickInfo(value);
                //
                // Draw the ticks
                //
                if((d != null) && !tick.hasFlag(2))
                {
                    // At the cross position an extra tick is drawn at value minus gridPos, always
                    // as an outer tick. The regular tick at value plus gridPos is drawn only when
                    // axis.isInScale accepts that position.
                    if(value == crossAt)
                        drawTick(d, axis.getCoor(value - gridPos), false);
                    if(axis.isInScale(value + gridPos))
                        drawTick(d, axis.getCoor(value + gridPos), tick.hasFlag(1));
                }
                //
                // Draw the text
                //
                if(tick.hasFlag(4) || ChartUtils.isEmpty(tick.getLabel()))
                    continue;
                if(!axis.isInScale(value + labelPos))
                    continue;
                //
                // A zero label at a fixed limit of the axis is skipped
                //
                int pos = axis.getCoor(value + labelPos);
                // The zero label is dropped only at a fixed limit and only when tick.hasFlag(8) is
                // true. On a horizontal axis it is dropped only at either end, where pos is 0 or
                // axis.getLength().
                if(isNearLimit(horizontal ? getX() + pos : getY() - pos) && (value ==
                    0) && tick.hasFlag(8) && (!horizontal || (pos == 0) || (pos == axis.getLength())))
                    continue;
                //
                // Skip the label if the shift moves it beyond the margin
                //
                int extraOffset = axis.isReversed() ? -tickShift : tickShift;
                // Worked example: with a length of 200, a margin of 10 and a shift of 15, a label at
                // 190 reaches 204. That is past 190, so the label is skipped. A negative shift is
                // checked against the margin at the start instead.
                if(((extraOffset > 0) && ((pos + extraOffset) - 1 > axis.getLength() -
                    tickMargin)) || ((extraOffset < 0) && ((pos + extraOffset) + 1 <
                    tickMargin)))
                    continue;
                // Create the label
                DrawableTextBox b = (DrawableTextBox) labelPrototype.copy();
                b.setAlignment(alignment);
                b.setText(tick.getLabel());
                // Position the label
                alignLabel(axis, b, pos, labelOffset, isLeftOrBottom, horizontal, (axis.isReversed() ^ axis.isInverted()) ? -tickShift : tickShift);
                //
                // The label bounds must not span on top of any labels for the marks.
                // In that case, we automatically suppress the label.
                //
                Span span1 = getLabelSpan(b, isLeftOrBottom, horizontal);
                int j;
                for(j = 0; j < marks.size(); j++)
                {
                    Mark currentMark = (Mark) marks.get(j);
                    if(!currentMark.centered || !currentMark.isInRange())
                        continue;
                    if(!currentMark.isLabelVisible())
                        continue;
                    Span span2 = getLabelSpan(currentMark, isLeftOrBottom, horizontal);
                    // Spans must share more than one pixel to clash. [10,20] and [19,30] both
                    // pass; [10,20] and [18,30] clash, and the tick label is dropped.
                    if((span2.start < span1.end - 1) && (span2.end > span1.start + 1))
                        break;
                }

                if(j < marks.size())
                    continue;
                // Labels for which tick.hasFlag(8) is false get Integer.MAX_VALUE, and the collision
                // pass never removes such a label. All other labels compete by tick.getPriority().
                priorities[i] = tick.hasFlag(8) ? tick.getPriority() : Integer.MAX_VALUE;
                labelSpans[i] = span1;
                labels[i] = b;
            }

            //
            // Resolve label conflicts if the axis is horizontal.
            //
            if(horizontal)
                resolveCollisions(priorities, labelSpans);
            //
            // Draw and expand the bounds for each label.
            //
            for(int j = 0; j < priorities.length; j++)
            {
                if(priorities[j] < 0)
                    continue;
                DrawableTextBox b = labels[j];
                expandBounds(bounds, b);
                if(d != null)
                {
                    b.draw(d);
                    // Only drawn labels are stored back on their tick. With d null the boxes are
                    // measured for bounds only.
                    axis.getTickInfo(ticks[j]).setLabelBox(b);
                }
            }

        }
        //
        // Draw the mark lines
        //
        if(d != null)
            drawMarkLines(d, axis, isLeftOrBottom, horizontal);
        //
        // Adjust the bounds to take into consideration the thickness of the axis line
        //
        if(!inside)
        {
            // The spare line width is split across the two sides, with the odd pixel on the upper
            // value. Width 4 gives 1 and 2; width 1 gives 0 and 0.
            int lower = (lineWidth - 1) / 2;
            int upper = (lineWidth - 1) - lower;
            if(horizontal)
            {
                bounds.include(0, lower);
                bounds.include(axis.getLength(), upper);
            } else
            {
                bounds.include(lower, 0);
                bounds.include(upper, -axis.getLength());
            }
        }
        //
        // Draw the axis title
        //
        if(!titleBox.isEmpty())
        {
            // The title comes last so it is placed outside the labels and ticks already counted in
            // the bounds.
            layoutTitle(d, axis, bounds, horizontal);
            expandBounds(bounds, titleBox);
        }
        return bounds;
    }

    //
    // Helper method for layoutAxis - resolve label conflicts
    //
    private void resolveCollisions(int priorities[], Span bounds[])
    {
        if(ChartUtils.isEmpty(priorities))
            return;
        // minPriority collects the smallest priority and maxPriority the largest,
        // ignoring -1 and Integer.MAX_VALUE. When no other values are present, maxPriority stays -1 and
        // the loop below never runs.
        int minPriority = 99999999;
        int maxPriority = -1;
        //
        // Find the smallest and largest priorities, excluding -1 and Integer.MAX_VALUE.
        //
        boolean hasMaxValue = false;
        for(int i = 0; i < priorities.length; i++)
        {
            int p = priorities[i];
            if(p == Integer.MAX_VALUE)
                hasMaxValue = true;
            else if(p != -1)
            {
                if(p < minPriority)
                    minPriority = p;
                if(p > maxPriority)
                    maxPriority = p;
            }
        }

        //
        // Do the collision resolution for Integer.MAX_VALUE
        //
        if(hasMaxValue)
            resolveCollisionsAt(priorities, bounds, Integer.MAX_VALUE);
        //
        // Do the collision resolution from the largest to the smallest priority
        //
        while(maxPriority >= minPriority)
            resolveCollisionsAt(priorities, bounds, maxPriority--);
    }

    //
    // Helper method for resolve label conflicts at one priority level.
    //
    private void resolveCollisionsAt(int priorities[], Span bounds[], int p)
    {
        // Labels at level p are taken in index order. The forward scan stops at the first enabled
        // label that does not overlap, so spans are expected to follow the order along the axis.
        // Worked example: priorities 5, 3, 5, all overlapping, become 5, -1, -1 after level 5,
        // because a later label of equal priority loses to the earlier one.
        for(int i = 0; i < priorities.length; i++)
        {
            if(priorities[i] != p)
                continue;
            //
            // Scan the following labels that overlap with this one
            //
            Span b = bounds[i];
            int j;
            // Two Integer.MAX_VALUE labels never drop each other. With priorities MAX, 2, MAX all
            // overlapping, only the middle label goes.
            for(j = i + 1; j < priorities.length; j++)
            {
                if(priorities[j] < 0)
                    continue;
                if((bounds[j].start >= b.end - 1) || (bounds[j].end <= b.start + 1))
                    break;
                // Two labels with priority Integer.MAX_VALUE do not compete
                if((p == Integer.MAX_VALUE) && (priorities[j] == Integer.MAX_VALUE))
                    break;
                // The other label will be eliminated if its priority is not larger
                if(p >= priorities[j])
                    continue;
                // The other label has a larger priority, so drop the current label.
                priorities[i] = -1;
                break;
            }

            // Everything between i and the label that stopped the scan is dropped, including
            // labels the scan passed over. The stopping label itself survives.
            if(priorities[i] == -1)
                continue;
            //
            // Eliminate all labels between i and j.
            //
            for(--j; j > i; --j)
                priorities[j] = -1;
            //
            // Eliminate the preceding labels that overlap and have a smaller priority
            //
            int k;
            // Walking backward, earlier labels that overlap and have a strictly lower priority are
            // dropped. The first enabled label that fails either test ends the walk.
            for(k = i - 1; k >= 0; --k)
            {
                if(priorities[k] < 0)
                    continue; // ignore disabled labels
                if((p > priorities[k]) && (bounds[k].start < b.end - 1) && (bounds[k].end > b.start +
                    1))
                    continue;
                break;
            }

            for(++k; k < i; ++k)
                priorities[k] = -1;
        }

    }

    //
    // Helper for lay out the of label table
    //
    private Bounds layoutLabelTable(Axis axis, DrawArea d, boolean horizontal)
    {
        if(d == null)
            axis.chart.layoutLegend();
        Bounds bounds = new Bounds();
        bounds.include(0, 0);
        if(horizontal)
            bounds.include(axis.getLength(), 0);
        else
            bounds.include(0, -axis.getLength());
        if((d != null) && !inside)
            drawAxisLine(d, axis, horizontal);
        CDMLTable lblTable = axis.getLabelTable();
        double gridPos = axis.getGridOffset();
        if(horizontal)
        {
            int colCount = lblTable.getColCount();
            // Leading columns without the *! tag are skipped. The run of tagged columns that
            // follows gets its widths from axis positions, and the first untagged column after it
            // ends the run.
            int i;
            for(i = 0; (i < colCount) && !isSpecialLabel(((DrawableTextBox)
                lblTable.getColStyle(i)).getText()); i++);
            int prevPos = 0;
            for(int k = i; k < colCount; k++)
            {
                String tag = ((DrawableTextBox) lblTable.getColStyle(k)).getText();
                if(!isSpecialLabel(tag))
                    break;
                int endPos;
                // When gridPos is non-zero and its sign agrees with axis.isReversed() (positive when axis.isReversed() is
                // true), each cell reaches to the next tagged column's position plus gridPos, and
                // the last cell reaches to axis.getLength(). Otherwise each cell ends at its own position
                // plus gridPos.
                if((gridPos != 0) && !(axis.isReversed() ^ (gridPos > 0)))
                {
                    String nextTag = k < colCount - 1 ? ((DrawableTextBox)
                        lblTable.getColStyle(k + 1)).getText() : null;
                    endPos = !isSpecialLabel(nextTag) ? axis.getLength() : axis.getCoor(ChartUtils.parseNumber(nextTag.substring(2)) + gridPos);
                } else
                {
                    endPos = axis.getCoor(ChartUtils.parseNumber(tag.substring(2)) +
                        gridPos);
                }
                // Widths are absolute distances from the previous end, so decreasing end positions
                // still give positive widths. Ends at 40 and 100 give widths 40 and 60.
                lblTable.getColStyle(k).setWidth(Math.abs(endPos - prevPos));
                prevPos = endPos;
            }

            lblTable.layout();
            int totalWidth = 0;
            // The untagged leading columns are summed, and the table's x is moved left by their
            // total. Widths 30 and 20 give a shift of 50.
            for(int k = 0; k < i; k++)
                totalWidth += lblTable.getColWidth(k);
            // Direction 2 places the table (axis.getLineWidth() - 1) / 2 below the axis line. Any other
            // direction subtracts axis.getLineWidth() / 2 and the table height. For a line width of 4 those amounts
            // are 1 and 2.
            if(direction == 2)
                lblTable.placeTopLeft(getX() - totalWidth, getY() + (axis.getLineWidth() - 1) / 2);
            else
                lblTable.placeTopLeft(getX() - totalWidth, getY() - axis.getLineWidth() / 2 - lblTable.getHeight());
        } else
        {
            int rowCount = lblTable.getRowCount();
            int i;
            for(i = 0; (i < rowCount) && !isSpecialLabel(((DrawableTextBox)
                lblTable.getRowStyle(i)).getText()); i++);
            // Rows run from the axis.getLength() end toward 0, mirroring the columns. Here gridPos must be
            // negative to agree with axis.isReversed() being true.
            int prevPos = axis.getLength();
            for(int k = i; k < rowCount; k++)
            {
                String tag = ((DrawableTextBox) lblTable.getRowStyle(k)).getText();
                if(!isSpecialLabel(tag))
                    break;
                int endPos;
                if((gridPos != 0) && !(axis.isReversed() ^ (gridPos < 0)))
                {
                    String nextTag = k < rowCount - 1 ? ((DrawableTextBox)
                        lblTable.getRowStyle(k + 1)).getText() : null;
                    endPos = !isSpecialLabel(nextTag) ? 0 : axis.getCoor(ChartUtils.parseNumber(nextTag.substring(2)) + gridPos);
                } else
                {
                    endPos = axis.getCoor(ChartUtils.parseNumber(tag.substring(2)) + gridPos);
                }
                lblTable.getRowStyle(k).setHeight(Math.abs(endPos - prevPos));
                prevPos = endPos;
            }

            lblTable.layout();
            int totalHeight = 0;
            for(int k = 0; k < i; k++)
                totalHeight += lblTable.getRowHeight(k);
            // Direction 6 puts the table to the right of the axis; other directions move it left
            // by its width. The y start is raised by axis.getLength() and by the height of the untagged
            // leading rows.
            if(direction == 6)
                lblTable.placeTopLeft(getX() + (axis.getLineWidth() - 1) / 2, getY() - axis.getLength() - totalHeight);
            else
                lblTable.placeTopLeft(getX() - axis.getLineWidth() / 2 - lblTable.getWidth(), getY() - axis.getLength() -
                    totalHeight);
        }
        //
        // Draw the labels
        //
        if(d != null)
            lblTable.draw(d);
        //
        // Get the final bounds
        //
        switch(axis.getDirection())
        {
            // Bounds grow by the table size only when axis.getDirection() is 2, 4, 6 or 8. Any other value
            // leaves them at the axis line.
            case 2:
                bounds.include(0, lblTable.getHeight());
                break;

            case 4:
                bounds.include(-lblTable.getWidth(), 0);
                break;

            case 6:
                bounds.include(lblTable.getWidth(), 0);
                break;

            case 8:
                bounds.include(0, -lblTable.getHeight());
                break;

            default:
                break;
        }
        //
        // Draw the axis title
        //
        if(!titleBox.isEmpty())
        {
            layoutTitle(d, axis, bounds, horizontal);
            expandBounds(bounds, titleBox);
        }
        return bounds;
    }

    //
    // Helper to determine if a label is a special label, which starts with "*!"
    //
    private boolean isSpecialLabel(String s)
    {
        // The tag needs at least one character after it, so "*!" alone and null are not special.
        return (s != null) && (s.length() > 2) && (s.charAt(0) == '*') && (s.charAt(1) ==
            '!');
    }

    //
    // Helper for layout the radial axis
    //
    private Bounds layoutRadialAxis(Axis axis, DrawArea d)
    {
        // No bounds are ever produced for a radial axis: this returns null with no DrawArea and in
        // every other case.
        if(d == null)
            return null;
        //
        // Some temp variables
        //
        int i;
        double ticks[] = axis.getTicks();
        //
        // If nothing to draw, just return
        //
        if(((ticks == null) || (ticks.length == 0)) && (marks.size() == 0))
            return null;
        //
        // Clear all old tick labels
        //
        for(i = 0; i < ticks.length; i++)
            axis.getTickInfo(ticks[i]).setLabelBox(null);
        //
        // Draw the axis line
        //
        double rad = Math.toRadians(angle);
        double ax = Math.cos(rad);
        double ay = Math.sin(rad);
        double edgex = axis.getLength() * ay;
        double edgey = -axis.getLength() * ax;
        // Angle 0 points straight up and 90 points right, since the end is (length times sin,
        // -length times cos). With a length of 100 at 90 degrees, the end lies 100 to the right of
        // the origin.
        d.line(getX(), getY(), getX() + edgex, getY() + edgey, axisColor, lineWidth);
        // Place the labels along the axis
        int offset = labelOffset;
        // A zero label offset does not pick up the tick length here, whereas the linear layout
        // adds it.
        if(((labelOffset > 0) && (tickLength >= 0)) || ((labelOffset < 0) && (tickLength < 0)))
            offset += tickLength;
        // The label offset runs along (cos, sin), at right angles to the axis direction (sin,
        // -cos).
        double offsetx = offset * ax;
        double offsety = offset * ay;
        //
        // Place the marks
        //
        for(i = 0; i < marks.size(); i++)
        {
            Mark mark = (Mark) marks.get(i);
            // We only place the mark if its label is centered.
            if(!mark.centered || !mark.isInRange())
                continue;
            if(!mark.isLabelVisible())
                continue;
            // Place the label
            double pos = axis.getOffset(mark.value);
            placeLabelAlongAngle(axis, mark, (int) (pos * ay + offsetx),
                (int) (-pos * ax + offsety), labelOffset);
        }

        //
        // Labels at the regular intervals around the axis
        //
        if(labelPrototype.getFontColor() != Chart.Transparent)
        {
            for(i = 0; i < ticks.length; i++)
            {
                TickInfo tick = axis.getTickInfo(ticks[i]);
                double pos = axis.getOffset(ticks[i]);
                // Draw the ticks
                if(!tick.hasFlag(2))
                    drawAngledTick(d, pos, ay, ax, tick.hasFlag(1));
                // Draw the text
                if(tick.hasFlag(4) || ChartUtils.isEmpty(tick.getLabel()))
                    continue;
                // Create the label
                DrawableTextBox b = (DrawableTextBox) labelPrototype.copy();
                b.setText(tick.getLabel());
                // Place the label
                placeLabelAlongAngle(axis, b, (int) (pos * ay + offsetx),
                    (int) (-pos * ax + offsety), labelOffset);
                //
                // The label bounds must not span on top of any labels for the marks.
                // In that case, we automatically suppress the label.
                //
                Span span1 = getAngledSpan(b, labelOffset);
                int j;
                for(j = 0; j < marks.size(); j++)
                {
                    Mark currentMark = (Mark) marks.get(j);
                    if(!currentMark.centered || !currentMark.isInRange())
                        continue;
                    if(!currentMark.isLabelVisible())
                        continue;
                    Span span2 = getAngledSpan(currentMark, labelOffset);
                    // Here any overlap beyond touching ends counts as a clash. So [10,20] and
                    // [19,30] clash, while the linear check lets them pass.
                    if((span2.start < span1.end) && (span2.end > span1.start))
                        break;
                }

                if(j < marks.size())
                    continue;
                b.setAlignment(getAngledAlignment(b, labelOffset));
                b.draw(d);
                tick.setLabelBox(b);
            }

        }
        // Mark lines are drawn after the tick labels, for every mark with isInRange() true; their
        // labels only for centered marks, the ones placed above.
        drawRadialMarkLines(d, axis, ay, ax, labelOffset);
        return null;
    }

    //
    // Lay out the 3D axis
    //
    Bounds layoutProjectedAxis(Axis axis, DrawArea d, Projection p, int extraTickLength)
    {
        Bounds bounds = new Bounds();
        double ticks[] = axis.getTicks();
        //
        // If nothing to draw, just return the axis size.
        //
        if(!hasContent() && ((ticks == null) || (ticks.length == 0)))
            return bounds;
        //
        // Clear all old tick labels
        //
        for(int i = 0; i < ticks.length; i++)
            axis.getTickInfo(ticks[i]).setLabelBox(null);
        //
        // Find where the axis should be
        //
        Projection.Point3D axisOrigin = projectPoint(p, new Projection.Point3D(0, 0, 0));
        Projection.Point3D axisEnd = projectPoint(p, getAxisVector().scale(axis.getLength()));
        double x1 = p.toScreenX(axisOrigin.x);
        double y1 = p.toScreenY(axisOrigin.y);
        bounds.include(0, 0);
        double dx = p.toScreenX(axisEnd.x) - x1;
        double dy = p.toScreenY(axisEnd.y) - y1;
        double len = Math.sqrt(dx * dx + dy * dy);
        // ax holds dy / len and ay holds dx / len. expandRotatedBounds and layoutProjectedTitle
        // use them to measure distance across the axis.
        double ax = dy / len;
        double ay = dx / len;
        //
        // Find out where to draw the labels to get the required layout.
        //
        int tickLen = tickLength + extraTickLength;
        int innerTickLen = innerTickLength + extraTickLength / 2;
        int dir = ((direction == 4) || (direction == 8) ? -1 : 1);
        boolean isLeftOrBottom = labelOffset * dir * 2 + dir > 0;
        int labelOffset = this.labelOffset;
        if(((this.labelOffset >= 0) && (tickLen >= 0)) ||
            ((this.labelOffset < 0) && (tickLen < 0)))
            labelOffset += tickLen;
        labelOffset *= dir;
        //
        // The offset of labels
        //
        double labelPos = axis.getLabelOffset();
        double gridPos = axis.getGridOffset();
        // Tick shift plays no part in this choice, unlike in layoutAxis.
        int gridOffset = ((gridPos == labelPos) || inside) ? labelOffset :
            this.labelOffset * dir;
        //
        // Place the marks
        //
        for(int i = 0; i < marks.size(); i++)
        {
            Mark mark = (Mark) marks.get(i);
            if(!mark.isInRange())
                continue;
            if(!mark.isLabelVisible())
                continue;
            placeProjectedLabel(p, axis, mark, axis.getCoor(mark.value), gridOffset, extraTickLength);
            expandRotatedBounds(bounds, mark, x1, y1, ax, ay);
        }
        //
        // Labels at the regular intervals around the axis
        //
        double crossAt = axis.getExtraTickValue();
        DrawableTextBox b;
        b = null;
        // Ticks are drawn inside this block as well, so the same value of labelPrototype.getFontColor() turns
        // both off.
        if(labelPrototype.getFontColor() != Chart.Transparent)
        {
            int alignment = getLabelAlignment(labelPrototype, isLeftOrBottom, true);
            for(int i = 0; i < ticks.length; i++)
            {
                double value = ticks[i];
                TickInfo tick = axis.getTickInfo(value);
                //
                // Draw the ticks
                //
                if((d != null) && !tick.hasFlag(2))
                {
                    if(value == crossAt)
                        drawProjectedTick(p, d, axis.getOffset(value - gridPos), false, extraTickLength);
                    if(axis.isInScale(value + gridPos))
                        drawProjectedTick(p, d, axis.getOffset(value + gridPos), tick.hasFlag(1), extraTickLength);
                }
                //
                // Draw the text
                //
                if(tick.hasFlag(4) || ChartUtils.isEmpty(tick.getLabel()))
                    continue;
                if(!axis.isInScale(value + labelPos))
                    continue;
                //
                // Place the label
                //
                double labelPos2 = axis.getOffset(value + labelPos);
                //
                // Create the label, reusing the previous one if it was not used
                //
                if(b == null)
                    b = (DrawableTextBox) labelPrototype.copy();
                b.setAlignment(alignment);
                b.setText(tick.getLabel());
                // Position the label
                placeProjectedLabel(p, axis, b, labelPos2, gridOffset, extraTickLength);
                //
                // The label bounds must not span on top of any labels for the marks.
                // In that case, we automatically suppress the label.
                //
                int x1a = b.getLeftX();
                int x2a = x1a + b.getWidth() - 1;
                int y1a = b.getTopY();
                int y2a = y1a + b.getHeight() - 1;
                int j;
                for(j = 0; j < marks.size(); j++)
                {
                    Mark currentMark = (Mark) marks.get(j);
                    if(!currentMark.isInRange())
                        continue;
                    if(!currentMark.isLabelVisible())
                        continue;
                    int x1b = currentMark.getLeftX();
                    int x2b = ((x1b + currentMark.getWidth()) - 1);
                    int y1b = currentMark.getTopY();
                    int y2b = ((y1b + currentMark.getHeight()) - 1);
                    // Every mark that has a label is checked here, centered or not. The test
                    // compares both x and y, with a one-pixel allowance.
                    if((x1b < x2a - 1) && (x2b > x1a + 1) && (y1b < y2a - 1) && (y2b > y1a + 1))
                        break;
                }

                if(j < marks.size())
                    continue;
                if(d != null)
                    b.draw(d);
                expandRotatedBounds(bounds, b, x1, y1, ax, ay);
                if(d != null)
                {
                    tick.setLabelBox(b);
                    b = null; // create a new label box for the next iteration
                }
            }

        }
        //
        // Draw the mark lines
        //
        if(d != null)
            drawProjectedMarkLines(p, d, axis);
        //
        // Lay out the axis title
        //
        if(!titleBox.isEmpty())
            layoutProjectedTitle(p, null, axis, bounds.right, ax, ay);
        // The title was only positioned above, with a null DrawArea. drawAxisIn3D draws it, so
        // this layout has to run first.
        return bounds;
    }

    //
    // Draw the 3D axis
    //
    void drawAxisIn3D(Axis axis, DrawArea d, Projection p)
    {
        Projection.Point3D end1 = new Projection.Point3D(0, 0, 0);
        Projection.Point3D end2 = getAxisVector().scale(axis.getLength());
        drawProjectedLine(p, d, end1, end2, axisColor, lineWidth);
        // This draws the title wherever layoutProjectedAxis left it; the title box is not
        // positioned here.
        if(!titleBox.isEmpty())
            titleBox.draw(d);
    }

    //
    // Lay out the title of a horizontal axis
    //
    private void layoutHorizontalTitle(DrawArea d, Axis axis, Bounds bounds)
    {
        //
        // Get the label layout
        //
        int layout = titleBox.getAlignment();
        // A layout of -1 is automatic. With a fixed range set, prefersOutsideLabels chooses 1 or
        // 3; otherwise the axis direction is used, passed through CurveSmoother.flipVertical when the axis is inside.
        if(layout == -1)
            if((fixedMin != Integer.MAX_VALUE) ||
                (fixedMax != Integer.MAX_VALUE))
                layout = prefersOutsideLabels(axis) ? Chart.BottomLeft : Chart.BottomRight;
            else
                layout = inside ? CurveSmoother.flipVertical(direction) : direction;
        titleBox.applyAutoAngle(0.0);
        //
        // Compute the y position
        //
        int labelY = 0;
        // Layouts 10 to 13 stay level with the axis like 4 to 6 but take corner alignments below.
        // 10 and 12 sit before the start, and 11 and 13 sit past the end.
        switch(layout)
        {
            case Chart.BottomLeft:
            case Chart.BottomCenter:
            case Chart.BottomRight:
                labelY = bounds.bottom + labelPadding;
                break;

            case Chart.Left:
            case Chart.Center:
            case Chart.Right:
            case Chart.TopLeft2:
            case Chart.TopRight2:
            case Chart.BottomLeft2:
            case Chart.BottomRight2:
                labelY = 0;
                break;

            case Chart.TopLeft:
            case Chart.TopCenter:
            case Chart.TopRight:
                labelY = bounds.top - labelPadding;
                break;

            default:
                break;
        }
        //
        // Compute the x position
        //
        int x = 0;
        switch(layout)
        {
            case Chart.BottomLeft:
            case Chart.TopLeft:
                x = 0;
                break;

            case Chart.BottomCenter:
            case Chart.Center:
            case Chart.TopCenter:
                x = axis.getLength() / 2;
                break;

            case Chart.BottomRight:
            case Chart.TopRight:
                x = axis.getLength();
                break;

            case Chart.Left:
            case Chart.TopLeft2:
            case Chart.BottomLeft2:
                x = -labelPadding;
                break;

            case Chart.Right:
            case Chart.TopRight2:
            case Chart.BottomRight2:
                x = axis.getLength() + labelPadding;
                break;

            default:
                break;
        }
        //
        // Convert the layout to the alignment of the title box
        //
        switch(layout)
        {
            case Chart.BottomLeft:
            case Chart.BottomRight2:
                layout = Chart.TopLeft;
                break;

            case Chart.BottomCenter:
                layout = Chart.TopCenter;
                break;

            case Chart.BottomRight:
            case Chart.BottomLeft2:
                layout = Chart.TopRight;
                break;

            case Chart.Left:
                layout = Chart.Right;
                break;

            case Chart.Center:
                layout = Chart.Center;
                break;

            case Chart.Right:
                layout = Chart.Left;
                break;

            case Chart.TopLeft:
            case Chart.TopRight2:
                layout = Chart.BottomLeft;
                break;

            case Chart.TopCenter:
                layout = Chart.BottomCenter;
                break;

            case Chart.TopRight:
            case Chart.TopLeft2:
                layout = Chart.BottomRight;
                break;

            default:
                break;
        }
        //
        // Place and draw the title
        //
        placeLabel(titleBox, x, labelY, layout);
        if(d != null)
            titleBox.drawAligned(d, layout);
    }

    //
    // Lay out the title of a vertical axis
    //
    private void layoutVerticalTitle(DrawArea d, Axis axis, Bounds bounds)
    {
        //
        // Get the label layout
        //
        int layout = titleBox.getAlignment();
        // As for horizontal axes, -1 is automatic. A fixed range picks 2 or 8; otherwise the
        // direction is used, passed through CurveSmoother.flipHorizontal when the axis is inside.
        if(layout == -1)
            if((fixedMin != Integer.MAX_VALUE) ||
                (fixedMax != Integer.MAX_VALUE))
                layout = prefersOutsideLabels(axis) ? Chart.BottomCenter : Chart.TopCenter;
            else
                layout = inside ? CurveSmoother.flipHorizontal(direction) : direction;
        // The title is horizontal above or below the axis, otherwise vertical
        switch(layout)
        {
            case Chart.BottomCenter:
            case Chart.TopCenter:
            case Chart.TopLeft2:
            case Chart.TopRight2:
            case Chart.BottomLeft2:
            case Chart.BottomRight2:
                titleBox.applyAutoAngle(0.0);
                break;

            default:
                titleBox.applyAutoAngle(90.0);
                break;
        }
        //
        // Compute the y position
        //
        int labelY = 0;
        switch(layout)
        {
            case Chart.BottomLeft:
            case Chart.BottomRight:
                labelY = 0;
                break;

            case Chart.BottomCenter:
            case Chart.BottomLeft2:
            case Chart.BottomRight2:
                // The title clears the labels by the padding plus three quarters of
                // labelPrototype.getFontSize(). A font size of 8 with padding 3 gives 9.
                labelY = labelPadding + (int) (labelPrototype.getFontSize() * 3.0 / 4.0);
                break;

            case Chart.Left:
            case Chart.Center:
            case Chart.Right:
                labelY = -axis.getLength() / 2;
                break;

            case Chart.TopLeft:
            case Chart.TopRight:
                labelY = -axis.getLength();
                break;

            case Chart.TopCenter:
            case Chart.TopLeft2:
            case Chart.TopRight2:
                labelY = -axis.getLength() - labelPadding - (int) (labelPrototype.getFontSize() * 3.0 / 4.0);
                break;

            default:
                break;
        }
        //
        // Compute the x position
        //
        int x = 0;
        switch(layout)
        {
            case Chart.BottomLeft:
            case Chart.Left:
            case Chart.TopLeft:
                x = bounds.left - labelPadding;
                break;

            case Chart.BottomCenter:
            case Chart.Center:
            case Chart.TopCenter:
            case Chart.TopLeft2:
            case Chart.TopRight2:
            case Chart.BottomLeft2:
            case Chart.BottomRight2:
                x = 0;
                break;

            case Chart.BottomRight:
            case Chart.Right:
            case Chart.TopRight:
                x = bounds.right + labelPadding;
                break;

            default:
                break;
        }
        //
        // Convert the layout to the alignment of the title box
        //
        switch(layout)
        {
            case Chart.BottomLeft:
            case Chart.TopLeft2:
                layout = Chart.BottomRight;
                break;

            case Chart.BottomCenter:
                layout = Chart.TopCenter;
                break;

            case Chart.BottomRight:
            case Chart.TopRight2:
                layout = Chart.BottomLeft;
                break;

            case Chart.Left:
                layout = Chart.Right;
                break;

            case Chart.Center:
                layout = Chart.Center;
                break;

            case Chart.Right:
                layout = Chart.Left;
                break;

            case Chart.TopLeft:
            case Chart.BottomLeft2:
                layout = Chart.TopRight;
                break;

            case Chart.TopCenter:
                layout = Chart.BottomCenter;
                break;

            case Chart.TopRight:
            case Chart.BottomRight2:
                layout = Chart.TopLeft;
                break;

            default:
                break;
        }
        //
        // Place and draw the title
        //
        placeLabel(titleBox, x, labelY, layout);
        if(d != null)
            titleBox.drawAligned(d, layout);
    }

    //
    // Draw the axis line
    //
    private void drawAxisLine(DrawArea d, Axis axis, boolean horizontal)
    {
        int x = getX();
        int y = getY();
        int len = axis.getLength();
        if(horizontal)
            d.line(x, y, x + len, y, axisColor, lineWidth);
        else
            d.line(x, y, x, y - len, axisColor, lineWidth);
    }

    //
    // Lay out the title around the axis
    //
    private void layoutTitle(DrawArea d, Axis axis, Bounds bounds, boolean isHoriz)
    {
        if(isHoriz)
            layoutHorizontalTitle(d, axis, bounds);
        else
            layoutVerticalTitle(d, axis, bounds);
    }

    //
    // Determine if linear labels prefer to be layed out to the left/right of the axes.
    //
    private boolean prefersOutsideLabels(Axis axis)
    {
        boolean sameSide = true;
        double minValue = axis.getMinValue();
        double maxValue = axis.getMaxValue();
        // When the range crosses zero, the result depends on whether zero lies at or beyond the
        // later of two points: four fifths of the length, or the length minus 20 (when axis.isInverted() is true) or 50.
        // With a length of 300 and 50, the points are 240 and 250, so zero must be at 250 or
        // beyond.
        if(((minValue * maxValue) < 0))
        {
            //
            // The axis spans both signs. Check if zero is near the end of the axis.
            //
            double zero
                = axis.getCoor(0.0);
            sameSide = zero >= Math.max(axis.getLength() * 4 / 5, axis.getLength() - (axis.isInverted() ? 20 : 50));
        } else
            sameSide = Math.abs(minValue) >= Math.abs(maxValue); // min value nearer to zero.
        return sameSide;
    }

    //
    // Determine where to place each label given the layout and the alignment
    //
    private void alignLabel(Axis axis, DrawableTextBox b, int pos, int offset, boolean isLeftOrBottom, boolean isHoriz, int customShiftPos)
    {
        if(isHoriz)
            alignLabelHorizontal(axis, b, pos, offset, isLeftOrBottom, customShiftPos);
        else
            alignLabelVertical(axis, b, offset,
                -pos, isLeftOrBottom, customShiftPos);
    }

    //
    // Helper method for alignLabel for setting the y position on a vertical axis
    //
    private void alignLabelVertical(Axis axis, DrawableTextBox b, int x, int y, boolean isLeftOrBottom, int customShiftPos)
    {
        int alignment = getAlignmentCode(b, isLeftOrBottom, false);
        int dy = 0;
        // h is half of b.getFontSize(), rounded up: 9 gives 5.
        int h = (((int) b.getFontSize()) + 1) / 2;
        switch(alignment)
        {
            case Chart.BottomLeft:
            case Chart.BottomRight:
                dy += h;
                break;

            case Chart.Left:
            case Chart.Right:
                // A tick shift moves the label to a corner alignment, one pixel short of the
                // shift: a shift of 5 moves it 4. The near-limit nudge below applies whether or
                // not there was a shift.
                if(customShiftPos > 0)
                {
                    alignment = (alignment == Chart.Right ? Chart.TopRight : Chart.TopLeft);
                    dy += customShiftPos - 1;
                } else if(customShiftPos < 0)
                {
                    alignment = (alignment == Chart.Right ? Chart.BottomRight : Chart.BottomLeft);
                    dy += customShiftPos + 1;
                }
                // At a fixed limit the label moves inward by half its height. It moves down at the
                // top end (y equal to -axis.getLength()) and up everywhere else.
                if(isNearLimit(y + getY()))
                    dy += (y == -axis.getLength() ? b.getHeight()
                        : -b.getHeight()) / 2;
                break;

            case Chart.TopLeft:
            case Chart.TopRight:
                dy -= h;
                break;

            default:
                break;
        }
        placeLabel(b, x, y + dy, alignment);
    }

    //
    // Helper method for alignLabel for setting the x position on a horizontal axis
    //
    private void alignLabelHorizontal(Axis axis, DrawableTextBox b, int pos, int y, boolean isLeftOrBottom, int customShiftPos)
    {
        int alignment = getAlignmentCode(b, isLeftOrBottom, true);
        int dx = 0;
        int w = (((int) b.getFontSize()) + 1) / 2;
        switch(alignment)
        {
            case Chart.BottomLeft:
            case Chart.TopLeft:
                // Corner alignments 1 and 7 move half of b.getFontSize() to the left.
                dx -= w;
                break;

            case Chart.BottomCenter:
            case Chart.TopCenter:
                if(customShiftPos > 0)
                {
                    alignment = (alignment == Chart.TopCenter ? Chart.TopLeft : Chart.BottomLeft);
                    dx += customShiftPos - 1;
                } else if(customShiftPos < 0)
                {
                    alignment = (alignment == Chart.TopCenter ? Chart.TopRight : Chart.BottomRight);
                    dx += customShiftPos + 1;
                } else if(isNearLimit(pos + getX()))
                    dx += (pos == axis.getLength() ? -b.getWidth()
                        : b.getWidth()) / 2;
                break;

            case Chart.BottomRight:
            case Chart.TopRight:
                dx += w;
                break;

            default:
                break;
        }
        placeLabel(b, pos + dx, y, alignment);
    }

    //
    // Place a label along the radial axis depending on the axis angle
    //
    private void placeLabelAlongAngle(Axis axis, DrawableTextBox b, int x, int y, int offset)
    {
        // A zero offset centers the label on its anchor, with alignment 5.
        if(offset == 0)
        {
            placeLabel(b, x, y, Chart.Center);
            return;
        }
        // Within 45 degrees of straight up or straight down, the label is aligned as on a vertical
        // axis. Near 180 degrees the side is flipped.
        boolean closeToXAxis = (angle >= 315.0) || (angle <= 45.0);
        boolean closeToYAxis
            = (angle >= 135.0) && (angle <= 225.0);
        if(closeToXAxis || closeToYAxis)
            alignLabelVertical(axis, b, x, y, offset > 0 ^ closeToYAxis, 0);
        else
            alignLabelHorizontal(axis, b, x, y, offset > 0 ^ ((angle > 225.0) && (angle < 315.0)), 0);
    }

    //
    // Place a label relative to the axis origin
    //
    private void placeLabel(DrawableTextBox b, int x, int y, int align)
    {
        b.setAlignedPos(getX() + x, getY() + y, align);
    }

    //
    // Select a value by the angle modulo 180 degrees: v1 if it is between 15 and 75,
    // v2 if it is between 105 and 165, and v0 otherwise.
    //
    private int selectByAngle(double angle, int v0, int v1, int v2)
    {
        double range = ChartUtils.mod(angle, 180.0);
        // The bounds are exclusive, so 15, 75, 105 and 165 all return v0, while 45 gives v1 and
        // 135 gives v2.
        if((range > 15.0) && (range < 75.0))
            return v1;
        else
            return(range > 105.0) && (range < 165.0) ? v2 : v0;
    }

    //
    // Place a label next to the projected axis
    //
    private void placeProjectedLabel(Projection p, Axis axis, DrawableTextBox b, double pos, double gridPos, int extraTickLength)
    {
        int distance = tickLength + extraTickLength;
        switch(Math.abs(direction))
        {
            case 1:
            case 4:
            {
                Projection.Point3D base = projectPoint(p, getNormalVector().scale(distance)
                .plus(getAxisVector(), pos));
                // vx and v2x, the square root of 1 minus vx squared, act as cosine and sine. md is
                // sin 80 degrees, about 0.985. The first branch needs vx of at least 0.985, and
                // the second needs vx of at most about 0.174.
                double vx = Math.abs(p.rotate(getAxisVector()).x);
                double v2x = Math.sqrt(1 - vx * vx);
                double md = Math.sin(Math.toRadians(80.0));
                boolean below = p.rotate(getNormalVector()).y > 0;
                if(vx >= md)
                    b.setAlignedPos((int) ChartUtils.round(p.toScreenX(base.x)),
                        (int) ChartUtils.round(p.toScreenY(base.y) + labelOffset * (below ? -1 : 1)), below ? Chart.BottomCenter : Chart.TopCenter);
                else if(v2x >= md)
                {
                    int alignment = direction >= 0 ? Chart.BottomLeft : Chart.BottomRight;
                    if(below)
                        alignment = CurveSmoother.flipVertical(alignment);
                    double labelX = p.toScreenX(base.x) + ChartUtils.sign(direction) * labelOffset;
                    double labelY = p.toScreenY(base.y);
                    b.setAlignedPos((int) ChartUtils.round(labelX), (int) ChartUtils.round(labelY), alignment);
                } else
                {
                    int h = (int) ChartUtils.round((1 - vx) * 1.35 * b.getFontSize() - labelOffset * vx) * (below ? -1 : 1);
                    int w = (int) ChartUtils.round(6.0 * vx * v2x + labelOffset * v2x);
                    int alignment = direction >= 0 ? Chart.TopLeft : Chart.TopRight;
                    if(below)
                        alignment = CurveSmoother.flipVertical(alignment);
                    double labelX = p.toScreenX(base.x) + ChartUtils.sign(direction) * w;
                    double labelY = p.toScreenY(base.y) - h;
                    b.setAlignedPos((int) ChartUtils.round(labelX), (int) ChartUtils.round(labelY), alignment);
                }
            } break;

            case 2:
            case 3:
            {
                // The anchor points toward +1 or -1 depending on whether the origin coordinate is
                // non-zero: originX for direction 3, originZ for direction 2.
                Projection.Point3D anchor1 = (Math.abs(direction) == 3) ? new Projection.Point3D((originX != 0 ? 1 : -1), 0, 0)
                    : new Projection.Point3D(0, 0, (originZ != 0 ? 1 : -1));
                Projection.Point3D p1 = p.rotate(anchor1.copy());
                boolean below = p1.x >= 0;
                // When p1.x is within a millionth of zero it cannot decide the side, so p1.z and
                // the sign of the normal's x component decide instead.
                if(Math.abs(p1.x) < 0.000001)
                    below = (p1.z >= 0) ^ (p.rotate(getNormalVector()).x < 0);
                Projection.Point3D anchor2 = anchor1.copy().scale(labelOffset);
                Projection.Point3D anchor3 = getNormalVector().scale(distance + labelOffset);
                boolean flipLabel = p.toScreenX(projectPoint(p, anchor2).x) > p.toScreenX(projectPoint(p, anchor3).x);
                Projection.Point3D base = projectPoint(p, getAxisVector().scale(pos).plus((below ^
                    flipLabel) ? anchor3 : anchor2));
                b.setAlignedPos((int) ChartUtils.round(p.toScreenX(base.x)),
                    (int) ChartUtils.round(p.toScreenY(base.y)), below ? Chart.Left : Chart.Right);
            } break;

            default:
                break;
        }
    }

    //
    // Draw a line between two points given relative to the axis origin in 3D
    //
    private void drawProjectedLine(Projection p, DrawArea d, Projection.Point3D from, Projection.Point3D to, int color, int width)
    {
        p.drawLine(d, projectPoint(p, from), projectPoint(p, to), color, width);
    }

    //
    // Get the origin in 3D
    //
    private Projection.Point3D getOrigin3D()
    {
        return new Projection.Point3D(getX(), getY(), originZ + offsetZ);
    }

    //
    // Project a point relative to the axis origin
    //
    private Projection.Point3D projectPoint(Projection p, Projection.Point3D pt)
    {
        return p.project(getOrigin3D().plus(pt));
    }

    //
    // Lay out the title for projected axis
    //
    private void layoutProjectedTitle(Projection p, DrawArea d, Axis axis, int distance, double ax, double ay)
    {
        distance += labelPadding;
        int labelPos = titleBox.getAlignment();
        int x = 0;
        int y = 0;
        switch(Math.abs(direction))
        {
            case 1:
            case 4:
            {
                int xOffset = 0;
                // When ax is essentially zero its sign cannot choose a side, so the sign of ay and
                // the normal's y component decide instead.
                if(Math.abs(ax) > 0.0001)
                    xOffset = distance * (ChartUtils.sign(direction) *
                        ((ax <= 0) ? 1 : -1));
                else
                    xOffset = distance * (ChartUtils.sign(ay) *
                        ((p.rotate(getNormalVector()).y >= 0) ? -1 : 1));
                double dx = -xOffset * ax;
                double dy = xOffset * ay;
                // Since ax is dy / len, an |ax| of at most cos 80 degrees (about 0.174) means the
                // projected axis is within 10 degrees of level, and the title goes to 8. An |ay|
                // of at most 0.5 means the axis is steeper than 60 degrees; the title then goes to
                // the side, with dx pushed out by the full distance.
                if(Math.abs(ax) <= Math.cos(Math.toRadians(80.0)))
                    labelPos = Chart.TopCenter;
                else if(Math.abs(ay) <= Math.sin(Math.toRadians(30.0)))
                {
                    labelPos = (direction >= 0 ? Chart.Left : Chart.Right);
                    dx = ChartUtils.sign(dx) * Math.abs(xOffset);
                } else
                    labelPos = (direction >= 0 ? Chart.TopLeft : Chart.TopRight);
                if(dy < 0)
                    labelPos = CurveSmoother.flipVertical(labelPos);
                Projection.Point3D p1 = projectPoint(p, new Projection.Point3D(0, 0,
                    0));
                Projection.Point3D p2 = projectPoint(p, getAxisVector().scale(axis.getLength()));
                x = (int) ChartUtils.round(p.toScreenX((p1.x + p2.x) / 2.0) + dx);
                y = (int) ChartUtils.round(p.toScreenY((p1.y + p2.y) / 2.0) + dy);
            } break;

            case 2:
            case 3:
            {
                if((labelPos == Chart.Left) || (labelPos ==
                    Chart.Right))
                {
                    titleBox.applyAutoAngle(90.0);
                    labelPos = (p.rotate(getNormalVector()).x >= 0 ? Chart.Left : Chart.Right);
                    Projection.Point3D p1 = projectPoint(p, new Projection.Point3D(0, 0,
                        0));
                    Projection.Point3D p2 = projectPoint(p, getAxisVector().scale(axis.getLength()));
                    x = (int) ChartUtils.round(p.toScreenX(p1.x) + ((labelPos == Chart.Left) ? 1
                        : -1) * distance);
                    y = (int) ChartUtils.round(p.toScreenY((p1.y + p2.y) / 2.0));
                } else
                {
                    titleBox.applyAutoAngle(0.0);
                    Projection.Point3D endPt = p.rotate(getAxisVector());
                    boolean above = (endPt.y <= 0) ^ (endPt.z < 0);
                    labelPos = p.rotate(getNormalVector()).x >= 0 ? Chart.BottomLeft : Chart.BottomRight;
                    if(above)
                        labelPos = CurveSmoother.flipVertical(labelPos);
                    Projection.Point3D anchor = projectPoint(p, getAxisVector().scale(endPt.z >=
                        0 ? axis.getLength() : 0));
                    x = (int) p.toScreenX(anchor.x);
                    y = (int) p.toScreenY(anchor.y) + (int) ChartUtils.round(labelPrototype.getFontSize()
                    * 2.0) * (above ? 1 : -1);
                }
            } break;

            default:
                break;
        }
        //
        // Place and draw the title
        //
        titleBox.setAlignedPos(x, y, labelPos);
        if(d != null)
            titleBox.draw(d);
    }

    //
    // Get the alignment of a text box
    //
    private int getAlignmentCode(DrawableTextBox b, boolean useTopOrRight, boolean isHorizontal)
    {
        if(isHorizontal)
            return selectByAngle(b.getFontAngle(),
                (useTopOrRight ? Chart.TopCenter : Chart.BottomCenter), (useTopOrRight ? Chart.TopRight : Chart.BottomLeft), (useTopOrRight ? Chart.TopLeft : Chart.BottomRight));
        else
            return selectByAngle(b.getFontAngle(),
                (useTopOrRight ? Chart.Left : Chart.Right), (useTopOrRight ? Chart.BottomLeft : Chart.TopRight), (useTopOrRight ? Chart.TopLeft : Chart.BottomRight));
    }

    //
    // Get the alignment of a label
    //
    private int getLabelAlignment(DrawableTextBox b, boolean useTopOrRight, boolean isHoriz)
    {
        if(b.getAlignment() != -1)
            return b.getAlignment();
        else
            return getAlignmentCode(b, useTopOrRight, isHoriz);
    }

    //
    // Get the alignment of a label in radial axis
    //
    private int getAngledAlignment(DrawableTextBox b, int offset)
    {
        if(b.getAlignment() != -1)
            return b.getAlignment();
        else if(offset == 0)
            return Chart.Center;
        boolean closeToXAxis = (angle >= 315.0) || (angle <= 45.0);
        boolean closeToYAxis
            = (angle >= 135.0) && (angle <= 225.0);
        if(closeToXAxis || closeToYAxis)
            return getLabelAlignment(b, offset > 0 ^ closeToYAxis, false);
        else
            return getLabelAlignment(b, offset > 0 ^ ((angle > 225.0) && (angle < 315.0)), true);
    }

    //
    // Helper for getting the label span for collision detection
    //
    private Span getLabelSpan(DrawableTextBox b, boolean useTopOrRight, boolean isHoriz)
    {
        if(isHoriz)
            return getHorizontalSpan(b, useTopOrRight);
        else
            return getVerticalSpan(b, useTopOrRight);
    }

    //
    // Get the horizontal span of a label
    //
    private Span getHorizontalSpan(DrawableTextBox b, boolean useTopOrRight)
    {
        int start = 0;
        int end = 0;
        switch(getAlignmentCode(b, useTopOrRight, true))
        {
            case Chart.BottomLeft:
            case Chart.TopLeft:
                start = b.getLeftX();
                end = start + (int) b.getFontWidth();
                break;

            case Chart.BottomRight:
            case Chart.TopRight:
                end = b.getLeftX() + b.getWidth() - 1;
                start = end - (int) b.getFontWidth();
                break;

            default:
                start = b.getLeftX();
                end = start + b.getWidth() - 1;
                break;
        }
        if(end < start)
            end = start;
        return new Span(start, end);
    }

    //
    // Get the vertical span of a label
    //
    private Span getVerticalSpan(DrawableTextBox b, boolean useTopOrRight)
    {
        int start = 0;
        int end = 0;
        switch(getAlignmentCode(b, useTopOrRight, false))
        {
            case Chart.BottomLeft:
            case Chart.BottomRight:
                end = b.getTopY() + b.getHeight() - 1;
                start = end - (int) b.getFontSize();
                break;

            case Chart.TopLeft:
            case Chart.TopRight:
                start = b.getTopY();
                end = start + (int) b.getFontSize();
                break;

            default:
                start = b.getTopY();
                end = start + b.getHeight() - 1;
                break;
        }
        if(end < start)
            end = start;
        return new Span(start, end);
    }

    //
    // Get the angled span of a label
    //
    private Span getAngledSpan(DrawableTextBox b, int offset)
    {
        boolean closeToXAxis = (angle >= 315.0) || (angle <= 45.0);
        boolean closeToYAxis
            = (angle >= 135.0) && (angle <= 225.0);
        if(closeToXAxis || closeToYAxis)
            return getVerticalSpan(b, offset > 0 ^ closeToYAxis);
        else
            return getHorizontalSpan(b, offset > 0 ^ ((angle > 225.0) && (angle < 315.0)));
    }

    //
    // Expand the layout bounds to include a text box
    //
    private void expandBounds(Bounds bnds, DrawableTextBox b)
    {
        bnds.include((b.getLeftX() - getX()), (b.getTopY() - getY()));
        bnds.include((b.getLeftX() + b.getWidth() - getX()), (b.getTopY() + b.getHeight() - getY()));
    }

    //
    // Expand the layout bounds with the rotated text box
    //
    private void expandRotatedBounds(Bounds bnds, DrawableTextBox b, double x1, double y1, double ax, double ay)
    {
        // For directions 2 and 3, of either sign, the distance is taken along x alone, as if the
        // axis were level.
        if((Math.abs(direction) == 3) || (Math.abs(direction) ==
            2))
        {
            ax = 1;
            ay = 0;
        }
        double x2 = b.getLeftX() - x1;
        double y2 = b.getTopY() - y1;
        double x3 = x2 + b.getWidth();
        double y3 = y2 + b.getHeight();
        // The bounds grow by the largest distance of any box corner from the axis line, rounded
        // up; only the first coordinate is widened. With ax 1 and ay 0, a box running from 10 to
        // 40 across gives 40.
        double maxPerpDist = Math.max(Math.max(Math.max(Math.abs(x2 * ax - y2 * ay), Math.abs(x2 * ax - y3 * ay)), Math.abs(x3 * ax - y2 * ay)), Math.abs(x3 * ax - y3 * ay));
        bnds.include((int) Math.ceil(maxPerpDist), 0);
    }

    //
    // Check if a position is at the limits of the axis
    //
    private boolean isNearLimit(int pos)
    {
        // Compared as doubles because the unset value Integer.MAX_VALUE would overflow an int
        // subtraction. As a double the difference stays huge, so an unset limit never matches. A
        // position within 1.001 of a limit counts as near: 99 and 101 both match a limit of 100.
        return (Math.abs((double) pos - fixedMin) <= 1.001) || (Math.abs((double) pos - fixedMax) <= 1.001);
    }

    //
    // Draw a tick at the given position along the axis
    //
    private void drawTick(DrawArea d, int pos, boolean isInner)
    {
        // An inner tick color or width of -1 falls back to the outer value.
        drawTickLine(d, pos, isInner ? innerTickLength : tickLength,
            (isInner && (innerTickColor != -1)) ? innerTickColor : tickColor,
            (isInner && (innerTickWidth != -1)) ? innerTickWidth : tickWidth);
    }

    //
    // Draw a tick line of the given length, color and width
    //
    private void drawTickLine(DrawArea d, int pos, int len, int color, int width)
    {
        // A color of Chart.Transparent, a zero length or a zero width draws nothing.
        if((color == Chart.Transparent) || (len == 0) || (width == 0))
            return;
        int dir = ((direction == 4) || (direction == 8)) ? -1 : 1;
        if(isVertical())
        {
            // Outside, the tick starts one pixel off the axis. Inside, where layoutAxis draws no
            // axis line, it starts on the axis but ends one pixel short. Either way len pixels are
            // covered: at 100 with len 4 that is 101 to 104 or 100 to 103. A negative len points
            // the other way and covers 99 down to 96.
            int start = getX();
            if(!inside)
                start += len > 0 ? dir : -dir;
            int end = getX() + len * dir;
            if(inside)
                end -= len > 0 ? dir : -dir;
            d.line(Math.min(start, end), getY() - pos, Math.max(start, end), getY() - pos, color, width);
        } else
        {
            int start = getY();
            if(!inside)
                start += len > 0 ? dir : -dir;
            int end = getY() + len * dir;
            if(inside)
                end -= len > 0 ? dir : -dir;
            d.line(getX() + pos, Math.max(start, end), getX() + pos, Math.min(start, end), color, width);
        }
    }

    //
    // Draw a tick on the radial axis
    //
    private void drawAngledTick(DrawArea d, double pos, double sin, double cos, boolean isInner)
    {
        drawAngledTickLine(d, pos, sin, cos, isInner ? innerTickLength : tickLength,
            (isInner && (innerTickColor != -1)) ? innerTickColor : tickColor,
            (isInner && (innerTickWidth != -1)) ? innerTickWidth : tickWidth);
    }

    //
    // Draw a tick line on the radial axis
    //
    private void drawAngledTickLine(DrawArea d, double pos, double sin, double cos, int len, int color, int width)
    {
        if((color == Chart.Transparent) || (len == 0) || (width == 0))
            return;
        double x = getX() + pos * sin;
        double y = getY() - pos * cos;
        // The tick runs along (cos, sin), at right angles to the axis; at angle 0 it points
        // straight right.
        d.line(x, y, x + len * cos, y + len * sin, color, width);
    }

    //
    // Draw a tick on the projected axis
    //
    private void drawProjectedTick(Projection p, DrawArea d, double pos, boolean isInner, int extraTickLength)
    {
        int tickLen = tickLength + extraTickLength;
        // As in layoutProjectedAxis, the extra length goes in full to outer ticks and by half to
        // inner ones.
        int innerTickLen = innerTickLength + extraTickLength / 2;
        drawProjectedTickLine(p, d, pos, isInner ? innerTickLen : tickLen,
            (isInner && (innerTickColor != -1)) ? innerTickColor : tickColor,
            (isInner && (innerTickWidth != -1)) ? innerTickWidth : tickWidth);
    }

    //
    // Draw a tick line on the projected axis
    //
    private void drawProjectedTickLine(Projection p, DrawArea d, double pos, int len, int color, int width)
    {
        if((color == Chart.Transparent) || (len == 0) || (width == 0))
            return;
        Projection.Point3D start = getAxisVector().scale(pos);
        drawProjectedLine(p, d, start, getNormalVector().scale(len).plus(start, 1.0), color, width);
    }

    //
    // Unit vector along the axis in 3D
    //
    private Projection.Point3D getAxisVector()
    {
        switch(Math.abs(direction))
        {
            case 1:
                return new Projection.Point3D(1.0, 0.0, 0.0);
            case 2:
            case 3:
                return new Projection.Point3D(0.0, 1.0, 0.0);
            case 4:
                return new Projection.Point3D(0.0, 0.0, -1.0);
            // Any other direction, including the radial 5, gives the zero vector, so nothing is
            // laid along it.
            default:
                return new Projection.Point3D(0.0, 0.0, 0.0);
        }
    }

    //
    // Unit vector in the direction of the ticks in 3D
    //
    private Projection.Point3D getNormalVector()
    {
        switch(Math.abs(direction))
        {
            case 1:
            case 4:
                // Ticks point toward -1 when the matching origin coordinate is exactly 0, and
                // toward +1 otherwise.
                return new Projection.Point3D(0.0, originY == 0 ? -1 : 1, 0.0);
            case 2:
                return new Projection.Point3D(originX == 0 ? -1 : 1, 0.0, 0.0);
            case 3:
                return new Projection.Point3D(0.0, 0.0, originZ == 0 ? -1 : 1);
            default:
                return new Projection.Point3D(0.0, 0.0, 0.0);
        }
    }

    //
    // Draw the mark lines and their labels
    //
    private void drawMarkLines(DrawArea d, Axis axis, boolean isLeftOrBottom, boolean horizontal)
    {
        for(int i = 0; i < marks.size(); i++)
        {
            Mark mark = (Mark) marks.get(i);
            // Mark lines are drawn here only for centered marks (mark.centered) or when the axis is
            // inside. Their labels use the same automatic alignment as tick labels.
            if((mark.centered || inside) && mark.isInRange())
            {
                drawTickLine(d, axis.getCoor(mark.value), tickLength, mark.lineColor, mark.lineWidth);
                if(mark.isLabelVisible())
                    mark.drawAligned(d, getLabelAlignment(mark, isLeftOrBottom, horizontal));
            }
        }
    }

    //
    // Draw the mark lines and their labels on the radial axis
    //
    private void drawRadialMarkLines(DrawArea d, Axis axis, double sin, double cos, int offset)
    {
        for(int i = 0; i < marks.size(); i++)
        {
            Mark mark = (Mark) marks.get(i);
            if(mark.isInRange())
            {
                drawAngledTickLine(d, axis.getOffset(mark.value), sin, cos, tickLength, mark.lineColor, mark.lineWidth);
                if(mark.centered && mark.isLabelVisible())
                    mark.drawAligned(d, getAngledAlignment(mark, offset));
            }
        }
    }

    //
    // Draw the mark lines and their labels on the projected axis
    //
    private void drawProjectedMarkLines(Projection p, DrawArea d, Axis axis)
    {
        for(int i = 0; i < marks.size(); i++)
        {
            Mark mark = (Mark) marks.get(i);
            if(mark.isInRange() && mark.isLabelVisible())
            {
                drawProjectedTickLine(p, d, axis.getCoor(mark.value), tickLength, mark.lineColor, mark.lineWidth);
                mark.draw(d);
            }
        }
    }


}
