package RalriTia;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * An axis of an XY chart: its scale, ticks, labels, marks and zones.
 */
public class Axis
{
    //
    // The chart that owns the axis
    //
    BaseChart chart;

    //
    // Lays out and draws the axis
    //
    AxisRenderer renderer;

    //
    // Length in pixels and scale range
    //
    private int length = 0;
    private double minValue = 0;
    private double maxValue = 1;

    //
    // All tick values in ascending order, and the record of each
    //
    private double[] ticks = new double[0];
    private TickInfo[] tickInfo = new TickInfo[0];

    Axis(BaseChart owner)
    {
        chart = owner;
        renderer = new AxisRenderer(owner.drawArea);
    }

    /**
     * Adds a mark: a line across the plot area at a value, with a label.
     *
     * @param value The value of the mark.
     * @param lineColor The color of the mark.
     * @param text The label; null for none.
     * @param font The font of the label.
     * @param fontSize The font size of the label.
     * @return The mark.
     */
    public Mark addMark(double value, int lineColor, String text, String font, double fontSize)
    {
        return renderer.addMark(chart.drawArea, this, value, lineColor, text, font, fontSize);
    }

    public Mark addMark(double value, int lineColor, String text)
    {
        return addMark(value, lineColor, text, "bold", 8);
    }

    public Mark addMark(double value, int lineColor)
    {
        return addMark(value, lineColor, null);
    }

    /**
     * Adds a zone: a band of color across the plot area between two values.
     */
    public void addZone(double startValue, double endValue, int color)
    {
        renderer.addZone(startValue, endValue, color);
    }

    //
    // Place the axis: origin, side (2 bottom, 4 left, 6 right, 8 top) and length
    //
    void setLayout(int x, int y, int direction, int len)
    {
        renderer.setOrigin(x, y, 0);
        renderer.setDirection(direction);
        length = len;
    }

    //
    // Set the scale from the range of the data. With roundOut the ends move out to whole tick
    // steps; minStep is the smallest tick step allowed (1 for item positions). Minor ticks come
    // with rounded scales only.
    //
    void setScale(double lo, double hi, boolean roundOut, double minStep)
    {
        // Written as !(lo <= hi) so that a NaN or a reversed range also collapses to 0..0, which
        // is then widened below.
        if (!(lo <= hi))
            lo = hi = 0;
        if (lo == hi)
        {
            // A zero-width range is widened, since the pixel mapping divides by it.
            if (!roundOut)
            {
                // Unrounded, a single value becomes one unit wide: 7..7 gives 6.5..7.5.
                lo -= 0.5;
                hi += 0.5;
            }
            else if (lo == 0)
                hi = 1;
            else
            {
                // A tenth of the value on each side: 50..50 gives 45..55.
                double margin = Math.abs(lo) * 0.1;
                lo -= margin;
                hi += margin;
            }
        }
        // About one labelled tick per 40 pixels on vertical axes and per 50 on horizontal ones
        double rawStep = (hi - lo) / Math.max(1, length / (isInverted() ? 40.0 : 50.0));
        int exponent = (int)Math.floor(Math.log10(rawStep));
        double mantissa = rawStep / Math.pow(10, exponent);
        // Rounds the raw step up to 1, 2 or 5 times a power of ten. A raw step of 2.17 has
        // mantissa 2.17 and becomes 5.
        int m = (mantissa <= 1) ? 1 : (mantissa <= 2) ? 2 : (mantissa <= 5) ? 5 : 10;
        // A mantissa above 5 rounds up to 10, which is taken as 1 at the next power of ten, so m
        // stays 1, 2 or 5.
        if (m == 10)
        {
            m = 1;
            ++exponent;
        }
        // A step below minStep is replaced by the nearest power of ten to minStep. Item positions,
        // with minStep 1, therefore never get fractional steps.
        if (step(1, m, exponent) < minStep)
        {
            m = 1;
            exponent = (int)Math.round(Math.log10(minStep));
        }
        double step = step(1, m, exponent);
        if (roundOut)
        {
            // The 1e-9 allowance, in step units, absorbs floating error so an end already on a
            // step is not pushed out by one more. 0..13 with step 5 becomes 0..15.
            lo = Math.floor(lo / step + 1e-9) * step;
            hi = Math.ceil(hi / step - 1e-9) * step;
        }
        minValue = lo;
        maxValue = hi;

        // The map sorts the ticks by value. Majors are put after minors, so a major replaces a
        // minor at the same value.
        TreeMap tickMap = new TreeMap();
        if (roundOut)
        {
            // Minor steps: a fifth of a step of 1 or 5, a quarter of a step of 2
            int minorM = (m == 1) ? 2 : (m == 2) ? 5 : 1;
            int minorExp = (m == 5) ? exponent : exponent - 1;
            int perStep = (m == 2) ? 4 : 5;
            double minorStep = step(1, minorM, minorExp);
            for (long k = (long)Math.ceil(lo / minorStep - 1e-9); k <= (long)Math.floor(hi / minorStep + 1e-9); ++k)
            {
                // Every perStep-th minor falls on a major tick and is left to the major loop.
                if (k % perStep != 0)
                    tickMap.put(Double.valueOf(step(k, minorM, minorExp)), new TickInfo(null, 1 | 4, 0));
            }
        }
        for (long k = (long)Math.ceil(lo / step - 1e-9); k <= (long)Math.floor(hi / step + 1e-9); ++k)
        {
            double v = step(k, m, exponent);
            // Rounder values win label collisions
            int priority = (k % 10 == 0) ? 3 : (k % 5 == 0) ? 2 : (k % 2 == 0) ? 1 : 0;
            tickMap.put(Double.valueOf(v), new TickInfo(getLabel(v), 8, priority));
        }
        ticks = new double[tickMap.size()];
        tickInfo = new TickInfo[tickMap.size()];
        int n = 0;
        for (Iterator it = tickMap.entrySet().iterator(); it.hasNext(); ++n)
        {
            Map.Entry entry = (Map.Entry)it.next();
            ticks[n] = ((Double)entry.getKey()).doubleValue();
            tickInfo[n] = (TickInfo)entry.getValue();
        }
    }

    //
    // k * m * 10^exponent, computed so that decimal steps stay exact
    //
    private static double step(long k, int m, int exponent)
    {
        // Negative exponents divide by a power of ten instead of multiplying by a fraction, so 3
        // steps of 0.1 give 0.3 exactly rather than 0.30000000000000004.
        return (exponent >= 0) ? k * m * Math.pow(10, exponent) : (k * m) / Math.pow(10, -exponent);
    }

    //
    // The label of a value, as the labelled ticks show it
    //
    String getLabel(double v)
    {
        return chart.formatValue(v, null);
    }

    //
    // Screen position of a value
    //
    double toPixel(double v)
    {
        // Screen y grows downward, so on a vertical axis offsets are subtracted from the origin y.
        return isInverted() ? renderer.getY() - getOffset(v) : renderer.getX() + getOffset(v);
    }

    //
    // Pixel offset of a value from the axis origin, rounded
    //
    int getCoor(double v)
    {
        return (int)Math.round(getOffset(v));
    }

    //
    // Pixel offset of a value from the axis origin
    //
    double getOffset(double v)
    {
        // setScale always leaves maxValue above minValue, so this division is never by zero.
        return (v - minValue) / (maxValue - minValue) * length;
    }

    //
    // The value at a pixel offset
    //
    double getValueAt(double offset)
    {
        return minValue + offset / length * (maxValue - minValue);
    }

    //
    // Whether a value is inside the scale
    //
    boolean isInScale(double v)
    {
        // A billionth of the range lets values at the ends, computed with rounding error, still
        // count as inside.
        double tolerance = (maxValue - minValue) * 1e-9;
        return (v >= minValue - tolerance) && (v <= maxValue + tolerance);
    }

    //
    // The record of a tick (a value from getTicks)
    //
    TickInfo getTickInfo(double tick)
    {
        // tick must be exactly a value from getTicks. Any other value gives a negative index and
        // an ArrayIndexOutOfBoundsException.
        return tickInfo[java.util.Arrays.binarySearch(ticks, tick)];
    }

    //
    // Fill {value} and {label} of an image map template; mode 2 escapes for a URL, mode 1 for
    // an HTML attribute
    //
    String fillTemplate(String template, double v, int mode)
    {
        if (template == null)
            return null;
        TextTemplate t = new TextTemplate(template, 4);
        String field;
        while ((field = t.nextField()) != null)
        {
            if (field.equals("value"))
                t.setFieldValue(escape(chart.numberFormat.format(t.getFieldFormat(), v), mode));
            else if (field.equals("label"))
                t.setFieldValue(escape(getLabel(v), mode));
        }
        return t.render(chart.numberFormat);
    }

    private static String escape(String s, int mode)
    {
        if (mode == 2)
        {
            try
            {
                return java.net.URLEncoder.encode(s, "UTF-8");
            }
            catch (java.io.UnsupportedEncodingException e)
            {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // reached in practice.
                return s;
            }
        }
        // & is replaced first so that the & of the entities added after it is not escaped again.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    double[] getTicks()
    {
        return ticks;
    }

    double getMinValue()
    {
        return minValue;
    }

    double getMaxValue()
    {
        return maxValue;
    }

    //
    // The label table; none for a numeric axis
    //
    CDMLTable getLabelTable()
    {
        return null;
    }

    //
    // The side of the axis: 2, 4, 6 or 8
    //
    int getDirection()
    {
        return renderer.getDirection();
    }

    //
    // True for a vertical axis, whose offsets run against screen y
    //
    boolean isInverted()
    {
        return renderer.isVertical();
    }

    //
    // Whether the values run against the axis direction: no scale is reversed
    //
    boolean isReversed()
    {
        return false;
    }

    //
    // Grid and label offsets from the tick values: none on a numeric axis
    //
    double getGridOffset()
    {
        return 0;
    }

    double getLabelOffset()
    {
        return 0;
    }

    //
    // Axis line width
    //
    int getLineWidth()
    {
        return renderer.getLineWidth();
    }

    //
    // Axis length in pixels
    //
    int getLength()
    {
        return length;
    }

    //
    // The tick with an extra leading tick: none, as the grid offset is 0
    //
    double getExtraTickValue()
    {
        return Chart.NoValue;
    }

    //
    // Scale type: 0 = linear
    //
    int getScaleType()
    {
        return 0;
    }

    //
    // Draw the grid lines at the major ticks across the plot area. (x, y) is the plot's
    // bottom-left corner; crossLen its size across the axis.
    //
    void drawGrid(DrawArea d, int x, int y, int crossLen, int color)
    {
        for (int k = 0; k < ticks.length; ++k)
        {
            // Ticks with flag 1, which here are the minor ticks from setScale, get no grid line.
            if (tickInfo[k].hasFlag(1))
                continue;
            int pos = getCoor(ticks[k] + getGridOffset());
            // A vertical axis gets horizontal lines, going up from the plot's bottom edge.
            if (isInverted())
                d.line(x, y - pos, x + crossLen, y - pos, color, 1);
            else
                d.line(x + pos, y, x + pos, y - crossLen, color, 1);
        }
    }

    //
    // Draw the zones across the plot area
    //
    void drawZones(DrawArea d, int x, int y, int crossLen)
    {
        if (isInverted())
            renderer.drawZones(d, this, x, y, crossLen, 0, 0);
        else
            renderer.drawZonesOpposite(d, this, x, y, crossLen, 0, 0);
    }

    //
    // Draw the mark lines across the plot area (those on top, or those behind the layers)
    //
    void drawMarks(DrawArea d, int x, int y, int crossLen, boolean onTop)
    {
        if (isInverted())
            renderer.drawMarks(d, this, x, y, crossLen, 0, 0, onTop, false);
        else
            renderer.drawMarksOpposite(d, this, x, y, crossLen, 0, 0, onTop, false);
    }
}
