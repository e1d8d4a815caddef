package RalriTia;

/**
 * A pointer of a meter, as returned by BaseMeter.addPointer.
 */
public abstract class MeterPointer
{
	double value;			// The value the pointer points to
	int fillColor;			// Fill color of the pointer
	int edgeColor;			// Edge color of the pointer
	int shapeType;			// One of the predefined shapes of the meter
	int[] shapePoints;		// A custom outline, which takes precedence over shapeType
	double offCenter;		// Pivot position, as a ratio of the meter radius from the center
	double lengthScale = 1;		// Length of the pointer relative to its shape
	double widthScale = 1;		// Width of the pointer relative to its shape
	int[] imageCoor;		// The outline as last drawn, x and y pairs in pixels, for the image map

	//
	// Draw the pointer
	//
	abstract void draw(DrawArea d);

	/**
	 * Sets the value the pointer points to.
	 */
	public void setPos(double value)
	{ this.value = value; }

	/**
	 * Sets the colors of the pointer.
	 * @param fillColor The fill color.
	 * @param edgeColor The edge color. -1 means the fill color.
	 */
	public void setColor(int fillColor, int edgeColor)
	{
		this.fillColor = fillColor;
		// The -1 test is made here, so edgeColor never holds -1 after this call.
		this.edgeColor = (edgeColor == -1) ? fillColor : edgeColor;
	}

	/**
	 * Sets the shape of the pointer to one of the predefined shapes of the meter.
	 */
	public void setShape(int shapeType)
	{ this.shapeType = shapeType; }

	/**
	 * Sets the shape of the pointer and its length relative to the shape.
	 */
	public void setShape(int shapeType, double lengthScale)
	{
		this.shapeType = shapeType;
		this.lengthScale = lengthScale;
	}

	/**
	 * Sets the shape, the pivot and the size of the pointer. Chart.NoValue for a parameter means it
	 * is not given: the pivot stays at the center and the scales at 1.
	 * @param shapeType One of the predefined shapes of the meter.
	 * @param offCenter The pivot position, as a ratio of the meter radius from the center.
	 * @param lengthScale The length relative to the shape.
	 * @param widthScale The width relative to the shape.
	 */
	public void setShapeAndOffset(int shapeType, double offCenter, double lengthScale, double widthScale)
	{
		// shapeType has no fallback; only the three ratios are checked for Chart.NoValue, and
		// their fallbacks equal the fields' initial values.
		this.shapeType = shapeType;
		this.offCenter = CurveSmoother.valueOrDefault(offCenter, 0);
		this.lengthScale = CurveSmoother.valueOrDefault(lengthScale, 1);
		this.widthScale = CurveSmoother.valueOrDefault(widthScale, 1);
	}

	//
	// Keep the outline that DrawArea.drawTransformedPolygon(shape, x, y, angle, sx, sy, ...)
	// draws: the shape's +y axis turned to angle (degrees clockwise from 12 o'clock), its +x axis
	// 90 degrees further, scaled by (sx, sy) and moved to (x, y).
	//
	void setImageCoor(int[] shape, double x, double y, double angle, double sx, double sy)
	{
		// At angle 90 (3 o'clock) sin is 1 and cos 0, so shape point (0, 10) with sy 2 lands at (x
		// + 20, y); at angle 0 it lands at (x, y - 20), upward because pixel y grows down.
		double sin = Math.sin(Math.toRadians(angle));
		double cos = Math.cos(Math.toRadians(angle));
		// shape holds x, y pairs; an odd length throws on the last x.
		imageCoor = new int[shape.length];
		for (int i = 0; i < imageCoor.length; i += 2)
		{
			imageCoor[i] = (int)ChartUtils.round(x + shape[i] * sx * cos + shape[i + 1] * sy * sin);
			imageCoor[i + 1] = (int)ChartUtils.round(y + shape[i] * sx * sin - shape[i + 1] * sy * cos);
		}
	}

	//
	// Keep the outline of a polygon drawn in pixels
	//
	void setImageCoor(double[] x, double[] y)
	{
		// y needs at least as many entries as x; extra y values are ignored.
		imageCoor = new int[x.length * 2];
		for (int i = 0; i < x.length; ++i)
		{
			imageCoor[i * 2] = (int)ChartUtils.round(x[i]);
			imageCoor[i * 2 + 1] = (int)ChartUtils.round(y[i]);
		}
	}
}
