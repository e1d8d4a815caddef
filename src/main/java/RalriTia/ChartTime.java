package RalriTia;

import java.time.LocalDate;

//
// A chart time split into calendar fields. Chart time is seconds since 0001-01-01 00:00:00 in
// the proleptic Gregorian calendar, a wall-clock value without time zone (as Chart.NTime counts).
//
class ChartTime
{
    //
    // Epoch day (days since 1970-01-01) of 0001-01-01.
    //
    private static final long DAY_ONE = LocalDate.of(1, 1, 1).toEpochDay();

    private int year, month, day, hour, minute, second;

    //
    // Splits a chart time in seconds.
    //
    ChartTime(long seconds)
    {
        // floorDiv and floorMod keep times before 0001-01-01 on the right day: -1 second gives the
        // previous day at 23:59:59.
        long days = Math.floorDiv(seconds, 86400L);
        int secondOfDay = (int)Math.floorMod(seconds, 86400L);
        LocalDate date = LocalDate.ofEpochDay(DAY_ONE + days);
        year = date.getYear();
        month = date.getMonthValue();
        day = date.getDayOfMonth();
        hour = secondOfDay / 3600;
        minute = secondOfDay / 60 % 60;
        second = secondOfDay % 60;
    }

    //
    // Month is 1-12. Days, hours, minutes and seconds beyond their range carry over.
    //
    ChartTime(int y, int m, int d, int h, int mi, int s)
    {
        year = y;
        month = m;
        day = d;
        hour = h;
        minute = mi;
        second = s;
    }

    double toChartTime()
    {
        // Counting from day 1 of the month lets days past the month's end carry over: day 32 of
        // January becomes February 1. The month itself must be 1-12.
        long days = LocalDate.of(year, month, 1).toEpochDay() - DAY_ONE + day - 1;
        return days * 86400.0 + hour * 3600 + minute * 60 + second;
    }

    int getYear()
    { return year; }

    int getMonth()
    { return month; }

    int getDay()
    { return day; }

    int getHour()
    { return hour; }

    int getMinute()
    { return minute; }

    int getSecond()
    { return second; }
}
