package RalriTia;

/// <summary>
/// A LinearMeter object represents a linear meter.
/// </summary>
public class LinearMeter extends BaseMeter
{
    //
    // Constructor.
    //
    public LinearMeter(int width, int height, int bgColor, int edgeColor,
        int raisedEffect)
    {
        // The overridden setLineWidth and setLabelPos below set their flags to true, so the flags
        // are reset to false at the end of this constructor. Moving that reset above these calls
        // would make the defaults look explicitly set.
        super(width, height, bgColor, edgeColor, raisedEffect);
        setLabelStyle("bold", 8.0).setAlignment(-1);
        // These sentinels are resolved by resolveTickLength into the full, 6/10 and 3/10 of the
        // negated extent across the meter.
        setTickLength(32767, 32766, 32765);
        setLabelPos(false, 0);
        setLineWidth(2, 2, 1, 1);
        setMeterColors(Chart.Transparent, Chart.TextColor, Chart.LineColor);

        // This must stay after the setter calls above. Otherwise the bar defaults for tick width
        // and label position would never apply.
        railSet = false;
        lineWidthSet = false;
        labelPosSet = false;
        barAdded = false;
    }

    public LinearMeter(int width, int height, int bgColor, int edgeColor)
    {
        this(width, height, bgColor, edgeColor, 0);
    }

    public LinearMeter(int width, int height, int bgColor)
    {
        this(width, height, bgColor, Chart.Transparent, 0);
    }

    public LinearMeter(int width, int height)
    {
        this(width, height, Chart.BackgroundColor, Chart.Transparent, 0);
    }

    //
    // Overrides to remember they were explicitly called
    //
    @Override
    public void setLineWidth(int mainWidth, int altWidth, int tickWidth,
        int minorTickWidth)
    {
        lineWidthSet = true;
        super.setLineWidth(mainWidth, altWidth, tickWidth, minorTickWidth);
    }

    @Override
    public void setLabelPos(boolean labelsInside, int distance)
    {
        labelPosSet = true;
        super.setLabelPos(labelsInside, distance);
    }

    //
    // The layout of the linear meter
    //
    private int originX;
    private int originY;
    private int length;
    private int thickness;
    private int orientation;
    private boolean reversed;

    /// <summary>
    /// Sets the location of the meter.
    /// </summary>
    /// <param name="originX">The x-coordinate of the top-left corner of the meter.
    /// </param>
    /// <param name="originY">The y-coordinate of the top-left corner of the meter.
    /// </param>
    /// <param name="length">The x-extent of the meter: its length when horizontal, its
    /// thickness when vertical.</param>
    /// <param name="thickness">The y-extent of the meter: its thickness when horizontal, its
    /// length when vertical.</param>
    /// <param name="orientation">The orientation of the meter.</param>
    /// <param name="reversed">True to reverse the direction of the scale.
    /// </param>
    public void setMeter(int originX, int originY, int length, int thickness,
        int orientation, boolean reversed)
    {
        this.originX = originX;
        this.originY = originY;
        this.length = length;
        this.thickness = thickness;
        this.orientation = orientation;
        this.reversed = reversed;
    }

    public void setMeter(int originX, int originY, int length, int thickness,
        int orientation)
    {
        setMeter(originX, originY, length, thickness, orientation, false);
    }

    public void setMeter(int originX, int originY, int length, int thickness)
    {
        // Chart.Left is not Bottom, Right or Top, so it takes the default (vertical) branch of
        // every orientation switch.
        setMeter(originX, originY, length, thickness, Chart.Left, false);
    }

    //
    // Rail settings and flags recording explicit configuration
    //
    private int railGap = 6;
    private int railColor = Chart.LineColor;
    private int railWidth = 2;
    private boolean railSet;
    private boolean lineWidthSet;
    private boolean labelPosSet;
    private boolean barAdded;

    /// <summary>
    /// Configures the rail of the meter.
    /// </summary>
    /// <param name="color">The line color of the rail.</param>
    /// <param name = "width">The line width of the rail.</param>
    /// <param name="gap">The gap between the rail and the meter.</param>
    public void setRail(int color, int width, int gap)
    {
        railSet = true;
        railColor = color;
        railWidth = width;
        railGap = gap;
    }

    public void setRail(int color, int width)
    {
        setRail(color, width, 6);
    }

    public void setRail(int color)
    {
        setRail(color, 2, 6);
    }

    /// <summary>
    /// Adds a bar to the meter.
    /// </summary>
    /// <param name = "startValue">The start value of the bar.</param>
    /// <param name = "endValue">The end value of the bar.</param>
    /// <param name = "fillColor">The fill color of the bar.</param>
    /// <param name = "edgeColor">Determines the shading of the bar.</param>
    /// <param name = "radius">The radius of the rounded corners of the bar.</param>
    /// <returns>A TextBox object representing the bar.</returns>
    public TextBox addBar(double startValue, double endValue, int fillColor,
        int edgeColor, int radius)
    {
        // Setting this flag switches rail color, tick width and label position to bar defaults
        // unless each was set explicitly.
        barAdded = true;
        // The zone's initial color is a placeholder; setBackground below replaces it.
        TextBox b = addZone(startValue, endValue, 0xffffffff);

        double x1 = valueToCoor(startValue);
        double x2 = valueToCoor(endValue);
        int lighting;
        if (Chart.isBarLighting(edgeColor))
        {
            int[] c = Chart.lightingBars(edgeColor, 1.0);
            lighting = 0;
            // Taking min and max makes the gradient independent of the order of startValue and
            // endValue. It starts at the top of a vertical bar and at the right end of a horizontal
            // one, which becomes the top when the meter is turned a quarter anticlockwise.
            int x1i = ChartUtils.toColor(Math.min(x1, x2));
            int x2i = ChartUtils.toColor(Math.max(x1, x2));
            fillColor = (isHorizontal()) ? drawArea.shadeColor(c, null,
                    fillColor, x2i, 0, x1i, 0) : drawArea.shadeColor(c, null,
                    fillColor, 0, x1i, 0, x2i);
        }
        else
        {
            // Lighting uses direction Chart.Left for horizontal bars and Chart.Top for vertical ones.
            lighting = Chart.withLightingType(edgeColor, (isHorizontal()) ? Chart.Left : Chart.Top);
        }
        b.setBackground(fillColor, fillColor, lighting);

        if (isHorizontal())
        {
            // The rounded pair of corners swaps when the end value maps before the start value,
            // for example on a reversed scale.
            if (x1 <= x2)
            {
                b.setRoundedCorners(0, radius, radius, 0);
            }
            else
            {
                b.setRoundedCorners(radius, 0, 0, radius);
            }
        }
        else
        {
            if (x1 <= x2)
            {
                b.setRoundedCorners(0, 0, radius, radius);
            }
            else
            {
                b.setRoundedCorners(radius, radius, 0, 0);
            }
        }

        return b;
    }

    public TextBox addBar(double startValue, double endValue, int fillColor,
        int edgeColor)
    {
        return addBar(startValue, endValue, fillColor, edgeColor, 0);
    }

    public TextBox addBar(double startValue, double endValue, int fillColor)
    {
        return addBar(startValue, endValue, fillColor, 0, 0);
    }

    /// <summary>
    /// Adds a zone to the meter.
    /// </summary>
    /// <param name = "startValue">The start value of the zone.</param>
    /// <param name = "endValue">The end value of the zone.</param>
    /// <param name = "color">The color of the zone.</param>
    /// <param name = "label">The text label of the zone. May be null.</param>
    /// <returns>A TextBox object representing the zone.</returns>
    public TextBox addZone(double startValue, double endValue, int color,
        String label)
    {
        MeterZone z = new MeterZone(this, startValue, endValue, color, label);
        // The zone is put at z-order 0xfff.
        addLayer(z).setZOrder(0xfff);

        return z;
    }

    public TextBox addZone(double startValue, double endValue, int color)
    {
        return addZone(startValue, endValue, color, null);
    }

    //
    // Determines if meter is horizontal
    //
    private boolean isHorizontal()
    {
        return (orientation == Chart.Top) || (orientation == Chart.Bottom);
    }

    //
    // Creating a meter pointer
    //
    @Override
    MeterPointer createPointer(double pos, int color, int border)
    {
        return new LinearPointer(this, pos, color, border);
    }

    //
    // Creating a color scheme
    //
    @Override
    BaseMeter.ColorScale createColorScale(double[] colorScale, int startPos,
        int startWidth, int endPos, int endWidth, int border)
        throws java.lang.CloneNotSupportedException
    {
        return new LinearColorScale(this, colorScale, startPos, startWidth,
            endPos, endWidth, border);
    }

    //
    // Converting value to coordinate
    //
    double valueToCoor(double value)
    {
        // For example, value 25 with scaleMin=0 and scaleMax=100 gives 0.25. A horizontal meter
        // at originX=10 with length 200 then maps it to 60.
        double pos = (value - scaleMin) / (scaleMax - scaleMin);
        // Vertical scales are flipped unless reversed is set, and a reversed vertical scale is
        // left unflipped. On a vertical meter, thickness is the extent along the scale.
        if (reversed ^ (!isHorizontal()))
        {
            pos = 1 - pos;
        }

        return (isHorizontal()) ? originX + pos * length : originY + pos *
            thickness;
    }

    //
    // Converting value to the nearest pixel
    //
    int getCoor(double value)
    {
        return (int) ChartUtils.round(valueToCoor(value));
    }

    //
    // Drawing the rail of the meter
    //
    @Override
    void drawScaleArc(DrawArea d, int lineColor, int lineWidth)
    {
        //if rail is not set and Bar is added, the rail is transparent
        int color = (!railSet) && barAdded ? Chart.Transparent : railColor;
        // Each case draws the main line on one edge and the rail railGap pixels beyond the
        // opposite edge. The rail extends 3 pixels past both ends of the meter.
        switch (orientation)
        {
            case Chart.Bottom:
                d.line(originX, originY + thickness, originX + length,
                    originY + thickness, lineColor, lineWidth);
                d.line(originX - 3, originY - railGap,
                    originX + length + 3, originY - railGap,
                    color, railWidth);
                break;
            case Chart.Right:
                d.line(originX + length, originY, originX + length,
                    originY + thickness, lineColor, lineWidth);
                d.line(originX - railGap, originY - 3,
                    originX - railGap, originY + thickness + 3,
                    color, railWidth);
                break;
            case Chart.Top:
                d.line(originX, originY, originX + length, originY,
                    lineColor, lineWidth);
                d.line(originX - 3, originY + thickness + railGap,
                    originX + length + 3, originY + thickness + railGap,
                    color, railWidth);
                break;
            default:
                d.line(originX, originY, originX, originY + thickness,
                    lineColor, lineWidth);
                d.line(originX + length + railGap, originY - 3,
                    originX + length + railGap, originY + thickness + 3,
                    color, railWidth);
                break;
        }
    }

    //
    // Resolving tick length
    //
    int resolveTickLength(int tickLength)
    {
        // 32767 resolves to the negated extent across the meter: thickness when horizontal, length
        // when vertical.
        if (tickLength == 32767)
        {
            return (isHorizontal()) ? -thickness : -length;
        }
        else if (tickLength == 32766)
        {
            // Integer division truncates toward zero. With thickness 15, this gives -15*6/10 = -9,
            // and 32765 gives -45/10 = -4.
            return resolveTickLength(32767) * 6 / 10;
        }
        else if (tickLength == 32765)
        {
            return resolveTickLength(32767) * 3 / 10;
        }

        return tickLength;
    }

    //
    // Drawing a tick
    //
    @Override
    void drawTick(DrawArea d, double value, int tickLength, int lineWidth,
        int color)
    {
        int len = resolveTickLength(tickLength);
        // No tick is drawn for zero length, non-positive width or a transparent color.
        if ((len == 0) || (lineWidth <= 0) || (color == Chart.Transparent))
        {
            return;
        }

        //if lineWidth is not set and Bar is added, lineWidth defaults to 1
        lineWidth = (!lineWidthSet) && barAdded ? 1 : lineWidth;

        double pos = getCoor(value);
        switch (orientation)
        {
            case Chart.Bottom:
                // A negative len draws from the edge back into the meter. The default 32767
                // therefore spans the full meter.
                d.line(pos, originY + thickness, pos, originY + thickness +
                    len, color, lineWidth);
                break;
            case Chart.Right:
                d.line(originX + length, pos, originX + length + len, pos,
                    color, lineWidth);
                break;
            case Chart.Top:
                d.line(pos, originY, pos, originY - len, color, lineWidth);
                break;
            default:
                d.line(originX, pos, originX - len, pos, color, lineWidth);
                break;
        }
    }

    //
    // Drawing the axis labels
    //
    @Override
    void drawLabel(DrawArea d, LabelBox label, double value)
    {
        // Without an explicit setLabelPos, a meter with a bar uses distance 2 instead of labelGap.
        int pos = (!labelPosSet) && barAdded ? 2 : labelGap;
        int len = resolveTickLength(tickLength);
        // When labelsInside holds, the distance is negated, except when ticks point into the meter.
        // Otherwise, outward ticks push labels past their length.
        if (labelsInside)
        {
            pos = -pos;
            if (len < 0)
            {
                pos = -pos;
            }
        }
        else if (len > 0)
        {
            pos += len;
        }

        switch (orientation)
        {
            case Chart.Bottom:
                label.setPos(getCoor(value) + label.offsetX, originY + thickness + pos +
                    label.offsetY);
                // Only an alignment left at -1 (the constructor default) is replaced with the
                // per-orientation one. An explicit alignment is kept.
                if (label.alignment == -1)
                {
                    label.alignment = labelsInside ? Chart.BottomCenter : Chart.TopCenter;
                }

                break;
            case Chart.Right:
                label.setPos(originX + length + pos + label.offsetX,
                    getCoor(value) + label.offsetY);
                if (label.alignment == -1)
                {
                    label.alignment = labelsInside ? Chart.Right : Chart.Left;
                }

                break;
            case Chart.Top:
                label.setPos(getCoor(value) + label.offsetX, originY - pos + label.offsetY);
                if (label.alignment == -1)
                {
                    label.alignment = labelsInside ? Chart.TopCenter : Chart.BottomCenter;
                }

                break;
            default:
                label.setPos(originX - pos + label.offsetX, getCoor(value) + label.offsetY);
                if (label.alignment == -1)
                {
                    label.alignment = labelsInside ? Chart.Left : Chart.Right;
                }

                break;
        }

        label.draw(d);
    }

    //
    // A zone or bar drawn along the meter
    //
    private static class MeterZone extends DrawableTextBox
    {
        private LinearMeter meter;
        private double startValue;
        private double endValue;

        //
        // Constructor
        //
        MeterZone(LinearMeter meter, double startValue, double endValue,
            int zoneColor, String zoneName)
        {
            super(meter.drawArea);
            this.meter = meter;
            this.startValue = startValue;
            this.endValue = endValue;
            setBackground(zoneColor);

            setText(zoneName);
            setFontStyle("bold", 1);
        }

        // 
        // Draws the zone with zone name.
        //        
        @Override
        void draw(DrawArea d)
        {
            int z1 = meter.getCoor(startValue);
            int z2 = meter.getCoor(endValue);
            // The swap keeps z1 at or below z2, so a zone given end before start still gets a
            // positive size.
            if (z1 > z2)
            {
                int t = z1;
                z1 = z2;
                z2 = t;
            }

            if (meter.isHorizontal())
            {
                // The +1 includes both end pixels: z1=10 and z2=20 give width 11.
                setSize(z2 - z1 + 1, meter.thickness + 1);
                super.drawAt(d, z1, meter.originY);
            }
            else
            {
                setSize(meter.length + 1, z2 - z1 + 1);
                super.drawAt(d, meter.originX, z1);
            }
        }

        //
        // Draw zone box
        //
        @Override
        void paintBackground(DrawArea d, int x, int y, int width, int height)
        {
            int fillColor = getBgColor();
            int shadowColor = getEffect();

            boolean clipRegion = false;

            // In this case the box grows by one pixel on every side and its fill becomes
            // transparent. For example, x=10 and width=11 become x=9 and width=13, so the right
            // edge stays at 21.
            if ((fillColor == getEdgeColor()) && Chart.isShaded(shadowColor
                        ))
            {
                clipRegion = true;
                --x;
                --y;
                width = width + 2;
                height = height + 2;
                fillColor = Chart.Transparent;
            }

            paintBox(d, x, y, x + width - 1, y + height - 1, 
                fillColor, getEdgeColor(), shadowColor, clipRegion);
        }
    } //end MeterZone

    //
    // A color scale drawn along the meter
    //
    private class LinearColorScale extends BaseMeter.ColorScale
    {
        private LinearMeter owner;
        private double[] colorScale;
        private double startPos;
        private double startWidth;
        private double endPos;
        private double endWidth;
        private int border;

        //
        // Constructor
        //
        LinearColorScale(LinearMeter owner, double[] colorScale,
            double startPos, double startWidth, double endPos,
            double endWidth, int border)
            throws java.lang.CloneNotSupportedException
        {
            this.owner = owner;
            // Cloning the array keeps later changes to the caller's array from altering this
            // scale.
            this.colorScale = colorScale.clone();
            this.startPos = startPos;
            this.startWidth = startWidth;
            this.endPos = endPos;
            this.endWidth = endWidth;
            this.border = border;
        }

        //
        // Draw the color scale
        //
        @Override
        protected void draw(DrawArea d)
        {
            boolean horizontal = owner.isHorizontal();

            // -2147483647.0 marks a default. The defaults span the full cross extent. For a
            // horizontal meter with originY=50 and thickness 20, pos1=50, pos2=70, pos3=50 and
            // pos4=70.
            double pos1 = (startPos == -2147483647.0) ? (horizontal ?
                owner.originY : owner.originX) : startPos;
            double pos2 = pos1 + ((startWidth == -2147483647.0) ?
                (horizontal ? owner.thickness : owner.length) :
                startWidth);
            double pos3 = (endPos == -2147483647.0) ? pos1 : endPos;
            double pos4 = pos3 + ((endWidth == -2147483647.0) ? (pos2 - pos1) :
                endWidth);

            // Clamp the positions to the range -4194303 to 4194303.
            pos1 = ChartUtils.clamp(-4194303.0, pos1, 4194303.0);
            pos2 = ChartUtils.clamp(-4194303.0, pos2, 4194303.0);
            pos3 = ChartUtils.clamp(-4194303.0, pos3, 4194303.0);
            pos4 = ChartUtils.clamp(-4194303.0, pos4, 4194303.0);

            // colorScale holds value/color pairs, so length-2 indexes the last value.
            double value1 = colorScale[0];
            double value2 = colorScale[colorScale.length - 2];
            int multiplier = 10000;

            //create a new gradient color list with scaled values
            int[] grad = new int[colorScale.length];
            for (int i = 0; i < colorScale.length; i = i + 2)
            {
                // Values are scaled to 0..10000, kept non-decreasing and capped at 10000. For
                // example, values 0, 50, 100 become 0, 5000, 10000.
                double scaledValue = Math.round((colorScale[i] - value1) /
                     (value2 - value1) * multiplier);
                grad[i] = (int) (Math.min(multiplier, Math.max((i ==
                    0) ? 0 : grad[i - 2], scaledValue)));
                grad[i + 1] = ChartUtils.toColor(
                    colorScale[i + 1]);
            }

            int gradientStart = (int) ChartUtils.round(owner.valueToCoor(
                value1));
            int gradientEnd = (int) ChartUtils.round(owner.valueToCoor(value2)
                );
            int fillColor = Chart.Transparent;
            if (owner.isHorizontal())
            {
                fillColor = d.linearGradientColor(gradientStart, 0,
                    gradientEnd, 0, grad, false);
            }
            else
            {
                fillColor = d.linearGradientColor(0, gradientStart, 0,
                    gradientEnd, grad, false);
            }

            double coor1 = owner.valueToCoor(value1);
            double coor2 = owner.valueToCoor(value2);
            // The quadrilateral spans pos1..pos2 at value1 and pos3..pos4 at value2. For
            // horizontal meters the cross positions are y, so the arrays are swapped.
            double[] xPos = new double[] {pos1, pos2, pos4, pos3};
            double[] yPos = new double[] {coor1, coor1, coor2, coor2};
            if (owner.isHorizontal())
            {
                double[] t = xPos;
                xPos = yPos;
                yPos = t;
            }

            // The polygon edge uses the fill color when border is transparent or -1.
            d.polygon(xPos, yPos, (border != Chart.Transparent) && (border != -1
                 ) ? border : fillColor, fillColor);
        } //end draw(DrawArea)          
    } //end LinearColorScale

    //
    // A pointer of the linear meter
    //
    private static class LinearPointer extends MeterPointer
    {
        //
        // The outlines of the standard pointer shapes
        //
        private static final int[] shapeStubby = new int[] { -60, 0, 60,
            0, 0, 1000 };
        private static final int[] shapeNeedle = new int[] { 0, -150,
            -50, 0, 0, 1000, 50, 0 };
        private static final int[] shapeWide = new int[] { -20, 0, 20, 0,
            20, 650, 50, 650, 0, 1000, -50, 650, -20, 650 };
        private static final int[] shapeNarrow = new int[] { -20, 0, 20, 0,
             20, 650, 50, 500, 0, 1000, -50, 500, -20, 650 };
        private static final int[] shapeRect = new int[] { -5, -50, 5,
            -50, 5, 1000, -5, 1000 };
        private static final int[] shapeTall = new int[] { -30, 0, 30, 0,
            30, 768, 0, 1000, -30, 768 };

        LinearMeter meter;

        //
        // Constructor
        //
        LinearPointer(LinearMeter meter, double pos, int color, int border)
        {
            this.meter = meter;
            setPos(pos);
            setColor(color, border);
            setShape(5, .75);
        }

        //
        // Draw the pointer
        //
        @Override
        void draw(DrawArea d)
        {
            //get offsets
            int[] offsets = shapePoints;
            // Custom offsets in shapePoints take precedence over the built-in shapes. An unknown
            // index falls back to the needle.
            if (offsets == null)
            {
                switch (shapeType)
                {
                    case 0:
                        offsets = shapeNeedle;
                        break;
                    case 1:
                        offsets = shapeStubby;
                        break;
                    case 2:
                        offsets = shapeWide;
                        break;
                    case 3:
                        offsets = shapeNarrow;
                        break;
                    case 4:
                        offsets = shapeRect;
                        break;
                    case 5:
                        offsets = shapeTall;
                        break;
                    default:
                        offsets = shapeNeedle;
                        break;
                }
            }

            double pos = meter.getCoor(value);
            double[] xPos = new double[offsets.length / 2];
            double[] yPos = new double[xPos.length];

            for (int i = 0; i < xPos.length; ++i)
            {
                switch (meter.orientation)
                {
                    case Chart.Bottom:
                        xPos[i] = pos - widthScale * .1 * offsets[i * 2];
                        // For example, with railGap 6, lengthScale 0.75 and thickness 20, offset
                        // 1000 lands at originY - 6 + 21 = originY + 15.
                        yPos[i] = meter.originY - meter.railGap +
                            (meter.railGap + lengthScale * meter.thickness) / 1000.0 *
                            offsets[i * 2 + 1];
                        break;
                    case Chart.Right:
                        xPos[i] = meter.originX - meter.railGap +
                            (meter.railGap + lengthScale * meter.length
                            ) / 1000.0 * offsets[i * 2 + 1];
                        yPos[i] = pos + widthScale * .1 * offsets[i * 2];
                        break;
                    case Chart.Top:
                        xPos[i] = pos + widthScale * .1 * offsets[i * 2];
                        yPos[i] = meter.originY + meter.thickness +
                            meter.railGap - (meter.railGap + lengthScale *
                            meter.thickness) / 1000.0 * offsets[i * 2 + 1];
                        break;
                    default:
                        xPos[i] = meter.originX + meter.length +
                            meter.railGap - (meter.railGap + lengthScale *
                            meter.length) / 1000.0 * offsets[i * 2 + 1];
                        yPos[i] = pos - widthScale * .1 * offsets[i * 2];
                        break;
                }
            }

            d.polygon(xPos, yPos, edgeColor, fillColor);
            setImageCoor(xPos, yPos);
        } // end draw(DrawArea)          
    } //end LinearPointer
} //end LinearMeter
