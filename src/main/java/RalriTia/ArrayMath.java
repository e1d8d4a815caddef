package RalriTia;

//
// Operations on a copy of an array of chart times, chained: each select returns this.
//
// A selectStartOf... keeps the first time stamp of a period (second, minute, hour, day, week
// starting on Sunday, month or year) that is at least n periods after the one kept before; the
// first time stamp is always kept. With n = 1 this is the first item of each period. A time
// stamp up to offset seconds before a period boundary already counts as part of the next period.
// Every item not kept, and every Chart.NoValue, becomes -NoValue, which the caller turns into
// NoValue with replace(-NoValue, NoValue). The time stamps are expected in ascending order.
//
class ArrayMath
{
    private double[] data;

    ArrayMath(double[] times)
    { data = times.clone(); }

    ArrayMath selectStartOfSecond(int n, double offsetSeconds)
    { return selectStart(n, offsetSeconds, 1, 0); }

    ArrayMath selectStartOfMinute(int n, int offsetSeconds)
    { return selectStart(n, offsetSeconds, 60, 0); }

    ArrayMath selectStartOfHour(int n, int offsetSeconds)
    { return selectStart(n, offsetSeconds, 3600, 0); }

    ArrayMath selectStartOfDay(int n, int offsetSeconds)
    { return selectStart(n, offsetSeconds, 86400, 0); }

    //
    // Day 0 is a Monday, so weeks start on Sunday when the count is shifted by one day.
    //
    ArrayMath selectStartOfWeek(int n, int offsetSeconds)
    { return selectStart(n, offsetSeconds, 7 * 86400, 86400); }

    ArrayMath selectStartOfMonth(int n, int offsetSeconds)
    { return selectStart(n, offsetSeconds, -1, 0); }

    ArrayMath selectStartOfYear(int n, int offsetSeconds)
    { return selectStart(n, offsetSeconds, -2, 0); }

    //
    // periodLength in seconds; -1 means calendar months, -2 calendar years.
    //
    private ArrayMath selectStart(int n, double offset, long periodLength, long shift)
    {
        // An n below 1 counts as 1, so the first item of every period is kept.
        n = Math.max(n, 1);
        boolean started = false;
        long keptPeriod = 0;
        for (int i = 0; i < data.length; ++i)
        {
            // NoValue and -NoValue both end up as -NoValue. They are never kept, and they neither
            // start nor advance a period.
            if (data[i] == Chart.NoValue || data[i] == -Chart.NoValue)
            {
                data[i] = -Chart.NoValue;
                continue;
            }
            // The offset moves a stamp near a boundary into the next period. With minutes and
            // offset 5, stamp 119 becomes 124, which is period 2 rather than 1.
            long t = (long)Math.floor(data[i] + offset);
            long period;
            if (periodLength > 0)
                period = Math.floorDiv(t + shift, periodLength);
            else
            {
                ChartTime c = new ChartTime(t);
                // Months are counted as year * 12 + month - 1, so the last month of a year and the
                // first of the next differ by exactly one.
                period = (periodLength == -1) ? c.getYear() * 12L + c.getMonth() - 1 : c.getYear();
            }
            // Periods are compared by count. With n = 3 and kept period 10, the next item kept is
            // the first one in period 13 or later, even across a gap.
            if (!started || period >= keptPeriod + n)
                keptPeriod = period;
            else
                data[i] = -Chart.NoValue;
            // Set only after a real value, so leading NoValues do not take the place of the first
            // kept stamp.
            started = true;
        }
        return this;
    }

    //
    // Replaces every item equal to from by to.
    //
    ArrayMath replace(double from, double to)
    {
        for (int i = 0; i < data.length; ++i)
            if (data[i] == from)
                data[i] = to;
        return this;
    }

    double[] result()
    { return data; }
}
