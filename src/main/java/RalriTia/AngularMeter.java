package RalriTia;

/**
 * An angular meter.
 */
public class AngularMeter extends BaseMeter
{
	//
	// Constructor
	//
	public AngularMeter(int width, int height, int bgColor, int edgeColor, int raisedEffect)
	{
		super(width, height, bgColor, edgeColor, raisedEffect);
		TextBox label = setLabelStyle("bold", 10.0);
		label.setMargin(0);
		label.setAlignment(Chart.Center);
	}

	public AngularMeter(int width, int height, int bgColor, int edgeColor)
 	{ this(width, height, bgColor, edgeColor, 0); }

	public AngularMeter(int width, int height, int bgColor)
 	{ this(width, height, bgColor, Chart.Transparent, 0); } 

	public AngularMeter(int width, int height)
 	{ this(width, height, Chart.BackgroundColor, Chart.Transparent, 0); }

	//
	// Display properties
	//
	private int centerX;		// The center of the meter
	private int centerY;
	private int radius;		 	// The radius of the meter
	private double startAngle = -90.0;	 // The start angle 
	private double endAngle = 90.0; 	// The end angle
 	private AngularPointer mainPointer; // The last pointer added (null if no pointer has been added).

 	//
	// Cap properties
	//
	private boolean capSet;		// Whether a cap has been specified (via setCap or setCap2)
	private int capRadius = 3;		// Radius of the cap
	private int capFillColor = 0xdddddd;	// Fill color of the cap
	private int capBorderColor;	// Border color of the cap 
	private int capBorderWidth = -1;	// Border width of the cap
	private int hubRadius;		// Radius of the hub
	private int hubColor = Chart.Transparent;		// Color of the hub
	private double shadowStrength = 1.0;// Strength of the shadow of hub and cap.
	private boolean useCapStyle;	// Whether to use the cap2 style
	private double capSizeRatio = 0.11;
	private double hubSizeRatio = 0.15;
	private double capBorderRatio = 0.01;

	//
	// Glare layer properties
	//
	private double glareOpacity;	// Opacity of the glare.
	private double glareRadius;	  // Radius of the glare.
	private double glareSpread;	 // Radius of the arc forming the lower edge of the glare.
	private double glareAngle;	  // Angular extent of the glare.
	private double glareOffset;	 // Angular offset of the glare.

	/*
	 * Check if meter uses a full circle.
	 */
	boolean isFullCircle()
	{
		// The span is compared with 360 to within 0.1 degrees, in either direction. For example,
		// -180..180 or 0..-360 both count as a full circle.
		return (Math.abs(Math.abs(endAngle - startAngle) - 360.0) < 0.1);
	}

	/**
	 * Add a new pointer.
	 * @param value The value of the pointer.
	 * @param fillColor The fill color of the pointer.
	 * @param edgeColor The edge color of the pointer.
	 * @param shapeType The shape of the pointer (1 to 7 for the predefined shapes).
	 * @param offCenter The position of the pointer pivot, as a ratio of the meter radius
	 *	from the center. 0 means the pointer is pinned at the center of the meter.
	 * @param lengthScale Passed to MeterPointer.setShapeAndOffset.
	 * @param widthScale The width of the pointer relative to its shape, passed to
	 *	MeterPointer.setShapeAndOffset.
	 * @return The handle to the pointer just added
	 */
	public MeterPointer addPointer2(double value, int fillColor, int edgeColor, int shapeType, 
		double offCenter, double lengthScale, double widthScale)
	{
		//
		// Automatically create a cap2 style cap if no cap has been specified.
		//
		if (!capSet)
			setCap2(0x808080, 0x000000, Chart.Transparent, 0.20, 0.15, 0.11, 0.01);

		//
		// This is basically the same as addPointer except it takes additional parameters to configure
		// the pointer shape.
		//
		MeterPointer pointer = addPointer(value, fillColor, edgeColor);
		// addPointer goes through createPointer, so this pointer becomes mainPointer before its
		// shape is set.
		pointer.setShapeAndOffset(shapeType, offCenter, lengthScale, widthScale);
		return pointer;
	}

	/**
	 * Chart.NoValue passed for a parameter means it was not given.
	 */
	public MeterPointer addPointer2(double value, int fillColor, int edgeColor, int shapeType, 
		double offCenter, double lengthScale)
	{ return addPointer2(value, fillColor, edgeColor, shapeType, offCenter, lengthScale, 
		Chart.NoValue); }
 
	public MeterPointer addPointer2(double value, int fillColor, int edgeColor, int shapeType, 
		double offCenter)
	{ return addPointer2(value, fillColor, edgeColor, shapeType, offCenter, Chart.NoValue, 
		Chart.NoValue); }

	public MeterPointer addPointer2(double value, int fillColor, int edgeColor, int shapeType)
	{ return addPointer2(value, fillColor, edgeColor, shapeType, Chart.NoValue, Chart.NoValue,
		Chart.NoValue); }

	public MeterPointer addPointer2(double value, int fillColor, int edgeColor)
	{ return addPointer2(value, fillColor, edgeColor, Chart.TriangularPointer2, Chart.NoValue, Chart.NoValue, 
		Chart.NoValue); }

	public MeterPointer addPointer2(double value, int fillColor)
	{ return addPointer2(value, fillColor, -1, Chart.TriangularPointer2, Chart.NoValue, Chart.NoValue,
		Chart.NoValue); }

	/**
	 * Add a ring to the meter.
	 * @param toRadius The outer radius of the ring, in pixels.
	 * @param innerRadius The inner radius of the ring, in pixels.
	 * @param lineColor The line color of the ring.
	 * @param ringColor The color of the ring. If set to -1, the ring color will be
	 *	same as the line color. 
	 */
	public void addRing(int toRadius, int innerRadius, int lineColor, int ringColor)
	{
		if (ringColor == -1) ringColor = lineColor;
		addLayer(new MeterRing(this, toRadius, innerRadius, lineColor, ringColor)).setZOrder(
			4095);
    }

	public void addRing(int toRadius, int innerRadius, int lineColor)
	{ addRing(toRadius, innerRadius, lineColor, -1); }

	/**
	 * Add a ring sector to the meter. A sector is part of a ring.
	 * @param toRadius The outer radius of the sector, in pixels.
	 * @param innerRadius The inner radius of the sector, in pixels.
	 * @param startAngle The start angle of the sector, in degrees.
	 * @param endAngle The end angle of the sector, in degrees.
	 * @param lineColor The line color of the sector.
	 * @param ringColor The color of the sector. If set to -1, the sector color will be
	 *	same as the line color. 
	 */
	public void addRingSector(int toRadius, int innerRadius, double startAngle, double endAngle, int lineColor, int ringColor)
	{
		if (ringColor == -1) ringColor = lineColor;
		addLayer(new MeterRingSector(this, toRadius, innerRadius, startAngle, endAngle, lineColor, 
			ringColor)).setZOrder(4095);
	}

	public void addRingSector(int toRadius, int innerRadius, double startAngle, double endAngle, int lineColor)
	{ addRingSector(toRadius, innerRadius, startAngle, endAngle, lineColor, -1); }

	/**
	 * Add a circular background for the meter scale.
	 * @param toRadius The radius of the background. Nothing is added if it is not positive.
	 * @param fillColor The fill color.
	 * @param lineWidth The width of the border line.
	 * @param lineColor The border line color. If set to -1, the fill color is used.
	 * @param scaleRadius The radius of the scale the background should fit. Defaults to the
	 *	meter radius.
	 * @param startAngle The start angle of the background. Defaults to the meter start angle.
	 * @param endAngle The end angle of the background. Defaults to the meter end angle.
	 */
	public void addScaleBackground(int toRadius, int fillColor, int lineWidth, int lineColor, 
		int scaleRadius, double startAngle, double endAngle)
	{
		if (lineColor == -1) lineColor = fillColor;
		if ((toRadius > 0) && ((fillColor != Chart.Transparent) || (fillColor != lineColor)))
		{
			// Angles of Chart.NoValue and a scale radius of Integer.MIN_VALUE + 1 are resolved at
			// draw time from the meter.
			addLayer(new MeterCircleSegment(this, scaleRadius, startAngle, endAngle, toRadius, fillColor,
				lineWidth, lineColor)).setZOrder(4095);
		}
	}

	public void addScaleBackground(int toRadius, int fillColor, int lineWidth, int lineColor, 
        	int scaleRadius)
	{ addScaleBackground(toRadius, fillColor, lineWidth, lineColor,
		scaleRadius, Chart.NoValue, Chart.NoValue); }

	public void addScaleBackground(int toRadius, int fillColor, int lineWidth, int lineColor)
	{ addScaleBackground(toRadius, fillColor, lineWidth, lineColor, Integer.MIN_VALUE + 1,
		Chart.NoValue, Chart.NoValue); }

	public void addScaleBackground(int toRadius, int fillColor)
    {
	addScaleBackground(toRadius, fillColor, 0, -1, Integer.MIN_VALUE + 1,
        	Chart.NoValue, Chart.NoValue);
    }

	/**
	 * Sets the cap to the angular meter, and configures its colors.
	 * @param topRadius Radius of the cap.
	 * @param fillColor Fill color of the cap.
	 * @param borderColor Border color of the cap.
	 */
	public void setCap(int topRadius, int fillColor, int borderColor)
	{
		// Setting capSet stops addPointer2 from replacing this cap with a default cap2 cap.
		// Clearing useCapStyle makes capRadius a plain pixel size.
		capSet = true;
		useCapStyle = false;
		capRadius = topRadius;
		capFillColor = fillColor;
		capBorderColor = borderColor;
	}

	public void setCap(int topRadius, int fillColor)
    { setCap(topRadius, fillColor, Chart.LineColor);  }

	/**
	 * Sets the cap of the angular meter using the cap2 style, with a shaded hub and cap
	 * sized relative to the meter radius.
	 * @param hubColor The color of the hub at the center.
	 * @param capFillColor The color of the cap itself.
	 * @param capBorderColor The color of the border of the cap.
	 * @param shadowStrength Strength of the shadow of hub and cap.
	 * @param hubSizeRatio Size of the hub (ratio to the radius size).
	 * @param capSizeRatio Size of the cap (ratio to the radius size).
	 * @param capBorderRatio Border width of the cap (ratio to the radius size)
	 */
	public void setCap2(int hubColor, int capFillColor, int capBorderColor, double shadowStrength,
                double hubSizeRatio, double capSizeRatio, double capBorderRatio)
	{
		capSet = true;
		useCapStyle = true;
		this.hubColor = hubColor;
		this.capFillColor = capFillColor;
		this.capBorderColor = capBorderColor;
		// valueOrDefault substitutes the default for an unspecified (Chart.NoValue) value.
		this.shadowStrength = CurveSmoother.valueOrDefault(shadowStrength, 0.2);
		this.hubSizeRatio = CurveSmoother.valueOrDefault(hubSizeRatio, 0.15);
		this.capSizeRatio = CurveSmoother.valueOrDefault(capSizeRatio, 0.11);
		this.capBorderRatio = CurveSmoother.valueOrDefault(capBorderRatio, 0.01);
	}

	public void setCap2(int hubColor, int capFillColor, int capBorderColor, double shadowStrength,
                double hubSizeRatio, double capSizeRatio)
    	{ setCap2(hubColor, capFillColor, capBorderColor, shadowStrength, hubSizeRatio, capSizeRatio,
		Chart.NoValue); }

	public void setCap2(int hubColor, int capFillColor, int capBorderColor, double shadowStrength,
                double hubSizeRatio)
    	{ setCap2(hubColor, capFillColor, capBorderColor, shadowStrength, hubSizeRatio,
		Chart.NoValue, Chart.NoValue); }

	public void setCap2(int hubColor, int capFillColor, int capBorderColor, double shadowStrength)
    	{ setCap2(hubColor, capFillColor, capBorderColor, shadowStrength,
		Chart.NoValue, Chart.NoValue, Chart.NoValue); }

	public void setCap2(int hubColor, int capFillColor, int capBorderColor)
    	{ setCap2(hubColor, capFillColor, capBorderColor, Chart.NoValue, 
		Chart.NoValue, Chart.NoValue, Chart.NoValue); }

	public void setCap2(int hubColor, int capFillColor)
    	{ setCap2(hubColor, capFillColor, 0x888888, Chart.NoValue,
		Chart.NoValue, Chart.NoValue, Chart.NoValue); }

	public void setCap2(int hubColor)
    	{ setCap2(hubColor, 0, 0x888888, Chart.NoValue,
		Chart.NoValue, Chart.NoValue, Chart.NoValue); }

	public void setCap2()
    	{ setCap2(0x888888, 0, 0x888888, Chart.NoValue,
		Chart.NoValue, Chart.NoValue, Chart.NoValue); }

	/**
	 * Configures the meter scale.
	 * @param centerX X coordinate of the center of the meter.
	 * @param centerY Y coordinate of the center of the meter.
	 * @param radius Radius of the meter.
	 * @param startAngle The start angle of the meter.
	 * @param endAngle The end angle of the meter.
	 */
	public void setMeter(int centerX, int centerY, int radius, double startAngle, double endAngle)
	{
		// Layers read center, radius and angles when drawn, except where a method captures them at
		// call time (the addZone overloads and the gradients).
		this.centerX = centerX;
		this.centerY = centerY;
		this.radius = radius;
		this.startAngle = startAngle;
		this.endAngle = endAngle;
	}

	/**
	 * Adds a zone to the meter. A zone is a ring sector covering a value range.
	 * @param startValue The start value of the zone.
	 * @param endValue The end value of the zone.
	 * @param innerRadius The first radius of the zone.
	 * @param toRadius The second radius of the zone.
	 * @param lineColor The line color of the zone.
	 * @param fillColor The fill color of the zone. If transparent or -1, the line color is used.
	 */
	public void addZone(double startValue, double endValue, int innerRadius, int toRadius, int lineColor,
                int fillColor)
	{
        	// Both transparent and -1 fall back to the line color.
        	if ((fillColor == Chart.Transparent) || (fillColor == -1))
			fillColor = lineColor;
		addLayer(new MeterZone(this, startValue, endValue, innerRadius, toRadius, lineColor, 
			fillColor)).setZOrder(4095);
	}

	public void addZone(double startValue, double endValue, int innerRadius, int toRadius, int lineColor)
        { addZone(startValue, endValue, innerRadius, toRadius, lineColor, -1); }

	/**
	 * radius and tickLength are read when this is called, not at draw time. setMeter and the tick
	 * length must be set before using these overloads.
	 */
	public void addZone(double startValue, double endValue, int lineColor, int fillColor)
	{ addZone(startValue, endValue, this.radius, this.radius + this.tickLength, lineColor, fillColor); }

	public void addZone(double startValue, double endValue, int lineColor)
	{ addZone(startValue, endValue, this.radius, this.radius + this.tickLength, lineColor, -1); }

	public void addZone2(double startValue, double endValue, int lineColor, int fillColor)
	{ addZone(startValue, endValue, this.radius, this.radius + this.tickLength, lineColor, fillColor); }

	public void addZone2(double startValue, double endValue, int lineColor)
	{ addZone(startValue, endValue, this.radius, this.radius + this.tickLength, lineColor, -1); }

	/**
	 * Add a relative position based radial color gradient fill.
	 * @param stops An array of stops. Each stop consists of a relative radius and a color.
	 * The stops in the array must be in ascending order.
	 * @param scaleRadius The scale radius for the gradient. If negative or omitted, the
	 * meter radius will be used.
	 */
	public int relativeRadialGradient(double[] stops, double scaleRadius)
	{
		if (scaleRadius < 0) scaleRadius = radius;
		// The length is rounded down to whole (position, color) pairs, so 5 elements use 4.
		int len = ChartUtils.arrayLength(stops) / 2 * 2;
		if ((stops == null) || (len < 2))
			return Chart.Transparent;

		//
		// Identify the scale factor for the stops 
		//
		double maxStopRadius = stops[len - 2];
		int radialRadius = (int)ChartUtils.round(scaleRadius * maxStopRadius);
		if ((len == 2) || (radialRadius < 1))
			return  ChartUtils.toColor(stops[len - 1]);

		// A wider band is used only with three or more stops. Two stops give 0, and either way the
		// clamp raises it to at least 256. For example, radius 100 with a last stop of 0.9 gives
		// radialRadius 90, width 180, clamped to 256, stopScale ≈ 284.4, and a stop at 0.45 maps
		// to 128.
		int radialWidth = (len > 4) ? (radialRadius * 2) : 0;
	        radialWidth = ChartUtils.clamp(256, radialWidth, 4096);
		double stopScale = (radialWidth / maxStopRadius);

		int[] stopArray = new int[len];
		for (int i = 0; i < len; i += 2)
		{
			stopArray[i] = (int)ChartUtils.clamp(0, stops[i] * stopScale, radialWidth);
			stopArray[i + 1] = ChartUtils.toColor(stops[i + 1]);
		}

		// The gradient is anchored at the center as it is at call time, so call setMeter first.
		return radialGradientColor(centerX, centerY, radialRadius, radialRadius, stopArray); 
	}
 		
	public int relativeRadialGradient(double[] stops)
	{ return relativeRadialGradient(stops, -1); }
 		
	/**
	 * Add a relative position based linear color gradient fill.
	 * @param stops An array of stops. Each stop consists of a relative radius and a color.
	 * The stops in the array must be in ascending order.
	 * @param angle Optional. The angle of the gradient, measured in degrees. Defaults to 0.
	 * @param scaleRadius Optional. The radius for the gradient. If negative or omitted, 
	 * the meter scale radius will be used.
	 */
	public int relativeLinearGradient(double[] stops, double angle, double scaleRadius)
	{
		if (scaleRadius < 0) scaleRadius = radius;
		int len = ChartUtils.arrayLength(stops) / 2 * 2;
		if ((stops == null) || (len < 2))
			return Chart.Transparent;

		//
		// Find the display coordinates of the first and last stops
		//
		double angleRad = Math.toRadians(angle);
		// Angle 0 points straight up and 90 points right, matching the clockwise-from-top
		// convention used by drawTick.
		double cosX = -scaleRadius * Math.cos(angleRad);
		double sinX = scaleRadius * Math.sin(angleRad);
		double firstStopRadius = stops[0];
		double lastStopRadius = stops[len - 2];
		int x1 = (int)ChartUtils.round(centerX + firstStopRadius * sinX);
		int y1 = (int)ChartUtils.round(centerY + firstStopRadius * cosX);
		int x2 = (int)ChartUtils.round(centerX + lastStopRadius * sinX);
		int y2 = (int)ChartUtils.round(centerY + lastStopRadius * cosX);

		// A single stop, or both ends rounding to the same pixel, gives a solid color of the last
		// stop.
		if ((len == 2) || ((x1 == x2) && (y1 == y2)))
			return ChartUtils.toColor(stops[len - 1]);

		// For example, stops from 0 to 1 with radius 100 give 101, which is clamped up to 256.
		// Stop positions are measured from the first stop.
		int linearWidth = (int)Math.ceil(Math.abs(lastStopRadius - firstStopRadius) * scaleRadius) + 1;
		linearWidth = ChartUtils.clamp(256, linearWidth, 4096);
		double stopRange = lastStopRadius - firstStopRadius;
		double stopScale = linearWidth / stopRange;

		int[] stopArray = new int[len];
		for (int i = 0; i < len; i += 2)
		{
			stopArray[i] = (int)ChartUtils.clamp(0, (stops[i] - firstStopRadius) * stopScale, linearWidth);
			stopArray[i + 1] = ChartUtils.toColor(stops[i + 1]);
		}

		return linearGradientColor(x1, y1, x2, y2, stopArray); 
	}

	public int relativeLinearGradient(double[] stops, double angle)
	{ return relativeLinearGradient(stops, angle, -1); }

	public int relativeLinearGradient(double[] stops)
	{ return relativeLinearGradient(stops, 0, -1); }

	//
 	// Create a pointer instance, used by BaseMeter::addPointer
	//
	MeterPointer createPointer(double value, int fillColor, int edgeColor)
	{
		// Each new pointer replaces mainPointer, so only the most recently added pointer redraws
		// the cap.
		mainPointer = new AngularPointer(this, value, fillColor, edgeColor);
		return mainPointer;
	}

	//
	// Create a color scale instance
	//
	BaseMeter.ColorScale createColorScale(double[] data, int startPos, int startWidth, int endPos, int endWidth, int edgeColor) throws 
		CloneNotSupportedException
	{ return new AngularColorScale(this, data, startPos, startWidth, endPos, endWidth, edgeColor); }

	//
	// Translate a value to the angle in degrees on the meter.
	//
	double valueToAngle(double v)
	{ return startAngle + (v - scaleMin) / (scaleMax - scaleMin) * (endAngle - startAngle); }

	//
	// Draw the hub and the arc of the meter scale
	//
	void drawScaleArc(DrawArea d, int color, int width)
	{
		// The hub is drawn first so the scale arc covers it. It is drawn even when the arc is not.
		drawHub();
		if ((color != Chart.Transparent) && (width > 0))
		{
			// Any span over 359.9 degrees draws a full circle.
			if (Math.abs(endAngle - startAngle) > 359.9)
			{
				// A wider line grows inward from the radius. Radius 100 with width 3 covers 98 to
				// 100.
				if (width == 1)
					d.circle(centerX, centerY, radius, radius, color, Chart.Transparent);
				else
					d.drawCircleRing(centerX, centerY, radius, radius, radius - width + 1,
						radius - width + 1, color, color);
			}
			else
			{
				// Ordering the angles lets a reversed scale, with start above end, draw the same
				// arc.
				double minAngle = Math.min(startAngle, endAngle);
				double maxAngle = Math.max(startAngle, endAngle);
				if (width == 1)
					d.arc(centerX, centerY, radius, radius, minAngle, maxAngle, color);
				else
					d.drawSectorArc(centerX, centerY, radius, radius, radius - width + 1,
						radius - width + 1, minAngle, maxAngle, color, color);
			}
		}
	}

	//
	// Draw a tick on the scale at the given value
	//
	void drawTick(DrawArea d, double value, int length, int width, int color)
	{
		// A negative length is allowed. Only zero length, nonpositive width or a transparent color
		// skip the tick.
		if ((length != 0) && (width > 0) && (color != Chart.Transparent))
		{
			double angle = valueToAngle(value);
			double radian = Math.toRadians(angle);
			double sin = Math.sin(radian);
			double cos = Math.cos(radian);
			// Angles run clockwise from 12 o'clock, and y subtracts because screen y grows
			// downward. For example, 90 degrees gives (cx + r, cy).
			double x = centerX + radius * sin;
			double y = centerY - radius * cos;
			if (width == 1)
				d.line(x, y, centerX + (radius + length) * sin, centerY - (radius + length) * cos, color, width);
			else
			{
				width--;
				// The polygon is built at twice size and scaled by 0.5. Length 10 gives 20 units,
				// drawn as 10 pixels.
				int[] shape = {-width, 0, width, 0, width, length * 2, -width, length * 2};
				d.drawTransformedPolygon(shape, x, y, angle, 0.5, 0.5, color, color);
			}
		}
	}

	//
	// Draw the meter. If there is no pointer, the cap is drawn here.
	//
	void drawMeter(DrawArea d)
	{
		// With no pointer the cap is drawn here. Otherwise the last added pointer redraws it after
		// itself so the cap sits on top.
		super.drawMeter(d);
		if (mainPointer == null)
			drawCap();
	}

	//
	// Position and draw a scale label at the given value
	//
	void drawLabel(DrawArea d, LabelBox label, double value)
	{
		int radius = this.radius;
		int labelRadius;
		// With radius 100, gap 5: outside with tickLength 10 gives 115; inside with tickLength 10
		// gives 95; inside with tickLength -10 gives 85.
		if (labelsInside)
		{
			if (tickLength < 0)
				labelRadius = radius + (tickLength - labelGap);
			else
				labelRadius = radius - labelGap;
		}
		else if (tickLength > 0)
			labelRadius = radius + (tickLength + labelGap);
		else
			labelRadius = radius + labelGap;

		// The angle is normalized into [0, 360) before its sine and cosine are used.
		double angle = ChartUtils.mod(valueToAngle(value), 360.0);
		double maxLabelSize = Math.max(labelExtent.width, labelExtent.height);
		double distance = (int)(labelRadius + (labelsInside ? -maxLabelSize : maxLabelSize));
		double radian = Math.toRadians(angle);
		double sin = Math.sin(radian);
		double cos = Math.cos(radian);
		double absSin = Math.abs(sin);
		double absCos = Math.abs(cos);

		// The label must be laid out before its width and height are read.
		label.layout(d);
		double width = label.getWidth();
		double height = label.getHeight();

		//
		// Move wide labels near the left and right sides so that they do not overlap the scale
		//
		if ((label.text != null) && (label.text.length() > 0) && (label.text.length() != 2) && (absCos < 0.501)
			&& (absCos * width < absSin * height)
			&& ((label.text.length() > 2) && (width > 2.0 * Math.abs(sin * (distance - labelRadius)))
			|| (label.text.length() < 2) && (width + maxLabelSize / 5.0 < 2.0 * Math.abs(sin * (distance - labelRadius)))))
			distance = labelRadius + maxLabelSize / (labelsInside ? -5 : 5) + width / (labelsInside ? -2 : 2) / absSin;

		// distance is either the default above or, for wide labels near the left and right sides,
		// labelRadius plus one fifth of the label extent plus half the width over |sin|.
		// Two-character labels never take the adjusted path.
		int x = (int)ChartUtils.round(centerX + distance * sin);
		int y = (int)ChartUtils.round(centerY - distance * cos);
		label.setPos(x + label.offsetX, y + label.offsetY);
		label.draw(d);
	}

	//
	// The color scale
	//
	private static class AngularColorScale extends BaseMeter.ColorScale {
		AngularColorScale(AngularMeter meter, double[] data, double startInnerRadius, double startWidth,
			double endInnerRadius, double endWidth, int edgeColor) throws CloneNotSupportedException
		{
			this.meter = meter;
			// The copy keeps later changes to the caller's array out of the scale.
			this.data = data.clone();
			this.startInnerRadius = startInnerRadius;
			this.startWidth = startWidth;
			this.endInnerRadius = endInnerRadius;
			this.endWidth = endWidth;
			this.edgeColor = edgeColor;
		}


        	void draw(DrawArea d)
		{
			// Integer.MIN_VALUE + 1 marks an unspecified value and is resolved at draw time. Inner
			// radius defaults to the meter radius and width to the tick length. The end inner
			// radius and end width default to their start values.
			double startInner = (startInnerRadius == Integer.MIN_VALUE + 1) ? meter.getRadius() : startInnerRadius;
			double startOuter = startInner + ((startWidth == Integer.MIN_VALUE + 1) ? meter.tickLength : startWidth);
			double endInner = (endInnerRadius == Integer.MIN_VALUE + 1) ? startInner : endInnerRadius;
			double endOuter = endInner + ((endWidth == Integer.MIN_VALUE + 1) ? startOuter - startInner : endWidth);

			final double OVERLAP = 5;
			double spanX = Math.max(Math.abs(meter.getCenterX()),
				Math.abs(meter.getWidth() - meter.getCenterX()));
			double spanY = Math.max(Math.abs(meter.getCenterY()),
				Math.abs(meter.getHeight() - meter.getCenterY()));
			// This is the distance from the center to the farthest chart corner plus OVERLAP, and
			// all radii are clamped to it. For a 200x200 chart centered at (100,100), it is
			// sqrt(100² + 100²) + 5 ≈ 146.4.
			double maxRadius = Math.sqrt(spanX * spanX + spanY * spanY) + OVERLAP;

			startInner = ChartUtils.clamp(0, startInner, maxRadius);
			startOuter = ChartUtils.clamp(0, startOuter, maxRadius);
			endInner = ChartUtils.clamp(0, endInner, maxRadius);
			endOuter = ChartUtils.clamp(0, endOuter, maxRadius);

			double firstT = data[0];
			double lastT = data[data.length - 2];

			final int FINENESS = 10000;
			int[] stops = new int[data.length];
			for (int i = 0; i < data.length; i += 2) {
				// Stop positions are scaled to 0..FINENESS and made non-decreasing, each at least
				// the previous one. With values 0..100, a stop at 25 becomes 2500.
				double scaledT = Math.round((data[i] - firstT) / (lastT - firstT) * FINENESS);
				stops[i] = (int)Math.min(FINENESS, Math.max((i == 0) ? 0 : stops[i - 2], scaledT));
				stops[i + 1] = ChartUtils.toColor(data[i + 1]);
			}

			double firstA = meter.valueToAngle(firstT);
			double lastA = meter.valueToAngle(lastT);
			// A zero angular span draws nothing. This covers identical first and last values.
			if (Math.abs(firstA - lastA) < 0.00001)
				return;

			double maxrad = Math.max(startInner, Math.max(startOuter, Math.max(endInner, endOuter)));
			double minrad = Math.min(startInner, Math.min(startOuter, Math.min(endInner, endOuter)));
			if (maxrad == 0)
				return;

			int fillColor = d.angleGradientColor(meter.getCenterX(), meter.getCenterY(), firstA, lastA,
				minrad, maxrad, stops);

			ChartUtils.DoubleArrayList outline = new ChartUtils.DoubleArrayList();
			ChartUtils.DoubleArrayList edgePoints = new ChartUtils.DoubleArrayList();

			double innerStartA = meter.valueToAngle(firstT);
			double innerEndA = meter.valueToAngle(lastT);
			final double STEPS = 10;
			// There is one segment per 10 degrees of span or part of one, in either direction. For
			// example, 95 or -95 degrees gives 10 steps.
			int nStep = (int)Math.ceil(Math.abs(innerEndA - innerStartA) / STEPS);
			// i runs from -1 to nStep + 1, adding one point past each end of the range. The radius
			// is extrapolated the same way.
			for (int i = -1; i <= nStep + 1; ++i) {
				double radA = ((innerStartA + (innerEndA - innerStartA) * i / nStep) * Math.PI) / 180;
				double r = startInner + (endInner - startInner) * i / nStep;
				edgePoints.add(meter.getCenterX() + r * Math.sin(radA));
				edgePoints.add(meter.getCenterY() - r * Math.cos(radA));
			}
			d.flattenCurve(outline, edgePoints);
			// Cleared so the outer edge points are not mixed with the inner edge, which is already
			// flattened into outline.
			edgePoints.clear();

			// The outer edge is walked in the reverse direction, so together with the inner edge
			// it forms one closed shape in outline.
			for (int i = nStep + 1; i >= -1; --i) {
				double radA = ((innerStartA + (innerEndA - innerStartA) * i / nStep) * Math.PI) / 180;
				double r = startOuter + (endOuter - startOuter) * i / nStep;
				edgePoints.add(meter.getCenterX() + r * Math.sin(radA));
				edgePoints.add(meter.getCenterY() - r * Math.cos(radA));
			}
			d.flattenCurve(outline, edgePoints);

			// A transparent or -1 edge uses the fill color, so the outline blends with the fill.
			int lineColor = (edgeColor != Chart.Transparent && edgeColor != -1) ? edgeColor : fillColor;
			d.drawPolygonList(outline, lineColor, fillColor);
		}

		private AngularMeter meter;		// The owner meter of this color scale
		private double[] data;
		private double startInnerRadius;	// Inner radius at the first value
		private double startWidth;		// Width at the first value
		private double endInnerRadius;	// Inner radius at the last value
		private double endWidth;		// Width at the last value
		private int edgeColor;			// The edge color of the color scale
	}

	/**
	 * A ring is a thick line around a circular ring.
	 */
	private static class MeterRing extends DrawLayer
	{
		MeterRing(AngularMeter meter, int toRadius, int innerRadius, int lineColor, int ringColor)
		{
			this.meter = meter;
			this.toRadius = toRadius;
			this.innerRadius = innerRadius;
			this.lineColor = lineColor;
			this.ringColor = ringColor;
		}

		void draw(DrawArea d)
		{
			d.drawCircleRing(meter.getCenterX(), meter.getCenterY(), toRadius, toRadius, innerRadius,
				innerRadius, ringColor, lineColor);
        	}

		private AngularMeter meter;		// The meter that this ring object associates with
		private int toRadius;			// Outer radius of the ring
		private int innerRadius;			// Inner radius of the ring
		private int lineColor;			// Line color of the ring
		private int ringColor;			// Color of the ring
	}

	/**
	 * A sector of a ring.
	 */
	private static class MeterRingSector extends DrawLayer
	{
		MeterRingSector(AngularMeter meter, int toRadius, int innerRadius, double startAngle, double endAngle, int lineColor, int ringColor)
		{
			this.meter = meter;
			this.toRadius = toRadius;
			this.innerRadius = innerRadius;
			this.startAngle = startAngle;
			this.endAngle = endAngle;
			this.lineColor = lineColor;
			this.ringColor = ringColor;
		}

		void draw(DrawArea d)
		{ d.drawSectorArc(meter.getCenterX(), meter.getCenterY(), toRadius, toRadius, innerRadius, innerRadius, startAngle, endAngle,
			ringColor, lineColor); }

		private AngularMeter meter;		// The meter that this ring object associates with
		private int toRadius;			// Outer radius of the ring
		private int innerRadius;			// Inner radius of the ring
		private double startAngle;				// Start angle of the ring
		private double endAngle;				// End angle of the ring
		private int lineColor;			// Line color of the ring
		private int ringColor;			// Color of the ring
	}

	/**
	 * The background of the meter scale.
	 */
	private static class MeterCircleSegment extends DrawLayer
	{
		MeterCircleSegment(AngularMeter meter, int scaleRadius, double startAngle, double endAngle, int toRadius,
			int fillColor, int lineWidth, int lineColor)
		{
			this.meter = meter;
			this.scaleRadius = scaleRadius;
			this.startAngle = startAngle;
			this.endAngle = endAngle;
			this.toRadius = toRadius;
			this.fillColor = fillColor;
			this.lineColor = lineColor;
			this.lineWidth = lineWidth;
		}

		void draw(DrawArea d)
		{
			//
			// Use the meter radius if no scale radius is specified
			//
			int scaleRadius = (this.scaleRadius == Integer.MIN_VALUE + 1) ? meter.getRadius() : this.scaleRadius;

			//
			// Fill in default parameters
			//
			double startAngle = CurveSmoother.valueOrDefault(this.startAngle, meter.getStartAngle());
			double endAngle = CurveSmoother.valueOrDefault(this.endAngle, meter.getEndAngle());

			//
			// If the background radius differs from the scale radius, widen the angles so that the
			// straight edges of the segment pass through the ends of the scale arc.
			//
			double r = toRadius - scaleRadius;
			if (r != 0)
			{
				// The span is measured, and both ends widened, in the meter's own direction: an
				// end angle below the start angle runs counter-clockwise.
				double direction = (endAngle < startAngle) ? -1 : 1;
				double angle = ChartUtils.mod((endAngle - startAngle) * direction, 360);
				// mod maps a full 360 degree span to 0. It is treated as a full circle
				// unless the two angles are identical.
				if ((angle == 0) && (startAngle != endAngle))
					angle = 360;
				// This widens the angles so the straight edges of the background pass through the
				// ends of the scale arc. For example, scaleRadius 100, toRadius 110 and a 180
				// degree span give cosAngle = (100 * cos 90 - 10) / 110 = -0.0909, acos = 95.2,
				// delta = 5.2, so each end widens by 5.2 degrees.
				double cosAngle = (scaleRadius * ChartUtils.cosDeg(angle / 2) - r) / (scaleRadius + r);
				// There is no real angle for this geometry, so nothing is drawn.
				if (Math.abs(cosAngle) > 1) 
					return;

				double delta = Math.toDegrees(Math.acos(cosAngle)) - angle / 2;
				startAngle -= delta * direction;
				endAngle += delta * direction;
			}
			d.circleSegment(meter.getCenterX(), meter.getCenterY(), toRadius, startAngle, endAngle, fillColor,
				lineColor, lineWidth);
		}

		private AngularMeter meter;		// The meter that this background associates with
		private int scaleRadius;			// Radius of the scale the background fits
		private double startAngle;				// Start angle of the background
		private double endAngle;				// End angle of the background
		private int toRadius;			// The radius of the background
		private int fillColor;			// Fill color of the background
		private int lineWidth;			// Border line width of the background
		private int lineColor;			// Border line color of the background
	}

	/**
	 * The zones of the meter.
	 */
	private static class MeterZone extends DrawLayer
	{
		MeterZone(AngularMeter meter, double start, double end, int innerRadius, int toRadius,
			int lineColor, int ringColor)
		{
			this.meter = meter;
			this.start = start;
			this.end = end;
			this.innerRadius = innerRadius;
			this.toRadius = toRadius;
			this.lineColor = lineColor;
			this.ringColor = ringColor;
		}

		void draw(DrawArea d)
		{
			double startAngle = meter.valueToAngle(start);
			double endAngle = meter.valueToAngle(end);
			// The swap makes a reversed scale, or end below start, still draw the sector between
			// the two angles.
			if (startAngle > endAngle)
			{
				double t = startAngle; startAngle = endAngle; endAngle = t;
			}

			d.drawSectorArc(meter.getCenterX(), meter.getCenterY(), innerRadius, innerRadius, toRadius,
				toRadius, startAngle, endAngle, ringColor, lineColor);
		}

		private AngularMeter meter;		// The meter that this zone associates with
		private double start, end;  // Start and end values of the zone.
		private int innerRadius;			// First radius of the zone.
		private int toRadius;		// Second radius of the zone.
		private int lineColor;			// Line color of the zone.
		private int ringColor;			// Fill color of the zone.
	}

	/**
	 * A pointer of the angular meter.
	 */
	private static class AngularPointer extends MeterPointer
	{
		/**
		 * Shapes are in units where 1000 is the full pointer length along the pointer axis. At
		 * draw time they are scaled by radius / 1000 times the width and length scales, so with
		 * radius 200 and scale 1 the point at 1000 lands 200 pixels out.
		 */
		private static final int[] pointerShape1 = {-50,-50, 50,-50, 0,1000};
		private static final int[] defaultPointerShape = {0,-100, -50,-50, 0,1000, 50,-50};
		private static final int[] pointerShape2 = {-20,-150, 20,-150, 20,800, 64,800, 0,1000, -64,800, -20,800};
		private static final int[] pointerShape3 = {-75,-250, 0,-100, 75,-250, 20,750, 75,650, 0,1000, -75,650, -20,750};
		private static final int[] pointerShape4 = {-5,-50, 5,-50,  5,1000, -5,1000};
		private static final int[] pointerShape5 = {0,-100, -35,-50, -20,800, 0,1000, 20,800, 35,-50};
		private static final int[] pointerShape6 = {-15,0, 15,0, 0,1000};
		private static final int[] pointerShape7 = {-5,0, 5,0,  5,1000, -5,1000};

		AngularPointer(AngularMeter meter, double value, int fillColor, int edgeColor)
		{
			this.meter = meter;
			setPos(value);
			setColor(fillColor, edgeColor);
			setShape(0);
		}

		void draw(DrawArea d)
		{
			// Custom shape points, when set, take precedence over shapeType.
			int[] shape = shapePoints;
			if (shape == null) 
				switch (shapeType)
				{
					case 1: shape = pointerShape1; break;
					case 2: shape = pointerShape2; break;
					case 3: shape = pointerShape3; break;
					case 4: shape = pointerShape4; break;
					case 5: shape = pointerShape5; break;
					case 6: shape = pointerShape6; break;
					case 7: shape = pointerShape7; break;
					// Unknown types fall back to shape 6 for off-center pivots and the default
					// shape for centered ones.
					default: shape = (offCenter != 0) ? pointerShape6 : defaultPointerShape; break;
				}
			double angle = meter.valueToAngle(value);
			double x = meter.getCenterX();
			double y = meter.getCenterY();
			// The pivot moves along the pointer direction. offCenter 0.5, radius 100 at angle 0
			// puts it 50 pixels above the center.
			if (0 != offCenter)
			{
				double radian = Math.toRadians(angle);
				x += offCenter * meter.getRadius() * Math.sin(radian);
				y -= offCenter * meter.getRadius() * Math.cos(radian);
			}
			d.drawTransformedPolygon(shape, x, y, angle, 
				widthScale * meter.getRadius() / 1000.0, lengthScale * meter.getRadius() / 1000.0,
				fillColor, edgeColor);
			setImageCoor(shape, x, y, angle,
				widthScale * meter.getRadius() / 1000.0, lengthScale * meter.getRadius() / 1000.0);
 
			//
			// Draw the cap on top of the last added pointer.
			//
			if (this == meter.getMainPointer())
				meter.redrawCap();
		}

		AngularMeter meter;		// The meter that this pointer object associates with
	}

	//
	// Return X coordinate of the center
	//
	final int getCenterX()
	{ return centerX; }

	//
	// Return Y coordinate of the center
	//
	final int getCenterY()
	{ return centerY; }

	//
	// The radius of the meter.
	//
	final int getRadius()
	{ return radius; }

	//
	// Get the start angle of the meter.
	//
	final double getStartAngle()
	{ return startAngle; }

	//
	// Get the end angle of the meter.
	//
	final double getEndAngle()
	{ return endAngle; }

	//
	// Get the last pointer added.
	//
	final AngularPointer getMainPointer()
	{ return mainPointer; }

	//
	// Draw the cap again.
	//
	final void redrawCap()
	{ drawCap(); }

	//
	// Apply the cap2 style shading to a color
	//
	private int applyShading(int c, int size)
	{
		if (!useCapStyle) return c;	// do not apply shading if not using cap2 style.

		// shadowStrength 0.2 gives 205. A strength of 1 gives 1024 and leaves the color unshaded.
		int s = (int)ChartUtils.round(1024 * shadowStrength);
		if ((c != Chart.Transparent) && (s != 1024))
		{
			int[] shadingStops = {0, 1024, 256, s};
			// The shading runs from the upper left to the lower right of the part. For size 20 it
			// runs from (cx-14, cy-14) to (cx+7, cy+7).
			int offset = size * 7 / 10;
			return drawArea.shadeColor(shadingStops, null, c,
				centerX - offset, centerY - offset, centerX + offset / 2,
				centerY + offset / 2);
		}
		else
			return c;
	}

	//
	// In cap2 style, scale a size ratio to the meter radius; otherwise use the given size
	//
	private int scaleOffset(int offset, double ratio)
	{
		// In cap2 style the size is radius * ratio, kept between 1 and 10 * (width +
		// height). A ratio <= 0 gives 0, which hides the part. Radius 100 with ratio 0.15
		// gives 15.
		int result = offset;
		if (useCapStyle)
			result = (ratio <= 0) ? 0 : ChartUtils.clamp(1, (int)ChartUtils.round(radius * ratio), (width + height) * 10);
		return result;
	}

	//
	// Same as scaleOffset, but allows zero and negative results
	//
	private int scaleOffsetSymmetric(int offset, double ratio)
	{
		// Zero and negative results pass through. Radius 100 with ratio 0.01 gives 1.
		int result = offset;
		if (useCapStyle)
			result = ChartUtils.clamp(-(width + height) * 10, (int)ChartUtils.round(radius * ratio), (width + height) * 10);
		return result;
	}

	//
	// Draw the hub at the center of axis
	//
	private void drawHub()
	{
		// hubRadius is never assigned in this class, so outside cap2 style hubSize is 0 and no hub
		// is drawn.
		int hubSize = scaleOffset(hubRadius, hubSizeRatio);
		if ((hubSize > 0) && (hubColor != Chart.Transparent))
		{
			int shadedColor = applyShading(hubColor, hubSize);
			drawArea.circle(centerX, centerY, hubSize, hubSize, shadedColor, shadedColor);
		}
	}

	//
	// Draw the cap at the center of axis
	//
	private void drawCap()
	{
		int radius = scaleOffset(capRadius, capSizeRatio);
		if (radius <= 0) return;
		int width = scaleOffsetSymmetric(capBorderWidth, capBorderRatio);
		// A zero border width makes the border transparent.
		int borderColor = (width == 0) ? Chart.Transparent : applyShading(capBorderColor, radius);

		//
		// Draw the cap as a filled circle with a border line
		//
		drawArea.circleSegment(centerX, centerY, radius, 0.0, 360.0, capFillColor, 
			borderColor, width);
	}

	void drawOverlay()
	{
		super.drawOverlay();

		// The glare fields start at 0, so without addGlare the glareAngle of 0 makes drawGlare
		// return at once.
		drawGlare(glareRadius, glareAngle, glareOffset, glareSpread, glareOpacity);
	}

	public void addGlare(double toRadius, double glareAngle, double glareOffset, 
        	double glareSpread, double glareOpacity)
	{
		this.glareRadius = toRadius;
		this.glareAngle = glareAngle;
		this.glareOffset = glareOffset;
		this.glareSpread = glareSpread;
		this.glareOpacity = glareOpacity;
	}

	public void addGlare(double toRadius, double glareAngle, double glareOffset,
        	double glareSpread)
	{ addGlare(toRadius, glareAngle, glareOffset, glareSpread, 0.13); }

	public void addGlare(double toRadius, double glareAngle, double glareOffset)
	{ addGlare(toRadius, glareAngle, glareOffset, Chart.NoValue, 0.13); }

	public void addGlare(double toRadius, double glareAngle)
	{ addGlare(toRadius, glareAngle, 0, Chart.NoValue, 0.13); }

	public void addGlare(double toRadius)
	{ addGlare(toRadius, 135, 0, Chart.NoValue, 0.13); }

	public void addGlare()
	{ addGlare(Chart.NoValue, 135, 0, Chart.NoValue, 0.13); }

	private void drawGlare(double toRadius, double glareAngle, double offset,
		double spread, double opacity)
	{
		// Chart.NoValue or a negative value means the meter radius. The default spread is 1.5
		// times the glare radius.
		if ((toRadius == Chart.NoValue) || (toRadius < 0)) toRadius = radius;
		if ((spread == Chart.NoValue) || (spread < 0)) spread = toRadius * 1.5;
		// opacity 0.13 gives alpha round(255 * 0.87) = 222. Opacity 0 gives 255, which is fully
		// transparent and draws nothing.
		int alpha = (int)ChartUtils.clamp(0, ChartUtils.round(255 * (1 - opacity)), 255);
		if ((glareAngle == 0) || (toRadius <= 0) || (spread <= 0) || (alpha == 255)) return;

		//
		// glareAngle should be positive clockwise, and negative counter-clockwise
		//
		boolean clockwise = (glareAngle >= 0);
		double glareAngleRad = Math.toRadians(ChartUtils.clamp(0, Math.abs(glareAngle), 360));

		//
		// compute the radian angles of the two ends of the glare
		//
		double offsetRad = Math.toRadians(offset);
		// The glare is centered on offset. 135 degrees with offset 0 puts its ends at -67.5 and
		// +67.5 degrees from the top.
		double angle = -0.5 * glareAngleRad;
		double glareAngleRad0 = angle + offsetRad;
		double glareAngleRad1 = -angle + offsetRad;

		//
		// compute the start point and end point of the glare
		//
		double glareStartX = centerX + toRadius * Math.sin(glareAngleRad0);
		double glareStartY = centerY - toRadius * Math.cos(glareAngleRad0);
		double glareEndX = centerX + toRadius * Math.sin(glareAngleRad1);
		double glareEndY = centerY - toRadius * Math.cos(glareAngleRad1);

		//
		// Compute the glare shape. One edge is an arc of radius "spread" joining the start and end
		// points, and the other edge is the arc of the meter circle between them.
		// 
		ChartUtils.DoubleArrayList shape = new ChartUtils.DoubleArrayList();

		if (clockwise)
		{
			if (!addArcBetween(shape, glareStartX, glareStartY, glareEndX, glareEndY, spread)) return;
		}
		else
		{
			//
			// For counter-clockwise glare, compute the arc from the end point and reverse the points.
			// 
			if (!addArcBetween(shape, glareEndX, glareEndY, glareStartX, glareStartY, spread)) return;
			// Reversing the whole list and then each (x, y) pair back keeps the coordinate order
			// while running the points in the opposite direction.
			shape.reverse();
			for (int i = 0; i < shape.size(); i += 2)
				shape.reverseRange(i, 2);
		}

		//
		// Add the points on the arc to draw the arc as a curve
		//
		addArcPoints(shape, centerX, centerY, toRadius, glareAngleRad1, glareAngleRad0);

		// The start alpha is halfway between alpha and 255. For example, 222 gives 255 - 16 = 239.
		int startColor = 255 - (255 - alpha) / 2;
		if (startColor == 255) startColor = Chart.Transparent;
		else startColor = (startColor << 24) | 0xffffff;
		drawArea.drawPolygonList(shape, startColor, (alpha << 24) | 0xffffff);
	}

	private void addArcPoints(ChartUtils.DoubleArrayList append, double cx, double cy, double radius, 
		double from, double to)
	{
		//
		// Add the points on the arc to draw the arc as a curve
		//
		ChartUtils.DoubleArrayList arc = new ChartUtils.DoubleArrayList();
		final double STEP = 5;
	    	// There is one point per 5 degrees, so 90 degrees gives 18 steps. Points at -1 and
	    	// steps + 1 extend past both ends.
	    	int steps = (int)Math.ceil(Math.abs(to - from) * 180 / Math.PI / STEP);
		for (int i = -1; i <= steps + 1; ++i)
		{
			double ang = from + (to - from) * i / steps;
			arc.add(cx + radius * Math.sin(ang));
			arc.add(cy - radius * Math.cos(ang));
		}
		drawArea.flattenCurve(append, arc);
	}

	private boolean addArcBetween(ChartUtils.DoubleArrayList append, double x1, double y1, double x2, 
		double y2, double radius)
	{
		double deltaX = x2 - x1;
		double deltaY = y2 - y1;
		double centerDy = 0;
		double centerDx = 0;
		double fromAngle = 0;
		double toAngle = 0;

		// A near-vertical chord (|deltaX| * 1E6 <= |deltaY|) would give a huge slope, so it takes
		// the second branch, which places the center at half the vertical chord length.
		if ((deltaX != 0) && (Math.abs(deltaX) * 1E6 > Math.abs(deltaY)))
		{
			//
			// computes the center of the arc
			//
			double slope = -deltaY / deltaX;
			// The arc center lies on the perpendicular bisector of the chord. centerDx holds the
			// horizontal and centerDy the vertical offset of that center from (x1, y1). This
			// quadratic solves for the vertical offset given a distance of radius from both points.
			double c = (deltaX * deltaX + deltaY * deltaY) / (deltaX * 2);
			double aq = slope * slope + 1;
			double bq = 2 * slope * c;
			double cq = c * c - radius * radius;
			double det = bq * bq - 4 * aq * cq;
			// A negative discriminant means the chord is longer than the diameter 2 * radius, so
			// no arc exists and the caller draws nothing.
			if (det < 0) return false;
			det = Math.sqrt(det);

			centerDy = (-bq + det) / (2 * aq);
			centerDx = slope * centerDy + c;
			// Of the two possible centers, keep the one with centerDx * deltaY - centerDy * deltaX
			// >= 0, so the arc always bulges to the same side of the chord.
			boolean cw = (centerDx * deltaY - centerDy * deltaX >= 0);
			if (!cw)
			{
				centerDy = (-bq - det) / (2 * aq);
				centerDx = slope * centerDy + c;
			}
		}
		else
		{
			if (deltaY == 0) return false;
			centerDy = deltaY / 2;
			// centerDy is negative for a chord drawn upward, as for a glare centered at 9 o'clock.
			if (radius < Math.abs(centerDy)) return false;
			centerDx = Math.sqrt(radius * radius - centerDy * centerDy);

			boolean cw = (centerDx * deltaY - centerDy * deltaX >= 0);
			if (!cw)
				centerDx = -centerDx;
		}

		//
		// compute the angles of the end points as seen from the center of the arc
		//
		fromAngle = Math.atan2(-centerDx, centerDy);
		// These are the angles of (x1, y1) and (x2, y2) as seen from the center, in the same
		// convention addArcPoints uses: x = cx + r * sin(a), y = cy - r * cos(a).
		toAngle = Math.atan2(deltaX - centerDx, centerDy - deltaY);
		// When the two angles straddle the atan2 wrap, add 2 * PI to the negative one so the arc
		// takes the short way, at most 180 degrees.
		if (Math.abs(toAngle - fromAngle) > Math.PI)
		{
			//
			// reduces angle difference to 180 degrees
			//
			if (fromAngle < 0)
				fromAngle += 2 * Math.PI;
			else if (toAngle < 0)
				toAngle += 2 * Math.PI;
		}

		// The center is (x1 + centerDx, y1 + centerDy).
		addArcPoints(append, centerDx + x1, centerDy + y1, radius, fromAngle, toAngle);
		return true;
	}
}
