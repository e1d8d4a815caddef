package RalriTia;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilsTest
{
    private static final double NO_VALUE = 1.7E308;

    @Test
    public void moduloIsNeverNegative()
    {
        assertEquals(330.0, ChartUtils.mod(-30.0, 360.0), 0);
        assertEquals(0.0, ChartUtils.mod(720.0, 360.0), 0);
        double tiny = ChartUtils.mod(-1e-20, 360.0);
        assertTrue(tiny >= 0 && tiny < 360);
        assertEquals(2, ChartUtils.mod(-7, 3));
        assertEquals(170, ChartUtils.mod(350, 180));
    }

    @Test
    public void clampsAndRanges()
    {
        assertEquals(10, ChartUtils.clamp(0, 12, 10));
        assertEquals(0, ChartUtils.clamp(0, -3, 10));
        assertEquals(0.25, ChartUtils.clamp(0.0, 0.25, 1.0), 0);
        assertEquals(1.0, ChartUtils.clamp(0.0, 7.5, 1.0), 0);
        assertTrue(ChartUtils.inRange(0, 1000, 1000));
        assertFalse(ChartUtils.inRange(0.0, -0.1, 1.0));
    }

    @Test
    public void rounding()
    {
        assertEquals(3.0, ChartUtils.round(2.5), 0);
        assertEquals(-2.0, ChartUtils.round(-2.5), 0);
        assertEquals(1.24, ChartUtils.roundTo(1.235001, 2), 1e-12);
        assertEquals(1.5, ChartUtils.quantize(1.5, 0), 0);
        assertEquals(0.3, ChartUtils.quantize(0.2999, 0.1), 1e-12);
        assertEquals(-1, ChartUtils.sign(-0.5));
        // a colour kept in a double comes back with its bits, above 2^31 too
        assertEquals(0x80ff0000, ChartUtils.toColor(0x80ff0000L));
        assertEquals(0x80ff0000, ChartUtils.toColor(0x80ff0000));
        assertEquals("000012ab", ChartUtils.toHex(0x12ab, 8));
        assertEquals("12345678", ChartUtils.toHex(0x12345678, 6));
    }

    @Test
    public void chartTimeOfADateAndBack()
    {
        assertEquals(86400.0, new ChartTime(1, 1, 2, 0, 0, 0).toChartTime(), 0);
        double t = new ChartTime(2024, 2, 29, 13, 5, 7).toChartTime();
        // day 0 is a Monday: 2024-02-29 is a Thursday (4 with Sunday 0)
        assertEquals(4, ((long)t / 86400 + 1) % 7);
        ChartTime back = new ChartTime((long)t);
        assertArrayEquals(new int[] { 2024, 2, 29, 13, 5, 7 }, new int[] { back.getYear(), back.getMonth(),
            back.getDay(), back.getHour(), back.getMinute(), back.getSecond() });
        // proleptic Gregorian before 1582: 1500 is no leap year
        ChartTime old = new ChartTime((long)new ChartTime(1500, 2, 28, 0, 0, 0).toChartTime() + 86400);
        assertEquals(3, old.getMonth());
        assertEquals(1, old.getDay());
    }

    private static double at(int y, int m, int d, int h, int mi, int s)
    {
        return new ChartTime(y, m, d, h, mi, s).toChartTime();
    }

    @Test
    public void selectStartKeepsTheFirstItemOfEachPeriod()
    {
        double[] hours = { at(2024, 1, 1, 10, 20, 0), at(2024, 1, 1, 10, 40, 0), at(2024, 1, 1, 10, 59, 58),
            at(2024, 1, 1, 11, 30, 0), NO_VALUE, at(2024, 1, 1, 12, 10, 0) };
        double[] r = new ArrayMath(hours).selectStartOfHour(1, 5).replace(-NO_VALUE, NO_VALUE).result();
        // 10:59:58 is within 5 seconds of 11:00, so it starts hour 11
        assertArrayEquals(new double[] { hours[0], NO_VALUE, hours[2], NO_VALUE, NO_VALUE, hours[5] }, r, 0);

        double[] months = { at(2024, 1, 5, 0, 0, 0), at(2024, 1, 20, 0, 0, 0), at(2024, 2, 3, 0, 0, 0),
            at(2024, 3, 1, 0, 0, 0), at(2024, 4, 2, 0, 0, 0), at(2024, 5, 9, 0, 0, 0) };
        r = new ArrayMath(months).selectStartOfMonth(2, 0).replace(-NO_VALUE, NO_VALUE).result();
        assertArrayEquals(new double[] { months[0], NO_VALUE, NO_VALUE, months[3], NO_VALUE, months[5] }, r, 0);

        // 2024-03-09 is a Saturday, 2024-03-10 the Sunday that starts a week
        double[] days = { at(2024, 3, 8, 0, 0, 0), at(2024, 3, 9, 0, 0, 0), at(2024, 3, 10, 0, 0, 0) };
        r = new ArrayMath(days).selectStartOfWeek(1, 0).replace(-NO_VALUE, NO_VALUE).result();
        assertArrayEquals(new double[] { days[0], NO_VALUE, days[2] }, r, 0);
    }

    @Test
    public void smoothingKeepsCornersAndDropsCollinearPoints()
    {
        double[] x = { 0, 1, 2, 3, 3, 4 };
        double[] y = { 0, 0.1, 0, 5, 5, 5 };
        CurveSmoother.smooth(x, y, 0, 5, 0.25);
        assertEquals(0.0, y[1], 1e-12);
        assertEquals(5.0, y[3], 0);
        int n = CurveSmoother.interpolate(x, y, 0, 5);
        assertEquals(4, n);
        assertArrayEquals(new double[] { 0, 2, 3, 4 }, java.util.Arrays.copyOf(x, n), 0);
    }

    @Test
    public void alignmentFlipsAndImageMapText()
    {
        assertEquals(7, CurveSmoother.flipVertical(1));
        assertEquals(6, CurveSmoother.flipHorizontal(4));
        assertEquals(5, CurveSmoother.flipVertical(5));
        assertEquals(3, CurveSmoother.flipBoth(7));
        assertEquals("a.jsp?x=1&v=2", CurveSmoother.appendQuery(CurveSmoother.appendQuery("a.jsp", "x=1"), "v=2"));
        StringBuffer sb = new StringBuffer();
        CurveSmoother.appendArea(sb, CurveSmoother.coordsText(new int[] { 1, 2, 3, 4 }, 10, 20), "u", "title='t'");
        assertEquals("<area shape=\"rect\" coords=\"11,22,13,24\" href=\"u\" title='t'>\n", sb.toString());
    }
}
