/*
 * Checks the numeric helpers in ChartUtils, the conversions between chart time (seconds since
 * 0001-01-01 in the proleptic Gregorian calendar) and Date, ArrayMath's period-start selection,
 * and the smoothing, alignment and image-map text helpers of CurveSmoother. Unselected or missing
 * values are compared against Chart.NoValue.
 */
package RalriTia;

import static org.junit.Assert.*;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class UtilsTest
{
    private static final double NO_VALUE = Chart.NoValue;

    @Test
    public void moduloIsNeverNegative()
    {
        // The result lies in [0, 360): -30 gives 330, and 720 gives 0.
        assertEquals(330.0, ChartUtils.mod(-30.0, 360.0), 0);
        assertEquals(0.0, ChartUtils.mod(720.0, 360.0), 0);
        // Adding 360 to -1e-20 in double arithmetic rounds to exactly 360.0, so the check requires
        // the result to stay below 360.
        double tiny = ChartUtils.mod(-1e-20, 360.0);
        assertTrue(tiny >= 0 && tiny < 360);
        // The int overload gives 2 where Java's % would give -1.
        assertEquals(2, ChartUtils.mod(-7, 3));
        assertEquals(170, ChartUtils.mod(350, 180));
    }

    @Test
    public void clampsAndRanges()
    {
        // The value is the middle argument: 12 is cut to the upper bound 10, and -3 is raised to
        // 0.
        assertEquals(10, ChartUtils.clamp(0, 12, 10));
        assertEquals(0, ChartUtils.clamp(0, -3, 10));
        assertEquals(0.25, ChartUtils.clamp(0.0, 0.25, 1.0), 0);
        assertEquals(1.0, ChartUtils.clamp(0.0, 7.5, 1.0), 0);
        // The upper bound is inclusive.
        assertTrue(ChartUtils.inRange(0, 1000, 1000));
        assertFalse(ChartUtils.inRange(0.0, -0.1, 1.0));
    }

    @Test
    public void rounding()
    {
        // Halves go toward positive infinity: 2.5 becomes 3 and -2.5 becomes -2.
        assertEquals(3.0, ChartUtils.round(2.5), 0);
        assertEquals(-2.0, ChartUtils.round(-2.5), 0);
        assertEquals(1.24, ChartUtils.roundTo(1.235001, 2), 1e-12);
        // A step of 0 leaves the value as it is; 0.2999 with step 0.1 snaps to 0.3.
        assertEquals(1.5, ChartUtils.quantize(1.5, 0), 0);
        assertEquals(0.3, ChartUtils.quantize(0.2999, 0.1), 1e-12);
        assertEquals(-1, ChartUtils.sign(-0.5));
        // a colour kept in a double comes back with its bits, above 2^31 too
        assertEquals(0x80ff0000, ChartUtils.toColor(0x80ff0000L));
        // As an int this literal is negative, and its bits must still come back unchanged.
        assertEquals(0x80ff0000, ChartUtils.toColor(0x80ff0000));
        // The value is zero-padded to the width, and a width shorter than the digits does not
        // truncate them.
        assertEquals("000012ab", ChartUtils.toHex(0x12ab, 8));
        assertEquals("12345678", ChartUtils.toHex(0x12345678, 6));
    }

    @Test
    public void chartTimeOfADateAndBack()
    {
        // seconds since 0001-01-01 in the proleptic Gregorian calendar, as java.time counts them
        double t = Chart.chartTime(2024, 2, 29, 13, 45, 30);
        // The expected value is counted by java.time from 0001-01-01 00:00.
        assertEquals(ChronoUnit.SECONDS.between(LocalDateTime.of(1, 1, 1, 0, 0), LocalDateTime.of(2024, 2, 29, 13, 45,
            30)), t, 0);
        // The 0.25 s fraction appears as 250 ms.
        Date d = Chart.NTime(t + 0.25);
        // GregorianCalendar months start at 0, so 1 is February; it uses the default time zone, as
        // NTime must for the two values to be equal.
        assertEquals(new GregorianCalendar(2024, 1, 29, 13, 45, 30).getTimeInMillis() + 250, d.getTime());
        assertEquals(t + 0.25, Chart.CTime(d), 1e-6);
        // A null Date maps to NoValue.
        assertEquals(NO_VALUE, Chart.CTime((Date)null), 0);

        // ChartTime's split (dates of filters and formats) agrees with NTime on every day of two years
        Calendar cal = new GregorianCalendar();
        // Covers 731 days (365 + 366); sampling at noon keeps a one-hour daylight-saving shift
        // from moving the Date across midnight.
        for (double day = Chart.chartTime(2023, 1, 1); day < Chart.chartTime(2025, 1, 1); day += 86400)
        {
            cal.setTime(Chart.NTime(day + 43200));
            // Dates are packed as YYYYMMDD, for example 20240229.
            assertEquals(cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
                + cal.get(Calendar.DAY_OF_MONTH), Chart.getChartYMD(day + 43200));
        }
        // day 0 is a Monday: 2024-02-29 is a Thursday (4 with Sunday 0)
        assertEquals(4, Chart.getChartWeekDay(t));
        // proleptic before 1582 too: 1500 is no leap year
        assertEquals(15000301, Chart.getChartYMD(Chart.chartTime(1500, 2, 28) + 86400));
    }

    private static double at(int y, int m, int d, int h, int mi, int s)
    {
        return Chart.chartTime(y, m, d, h, mi, s);
    }

    @Test
    public void selectStartKeepsTheFirstItemOfEachPeriod()
    {
        double[] hours = { at(2024, 1, 1, 10, 20, 0), at(2024, 1, 1, 10, 40, 0), at(2024, 1, 1, 10, 59, 58),
            at(2024, 1, 1, 11, 30, 0), NO_VALUE, at(2024, 1, 1, 12, 10, 0) };
        // A step of 1 hour with a 5 s margin: 10:20 starts hour 10, and 10:40 is dropped; 10:59:58
        // counts as hour 11, so 11:30 is dropped; 12:10 is kept. replace turns any -NoValue into
        // NoValue, so all unselected slots compare against one marker.
        double[] r = new ArrayMath(hours).selectStartOfHour(1, 5).replace(-NO_VALUE, NO_VALUE).result();
        // 10:59:58 is within 5 seconds of 11:00, so it starts hour 11
        assertArrayEquals(new double[] { hours[0], NO_VALUE, hours[2], NO_VALUE, NO_VALUE, hours[5] }, r, 0);

        double[] months = { at(2024, 1, 5, 0, 0, 0), at(2024, 1, 20, 0, 0, 0), at(2024, 2, 3, 0, 0, 0),
            at(2024, 3, 1, 0, 0, 0), at(2024, 4, 2, 0, 0, 0), at(2024, 5, 9, 0, 0, 0) };
        // With a step of 2, only January, March and May start periods, so the February and April
        // items are dropped, as is the second January item.
        r = new ArrayMath(months).selectStartOfMonth(2, 0).replace(-NO_VALUE, NO_VALUE).result();
        assertArrayEquals(new double[] { months[0], NO_VALUE, NO_VALUE, months[3], NO_VALUE, months[5] }, r, 0);

        // 2024-03-09 is a Saturday, 2024-03-10 the Sunday that starts a week
        double[] days = { at(2024, 3, 8, 0, 0, 0), at(2024, 3, 9, 0, 0, 0), at(2024, 3, 10, 0, 0, 0) };
        // March 8 opens the first week and March 9 falls in the same week; March 10, a Sunday,
        // opens the next.
        r = new ArrayMath(days).selectStartOfWeek(1, 0).replace(-NO_VALUE, NO_VALUE).result();
        assertArrayEquals(new double[] { days[0], NO_VALUE, days[2] }, r, 0);
    }

    @Test
    public void smoothingKeepsCornersAndDropsCollinearPoints()
    {
        double[] x = { 0, 1, 2, 3, 3, 4 };
        double[] y = { 0, 0.1, 0, 5, 5, 5 };
        // The small bump at index 1 is flattened to 0, while the sharp rise to 5 at index 3 is
        // kept.
        CurveSmoother.smooth(x, y, 0, 5, 0.25);
        assertEquals(0.0, y[1], 1e-12);
        assertEquals(5.0, y[3], 0);
        // Returns the new point count: (1,0) now lies on the line from (0,0) to (2,0), and the
        // second (3,5) repeats the first, so both are removed, leaving x = 0, 2, 3, 4.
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
        // The first query is joined with "?" and later ones with "&".
        assertEquals("a.jsp?x=1&v=2", CurveSmoother.appendQuery(CurveSmoother.appendQuery("a.jsp", "x=1"), "v=2"));
        StringBuffer sb = new StringBuffer();
        // coordsText shifts each x,y pair by (10, 20), so 1,2,3,4 becomes 11,22,13,24.
        CurveSmoother.appendArea(sb, CurveSmoother.coordsText(new int[] { 1, 2, 3, 4 }, 10, 20), "u", "title='t'");
        assertEquals("<area shape=\"rect\" coords=\"11,22,13,24\" href=\"u\" title='t'>\n", sb.toString());
    }
}
