package RalriTia;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Vector;

/**
 * The base class of the meters: the scale with its ticks and labels, the color scales and the
 * pointers.
 */
public abstract class BaseMeter extends BaseChart
{
	//
	// Constructor
	//
	BaseMeter(int width, int height, int bgColor, int edgeColor, int raisedEffect)
	{
		setSize(width, height);
		setBackground(bgColor, edgeColor, raisedEffect);
		// The defaults are field values, not setter calls: LinearMeter overrides setLineWidth and
		// setLabelPos to record explicit calls.
		labelStyle = new LabelBox(drawArea);
		// The label color lives on the prototype, so every label copied from it in layoutElements
		// takes that color.
		labelStyle.setFontColor(labelColor);
	}

	//
	// The scale. A lower limit above the upper limit is a reversed scale.
	//
	double scaleMin = 0;		// The lower limit of the scale
	double scaleMax = 100;		// The upper limit of the scale
	private double[] majorTicks = new double[0];	// The values of the major ticks
	private double[] minorTicks = new double[0];	// Minor ticks, none on a major tick
	private double[] microTicks = new double[0];	// Micro ticks, none on a minor or major tick

	//
	// Ticks and labels
	//
	int tickLength = 10;		// Major tick length, kept raw (LinearMeter resolves its sentinels)
	private int minorTickLength = 6;
	private int microTickLength = 3;
	int labelGap;			// Distance of the labels from the scale or the tick ends
	boolean labelsInside;		// Whether the labels are inside the scale
	Dimension labelExtent = new Dimension();	// Half the size of the largest label
	private LabelBox labelStyle;	// The prototype of the scale labels
	private Vector labels = new Vector();	// The label boxes of the major ticks

	//
	// Line widths and colors
	//
	private int axisWidth = 2;
	private int majorTickWidth = 2;
	private int minorTickWidth = 1;
	private int microTickWidth = 1;
	private int axisColor = Chart.LineColor;
	private int labelColor = Chart.TextColor;
	private int tickColor = Chart.LineColor;

	private Vector pointers = new Vector();		// The pointers, in the order added
	private Vector colorScales = new Vector();	// The color scales, in the order added

	/**
	 * A color scale drawn along the meter scale.
	 */
	static abstract class ColorScale
	{
		abstract void draw(DrawArea d);
	}

	/**
	 * Sets the scale of the meter.
	 * @param lowerLimit The value at the start of the scale.
	 * @param upperLimit The value at the end of the scale. It may be below the lower limit. A call
	 *	with both limits equal is ignored.
	 * @param majorTickInc The distance between major ticks, which carry the labels. 0 for none.
	 * @param minorTickInc The distance between minor ticks. 0 for none.
	 * @param microTickInc The distance between micro ticks. 0 for none.
	 */
	public void setScale(double lowerLimit, double upperLimit, double majorTickInc, double minorTickInc,
		double microTickInc)
	{
		// Both meters divide by the range of the scale.
		if (lowerLimit == upperLimit)
			return;
		scaleMin = lowerLimit;
		scaleMax = upperLimit;
		// Minor ticks skip multiples of the major increment, and micro ticks skip multiples of
		// both, so no position gets two ticks. For 0..100 with 10, 5, 1 this gives 11 majors, 10
		// minors and 80 micros.
		majorTicks = tickValues(majorTickInc, 0, 0);
		minorTicks = tickValues(minorTickInc, majorTickInc, 0);
		microTicks = tickValues(microTickInc, majorTickInc, minorTickInc);
	}

	public void setScale(double lowerLimit, double upperLimit, double majorTickInc, double minorTickInc)
	{ setScale(lowerLimit, upperLimit, majorTickInc, minorTickInc, 0); }

	public void setScale(double lowerLimit, double upperLimit, double majorTickInc)
	{ setScale(lowerLimit, upperLimit, majorTickInc, 0, 0); }

	//
	// The values lowerLimit + k * inc inside the scale, except those on a multiple of skip1 or
	// skip2 from the lower limit. On a reversed scale they run downward. An increment <= 0 gives
	// no ticks.
	//
	private double[] tickValues(double inc, double skip1, double skip2)
	{
		if (!(inc > 0))
			return new double[0];
		// The count includes both ends. The 1E-9 keeps an exact multiple from being lost to
		// rounding: 0..100 by 10 gives 11 ticks, while 0..95 by 10 gives 10, ending at 90.
		int count = (int)Math.floor(Math.abs(scaleMax - scaleMin) / inc + 1E-9) + 1;
		// On a reversed scale the ticks run downward: 100..0 by 20 gives 100, 80, …, 0.
		double step = (scaleMax > scaleMin) ? inc : -inc;
		double[] values = new double[count];
		int n = 0;
		for (int k = 0; k < count; ++k)
		{
			// The skip test uses the offset k * inc from the lower limit, not the tick value, so
			// it works for any lower limit.
			if (!isMultiple(k * inc, skip1) && !isMultiple(k * inc, skip2))
				values[n++] = scaleMin + k * step;
		}
		// Trimmed to the ticks kept, since skipped positions leave the tail of the array unused.
		return Arrays.copyOf(values, n);
	}

	//
	// Whether offset is a multiple of inc to within a millionth of inc. An inc <= 0 has none.
	//
	private static boolean isMultiple(double offset, double inc)
	{ return (inc > 0) && (Math.abs(offset / inc - Math.rint(offset / inc)) < 1E-6); }

	/**
	 * Sets the style of the scale labels.
	 * @return The prototype of the labels, for further settings such as the alignment.
	 */
	public TextBox setLabelStyle(String font, double fontSize)
	{
		labelStyle.setFontStyle(font);
		labelStyle.setFontSize(fontSize);
		return labelStyle;
	}

	/**
	 * Sets the position of the labels.
	 * @param labelsInside True to put the labels inside the scale.
	 * @param labelGap The distance of the labels from the scale, or from the tick ends.
	 */
	public void setLabelPos(boolean labelsInside, int labelGap)
	{
		this.labelsInside = labelsInside;
		this.labelGap = labelGap;
	}

	/**
	 * Sets the tick lengths. A negative length draws the ticks inward.
	 */
	public void setTickLength(int majorLen, int minorLen, int microLen)
	{
		tickLength = majorLen;
		minorTickLength = minorLen;
		microTickLength = microLen;
	}

	/**
	 * Sets the line widths of the scale line and of the major, minor and micro ticks.
	 */
	public void setLineWidth(int axisWidth, int majorTickWidth, int minorTickWidth, int microTickWidth)
	{
		this.axisWidth = axisWidth;
		this.majorTickWidth = majorTickWidth;
		this.minorTickWidth = minorTickWidth;
		this.microTickWidth = microTickWidth;
	}

	/**
	 * Sets the colors of the scale line, the labels and the ticks.
	 */
	public void setMeterColors(int axisColor, int labelColor, int tickColor)
	{
		this.axisColor = axisColor;
		this.labelColor = labelColor;
		this.tickColor = tickColor;
		// Only labels made after this call, in the next layoutElements, take the new color.
		labelStyle.setFontColor(labelColor);
	}

	/**
	 * Adds a pointer to the meter.
	 * @param value The value the pointer points to.
	 * @param fillColor The fill color of the pointer.
	 * @param edgeColor The edge color of the pointer. -1 means the fill color.
	 * @return The pointer.
	 */
	public MeterPointer addPointer(double value, int fillColor, int edgeColor)
	{
		MeterPointer pointer = createPointer(value, fillColor, edgeColor);
		// Pointers are drawn in this order, so a later pointer covers an earlier one.
		pointers.add(pointer);
		return pointer;
	}

	/**
	 * Adds a color scale along the meter scale.
	 * @param colorStops Value and color pairs, at least two pairs.
	 * @param startPos The position across the meter where the scale starts: the inner radius of
	 *	an angular meter, the coordinate across a linear meter.
	 * @param startWidth The width of the color scale at its start.
	 * @param endPos The position across the meter at the end of the scale. Defaults to startPos.
	 * @param endWidth The width at the end of the scale. Defaults to startWidth.
	 * @param edgeColor The edge color. -1 means the fill.
	 */
	public void addColorScale(double[] colorStops, int startPos, int startWidth, int endPos, int endWidth,
		int edgeColor)
	{
		// Both color scales read the first and the last stop unchecked.
		if ((colorStops == null) || (colorStops.length < 4) || (colorStops.length % 2 != 0))
			return;
		try
		{
			colorScales.add(createColorScale(colorStops, startPos, startWidth, endPos, endWidth, edgeColor));
		}
		catch (CloneNotSupportedException e)
		{
			// Cloning a double[] does not throw it.
		}
	}

	public void addColorScale(double[] colorStops, int startPos, int startWidth, int endPos, int endWidth)
	{ addColorScale(colorStops, startPos, startWidth, endPos, endWidth, -1); }

	// Integer.MIN_VALUE + 1 marks a position or width not given; the color scales resolve it.
	public void addColorScale(double[] colorStops, int startPos, int startWidth)
	{ addColorScale(colorStops, startPos, startWidth, Integer.MIN_VALUE + 1, Integer.MIN_VALUE + 1, -1); }

	public void addColorScale(double[] colorStops)
	{ addColorScale(colorStops, Integer.MIN_VALUE + 1, Integer.MIN_VALUE + 1, Integer.MIN_VALUE + 1,
		Integer.MIN_VALUE + 1, -1); }

	//
	// Hooks of the meters
	//
	abstract MeterPointer createPointer(double value, int fillColor, int edgeColor);

	abstract BaseMeter.ColorScale createColorScale(double[] data, int startPos, int startWidth, int endPos,
		int endWidth, int edgeColor) throws CloneNotSupportedException;

	// Draws the scale line. It is called even for a transparent color or a zero width.
	abstract void drawScaleArc(DrawArea d, int color, int width);

	abstract void drawTick(DrawArea d, double value, int length, int width, int color);

	abstract void drawLabel(DrawArea d, LabelBox label, double value);

	// Whether the scale is a full circle, where the upper limit falls on the lower limit.
	boolean isFullCircle()
	{ return false; }

	// Drawn over the pointers.
	void drawOverlay()
	{
	}

	//
	// The number of major ticks drawn. On a full circle a tick at the upper limit would fall on
	// the one at the lower limit, so it is left out with its label.
	//
	private int majorTickCount()
	{
		int n = majorTicks.length;
		// On 0..360 with majors every 45 there are 9 tick values. The one at 360 is dropped,
		// leaving 8. The tolerance scales with the range.
		if (isFullCircle() && (n > 1)
			&& (Math.abs(majorTicks[n - 1] - scaleMax) < 1E-9 * Math.abs(scaleMax - scaleMin)))
			--n;
		return n;
	}

	//
	// Draw the color scales, the scale line, the ticks and the labels
	//
	void drawMeter(DrawArea d)
	{
		// The color scales come first: they fill the band where the ticks and the scale line go.
		for (int i = 0; i < colorScales.size(); ++i)
			((ColorScale)colorScales.elementAt(i)).draw(d);
		// The scale line is drawn after the color scales and before the ticks, so the ticks lie
		// over it.
		drawScaleArc(d, axisColor, axisWidth);
		// Micro ticks first and major ticks last, so the heavier ticks are drawn over the lighter
		// ones.
		for (int i = 0; i < microTicks.length; ++i)
			drawTick(d, microTicks[i], microTickLength, microTickWidth, tickColor);
		for (int i = 0; i < minorTicks.length; ++i)
			drawTick(d, minorTicks[i], minorTickLength, minorTickWidth, tickColor);
		int majorCount = majorTickCount();
		for (int i = 0; i < majorCount; ++i)
			drawTick(d, majorTicks[i], tickLength, majorTickWidth, tickColor);
		// Labels pair with majorTicks by index. This holds only if layoutElements ran after the
		// last setScale.
		for (int i = 0; i < labels.size(); ++i)
			drawLabel(d, (LabelBox)labels.elementAt(i), majorTicks[i]);
	}

	//
	// Make and measure the labels of the major ticks
	//
	void layoutElements()
	{
		// Cleared so that a repeated layout does not add a second set of labels.
		labels.clear();
		int maxWidth = 0;
		int maxHeight = 0;
		int majorCount = majorTickCount();
		for (int i = 0; i < majorCount; ++i)
		{
			// Each label is a copy of the prototype, keeping its alignment.
			LabelBox label = (LabelBox)labelStyle.copy();
			// A null format gives the chart's default number format.
			label.setText(formatValue(majorTicks[i], null));
			label.layout(drawArea);
			maxWidth = Math.max(maxWidth, label.getWidth());
			maxHeight = Math.max(maxHeight, label.getHeight());
			labels.add(label);
		}
		// Half the size of the largest label: AngularMeter puts the label centers this far beyond
		// the label radius.
		labelExtent = new Dimension(maxWidth / 2, maxHeight / 2);
	}

	void layoutContent()
	{
	}

	//
	// Draw the meter, then the pointers in the order added (the last one redraws the cap of an
	// AngularMeter over itself), then the overlay over the pointers.
	//
	void drawElements()
	{
		drawMeter(drawArea);
		for (int i = 0; i < pointers.size(); ++i)
			((MeterPointer)pointers.elementAt(i)).draw(drawArea);
		drawOverlay();
	}

	//
	// One hot spot per pointer, its outline as drawn. The query (default "value={value}") and the
	// extra attributes get the pointer value for {value}.
	//
	String buildImageMap(String filename, String queryFormat, String extraAttrs, int offsetX, int offsetY)
	{
		// The outlines are recorded when the pointers are drawn.
		makeChart();
		// Without a query format, each area links to the file with value={value} appended as the
		// query.
		String url = CurveSmoother.appendQuery(filename, CurveSmoother.orDefault(queryFormat, "value={value}"));
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < pointers.size(); ++i)
		{
			MeterPointer p = (MeterPointer)pointers.elementAt(i);
			// A pointer with no recorded outline gets no area.
			if (p.imageCoor != null)
				CurveSmoother.appendArea(result, CurveSmoother.coordsText(p.imageCoor, offsetX, offsetY),
					fillValue(url, p.value), fillValue(extraAttrs, p.value));
		}
		return result.toString();
	}

	//
	// text with {value} filled in; text without a field is kept as it is
	//
	private String fillValue(String text, double value)
	{ return ((text == null) || (text.indexOf('{') == -1)) ? text : formatValue(value, text); }
}
